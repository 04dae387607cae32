package com.fenrivo.mmo;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.screens.FastTextureAtlas;

/**
 * Character preview for the login and register screens: the layers of the hero, each pack holding
 * its frames in the private data, drawn in order at the texture's frame and scaled to fit the
 * drawable's area, centred. Layers without frames are skipped.
 */
public class RegisterUnitDrawable extends BaseDrawable {

    private final TextureInfo hero;

    public RegisterUnitDrawable(TextureInfo hero) {
        this.hero = hero;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void draw(Batch batch, float x, float y, float width, float height) {
        for (Pack pack : hero.getPacks()) {
            Array<FastTextureAtlas.FastAtlasRegion> frames = (Array<FastTextureAtlas.FastAtlasRegion>) pack.getPrivateData();
            if (frames == null || hero.getPosition() >= frames.size) {
                continue;
            }
            FastTextureAtlas.FastAtlasRegion frame = frames.get(hero.getPosition());
            if (frame == null) {
                continue;
            }
            float scale = Math.min(width / frame.originalWidth, height / frame.originalHeight);
            float left = x + (width - frame.originalWidth * scale) / 2f;
            float bottom = y + (height - frame.originalHeight * scale) / 2f;
            batch.draw(frame, left + frame.offsetX * scale, bottom + frame.offsetY * scale,
                    frame.packedWidth * scale, frame.packedHeight * scale);
        }
    }
}
