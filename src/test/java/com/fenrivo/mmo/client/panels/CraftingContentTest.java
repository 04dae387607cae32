/*
 * Opens CraftingContent through Headless and feeds it 25 recipes that each need two of item 7. It
 * then checks the page count and the craft packet that is sent when the craft buttons are tapped.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.CraftedItem;
import com.fenrivo.mmo.common.network.MMONetwork;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CraftingContentTest {

    @Test
    void recipesFromPacketCraftListArePagedAndCrafted() {
        Headless h = new Headless();
        CraftingContent crafting = new CraftingContent(h.ctx, h.scenario, new ClientItemManager());
        // Construction alone must send PacketOpenCraftV2, ahead of any other packet.
        assertTrue(h.sent.get(0) instanceof MMONetwork.PacketOpenCraftV2);
        crafting.show(100, 100);
        ArrayList<CraftedItem> recipes = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            // Recipe ids run from 500 to 524, each with the ingredient map {7: 2}; item 7 is also
            // the one listed in the packet below.
            recipes.add(new CraftedItem(500 + i, new HashMap<>(Map.of(7, 2)), 100));
        }
        h.receive(new MMONetwork.PacketCraftList(recipes, new ArrayList<>(List.of(7))));
        // 20 recipes a page
        assertEquals(1, crafting.pagesCount);
        // the page's first recipe is selected, so its craft button names it and its list index
        for (Playable p : new ArrayList<>(crafting.frame.getContainedPlayables())) {
            if (p instanceof Button && p.getSpriteModel().getTextureInfo().getPack() == CommonPack.UI_CONTROLLS) {
                ((Button) p).trigger();
            }
        }
        // The last packet sent must be the craft request: item 500 is the first recipe on the page
        // and variant 0 is its index.
        MMONetwork.PacketCraftItemV2 craft = (MMONetwork.PacketCraftItemV2) h.sent.get(h.sent.size() - 1);
        assertEquals(500, craft.itemId);
        assertEquals(0, craft.variant);
    }
}
