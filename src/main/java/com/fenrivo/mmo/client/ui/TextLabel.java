/*
 * A clickable text widget whose content and style are held in the TextInfo of its sprite model.
 * Each setter builds a new TextInfo from the current one with a single field changed and installs
 * it, so text, size, color and border change independently. onEvent hit-tests long and single
 * clicks against the label's requested size and hands them to the optional listeners.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

public class TextLabel extends Playable implements TextWidget {

	private OnClickListener onClickListener;

	private OnClickListener onLongClickListener;

	public TextLabel(GameContext context, TextInfo textInfo) {
		super(context);
		spriteModel = new SpriteModel(textInfo);
	}
	
	public TextLabel(GameContext context, TextInfo textInfo, V2d suggestedSize) {
		super(context);
		spriteModel = new SpriteModel(textInfo, suggestedSize);
	}

	/**
	 * Changes text and color in one swap. Scale and line spacing are not constructor arguments, so
	 * they are copied onto the new TextInfo separately, as in the other setters.
	 */
	public void setText(String text, int color) {
		TextInfo textInfo = spriteModel.getTextInfo();
		TextInfo newTextInfo = new TextInfo(text, textInfo.getFontSize(), color,
				textInfo.getFont(), textInfo.getAlign(), textInfo
						.getBackgroundColor(), textInfo.isVCentered(),
				textInfo.getBorderColor());
		spriteModel.setTextInfo(newTextInfo);
		newTextInfo.setScaleX(textInfo.getTextScaleX());
		newTextInfo.setSpaceBetweenLines(textInfo.getSpaceBetweenLines());
	}
	
	public String getText() {
		return spriteModel.getTextInfo().getText();
	}

	@Override
	public void setText(String text) {
		TextInfo textInfo = spriteModel.getTextInfo();
		TextInfo newTextInfo = new TextInfo(text, textInfo.getFontSize(),
				textInfo.getColor(), textInfo.getFont(), textInfo.getAlign(),
				textInfo.getBackgroundColor(), textInfo.isVCentered(), textInfo
						.getBorderColor());
		newTextInfo.setScaleX(textInfo.getTextScaleX());
		newTextInfo.setSpaceBetweenLines(textInfo.getSpaceBetweenLines());
		spriteModel.setTextInfo(newTextInfo);
	}

	public int getColor() {
		return spriteModel.getTextInfo().getColor();
	}

	public void setColor(int color) {
		TextInfo textInfo = spriteModel.getTextInfo();
		TextInfo newTextInfo = new TextInfo(textInfo.getText(), textInfo
				.getFontSize(), color, textInfo.getFont(), textInfo.getAlign(),
				textInfo.getBackgroundColor(), textInfo.isVCentered(), textInfo
						.getBorderColor());
		spriteModel.setTextInfo(newTextInfo);
		newTextInfo.setScaleX(textInfo.getTextScaleX());
		newTextInfo.setSpaceBetweenLines(textInfo.getSpaceBetweenLines());
	}

	public void setBorderColor(int borderColor) {
		TextInfo textInfo = spriteModel.getTextInfo();
		TextInfo newTextInfo = new TextInfo(textInfo.getText(), textInfo
				.getFontSize(), textInfo.getColor(), textInfo.getFont(),
				textInfo.getAlign(), textInfo.getBackgroundColor(), textInfo
						.isVCentered(), borderColor);
		spriteModel.setTextInfo(newTextInfo);
		newTextInfo.setScaleX(textInfo.getTextScaleX());
		newTextInfo.setSpaceBetweenLines(textInfo.getSpaceBetweenLines());
	}

	public void setTextSize(int size) {
		TextInfo textInfo = spriteModel.getTextInfo();
		TextInfo newTextInfo = new TextInfo(textInfo.getText(), size, textInfo
				.getColor(), textInfo.getFont(), textInfo.getAlign(), textInfo
				.getBackgroundColor(), textInfo.isVCentered(), textInfo
				.getBorderColor());
		spriteModel.setTextInfo(newTextInfo);
		newTextInfo.setScaleX(textInfo.getTextScaleX());
		newTextInfo.setSpaceBetweenLines(textInfo.getSpaceBetweenLines());
	}

	@Override
	public boolean onEvent(Event event) {
		// A long click inside the box of a label that has text makes it the active widget even
		// with no listener set. The click is consumed only when a long-click listener exists;
		// otherwise it falls through, the single-click check below rejects it, and the method
		// returns false.
		if (event.getEventType() == GameEvent.LONG_CLICK
				&& spriteModel.getTextInfo() != null
				&& spriteModel.getTextInfo().getText() != null
				&& contains(spriteModel, ((UIEvent) event).getPosition())) {
			ctx.setActiveWidget(this);
			if (onLongClickListener != null) {
				onLongClickListener.onClick();
				return true;
			}
		}

		// Both branches cast to UIEvent, so click events reaching a label must carry a position.
		if (onClickListener != null
				&& event.getEventType() == GameEvent.SINGLE_CLICK
				&& spriteModel.getTextInfo() != null
				&& spriteModel.getTextInfo().getText() != null
				&& contains(spriteModel, ((UIEvent) event).getPosition())) {
			L.d("click! " + spriteModel.getTextInfo().getText());
			onClickListener.onClick();
			return true;
		}
		return false;
	}

	public void setOnLongClickListener(OnClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Hits are tested against the requested size, not the rendered text. Example: with position
	 * (50, 100), size (80, 20) and vertical centering, y becomes 110, y1 is 90 and bias is 4. A
	 * point hits when its x is strictly between 50 and 130 and its y is strictly between 86 and
	 * 114.
	 */
	private boolean contains(SpriteModel sm, V2d point) {
		float height = sm.getRequestedSize().getY();
		float y = sm.getPosition().getY();
		// When the text is vertically centered, the position marks the middle of the box, so its
		// upper bound is raised by half the height.
		if (sm.getTextInfo().isVCentered()) {
			y += 0.5 * height;
		}
		float y1 = y - height;

		float x0 = sm.getPosition().getX();
		float x1 = sm.getPosition().getX() + sm.getRequestedSize().getX();

		// vertical tolerance around the text box
		float bias = 0.2f * height;
		if (x0 < point.getX() && x1 > point.getX()
				&& y + bias > point.getY() && y1 - bias < point.getY()) {
			return true;
		} else {
			return false;
		}
	}
}
