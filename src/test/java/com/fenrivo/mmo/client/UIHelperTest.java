/*
 * Checks that UIHelper, once initialised with a settings store, a screen size and optional
 * safe-area insets, takes icon sizes from a saved preference or from the screen and keeps them
 * within the slider bounds. It also checks that icon sizes scale with zoom and that margins
 * survive a later init. Every step calls UIHelper.init first, because the helper keeps its state
 * statically and that state carries over between calls and tests.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UIHelperTest {

    /**
     * Builds a FilesManager stub that answers only the icon-size preference, with the given
     * string, and falls back to the caller's default for any other key or when iconSize is null;
     * writes, asset reads and directory lists do nothing.
     */
    private static FilesManager settings(String iconSize) {
        return new FilesManager() {
            public void init(String gamePackage) {
            }

            public String readSetting(String key, String def) {
                return key.equals(ClientGS.PREFERENCE_ICON_SIZE) && iconSize != null ? iconSize : def;
            }

            public void saveSetting(String key, String value) {
            }

            public InputStream openAssetsInputStream(String path) {
                return null;
            }

            public String[] dirList(String dir) {
                return new String[0];
            }
        };
    }

    @Test
    void iconSizeComesFromSettingOrScreenWithinSliderRange() {
        // With no saved preference the size comes from the screen: 1280x800 gives 100, a tiny
        // screen falls below the slider and is raised to MIN_ICON_SIZE, and a huge one is cut to
        // MAX_ICON_SIZE.
        UIHelper.init(settings(null), new V2d(1280, 800), null);
        assertEquals(new V2d(100), UIHelper.getIconSize());
        UIHelper.init(settings(null), new V2d(200, 120), null);
        assertEquals(new V2d(UIHelper.MIN_ICON_SIZE), UIHelper.getIconSize());
        UIHelper.init(settings(null), new V2d(4000, 3000), null);
        assertEquals(new V2d(UIHelper.MAX_ICON_SIZE), UIHelper.getIconSize());

        // The saved "96.96" wins over the screen; updateIconSize then replaces it, and scaling 80
        // by 1.75 gives 140.
        UIHelper.init(settings("96.96"), new V2d(1280, 800), null);
        assertEquals(new V2d(96), UIHelper.getIconSize());
        UIHelper.updateIconSize(new V2d(80));
        assertEquals(new V2d(140), UIHelper.getScaledIconSize(1.75));

        // Callers change what they get; the helper's size must stay.
        UIHelper.getIconSize().add(10);
        assertEquals(new V2d(80), UIHelper.getIconSize());
    }

    @Test
    void worldIconSizeFollowsZoom() {
        UIHelper.init(settings("100.100"), new V2d(1280, 800), null);
        // Scales the 100-pixel preference by the given view against the 1280x800 screen, so half
        // the screen gives 50 and double gives 200.
        assertEquals(new V2d(50), UIHelper.calculateIconSize(new V2d(640, 400)));
        assertEquals(new V2d(200), UIHelper.calculateIconSize(new V2d(2560, 1600)));
    }

    @Test
    void marginsComeFromSafeInsetsAndSurviveInitWithoutThem() {
        // Insets are left 10, top 20, right 30, bottom 40; the next init passes null with a
        // rotated screen and must keep them, while an all-zeros array does replace them.
        UIHelper.init(settings(null), new V2d(1280, 800), new int[]{10, 20, 30, 40});
        UIHelper.init(settings(null), new V2d(800, 1280), null);
        assertEquals(10, UIHelper.getLeftMargin());
        assertEquals(20, UIHelper.getTopMargin());
        assertEquals(30, UIHelper.getRightMargin());
        assertEquals(40, UIHelper.getBottomMargin());
        UIHelper.init(settings(null), new V2d(1280, 800), new int[]{0, 0, 0, 0});
        assertEquals(0, UIHelper.getTopMargin());
    }
}
