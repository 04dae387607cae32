/*
 * Holds one chat-style message: its display text, color, full text and id, plus a label that the
 * constructor leaves unset for later assignment.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.TextLabel;

public class Message {
    public TextLabel label;
    public String text;
    public int color;
    public String wholeMessage;
    public String id;

    public Message(String text, int color, String wholeMessage, String id) {
        this.text = text;
        this.color = color;
        this.wholeMessage = wholeMessage;
        this.id = id;
    }
}
