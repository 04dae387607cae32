package com.fenrivo.mmo.client;

/**
 * Told when a window opens or closes, so the game can pause its HUD input while a window is shown.
 */
public interface UIWindowListener {

    void onWindowOpened();

    void onWindowClosed();

    /**
     * Top margin a window must keep free for the HUD.
     */
    int getMargin();
}
