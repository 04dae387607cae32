/*
 * Holds one parsed effect definition for the effects code as fixed values; attachedEffect is the
 * only field that is not final, so it can be changed after the spec is built.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

/**
 * One line of effects.list. Optional values are null (position, sound, path, matrix) or -1
 * (attachedEffect) when the line does not give them.
 */
public class EffectSpec {
    private final int id;
    private final String file;
    private final String name;
    private final EffectType type;
    private final V2d position;
    private final int frameTime;
    private final String sound;
    private final int timeOrSpeed;
    private final boolean background;
    private final String path;
    private final float[] matrix;
    /**
     * Id of an effect that runs with this one, -1 for none.
     */
    public int attachedEffect;

    /**
     * Stores each argument as given, with no checks: a null optional value stays null, and matrix
     * keeps the caller's own array rather than a copy.
     */
    public EffectSpec(int id, String file, String name, EffectType type, V2d position, int frameTime,
                      String sound, int timeOrSpeed, boolean background, String path, int attachedEffect, float[] matrix) {
        this.id = id;
        this.file = file;
        this.name = name;
        this.type = type;
        this.position = position;
        this.frameTime = frameTime;
        this.sound = sound;
        this.timeOrSpeed = timeOrSpeed;
        this.background = background;
        this.path = path;
        this.attachedEffect = attachedEffect;
        this.matrix = matrix;
    }

    public int getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public EffectType getType() {
        return type;
    }

    public V2d getPosition() {
        return position;
    }

    public int getFrameTime() {
        return frameTime;
    }

    public String getSound() {
        return sound;
    }

    public int getTimeOrSpeed() {
        return timeOrSpeed;
    }

    public boolean isBackground() {
        return background;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this spec for every
     * later reader.
     */
    public float[] getMatrix() {
        return matrix;
    }
}
