// Stand-in for the game server's clans, which are not part of this project.
package com.fenrivo.mmo.standin;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A clan: its short name (at most 4 characters), full name and members' logins, with each
 * member's rank (an index into settings CLAN_RANKS, 0 when not set), its gold, announcement and
 * allied clans.
 */
public class Clan {
    public final String name;
    public final String fullName;
    public final ArrayList<String> members = new ArrayList<>();
    public final HashMap<String, Integer> ranks = new HashMap<>();
    public long gold;
    public String announcement = "";
    public final ArrayList<Clan> allies = new ArrayList<>();

    public Clan(String name, String fullName) {
        this.name = name;
        this.fullName = fullName;
    }

    public int rank(String login) {
        return ranks.getOrDefault(login, 0);
    }
}
