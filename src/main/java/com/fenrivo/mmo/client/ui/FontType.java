package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.ClientGS;

/**
 * Colour and font pairs for numbers and counters. A null font is the default font; the bold
 * types take the bold font from the settings, read when this enum is first used.
 */
public enum FontType {
    BLACK(0xFF000000, false),
    WHITE(0xFFFFFFFF, false),
    RED(0xFFE1232D, false),
    OMEGA(0xFFF1E3C3, false),
    OMEGA_BOLD(0xFFF1E3C3, true),
    OMEGA_YELLOW_BOLD(0xFFFFD34A, true);

    public final int color;
    public final String font;

    FontType(int color, boolean bold) {
        this.color = color;
        this.font = bold && ClientGS.settings != null ? ClientGS.settings.DEFAULT_BOLD_FONT : null;
    }
}
