package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.common.util.V2d;

/**
 * Crafting tab of this client and Omega. Recipes, categories and the craft request work as in
 * MMORTSCraftingContent (PacketOpenCraftV2, PacketCraftList, PacketCraftItemV2). That layout is
 * drawn for the 13.4-slot frame of MMORTS, so here it gets smaller slots that fit the screen, and
 * the frame, which carries the whole layout, goes right under the tab row. The tab also adds the
 * caption the other tabs of these modes carry.
 */
public class CraftingContent extends MMORTSCraftingContent {
    /**
     * The MMORTS layout is 13.4 slots across and 11.4 down; the screen holds about 8 and 6.5.
     */
    private static final double FIT = 0.57;
    private int tabSlotSize;

    public CraftingContent(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager) {
        super(ctx, entityViewListener, itemManager);
    }

    @Override
    public void show(int slotSize, int margin) {
        tabSlotSize = slotSize;
        int fitted = (int) (slotSize * FIT);
        super.show(fitted, margin);
        // the category buttons reach 2.5 slots above the frame centre across, 5.9 down
        V2d from = frame.getSpriteModel().getPosition().toV2d();
        V2d to = new V2d(from.getX(), (int) (getScreenSize().getY() - margin - fitted * (isVertical() ? 5.9 : 2.5)));
        V2d shift = V2d.sub(to, from);
        frame.setPosition(to);
        nextButton.setPosition(V2d.add(nextButton.getSpriteModel().getPosition().toV2d(), shift));
        prevButton.setPosition(V2d.add(prevButton.getSpriteModel().getPosition().toV2d(), shift));
        addCaption(ctx.getNotificationsManager().getString("craft"));
    }

    /**
     * Shows again with the tab's own slot size, not the fitted one.
     */
    @Override
    public void refresh() {
        hide();
        show(tabSlotSize, margin);
    }
}
