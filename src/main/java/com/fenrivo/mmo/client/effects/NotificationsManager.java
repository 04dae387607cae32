package com.fenrivo.mmo.client.effects;

/**
 * Texts of the current language and short on-screen notifications.
 */
public interface NotificationsManager {

    /**
     * Never null: an unknown key gives the key itself.
     */
    String getString(String key);

    /**
     * text is a text key or already built text. time is ClientGS.NOTIFICATION_SHORT_TIME or
     * NOTIFICATION_LONG_TIME.
     */
    void showNotification(String text, int time);
}
