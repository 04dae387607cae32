/*
 * A vertical gauge made of a background icon, a bar icon that grows from the bottom in proportion
 * to progress, and a centered "progress/max" label. resize stores the outer size and reapplies the
 * current progress so the bar follows the new size. Until resize is first called the size is zero,
 * so the bar has no extent.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

public class VerticalProgressBar extends Icon {
	
	private final TextLabel textLabel;
	private final Icon bar;
	private V2d size = ConstantV2d.V0;
	private final int maxProgress;
	private int progress = 100;

	public VerticalProgressBar(GameContext ctx, int maxProgress, int layer) {
		super(ctx, new TextureInfo(MMORTSPack.VERTICAL_BACK, layer));
		this.maxProgress = maxProgress;
		bar = new Icon(ctx, new TextureInfo(MMORTSPack.VERTICAL_BAR, layer));
		add(bar);
		
		TextInfo textInfo = new TextInfo("", 10, -1, ClientGS.settings.DEFAULT_FONT);
		textInfo.setAlign(TextAlign.CENTER);
		textInfo.setVCentered(true);
		textLabel = new TextLabel(ctx, textInfo);
		add(textLabel);
	}
	
	public void resize(V2d size, V2d position){
		this.size = size;
		
		getSpriteModel().setRequestedSize(size);
		setPosition(position);
		bar.getSpriteModel().setRequestedSize(size);
		
		// Text size is 20% of the width, so the label scales with the gauge.
		textLabel.setTextSize((int) (size.getX() * 0.2));
		textLabel.getSpriteModel().setPosition(new V2d(0, size.getY() * 0.55));
		setProgress(progress);
	}
	
	public void setProgress(int progress) {
		// Zero is shown and drawn as 1. maxProgress must be non-zero because it divides the height
		// below.
		if (progress == 0) progress = 1;
		this.progress = progress;
		textLabel.setText(progress + "/" + maxProgress);
		V2d finalSize = new V2d(this.size.getX() * 0.9, this.size.getY() * 0.95);
		// Example: with size (100, 200), max 50 and progress 20, the inner area is 90 by 190 and
		// height is 20*190/50 = 76. The bar's center then goes to -95 + 38 = -57, which puts its
		// bottom edge at -95.
		int height = progress * finalSize.getY() / maxProgress;
		bar.getSpriteModel().setRequestedSize(
				new V2d(finalSize.getX(), height));
		// keep the bar anchored to the bottom edge
		bar.getSpriteModel().setPosition(new V2d(0, -finalSize.getY() / 2 + height / 2));
	}

}
