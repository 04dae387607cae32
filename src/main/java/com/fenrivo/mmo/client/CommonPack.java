/*
 * Fixed set of texture packs, each naming its asset by a lowercase string that can differ from the
 * constant name, as ITEMS1 maps to "items". Enum constants are single shared instances, so the
 * size, length and private data set through setSize and setPrivateData are global state seen by
 * every user of a constant. getColorMatrix gives null for every pack.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

public enum CommonPack implements Pack {
    LIFE("life"),
    FRAME("frame"),
    UI_CONTROLLS("ui_controlls"),
    ITEMS1("items"),
    BACKPACK("backpack"),
    MAN_CHARACTER_ITEMS("man_character_items"),
    WOMAN_CHARACTER_ITEMS("woman_character_items"),
    ITEM_FRAME("item_frame"),
    CHAT_FRAME("chat_frame"),
    BRACKET("bracket"),
    BAR("bar"),
    SIMPLEST_BAR("simplest_bar"),
    SIMPLEST_BACK("simplest_back"),
    NULL("null"),
    ACTION_BUTTONS("action_buttons"),
    FACTORS("factors"),
    UI_ICONS("ui_icons"),
    QUEST_ICONS("quest_icons"),
    MANA("mana"),
    PAGE_BUTTONS("page_buttons"),
    SUPER_ITEMS("super_items"),
    TEXT_BUTTONS("text_buttons"),
    ITEMS_GRID_H("items_grid_h"),
    ITEMS_GRID_V("items_grid_v"),
    BACKGROUND("background"),
    UNIT_FRAME("unit_frame"),
    ARROWS("arrows"),
    FRAMES("frames"),
    TOWER_RANGE("tower_range"),
    COW("cow"),
    CONTEXT_BUTTONS("context_buttons"),
    SEPARATOR("separator"),
    VSEPARATOR("vseparator"),
    CLAN_TABS("clan_tabs"),
    LIST_ICONS("list_icons"),
    FRAME_B("frame_b"),
    CASH_WIDGET("cash_widget"),
    FRAME_NARROW_A("frame_narrow_a"),
    FRAME_NARROW_B("frame_narrow_b"),
    POINTS("points"),
    DEFEATED("defeated"),
    MAP_BORDER("map_border"),
    JOYSTICK_FIRE("joystick_fire"),
    DISCONNECTED("disconnected"),
    CLAN_BUILDINGS("clan_buildings"),
    RANKS("ranks"),
    SKILLS("skills"),
    SKILLS_ACTIVE("skills_active"),
    SKILLS2("skills2"),
    BUILD_FIELD("build_field"),
    MAIN_BUTTONS("main_buttons"),
    JOYSTICK("joystick"),
    SKILLS_ICONS("skills_icons"),
    TAB_BUTTONS("tab_buttons"),
    TAB_ICONS("tab_icons"),
    CLOUD("cloud");

    private final String name;
    /**
     * The V2d object itself never changes; setSize writes into it, so a reference taken from
     * getSize sees later updates.
     */
    private final V2d size = new V2d();
    /**
     * Zero until setSize is called.
     */
    private int length;
    /**
     * Opaque value stored and returned as given; null until set.
     */
    private Object privateData;

    private CommonPack(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public float[] getColorMatrix() {
        return null;
    }


    public V2d getSize() {
        return size;
    }

    /**
     * Sets size and length together in one call.
     */
    public void setSize(int x, int y, int length) {
        size.setXY(x, y);
        this.length = length;
    }

    public Object getPrivateData() {
        return privateData;
    }

    public void setPrivateData(Object privateData) {
        this.privateData = privateData;
    }

    public int getLength() {
        return length;
    }
}
