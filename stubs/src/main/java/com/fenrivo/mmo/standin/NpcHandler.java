// Stand-in for the game server's NPC talks and quests, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Talking to the merchant (CHAT in its menu) and its quest: it offers a wolf hunt, which the
 * player accepts with OK through the talk (PacketConversationFinished) or declines with cancel
 * (PacketConversationCancelled). The hunt is done once the hero has killed a wolf after taking
 * it; handing it in raises the hero's level. The merchant's quest icon shows each player where
 * they stand: a quest to take, or one to hand in.
 */
class NpcHandler {
    private final StandInServer server;
    private final World world;
    /**
     * Login -> the hero's kills when it took the hunt.
     */
    private final HashMap<String, Integer> hunts = new HashMap<>();
    /**
     * Logins whose client shows the hunt as done.
     */
    private final HashSet<String> shownDone = new HashSet<>();
    /**
     * What the end of the talk a session is shown does, with true for OK.
     */
    private final HashMap<Session, Consumer<Boolean>> talks = new HashMap<>();

    NpcHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        server.contextCommand(Category.CHAT, (s, target) -> target != null && target.type == World.MERCHANT, this::talk);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketConversationFinished.class, (c, p) -> end(c, true));
        server.on(StandInServer.Port.GAME, MMONetwork.PacketConversationCancelled.class, (c, p) -> end(c, false));
        server.onEnter(this::showQuest);
        server.everyTick(this::tick);
        // the quest log and its marker: a wolf to hunt, then the merchant to hand the hunt in to
        server.quests(a -> !hunts.containsKey(a.login) ? List.of() : done(a)
                ? List.of(new StandInServer.Quest("Wolf hunt: done, go back to the merchant.", merchantOn(a.hero.mapName)))
                : List.of(new StandInServer.Quest("Wolf hunt: hunt a wolf for the merchant.", wolfOn(a.hero.mapName))));
    }

    private boolean done(Account account) {
        Integer start = hunts.get(account.login);
        return start != null && account.kills > start;
    }

    private void talk(Session session, WorldEntity merchant) {
        Account account = session.account;
        String name = merchant.label + ": ";
        if (!hunts.containsKey(account.login)) {
            say(session, List.of(name + "Wolves keep attacking my carts on the road.",
                    name + "Hunt one of them for me and you will not regret it. Will you?"), accepted -> {
                if (accepted) {
                    hunts.put(account.login, account.kills);
                    session.send(new MMONetwork.PacketQuestReadyV2(merchant.uniqueId, false));
                    session.send(new MMONetwork.PacketNotification("Quest taken: hunt a wolf"));
                }
            });
        } else if (done(account)) {
            say(session, List.of(name + "The road is safer already. Take this for your trouble."), accepted -> {
                if (accepted) {
                    hunts.remove(account.login);
                    shownDone.remove(account.login);
                    account.level++;
                    server.sendToMap(account.hero.mapName, new MMONetwork.PacketLevelChangeV2(account.hero.uniqueId, account.level), null);
                    session.send(new MMONetwork.PacketNotification("Quest done: level " + account.level));
                    session.send(new MMONetwork.PacketQuestLevelV2(merchant.uniqueId));
                }
            });
        } else {
            say(session, List.of(name + "The wolves are still out there."), null);
        }
    }

    private void say(Session session, List<String> lines, Consumer<Boolean> onEnd) {
        ArrayList<Sentence> sentences = new ArrayList<>();
        for (String line : lines) {
            sentences.add(new Sentence(false, line));
        }
        session.send(new MMONetwork.PacketConversation(sentences));
        if (onEnd != null) {
            talks.put(session, onEnd);
        } else {
            talks.remove(session);
        }
    }

    private void end(Connection c, boolean accepted) {
        Session session = server.session(c);
        Consumer<Boolean> onEnd = session == null ? null : talks.remove(session);
        if (onEnd != null) {
            onEnd.accept(accepted);
        }
    }

    private WorldEntity merchantOn(String mapName) {
        return world.entitiesOn(mapName).stream().filter(e -> e.type == World.MERCHANT).findFirst().orElse(null);
    }

    private WorldEntity wolfOn(String mapName) {
        return world.entitiesOn(mapName).stream().filter(e -> e.type == World.WOLF).findFirst().orElse(null);
    }

    /**
     * The merchant's icon for a player entering its map.
     */
    private void showQuest(Session session) {
        Account account = session.account;
        WorldEntity merchant = merchantOn(account.hero.mapName);
        shownDone.remove(account.login);
        if (merchant == null) {
            return;
        }
        if (!hunts.containsKey(account.login)) {
            session.send(new MMONetwork.PacketQuestLevelV2(merchant.uniqueId));
        } else if (done(account)) {
            shownDone.add(account.login);
            session.send(new MMONetwork.PacketQuestReadyV2(merchant.uniqueId, true));
        }
    }

    /**
     * A hunt that is done shows at once.
     */
    private void tick() {
        talks.keySet().retainAll(server.sessions());
        for (Session session : server.sessions()) {
            Account account = session.account;
            WorldEntity merchant = merchantOn(account.hero.mapName);
            if (merchant != null && done(account) && shownDone.add(account.login)) {
                session.send(new MMONetwork.PacketQuestReadyV2(merchant.uniqueId, true));
            }
        }
    }
}
