package com.fenrivo.mmo.client.panels;

/**
 * What a FriendsContent (or its subclass ClanContent) is showing. FRIENDS, CLAN_MEMBERS and
 * CLAN_ALLIES are name lists; CLAN_INFO and BUILD are drawn by ClanContent.
 */
public enum ViewType {
    FRIENDS, CLAN_MEMBERS, CLAN_INFO, CLAN_ALLIES, BUILD
}
