package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

/**
 * An image that holds child widgets. It never consumes an event itself, so a tap on a plain image
 * still reaches the map below; its children get the event first.
 */
public class Icon extends Playable {

    public Icon(GameContext ctx, TextureInfo textureInfo) {
        super(ctx);
        spriteModel = new SpriteModel(textureInfo);
    }

    public Icon(GameContext ctx, TextureInfo textureInfo, V2d position) {
        super(ctx);
        spriteModel = new SpriteModel(textureInfo, position);
    }

    public Icon(GameContext ctx, TextureInfo textureInfo, V2d position, V2d size) {
        this(ctx, textureInfo, position);
        spriteModel.setRequestedSize(size);
    }

    public void setPosition(V2d position) {
        spriteModel.setPosition(position);
    }

    /**
     * Swaps the image; the requested size and the children stay.
     */
    public void setTexture(TextureInfo textureInfo) {
        spriteModel.setTextureInfo(textureInfo);
    }

    public void remove(Playable playable) {
        playables.remove(playable);
    }

    /**
     * Hands UI events to the children, last added (drawn on top) first, with the position made
     * relative to this icon as the children are drawn. Other events are not forwarded.
     */
    @Override
    public boolean onEvent(Event event) {
        if (!(event instanceof UIEvent) || playables.isEmpty()) {
            return false;
        }
        UIEvent ev = (UIEvent) event;
        V2d inner = V2d.sub(ev.getPosition(), spriteModel.getPosition().toV2d());
        UIEvent innerEvent = new UIEvent(ev.getEventType(), inner, ev.getPosition());
        for (int i = playables.size() - 1; i >= 0; i--) {
            if (playables.get(i).onEvent(innerEvent)) {
                return true;
            }
        }
        return false;
    }
}
