/*
 * Builds a building-info popup on the popup layer: a backdrop holding a frame with the name,
 * wrapped description, a vertical progress bar with cost items, requirement percentage badges,
 * evolution rows, a close button and an optional action button. Every position and size is a
 * multiple of one unit, size, taken from the smaller screen side. The building data comes as a
 * flat integer list read in order through a moving offset, so the order of reads must match the
 * sender's layout. Item views in the evolution rows register this window as their container, and
 * itemClicked swaps the popup for an item description and restores it on close.
 */
package com.fenrivo.mmo.client.mmorts;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.ui.VerticalProgressBar;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only the constructor does work; it keeps the context and item manager for itemClicked.
 */
public class MMORTSBuildingInfoWindow implements ItemsContainer{
    private final GameContext ctx;
    private final ClientItemManager itemManager;
    public MMORTSBuildingInfoWindow(final GameContext ctx, final EntityViewListener listener, final String buildingName, final String description,
                                    final ArrayList<Integer> buildingInfo,
                                    final HashMap<Integer, Integer> costRequired, ClientItemManager itemManager){
        this.ctx = ctx;
        this.itemManager = itemManager;
        final V2d screenSize = ctx.getLayerManager().getScreenSize();
        final V2d center = V2d.div(screenSize, 2);
        // The layout unit is the smaller screen side divided by 8.2, so on a 1920x1080 screen size
        // is (int)(1080 / 8.2) = 131.
        int size = (int)((screenSize.getX() > screenSize.getY()?screenSize.getY():screenSize.getX()) / 8.2);
        final double ZOOM = 2.05;
        final Icon backIcon = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4));
        final Icon frame = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B));
        // The frame is 216x174 in fortieths of size; the integer division runs before Math.round,
        // so size 131 gives 131*216/40 = 707 by 131*174/40 = 569.
        frame.getSpriteModel().setRequestedSize(new V2d(Math.round(size * 216 / 40), Math.round(size * 174 / 40)));
        // buildingInfo layout: 0 type id, 1 building uid, 2 progress, 3 max progress, 4 count, 6
        // availability, 7 requirement count, then one percent per requirement, then the evolution
        // count and its entries.
        final int typeId = buildingInfo.get(0);
        final int buildingUid = buildingInfo.get(1);
        final int progress = buildingInfo.get(2);
        final int maxProgress = buildingInfo.get(3);
        final int count = buildingInfo.get(4);
        // Only a value at index 6 below 2 makes the action available, which shows the action
        // button and shifts the badges.
        final boolean actionAvailable = buildingInfo.get(6) < 2;
        final VerticalProgressBar progressBar = new VerticalProgressBar(ctx, maxProgress, 0);

        // The count is added to the name only when above one, and the text is wrapped at 12 before
        // its line count is used for layout below.
        String wrappedName = ClientHelper.wrapText(12, (count > 1 ? buildingName + " " + count : buildingName));
        final TextLabel nameLabel = new TextLabel(ctx, new TextInfo(wrappedName, size / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT));

        // A progress of 0 draws the bar as full rather than empty.
        if(progress == 0)
            progressBar.setProgress(maxProgress);
        else
            progressBar.setProgress(progress);
        progressBar.resize(new V2d(Math.round(size * 41 / 40), Math.round(size * 101 / 40)), new V2d(size * ZOOM, -size * 0.75));
        String wrappedDescription = ClientHelper.wrapText(31, description);
        int nameLines = wrappedName.split("\n").length;
        int descriptionLines = wrappedDescription.split("\n").length;
        final TextLabel descriptionLabel = new TextLabel(ctx, new TextInfo(wrappedDescription, size / 4, -1, null, TextAlign.LEFT));
        final Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), new V2d(size * 2.15, (int)(size * 1.61)));
        final int buttonSize = (int)(size * 0.89);
        closeButton.setSize(new V2d(buttonSize));
        closeButton.setOnClickListener(() -> {
            ctx.getLayerManager().getPopupLayer().clear();
            return true;
        });
        ctx.getLayerManager().getPopupLayer().addPlayable(backIcon);
        backIcon.add(frame);

        // The cost item views are added to the progress bar, not the frame, so when both progress
        // values are 0 the bar and its costs are left out of the frame.
        if(progress > 0 || maxProgress > 0)
            frame.add(progressBar);

        frame.add(closeButton);
        frame.add(nameLabel);
        frame.add(descriptionLabel);
        int costIndex = 0;
        // Cost icons follow the HashMap's iteration order and are stacked downward by 1.2*size
        // each, starting at 0.8*size; a cost above 999 gets a smaller font (0.15 instead of 0.33
        // of size).
        for(Integer id : costRequired.keySet()){
            int cost = costRequired.get(id);

            V2d position = new V2d(0, size * -0.6);
            final com.fenrivo.mmo.client.ui.Number number = new com.fenrivo.mmo.client.ui.Number(ctx, position, cost, FontType.BLACK,
                    (int)(size * (cost > 999?0.15:0.33)), TextAlign.CENTER);

            final Item item = itemManager.createItemById(id);
            ItemView itemView = new ItemView(ctx, item, false);
            itemView.getSpriteModel().setRequestedSize(new V2d((int)(size * 0.8)));
            itemView.add(number);
            itemView.setPosition(new V2d(0, size * 0.8 - size * 1.2 * costIndex));
            progressBar.add(itemView);
            costIndex++;
        }

        nameLabel.getSpriteModel().setPosition(new V2d(-size * 2.55, size * 2));
        // The description starts 0.3*size lower for each wrapped name line, so a two-line name
        // moves it from 1.5*size to 1.2*size.
        descriptionLabel.getSpriteModel().setPosition(new V2d(-size * 2.55, (int)(size * 1.8 - size * 0.3 * nameLines)));
        // Requirement percentages follow at indexes 8 to 7+reqSize, and badge i uses texture frame
        // i of the damage-type pack.
        final int reqSize = buildingInfo.get(7);
        int offset = 8;
        for(int i = 0; i < reqSize; i++){
            // With the action available, badges start at -1.2*size instead of -2.25*size, which
            // leaves room for the action button at -2.1*size.
            final V2d buttonPosition = new V2d(-size * (actionAvailable?1.20:2.25) + i * size * 0.7, -size * 1.4);
            final Icon badge = new Icon(ctx, new TextureInfo(MMORTSPack.DAMAGE_TYPE, i), buttonPosition, new V2d((int)(size * 0.6)));
            TextInfo textInfo = new TextInfo(String.valueOf(buildingInfo.get(offset)) + "%", (int)(size * 0.25), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
            textInfo.setAlign(TextAlign.CENTER);
            final TextLabel textLabel = new TextLabel(ctx, textInfo, V2d.add(buttonPosition, new V2d(size * 0.0, -size * 0.4)));
            frame.add(badge);
            frame.add(textLabel);
            offset++;
        }
        // After the badge loop offset is 8+reqSize, so with two requirements the evolution count
        // is read at index 10 and offset moves to 11.
        int evolutionSize = buildingInfo.get(offset++);

        // each entry: input id, input count, rate in tenths of a percent, time in seconds, output count, then id/count per output
        for(int i = 0; i < evolutionSize; i++){
            int itemId = buildingInfo.get(offset++);
            int itemCount = buildingInfo.get(offset++);
            int rate = buildingInfo.get(offset++);
            int time = buildingInfo.get(offset++);
            int outputSize = buildingInfo.get(offset++);

            final ItemView itemView = new ItemView(ctx, itemManager.createItemById(itemId), false);
            itemView.getSpriteModel().setRequestedSize(new V2d((int)(size * 0.8)));
            // Each evolution row's y drops for name lines, description lines and row index; with
            // size 100, one name line and two description lines, row 0 sits at 110 - 35 - 40 = 35
            // and row 1 at -45.
            itemView.setPosition(new V2d(-size * 2.25, (int)(size * 1.1 - size * nameLines * 0.35 - size * descriptionLines * 0.2  - size * i * 0.8)));
            frame.add(itemView);
            itemView.add(new com.fenrivo.mmo.client.ui.Number(ctx, new V2d(size * 0.24, -size * 0.2), itemCount,FontType.BLACK, (int)(size * 0.33), TextAlign.LEFT));
            // Registering this window makes a click on the view reach itemClicked; the cost views
            // are not registered.
            itemView.setItemContainer(this);
            final Icon arrow = new Icon(ctx, new TextureInfo(MMORTSPack.ARROW));

            arrow.setPosition(new V2d(-size * 1.2, (int)(size * 1.1 - size * nameLines * 0.35 - size * descriptionLines * 0.2  - size * i * 0.8)));
            arrow.getSpriteModel().setRequestedSize(new V2d(size, size * 0.5));
            frame.add(arrow);

            // A rate of 1000 or more (100%) shows no label; smaller rates are shown as whole
            // percents by integer division, so 255 reads as 25%.
            if(rate < 1000){
                TextInfo textInfo = new TextInfo(String.valueOf(rate / 10) + "%", (int)(size * 0.25), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
                textInfo.setAlign(TextAlign.CENTER);
                arrow.add(new TextLabel(ctx, textInfo, new V2d(size * 0.1, -size * 0.2)));
            }
            // The time label goes below the rate label and is shown only for positive times.
            if(time > 0){
                TextInfo textInfo = new TextInfo(TextUtil.secondsToText(time), (int)(size * 0.25), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
                textInfo.setAlign(TextAlign.CENTER);
                arrow.add(new TextLabel(ctx, textInfo, new V2d(size * 0.1, size * 0.4)));
            }
            // Outputs of a row are laid out to the right of the arrow, one size apart starting at
            // -0.35*size, and each pair advances offset by two.
            for(int j = 0; j < outputSize; j++){
                int outId = buildingInfo.get(offset++);
                int outCount = buildingInfo.get(offset++);
                final ItemView outputView = new ItemView(ctx, itemManager.createItemById(outId), false);
                outputView.getSpriteModel().setRequestedSize(new V2d((int)(size * 0.8)));
                outputView.setPosition(new V2d(-size * 0.35 + size * j, (int)(size * 1.1 - size * nameLines * 0.35 - size * descriptionLines * 0.2  - size * i * 0.8)));
                outputView.add(new com.fenrivo.mmo.client.ui.Number(ctx, new V2d(size * 0.24, -size * 0.2), outCount, FontType.BLACK, (int)(size * 0.33), TextAlign.LEFT));
                outputView.setItemContainer(this);
                frame.add(outputView);
            }
        }

        if(actionAvailable){
            final V2d buttonPosition = new V2d(-size * 2.1, (int)(-size * 1.55));
            final Button actionButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 2), buttonPosition);
            actionButton.setSize(new V2d(buttonSize));
            frame.add(actionButton);
            actionButton.setOnClickListener(() -> {
                // The popup is cleared before acting, so the window is gone whichever branch runs.
                ctx.getLayerManager().getPopupLayer().clear();
                // With no progress the action button starts choosing a position for typeId;
                // otherwise it requests the upgrade of buildingUid.
                if(progress == 0)
                    listener.onChooseBuildingPosition(typeId);
                else
                    listener.sendPacket(new MMONetwork.PacketClanBuildingUpgradeV2(buildingUid));
                return true;
            });
        }
    }

    @Override
    public void itemClicked(final ItemView itemView) {
        // The contained playables are copied before clear, because clearing empties that list; the
        // copy is what gets restored later.
        final ArrayList playables = new ArrayList<>(ctx.getLayerManager().getPopupLayer().getContainedPlayables());
        ctx.getLayerManager().getPopupLayer().clear();
        // On close of the description, the saved playables are added back into the popup layer's
        // list, so the building window reappears as it was.
        new ItemDescription(ctx, itemManager, itemView, true, true, true)
                .setOnClose(() -> {
                    ctx.getLayerManager().getPopupLayer().getContainedPlayables().addAll(playables);
                    return true;
                });
    }
}
