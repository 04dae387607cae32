/*
 * Names the chat, slot, bar and arrow textures by their pack names; each constant also holds a
 * size and length that stay zero until setSize fills them, plus an opaque data slot. Because enum
 * constants are shared, these values are global for every user of a constant.
 */
package com.fenrivo.mmo.client.mmorts;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

public enum MMORTSPack implements Pack {
    WEAPON_CHANGE("weapon_change"), BACK("back"),
    SLOTS("slots"), CHAT_FRAME("chat_frame"),
    PARAMETERS("parameters"), VERTICAL_BAR("vertical_bar"),
    VERTICAL_BACK("vertical_back"), DAMAGE_TYPE("damage_type"),
    FRAME_C("frame_c"), ARROW("arrow");

    private final String name;
    private final V2d size;
    private int length;
    private Object privateData;

    MMORTSPack(String name) {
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
        // No color matrix is supplied for any of these textures.
        return null;
    }
}
