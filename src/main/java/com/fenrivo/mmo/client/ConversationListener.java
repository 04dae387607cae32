package com.fenrivo.mmo.client;

/**
 * Receives the answer of a conversation or a confirm dialog.
 */
public interface ConversationListener {

    void onConversationEnd(boolean accept);
}
