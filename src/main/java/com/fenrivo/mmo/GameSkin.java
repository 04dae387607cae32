package com.fenrivo.mmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SerializationException;

/**
 * Skin whose fonts may be TrueType files, generated for the current language. A BitmapFont entry
 * with a ".ttf" file, e.g. {@code default-font: {file: ../fonts/DejaVuSans.ttf, size: 18}}, is
 * built with FreeType from the default characters plus {@link #characters}; ".fnt" entries load
 * as usual. As with Skin, "skin.atlas" next to the JSON file is loaded when it exists.
 */
public class GameSkin extends Skin {
    /**
     * Extra characters of the current language (its "language_characters" text), set before a
     * skin is built.
     */
    public static String characters;

    public GameSkin(FileHandle skinJson) {
        super(skinJson);
    }

    @Override
    protected Json getJsonLoader(final FileHandle skinFile) {
        final Json json = super.getJsonLoader(skinFile);
        final Json.Serializer<BitmapFont> bitmapFonts = json.getSerializer(BitmapFont.class);
        json.setSerializer(BitmapFont.class, new Json.ReadOnlySerializer<BitmapFont>() {
            @Override
            public BitmapFont read(Json json, JsonValue jsonData, Class type) {
                String path = json.readValue("file", String.class, jsonData);
                if (path == null || !path.endsWith(".ttf"))
                    return bitmapFonts.read(json, jsonData, type);
                FileHandle fontFile = skinFile.parent().child(path);
                if (!fontFile.exists())
                    fontFile = Gdx.files.internal(path);
                if (!fontFile.exists())
                    throw new SerializationException("Font file not found: " + fontFile);
                FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
                try {
                    FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
                    p.size = json.readValue("size", int.class, 16, jsonData);
                    p.characters = FreeTypeFontGenerator.DEFAULT_CHARS + (characters != null ? characters : "");
                    // the stage viewport scales the UI, so the glyphs are filtered
                    p.minFilter = Texture.TextureFilter.Linear;
                    p.magFilter = Texture.TextureFilter.Linear;
                    BitmapFont font = generator.generateFont(p);
                    font.getData().markupEnabled = json.readValue("markupEnabled", boolean.class, false, jsonData);
                    return font;
                } finally {
                    generator.dispose();
                }
            }
        });
        return json;
    }
}
