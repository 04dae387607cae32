package com.fenrivo.mmo.common;

import com.fenrivo.mmo.common.util.V2d;

/**
 * Eight compass directions numbered clockwise from N, plus O for "no direction" (stop). Sent over
 * Kryo as the ordinal, so the order of the constants is protocol. The id equals the ordinal.
 */
public enum Direction {
    N(0, "n"), NE(1, "ne"), E(2, "e"), SE(3, "se"), S(4, "s"), SW(5, "sw"), W(6, "w"), NW(7, "nw"), O(8, "o");

    private static final Direction[] COMPASS = {N, NE, E, SE, S, SW, W, NW};

    private final int id;
    private final String name;

    Direction(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getDirectionId() {
        return id;
    }

    /**
     * Lower-case suffix of texture region names, e.g. "walk_ne".
     */
    public String getDirectionName() {
        return name;
    }

    /**
     * The nearest of the eight directions of the vector from -> to, with y pointing up (N). Equal
     * points give N.
     */
    public static Direction getDirection(V2d from, V2d to) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        // compass angle: 0 is N, growing clockwise
        double angle = Math.toDegrees(Math.atan2(dx, dy));
        if (angle < 0) {
            angle += 360;
        }
        return COMPASS[(int) Math.round(angle / 45) % 8];
    }
}
