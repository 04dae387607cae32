package com.fenrivo.mmo.client.view.texture;

import com.fenrivo.mmo.common.util.V2f;

/**
 * Text to draw and its style. The renderer caches the laid out text in the private data and never
 * rebuilds it, so a text change needs a new TextInfo or setPrivateData(null).
 */
public class TextInfo {
    private final String text;
    private final int fontSize;
    private final int color;
    private final String font;
    private TextAlign align = TextAlign.LEFT;
    private int backgroundColor;
    private boolean vCentered;
    private int borderColor;
    private float scaleX = 1f;
    private float spaceBetweenLines;
    private V2f shadow;
    private Object privateData;

    /**
     * A null font means the default font from the settings. The colour is ARGB8888.
     */
    public TextInfo(String text, int fontSize, int color) {
        this(text, fontSize, color, (String) null);
    }

    public TextInfo(String text, int fontSize, int color, String font) {
        this.text = text;
        this.fontSize = fontSize;
        this.color = color;
        this.font = font;
    }

    public TextInfo(String text, int fontSize, int color, TextAlign align) {
        this(text, fontSize, color, null, align);
    }

    public TextInfo(String text, int fontSize, int color, String font, TextAlign align) {
        this(text, fontSize, color, font);
        this.align = align;
    }

    public TextInfo(String text, int fontSize, int color, String font, TextAlign align, int backgroundColor, boolean vCentered) {
        this(text, fontSize, color, font, align);
        this.backgroundColor = backgroundColor;
        this.vCentered = vCentered;
    }

    /**
     * A border colour of 0 draws no outline.
     */
    public TextInfo(String text, int fontSize, int color, String font, TextAlign align, int backgroundColor, boolean vCentered, int borderColor) {
        this(text, fontSize, color, font, align, backgroundColor, vCentered);
        this.borderColor = borderColor;
    }

    public String getText() {
        return text;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getColor() {
        return color;
    }

    public String getFont() {
        return font;
    }

    public TextAlign getAlign() {
        return align;
    }

    public void setAlign(TextAlign align) {
        this.align = align;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Centred text has its position at its vertical middle; otherwise the position is its top.
     */
    public boolean isVCentered() {
        return vCentered;
    }

    public void setVCentered(boolean vCentered) {
        this.vCentered = vCentered;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getTextScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * Extra line spacing as a fraction of the font size; negative values pull lines together.
     */
    public float getSpaceBetweenLines() {
        return spaceBetweenLines;
    }

    public void setSpaceBetweenLines(float spaceBetweenLines) {
        this.spaceBetweenLines = spaceBetweenLines;
    }

    /**
     * Shadow offset as a fraction of the font size, or null for no shadow.
     */
    public V2f getShadow() {
        return shadow;
    }

    public void setShadow(V2f shadow) {
        this.shadow = shadow;
    }

    public Object getPrivateData() {
        return privateData;
    }

    public void setPrivateData(Object privateData) {
        this.privateData = privateData;
    }
}
