/*
 * Checks reading a map text into a TiledBackground, updating it from server data, and rejecting
 * malformed map files. Tiles are 32 pixels, and each big tile is 16 tiles on a side, so it spans
 * 512 pixels. A size line gives the map in big tiles. Ground lines set a big tile's ground type,
 * and tile lines add a tile with its position inside the big tile, terrain, subtype and
 * transformation.
 */
package com.fenrivo.mmo.common.tiles;

import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TiledBackgroundTest {

    private static TiledBackground read(String text) throws IOException {
        // The 32 and 16 make a big tile of 32 × 16 = 512 pixels.
        return TiledBackground.readTiledBackground(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 32, 16);
    }

    @Test
    void readsAMapFile() throws IOException {
        // The tile line reads as big tile (2, 1), tile (15, 0), terrain -7, subtype 199,
        // transformation -1; the # line and the blank line are skipped.
        TiledBackground map = read("# test map\nsize 3 2\n\nground 2 1 5\ntile 2 1 15 0 -7 199 -1\ntile 0 0 1 2 4 3 3\n");
        assertEquals(new V2d(3, 2), map.getMapTilesSize());
        assertEquals(512, map.getBigTilePixelsSize());
        // 3 × 512 = 1536 and 2 × 512 = 1024.
        assertEquals(new V2d(1536, 1024), map.getMapPixelSize());
        BigTile corner = map.getBigTile(2, 1);
        assertEquals(new V2d(1024, 512), corner.getPosition());
        assertEquals(5, corner.getGroundType());
        Tile shadow = corner.getTiles().get(0);
        assertEquals(new V2d(15, 0), shadow.getPosition());
        assertEquals(-7, shadow.getTerrain());
        assertEquals(199, shadow.getSubtype());
        assertEquals(-1, shadow.getTransformation());
        // Big tile coordinates outside the size aren't checked and throw from the array.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> map.getBigTile(3, 0));

        // Server updates address big tiles by pixel position and ask for a redraw.
        map.setRefresh(false);
        map.updateBigTile(new V2d(1024, 512), (byte) 9);
        // Pixel (600, 100) lies in big tile (600 / 512, 100 / 512) = (1, 0), whose tiles are
        // replaced by the empty list.
        map.updateBigTile(new V2d(600, 100), new ArrayList<>());
        assertEquals(9, map.getBigTile(2, 1).getGroundType());
        assertTrue(map.getBigTile(1, 0).getTiles().isEmpty());
        assertTrue(map.isRefresh());
    }

    @Test
    void malformedMapsFailWithTheLine() {
        // Tile x 16 is outside 0 to 15; the error names the line it came from.
        IOException e = assertThrows(IOException.class, () -> read("size 2 2\ntile 0 0 16 0 1 1 0\n"));
        assertTrue(e.getMessage().contains("line 2"), e.getMessage());
        // A ground line before any size line is rejected.
        assertThrows(IOException.class, () -> read("ground 0 0 1\n"));
        // Big tile x 2 is outside a size of 2.
        assertThrows(IOException.class, () -> read("size 2 2\nground 2 0 1\n"));
        // A tile line needs seven numbers; this one has six.
        assertThrows(IOException.class, () -> read("size 2 2\ntile 0 0 1 1 1 1\n"));
        // A file without a size line is rejected.
        assertThrows(IOException.class, () -> read("# nothing\n"));
    }
}
