package com.fenrivo.mmo;

import com.badlogic.gdx.Audio;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.TextInputListener;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.V2d;

/**
 * Platform hooks handed in by the Android and iOS starts. The desktop passes null, so callers
 * either check for null or reach these only on Android or iOS.
 */
public interface SystemFunctions {

    /**
     * The audio that replaces Gdx.audio on iOS.
     */
    Audio getAudio();

    /**
     * Called at start with the run counter, once settings can be read and saved.
     */
    void init(FilesManager filesManager, int runCounter);

    /**
     * Draws into the display cut-out (fullscreen) or not.
     */
    void setCutOut(boolean cutOut);

    /**
     * Safe area margins in pixels, {left, top, right, bottom}.
     */
    int[] getSafeInsets();

    /**
     * A key/value attached to crash reports, e.g. "user", "server", "map".
     */
    void setCrashData(String key, String value);

    void toggleNavigationBar();

    /**
     * Sets up the native text input bar; entered text goes to the scenario through the executor.
     */
    void registerTextInput(Scenario scenario, TaskExecutor taskExecutor, String font, int height, int fontColor);

    /**
     * -1 when unknown.
     */
    int getVPNStatus();

    /**
     * Accessibility services running, or null.
     */
    String getAccessibilityPrograms();

    boolean isEmulator();

    void showTextInput(TextInputType textInputType, TextInputListener textInputListener, String label, String text);

    /**
     * Size in pixels of the native text input bar.
     */
    V2d getTextInputSize();

    String getUniqueId();

    String getDeviceName();

    void askForReview();

    /**
     * Opens the system share sheet with the text.
     */
    void shareString(String text);
}
