package com.fenrivo.mmo.client.view.texture;

/**
 * Horizontal text alignment relative to the label position.
 */
public enum TextAlign {
    LEFT, CENTER, RIGHT
}
