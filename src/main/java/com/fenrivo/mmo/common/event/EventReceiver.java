package com.fenrivo.mmo.common.event;

public interface EventReceiver {
    /**
     * @return true if the event was consumed, so it goes no further
     */
    boolean onEvent(Event e);
}
