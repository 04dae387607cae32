package com.fenrivo.mmo.client;

/**
 * What the built-in map editor edits: nothing, background tiles or units.
 */
public enum EditMode {
    None, Tiles, Units
}
