package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.utils.Json;
import com.fenrivo.mmo.common.network.PurchaseNetwork;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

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

    static List<PurchaseNetwork.PacketPurchaseV2> receipts() {
        return server.purchases.receipts.stream().filter(r -> "alice".equals(r.login)).toList();
    }

    static void orders(Player game, String orders) throws Exception {
        game.on(() -> {
            game.game.getFileManager().saveSetting("orders", orders);
            return null;
        });
    }

    @Test
    void theStoreListsItsOffersAndNothingBoughtOrPendingIsGranted() throws Exception {
        Player game = Player.first().login("alice", "alice123");
        // /store typed into the chat: the server has the game list the items sold for money
        game.key(Input.Keys.ENTER);
        game.type("/store");
        game.key(Input.Keys.ENTER);
        game.until(() -> game.has("Wooden shield") && game.has("Healing potion"));
        // the shield's picture buys it: the purchase ends unpaid, so no order is kept or sent
        game.click(game.on(() -> Player.find(ImageButton.class, game.dialog()).get(1)));
        game.until(() -> game.dialog() == null);
        game.pump(500);
        assertEquals("", game.setting("orders"));
        assertEquals(List.of(), receipts());

        // an order kept from an earlier start goes to the purchase port again as the game screen
        // is made; it is not accepted, so it stays kept
        String pending = new Json().toJson(new ArrayList<>(List.of(new GameScreen.PurchaseData("b3JkZXI=", "c2lnbmVk"))));
        game.menu();
        orders(game, pending);
        try {
            game.login("alice", "alice123");
            game.until(() -> receipts().size() == 1);
            assertEquals(List.of("b3JkZXI=", "c2lnbmVk"), List.of(receipts().get(0).signedData, receipts().get(0).signature));
            game.pump(300);
            assertEquals(pending, game.setting("orders"));
        } finally {
            orders(game, "");
        }
    }
}
