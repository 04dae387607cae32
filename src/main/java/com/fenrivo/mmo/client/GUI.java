/*
 * Defines what the in-game HUD must offer. Callers push hero, life, ammo, weapon and message
 * updates through it. They also open building, player and named windows, show or hide the zoom,
 * edit and text-input controls, and resize the HUD to a new screen size. In return it hands out
 * the chat manager, zoom and fire buttons, toolbox, gravepack and mini map, plus margin, border
 * and joystick layout values.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public interface GUI {

    ChatManager getChatManager();

    void showEditButton(boolean show);

    void onChangeWeapon(Integer itemId, int mainOrSecond);

    void setHero(EntityView hero);

    void setAmmoCount(int n);

    void updateFollowerLife(int n, int life);

    void updatePlayerLife(int life);

    void updateMessagesCount(int size, boolean newMessage);

    void fling(V2d newPos, V2d delta);

    /**
     * materials is keyed by item id, matching the entries of params.
     */
    void openBuildingView(String name, String description, ArrayList<Integer> params, HashMap<Integer, Integer> materials);

    void openPlayerView(EntityView e, ArrayList<Integer> items, String info);

    int getMargin();

    boolean close();

    void showZoomButtons(boolean show);

    void resize(V2d screenSize);

    ArrayList<V2d> getJoystickParameters();

    Button getZoomIn();

    Button getZoomOut();

    Toolbox getToolbox();

    Gravepack getGravepack();

    MiniMap getMiniMap();

    void updateSettings(EntityView hero);

    Button getFireButton();

    int getMiniMapBorder();

    void hideTextInput();

    void onWindowOpened();

    void onWindowClosed();

    void openWindow(String name);
}
