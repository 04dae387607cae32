package com.fenrivo.mmo.standin;

import com.badlogic.gdx.Input;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Collections;
import java.util.List;

import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.standin.ItemsJobsTest.act;
import static com.fenrivo.mmo.standin.ItemsJobsTest.items;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Jobs 46 and 47 in the game's window: buying and selling at the Merchant's shop, and managing the
 * player's own shop, both opened with the SELL context command.
 */
@ExtendWith(Player.class)
class ShopJobsTest {

    private static WorldEntity merchant() {
        return locked(() -> server.world.entities.stream().filter(e -> e.type == World.MERCHANT).findFirst().get());
    }

    /**
     * A hero where it sees the Merchant, with this gold and backpack.
     */
    static Account register(String login, long gold, Integer... backpack) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            account.hero.position = V2d.add(merchant().position, new V2d(-4, -3));
            account.gold = gold;
            account.backpack.clear();
            account.backpack.addAll(List.of(backpack));
            return account;
        });
    }

    /**
     * Taps the entity, then SELL in its context menu.
     */
    static void sell(Player game, WorldEntity entity) throws Exception {
        WorldJobsTest.choose(game, game.on(() -> WorldJobsTest.view(game, entity.uniqueId)), Category.SELL);
    }

    /**
     * How many of the item the window shows.
     */
    static int shown(Player game, int itemId) throws Exception {
        return Collections.frequency(items(game.window()), itemId);
    }

    static String gold(Player game) throws Exception {
        return ((TextLabel) find(find(game.window(), p -> p instanceof GoldCounter), p -> p instanceof TextLabel)).getText();
    }

    /**
     * Types the number into the text input the game opened, over what it offers.
     */
    static void enter(Player game, String number) throws Exception {
        game.until(() -> game.ctx().getGameListener().getTextInputSize().getX() > 0);
        for (int i = 0; i < 3; i++) game.key(Input.Keys.DEL);
        game.type(number);
        game.key(Input.Keys.ENTER);
    }

    /**
     * Taps an action button of the shop window.
     */
    static void tap(Player game, int frame) throws Exception {
        game.until(() -> button(game.window(), CommonPack.ACTION_BUTTONS, frame) != null);
        game.tap(() -> button(game.window(), CommonPack.ACTION_BUTTONS, frame));
    }

    @Test
    void buyAPotionAndSellACapAtTheMerchant() throws Exception {
        Account account = register("shopper", 100, 1, 2);
        Player game = play(account);
        sell(game, merchant());
        game.until(() -> shown(game, 3) == 1);
        // the potion is in the shop only; buy one
        act(game, game.on(game::window), 3, 0);
        game.until(() -> shown(game, 3) == 2);
        assertEquals(List.of(1, 2, 3), locked(() -> List.copyOf(account.backpack)));
        assertEquals("85", game.on(() -> gold(game)));
        // sell the cap at half its price: the Merchant sells it on
        act(game, game.on(game::window), 2, 1);
        game.until(() -> locked(() -> !account.backpack.contains(2)) && shown(game, 2) == 1);
        assertEquals(100, locked(() -> account.gold));
        assertEquals("100", game.on(() -> gold(game)));
    }

    @Test
    void goldAndStockLimitWhatChangesHands() throws Exception {
        Account account = register("haggler", 40, 5, 5, 5);
        Player game = play(account);
        sell(game, merchant());
        game.until(() -> shown(game, 5) == 3);
        // selling 5 pelts sells the 3 held, for 6 each, and the Merchant has them to sell on
        act(game, game.on(game::window), 5, 9);
        enter(game, "5");
        game.until(() -> locked(() -> account.gold == 58) && shown(game, 5) == 1);
        // 58 gold pay for 4 of 5 at 12, and he has 3
        act(game, game.on(game::window), 5, 8);
        enter(game, "5");
        game.until(() -> game.toast(game.game.getString("NOT_ENOUGH_MONEY")));
        game.until(() -> locked(() -> account.gold == 22) && shown(game, 5) == 3);
        // 22 gold buy 4 of 20 breads at 5
        act(game, game.on(game::window), 4, 8);
        enter(game, "20");
        game.until(() -> locked(() -> account.gold == 2));
        assertEquals(List.of(5, 5, 5, 4, 4, 4, 4), locked(() -> List.copyOf(account.backpack)));
    }

    @Test
    void manageTheOwnShopOffersAndGold() throws Exception {
        Account account = register("keeper", 100, 5, 5, 1);
        Player game = play(account);
        sell(game, account.hero);
        // offer both pelts at 25: the backpack fills the row, the pelt's quantity then its price
        tap(game, 7);
        act(game, game.on(game::window), 5, 6);
        enter(game, "2");
        enter(game, "25");
        game.until(() -> shown(game, 5) == 1 && ItemsJobsTest.view(game.window(), 5).getValue() == 2);
        assertEquals(List.of(1), locked(() -> List.copyOf(account.backpack)));
        // ask for 3 shields at 40
        tap(game, 6);
        act(game, game.on(game::window), 6, 6);
        enter(game, "3");
        enter(game, "40");
        game.until(() -> shown(game, 6) == 1 && ItemsJobsTest.view(game.window(), 6).getValue() == 3);
        // gold in, then out: more than the shop holds is refused
        tap(game, 9);
        enter(game, "30");
        game.until(() -> locked(() -> account.gold == 70));
        tap(game, 8);
        enter(game, "50");
        game.until(() -> game.toast(game.game.getString("NOT_ENOUGH_MONEY")));
        tap(game, 8);
        enter(game, "10");
        game.until(() -> "20".equals(gold(game)));
        assertEquals(80, locked(() -> account.gold));
        // one pelt back off the shelf
        act(game, game.on(game::window), 5, 7);
        enter(game, "1");
        game.until(() -> locked(() -> account.backpack.contains(5)));
        game.until(() -> shown(game, 5) == 1 && ItemsJobsTest.view(game.window(), 5).getValue() == 1);
    }
}
