package com.fenrivo.mmo.common.tiles;

import com.fenrivo.mmo.common.util.V2d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The map's ground: a grid of big tiles, each bigTileSize x bigTileSize tiles of tileSize pixels.
 * Big tile (i, j) has its lower-left corner at (i, j) times the big tile's pixel size.
 */
public class TiledBackground {
    private final V2d mapTilesSize;
    private final int bigTilePixelsSize;
    private final V2d mapPixelSize;
    private final BigTile[][] bigTiles;
    /**
     * Set by every change, and cleared by the renderer once it has rebuilt its caches.
     */
    private boolean refresh = true;

    /**
     * A blank map: every big tile has ground 0 and no tiles.
     */
    public TiledBackground(V2d sizeInBigTiles, int tileSize, int bigTileSize) {
        mapTilesSize = new V2d(sizeInBigTiles);
        bigTilePixelsSize = tileSize * bigTileSize;
        mapPixelSize = V2d.mul(mapTilesSize, bigTilePixelsSize);
        bigTiles = new BigTile[mapTilesSize.getX()][mapTilesSize.getY()];
        for (int i = 0; i < mapTilesSize.getX(); i++) {
            for (int j = 0; j < mapTilesSize.getY(); j++) {
                bigTiles[i][j] = new BigTile(new V2d(i * bigTilePixelsSize, j * bigTilePixelsSize), (byte) 0);
            }
        }
    }

    /**
     * Reads a map file (maps/NAME.tileset), a text file of lines with space-separated fields:
     * <pre>
     * size W H                        first line: the map is W x H big tiles
     * ground I J G                    big tile (I, J) draws region grounds/G (0 if not given)
     * tile I J X Y TERRAIN SUBTYPE TR tile (X, Y) of big tile (I, J): frame SUBTYPE (0-199) of
     *                                 region TERRAIN (-128-127), TR = transformation (Tile)
     * </pre>
     * Indices start at 0 in the lower-left corner; X and Y run from 0 to bigTileSize - 1. Blank
     * lines and lines starting with # are skipped. Any other line, or a value out of range, throws
     * an IOException naming the line. The stream is not closed.
     */
    public static TiledBackground readTiledBackground(InputStream in, int tileSize, int bigTileSize) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        TiledBackground map = null;
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            try {
                if (map == null) {
                    if (!f[0].equals("size") || f.length != 3) {
                        throw new IllegalArgumentException("the map must start with: size W H");
                    }
                    V2d size = new V2d(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                    if (size.getX() <= 0 || size.getY() <= 0) {
                        throw new IllegalArgumentException("empty map");
                    }
                    map = new TiledBackground(size, tileSize, bigTileSize);
                } else if (f[0].equals("ground") && f.length == 4) {
                    map.bigTiles[Integer.parseInt(f[1])][Integer.parseInt(f[2])].setGroundType(Byte.parseByte(f[3]));
                } else if (f[0].equals("tile") && f.length == 8) {
                    BigTile bigTile = map.bigTiles[Integer.parseInt(f[1])][Integer.parseInt(f[2])];
                    int x = Integer.parseInt(f[3]);
                    int y = Integer.parseInt(f[4]);
                    int subtype = Integer.parseInt(f[6]);
                    byte transformation = Byte.parseByte(f[7]);
                    if (x < 0 || y < 0 || x >= bigTileSize || y >= bigTileSize || subtype < 0 || subtype >= 200
                            || transformation < -1 || transformation > 5) {
                        throw new IllegalArgumentException("value out of range");
                    }
                    bigTile.getTiles().add(new Tile(new V2d(x, y), Byte.parseByte(f[5]), subtype, transformation));
                } else {
                    throw new IllegalArgumentException("unknown line");
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                throw new IOException("map line " + lineNumber + " \"" + line + "\": " + e.getMessage(), e);
            }
        }
        if (map == null) {
            throw new IOException("map has no size line");
        }
        return map;
    }

    /**
     * The size in big tiles.
     */
    public V2d getMapTilesSize() {
        return mapTilesSize;
    }

    public int getBigTilePixelsSize() {
        return bigTilePixelsSize;
    }

    public V2d getMapPixelSize() {
        return mapPixelSize;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException outside the map.
     */
    public BigTile getBigTile(int i, int j) {
        return bigTiles[i][j];
    }

    /**
     * Replaces the tiles of the big tile at this pixel position (its corner, or any point in it).
     */
    public void updateBigTile(V2d position, ArrayList<Tile> tiles) {
        bigTileAt(position).setTiles(tiles != null ? tiles : new ArrayList<>());
        refresh = true;
    }

    public void updateBigTile(V2d position, byte groundType) {
        bigTileAt(position).setGroundType(groundType);
        refresh = true;
    }

    private BigTile bigTileAt(V2d position) {
        return bigTiles[position.getX() / bigTilePixelsSize][position.getY() / bigTilePixelsSize];
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
