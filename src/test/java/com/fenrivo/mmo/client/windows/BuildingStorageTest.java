/*
 * Opens a BuildingStorage holding one item on each side and moves items by tapping an item and
 * then the action button in its popup. It checks each PacketItemAction sent, and that a move into
 * a full backpack sends nothing and records the backpack-full note instead. Capacity comes from
 * the Headless scenario.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.panels.Headless;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BuildingStorageTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own Headless
     * and sent list.
     */
    private final Headless h = new Headless();

    /**
     * A depth-first search that returns the first match, testing each child before its
     * descendants.
     */
    private static Playable find(Playable root, Predicate<Playable> match) {
        for (Playable p : root.getContainedPlayables()) {
            Playable found = match.test(p) ? p : find(p, match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Taps the item in the window, then the action button of its description.
     */
    private void move(int itemId, int buttonFrame) {
        // The item is looked for in the window layer and the button in the popup layer, so the tap
        // must open the popup before the button can be found.
        Playable item = find(h.ctx.getLayerManager().getWindowLayer(), p -> p instanceof ItemView && ((ItemView) p).getItem().getId() == itemId);
        item.onEvent(new UIEvent(0, item.getSpriteModel().getPosition().toV2d(), null));
        ((Button) find(h.ctx.getLayerManager().getPopupLayer(), p -> p instanceof Button
                && p.getSpriteModel().getTextureInfo().getPack() == CommonPack.ACTION_BUTTONS
                && p.getSpriteModel().getTextureInfo().getPosition() == buttonFrame)).trigger();
    }

    private List<Integer> sent(int i) {
        MMONetwork.PacketItemAction a = (MMONetwork.PacketItemAction) h.sent.get(i);
        // Flattens the i-th packet sent into action, item id, index and count so that one
        // assertEquals can check them all.
        return List.of((int) a.actionId, a.itemId, a.itemIdx, a.count);
    }

    @Test
    void itemsMoveOnlyWhereThereIsRoom() {
        ClientItemManager items = new ClientItemManager();
        items.addItem("1\tAxe\t\t1");
        items.addItem("2\tBow\t\t2");
        // The scenario reports a capacity of 1, so the backpack holds a single item.
        h.capacity = 1;
        UIWindowListener windows = Headless.stub(UIWindowListener.class, (p, m, a) -> null);
        new BuildingStorage(h.ctx, items, h.scenario, windows, new ArrayList<>(List.of(1)), new ArrayList<>(List.of(2)), 2);
        // one free storage slot: the bow goes in
        move(2, RpgCategory.STORE_ITEM);
        // Storing the bow sends TAKE for item 2 at index 0 with count -1, while taking the axe out
        // below sends count 1.
        assertEquals(List.of(ItemAction.TAKE.ordinal(), 2, 0, -1), sent(0));
        // the backpack is empty now, so the axe can come out
        move(1, RpgCategory.TAKE_ITEM);
        assertEquals(List.of(ItemAction.TAKE.ordinal(), 1, 0, 1), sent(1));
        // and then it is full
        move(2, RpgCategory.TAKE_ITEM);
        // The third move is refused without sending anything: there are still two packets and one
        // note, the BACKPACK_IS_FULL key.
        assertEquals(2, h.sent.size());
        assertEquals(List.of(ClientGS.BACKPACK_IS_FULL), h.notes);
    }
}
