package com.fenrivo.mmo.client;

/**
 * Receives the text once the user confirms a text input.
 */
public interface TextInputListener {

    void onTextEntered(String text);
}
