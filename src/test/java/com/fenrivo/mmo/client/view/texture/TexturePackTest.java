/*
 * Checks that TexturePack.getTexture shares one pack for each combination of name, matrix and
 * spec, and that release drops the cached packs and clears the private data of any pack still
 * held.
 */
package com.fenrivo.mmo.client.view.texture;

import com.fenrivo.mmo.client.TexturePack;
import com.badlogic.gdx.utils.Array;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class TexturePackTest {

    @Test
    void texturePacksAreSharedPerNameMatrixAndSpecUntilRelease() {
        TexturePack walk = TexturePack.getTexture("walk_n", new float[]{1, 0}, "orc");
        // A new array with the same contents finds the same pack, so the matrix is compared by its
        // contents, not by identity.
        assertSame(walk, TexturePack.getTexture("walk_n", new float[]{1, 0}, "orc"));
        assertEquals("walk_n", walk.getName());
        assertNotSame(walk, TexturePack.getTexture("walk_n", new float[]{1, 0}, "elf"));
        // A null matrix counts as a different key from {1, 0}.
        assertNotSame(walk, TexturePack.getTexture("walk_n", null, "orc"));
        // a pack still held loses its frames, so it reloads from the new atlases
        walk.setPrivateData(new Array<>());
        TexturePack.release();
        assertNull(walk.getPrivateData());
        assertNotSame(walk, TexturePack.getTexture("walk_n", new float[]{1, 0}, "orc"));
    }
}
