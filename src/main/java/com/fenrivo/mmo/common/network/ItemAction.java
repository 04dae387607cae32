package com.fenrivo.mmo.common.network;

/**
 * Actions of PacketItemAction, sent as the ordinal, so the order is protocol.
 */
public enum ItemAction {
    INSPECT, USE, WEAR, TAKE, SHOP, ADD_SELL, ADD_BUY
}
