package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.LinkedHashMap;

/**
 * A texture atlas in libGDX's text .atlas format, with its regions grouped by name into frame
 * arrays once at load: element i of findRegions(name) is the region with index i, and a region
 * without an index is frame 0. Missing indexes leave null gaps. The file is read through
 * Gdx.files.internal, which falls back to the classpath. Rotated regions are not supported, so
 * atlases must be packed without rotation.
 */
public class FastTextureAtlas implements Disposable {

    private final String fileName;
    private final Array<Texture> textures = new Array<>();
    private final LinkedHashMap<String, Array<FastAtlasRegion>> regions = new LinkedHashMap<>();

    /**
     * With antialiasing the pages are filtered linearly, otherwise with nearest pixels.
     */
    public FastTextureAtlas(String atlasPath, boolean antialiasing) {
        this.fileName = atlasPath;
        FileHandle packFile = Gdx.files.internal(atlasPath);
        TextureAtlasData data = new TextureAtlasData(packFile, packFile.parent(), false);
        Texture.TextureFilter filter = antialiasing ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest;
        for (TextureAtlasData.Page page : data.getPages()) {
            page.texture = new Texture(page.textureFile, page.format, false);
            page.texture.setFilter(filter, filter);
            page.texture.setWrap(page.uWrap, page.vWrap);
            textures.add(page.texture);
        }
        for (TextureAtlasData.Region r : data.getRegions()) {
            FastAtlasRegion region = new FastAtlasRegion(r.page.texture, r.left, r.top, r.width, r.height);
            region.offsetX = r.offsetX;
            region.offsetY = r.offsetY;
            region.originalWidth = r.originalWidth;
            region.originalHeight = r.originalHeight;
            Array<FastAtlasRegion> frames = regions.computeIfAbsent(r.name, k -> new Array<>(FastAtlasRegion.class));
            int index = Math.max(r.index, 0);
            while (frames.size <= index) {
                frames.add(null);
            }
            // the first region listed for a frame wins, as in TextureAtlas.findRegion
            if (frames.get(index) == null) {
                frames.set(index, region);
            }
        }
    }

    /**
     * The lowest frame of the name, or null if the atlas has no such region.
     */
    public FastAtlasRegion findRegion(String name) {
        Array<FastAtlasRegion> frames = regions.get(name);
        if (frames != null) {
            for (FastAtlasRegion region : frames) {
                if (region != null) {
                    return region;
                }
            }
        }
        return null;
    }

    public FastAtlasRegion findRegion(String name, int index) {
        Array<FastAtlasRegion> frames = regions.get(name);
        return frames != null && index >= 0 && index < frames.size ? frames.get(index) : null;
    }

    /**
     * The frames by index, or null if the atlas has no such region. The array is shared and must
     * not be changed.
     */
    public Array<FastAtlasRegion> findRegions(String name) {
        return regions.get(name);
    }

    /**
     * The distinct region names, in file order.
     */
    public Iterable<String> getRegions() {
        return regions.keySet();
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public void dispose() {
        for (Texture texture : textures) {
            texture.dispose();
        }
        textures.clear();
    }

    /**
     * A packed region with the fields of libGDX's AtlasRegion. Offsets are measured from the
     * bottom left corner of the original, unpacked image.
     */
    public static class FastAtlasRegion extends TextureRegion {
        public float offsetX;
        public float offsetY;
        public int packedWidth;
        public int packedHeight;
        public int originalWidth;
        public int originalHeight;

        public FastAtlasRegion(Texture texture, int x, int y, int width, int height) {
            super(texture, x, y, width, height);
            packedWidth = width;
            packedHeight = height;
        }
    }
}
