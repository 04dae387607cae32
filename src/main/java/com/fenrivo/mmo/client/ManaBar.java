/*
 * Shows mana as one sprite whose texture frame, from 0 to MAX_LEVEL (7), is picked from the
 * current mana as a share of maxMana. The constructor sets the full frame at once.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

class ManaBar extends Playable {
    private static final int MAX_LEVEL = 7;
    private int maxMana;

    public ManaBar(GameContext gameContext, int maxMana) {
        super(gameContext);
        this.maxMana = maxMana;

        spriteModel = new SpriteModel(new TextureInfo(CommonPack.MANA));
        setMana(maxMana);
    }

    public void setMana(int mana) {
        // Negative mana leaves the frame from the last value; zero shows the empty frame 0.
        if (mana >= 0) {
            // Scales mana to 0..7 and rounds to the nearest frame, so mana 50 of 100 gives 3.5,
            // which rounds to frame 4. Values above maxMana clamp to 7.
            int level = Math.min(Math.max(Math.round((float) mana * MAX_LEVEL / maxMana), 0), MAX_LEVEL);
            spriteModel.setTextureNumber(level);
        }
    }

    /**
     * Changes only the divisor; the shown frame stays the same until the next setMana call.
     */
    public void setMaxMana(int maxMana) {
        this.maxMana = maxMana;
    }

    public void setPosition(V2d position) {
        spriteModel.setPosition(position);
    }
}
