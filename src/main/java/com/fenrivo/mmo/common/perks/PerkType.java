package com.fenrivo.mmo.common.perks;

public enum PerkType {
    /**
     * Always in effect once learned.
     */
    PASSIVE,
    /**
     * Used from the toolbox, where the player can show or hide it.
     */
    ACTIVE
}
