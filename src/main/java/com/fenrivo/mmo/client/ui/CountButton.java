package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

/**
 * A button with a count, such as a stack of toolbox items or unread messages. The count is drawn
 * in the lower right corner only when it is above 1; a new button counts 1.
 */
public class CountButton extends Button {

    private int count = 1;
    private Number badge;

    public CountButton(GameContext ctx, TextureInfo textureInfo) {
        super(ctx, textureInfo);
    }

    public int getCount() {
        return count;
    }

    /**
     * The badge is sized from the button's current size and is added again as the last child, so
     * it stays above icons added since.
     */
    public void setCount(int count) {
        this.count = count;
        if (badge != null) {
            playables.remove(badge);
            badge = null;
        }
        if (count > 1) {
            V2d size = spriteModel.getRequestedSize();
            badge = new Number(ctx, new V2d(size.getX() * 0.3, -size.getY() * 0.3), count, FontType.WHITE,
                    (int) (size.getY() * 0.35), TextAlign.CENTER);
            badge.getSpriteModel().getTextInfo().setBorderColor(0xFF000000);
            add(badge);
        }
    }

    public void incCount() {
        setCount(count + 1);
    }
}
