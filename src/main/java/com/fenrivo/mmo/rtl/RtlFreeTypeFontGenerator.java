package com.fenrivo.mmo.rtl;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.Array;

/**
 * Generates fonts that draw Arabic shaped and right-to-left. The text is converted when it goes
 * into a font cache, which covers BitmapFont.draw and newFontCache().addText/setText; a
 * GlyphLayout built directly measures the text unconverted.
 */
public class RtlFreeTypeFontGenerator extends FreeTypeFontGenerator {

    public RtlFreeTypeFontGenerator(FileHandle fontFile) {
        super(fontFile);
    }

    /**
     * The parameter's characters must include RtlController.getAllRtlChars().
     */
    public BitmapFont generateRtlFont(FreeTypeFontParameter parameter) {
        return generateFont(parameter);
    }

    @Override
    protected BitmapFont newBitmapFont(BitmapFont.BitmapFontData data, Array<TextureRegion> pageRegions, boolean integer) {
        return new BitmapFont(data, pageRegions, integer) {
            @Override
            public BitmapFontCache newFontCache() {
                return new RtlFontCache(this, usesIntegerPositions());
            }
        };
    }

    private static class RtlFontCache extends BitmapFontCache {

        RtlFontCache(BitmapFont font, boolean integer) {
            super(font, integer);
        }

        @Override
        public GlyphLayout addText(CharSequence str, float x, float y, int start, int end, float targetWidth, int halign,
                                   boolean wrap, String truncate) {
            String visual = RtlController.getInstance().toVisual(str.subSequence(start, end));
            return super.addText(visual, x, y, 0, visual.length(), targetWidth, halign, wrap, truncate);
        }
    }
}
