package com.fenrivo.mmo.client;

/**
 * Sounds the client plays by itself. The name is the sound file's base name.
 */
public enum SoundDefinitions {
    PUNCH("punch"),
    SHOT1("shot1"),
    CLICK("click"),
    SELL("sell");

    private final String name;

    SoundDefinitions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
