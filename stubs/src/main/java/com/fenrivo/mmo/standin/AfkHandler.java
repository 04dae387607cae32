// Stand-in for the game server's away-from-keyboard check, which is not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A player whose hero has not moved for idleMillis is asked whether they are still there
 * (PacketAFKCheck with a random seed). The client echoes the seed when it shows the question and
 * sends it back in PacketAFKAnswer on OK. A question shown and not answered within answerMillis
 * ends the session; one the client did not show (another window was open) is asked again.
 */
class AfkHandler {
    static volatile long idleMillis = 120_000;
    static volatile long answerMillis = 60_000;

    private final StandInServer server;
    private final HashMap<Session, Watch> watches = new HashMap<>();

    private static class Watch {
        V2d position;
        long since;
        /**
         * The seed of the open question, 0 when none is.
         */
        int seed;
        boolean shown;
        long deadline;

        Watch(V2d position, long since) {
            this.position = position;
            this.since = since;
        }
    }

    AfkHandler(StandInServer server) {
        this.server = server;
        server.on(StandInServer.Port.GAME, MMONetwork.PacketAFKCheck.class, this::shown);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketAFKAnswer.class, this::answer);
        server.everyTick(this::tick);
    }

    private Watch watch(Connection c, int seed) {
        Session session = server.session(c);
        Watch watch = session == null ? null : watches.get(session);
        return watch != null && watch.seed != 0 && watch.seed == seed ? watch : null;
    }

    private void shown(Connection c, MMONetwork.PacketAFKCheck p) {
        Watch watch = watch(c, p.seed);
        if (watch != null) {
            watch.shown = true;
        }
    }

    private void answer(Connection c, MMONetwork.PacketAFKAnswer p) {
        Watch watch = watch(c, p.seed);
        if (watch != null) {
            watch.seed = 0;
            watch.since = System.currentTimeMillis();
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        watches.keySet().retainAll(server.sessions());
        for (Session session : server.sessions()) {
            V2d position = session.account.hero.position;
            Watch watch = watches.computeIfAbsent(session, s -> new Watch(position, now));
            if (!position.equals(watch.position)) {
                watch.position = position;
                watch.since = now;
            }
            if (watch.seed == 0 && now - watch.since >= idleMillis) {
                ask(session, watch, now);
            } else if (watch.seed != 0 && now >= watch.deadline) {
                if (watch.shown) {
                    StandInServer.log(session.account.login + " did not answer the AFK check");
                    watches.remove(session);
                    session.connection.close();
                } else {
                    ask(session, watch, now);
                }
            }
        }
    }

    private void ask(Session session, Watch watch, long now) {
        watch.seed = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        watch.shown = false;
        watch.deadline = now + answerMillis;
        session.send(new MMONetwork.PacketAFKCheck(watch.seed));
    }
}
