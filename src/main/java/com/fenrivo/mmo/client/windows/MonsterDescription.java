/*
 * Builds a monster description popup in the popup layer: a backdrop centred on the screen, holding
 * a frame with a wrapped title, the icon, a description label, a close button and one small icon
 * for each comma-separated category. Every size and offset is scaled from `iconSize` and chosen by
 * whether the game type is OMEGA. `addButton` adds one more button at the bottom centre of the
 * frame, and `close` clears the whole popup layer, not just this popup.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

public class MonsterDescription {
	private final GameContext ctx;
	private final int iconSize;
	/**
	 * Kept as a field because `addButton` attaches its buttons to this frame after construction.
	 */
	private final Icon itemFrame;

	public MonsterDescription(GameContext ctx, Icon icon, String name, String description, String sort) {
		this.ctx = ctx;
		V2d screenSize = ctx.getLayerManager().getScreenSize();
		// With an icon width of 40, `iconSize` becomes 60 and the monster icon is requested at 90.
		iconSize = (int) (1.5 * UIHelper.getIconSize().getX());
		icon.getSpriteModel().setRequestedSize(new V2d((int) (1.5 * iconSize)));

		TextureInfo textureInfo = new TextureInfo(CommonPack.UI_CONTROLLS, 7);
		Icon backdrop = new Icon(ctx, textureInfo, V2d.div(screenSize, 2), V2d.add(screenSize, 4));
		int textSize = (int) (iconSize / 2.8);
		// Names longer than 16 characters get a smaller font: with `iconSize` 60, 60/3.6 gives 16
		// instead of 60/2.8, which gives 21.
		if(name != null && name.length() > 16) {
			textSize = (int) (iconSize / 3.6);
		}
		String titleText = name != null ?
				TextUtil.wrapText(name, ClientHelper.wideCharacters(name) ? 11 : 20) : "";
		TextInfo titleInfo = new TextInfo(titleText, textSize,
				ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT);
		TextLabel title = new TextLabel(ctx, titleInfo);
		titleInfo.setSpaceBetweenLines(-0.2f);
		// When the title wraps onto more than one line, the label is moved down by 0.2 icon size,
		// but only the non-OMEGA layout uses this.
		int multilineExtraPaddingY = titleText.contains("\n") ? (int) (iconSize * 0.2) : 0;

		int textSizeInfo = iconSize / 4;
		TextInfo info = new TextInfo("", textSizeInfo,
				ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
		TextLabel infoLabel = new TextLabel(ctx, info);

		CommonPack pack = GS.gameType == GAME.OMEGA ? CommonPack.UNIT_FRAME : CommonPack.FRAME_B;

		TextureInfo frameTexture = new TextureInfo(pack);
		itemFrame = new Icon(ctx, frameTexture);

		V2d frameSize;
		if(GS.isOmega()) {
			frameSize = new V2d(iconSize * 4, iconSize * 3);
			title.getSpriteModel().setPosition(
					new V2d((int) (-1.7 * iconSize), (int) (1.4 * iconSize)));
			icon.setPosition(new V2d(iconSize, 0));
			infoLabel.getSpriteModel().setPosition(
					new V2d((int) (-1.7 * iconSize), (int) (0.9 * iconSize)));
		} else {
			// Integer maths gives a frame height of 11/12 of its width, so an `iconSize` of 60
			// gives a 240 by 220 frame.
			int roundedHeight = (iconSize * 4) * 11 / 12;
			frameSize = new V2d(iconSize * 4, roundedHeight);
			title.getSpriteModel().setPosition(
					new V2d((int) (-1.7 * iconSize), (int) (1.65 * iconSize)));
			icon.setPosition(new V2d(iconSize, 0.5 * iconSize));
			infoLabel.getSpriteModel().setPosition(
					new V2d((int) (-1.7 * iconSize), (int) (1.2 * iconSize) - multilineExtraPaddingY));
		}
		itemFrame.getSpriteModel().setRequestedSize(frameSize);

		TextureInfo closeTexture = GS.isOmega() ?
				new TextureInfo(CommonPack.ARROWS, 12) :
				new TextureInfo(CommonPack.UI_CONTROLLS, 11);
		V2d rightTop = getRightTop();
		Button close = new Button(ctx, closeTexture, rightTop);
		close.setSize(UIHelper.getScaledIconSize(GS.gameType == GAME.OMEGA ? 0.5 : 0.7));
		close.setOnClickListener(() -> {
			close();
			return true;
		});
		infoLabel.setText(description, ClientGS.settings.DEFAULT_FONT_COLOR);

		ctx.getLayerManager().getPopupLayer().addPlayable(backdrop);
		backdrop.add(itemFrame);
		itemFrame.add(title);
		itemFrame.add(close);
		itemFrame.add(icon);
		itemFrame.add(infoLabel);

		// `sort` must not be null, since `isEmpty` is called on it.
		if(!sort.isEmpty()) {
			String[] splits = sort.split(",");
			int idx = 0;
			for(String category : splits) {
				// Each category name is looked up as a texture named "category_" plus the name.
				TexturePack texture = TexturePack.getTexture("category_" + category);
				TextureInfo categoryInfo = new TextureInfo(texture);
				// Category icons run right to left in steps of 0.6 icon size: with `iconSize` 60
				// they sit at x 90, 54 and 18, each 30 wide.
				itemFrame.add(new Icon(ctx, categoryInfo,
						new V2d(iconSize * 1.5 - idx * iconSize * 0.6,
								-iconSize * (GS.isOmega() ? 1.15 : 1.3)),
						new V2d((int) (iconSize * 0.5))));
				idx++;
			}
		}
	}

	public void close() {
		// Clears everything on the popup layer, so any other popup there is removed as well.
		ctx.getLayerManager().getPopupLayer().clear();
	}

	private V2d getBottomCenter() {
		return new V2d(0, -(GS.isOmega() ? 2.0 : 2.25) * iconSize);
	}

	private V2d getRightTop() {
		if(GS.isOmega()) {
			return new V2d((int) (1.5 * iconSize) + iconSize / 4, iconSize + iconSize / 4);
		} else {
			return new V2d((int) (1.5 * iconSize), 1.45 * iconSize);
		}
	}

	public void addButton(Button button) {
		// Added buttons are one icon size square and placed at `getBottomCenter`, so each further
		// button lands in the same spot.
		button.setSize(new V2d(iconSize));
		button.setPosition(getBottomCenter());
		itemFrame.add(button);
	}
}
