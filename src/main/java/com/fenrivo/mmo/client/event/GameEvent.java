/*
 * Defines the integer event-type codes used by the client, plus shared preallocated events for
 * types that carry no payload. The codes are not contiguous, and subclasses and plain Event
 * instances both pass one of them to the base constructor.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.common.event.Event;

public class GameEvent extends Event {

    public static final int SINGLE_CLICK = 0;
    public static final int CLICK_RELEASED = 1;
    public static final int LONG_CLICK = 2;

    public static final int CLICK_TOUCH = 3;
    public static final int FLING = 4;

    public static final int KEY_BACK = 5;
    public static final int SCREEN_RESIZED = 7;

    public static final int MOVE_MODIFIER_FINISHED = 11;
    public static final int BLINK = 12;
    public static final int TICK = 13;
    public static final int REMOVE_PLAYABLE = 14;
    public static final int START = 16;
    public static final int JOYSTICK_MOVE = 17;
    public static final int JOYSTICK_FIRE = 18;
    public static final int TEXT_INPUT = 23;
    public static final int SPELL_END = 115;

    public static final int GRAVEPACK_CLEAR = 116;
    public static final int PACKET_RECEIVED = 117;
    public static final int CONNECT_EVENT = 120;
    public static final int DISCONNECTED_EVENT = 121;
    public static final int COOLDOWN_PERK = 122;
    public static final int END_GAME = 123;

    /**
     * Shared instances hold no per-use data, so the same object can be posted repeatedly instead
     * of allocating a new event each time.
     */
    public static final GameEvent packetEvent = new GameEvent(PACKET_RECEIVED);
    public static final GameEvent connectEvent = new GameEvent(CONNECT_EVENT);
    public static final GameEvent disconnectedEvent = new GameEvent(DISCONNECTED_EVENT);
    public static final GameEvent gravePackClearEvent = new GameEvent(GRAVEPACK_CLEAR);

    /**
     * These four are plain Event objects rather than GameEvent, so an instanceof GameEvent check
     * will not match them; only their type code identifies them.
     */
    public static final Event startEvent = new Event(START);

    public static final Event moveModifierFinishedEvent = new Event(MOVE_MODIFIER_FINISHED);

    public static final Event tickEvent = new Event(TICK);

    public static final Event blinkEvent = new Event(BLINK);

    /**
     * Package-private, so only code in this package can construct GameEvent directly or subclass
     * it.
     */
    GameEvent(int type) {
        super(type);
    }
}
