package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.common.util.V2d;

/**
 * Frames per second counter. countFPS is called once per drawn frame and the text changes once a
 * second.
 */
public class FPS extends TextLabel {

    private long periodStart = System.currentTimeMillis();
    private int frames;

    public FPS(GameContext ctx, V2d position) {
        super(ctx, new TextInfo("", UIHelper.getIconSize().getX() / 4, 0xFFFFFFFF, null, TextAlign.LEFT, 0, false, 0xFF000000), position);
    }

    public void countFPS() {
        frames++;
        long now = System.currentTimeMillis();
        if (now - periodStart >= 1000) {
            setText("FPS: " + frames * 1000 / (now - periodStart));
            frames = 0;
            periodStart = now;
        }
    }
}
