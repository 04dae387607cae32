package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

/**
 * Base of every screen set on MMOGame. MMOGame.resize scales the shared stage's world size by the
 * ratios below, and compares isVertical before and after to detect an orientation flip.
 */
abstract class CustomSizeScreen implements Screen {

    public boolean isVertical() {
        return Gdx.graphics.getWidth() < Gdx.graphics.getHeight();
    }

    /**
     * Scale of the base view size in landscape, 1 keeps it.
     */
    public float getHorizontalResizeRatio() {
        return 1f;
    }

    /**
     * Scale of the base view size in portrait, 1 keeps it.
     */
    public float getVerticalResizeRatio() {
        return 1f;
    }

    /**
     * Name of the skin drawable behind the screen. Every caller passes it to a Table built with
     * the skin, which resolves the name.
     */
    String getBackground() {
        return "background";
    }
}
