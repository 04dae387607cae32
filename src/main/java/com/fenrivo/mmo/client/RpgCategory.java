/*
 * Frame numbers for texture sets. Values repeat across names, so a constant picks a frame only
 * together with the texture it is used with. PageTab, for example, uses NEXT_PAGE (4) and
 * PREVIOUS_PAGE (5) as frames of CommonPack.UI_CONTROLLS.
 */
package com.fenrivo.mmo.client;

public interface RpgCategory {
    int QUESTION = 0;
    int ARM_ICON = 0;
    int OK = 0;
    int BUY_ITEM = 0;
    int UPGRADE_AVAILABLE = 0;
    int EXCLAMATION = 1;
    int STR_ICON = 1;
    int SPELL_READY = 1;
    int CANCEL = 1;
    int SELL_ITEM = 1;
    int NEXT = 2;
    int CRAFT_ITEM = 2;
    int DEX_ICON = 2;
    int MAN_ICON = 3;
    int ARROW_LEFT = 3;
    int DROP_ITEM = 3;
    int EQUIP_ITEM = 4;
    int NEXT_PAGE = 4;
    int UNEQUIP_ITEM = 5;
    int PREVIOUS_PAGE = 5;
    int COOLDOWN_SHADOW = 5;
    int STORE_ITEM = 6;
    int LIGHT_SHADOW = 6;
    int TAKE_ITEM = 7;
    int SHADOW = 7;
    int CLEAR_DROPS = 8;
    int ZOOM_IN = 8;
    int MULTIPLE_BUY_ITEM = 8;
    int ZOOM_OUT = 9;
    int MULTIPLE_SELL_ITEM = 9;
    int CLOSE = 11;
    int DARK_SHADOW = 11;
    int BACKPACK = 12;
    int STORAGE = 13;
    int CLEAR = 14;
    int MEDIUM_SHADOW = 15;
    int TARGET = 20;
    int TRANSLATE = 22;
}
