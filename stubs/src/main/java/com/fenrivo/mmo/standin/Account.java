// Stand-in for the game server's accounts, which are not part of this project.
package com.fenrivo.mmo.standin;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A player's account: created by register, removed by delete, its password changed by change
 * password. race and look are null for accounts registered without a hero choice.
 */
public class Account {
    public final String login;
    public String password;
    public final String race;
    /**
     * The '&'-joined parts of the hero's look, sent as its outfit; null keeps the definition's.
     */
    public final String look;
    public final WorldEntity hero;
    public int level = 1;
    /**
     * A moderator opens the map and colour editors (EditorHandler).
     */
    public boolean moderator;
    /**
     * Monsters this player's hero has killed.
     */
    public int kills;
    public long gold = 100;
    /**
     * The client's language code at its last login ("" for the default).
     */
    public String language = "";
    /**
     * Item ids in the backpack, in order.
     */
    public final ArrayList<Integer> backpack = new ArrayList<>();
    /**
     * Worn item ids by equipment slot (the item's PLAYER_SLOT), -1 for an empty slot.
     */
    public final ArrayList<Integer> worn = new ArrayList<>(Collections.nCopies(10, -1));
    public Clan clan;

    public Account(String login, String password, String race, String look, WorldEntity hero) {
        this.login = login;
        this.password = password;
        this.race = race;
        this.look = look;
        this.hero = hero;
    }
}
