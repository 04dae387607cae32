// Stand-in for the game server's clans, which are not part of this project.
package com.fenrivo.mmo.standin;

import java.util.ArrayList;

/**
 * A clan: its short name (at most 4 characters), full name and members' logins.
 */
public class Clan {
    public final String name;
    public final String fullName;
    public final ArrayList<String> members = new ArrayList<>();

    public Clan(String name, String fullName) {
        this.name = name;
        this.fullName = fullName;
    }
}
