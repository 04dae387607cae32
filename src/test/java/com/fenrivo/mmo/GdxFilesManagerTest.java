/*
 * Starts a headless libGDX application with no main loop so that Gdx.files and preferences work,
 * then checks GdxFilesManager end to end. The checks cover defaults for absent keys, reading back
 * a saved value, that the value is on disk at once, that saving null brings the default back, and
 * that a missing asset throws FileNotFoundException. The finally block deletes the preferences
 * file, so runs leave nothing behind.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import org.junit.jupiter.api.Test;

import java.io.FileNotFoundException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GdxFilesManagerTest {

    @Test
    void savedSettingIsReadBackAfterRestart() {
        HeadlessApplicationConfiguration configuration = new HeadlessApplicationConfiguration();
        // no main loop: only files and preferences are needed
        configuration.updatesPerSecond = -1;
        new HeadlessApplication(new ApplicationAdapter() {
        }, configuration);
        // A name unique to this run, so values from an earlier run's file cannot leak in.
        String name = "com.fenrivo.mmo.test." + System.nanoTime();
        try {
            GdxFilesManager fm = new GdxFilesManager();
            fm.init(name);
            assertEquals("0.7", fm.readSetting("sound_volume", "0.7"));
            assertNull(fm.readSetting("messaging_token", null));

            fm.saveSetting("sound_volume", "0.25");
            assertEquals("0.25", fm.readSetting("sound_volume", "0.7"));
            // flushed at once: a fresh store on the same file sees it
            assertEquals("0.25", new HeadlessPreferences(name, ".prefs/").getString("sound_volume", "0.7"));

            fm.saveSetting("sound_volume", null);
            assertEquals("0.7", fm.readSetting("sound_volume", "0.7"));

            assertThrows(FileNotFoundException.class, () -> fm.openAssetsInputStream("no/such/asset.txt"));
        } finally {
            // Headless preferences live as external files under .prefs/, so this removes the one
            // the test wrote.
            Gdx.files.external(".prefs/" + name).delete();
        }
    }
}
