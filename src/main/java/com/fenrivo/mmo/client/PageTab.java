/*
 * Pager control that shows a "page/count" label between a previous button and a next button, both
 * centred on position. setPage throws away and rebuilds these children, and builds nothing when
 * there is only one page. onEvent handles only single clicks. A click inside the label square
 * shows a "swipe" notification and is consumed; any other click is offered to the children in
 * order.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

public class PageTab extends Playable {

    private final int iconSize;
    private final V2d position;
    private final OnClickListener nextClickListener;
    private final OnClickListener prevClickListener;

    public PageTab(GameContext ctx, V2d position, int iconSize, int count, int number, OnClickListener nextClickListener, OnClickListener prevClickListener) {
        super(ctx);
        spriteModel = new SpriteModel(new TextureInfo(CommonPack.NULL));
        this.iconSize = iconSize;
        this.position = position;
        this.nextClickListener = nextClickListener;
        this.prevClickListener = prevClickListener;
        // number is zero-based: number 1 with count 5 shows "2/5".
        setPage(number, count);
    }

    public void setPage(int number, int count) {
        // Clears first so that repeated page changes replace the label and buttons instead of
        // stacking them.
        playables.clear();
        if (count > 1) {
            // Drops the label by 0.4 of iconSize below the control centre.
            V2d pos = new V2d(position.getX(), position.getY() + 0.4 * iconSize);
            TextInfo textInfo = new TextInfo((number + 1) + "/" + count, iconSize, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
            textInfo.setAlign(TextAlign.CENTER);
            TextLabel label = new TextLabel(ctx, textInfo, pos);
            add(label);

            // With iconSize 40, the next button's centre sits 72 pixels to the right in MMORTS
            // mode and 56 pixels otherwise. The previous button mirrors this to the left.
            final V2d posNext = new V2d(position.getX() +  iconSize * (GS.isMMORTS() ? 1.8 : 1.4), position.getY());
            Button nextButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.NEXT_PAGE), posNext);
            // Buttons are 1.2 times iconSize, so 48 for iconSize 40. Their nearest edge, at 1.4 -
            // 0.6 = 0.8 iconSize from the centre, stays outside the half-iconSize label square.
            nextButton.getSpriteModel().setRequestedSize(new V2d((int) (iconSize * 1.2)));
            add(nextButton);
            nextButton.setOnClickListener(nextClickListener);

            final V2d posPrev = new V2d(position.getX() -  iconSize * (GS.isMMORTS() ? 1.8 : 1.4), position.getY());
            Button prevButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.PREVIOUS_PAGE), posPrev);
            prevButton.getSpriteModel().setRequestedSize(new V2d((int) (iconSize * 1.2)));
            add(prevButton);
            prevButton.setOnClickListener(prevClickListener);
        }
    }

    @Override
    public boolean onEvent(Event event) {
        switch (event.getEventType()) {
            case GameEvent.SINGLE_CLICK:
                V2d touch = ((UIEvent) event).getPosition();
                // Checked before the children, so a click in the central square never reaches a
                // button; the sizes above keep the buttons out of that square.
                if (contains(touch)) {
                    ctx.getNotificationsManager().showNotification("swipe", ClientGS.NOTIFICATION_SHORT_TIME);
                    return true;
                }
                for (Playable playable : playables) {
                    if (playable.onEvent(event)) return true;
                }
                return false;
        }
        // Every event type other than SINGLE_CLICK goes unhandled.
        return false;
    }

    /**
     * Tests a square of side iconSize centred on position, with strict bounds, so a click exactly
     * on an edge misses. With no children, meaning count is at most 1, it always returns false.
     */
    private boolean contains(V2d position) {
        int size = playables.size();
        if (size > 0) {
            float minX = this.position.getX() - iconSize / 2f;
            float maxX = this.position.getX() + iconSize / 2f;
            float maxY = this.position.getY() + iconSize / 2f;
            float minY = this.position.getY() - iconSize / 2f;
            return minX < position.getX() && maxX > position.getX() && maxY > position.getY() && minY < position.getY();
        }
        return false;
    }
}
