/*
 * Immutable SCREEN_RESIZED event carrying the new screen size as a V2d, storing the given
 * reference.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

public class ScreenResizeEvent extends Event {

    private final V2d size;

    public ScreenResizeEvent(V2d size) {
        super(GameEvent.SCREEN_RESIZED);
        this.size = size;
    }

    public V2d getSize() {
        return size;
    }
}
