package com.fenrivo.mmo.common.network;

/**
 * Requests of PacketRequestInfo, sent as the ordinal, so the order is protocol.
 */
public enum RequestType {
    GET_BACKPACK_AND_CHARACTER, GET_WORLDMAP, GET_NEXT_WORLDMAP, GET_FRIENDS, GET_CLAN, GET_CLAN_ALLIES,
    GET_CLAN_ANNOUNCEMENT, GET_QUEST_LOG
}
