package com.fenrivo.mmo.client;

/**
 * A state a unit has no frames for, drawn with the frames of another state. The loader reads the
 * length as the third part of "from;to;length"; -1 keeps the frame count of the texture.
 */
public class UnitStateReplace {
    public final UnitStateDefinitions state;
    public final int length;

    public UnitStateReplace(UnitStateDefinitions state, int length) {
        this.state = state;
        this.length = length;
    }
}
