package com.fenrivo.mmo.common.tiles;

import com.fenrivo.mmo.common.util.V2d;

/**
 * One drawn tile inside a big tile. Travels through Kryo, so the fields are part of the protocol.
 */
public class Tile {
    /**
     * In tiles, relative to the big tile's corner.
     */
    private V2d position;
    /**
     * Atlas region name (an integer), -128 to 127.
     */
    private byte terrain;
    /**
     * Frame of the terrain region, 0 to 199.
     */
    private int subtype;
    /**
     * -1 shadow (drawn only with shadows on), 0 as is, 1/2/3 rotated 270/180/90 degrees, 4 mirrored
     * in x, 5 mirrored in y.
     */
    private byte transformation;

    public Tile() {
    }

    public Tile(V2d position, byte terrain, int subtype, byte transformation) {
        this.position = position;
        this.terrain = terrain;
        this.subtype = subtype;
        this.transformation = transformation;
    }

    public V2d getPosition() {
        return position;
    }

    public byte getTerrain() {
        return terrain;
    }

    public int getSubtype() {
        return subtype;
    }

    public byte getTransformation() {
        return transformation;
    }
}
