package com.fenrivo.mmo.client;

/**
 * An animation state of an entity. The name is the texture prefix, as in "walk_ne".
 */
public interface UnitState {

    String getName();
}
