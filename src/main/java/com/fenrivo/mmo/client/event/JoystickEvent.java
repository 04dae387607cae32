/*
 * Immutable JOYSTICK_MOVE event carrying a Direction; it extends Event directly, so it is not a
 * GameEvent instance.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.event.Event;

public class JoystickEvent extends Event {
    private final Direction direction;

    public JoystickEvent(Direction direction) {
        super(GameEvent.JOYSTICK_MOVE);
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }
}
