/*
 * Builds a modal popup on the popup layer describing a clan building, all inside the constructor:
 * a background, a frame, an HP bar and labels, a grid of sample items with their counts, and in
 * some cases a build or upgrade button. The info list is read by position as building id, clan
 * building id, hp, max hp, level, price and max level. Both the exit button and the action button
 * dismiss the popup by clearing the whole popup layer. The action button then either starts
 * building placement through the entity view listener or sends an upgrade packet. The object keeps
 * no fields after construction.
 */
package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public class OmegaBuildingInfoWindow {


    public OmegaBuildingInfoWindow(GameContext ctx, EntityViewListener entityViewListener, String name, String description, ArrayList<Integer> info, HashMap<Integer, Integer> sampleItems, ClientItemManager itemManager) {

        V2d size = ctx.getLayerManager().getScreenSize();
        int unitSize = UIHelper.getIconSize().getX();
        int centerX = size.getX() / 2;
        int centerY = size.getY() / 2;
        V2d center = new V2d(centerX, centerY);

        Icon background = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), V2d.div(size, 2), V2d.add(size, 4));
        Icon frame = new Icon(ctx, new TextureInfo(CommonPack.UNIT_FRAME), center);
        frame.getSpriteModel().setRequestedSize(new V2d(unitSize * 6.5, unitSize * 7));

        SimpleProgressBar bar = new SimpleProgressBar(ctx);
        bar.resize(new V2d(unitSize * 4, unitSize * 0.4), new V2d(center.getX(), (int) (center.getY() + unitSize * 2.4)));

        // info must hold at least these seven entries, in this order.
        int buildingId = info.get(0);
        int clanBuildingId = info.get(1);
        int hp = info.get(2);
        int maxHp = info.get(3);
        int level = info.get(4);
        int price = info.get(5);
        int maxLevel = info.get(6);

        String hpText;
        // Zero hp is shown as full max hp with a full bar, and zero hp is also what later selects
        // the build action.
        if (hp == 0) {
            hpText = ctx.getNotificationsManager().getString("hp") + ": " + ClientHelper.roundValue(maxHp);
            bar.setProgress(100);
        } else {
            hpText = ctx.getNotificationsManager().getString("hp") + ": " + ClientHelper.roundValue(hp) + "/" + ClientHelper.roundValue(maxHp);
            // Integer percentage of max hp, e.g. hp 350 of 1000 gives 35.
            bar.setProgress((int) ((double) hp * 100 / (double) maxHp));
        }


        TextLabel hpLabel = new TextLabel(ctx, new TextInfo(hpText, unitSize / 3, 0xFFE1232D, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT), new V2d(center.getX() - unitSize * 2, center.getY() + unitSize * 2.1));


        TextLabel priceLabel = new TextLabel(ctx, new TextInfo(price + " ©", (unitSize / 3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.RIGHT),
                new V2d(center.getX() + unitSize * 2, center.getY() + unitSize * 2.1));

        String fullName = name;
        // The level is appended only above 1, e.g. level 3 turns "Forge" into "Forge(3)".
        if (level > 1) {
            fullName += "(" + level + ")";
        }

        TextLabel nameLabel = new TextLabel(ctx, new TextInfo(fullName, unitSize / 2, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));


        // The description is wrapped with width 34 and drawn with slightly tightened line spacing.
        TextInfo descriptionInfo = new TextInfo(ClientHelper.wrapText(34, description), (unitSize / 3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
        descriptionInfo.setSpaceBetweenLines(-0.2f);
        TextLabel descriptionLabel = new TextLabel(ctx, descriptionInfo);

        Button exitButton = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 12), new V2d((int) (center.getX() + unitSize * 2.8), (int) (center.getY() + unitSize * 3.0)));
        exitButton.setSize(new V2d((int) (unitSize * 0.6)));
        // Clearing the whole popup layer removes every playable this constructor added, including
        // the item views placed later.
        exitButton.setOnClickListener(() -> {
            ctx.getLayerManager().getPopupLayer().clear();
            return true;
        });

        Icon exitIcon = new Icon(ctx, new TextureInfo(CommonPack.ARROWS, 13));
        exitIcon.getSpriteModel().setRequestedSize(new V2d(unitSize * 5, (unitSize / 8)));

        nameLabel.getSpriteModel().setPosition(new V2d(center.getX(), (int) (center.getY() + unitSize * 3.3)));
        descriptionLabel.getSpriteModel().setPosition(new V2d(center.getX() - unitSize * 2.8, (int) (center.getY() + unitSize * 1.6)));
        exitIcon.getSpriteModel().setPosition(new V2d(center.getX(), (int) (center.getY() + unitSize * -1.75)));
        ctx.getLayerManager().getPopupLayer().addPlayable(background);
        ctx.getLayerManager().getPopupLayer().addPlayable(frame);
        ctx.getLayerManager().getPopupLayer().addPlayable(bar);
        ctx.getLayerManager().getPopupLayer().addPlayable(hpLabel);
        ctx.getLayerManager().getPopupLayer().addPlayable(priceLabel);
        ctx.getLayerManager().getPopupLayer().addPlayable(exitButton);

        ctx.getLayerManager().getPopupLayer().addPlayable(nameLabel);
        ctx.getLayerManager().getPopupLayer().addPlayable(descriptionLabel);
        ctx.getLayerManager().getPopupLayer().addPlayable(exitIcon);

        // Items fill rows of six left to right, each new row one unit lower; x and y count slots,
        // not pixels.
        int x = 0, y = 0;
        // The keys come in HashMap iteration order, so item placement does not follow insertion
        // order.
        for (Integer itemId : sampleItems.keySet()) {
            // Wraps to the next row once six slots have been used.
            if (x == 6) {
                x = 0;
                y++;
            }

            // the second row leaves two slots free in its middle
            if (y == 1 && x == 2) x += 2;

            // The count shown under each item is passed through setPrice.
            int itemCount = sampleItems.get(itemId);

            Item item = itemManager.createItemById(itemId);
            ItemView newItemView = new ItemView(ctx, item, false);
            newItemView.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
            newItemView.setPosition(new V2d(center.getX() - unitSize * 2.5 + x * unitSize, (int) (center.getY() - unitSize * 1.8 - y * unitSize)));
            newItemView.setPrice(itemCount);
            ctx.getLayerManager().getPopupLayer().addPlayable(newItemView);
            x++;
        }


        // Trace of the grid: row 0 holds six items, row 1 places items at x 0, 1, 4 and 5, then x
        // reaches 6 and row 2 starts. The action button appears only when hp is 0 (labelled build)
        // or maxLevel is 1 (labelled upgrade).
        if (hp == 0 || maxLevel == 1) {
            V2d buttonPos = new V2d(center.getX(), (int) (center.getY() - unitSize * 3.0));
            String actionText = hp == 0 ? "build" : "upgrade";
            Button actionButton = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(ctx.getNotificationsManager().getString(actionText), unitSize / 3, 0xFF000000, ClientGS.settings.DEFAULT_BOLD_FONT));
            actionButton.setPosition(buttonPos);
            actionButton.getSpriteModel().setRequestedSize(new V2d(unitSize * 2, unitSize * 0.7));
            ctx.getLayerManager().getPopupLayer().addPlayable(actionButton);
            actionButton.setOnClickListener(() -> {
                ctx.getLayerManager().getPopupLayer().clear();
                // hp and both ids are captured from the constructor, so the click acts on the
                // state shown when the popup was built.
                if (hp == 0) {
                    entityViewListener.onChooseBuildingPosition(buildingId);
                } else {
                    entityViewListener.sendPacket(new MMONetwork.PacketClanBuildingUpgradeV2(clanBuildingId));
                }
                return true;
            });

        }

    }
}
