package com.fenrivo.mmo.client.effects;

import java.util.List;

/**
 * Sound, music and vibration. Visual effects are in client.EffectsManager.
 */
public interface EffectsManager {

    /**
     * soundName is the bare sound name, without path or extension.
     */
    void playSound(String soundName);

    /**
     * Plays the tracks one after another, replacing the music playing now.
     */
    void playMusic(List<String> tracks);

    void vibrate(int millis);
}
