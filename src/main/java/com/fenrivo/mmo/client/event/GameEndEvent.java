/*
 * Immutable END_GAME event carrying a message string that is set once in the constructor.
 */
package com.fenrivo.mmo.client.event;

public class GameEndEvent extends GameEvent {

    private final String message;

    public GameEndEvent(String message) {
        super(END_GAME);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
