package com.fenrivo.mmo.common;

/**
 * The game variants. The names are the GAME_TYPE values of settings.json.
 */
public enum GAME {
    MMO, MMORTS, OMEGA
}
