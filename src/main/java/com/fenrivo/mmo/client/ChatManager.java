package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

/**
 * The chat log shown on the HUD.
 */
public interface ChatManager {

    /**
     * id is the sender's user id, color -1 for the default colour.
     */
    void addMessage(String id, String msg, int color);

    void setScreenSize(V2d screenSize);

    void clear();
}
