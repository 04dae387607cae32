package com.fenrivo.mmo.common;

/**
 * Game-wide settings shared by client code. gameType is set once from settings.json.
 */
public class GS {
    public static GAME gameType;

    public static boolean isOmega() {
        return gameType == GAME.OMEGA;
    }

    public static boolean isMMORTS() {
        return gameType == GAME.MMORTS;
    }

    /**
     * The MMO variant, drawn with the client.ft GUI.
     */
    public static boolean isFT() {
        return gameType == GAME.MMO;
    }
}
