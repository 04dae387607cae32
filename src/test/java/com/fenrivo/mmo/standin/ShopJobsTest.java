package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.standin.StandIn.locked;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Jobs 46 and 47: buying and selling at the Merchant's shop, and managing the player's own shop,
 * both opened with the SELL context command and driven through the client's windows.
 */
class ShopJobsTest {
    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
    }

    static Account register(String login, long gold, Integer... backpack) {
        synchronized (StandIn.server.world) {
            Account account = StandIn.server.world.register(login, "pw", null, null);
            account.gold = gold;
            account.backpack.clear();
            account.backpack.addAll(List.of(backpack));
            return account;
        }
    }

    static StandIn.Game play(String login) throws InterruptedException {
        StandIn.Game game = new StandIn.Game(login, "pw").play();
        game.ctx.getLayerManager().setScreenSize(new V2d(1080, 1920));
        return game;
    }

    static Playable find(Playable root, Predicate<Playable> match) {
        for (Playable p : root.getContainedPlayables()) {
            Playable found = match.test(p) ? p : find(p, match);
            if (found != null) return found;
        }
        return null;
    }

    static List<ItemView> items(Layer layer, int itemId) {
        ArrayList<ItemView> views = new ArrayList<>();
        collect(layer, p -> p instanceof ItemView v && v.getItem().getId() == itemId, views);
        return views;
    }

    @SuppressWarnings("unchecked")
    private static <T> void collect(Playable root, Predicate<Playable> match, List<T> into) {
        for (Playable p : root.getContainedPlayables()) {
            if (match.test(p)) into.add((T) p);
            collect(p, match, into);
        }
    }

    static Button button(Playable root, CommonPack pack, int frame) {
        return (Button) find(root, p -> p instanceof Button && !(p instanceof GoldCounter)
                && p.getSpriteModel().getTextureInfo().getPack() == pack && p.getSpriteModel().getTextureInfo().getPosition() == frame);
    }

    /**
     * Taps an entity's context menu open and then the command's button, as the player does.
     */
    static void command(StandIn.Game game, WorldEntity entity, int command) throws InterruptedException {
        EntityView view = (EntityView) find(game.ctx.getLayerManager().getUnitsLayer(),
                p -> p instanceof EntityView e && e.getUniqueId() == entity.uniqueId);
        game.scenario.getContextMenu(view);
        game.runUntil(() -> view.getContextButtons().stream().anyMatch(b -> b.getSpriteModel().getTextureInfo().getPosition() == command));
        view.getContextButtons().stream().filter(b -> b.getSpriteModel().getTextureInfo().getPosition() == command).findFirst().get().trigger();
    }

    static void tap(ItemView item) {
        item.onEvent(new UIEvent(0, item.getSpriteModel().getPosition().toV2d(), null));
    }

    /**
     * Taps an item, then the action button of the description the game shows for it.
     */
    static void tapItem(StandIn.Game game, ItemView item, int actionFrame) throws InterruptedException {
        tap(item);
        game.runUntil(() -> button(game.ctx.getLayerManager().getPopupLayer(), CommonPack.ACTION_BUTTONS, actionFrame) != null);
        button(game.ctx.getLayerManager().getPopupLayer(), CommonPack.ACTION_BUTTONS, actionFrame).trigger();
    }

    /**
     * The gold a counter shows, as tapping it tells.
     */
    static String goldShown(StandIn.Game game) {
        ((GoldCounter) find(game.ctx.getLayerManager().getWindowLayer(), p -> p instanceof GoldCounter)).trigger();
        return game.notes.remove(game.notes.size() - 1);
    }

    private static WorldEntity merchant() throws Exception {
        return locked(() -> server.world.entities.stream().filter(e -> e.type == World.MERCHANT).findFirst().get());
    }

    @Test
    void buyAPotionAndSellACapAtTheMerchant() throws Exception {
        Account account = register("shopper", 100, 1, 2);
        StandIn.Game game = play("shopper");
        command(game, merchant(), Category.SELL);
        Layer window = game.ctx.getLayerManager().getWindowLayer();
        game.runUntil(() -> items(window, 3).size() == 1);

        // the potion is in the shop only; buy one
        tapItem(game, items(window, 3).get(0), 0);
        game.runUntil(() -> items(window, 3).size() == 2);
        assertEquals(List.of(1, 2, 3), locked(() -> List.copyOf(account.backpack)));
        assertEquals("85", goldShown(game));

        // sell the cap at half its price: the Merchant sells it on
        tapItem(game, items(window, 2).get(0), 1);
        game.runUntil(() -> locked(() -> !account.backpack.contains(2)) && items(window, 2).size() == 1);
        assertEquals(100, locked(() -> account.gold));
        assertEquals("100", goldShown(game));
        game.scenario.release();
    }

    @Test
    void goldAndStockLimitWhatChangesHands() throws Exception {
        Account account = register("haggler", 40, 5, 5, 5);
        StandIn.Game game = play("haggler");
        command(game, merchant(), Category.SELL);
        Layer window = game.ctx.getLayerManager().getWindowLayer();
        game.runUntil(() -> items(window, 5).size() == 3);

        // selling 5 pelts sells the 3 held, for 6 each, and the Merchant has them to sell on
        game.typed.add("5");
        tapItem(game, items(window, 5).get(0), 9);
        game.runUntil(() -> locked(() -> account.gold == 58) && items(window, 5).size() == 1);
        // 58 gold pay for 4 of 5 at 12, and he has 3
        game.typed.add("5");
        tapItem(game, items(window, 5).get(0), 8);
        assertEquals(List.of("NOT_ENOUGH_MONEY"), game.notes);
        game.runUntil(() -> locked(() -> account.gold == 22) && items(window, 5).size() == 3);
        // 22 gold buy 4 of 20 breads at 5
        game.typed.add("20");
        tapItem(game, items(window, 4).get(0), 8);
        game.runUntil(() -> locked(() -> account.gold == 2));
        assertEquals(List.of(5, 5, 5, 4, 4, 4, 4), locked(() -> List.copyOf(account.backpack)));

        // an index that does not hold the item changes nothing
        game.scenario.sendPacket(new MMONetwork.PacketItemAction(ItemAction.SHOP.ordinal(), 6, 0, 1));
        game.scenario.sendPacket(new MMONetwork.PacketItemAction(ItemAction.SHOP.ordinal(), 4, 0, -1));
        Thread.sleep(200);
        assertEquals(7, locked(() -> account.backpack.size()));
        assertEquals(2, locked(() -> account.gold));
        game.scenario.release();
    }

    @Test
    void manageTheOwnShopOffersAndGold() throws Exception {
        Account account = register("keeper", 100, 5, 5, 1);
        StandIn.Game game = play("keeper");
        Layer window = game.ctx.getLayerManager().getWindowLayer();
        command(game, account.hero, Category.SELL);
        game.runUntil(() -> button(window, CommonPack.ACTION_BUTTONS, 7) != null);

        // offer both pelts at 25: the backpack fills the row, the pelt's quantity then its price
        button(window, CommonPack.ACTION_BUTTONS, 7).trigger();
        game.typed.addAll(List.of("2", "25"));
        tapItem(game, items(window, 5).get(0), 6);
        game.runUntil(() -> items(window, 5).size() == 1 && items(window, 5).get(0).getValue() == 2);
        assertEquals(List.of(1), locked(() -> List.copyOf(account.backpack)));

        // ask for 3 shields at 40
        button(window, CommonPack.ACTION_BUTTONS, 6).trigger();
        game.typed.addAll(List.of("3", "40"));
        tapItem(game, items(window, 6).get(0), 6);
        game.runUntil(() -> items(window, 6).size() == 1 && items(window, 6).get(0).getValue() == 3);

        // gold in, then out: more than the shop holds is refused
        game.typed.add("30");
        button(window, CommonPack.ACTION_BUTTONS, 9).trigger();
        game.runUntil(() -> locked(() -> account.gold == 70));
        game.typed.add("50");
        button(window, CommonPack.ACTION_BUTTONS, 8).trigger();
        game.runUntil(() -> game.notes.contains("NOT_ENOUGH_MONEY"));
        game.typed.add("10");
        button(window, CommonPack.ACTION_BUTTONS, 8).trigger();
        game.runUntil(() -> goldShown(game).equals("20"));
        assertEquals(80, locked(() -> account.gold));

        // one pelt back off the shelf
        game.typed.add("1");
        tapItem(game, items(window, 5).get(0), 7);
        game.runUntil(() -> locked(() -> account.backpack.contains(5)));
        game.runUntil(() -> items(window, 5).size() == 1 && items(window, 5).get(0).getValue() == 1);
        game.scenario.release();
    }

    @Test
    void ownShopOffersNeedTheItemsAPriceAndRoom() throws Exception {
        Account account = register("stocker", 0, 5);
        StandIn.Game game = play("stocker");
        command(game, account.hero, Category.SELL);
        game.runUntil(() -> button(game.ctx.getLayerManager().getWindowLayer(), CommonPack.ACTION_BUTTONS, 7) != null);
        // two pelts of one, or none at no price, are not offered; one at 10 is
        game.scenario.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(), 5, 10, 2));
        game.scenario.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(), 5, 0, 1));
        game.scenario.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_BUY.ordinal(), 999, 10, 1));
        game.scenario.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(), 5, 10, 1));
        game.runUntil(() -> locked(account.backpack::isEmpty));
        Layer window = game.ctx.getLayerManager().getWindowLayer();
        game.runUntil(() -> items(window, 5).size() == 1 && items(window, 5).get(0).getValue() == 1);
        ArrayList<ItemView> offers = new ArrayList<>();
        collect(window, p -> p instanceof ItemView, offers);
        assertEquals(1, offers.size());
        // a full backpack takes nothing back
        synchronized (server.world) {
            for (int i = 0; i < World.BACKPACK_CAPACITY; i++) account.backpack.add(4);
        }
        game.scenario.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(), 5, 0, -1));
        game.runUntil(() -> game.notes.contains("BACKPACK_IS_FULL"));
        assertEquals(World.BACKPACK_CAPACITY, locked(() -> account.backpack.size()));
        game.scenario.release();
    }
}
