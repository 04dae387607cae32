package com.fenrivo.mmo.client.view.texture;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.TexturePack;
import com.badlogic.gdx.utils.Array;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextureInfoTest {

    @Test
    void newLayersDropTheLengthOverrideButKeepTheFlip() {
        TextureInfo ti = new TextureInfo(CommonPack.LIFE, 3);
        ti.setFlip(true);
        ti.setLength(2);
        ti.initTexture(5);
        assertTrue(ti.getPacks().isEmpty());
        assertNull(ti.getPack());
        assertEquals(5, ti.getPosition());
        assertEquals(0, ti.getLength());
        assertTrue(ti.isFlip());

        ti.addTexture(CommonPack.MANA);
        ti.addTexture(CommonPack.BAR);
        ti.setLength(2);
        ti.setTexture(CommonPack.FRAME, 0);
        assertEquals(List.of(CommonPack.FRAME), ti.getPacks());
        assertEquals(0, ti.getLength());
        assertTrue(ti.isFlip());
    }

    @Test
    void texturePacksAreSharedPerNameMatrixAndSpec() {
        TexturePack walk = TexturePack.getTexture("walk_n", new float[]{1, 0}, "orc");
        assertSame(walk, TexturePack.getTexture("walk_n", new float[]{1, 0}, "orc"));
        assertEquals("walk_n", walk.getName());
        assertNotSame(walk, TexturePack.getTexture("walk_n", new float[]{1, 0}, "elf"));
        assertNotSame(walk, TexturePack.getTexture("walk_n", null, "orc"));
        assertSame(TexturePack.getTexture("items"), TexturePack.getTexture("items", null));

        // frames loaded once serve every holder until release
        walk.setPrivateData(new Array<>());
        assertTrue(TexturePack.getTexture("walk_n", new float[]{1, 0}, "orc").getPrivateData() != null);
        TexturePack.release();
        assertNull(walk.getPrivateData());
        assertNotSame(walk, TexturePack.getTexture("walk_n", new float[]{1, 0}, "orc"));
    }
}
