package com.fenrivo.mmo;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.screens.FastTextureAtlas;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A libGDX particle effect read from "particles/&lt;name&gt;.p" (the particle editor's format), whose
 * emitter images are the regions "particles/&lt;image name without extension&gt;" of an atlas.
 */
public class GameParticleEffect extends ParticleEffect {
    private static final String DIRECTORY = "particles/";

    /**
     * Throws IllegalArgumentException when the file cannot be read or an image is not in the
     * atlas.
     */
    public void load(FilesManager filesManager, String particleEffectFileName, FastTextureAtlas atlas) {
        String path = DIRECTORY + particleEffectFileName + ".p";
        Array<ParticleEmitter> emitters = getEmitters();
        emitters.clear();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(filesManager.openAssetsInputStream(path)), 512);
            // emitters are separated by one blank line, as in ParticleEffect.loadEmitters
            do {
                emitters.add(new ParticleEmitter(reader));
            } while (reader.readLine() != null);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Error loading particle effect " + path, e);
        } finally {
            IOUtil.closeQuietly(reader);
        }
        for (ParticleEmitter emitter : emitters) {
            if (emitter.getImagePaths().size == 0)
                continue;
            Array<Sprite> sprites = new Array<>();
            for (String imagePath : emitter.getImagePaths()) {
                String imageName = new File(imagePath.replace('\\', '/')).getName();
                int dot = imageName.lastIndexOf('.');
                if (dot != -1)
                    imageName = imageName.substring(0, dot);
                FastTextureAtlas.FastAtlasRegion region = atlas.findRegion(DIRECTORY + imageName);
                if (region == null)
                    throw new IllegalArgumentException("No particle image " + DIRECTORY + imageName + " in " + atlas.getFileName());
                sprites.add(new Sprite(region));
            }
            emitter.setSprites(sprites);
        }
    }
}
