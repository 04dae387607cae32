/*
 * Opens a modal popup describing one building: it reads the seven values in buildingOnMapInfo,
 * draws a dimmed backdrop, frame, title, description, hp bar, price and required materials, and
 * adds a close button. An accept button appears only when the availability value is 0 or 1.
 * Pressing it clears the popup, then either asks the listener to choose a build position for an
 * unbuilt building (hp 0) or sends an upgrade packet carrying the building uid. All layout is
 * scaled from iconSize, one seventh of the shorter screen side.
 */
package com.fenrivo.mmo.client.ft;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.ProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public class FTBuildingInfoWindow {
	public FTBuildingInfoWindow(final GameContext ctx, final EntityViewListener listener, String name, String description, ArrayList<Integer> buildingOnMapInfo, HashMap<Integer, Integer> materials, ClientItemManager itemManager) {
		V2d displaySize = ctx.getLayerManager().getScreenSize();
		// The shorter screen side sets the scale so the window fits in either orientation, e.g.
		// 1920x1080 gives shortSide 1080 and iconSize 154.
		final int shortSide = displaySize.getX() > displaySize.getY() ? displaySize.getY() : displaySize.getX();
		final int iconSize = shortSide / 7;
		final int centerX = displaySize.getX() / 2;
		// The window centre sits half a HUD icon past the screen centre on y.
		final int centerY = displaySize.getY() / 2 + UIHelper.getIconSize().getX() / 2;
		final V2d center = new V2d(centerX, centerY);
		// The backdrop is centred on the screen and sized four pixels larger than it, so it covers
		// the whole display behind the window.
		Icon backgr = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), V2d.div(displaySize, 2), V2d.add(displaySize, 4));

		Icon window = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B), center);
		// The frame is 6 by 5.5 icon sizes, e.g. 924x847 for iconSize 154.
		window.getSpriteModel().setRequestedSize(new V2d(iconSize*6, (int)(iconSize*5.5)));
		final V2d progressBarPos = new V2d(center.getX(), (int)(center.getY() + iconSize*1.7));
		final ProgressBar pb = new ProgressBar(ctx, (int)(iconSize*0.6), progressBarPos, "bar");
		// The list is read by position, so it needs at least seven entries; a shorter list throws
		// IndexOutOfBoundsException.
		final int typeId = buildingOnMapInfo.get(0);
		final int buildingUid = buildingOnMapInfo.get(1);
		final int hp = buildingOnMapInfo.get(2);
		final int maxHp = buildingOnMapInfo.get(3);
		int group = buildingOnMapInfo.get(4);
		final int price = buildingOnMapInfo.get(5);
		final int available = buildingOnMapInfo.get(6);

		// A group above 1 is appended to the title, e.g. group 3 shows "name(3)".
		TextLabel label = new TextLabel(ctx, new TextInfo(group > 1 ? (name + "("+group + ")") : name, iconSize / 2, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
		// With hp 0 the bar is full and shows only the max hp. Otherwise it shows a percentage,
		// e.g. hp 50 of 200 gives 25 with "hp 50/200".
		if(hp == 0) {
			pb.setProgress(100, "hp " + ClientHelper.roundValue(maxHp));
		} else {
			pb.setProgress((int)(100. * hp / maxHp), "hp " + ClientHelper.roundValue(hp) + "/" + ClientHelper.roundValue(maxHp));
		}

		TextLabel descr = new TextLabel(ctx, new TextInfo(ClientHelper.wrapText(34, description), iconSize / 3, 0xffffffff, null, TextAlign.CENTER));

		GoldCounter priceCounter = new GoldCounter(ctx, price, (int)(0.8 * iconSize), false, FontType.BLACK);
		V2d closePos = new V2d((int)(center.getX() + iconSize*2.4), (int)(center.getY() + iconSize*2.22));
		Button close = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), closePos);
		close.setSize(new V2d((int)(iconSize*0.7)));
		// Clearing the popup layer removes every element of this window at once, including the
		// material views.
		close.setOnClickListener(() -> {
			ctx.getLayerManager().getPopupLayer().clear();
			return true;
		});
		ctx.getLayerManager().getPopupLayer().addPlayable(backgr);
		ctx.getLayerManager().getPopupLayer().addPlayable(window);
		// The bar is added only when there is hp data, and the price only when it is positive. The
		// price counter is still positioned below either way.
		if(hp > 0 || maxHp > 0) {
			ctx.getLayerManager().getPopupLayer().addPlayable(pb);
		}
		if (price > 0) {
			ctx.getLayerManager().getPopupLayer().addPlayable(priceCounter);
		}
		ctx.getLayerManager().getPopupLayer().addPlayable(close);
		ctx.getLayerManager().getPopupLayer().addPlayable(label);
		ctx.getLayerManager().getPopupLayer().addPlayable(descr);


		// k is the column (0 or 1) and j the row, so materials fill two per row. For example, the
		// third material gets k 0 and j 1. The order follows the HashMap's key iteration.
		int k = 0;
		int j = 0;
		for (Integer itemType : materials.keySet()) {
			if (k == 2) {
				j++;
				k = 0;
			}
			Integer count = materials.get(itemType);
			// The count sits iconSize/1.5 to the right, inside the item view it is attached to.
			com.fenrivo.mmo.client.ui.Number countLabel = new com.fenrivo.mmo.client.ui.Number(ctx, new V2d((int)(iconSize / 1.5), 0), count, FontType.BLACK, iconSize / 2, TextAlign.LEFT);
			Item item = itemManager.createItemById(itemType);
			ItemView view = new ItemView(ctx, item, false);
			view.getSpriteModel().setRequestedSize(new V2d(iconSize));
			view.add(countLabel);
			// Columns are 2.7 icon sizes apart starting 2 icon sizes left of centre. Each row
			// shifts y by 0.7 icon sizes.
			view.setPosition(new V2d(center.getX() - iconSize * 2 + 2.7 * iconSize * k, center.getY() + 0.5 * iconSize - j * (iconSize * 0.7)));
			ctx.getLayerManager().getPopupLayer().addPlayable(view);
			k++;
		}
		priceCounter.setPosition(new V2d(center.getX() - iconSize, center.getY() + 1.2 * iconSize));
		label.getSpriteModel().setPosition(new V2d(center.getX(), (int)(center.getY() + iconSize*2.4)));
		// The description moves by the same per-row offset as the materials, using j, the index of
		// the last material row (0 for two or fewer materials).
		descr.getSpriteModel().setPosition(new V2d(center.getX(), (int)(center.getY() - j * (iconSize * 0.7))));

		if (available == 0 || available == 1) {
			V2d buttonPos = new V2d(center.getX(), (int)(center.getY() - iconSize * 3.25));
			Button buttonAccept = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 2), buttonPos);
			buttonAccept.setSize(new V2d(iconSize));
			ctx.getLayerManager().getPopupLayer().addPlayable(buttonAccept);
			// hp, typeId and buildingUid are captured from the constructor, so the choice between
			// build and upgrade is fixed when the window opens.
			buttonAccept.setOnClickListener(() -> {
				ctx.getLayerManager().getPopupLayer().clear();
				// no hp yet: pick a place to build, otherwise upgrade the existing building
				if(hp == 0) {
					listener.onChooseBuildingPosition(typeId);
				} else {
					listener.sendPacket(new MMONetwork.PacketClanBuildingUpgradeV2(buildingUid));
				}

				return true;
			});
		}
	}
}
