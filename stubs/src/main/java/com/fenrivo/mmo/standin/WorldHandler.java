// Stand-in for the game server's world jobs, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game port: entering the world (the order EntitiesPacketsListener and Scenario need:
 * PacketLogged first, then settings, definitions and the entities, the hero among them), walking
 * by direction or to a tapped tile, and the map change when the hero steps off the map's edge.
 */
class WorldHandler {
    /**
     * Tile steps of N, NE, E, SE, S, SW, W, NW; y grows northwards.
     */
    private static final int[][] STEPS = {{0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}};
    private static final int MAX_ZOOM_OUT = 1920;

    private final StandInServer server;
    private final World world;

    WorldHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        server.on(StandInServer.Port.GAME, MMONetwork.PacketLoginPacket.class, this::login);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketMoveHero.class, this::move);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketClickedMapPoint.class, this::walkTo);
        server.everyTick(this::tick);
    }

    private void login(Connection c, MMONetwork.PacketLoginPacket p) {
        Account account = p.id == null ? null : world.accounts.get(p.id);
        if (account == null || !account.password.equals(p.pass) || !server.protocolMatches(c)) {
            c.sendTCP(new MMONetwork.PacketAuthorizationFailed());
            return;
        }
        Session old = server.sessionOf(account);
        if (old != null) {
            server.removeSession(old);
            old.connection.close();
        }
        Session session = new Session(c, account);
        server.addSession(session);
        enter(session);
    }

    private void enter(Session session) {
        Account account = session.account;
        String mapName = account.hero.mapName;
        session.send(new MMONetwork.PacketLogged(mapName));
        // max zoom out, moderator, level, -, -; a moderator's also soundtrack 0 and the edit button
        ArrayList<Integer> settings = new ArrayList<>(List.of(MAX_ZOOM_OUT, account.moderator ? 1 : 0, account.level, 0, 0));
        if (account.moderator) {
            settings.addAll(List.of(0, 1));
        }
        session.send(new MMONetwork.PacketClientSettings(settings));
        for (String item : world.items.values()) {
            session.send(new MMONetwork.PacketItemDefinition(item));
        }
        try {
            for (String definition : world.entityDefinitions()) {
                session.send(new MMONetwork.PacketEntityDefinition(definition));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (WorldEntity entity : world.entitiesOn(mapName)) {
            session.send(entity.createPacket());
            Account owner = entity.type == World.HERO ? world.accounts.get(entity.label) : null;
            if (owner != null && owner.look != null) {
                session.send(new MMONetwork.PacketOutfit(entity.uniqueId, new ArrayList<>(Arrays.asList(owner.look.split("&")))));
            }
        }
        session.send(new MMONetwork.PacketBackpackCapacity(World.BACKPACK_CAPACITY, World.BACKPACK_CAPACITY - account.backpack.size()));
        server.entered(session);
    }

    /**
     * A held direction walks until Direction.O comes.
     */
    private void move(Connection c, MMONetwork.PacketMoveHero p) {
        Session session = server.session(c);
        if (session == null || p.direction == null) {
            return;
        }
        session.target = null;
        session.direction = p.direction == Direction.O ? null : p.direction;
    }

    private void walkTo(Connection c, MMONetwork.PacketClickedMapPoint p) {
        Session session = server.session(c);
        if (session == null || p.mapPoint == null) {
            return;
        }
        V2d tile = new V2d(p.mapPoint);
        // a second tap on the tile the hero is walking to asks what to do there
        ArrayList<Integer> menu = tile.equals(session.target) ? server.pointMenu(session, tile) : new ArrayList<>();
        if (!menu.isEmpty()) {
            session.send(new MMONetwork.PacketContexPoint(tile, menu));
            return;
        }
        session.direction = null;
        session.target = tile.equals(session.account.hero.position) ? null : tile;
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (Session session : server.sessions()) {
            if (now < session.nextStep) {
                continue;
            }
            WorldEntity hero = session.account.hero;
            Direction direction = session.direction;
            if (direction == null && session.target != null) {
                direction = Direction.getDirection(hero.position, session.target);
            }
            if (direction != null) {
                step(session, direction, now);
            } else if (session.walking) {
                session.walking = false;
                server.sendToMap(hero.mapName, new MMONetwork.PacketStopEntityV2(hero.uniqueId), null);
            }
        }
    }

    private void step(Session session, Direction direction, long now) {
        WorldEntity hero = session.account.hero;
        int[] step = STEPS[direction.getDirectionId()];
        V2d next = V2d.add(hero.position, new V2d(step[0], step[1]));
        World.GameMap map = world.map(hero.mapName);
        if (!map.contains(next)) {
            changeMap(session, world.nextMap(map));
            return;
        }
        hero.position = next;
        if (next.equals(session.target)) {
            session.target = null;
        }
        session.walking = true;
        // a diagonal step is longer, as the client animates it
        session.nextStep = now + (long) (WorldEntity.SPEED * Math.hypot(step[0], step[1]));
        server.sendToMap(hero.mapName, new MMONetwork.PacketMoveEntityV2(hero.uniqueId, new V2d(next)), null);
    }

    /**
     * The hero leaves the players of its old map and appears to those of the new one; its own
     * client reconnects and logs in again, and gets the new map then.
     */
    private void changeMap(Session session, World.GameMap to) {
        WorldEntity hero = session.account.hero;
        server.sendToMap(hero.mapName, new MMONetwork.PacketRemoveEntityV2(hero.uniqueId), session);
        hero.mapName = to.name();
        hero.position = to.spawn();
        server.sendToMap(hero.mapName, hero.createPacket(), session);
        session.direction = null;
        session.target = null;
        session.walking = false;
        StandInServer.log(session.account.login + " goes to map " + to.name());
        session.send(new MMONetwork.PacketChangeMap(server.gameAddress(), to.name()));
    }
}
