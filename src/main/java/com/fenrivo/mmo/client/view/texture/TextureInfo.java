package com.fenrivo.mmo.client.view.texture;

import java.util.ArrayList;

/**
 * Layered packs drawn in list order, all at the same frame. The frame is the start position, plus
 * the sprite's texture number in the game world.
 */
public class TextureInfo {
    private final ArrayList<Pack> packs = new ArrayList<>();
    private int position;
    private int length;
    private boolean flip;

    public TextureInfo() {
    }

    public TextureInfo(Pack pack) {
        this(pack, 0);
    }

    public TextureInfo(Pack pack, int position) {
        packs.add(pack);
        this.position = position;
    }

    public ArrayList<Pack> getPacks() {
        return packs;
    }

    /**
     * The first layer, or null when there is none.
     */
    public Pack getPack() {
        return packs.isEmpty() ? null : packs.get(0);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Starts a new set of layers at the given frame. The length override is dropped, the flip is
     * kept.
     */
    public void initTexture(int position) {
        packs.clear();
        this.position = position;
        length = 0;
    }

    public void addTexture(Pack pack) {
        packs.add(pack);
    }

    /**
     * Replaces every layer with one pack. The length override is dropped, the flip is kept.
     */
    public void setTexture(Pack pack, int position) {
        initTexture(position);
        packs.add(pack);
    }

    /**
     * The frame count override; 0 means the pack's own frame count.
     */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }
}
