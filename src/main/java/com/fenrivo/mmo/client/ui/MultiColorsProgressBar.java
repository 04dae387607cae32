package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.texture.TextureInfo;

/**
 * A bar whose fill colour follows the level: green above half, yellow above a quarter, red
 * otherwise. The layer picks the background frame.
 */
public class MultiColorsProgressBar extends SimplestProgressBar {

    static final int RED = 0;
    static final int GREEN = 2;
    static final int YELLOW = 3;

    public MultiColorsProgressBar(GameContext ctx, int maxProgress, int layer) {
        super(ctx, maxProgress, layer);
        setProgress(maxProgress);
    }

    /**
     * With a maximum of 7: 4 to 7 is green, 2 and 3 yellow, 0 and 1 red.
     */
    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        int level = getProgress();
        int frame = level * 2 > maxProgress ? GREEN : level * 4 > maxProgress ? YELLOW : RED;
        if (fill.getSpriteModel().getTextureInfo().getPosition() != frame) {
            fill.setTexture(new TextureInfo(CommonPack.SIMPLEST_BAR, frame));
        }
    }
}
