// Stand-in for the game server's fights and rounds, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Attacks: the hero strikes a wolf on a tile next to it, and the wolf bites back the hero that
 * hunts it while that hero stays next to it. A dead wolf comes back after RESPAWN ms; a dead hero
 * stands up again at its map's spawn with full life, where its player finds it on the next login.
 * The wolves killed make the rounds: the ROUND_KILLS-th kill ends the round, every player on that
 * map gets its summary (PacketGameOver) and the wolves stay away for the break of ROUND_BREAK s.
 */
class CombatHandler {
    static final int DAMAGE = 2;
    static final long ATTACK_COOLDOWN = 400;
    static final long BITE_INTERVAL = 1200;
    static final long RESPAWN = 10_000;
    static final int ROUND_KILLS = 3;
    static final int ROUND_BREAK = 30;
    /**
     * The side of a hero registered without a race, and the look of one without a look.
     */
    static final String DEFAULT_SIDE = "human", DEFAULT_LOOK = "hero";

    private final StandInServer server;
    private final World world;
    private final HashMap<Account, Long> lastAttacks = new HashMap<>();
    /**
     * Wolf -> the hero's account it bites back.
     */
    private final HashMap<WorldEntity, Account> hunters = new HashMap<>();
    private final HashMap<WorldEntity, Long> nextBites = new HashMap<>();
    /**
     * Dead wolf -> when it comes back.
     */
    private final HashMap<WorldEntity, Long> respawns = new HashMap<>();
    /**
     * This round's players: login -> {points (damage dealt), kills}, in the order they scored.
     */
    private final LinkedHashMap<String, int[]> scores = new LinkedHashMap<>();
    private long roundStart = System.currentTimeMillis();
    private int roundKills;

    CombatHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        server.on(StandInServer.Port.GAME, MMONetwork.PacketAttackHero.class, this::attack);
        server.everyTick(this::tick);
    }

    private static boolean nextTo(WorldEntity a, WorldEntity b) {
        return a.mapName.equals(b.mapName) && Math.abs(a.position.getX() - b.position.getX()) <= 1
                && Math.abs(a.position.getY() - b.position.getY()) <= 1;
    }

    /**
     * A strike with no wolf next to the hero only swings the weapon.
     */
    private void attack(Connection c, MMONetwork.PacketAttackHero p) {
        Session session = server.session(c);
        long now = System.currentTimeMillis();
        if (session == null || session.account.hero.life <= 0
                || now < lastAttacks.getOrDefault(session.account, 0L) + ATTACK_COOLDOWN) {
            return;
        }
        lastAttacks.put(session.account, now);
        WorldEntity hero = session.account.hero;
        WorldEntity target = world.entitiesOn(hero.mapName).stream()
                .filter(e -> e.type == World.WOLF && e.life > 0 && nextTo(hero, e)).findFirst().orElse(null);
        Direction direction = target == null ? Direction.O : Direction.getDirection(hero.position, target.position);
        server.sendToMap(hero.mapName, new MMONetwork.PacketAttackEntityV2(hero.uniqueId, direction), null);
        if (target != null) {
            hit(session.account, target, now);
        }
    }

    private void hit(Account account, WorldEntity wolf, long now) {
        wolf.life = Math.max(0, wolf.life - DAMAGE);
        int[] score = scores.computeIfAbsent(account.login, k -> new int[2]);
        score[0] += DAMAGE;
        if (wolf.life > 0) {
            hunters.put(wolf, account);
            nextBites.putIfAbsent(wolf, now + BITE_INTERVAL);
            server.sendToMap(wolf.mapName, new MMONetwork.PacketChangeLifeV2(wolf.uniqueId, wolf.life), null);
            return;
        }
        hunters.remove(wolf);
        nextBites.remove(wolf);
        world.entities.remove(wolf);
        server.sendToMap(wolf.mapName, new MMONetwork.PacketDeathEntityV2(wolf.uniqueId), null);
        account.kills++;
        score[1]++;
        if (++roundKills >= ROUND_KILLS) {
            endRound(wolf.mapName, now);
            respawns.put(wolf, roundStart);
        } else {
            respawns.put(wolf, now + RESPAWN);
        }
    }

    /**
     * The summary: the break before the next round, the round's length in seconds, the players by
     * points ("login points kills side look") and the side of the best one.
     */
    private void endRound(String mapName, long now) {
        List<Map.Entry<String, int[]>> ranking = new ArrayList<>(scores.entrySet());
        ranking.sort((a, b) -> b.getValue()[0] - a.getValue()[0]);
        ArrayList<String> players = new ArrayList<>();
        String win = null;
        for (Map.Entry<String, int[]> entry : ranking) {
            Account account = world.accounts.get(entry.getKey());
            if (account == null) {
                continue;
            }
            String side = account.race != null ? account.race : DEFAULT_SIDE;
            if (win == null) {
                win = side;
            }
            players.add(account.login + " " + entry.getValue()[0] + " " + entry.getValue()[1] + " " + side + " "
                    + (account.look != null ? account.look : DEFAULT_LOOK));
        }
        ArrayList<Integer> stats = new ArrayList<>(List.of(ROUND_BREAK, (int) ((now - roundStart) / 1000)));
        server.sendToMap(mapName, new MMONetwork.PacketGameOver(win, stats, players), null);
        StandInServer.log("round over on " + mapName + ", won by " + win);
        scores.clear();
        roundKills = 0;
        roundStart = now + ROUND_BREAK * 1000L;
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (WorldEntity wolf : new ArrayList<>(hunters.keySet())) {
            Account account = hunters.get(wolf);
            WorldEntity hero = account.hero;
            if (server.sessionOf(account) == null || hero.life <= 0 || !nextTo(wolf, hero) || now < nextBites.get(wolf)) {
                continue;
            }
            nextBites.put(wolf, now + BITE_INTERVAL);
            server.sendToMap(wolf.mapName, new MMONetwork.PacketAttackEntityV2(wolf.uniqueId,
                    Direction.getDirection(wolf.position, hero.position)), null);
            hero.life--;
            if (hero.life > 0) {
                server.sendToMap(hero.mapName, new MMONetwork.PacketChangeLifeV2(hero.uniqueId, hero.life), null);
            } else {
                hunters.remove(wolf);
                die(account);
            }
        }
        for (WorldEntity wolf : new ArrayList<>(respawns.keySet())) {
            if (now >= respawns.get(wolf)) {
                respawns.remove(wolf);
                wolf.life = WorldEntity.MAX_LIFE;
                world.entities.add(wolf);
                server.sendToMap(wolf.mapName, wolf.createPacket(), null);
            }
        }
    }

    /**
     * The death ends its player's game (the client shows the defeat); the others see the hero
     * stand up at the spawn.
     */
    private void die(Account account) {
        WorldEntity hero = account.hero;
        Session session = server.sessionOf(account);
        server.sendToMap(hero.mapName, new MMONetwork.PacketDeathEntityV2(hero.uniqueId), null);
        StandInServer.log(account.login + " is killed");
        hero.position = world.map(hero.mapName).spawn();
        hero.life = WorldEntity.MAX_LIFE;
        if (session != null) {
            session.direction = null;
            session.target = null;
        }
        server.sendToMap(hero.mapName, hero.createPacket(), session);
    }
}
