package com.fenrivo.mmo.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.fenrivo.mmo.screens.MMOGame;
import com.fenrivo.mmo.standin.StandInPurchaseManager;

import de.golfgl.gdxgameanalytics.GameAnalytics;

/**
 * Opens the game in a desktop window. The desktop has no platform hooks (null SystemFunctions),
 * its billing is the stand-in that never takes payment, and analytics is the real library, idle
 * while settings.json leaves its keys empty.
 */
public class DesktopLauncher {

    public static void main(String[] args) {
        new Lwjgl3Application(createGame(), createConfiguration());
    }

    /**
     * The game as main joins it; the tests start it the same way.
     */
    public static MMOGame createGame() {
        return new MMOGame(new StandInPurchaseManager(), null, new GameAnalytics());
    }

    public static Lwjgl3ApplicationConfiguration createConfiguration() {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Fenrivo MMO");
        // landscape, the shape of the menus' 1024x729 view
        config.setWindowedMode(1024, 729);
        config.useVsync(true);
        config.setForegroundFPS(60);
        return config;
    }
}
