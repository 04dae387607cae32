/*
 * Drives BackpackContent through Headless. Construction must ask the server for backpack and
 * character, and each items packet then sets the page count, first from the item count and again
 * once the scenario reports a capacity. The test also checks the slot count of the last page, and
 * that FTBackpack gives each of the ten equipment slots its own place and returns null outside 0
 * to 9.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackpackContentTest {

    @Test
    void pagesFollowTheCapacityInStepsOfBackpackCapacity() {
        Headless h = new Headless();
        BackpackContent backpack = new BackpackContent(h.ctx, new ClientItemManager(), h.scenario, null);
        // The first packet sent must be the info request; the comparison uses the ordinal of its
        // request type.
        assertEquals(RequestType.GET_BACKPACK_AND_CHARACTER.ordinal(), ((MMONetwork.PacketRequestInfo) h.sent.get(0)).requestType);
        backpack.show(100, 100);
        MMONetwork.PacketBackpackItemsV3 items = new MMONetwork.PacketBackpackItemsV3();
        items.items = new ArrayList<>(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        // before PacketBackpackCapacity the item count decides: 10 items at 8 a page
        h.receive(items);
        assertEquals(1, backpack.pagesCount);
        // The same packet is delivered again after the capacity changes, so the count is
        // recomputed on every items packet.
        h.capacity = 20;
        h.receive(items);
        assertEquals(2, backpack.pagesCount);
        // the last page of 20 slots holds the 4 left over
        assertEquals(4, BackpackContent.slotsOnPage(20, 2, 8));
        assertEquals(0, BackpackContent.slotsOnPage(20, 3, 8));
    }

    @Test
    void equipmentSlotsFillTheFigureAndOthersAreNotDrawn() {
        HashSet<V2d> used = new HashSet<>();
        for (int slot = 0; slot < 10; slot++) {
            V2d pos = FTBackpack.getUnitItemPosition(slot, 100);
            // the figure is three slots wide and four high, centred on the origin
            assertTrue(Math.abs(pos.getX()) <= 100 && Math.abs(pos.getY()) <= 150, "slot " + slot);
            // HashSet.add returns false for an equal V2d already present, so two slots at one
            // position fail here.
            assertTrue(used.add(pos), "slot " + slot + " shares a place");
        }
        assertNull(FTBackpack.getUnitItemPosition(10, 100));
        assertNull(FTBackpack.getUnitItemPosition(-1, 100));
    }
}
