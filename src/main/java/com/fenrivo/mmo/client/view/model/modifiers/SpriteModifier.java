package com.fenrivo.mmo.client.view.model.modifiers;

import com.fenrivo.mmo.client.view.model.SpriteModel;

/**
 * Changes a sprite model over time; update is called once per drawn frame.
 */
public interface SpriteModifier {

    void update();

    void setSpriteModel(SpriteModel spriteModel);
}
