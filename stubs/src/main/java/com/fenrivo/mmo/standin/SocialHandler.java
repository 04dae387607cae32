// Stand-in for the game server's friends, player info and quest log, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Friends (added and removed from another hero's context menu, listed on GET_FRIENDS), the
 * private-message entry of that menu, the player info of PacketGetPlayerStats, and the quest log
 * (GET_QUEST_LOG) and quest markers of the quests the areas give (server.quests).
 */
class SocialHandler {
    /**
     * The quest_icons frame of a marker.
     */
    static final int MARKER = 2;

    private final StandInServer server;
    private final World world;
    /**
     * Login -> its friends' logins, in the order they were added.
     */
    final HashMap<String, LinkedHashSet<String>> friends = new HashMap<>();
    /**
     * The marker positions each client shows.
     */
    private final HashMap<Session, HashSet<V2d>> markers = new HashMap<>();

    SocialHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        server.request(RequestType.GET_FRIENDS, s -> s.send(new MMONetwork.PacketFriends(new ArrayList<>(friendsOf(s.account)))));
        server.contextCommand(Category.ADD_FRIEND, (s, target) -> otherPlayer(s, target) != null
                && !friendsOf(s.account).contains(target.label), this::addFriend);
        server.contextCommand(Category.REMOVE_FRIEND, (s, target) -> otherPlayer(s, target) != null
                && friendsOf(s.account).contains(target.label), this::removeFriend);
        // a "chat" command of CONTEXT_MENU_COMMANDS: the client opens the text input itself
        server.contextCommand(Category.PRIVATE_CHAT, (s, target) -> otherPlayer(s, target) != null, (s, target) -> {
        });
        server.on(StandInServer.Port.GAME, MMONetwork.PacketGetPlayerStats.class, this::playerInfo);
        server.request(RequestType.GET_QUEST_LOG, s -> s.send(new MMONetwork.PacketQuestLog(questLog(s.account))));
        server.everyTick(this::updateMarkers);
    }

    LinkedHashSet<String> friendsOf(Account account) {
        return friends.computeIfAbsent(account.login, k -> new LinkedHashSet<>());
    }

    /**
     * The account of a hero other than the session's own, or null.
     */
    private Account otherPlayer(Session session, WorldEntity target) {
        Account account = target != null && target.type == World.HERO ? world.accounts.get(target.label) : null;
        return account == session.account ? null : account;
    }

    private void addFriend(Session session, WorldEntity target) {
        Account friend = otherPlayer(session, target);
        if (friend != null && friendsOf(session.account).add(friend.login)) {
            ChatHandler.tell(session, friend.login + " is your friend now.");
            server.chat.message(friend, ChatHandler.SYSTEM, session.account.login + " added you as a friend.");
        }
    }

    private void removeFriend(Session session, WorldEntity target) {
        if (target != null && friendsOf(session.account).remove(target.label)) {
            ChatHandler.tell(session, target.label + " is no longer your friend.");
        }
    }

    /**
     * The info tab's text, from the player's account and hero.
     */
    private void playerInfo(Connection c, MMONetwork.PacketGetPlayerStats p) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        Account account = p.id == null ? null : world.accounts.get(p.id);
        if (account == null) {
            session.send(new MMONetwork.PacketInformations("No player is called " + p.id));
            return;
        }
        WorldEntity hero = account.hero;
        session.send(new MMONetwork.PacketInformations("Name: " + account.login
                + "\nLevel: " + account.level
                + "\nLife: " + hero.life + "/" + WorldEntity.MAX_LIFE
                + "\nMap: " + hero.mapName + " at " + hero.position.getX() + ", " + hero.position.getY()
                + "\nClan: " + (account.clan != null ? account.clan.fullName + " [" + account.clan.name + "]" : "none")
                + "\nFriends: " + friendsOf(account).size()
                + "\nItems in the backpack: " + account.backpack.size()
                + "\n" + (server.sessionOf(account) != null ? "Online" : "Away")));
    }

    private List<StandInServer.Quest> questsOf(Account account) {
        ArrayList<StandInServer.Quest> quests = new ArrayList<>();
        for (var source : server.questSources) {
            quests.addAll(source.apply(account));
        }
        return quests;
    }

    /**
     * One quest a paragraph, as the client pages them.
     */
    String questLog(Account account) {
        ArrayList<String> texts = new ArrayList<>();
        for (StandInServer.Quest quest : questsOf(account)) {
            texts.add(quest.text());
        }
        return texts.isEmpty() ? "You have no quests." : String.join("\n\n", texts);
    }

    /**
     * Keeps each client's markers on the targets of its quests on its map: a marker one tile
     * above the target, moved when the target moves, removed (icon -1) when it leaves.
     */
    private void updateMarkers() {
        markers.keySet().retainAll(server.sessions());
        int tile = world.settings.TILE_SIZE;
        for (Session session : server.sessions()) {
            HashSet<V2d> wanted = new HashSet<>();
            for (StandInServer.Quest quest : questsOf(session.account)) {
                WorldEntity target = quest.target();
                if (target != null && world.entities.contains(target) && target.mapName.equals(session.account.hero.mapName)) {
                    wanted.add(new V2d(target.position.getX() * tile + tile / 2, target.position.getY() * tile + tile * 3 / 2));
                }
            }
            HashSet<V2d> shown = markers.computeIfAbsent(session, k -> new HashSet<>());
            for (V2d position : shown) {
                if (!wanted.contains(position)) {
                    session.send(new MMONetwork.PacketQuestPoint(position, -1));
                }
            }
            for (V2d position : wanted) {
                if (!shown.contains(position)) {
                    session.send(new MMONetwork.PacketQuestPoint(position, MARKER));
                }
            }
            markers.put(session, wanted);
        }
    }
}
