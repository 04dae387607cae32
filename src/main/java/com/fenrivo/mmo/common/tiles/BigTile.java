package com.fenrivo.mmo.common.tiles;

import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

/**
 * A square of the map with one ground texture under its tiles. Travels through Kryo, so the
 * fields are part of the protocol.
 */
public class BigTile {
    /**
     * The lower-left corner, in pixels.
     */
    private V2d position;
    /**
     * Index of the "grounds/N" region.
     */
    private byte groundType;
    private ArrayList<Tile> tiles = new ArrayList<>();

    public BigTile() {
    }

    public BigTile(V2d position, byte groundType) {
        this.position = position;
        this.groundType = groundType;
    }

    public V2d getPosition() {
        return position;
    }

    public byte getGroundType() {
        return groundType;
    }

    void setGroundType(byte groundType) {
        this.groundType = groundType;
    }

    public ArrayList<Tile> getTiles() {
        return tiles;
    }

    void setTiles(ArrayList<Tile> tiles) {
        this.tiles = tiles;
    }
}
