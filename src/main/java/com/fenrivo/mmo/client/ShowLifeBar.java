package com.fenrivo.mmo.client;

/**
 * When an entity draws its life bar. SHOW is the default; the others come from the param flags
 * nolife, life_not_full and life_after_click of a definition line.
 */
public enum ShowLifeBar {
    SHOW,
    HIDE,
    SHOW_NOT_FULL,
    SHOW_AFTER_CLICK
}
