/*
 * Immutable event of type COOLDOWN_PERK that carries a perk id and a time value, both fixed at
 * construction.
 */
package com.fenrivo.mmo.client.event;

public class CooldownPerkEvent extends GameEvent {

    private final int perkId;
    private final int time;

    public CooldownPerkEvent(int perkId, int time) {
        super(COOLDOWN_PERK);
        this.perkId = perkId;
        this.time = time;
    }

    public int getPerkId() {
        return perkId;
    }

    public int getTime() {
        return time;
    }
}
