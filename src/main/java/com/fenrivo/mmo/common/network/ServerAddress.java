package com.fenrivo.mmo.common.network;

/**
 * Host and port of a game server. The port serves TCP, and UDP when USE_UDP is set.
 */
public class ServerAddress {
    public String address;
    public int port;

    public ServerAddress() {
    }

    public ServerAddress(String address, int port) {
        this.address = address;
        this.port = port;
    }
}
