/*
 * A mutable RGBA holder with public fields; the no-arg constructor leaves all four at 0, which is
 * black with zero alpha.
 */
package com.fenrivo.mmo.common.network;

/**
 * A light colour, each component from 0 to 1.
 */
public class GameColor {
    public float R;
    public float G;
    public float B;
    public float alpha;

    public GameColor() {
    }

    public GameColor(float r, float g, float b, float alpha) {
        this.R = r;
        this.G = g;
        this.B = b;
        this.alpha = alpha;
    }
}
