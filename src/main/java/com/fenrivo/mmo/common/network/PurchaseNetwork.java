package com.fenrivo.mmo.common.network;

/**
 * The purchase server protocol: the client sends a store receipt, the server answers that it was
 * accepted or had already been counted. Either answer lets the client forget the pending order.
 */
public class PurchaseNetwork {
    /**
     * Kryo registration order; the server must use the same array.
     */
    public static Class[] packetTypes = { PacketPurchaseV2.class, PacketPurchaseAccepted.class,
            PacketPurchaseDuplicated.class };

    public static class PacketPurchaseV2 {
        public String signedData;
        public String signature;
        public String login;

        public PacketPurchaseV2() {
        }

        public PacketPurchaseV2(String signedData, String signature, String login) {
            this.signedData = signedData;
            this.signature = signature;
            this.login = login;
        }
    }

    public static class PacketPurchaseAccepted {
        public PacketPurchaseAccepted() {
        }
    }

    public static class PacketPurchaseDuplicated {
        public PacketPurchaseDuplicated() {
        }
    }
}
