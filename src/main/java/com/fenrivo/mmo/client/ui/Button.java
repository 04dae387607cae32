package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.SoundDefinitions;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

/**
 * An icon that answers touches inside its sprite rectangle. Each event type has its own listener:
 * tap, release, long press and touch down. Whether the event is consumed is the listener's answer;
 * without a listener for the type, or outside the rectangle, the event passes on. Events are not
 * handed to the children.
 */
public class Button extends Icon {

    private OnClickListener onClickListener;
    private OnClickListener onLongClickListener;
    private OnClickListener onTouchListener;
    private OnClickListener onClickReleasedListener;
    private String clickSound = SoundDefinitions.CLICK.getName();

    public Button(GameContext ctx, TextureInfo textureInfo) {
        super(ctx, textureInfo);
    }

    public Button(GameContext ctx, TextureInfo textureInfo, V2d position) {
        super(ctx, textureInfo, position);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(OnClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public void setOnTouchListener(OnClickListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    /**
     * The release event carries the touch-down position, so it reaches the button that was
     * pressed even if the finger moved away.
     */
    public void setOnClickReleasedListener(OnClickListener onClickReleasedListener) {
        this.onClickReleasedListener = onClickReleasedListener;
    }

    /**
     * Null makes taps silent, for buttons whose action plays its own sound.
     */
    public void setClickSound(String clickSound) {
        this.clickSound = clickSound;
    }

    public void setSize(V2d size) {
        spriteModel.setRequestedSize(size);
    }

    public void setPosition(V2f position) {
        spriteModel.setPosition(position);
    }

    public void setTextureInfo(TextureInfo textureInfo) {
        setTexture(textureInfo);
    }

    public void removeAllPlayables() {
        playables.clear();
    }

    /**
     * Acts as a user tap, with the click sound.
     */
    public void click() {
        clickFeedback();
        trigger();
    }

    /**
     * Runs the tap listener only.
     */
    public void trigger() {
        if (onClickListener != null) {
            onClickListener.onClick();
        }
    }

    @Override
    public boolean onEvent(Event event) {
        if (!(event instanceof UIEvent)) {
            return false;
        }
        OnClickListener listener;
        switch (event.getEventType()) {
            case GameEvent.SINGLE_CLICK:
                listener = onClickListener;
                break;
            case GameEvent.CLICK_RELEASED:
                listener = onClickReleasedListener;
                break;
            case GameEvent.LONG_CLICK:
                listener = onLongClickListener;
                break;
            case GameEvent.CLICK_TOUCH:
                listener = onTouchListener;
                break;
            default:
                listener = null;
        }
        if (listener == null || !spriteModel.contains(((UIEvent) event).getPosition())) {
            return false;
        }
        if (event.getEventType() == GameEvent.SINGLE_CLICK) {
            clickFeedback();
        }
        return listener.onClick();
    }

    private void clickFeedback() {
        if (clickSound != null) {
            ctx.getEffectsManager().playSound(clickSound);
            ctx.getEffectsManager().vibrate(ClientGS.settings.CLICK_VIBRATE_TIME);
        }
    }
}
