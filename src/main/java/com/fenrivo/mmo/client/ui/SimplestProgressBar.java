package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

/**
 * A horizontal bar: a background strip and a fill growing from its left edge, progress out of
 * maxProgress. The layer picks the colour frame, 0 for life and 1 for mana or hunger. A new bar
 * is full.
 */
public class SimplestProgressBar extends Icon {

    protected final Icon fill;
    protected final int maxProgress;
    private final float border;
    private V2d size = new V2d();
    private int progress;

    public SimplestProgressBar(GameContext ctx, int maxProgress, int layer) {
        this(ctx, maxProgress, new TextureInfo(CommonPack.SIMPLEST_BACK, layer), new TextureInfo(CommonPack.SIMPLEST_BAR, layer), 0);
    }

    /**
     * The border is the gap around the fill, as a fraction of the bar height.
     */
    protected SimplestProgressBar(GameContext ctx, int maxProgress, TextureInfo back, TextureInfo bar, float border) {
        super(ctx, back);
        this.maxProgress = maxProgress;
        this.border = border;
        this.progress = maxProgress;
        fill = new Icon(ctx, bar);
        add(fill);
    }

    /**
     * The position is the centre of the bar.
     */
    public void resize(V2d size, V2d position) {
        this.size = size;
        spriteModel.setRequestedSize(size);
        setPosition(position);
        setProgress(progress);
    }

    /**
     * Values outside 0..maxProgress are clamped. The fill keeps its left edge on the bar's inner
     * left edge.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        layoutFill(fill, size, (int) (size.getY() * border), this.progress, maxProgress);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sizes the fill to progress/max of the inner width and places it, relative to the bar
     * centre, against the inner left edge. A 100x10 bar with no border at 3 of 7 gets a 42x10
     * fill centred at x -29.
     */
    static void layoutFill(Icon fill, V2d size, int border, int progress, int max) {
        int innerWidth = size.getX() - 2 * border;
        int width = innerWidth * progress / max;
        fill.getSpriteModel().setRequestedSize(new V2d(width, size.getY() - 2 * border));
        fill.setPosition(new V2d((width - innerWidth) / 2, 0));
    }
}
