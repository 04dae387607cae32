package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

/**
 * Texture entries of the Omega art, also used by the other modes (frames, black backdrop). The
 * asset name is fixed; size, length and private data are filled in when the atlas is loaded.
 */
public enum OmegaPack implements Pack {
    BLACK("black"), BACKGROUND("background"),
    TAB_BUTTONS("tab_buttons"), TAB_ICONS("tab_icons"),
    BIG_FRAME_H("big_frame_h"), BIG_FRAME_V("big_frame_v"),
    BUTTONS("buttons"), CRAFT_CATEGORIES("craft_categories"),
    MAP_BORDER("map_border"), PERK_CATEGORIES("perk_categories"),
    PERK_CATEGORIES_SEL("perk_categories_sel");

    private final String name;
    private final V2d size;
    private int length;
    private Object privateData;

    OmegaPack(String name) {
        this.size = new V2d();
        this.name = name;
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
    public void setSize(int x, int y, int length) {
        this.size.setXY(x, y);
        this.length = length;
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
        return null;
    }
}
