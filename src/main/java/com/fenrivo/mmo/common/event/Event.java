package com.fenrivo.mmo.common.event;

/**
 * Base of all events. The type codes are defined in client.event.GameEvent.
 */
public class Event {
    private final int type;

    public Event(int type) {
        this.type = type;
    }

    public int getEventType() {
        return type;
    }
}
