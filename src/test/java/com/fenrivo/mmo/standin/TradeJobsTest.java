/*
 * Tests trading between two registered accounts, each played in its own client window. register
 * sets up each account's gold and backpack under the world lock. trade opens both windows and
 * starts the trade from the first player's TRADE command on the second hero. offer and accept then
 * tap the buttons in either window, and each step waits for the other window to show its effect.
 * start shortens the confirmation time on the server, trade does the same on the client, and stop
 * restores both.
 */
package com.fenrivo.mmo.standin;

import com.badlogic.gdx.Input;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;

import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.standin.WorldJobsTest.choose;
import static com.fenrivo.mmo.standin.WorldJobsTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 48: trade between two players, started with the TRADE context command, through both
 * players' trade windows; the second player plays in the second window.
 */
@ExtendWith(Player.class)
class TradeJobsTest {
    /**
     * Holds the server's confirmation time read in start, so stop can restore it after start has
     * lowered it.
     */
    private static int time;

    @BeforeAll
    static void start() {
        // a second to confirm instead of five, on both ends
        time = server.world.settings.TRADE_CONFIRMATION_TIME;
        server.world.settings.TRADE_CONFIRMATION_TIME = 1;
    }

    @AfterAll
    static void stop() {
        // The client setting was set to 1 in trade, so it also gets the value saved from the
        // server's setting.
        ClientGS.settings.TRADE_CONFIRMATION_TIME = server.world.settings.TRADE_CONFIRMATION_TIME = time;
    }

    private static Account register(String login, long gold, Integer... backpack) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            account.gold = gold;
            account.backpack.clear();
            account.backpack.addAll(List.of(backpack));
            return account;
        });
    }

    private static Player[] trade(Account a, Account b) throws Exception {
        Player pa = play(a), pb = play(b);
        // once both windows have read the settings
        ClientGS.settings.TRADE_CONFIRMATION_TIME = 1;
        // The trade counts as open on both ends only once each window contains something, so
        // offers come after this method returns.
        choose(pa, pa.on(() -> view(pa, b.hero.uniqueId)), Category.TRADE);
        pa.until(() -> !pa.window().getContainedPlayables().isEmpty());
        pb.until(() -> !pb.window().getContainedPlayables().isEmpty());
        return new Player[]{pa, pb};
    }

    private static Playable item(Playable root, int id) {
        // Gives null while no such item is shown, which the until conditions treat as not yet.
        return find(root, p -> p instanceof ItemView v && v.getItem().getId() == id);
    }

    /**
     * Taps the item in the window's backpack, then the offer button of its description.
     */
    private static void offer(Player game, int id) throws Exception {
        game.tap(() -> item(game.window(), id));
        // The description popup appears only after the tap is handled, so the offer button is
        // waited for before it is tapped.
        game.until(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, 1) != null);
        game.tap(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, 1));
    }

    /**
     * Accepts once the countdown has run.
     */
    private static void accept(Player game) throws Exception {
        // The accept button appears only after the countdown, which start and trade cut to one
        // second.
        game.until(() -> button(game.window(), CommonPack.UI_CONTROLLS, 18) != null);
        game.tap(() -> button(game.window(), CommonPack.UI_CONTROLLS, 18));
    }

    @Test
    void offersChangeHandsWhenBothAccept() throws Exception {
        // Ann starts with 100 gold and [1, 2]. Ben starts with 50 gold and [3].
        Account ann = register("ann", 100, 1, 2), ben = register("ben", 50, 3);
        Player[] games = trade(ann, ben);
        Player a = games[0], b = games[1];
        // Ann offers her sword from her backpack, Ben 30 gold
        offer(a, 1);
        b.until(() -> item(b.window(), 1) != null);
        b.tap(() -> button(b.window(), CommonPack.ACTION_BUTTONS, 1));
        b.type("30");
        b.key(Input.Keys.ENTER);
        // Ann accepts only once Ben's 30 shows in her window, so both offers have reached her
        // before the countdown she waits on.
        a.until(() -> find(a.window(), p -> p instanceof TextLabel l && "30".equals(l.getText())) != null);
        accept(a);
        // Ben waits for frame 16 to appear in his window, so Ann's accept reaches him before his
        // own.
        b.until(() -> find(b.window(), frame(CommonPack.UI_CONTROLLS, 16)) != null);
        accept(b);
        // The account state is read only after both windows have emptied, that is, after the trade
        // has closed on both ends.
        a.until(() -> a.window().getContainedPlayables().isEmpty());
        b.until(() -> b.window().getContainedPlayables().isEmpty());
        locked(() -> {
            // Traced: Ann keeps 2 and gets 100 + 30 = 130 gold. Ben's 3 stays first, the sword is
            // appended to give [3, 1], and he keeps 50 - 30 = 20 gold.
            assertEquals(List.of(2), ann.backpack);
            assertEquals(List.of(3, 1), ben.backpack);
            assertEquals(130, ann.gold);
            assertEquals(20, ben.gold);
            return null;
        });
    }

    @Test
    void aNewOfferRestartsTheCountdownAndClearsTheAccepts() throws Exception {
        Account cara = register("cara", 10, 4), dan = register("dan", 10, 5);
        Player[] games = trade(cara, dan);
        Player c = games[0], d = games[1];
        accept(c);
        d.until(() -> find(d.window(), frame(CommonPack.UI_CONTROLLS, 16)) != null);
        // Dan adds his pelt: the accepts are gone and both count down again
        offer(d, 5);
        // All three conditions must hold in the same check: the pelt is shown, and frames 18 and 0
        // are both absent.
        c.until(() -> item(c.window(), 5) != null && button(c.window(), CommonPack.UI_CONTROLLS, 18) == null
                && button(c.window(), CommonPack.UI_CONTROLLS, 0) == null);
        d.until(() -> find(d.window(), frame(CommonPack.UI_CONTROLLS, 17)) != null
                && find(d.window(), frame(CommonPack.UI_CONTROLLS, 16)) == null);
        // closing the window declines: the other window closes too, and nothing changes hands
        d.tap(() -> button(d.window(), CommonPack.UI_CONTROLLS, 11));
        c.until(() -> c.window().getContainedPlayables().isEmpty());
        // List.copyOf takes the backpack's contents while the lock is held, so the comparison runs
        // outside it.
        assertEquals(List.of(4), locked(() -> List.copyOf(cara.backpack)));
        assertEquals(List.of(5), locked(() -> List.copyOf(dan.backpack)));
    }
}
