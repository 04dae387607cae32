package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.texture.TextureInfo;

/**
 * A framed bar from the "bar" frames: frame 0 is the frame, frame 1 + layer the fill.
 */
public class SimpleProgressBar extends SimplestProgressBar {

    public SimpleProgressBar(GameContext ctx) {
        this(ctx, 100, 0);
    }

    public SimpleProgressBar(GameContext ctx, int maxProgress, int layer) {
        super(ctx, maxProgress, new TextureInfo(CommonPack.BAR, 0), new TextureInfo(CommonPack.BAR, 1 + layer), 0.15f);
    }
}
