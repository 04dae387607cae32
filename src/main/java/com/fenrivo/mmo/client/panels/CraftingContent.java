package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;

/**
 * Crafting tab of this client and Omega. Recipes, categories and the craft request work as in
 * MMORTSCraftingContent (PacketOpenCraftV2, PacketCraftList, PacketCraftItemV2); the tab only adds
 * the caption the other tabs of these modes carry.
 */
public class CraftingContent extends MMORTSCraftingContent {

    public CraftingContent(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager) {
        super(ctx, entityViewListener, itemManager);
    }

    @Override
    public void show(int slotSize, int margin) {
        super.show(slotSize, margin);
        addCaption(ctx.getNotificationsManager().getString("craft"));
    }
}
