package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.texture.TextureInfo;

/**
 * Gives entity views by type, so items and buttons can show an entity's picture.
 */
public interface EntityViewMaker {

    /**
     * The idle texture of an entity type, null when the type is unknown.
     */
    TextureInfo getTexture(int type);

    /**
     * The prototype view of an entity type, null when the type is unknown.
     */
    EntityView getEntity(int id);
}
