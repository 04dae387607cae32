package com.fenrivo.mmo;

/**
 * Standard Base64 with padding, used for the signed purchase data sent to the purchase server.
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
