/*
 * Immutable REMOVE_PLAYABLE event naming the Playable to remove; it extends Event directly rather
 * than GameEvent, although it uses that class's type code.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.event.Event;

public class RemovePlayableEvent extends Event {

    private final Playable playable;

    public RemovePlayableEvent(Playable playable) {
        super(GameEvent.REMOVE_PLAYABLE);
        this.playable = playable;
    }

    public Playable getPlayable() {
        return playable;
    }
}
