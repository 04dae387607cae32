package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A pack named at run time. One instance is shared per name, colour matrix and entity spec, so
 * frames loaded once into its private data serve every holder until release.
 */
public class TexturePack implements Pack {
    private static final HashMap<String, TexturePack> packs = new HashMap<>();

    private final String name;
    private final float[] colorMatrix;
    private final V2d size = new V2d();
    private int length;
    private Object privateData;

    private TexturePack(String name, float[] colorMatrix) {
        this.name = name;
        this.colorMatrix = colorMatrix;
    }

    public static TexturePack getTexture(String name) {
        return getTexture(name, null, null);
    }

    public static TexturePack getTexture(String name, float[] colorMatrix) {
        return getTexture(name, colorMatrix, null);
    }

    /**
     * The spec only keys the cache: units of different specs load the same frame name from
     * different atlases, so they need separate packs. The name stays the bare region name.
     */
    public static synchronized TexturePack getTexture(String name, float[] colorMatrix, String spec) {
        String key = spec + "\n" + name + "\n" + Arrays.toString(colorMatrix);
        return packs.computeIfAbsent(key, k -> new TexturePack(name, colorMatrix));
    }

    /**
     * Drops every pack. Packs still held elsewhere lose their frames, so they reload from the
     * current atlases instead of drawing disposed textures.
     */
    public static synchronized void release() {
        for (TexturePack pack : packs.values()) {
            pack.privateData = null;
        }
        packs.clear();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public V2d getSize() {
        return size;
    }

    @Override
    public void setSize(int width, int height, int frameCount) {
        size.setXY(width, height);
        length = frameCount;
    }

    @Override
    public Object getPrivateData() {
        return privateData;
    }

    @Override
    public void setPrivateData(Object privateData) {
        this.privateData = privateData;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public float[] getColorMatrix() {
        return colorMatrix;
    }
}
