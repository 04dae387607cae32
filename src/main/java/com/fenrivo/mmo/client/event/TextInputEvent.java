/*
 * Immutable TEXT_INPUT event pairing a text string with a TextInputListener, so a handler can pass
 * the text to that listener.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.client.TextInputListener;
import com.fenrivo.mmo.common.event.Event;

public class TextInputEvent extends Event {

    private final String text;
    private final TextInputListener textInputListener;

    public TextInputEvent(String text, TextInputListener textInputListener) {
        super(GameEvent.TEXT_INPUT);
        this.text = text;
        this.textInputListener = textInputListener;
    }

    public String getText() {
        return text;
    }

    public TextInputListener getListener() {
        return textInputListener;
    }
}
