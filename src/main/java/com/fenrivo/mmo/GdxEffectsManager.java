/*
 * Plays sound effects and a looping music playlist through libGDX audio, with the volumes and
 * vibration set from outside. playSound loads each sound name on first use and caches the result,
 * a failed load included, in the map. playMusic replaces the playlist, and playNextTrack walks it
 * round-robin, disposing the previous Music before it loads the next one. A completion listener
 * posts back to the app thread to chain the tracks. dispose releases every cached sound and the
 * current track.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.common.util.L;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sounds are "sounds/&lt;name&gt;.wav" and music tracks "music/&lt;name&gt;.wav", a downloaded local
 * copy winning over the bundled file. A missing file is silence, reported once to analytics.
 */
public class GdxEffectsManager implements EffectsManager {
    private final GameAnalytics analytics;
    // a name mapped to null has no playable file
    private final HashMap<String, Sound> sounds = new HashMap<>();
    private final ArrayList<String> tracks = new ArrayList<>();
    private int track;
    private Music music;
    private float soundVolume;
    private float musicVolume;
    private boolean vibrate;

    public GdxEffectsManager(GameAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setSounds(float volume) {
        soundVolume = volume;
    }

    public void setMusic(float volume) {
        musicVolume = volume;
        // Applies to the playing track at once; each later track gets the stored volume in
        // playNextTrack.
        if (music != null)
            music.setVolume(volume);
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    @Override
    public void playSound(String soundName) {
        // Volume 0 or less returns before any loading, so with sounds off nothing is loaded or
        // reported.
        if (soundVolume <= 0)
            return;
        if (!sounds.containsKey(soundName)) {
            FileHandle file = GdxFilesManager.getAsset("sounds/" + soundName + ".wav");
            Sound sound = null;
            try {
                if (file.exists())
                    sound = Gdx.audio.newSound(file);
                else
                    missing(file.path());
            } catch (GdxRuntimeException e) {
                L.error("Error loading sound " + file.path(), e);
            }
            // Null is stored too, so a missing or broken sound is not looked up, loaded or
            // reported again on later calls with that name.
            sounds.put(soundName, sound);
        }
        Sound sound = sounds.get(soundName);
        if (sound != null)
            sound.play(soundVolume);
    }

    @Override
    public void playMusic(List<String> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        // Starting at -1 makes the first increment in playNextTrack pick index 0.
        track = -1;
        playNextTrack();
    }

    // Plays the tracks in order and starts over after the last; tracks without a file are skipped.
    private void playNextTrack() {
        // Only one Music is held at a time; the old one is released before the next is created.
        if (music != null) {
            music.dispose();
            music = null;
        }
        // Each track is tried at most once, starting after the current one: with 3 tracks and
        // track 2 it tries 0, 1, 2. If none loads, music stays null and playback stops. An empty
        // list does nothing.
        for (int i = 0; i < tracks.size(); i++) {
            track = (track + 1) % tracks.size();
            FileHandle file = GdxFilesManager.getAsset("music/" + tracks.get(track) + ".wav");
            if (!file.exists()) {
                missing(file.path());
                continue;
            }
            try {
                music = Gdx.audio.newMusic(file);
            } catch (GdxRuntimeException e) {
                L.error("Error loading music " + file.path(), e);
                continue;
            }
            music.setVolume(musicVolume);
            // the next track is started outside the audio update that reports the end
            music.setOnCompletionListener(m -> Gdx.app.postRunnable(() -> {
                // Only the Music that is still current moves on; a track already replaced by a
                // newer playMusic call is ignored.
                if (m == music)
                    playNextTrack();
            }));
            music.play();
            return;
        }
    }

    private void missing(String path) {
        L.d("missing audio " + path);
        analytics.submitErrorEvent(GameAnalytics.ErrorType.warning, "missing audio " + path);
    }

    @Override
    public void vibrate(int millis) {
        if (vibrate)
            Gdx.input.vibrate(millis);
    }

    public void dispose() {
        for (Sound sound : sounds.values()) {
            if (sound != null)
                sound.dispose();
        }
        sounds.clear();
        if (music != null) {
            music.dispose();
            music = null;
        }
    }
}
