/*
 * Keeps a local copy of a clan building's storage and the player's backpack as two lists of item
 * ids. showItems redraws both rows and the fill label from those lists. A tap opens an item
 * description with one take or store button, and confirming it calls move. move checks for room,
 * shifts the id between the lists, sends the action and redraws. Each PacketClanBuildingItems
 * reply replaces both lists and the maximum wholesale, so the server's state overwrites any local
 * move.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;

/**
 * Storage of a clan building: its items in row 0, a "used/max" count, then the backpack. Tapping
 * an item offers to take it out of the storage or to store it, sent as
 * PacketItemAction(TAKE, id, index, 1) or (TAKE, id, backpack index, -1). The move shows at once
 * and the server answers with a new PacketClanBuildingItems.
 */
public class BuildingStorage extends GameWindow implements PacketListener {

    private final EntityViewListener entityViewListener;
    private final TextLabel countLabel;
    private final int backpackRow;
    /**
     * These lists are held by reference, not copied, so move edits the lists passed to the
     * constructor until the first server packet replaces them.
     */
    private ArrayList<Integer> items;
    private ArrayList<Integer> backpackItems;
    private int maxStorage;

    public BuildingStorage(GameContext ctx, ClientItemManager itemManager, EntityViewListener entityViewListener,
                           UIWindowListener uiWindowListener, ArrayList<Integer> items, ArrayList<Integer> backpackItems,
                           int buildingMaxStorage) {
        super(ctx, uiWindowListener, itemManager);
        this.entityViewListener = entityViewListener;
        this.items = items;
        this.backpackItems = backpackItems;
        this.maxStorage = buildingMaxStorage;
        // Unregistered in close().
        entityViewListener.registerPacketListener(MMONetwork.PacketClanBuildingItems.class, this);
        addBackground();
        countLabel = new TextLabel(ctx, new TextInfo("", slotSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER, 0, true));
        // The storage row is laid out before addSpace, so the row number addSpace returns for the
        // backpack comes after it; showItems needs backpackRow, so it runs only afterwards.
        setStorageItems(items, null, 0, Math.max(0, maxStorage - items.size()));
        backpackRow = addSpace(countLabel, 0);
        showItems();
    }

    private void showItems() {
        // The empty-slot count is clamped at zero: a maximum of 10 with 12 items gives 0 slots,
        // not -2.
        setStorageItems(items, null, 0, Math.max(0, maxStorage - items.size()));
        setStorageItems(backpackItems, null, backpackRow, Math.max(0, entityViewListener.getCapacity() - backpackItems.size()));
        countLabel.setText(items.size() + "/" + maxStorage);
    }

    /**
     * Whether an item may move: into the backpack while it has room, into the storage while it is
     * below its maximum.
     */
    private static boolean canMove(boolean take, int storageSize, int maxStorage, int backpackSize, int capacity) {
        // Only the destination is checked: with capacity 20 and 20 backpack items, a take is
        // refused whatever the storage holds.
        return take ? backpackSize < capacity : storageSize < maxStorage;
    }

    @Override
    void itemClicked(ItemView itemView, int key) {
        // Key 0 is the storage row, the same row number move passes to getItemIdx for a take.
        boolean take = key == 0;
        ItemDescription description = new ItemDescription(ctx, itemManager, itemView, true, true, true);
        Button button = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, take ? RpgCategory.TAKE_ITEM : RpgCategory.STORE_ITEM));
        description.addButton(button, 1);
        button.setOnClickListener(() -> {
            description.close();
            move(itemView, take);
            return true;
        });
    }

    private void move(ItemView itemView, boolean take) {
        if (!canMove(take, items.size(), maxStorage, backpackItems.size(), entityViewListener.getCapacity())) {
            ctx.getNotificationsManager().showNotification(take ? ClientGS.BACKPACK_IS_FULL : ClientGS.STORAGE_IS_FULL,
                    ClientGS.NOTIFICATION_SHORT_TIME);
            return;
        }
        // The index is read before the removal and is the item's position in the list it leaves;
        // that is also the index sent to the server.
        int idx = getItemIdx(itemView, take ? 0 : backpackRow);
        ArrayList<Integer> from = take ? items : backpackItems;
        (take ? backpackItems : items).add(from.remove(idx));
        entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.TAKE.ordinal(), itemView.getItem().getId(), idx, take ? 1 : -1));
        showItems();
    }

    @Override
    public void close() {
        // Unregistering first means this window no longer takes PacketClanBuildingItems once it is
        // closed.
        entityViewListener.unregisterPacketListener(this);
        super.close();
    }

    @Override
    public void onReceivePacket(Object packet) {
        if (packet instanceof MMONetwork.PacketClanBuildingItems) {
            MMONetwork.PacketClanBuildingItems p = (MMONetwork.PacketClanBuildingItems) packet;
            // The lists and the maximum are taken exactly as sent, replacing the optimistic local
            // move with the server's state.
            items = p.items;
            backpackItems = p.backpackItems;
            maxStorage = p.buildingMaxStorage;
            // A description still open would move an item view that is no longer drawn.
            ctx.getLayerManager().getPopupLayer().clear();
            showItems();
        }
    }
}
