package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

/**
 * A clickable percentage bar with a text on it. The size is the bar height; the bar is five times
 * as wide. Frame 0 of the pack is the frame, frame 1 the fill.
 */
public class ProgressBar extends Button {

    private static final float BORDER = 0.15f;

    private final Icon fill;
    private final TextLabel label;

    public ProgressBar(GameContext ctx, int size, V2d position, String packName) {
        super(ctx, new TextureInfo(TexturePack.getTexture(packName), 0), position);
        spriteModel.setRequestedSize(new V2d(size * 5, size));
        fill = new Icon(ctx, new TextureInfo(TexturePack.getTexture(packName), 1));
        add(fill);
        label = new TextLabel(ctx, new TextInfo("", size / 2, 0xFFFFFFFF, null, TextAlign.CENTER, 0, true, 0xFF000000));
        add(label);
        setProgress(0, "");
    }

    /**
     * The percent is clamped to 0..100.
     */
    public void setProgress(int percent, String text) {
        V2d size = spriteModel.getRequestedSize();
        SimplestProgressBar.layoutFill(fill, size, (int) (size.getY() * BORDER), Math.max(0, Math.min(percent, 100)), 100);
        label.setText(text);
    }
}
