// Stand-in for the game server's in-app purchases, which are not part of this project: it never grants a purchase.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.PurchaseNetwork;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * In-app purchases: the chat command /store opens the client's purchase window on the items sold
 * for money, and the purchase port takes the store receipts of paid orders. There is no store to
 * check a receipt's signature with, so no receipt proves a payment: each is noted and nothing is
 * granted. The port answers neither accepted nor duplicated, so the client keeps the order and
 * sends it again at its next start.
 */
public class PurchaseHandler {
    /**
     * The items sold for money.
     */
    static final List<Integer> OFFERS = List.of(6, 3);

    /**
     * Each receipt that came, once, in the order they came.
     */
    public final List<PurchaseNetwork.PacketPurchaseV2> receipts = new CopyOnWriteArrayList<>();

    PurchaseHandler(StandInServer server) {
        server.chat.chatCommand("store", (session, args) -> session.send(new MMONetwork.PacketCommand("open purchases "
                + OFFERS.stream().map(String::valueOf).collect(Collectors.joining(" ")))));
        server.on(StandInServer.Port.PURCHASE, PurchaseNetwork.PacketPurchaseV2.class, this::receipt);
    }

    private void receipt(Connection c, PurchaseNetwork.PacketPurchaseV2 p) {
        boolean known = receipts.stream().anyMatch(r -> r.signature != null && r.signature.equals(p.signature)
                && r.signedData != null && r.signedData.equals(p.signedData));
        if (!known) {
            receipts.add(p);
        }
        StandInServer.log("purchase receipt from " + p.login + (known ? " again" : "")
                + ": no store to check it with, nothing granted");
    }
}
