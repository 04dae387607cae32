/*
 * Runs a shop window with the shop's items in storage row 0, then a gold counter, then the
 * player's backpack row. Clicking an available item records it and sends PacketCheckItem to the
 * server. The PacketItemValid reply builds an ItemDescription with buy or sell buttons, and those
 * buttons call buySellItem. buySellItem updates gold and free space locally and sends
 * PacketItemAction. Refresh packets then replace the shop or backpack contents. Packet listeners
 * are registered in the constructor and must be removed through close.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.SoundDefinitions;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;

import java.util.ArrayList;
import java.util.Collections;

public class ShopView extends GameWindow implements PacketListener {

    /**
     * Parallel to backpackItemIds by index, so a sale removes the same index from both lists.
     */
    private ArrayList<Integer> backpackPrices;
    private long gold;
    private ArrayList<Integer> backpackItemIds;
    /**
     * Decremented for each bought unit that takes space and incremented for each sold one.
     * PacketBackpackSize overwrites it, and the new value is drawn on the next backpack refresh.
     */
    private int backpackFreeSpace;

    private final GoldCounter goldCounter;
    /**
     * Storage row index returned by addSpace for the backpack. Row 0 is always the shop, so a
     * storageId of 0 means buying.
     */
    private final int backpackRow;
    private final EntityViewListener entityViewListener;
    /**
     * Set by itemClicked and read when PacketItemValid arrives. A reply that arrives while it is
     * still null is ignored.
     */
    private ItemView currentItemView;
    private int currentStorageId;

    public ShopView(GameContext ctx, EntityViewListener entityViewListener, UIWindowListener uiListener, ClientItemManager itemManager, long gold,
                    ArrayList<Integer> backpackItemIds, ArrayList<Integer> shopItemIds, ArrayList<Integer> backpackPrices,
                    ArrayList<Integer> shopPrices, int backpackFreeSpace) {
        super(ctx, uiListener, itemManager);
        this.entityViewListener = entityViewListener;
        this.backpackPrices = backpackPrices;
        this.gold = gold;
        this.backpackItemIds = backpackItemIds;
        this.backpackFreeSpace = backpackFreeSpace;

        // Every registration here is undone by the single unregisterPacketListener call in close.
        entityViewListener.registerPacketListener(MMONetwork.PacketItemValid.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketBackpackSize.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketRefreshBackpackItemsV3.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketRefreshShopItems.class, this);

        addBackground();
        // Order matters: the shop fills row 0 first, and addSpace then returns the next row for
        // the backpack.
        setStorageItems(shopItemIds, shopPrices, 0, -1);
        // For example, with slotSize 100 the counter is 30 on Omega and 85 otherwise.
        int goldSize = (int) (GS.isOmega() ? slotSize * 0.3 : slotSize * 0.85);
        FontType font = GS.gameType == GAME.OMEGA ? FontType.OMEGA_BOLD : FontType.BLACK;
        goldCounter = new GoldCounter(ctx, gold, goldSize, false, font);
        backpackRow = addSpace(goldCounter, 0);
        setStorageItems(backpackItemIds, backpackPrices, backpackRow, backpackFreeSpace);
    }

    @Override
    public void itemClicked(ItemView itemView, int storageId) {
        // Unavailable items send nothing and leave the previous selection in place.
        if (!itemView.isAvailable()) return;
        currentItemView = itemView;
        currentStorageId = storageId;
        // Hides any open quantity prompt before a new item's check starts.
        ctx.getGameListener().hideTextInput();
        entityViewListener.sendPacket(new MMONetwork.PacketCheckItem(itemView.getItem().getId()));
    }

    @Override
    public void close() {
        entityViewListener.unregisterPacketListener(this);
        super.close();
    }

    /**
     * Buying runs one unit per pass and stops at the first unit that fails a check. For example,
     * with gold 250, price 100, count 5 and free space 10, two units pass and the third shows
     * NOT_ENOUGH_MONEY. The packet then carries actionCount 2. Selling removes up to count copies
     * with the item's id.
     */
    private void buySellItem(ItemView currentItemView, boolean buy, int count) {
        Item item = currentItemView.getItem();
        int price = currentItemView.getPrice();
        if (buy) {
            int actionCount = 0;
            int shopIdx = getItemIdx(currentItemView, 0);
            for (int i = 0; i < count; i++) {
                if (price <= 0 || gold < price) {
                    ctx.getNotificationsManager().showNotification(ClientGS.NOT_ENOUGH_MONEY, ClientGS.NOTIFICATION_SHORT_TIME);
                    break;
                }
                // Created items and entities take no backpack space
                if (item.hasParam(CommonItemParam.CREATE) || item.isEntity()) {
                    gold -= price;
                } else {
                    if (backpackFreeSpace > 0) {
                        backpackFreeSpace--;
                        gold -= price;
                        ctx.getEffectsManager().playSound(SoundDefinitions.SELL.getName());
                    } else {
                        ctx.getNotificationsManager().showNotification(ClientGS.BACKPACK_IS_FULL, ClientGS.NOTIFICATION_SHORT_TIME);
                        break;
                    }
                }
                actionCount++;
            }
            if (actionCount > 0) {
                ctx.getEffectsManager().playSound(SoundDefinitions.SELL.getName());
                // A positive count with the shop index requests a purchase.
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.SHOP.ordinal(), item.getId(), shopIdx, actionCount));
            }
        } else {
            int backpackIdx = getItemIdx(currentItemView, backpackRow);
            if (backpackIdx != -1 && count > 0) {
                for (int i = 0; i < count; i++) {
                    L.d("sell item");
                    // The first copy sold is the clicked slot, and later copies are the first
                    // remaining entry with the same id.
                    int idx = i == 0 ? backpackIdx : backpackItemIds.indexOf(item.getId());
                    if (idx != -1) {
                        backpackItemIds.remove(idx);
                        backpackPrices.remove(idx);
                        backpackFreeSpace++;
                        gold += price;
                    }
                }
                ctx.getEffectsManager().playSound(SoundDefinitions.SELL.getName());
                refreshBackpack(backpackItemIds, backpackPrices, gold);
                // A negative count marks a sale, and backpackIdx is the clicked slot's index from
                // before the removals.
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.SHOP.ordinal(), item.getId(), backpackIdx, -count));
            }
        }
    }

    /**
     * Stores the given list references and redraws the backpack row with the current free space
     * and gold.
     */
    private void refreshBackpack(ArrayList<Integer> itemIds, ArrayList<Integer> prices, long gold) {
        this.backpackItemIds = itemIds;
        this.backpackPrices = prices;
        this.gold = gold;
        setStorageItems(itemIds, prices, backpackRow, backpackFreeSpace);
        goldCounter.setNumber(gold);
    }

    public void refreshShop(ArrayList<Integer> shopItemIds, ArrayList<Integer> shopPrices) {
        setStorageItems(shopItemIds, shopPrices, 0, 0);
    }

    @Override
    public void onReceivePacket(Object packet) {
        if (packet instanceof MMONetwork.PacketItemValid) {
            MMONetwork.PacketItemValid packetItemValid = (MMONetwork.PacketItemValid) packet;
            // The reply must carry at least three flags, which are read in order as left, right
            // and shop.
            if (currentItemView == null || packetItemValid.valid.size() < 3) return;
            boolean left = packetItemValid.valid.get(0);
            boolean right = packetItemValid.valid.get(1);
            boolean shop = packetItemValid.valid.get(2);
            ItemDescription description = new ItemDescription(ctx, itemManager, currentItemView, left, right, shop);
            boolean forBuy = currentStorageId == 0;
            // Number of backpack copies of the item, used to cap sells and prefill the prompt; it
            // stays 0 for buys.
            int count = forBuy ? 0 : Collections.frequency(backpackItemIds, currentItemView.getItem().getId());
            Button oneButton;
            Button multiButton;
            if (GS.isOmega()) {
                oneButton = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(ctx.getNotificationsManager().getString(forBuy ? "buy" : "sell"),
                        UIHelper.getIconSize().getX() / 3, 0xFF000000, ClientGS.settings.DEFAULT_BOLD_FONT));
                // The multiple button appears for every buy, but for a sell only when more than
                // one copy is held.
                multiButton = forBuy || count > 1 ? new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS),
                        new TextInfo(ctx.getNotificationsManager().getString(!forBuy ? "sell" : "buy") +
                                " X", UIHelper.getIconSize().getX() / 3, 0xFF000000, ClientGS.settings.DEFAULT_BOLD_FONT)) : null;
            } else {
                oneButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, forBuy ? RpgCategory.BUY_ITEM : RpgCategory.SELL_ITEM));
                multiButton = forBuy || count > 1 ? new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, forBuy ? RpgCategory.MULTIPLE_BUY_ITEM : RpgCategory.MULTIPLE_SELL_ITEM)) : null;
            }
            // The click sound is cleared because buySellItem plays SELL itself.
            oneButton.setClickSound(null);
            // With a multiple button the single button takes position 0 and the multiple button
            // takes 2; alone it takes 1.
            description.addButton(oneButton, multiButton != null ? 0 : 1);
            if (multiButton != null) {
                description.addButton(multiButton, 2);
                multiButton.setClickSound(null);
            }

            oneButton.setOnClickListener(() -> {
                // Reads currentItemView at click time, so a newer itemClicked changes which item
                // is traded.
                buySellItem(currentItemView, forBuy, 1);
                description.close();
                return true;
            });

            if (multiButton != null) {
                multiButton.setOnClickListener(() -> {
                    String quantity = ctx.getNotificationsManager().getString("quantity") + ": ";
                    ctx.getGameListener().showTextInput(TextInputType.NUMBER, (result) -> {
                        // A parsed value replaces this default; if parsing fails, the error is
                        // logged and nothing is traded.
                        int cnt = count;
                        try {
                            cnt = Integer.parseInt(result);
                            // A buy is capped at 50 units per input and a sell at the units held.
                            // Zero or a negative number buys or sells nothing.
                            cnt = forBuy ? Math.min(50, cnt) : Math.min(cnt, count);
                            buySellItem(currentItemView, forBuy, cnt);
                        } catch (NumberFormatException e) {
                            L.error("exception", e);
                        }
                    }, quantity, count > 0 ? String.valueOf(count) : "");
                    // The description closes right away, and the input callback runs later once
                    // the player submits a value.
                    description.close();
                    return true;
                });
            }

        } else if (packet instanceof MMONetwork.PacketRefreshBackpackItemsV3) {
            MMONetwork.PacketRefreshBackpackItemsV3 packetRefreshBackpackItems = (MMONetwork.PacketRefreshBackpackItemsV3) packet;
            L.d("refresh backpack items=" + packetRefreshBackpackItems.items.size() + " prices=" + packetRefreshBackpackItems.prices.size());
            refreshBackpack(packetRefreshBackpackItems.items, packetRefreshBackpackItems.prices, packetRefreshBackpackItems.gold);
        } else if (packet instanceof MMONetwork.PacketRefreshShopItems) {
            MMONetwork.PacketRefreshShopItems packetRefreshShopItems = (MMONetwork.PacketRefreshShopItems) packet;
            refreshShop(packetRefreshShopItems.items, packetRefreshShopItems.prices);
        } else if (packet instanceof MMONetwork.PacketBackpackSize) {
            MMONetwork.PacketBackpackSize packetBackpackSize = (MMONetwork.PacketBackpackSize) packet;
            // Only the field changes here; the row is redrawn on the next refresh.
            backpackFreeSpace = packetBackpackSize.freeSpace;
        }
    }
}
