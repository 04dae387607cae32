package com.fenrivo.mmo.common;

/**
 * One line of a conversation. my marks a line said by the player, otherwise it is an NPC or
 * system line.
 */
public class Sentence {
    private boolean my;
    private String text;

    public Sentence() {
    }

    public Sentence(boolean my, String text) {
        this.my = my;
        this.text = text;
    }

    public boolean isMy() {
        return my;
    }

    public String getText() {
        return text;
    }
}
