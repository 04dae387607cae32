package com.fenrivo.mmo.client;

/**
 * The states a unit definition line can name: UnitsViewLoader upper-cases the names of
 * "states:" tokens, so "states:stop,walk,attack;spell;200" gives STOP, WALK and a replace of
 * ATTACK by SPELL.
 */
public enum UnitStateDefinitions implements UnitState {
    STOP("stop"),
    WALK("walk"),
    WALK2("walk2"),
    RUN("run"),
    ATTACK("attack"),
    ATTACK2("attack2"),
    DEATH("death"),
    SPELL("spell");

    private final String name;

    UnitStateDefinitions(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
