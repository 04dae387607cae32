package com.fenrivo.mmo.client;

/**
 * Receives the packets of the classes it was registered for with
 * EntityViewListener.registerPacketListener.
 */
public interface PacketListener {

    void onReceivePacket(Object packet);
}
