package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.V2d;

/**
 * HUD icon size and the screen margins kept free for notches and rounded corners. All sizes are in
 * screen pixels unless said otherwise.
 */
public final class UIHelper {

    /**
     * The range of the icon size slider in the settings window.
     */
    static final int MIN_ICON_SIZE = 32;
    static final int MAX_ICON_SIZE = 300;
    /**
     * Without a saved size, an icon takes this part of the shorter screen side.
     */
    private static final int ICONS_PER_SHORT_SIDE = 8;

    private static V2d screenSize = new V2d(1);
    private static V2d iconSize = new V2d(MIN_ICON_SIZE);
    private static int leftMargin;
    private static int topMargin;
    private static int rightMargin;
    private static int bottomMargin;

    private UIHelper() {
    }

    /**
     * safeInsets is {left, top, right, bottom}; null keeps the margins known so far (none at
     * start). The icon size comes from the "icon_size" setting, or from the screen when it is not
     * set.
     */
    public static void init(FilesManager filesManager, V2d screenSize, int[] safeInsets) {
        UIHelper.screenSize = new V2d(screenSize);
        if (safeInsets != null) {
            leftMargin = safeInsets[0];
            topMargin = safeInsets[1];
            rightMargin = safeInsets[2];
            bottomMargin = safeInsets[3];
        }
        String saved = filesManager.readSetting(ClientGS.PREFERENCE_ICON_SIZE, "");
        if (saved.isEmpty()) {
            int size = Math.min(screenSize.getX(), screenSize.getY()) / ICONS_PER_SHORT_SIDE;
            iconSize = new V2d(Math.max(MIN_ICON_SIZE, Math.min(MAX_ICON_SIZE, size)));
        } else {
            iconSize = V2d.fromString(saved);
        }
    }

    public static void updateIconSize(V2d size) {
        iconSize = new V2d(size);
    }

    /**
     * A copy, so callers may change it.
     */
    public static V2d getIconSize() {
        return new V2d(iconSize);
    }

    public static V2d getScaledIconSize(double factor) {
        return new V2d((int) Math.round(iconSize.getX() * factor), (int) Math.round(iconSize.getY() * factor));
    }

    /**
     * The icon size in world units, for buttons drawn in the game world.
     */
    public static V2d calculateIconSize(V2d visibleGameWorld) {
        return new V2d((int) Math.round((double) iconSize.getX() * visibleGameWorld.getX() / screenSize.getX()),
                (int) Math.round((double) iconSize.getY() * visibleGameWorld.getY() / screenSize.getY()));
    }

    public static int getTopMargin() {
        return topMargin;
    }

    public static int getBottomMargin() {
        return bottomMargin;
    }

    public static int getLeftMargin() {
        return leftMargin;
    }

    public static int getRightMargin() {
        return rightMargin;
    }
}
