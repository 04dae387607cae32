/*
 * Checks that SimplestProgressBar keeps its fill sprite anchored at the bar's left edge, with a
 * width in proportion to progress out of a maximum of 7 and clamped to 0 to 7. It also checks that
 * MultiColorsProgressBar switches its fill frame from green to yellow to red as progress falls.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GameListener;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProgressBarTest {

    private final GameContext ctx = new GameContext((GameListener) Proxy.newProxyInstance(GameListener.class.getClassLoader(),
            new Class<?>[]{GameListener.class}, (proxy, method, args) -> null));

    @Test
    void fillGrowsFromTheLeftEdgeAndIsClamped() {
        SimplestProgressBar bar = new SimplestProgressBar(ctx, 7, 0);
        // set before the first layout, applied by resize
        bar.setProgress(3);
        // With a maximum of 7 and a width of 140, progress 3 gives 3/7 of 140 = 60; the left edge
        // at -70 puts the fill's centre at -70 + 30 = -40.
        bar.resize(new V2d(140, 10), new V2d(500, 50));
        SpriteModel fill = bar.getContainedPlayables().get(0).getSpriteModel();
        assertEquals(new V2d(60, 10), fill.getRequestedSize());
        assertEquals(new V2d(-40, 0), fill.getPosition().toV2d());

        // A progress of 12 is clamped to 7, giving the full width of 140.
        bar.setProgress(12);
        assertEquals(7, bar.getProgress());
        assertEquals(new V2d(140, 10), fill.getRequestedSize());
        // A progress of -1 is clamped to 0, leaving zero width centred on the left edge at -70.
        bar.setProgress(-1);
        assertEquals(0, fill.getRequestedSize().getX());
        assertEquals(-70, fill.getPosition().toV2d().getX());
    }

    @Test
    void multiColorsBarPicksTheColourByLevel() {
        MultiColorsProgressBar bar = new MultiColorsProgressBar(ctx, 7, 0);
        SpriteModel fill = bar.getContainedPlayables().get(0).getSpriteModel();
        // At creation and at 4 of 7 the fill is GREEN; 3 and 2 give YELLOW and 1 gives RED.
        assertEquals(MultiColorsProgressBar.GREEN, fill.getTextureInfo().getPosition());
        bar.setProgress(4);
        assertEquals(MultiColorsProgressBar.GREEN, fill.getTextureInfo().getPosition());
        bar.setProgress(3);
        assertEquals(MultiColorsProgressBar.YELLOW, fill.getTextureInfo().getPosition());
        bar.setProgress(2);
        assertEquals(MultiColorsProgressBar.YELLOW, fill.getTextureInfo().getPosition());
        bar.setProgress(1);
        assertEquals(MultiColorsProgressBar.RED, fill.getTextureInfo().getPosition());
    }
}
