/*
 * Plain int constants in several groups whose values overlap: NOTIFY equals TRADE, the joystick
 * codes reuse 0 to 3, and PVP and BACKPACK reuse 1 and 0, so a code's meaning depends on where it
 * is read.
 */
package com.fenrivo.mmo.client;

public interface Category {
    int TOOLBOX_BUTTON = 0;
    int CHAT = 1;
    int ADD_FRIEND = 2;
    int REMOVE_FRIEND = 3;
    int TRADE = 4;
    int INFO = 5;
    int REPAIR = 6;
    int ADD_TO_CLAN = 7;
    int SELL = 8;
    int UPGRADE = 9;
    int PRIVATE_CHAT = 10;
    int BUILDING_STORAGE = 11;
    int WAIT = 12;
    int CRAFT = 13;
    int ADD_CLAN_GOLD = 14;
    int GO_AWAY = 15;
    int NOTIFY = 4;
    int ALLY_CLAN = 21;
    int JOYSTICK_LEFT = 1;
    int JOYSTICK_RIGHT = 0;
    int JOYSTICK_UP = 3;
    int JOYSTICK_DOWN = 2;
    int PVP = 1;
    int BACKPACK = 0;
}
