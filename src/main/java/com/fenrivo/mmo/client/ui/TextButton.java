/*
 * A button that carries a text label as its child, with the label's text forced to be centered.
 * Button's own event handling runs first. Only a single click that it leaves unconsumed is passed
 * on, rebased to the button's sprite position so that the label's hit test and click listener can
 * react.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

public class TextButton extends Button implements TextWidget {
	
	protected final TextLabel label;

	public TextButton(final GameContext ctx, TextureInfo defTex, TextInfo info) {
		super(ctx, defTex);
		// This changes the caller's TextInfo in place, so any other widget sharing that object
		// also becomes centered.
		info.setVCentered(true);
		info.setAlign(TextAlign.CENTER);
		this.label = new TextLabel(ctx, info);
		add(this.label);
	}
	
	@Override
	public void setText(String text) {
		this.label.setText(text);
	}

	@Override
	public boolean onEvent(Event event) {
		if (super.onEvent(event))
			return true;
		
		if (event.getEventType() == GameEvent.SINGLE_CLICK) {
			UIEvent ev = (UIEvent) event;
			// forward the touch to the label in coordinates relative to the button
			V2d inner = V2d.sub(ev.getPosition(), spriteModel.getPosition().toV2d());
			UIEvent innerEvent = new UIEvent(ev.getEventType(), inner, ev.getPosition());
			return this.label.onEvent(innerEvent);
		}
		
		return false;
	}

}
