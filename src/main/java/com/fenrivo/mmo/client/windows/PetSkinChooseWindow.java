/*
 * Displays the pets' available skins as a paged grid of clickable slots, with previous/next
 * buttons from the paging base class and a close button. `show` builds the frame, computes the
 * page count, places the buttons and lays out the slots of the current `page`. Clicking a slot
 * requests that skin's info from the server. `close` hides the window, tells the window listener,
 * and sends a request for the available skins. The layout has two variants, chosen by
 * `GS.isOmega()`, which affect textures, icon scale and column counts.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.panels.PageTabContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class PetSkinChooseWindow extends PageTabContent implements Window {
    private boolean visible = false;
    private final GameContext ctx;
    private final UIWindowListener uiWindowListener;
    private final ArrayList<Integer> availableSkinIds;
    private final EntityViewListener entityViewListener;
    private final Button closeButton;

    public PetSkinChooseWindow(GameContext ctx, UIWindowListener uiWindowListener, ArrayList<Integer> availableSkinIds, EntityViewListener entityViewListener) {
        // The two buttons handed to the paging base use arrow textures in the Omega variant and UI
        // control textures otherwise.
        super(ctx,
                new Button(ctx,
                        GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)),
                new Button(ctx,
                        GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
        this.ctx = ctx;
        this.uiWindowListener = uiWindowListener;
        this.availableSkinIds = availableSkinIds;
        this.entityViewListener = entityViewListener;
        this.closeButton = new Button(ctx,
                GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 12) : new TextureInfo(CommonPack.UI_CONTROLLS, 11));
    }

    @Override
    public void close() {
        hide();
        uiWindowListener.onWindowClosed();
        entityViewListener.sendPacket(new MMONetwork.PacketAvailableSkins());
    }

    @Override
    public void show(int sizeW, int sizeH) {
        // `visible` makes `onWindowOpened` fire only on the first `show`; later calls while
        // visible only rebuild the layout.
        if (!visible) {
            visible = true;
            uiWindowListener.onWindowOpened();
        }
        // `slotSize` and `margin` are inherited fields and must be set before `super.show` uses
        // them.
        this.slotSize = UIHelper.getIconSize().getX();
        this.margin = 0;

        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d center = V2d.div(screenSize, 2);
        boolean portraitOrient = screenSize.getX() < screenSize.getY();

        // A new frame is created and added on each `show`.
        frame = new Icon(ctx, GS.isOmega() ? new TextureInfo(CommonPack.UI_CONTROLLS, 11) : new TextureInfo(CommonPack.BACKPACK),
                V2d.div(screenSize, 2), V2d.add(screenSize, 4));
        add(frame);

        int iconSize = UIHelper.getIconSize().getX();
        // The Omega variant doubles the layout unit, which spreads out the button positions and
        // the grid spacing below.
        if (GS.isOmega()) iconSize *= 2;
        super.show(slotSize, margin);

        // Set pages layout and data
        int slotsOnPage = portraitOrient ? 42 : 32;
        // Holds the index of the last page, not the count. For 70 skins at 32 per page,
        // ceil(2.1875) = 3, minus 1 gives 2, so pages 0–2. An empty list gives -1.
        pagesCount = (int) (Math.ceil(((float) availableSkinIds.size()) / slotsOnPage) - 1);
        updatePageButtons();
        nextButton.setPosition(new V2d(screenSize.getX() / 2 + iconSize, screenSize.getY() - iconSize / 2));
        prevButton.setPosition(new V2d(screenSize.getX() / 2 - iconSize, screenSize.getY() - iconSize / 2));
        closeButton.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - iconSize / 2));
        // The listener is set again on each `show`, replacing the previous one.
        closeButton.setOnClickListener(() -> {
            close();
            return true;
        });
        add(closeButton);

        prevButton.setSize(new V2d(iconSize / 2));
        nextButton.setSize(new V2d(iconSize / 2));

        int alreadyAddedCount = 0;
        int column = 0, row = 0;
        // Starts at the first skin of the current page; the counter below stops the loop after one
        // page of slots.
        for (int x = page * slotsOnPage; x < availableSkinIds.size(); x++) {
            int skinId = availableSkinIds.get(x);
            // The counter is incremented before the comparison, so the 33rd entry (landscape) or
            // the 43rd entry (portrait) breaks the loop.
            if (++alreadyAddedCount > (portraitOrient ? 42 : 32)) break;

            // Both branches of each inner conditional build the same position. The condition
            // matters only for its side effects: when `column` reaches the row width (3 or 5 for
            // Omega, 6 or 8 otherwise), `row` is incremented and `column` is reset to 0. For
            // example, in non-Omega landscape with a 64-pixel icon and center x 400, column 0
            // lands at x 176 and column 7 at x 624, and the ninth slot starts row 1, 64 pixels
            // lower.
            V2d position = GS.isOmega() ?
                    (column == (portraitOrient ? 3 : 5) && (++row > -1) && (column = 0) == 0 ?
                        new V2d(center.getX() - iconSize * (portraitOrient ? 1.04 : 2.07) + column++ * (iconSize * 1.04),
                                (int) (screenSize.getY() - iconSize * 0.8 - iconSize * 1.04 * row)) :
                        new V2d(center.getX() - iconSize * (portraitOrient ? 1.04 : 2.07) + column++ * (iconSize * 1.04),
                                (int) (screenSize.getY() - iconSize * 0.8 - iconSize * 1.04 *  row))) :
                    (column == (portraitOrient ?  6 : 8) && (++row > -1) && (column = 0) == 0  ?
                        new V2d(center.getX() - iconSize * (portraitOrient ? 2.5 : 3.5) +
                                column++ * iconSize, (int) (screenSize.getY()  - iconSize * 1.5 - iconSize * row)) :
                        new V2d(center.getX() - iconSize * (portraitOrient ? 2.5 : 3.5) + column++ * iconSize,
                                (int) (screenSize.getY() - iconSize * 1.5 - iconSize * row)));
            Button slot =  new Button(ctx,
                    GS.isOmega() ? new TextureInfo(CommonPack.FRAMES) :
                            new TextureInfo(CommonPack.ITEM_FRAME),
                            position);
            // Get icon of skin
            TextureInfo textureInfo = ctx.getEntityViewMaker().getTexture(skinId);
            Icon icon = new Icon(ctx, textureInfo);
            // Omega slots are scaled 2.0 and their icons 3.0; the other variant uses 1.0 for both.
            slot.setSize(UIHelper.getScaledIconSize(GS.isOmega() ? 2.0 : 1.0));
            icon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(GS.isOmega() ? 3.0 : 1.0));
            slot.add(icon);
            add(slot);

            // Show the skin's info by clicking on it
            slot.setOnClickListener(() -> {
                // The request carries the skin id negated, not the plain id.
                entityViewListener.sendPacket(new MMONetwork.PacketGetInfoV2(-skinId));
                return true;
            });
        }
    }
}
