package com.fenrivo.mmo.common.util;

/**
 * Plane geometry. A rectangle is given by its centre and its full size; y grows upward.
 */
public class Calculator {

    /**
     * Whether the point lies in the rectangle; points on an edge count as inside.
     */
    public static boolean contains(V2d pos, V2d size, V2d point) {
        return within(pos.getX(), pos.getY(), size.getX(), size.getY(), point.getX(), point.getY());
    }

    public static boolean contains(V2f pos, V2d size, V2d point) {
        return within(pos.getX(), pos.getY(), size.getX(), size.getY(), point.getX(), point.getY());
    }

    public static boolean contains(V2f pos, V2d size, V2f point) {
        return within(pos.getX(), pos.getY(), size.getX(), size.getY(), point.getX(), point.getY());
    }

    /**
     * Whether the second rectangle shows inside the first one, even partly: its centre lies in the
     * first rectangle grown by the second one's size. Touching edges count.
     */
    public static boolean contains(V2f pos, V2d size, V2f pos2, V2d size2) {
        return within(pos.getX(), pos.getY(), size.getX() + size2.getX(), size.getY() + size2.getY(),
                pos2.getX(), pos2.getY());
    }

    /**
     * Whether the two rectangles overlap by more than an edge.
     */
    public static boolean hasIntersection(V2f pos1, V2d size1, V2f pos2, V2d size2) {
        return Math.abs(pos1.getX() - pos2.getX()) * 2 < size1.getX() + size2.getX()
                && Math.abs(pos1.getY() - pos2.getY()) * 2 < size1.getY() + size2.getY();
    }

    /**
     * The direction from one point to the other in degrees, 0 to under 360, counter-clockwise from
     * the positive x axis: right is 0, up is 90, left is 180, down is 270.
     */
    public static double calcAngle(V2d from, V2d to) {
        double angle = Math.toDegrees(Math.atan2(to.getY() - from.getY(), to.getX() - from.getX()));
        return angle < 0 ? angle + 360 : angle;
    }

    public static double calcDistance(V2d a, V2d b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    private static boolean within(float cx, float cy, float w, float h, float px, float py) {
        return Math.abs(px - cx) * 2 <= w && Math.abs(py - cy) * 2 <= h;
    }
}
