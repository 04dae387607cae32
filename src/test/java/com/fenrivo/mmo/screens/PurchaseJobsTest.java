package com.fenrivo.mmo.screens;

import com.badlogic.gdx.utils.Json;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.network.PurchaseNetwork;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.standin.StandIn;
import com.fenrivo.mmo.standin.StandInServer;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 49: the in-app purchase window the server opens, and the orders sent to the purchase port,
 * against the stand-in, which grants no purchase.
 */
class PurchaseJobsTest {
    @Test
    void theStoreListsItsItemsAndAPendingOrderStaysPendingAtThePurchasePort() throws Exception {
        StandInServer server = StandIn.start();
        // the player types /store into the chat: the server has the game list the items sold for money
        StandIn.Game game = new StandIn.Game("alice", "alice123").play();
        game.typed.add("/store");
        game.scenario.openMessageInput(null);
        game.runUntil(() -> game.called.containsKey("openPurchaseWindow"));
        assertEquals(List.of(6, 3), game.called.get("openPurchaseWindow")[0]);
        game.scenario.release();

        // an order the store took but the server has not counted waits in the settings, and goes to
        // the purchase port again when the game screen is made
        ArrayList<GameScreen.PurchaseData> orders = new ArrayList<>(List.of(new GameScreen.PurchaseData("b3JkZXI=", "c2lnbmVk")));
        String pending = new Json().toJson(orders);
        StandIn.saved.put("orders", pending);
        ClientGS.SERVER_ADDRESS = StandIn.HOST;
        ClientGS.PURCHASE_PORT = StandIn.ports[2];
        new GameScreen(new MMOGame(null, null, null) {
            @Override
            FilesManager getFileManager() {
                return StandIn.files;
            }
        }, "alice", "alice123");
        long end = System.currentTimeMillis() + 5000;
        while (server.purchases.receipts.stream().noneMatch(r -> "alice".equals(r.login)) && System.currentTimeMillis() < end)
            Thread.sleep(25);
        PurchaseNetwork.PacketPurchaseV2 receipt = server.purchases.receipts.stream().filter(r -> "alice".equals(r.login)).findFirst().get();
        assertEquals(List.of("b3JkZXI=", "c2lnbmVk"), List.of(receipt.signedData, receipt.signature));
        // no store proves the payment: nothing is accepted, so the order stays pending
        Thread.sleep(300);
        assertEquals(pending, StandIn.saved.get("orders"));
        StandIn.saved.remove("orders");
    }
}
