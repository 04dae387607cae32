package com.fenrivo.mmo.client;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of settings.CLAN_RANKS, indexed by the rank number the server sends. privileges names
 * what the rank may do, e.g. "announce".
 */
public class ClientClanRank {

    public List<String> privileges = new ArrayList<>();

    public List<String> getPrivileges() {
        return privileges;
    }
}
