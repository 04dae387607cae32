package com.fenrivo.mmo.client;

/**
 * Error and screen reporting seen from the game logic. Not the library's GameAnalytics: the screen
 * implementing this adds its own context before handing errors on.
 */
public interface Analytics {

    /**
     * type is "warning" at every caller so far.
     */
    void trackError(String type, String message);

    /**
     * The map name, so that errors and crash data tell where they happened.
     */
    void setScreenName(String screenName);
}
