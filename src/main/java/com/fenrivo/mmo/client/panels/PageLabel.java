/*
 * Draws a count pair as "in / out": the label itself is a centred slash, and two child labels for
 * in and out sit 0.7 × scale to its left and right, in the same font and size. Relative
 * positioning is enabled on the slash's sprite before the children are added.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.common.util.V2d;

class PageLabel extends TextLabel {

	/**
	 * Both numbers are shown as given; the crafting panel passes the held count and the absolute
	 * required count.
	 */
	public PageLabel(GameContext ctx, int scale, int in, int out, V2d position) {
		super(ctx, new TextInfo("/", scale,
				ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER, 0, true), position);
		this.getSpriteModel().setContainsRelativePositioning(true);
		TextLabel inLabel = new TextLabel(ctx, new TextInfo(String.valueOf(in), scale,
				ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER, 0, true), new V2d(-scale * 0.7, 0));
		TextLabel outLabel = new TextLabel(ctx, new TextInfo(String.valueOf(out), scale,
				ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER, 0, true), new V2d(scale * 0.7, 0));
		add(inLabel);
		add(outLabel);
	}

}
