package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.utils.Json;
import com.fenrivo.mmo.common.network.PurchaseNetwork;
import com.fenrivo.mmo.standin.StandInPurchaseManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.fenrivo.mmo.screens.Player.server;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 49 in the game's window: the purchase window that /store opens, whose purchases the billing
 * stand-in leaves unpaid, and the orders sent to the purchase port, which grants none.
 */
@ExtendWith(Player.class)
class PurchaseJobsTest {

    /**
     * A billing that takes payment, for the tests alone: the shipped stand-in never does.
     */
    static class PaidBilling extends StandInPurchaseManager {
        private PurchaseObserver observer;

        @Override
        public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
            this.observer = observer;
            super.install(observer, config, autoFetchInformation);
        }

        @Override
        public void purchase(String identifier) {
            Transaction transaction = new Transaction();
            transaction.setIdentifier(identifier);
            transaction.setTransactionData("paid " + identifier);
            transaction.setTransactionDataSignature("c2lnbmVk");
            observer.handlePurchase(transaction);
        }
    }

    static List<PurchaseNetwork.PacketPurchaseV2> receipts() {
        return server.purchases.receipts.stream().filter(r -> "alice".equals(r.login)).toList();
    }

    static void orders(Player game, String orders) throws Exception {
        game.on(() -> {
            game.game.getFileManager().saveSetting("orders", orders);
            return null;
        });
    }

    static String kept(String signedData, String signature) {
        return new Json().toJson(new ArrayList<>(List.of(new GameScreen.PurchaseData(signedData, signature))));
    }

    /**
     * /store typed into the chat: the server has the game list the items sold for money; the
     * shield's picture buys it.
     */
    static void buyShield(Player game) throws Exception {
        game.key(Input.Keys.ENTER);
        game.type("/store");
        game.key(Input.Keys.ENTER);
        game.until(() -> game.has("Wooden shield") && game.has("Healing potion"));
        game.click(game.on(() -> Player.find(ImageButton.class, game.dialog()).get(1)));
        game.until(() -> game.dialog() == null);
    }

    @Test
    void theStoreListsItsOffersAndNothingBoughtOrPendingIsGranted() throws Exception {
        Player game = Player.first().login("alice", "alice123");
        // the shipped billing leaves the purchase unpaid, so no order is kept or sent
        buyShield(game);
        game.pump(500);
        assertEquals("", game.setting("orders"));
        assertEquals(List.of(), receipts());

        Field billing = MMOGame.class.getDeclaredField("purchaseManager");
        billing.setAccessible(true);
        Object shipped = billing.get(game.game);
        try {
            // a paid purchase is kept and its receipt sent to the purchase port, which grants
            // nothing: the order stays kept
            billing.set(game.game, new PaidBilling());
            buyShield(game);
            game.until(() -> receipts().size() == 1);
            assertEquals(List.of("cGFpZCBpdGVtXzY=", "c2lnbmVk"), List.of(receipts().get(0).signedData, receipts().get(0).signature));
            game.pump(300);
            assertEquals(kept("cGFpZCBpdGVtXzY=", "c2lnbmVk"), game.setting("orders"));

            // an order kept from an earlier start goes to the purchase port again as the game
            // screen is made; it is not accepted, so it stays kept
            String pending = kept("b3JkZXI=", "c2lnbmVk");
            game.menu();
            orders(game, pending);
            game.login("alice", "alice123");
            game.until(() -> receipts().size() == 2);
            assertEquals(List.of("b3JkZXI=", "c2lnbmVk"), List.of(receipts().get(1).signedData, receipts().get(1).signature));
            game.pump(300);
            assertEquals(pending, game.setting("orders"));
        } finally {
            billing.set(game.game, shipped);
            orders(game, "");
        }
    }
}
