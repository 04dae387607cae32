package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.common.network.MMONetwork;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.fenrivo.mmo.standin.StandIn.window;
import static com.fenrivo.mmo.standin.ShopJobsTest.button;
import static com.fenrivo.mmo.standin.ShopJobsTest.find;
import static com.fenrivo.mmo.standin.ShopJobsTest.items;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.standin.ShopJobsTest.register;
import static com.fenrivo.mmo.standin.ShopJobsTest.tap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 48: trade between two players, started with the TRADE context command, through both
 * players' trade windows.
 */
class TradeJobsTest {
    private static StandInServer server;
    private static int confirmationTime;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
        // a second to confirm instead of five, on both ends
        confirmationTime = server.world.settings.TRADE_CONFIRMATION_TIME;
        server.world.settings.TRADE_CONFIRMATION_TIME = 1;
        ClientGS.settings.TRADE_CONFIRMATION_TIME = 1;
    }

    @AfterAll
    static void stop() {
        server.world.settings.TRADE_CONFIRMATION_TIME = confirmationTime;
        ClientGS.settings.TRADE_CONFIRMATION_TIME = confirmationTime;
    }

    /**
     * Runs the frames of both games until done.
     */
    private static void run(BooleanSupplier done, StandIn.Game... games) throws InterruptedException {
        // the confirmation countdown alone takes TRADE_CONFIRMATION_TIME (5 s)
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            for (StandIn.Game game : games) {
                game.ctx.getTaskExecutor().execute();
            }
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Button acceptButton(StandIn.Game game) {
        return button(window(game), CommonPack.UI_CONTROLLS, 18);
    }

    private static boolean shows(StandIn.Game game, int controlsFrame) {
        return find(window(game), p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == CommonPack.UI_CONTROLLS
                && p.getSpriteModel().getTextureInfo().getPosition() == controlsFrame) != null;
    }

    private static StandIn.Game[] trade(Account a, Account b) throws InterruptedException {
        StandIn.Game ga = ShopJobsTest.play(a.login), gb = ShopJobsTest.play(b.login);
        ShopJobsTest.command(ga, b.hero, Category.TRADE);
        run(() -> !window(ga).getContainedPlayables().isEmpty() && !window(gb).getContainedPlayables().isEmpty(), ga, gb);
        return new StandIn.Game[]{ga, gb};
    }

    @Test
    void offerAcceptAndBothAcceptedTrade() throws Exception {
        Account ann = register("ann", 100, 1, 2), ben = register("ben", 50, 3);
        StandIn.Game[] games = trade(ann, ben);
        StandIn.Game a = games[0], b = games[1];

        // Ann offers her sword from her backpack, Ben 30 gold
        tap(items(window(a), 1).get(0));
        run(() -> button(a.ctx.getLayerManager().getPopupLayer(), CommonPack.ACTION_BUTTONS, 1) != null, a);
        button(a.ctx.getLayerManager().getPopupLayer(), CommonPack.ACTION_BUTTONS, 1).trigger();
        run(() -> items(window(b), 1).size() == 1, a, b);
        b.typed.add("30");
        button(window(b), CommonPack.ACTION_BUTTONS, 1).trigger();

        // both accept once the countdown has run
        run(() -> acceptButton(a) != null && acceptButton(b) != null, a, b);
        acceptButton(a).trigger();
        run(() -> shows(b, 16) && shows(a, 0), a, b);
        acceptButton(b).trigger();
        run(() -> window(a).getContainedPlayables().isEmpty() && window(b).getContainedPlayables().isEmpty(), a, b);
        assertEquals(List.of(2), locked(() -> List.copyOf(ann.backpack)));
        assertEquals(List.of(3, 1), locked(() -> List.copyOf(ben.backpack)));
        assertEquals(130, locked(() -> ann.gold));
        assertEquals(20, locked(() -> ben.gold));
        a.scenario.release();
        b.scenario.release();
    }

    @Test
    void aNewOfferRestartsTheCountdownAndClearsTheAccepts() throws Exception {
        Account cara = register("cara", 10, 4), dan = register("dan", 10, 5);
        StandIn.Game[] games = trade(cara, dan);
        StandIn.Game c = games[0], d = games[1];
        // an accept before the confirmation time does not count
        c.scenario.sendPacket(new MMONetwork.PacketMultiTradeAccept("dan", true));
        run(() -> acceptButton(c) != null && acceptButton(d) != null, c, d);
        assertTrue(!shows(d, 16));
        acceptButton(c).trigger();
        run(() -> shows(d, 16), c, d);

        // Dan adds his pelt: the accepts are gone and both count down again
        tap(items(window(d), 5).get(0));
        run(() -> button(d.ctx.getLayerManager().getPopupLayer(), CommonPack.ACTION_BUTTONS, 1) != null, d);
        button(d.ctx.getLayerManager().getPopupLayer(), CommonPack.ACTION_BUTTONS, 1).trigger();
        run(() -> items(window(c), 5).size() == 1, c, d);
        assertNull(acceptButton(c));
        run(() -> shows(d, 17) && !shows(d, 16), c, d);

        // an item Cara does not have is not offered
        c.scenario.sendPacket(new MMONetwork.PacketMultiTradeOffer("dan", "6", 0));
        c.scenario.sendPacket(new MMONetwork.PacketMultiTradeOffer("dan", "4", 11));
        Thread.sleep(300);
        run(() -> acceptButton(c) != null, c, d);
        assertTrue(items(window(d), 6).isEmpty() && items(window(d), 4).isEmpty());

        // closing the window declines: the other window closes too, and nothing changes hands
        button(window(d), CommonPack.UI_CONTROLLS, 11).trigger();
        run(() -> window(c).getContainedPlayables().isEmpty(), c, d);
        assertEquals(List.of(4), locked(() -> List.copyOf(cara.backpack)));
        assertEquals(List.of(5), locked(() -> List.copyOf(dan.backpack)));
        c.scenario.release();
        d.scenario.release();
    }
}
