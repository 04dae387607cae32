/*
 * Checks the map editor's helpers that find the tile under a world point and erase the tiles at a
 * position.
 */
package com.fenrivo.mmo.screens;

import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class BuiltInMapEditorTest {

    @Test
    void erasingATileKeepsTheOthersAndLeavesTheBigTilesListAlone() {
        // world (1000, 40) with 32 px tiles lies in the big tile at (512, 0), on its tile (15, 1)
        V2d tilePos = BuiltInMapEditor.tileInBigTile(new V2d(1000, 40), new V2d(512, 0), 32);
        assertEquals(new V2d(15, 1), tilePos);

        ArrayList<Tile> tiles = new ArrayList<>();
        Tile other = new Tile(new V2d(3, 4), (byte) 2, 0, (byte) 0);
        tiles.add(new Tile(new V2d(15, 1), (byte) 5, 7, (byte) 0));
        tiles.add(other);
        tiles.add(new Tile(new V2d(15, 1), (byte) 5, 8, (byte) -1));
        // Every tile at that position is dropped, both of them here, even though they differ in
        // subtype and transformation.
        ArrayList<Tile> left = BuiltInMapEditor.withoutTile(tiles, tilePos);
        assertEquals(1, left.size());
        assertSame(other, left.get(0));
        // The input list keeps all three tiles; withoutTile returns a new list.
        assertEquals(3, tiles.size());
    }
}
