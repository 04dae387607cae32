// Stand-in for the game server's timed actions, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.HashMap;

/**
 * Resting (WAIT), a timed action for a wounded hero: from the hero's own menu it starts at once;
 * from the menu of the tile the hero walks to, it starts when the hero gets there. The client
 * shows its progress (PacketWait with the time in seconds) and the hero is healed when the time
 * is up; the bar's stop button (an empty PacketWait) cancels it.
 */
class RestHandler {
    static final int REST_SECONDS = 5;
    static final String MESSAGE = "Resting...";

    private final StandInServer server;
    /**
     * Session -> when its rest ends.
     */
    private final HashMap<Session, Long> rests = new HashMap<>();
    /**
     * Session -> the tile its hero walks to, to rest there.
     */
    private final HashMap<Session, V2d> restAt = new HashMap<>();

    RestHandler(StandInServer server) {
        this.server = server;
        server.contextCommand(Category.WAIT, (s, target) -> target == s.account.hero && canRest(s), (s, target) -> start(s));
        server.pointCommand(Category.WAIT, (s, tile) -> canRest(s), (s, tile) -> restAt.put(s, new V2d(tile)));
        server.on(StandInServer.Port.GAME, MMONetwork.PacketWait.class, this::cancel);
        server.everyTick(this::tick);
    }

    private boolean canRest(Session session) {
        int life = session.account.hero.life;
        return life > 0 && life < WorldEntity.MAX_LIFE && !rests.containsKey(session);
    }

    private void start(Session session) {
        rests.put(session, System.currentTimeMillis() + REST_SECONDS * 1000L);
        session.send(new MMONetwork.PacketWait(MESSAGE, REST_SECONDS));
    }

    private void cancel(Connection c, MMONetwork.PacketWait p) {
        Session session = server.session(c);
        if (session != null && rests.remove(session) != null) {
            StandInServer.log(session.account.login + " stops resting");
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        rests.keySet().retainAll(server.sessions());
        restAt.keySet().retainAll(server.sessions());
        for (Session session : restAt.keySet().toArray(new Session[0])) {
            V2d tile = restAt.get(session);
            if (session.account.hero.position.equals(tile) && session.target == null) {
                restAt.remove(session);
                if (canRest(session)) {
                    start(session);
                }
            } else if (!tile.equals(session.target)) {
                // it went elsewhere
                restAt.remove(session);
            }
        }
        for (Session session : rests.keySet().toArray(new Session[0])) {
            if (now >= rests.get(session)) {
                rests.remove(session);
                WorldEntity hero = session.account.hero;
                hero.life = WorldEntity.MAX_LIFE;
                server.sendToMap(hero.mapName, new MMONetwork.PacketChangeLifeV2(hero.uniqueId, hero.life), null);
            }
        }
    }
}
