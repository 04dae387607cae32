package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

/**
 * A number label, vertically centred on its position, with an optional suffix such as 'k'.
 */
public class Number extends TextLabel {

    private final Character suffix;
    private long number;

    public Number(GameContext ctx, V2d position, long number, FontType font, int fontSize, TextAlign align) {
        this(ctx, position, number, font, fontSize, align, null);
    }

    public Number(GameContext ctx, V2d position, long number, FontType font, int fontSize, TextAlign align, Character suffix) {
        super(ctx, new TextInfo(format(number, suffix), fontSize, font.color, font.font, align, 0, true), position);
        this.suffix = suffix;
        this.number = number;
    }

    public long getNumber() {
        return number;
    }

    /**
     * Replaces the drawn text; the shadow is kept, as the label setters do not copy it.
     */
    public void setNumber(long number) {
        this.number = number;
        V2f shadow = spriteModel.getTextInfo().getShadow();
        setText(format(number, suffix));
        spriteModel.getTextInfo().setShadow(shadow);
    }

    private static String format(long number, Character suffix) {
        return suffix != null ? String.valueOf(number) + suffix : String.valueOf(number);
    }
}
