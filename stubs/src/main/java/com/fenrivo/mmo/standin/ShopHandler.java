// Stand-in for the game server's shops, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.common.items.ItemPriceCount;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shops, both opened with the SELL context command: on the Merchant it opens his shop, on the
 * player's own hero the player's own shop to manage. The Merchant sells his goods without limit,
 * buys any item at half its price and sells on what he bought, as long as he has it. An own shop
 * holds sell offers (items taken out of the backpack), buy offers and gold of its own.
 */
class ShopHandler {
    /**
     * The most units one buy takes, as the client's quantity input allows.
     */
    static final int MAX_BUY = 50;
    /**
     * Item id -> what the Merchant asks for it; DEFAULT_PRICE for the others.
     */
    static final Map<Integer, Integer> PRICES = Map.of(1, 40, 2, 30, 3, 15, 4, 5, 5, 12, 6, 60);
    static final int DEFAULT_PRICE = 20;
    /**
     * What the Merchant always has.
     */
    static final List<Integer> GOODS = List.of(3, 4, 1, 6);

    private final StandInServer server;
    private final World world;
    private final ItemsHandler items;
    /**
     * Item id -> units players sold to the Merchant, in the order they first came.
     */
    final LinkedHashMap<Integer, Integer> secondHand = new LinkedHashMap<>();
    /**
     * Who has the Merchant's shop open.
     */
    private final HashSet<Account> customers = new HashSet<>();
    final HashMap<Account, OwnShop> shops = new HashMap<>();

    static class OwnShop {
        final ArrayList<ItemPriceCount> sellItems = new ArrayList<>();
        final ArrayList<ItemPriceCount> buyItems = new ArrayList<>();
        long gold;
    }

    ShopHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        this.items = server.items;
        server.contextCommand(Category.SELL, (s, target) -> target.type == World.MERCHANT || target == s.account.hero,
                (s, target) -> {
                    if (target.type == World.MERCHANT) {
                        enterShop(s);
                    } else {
                        manageShop(s);
                    }
                });
        items.itemAction(ItemAction.SHOP, this::buyOrSell);
        items.itemAction(ItemAction.ADD_SELL, this::sellOffer);
        items.itemAction(ItemAction.ADD_BUY, this::buyOffer);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketHouseGold.class, (c, p) -> {
            Session session = server.session(c);
            if (session != null) {
                houseGold(session, p.gold);
            }
        });
    }

    static int price(int itemId) {
        return PRICES.getOrDefault(itemId, DEFAULT_PRICE);
    }

    /**
     * What the Merchant pays for an item.
     */
    static int buyingPrice(int itemId) {
        return price(itemId) / 2;
    }

    private ArrayList<Integer> shopItems() {
        ArrayList<Integer> shopItems = new ArrayList<>(GOODS);
        shopItems.addAll(secondHand.keySet());
        return shopItems;
    }

    private static ArrayList<Integer> prices(List<Integer> itemIds, boolean buying) {
        ArrayList<Integer> prices = new ArrayList<>();
        for (int itemId : itemIds) {
            prices.add(buying ? buyingPrice(itemId) : price(itemId));
        }
        return prices;
    }

    private static int freeSpace(Account account) {
        return Math.max(0, World.BACKPACK_CAPACITY - account.backpack.size());
    }

    private void enterShop(Session session) {
        Account account = session.account;
        customers.add(account);
        ArrayList<Integer> shopItems = shopItems();
        session.send(new MMONetwork.PacketEnterShopV3(new ArrayList<>(account.backpack), account.gold, freeSpace(account),
                shopItems, prices(account.backpack, true), prices(shopItems, false)));
    }

    /**
     * A positive count buys that many of the shop item at the index, as far as gold, backpack
     * space and, for what he bought from players, the Merchant's stock go; a negative count sells
     * the backpack item at the index and then further units of it.
     */
    private boolean buyOrSell(Session session, MMONetwork.PacketItemAction p) {
        Account account = session.account;
        if (!customers.contains(account)) {
            return true;
        }
        boolean stockChanged = false;
        if (p.count > 0) {
            ArrayList<Integer> shopItems = shopItems();
            if (p.itemIdx < 0 || p.itemIdx >= shopItems.size() || shopItems.get(p.itemIdx) != p.itemId) {
                return true;
            }
            boolean used = p.itemIdx >= GOODS.size();
            int count = Math.min(p.count, used ? secondHand.get(p.itemId) : MAX_BUY);
            int price = price(p.itemId);
            for (int i = 0; i < count && account.gold >= price && account.backpack.size() < World.BACKPACK_CAPACITY; i++) {
                account.gold -= price;
                items.addToBackpack(session, -1, p.itemId);
                if (used) {
                    secondHand.merge(p.itemId, -1, Integer::sum);
                    stockChanged = true;
                }
            }
            secondHand.values().removeIf(units -> units == 0);
        } else if (p.count < 0) {
            int index = p.itemIdx >= 0 && p.itemIdx < account.backpack.size() && account.backpack.get(p.itemIdx) == p.itemId ? p.itemIdx : -1;
            for (int i = 0; i < -p.count && index >= 0; i++) {
                items.removeFromBackpack(session, index);
                account.gold += buyingPrice(p.itemId);
                secondHand.merge(p.itemId, 1, Integer::sum);
                stockChanged = true;
                index = account.backpack.indexOf(p.itemId);
            }
        }
        // the free space first: the shop draws the backpack's empty slots with it on the refresh
        session.send(new MMONetwork.PacketBackpackSize(freeSpace(account)));
        session.send(new MMONetwork.PacketRefreshBackpackItemsV3(new ArrayList<>(account.backpack), account.gold,
                prices(account.backpack, true)));
        items.sendWeapons(session);
        if (stockChanged) {
            ArrayList<Integer> shopItems = shopItems();
            for (Session customer : server.sessions()) {
                if (customers.contains(customer.account)) {
                    customer.send(new MMONetwork.PacketRefreshShopItems(shopItems, prices(shopItems, false)));
                }
            }
        }
        return true;
    }

    private OwnShop shop(Account account) {
        return shops.computeIfAbsent(account, a -> new OwnShop());
    }

    /**
     * The own shop: the backpack to offer from, every known item to ask for, the offers and gold.
     */
    private void manageShop(Session session) {
        Account account = session.account;
        OwnShop shop = shop(account);
        customers.remove(account);
        session.send(new MMONetwork.PacketManageShop(new ArrayList<>(world.items.keySet()), new ArrayList<>(account.backpack),
                shop.gold, freeSpace(account), shop.sellItems, shop.buyItems));
    }

    /**
     * A positive count offers that many units of a backpack item for sale at the price (sent in
     * itemIdx); a negative count takes units of the sell offer at the index back into the backpack,
     * as far as it has room.
     */
    private boolean sellOffer(Session session, MMONetwork.PacketItemAction p) {
        Account account = session.account;
        OwnShop shop = shop(account);
        if (p.count > 0) {
            int price = p.itemIdx;
            if (price > 0 && Collections.frequency(account.backpack, p.itemId) >= p.count) {
                for (int i = 0; i < p.count; i++) {
                    items.removeFromBackpack(session, account.backpack.indexOf(p.itemId));
                }
                offer(shop.sellItems, p.itemId, price, p.count);
            }
        } else if (p.count < 0 && p.itemIdx >= 0 && p.itemIdx < shop.sellItems.size() && shop.sellItems.get(p.itemIdx).itemId == p.itemId) {
            ItemPriceCount offer = shop.sellItems.get(p.itemIdx);
            int count = Math.min(Math.min(-p.count, offer.count), freeSpace(account));
            for (int i = 0; i < count; i++) {
                items.addToBackpack(session, -1, offer.itemId);
            }
            offer.count -= count;
            if (offer.count == 0) {
                shop.sellItems.remove(offer);
            }
            if (count < -p.count) {
                session.send(new MMONetwork.PacketNotification("BACKPACK_IS_FULL"));
            }
        }
        manageShop(session);
        return true;
    }

    /**
     * A positive count asks for that many units of a known item at the price (sent in itemIdx); a
     * negative count lowers the buy offer at the index.
     */
    private boolean buyOffer(Session session, MMONetwork.PacketItemAction p) {
        OwnShop shop = shop(session.account);
        if (p.count > 0) {
            if (p.itemIdx > 0 && world.items.containsKey(p.itemId)) {
                offer(shop.buyItems, p.itemId, p.itemIdx, p.count);
            }
        } else if (p.count < 0 && p.itemIdx >= 0 && p.itemIdx < shop.buyItems.size() && shop.buyItems.get(p.itemIdx).itemId == p.itemId) {
            ItemPriceCount offer = shop.buyItems.get(p.itemIdx);
            offer.count -= Math.min(-p.count, offer.count);
            if (offer.count == 0) {
                shop.buyItems.remove(offer);
            }
        }
        manageShop(session);
        return true;
    }

    /**
     * Adds to the offer of the item at that price, or opens one.
     */
    private static void offer(ArrayList<ItemPriceCount> offers, int itemId, int price, int count) {
        for (ItemPriceCount offer : offers) {
            if (offer.itemId == itemId && offer.price == price) {
                offer.count += count;
                return;
            }
        }
        offers.add(new ItemPriceCount(itemId, price, count));
    }

    /**
     * A positive amount goes from the hero's gold into the shop, a negative one back out, each
     * only as far as there is gold to move.
     */
    private void houseGold(Session session, long amount) {
        Account account = session.account;
        OwnShop shop = shop(account);
        if (amount > 0 ? amount <= account.gold : amount >= -shop.gold) {
            account.gold -= amount;
            shop.gold += amount;
        } else {
            session.send(new MMONetwork.PacketNotification("NOT_ENOUGH_MONEY"));
        }
        manageShop(session);
    }
}
