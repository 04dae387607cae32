// Stand-in for the game server's world map, which is not part of this project.
package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

/**
 * The world map (PacketRequestInfo GET_WORLDMAP, and GET_NEXT_WORLDMAP when the player swipes):
 * the stand-in's lands, each one picture of the client's "worldmap" region over a block of maps
 * named by their "X.Y" grid place. A land goes out as PacketWorld, then the maps of it its player
 * has not entered yet, under clouds (PacketCloudedMaps), then what stands on it
 * (PacketShowOnTheMap): the player's own name, the other players on line and the merchants.
 */
class MapHandler {
    /**
     * PacketShowOnTheMap types: a name, the player's own name, the shop icon (ui_icons frame 1).
     */
    static final int NAME = 0, OWN_NAME = 1, SHOP = 2;
    /**
     * An icon's place inside its map is given in 160ths of the map's side.
     */
    static final int SCALE = 160;
    /**
     * The first land holds the stand-in's first map; the second lies east of it, still unexplored.
     */
    static final List<Land> LANDS = List.of(new Land(new V2d(0, 0), new V2d(2, 2)), new Land(new V2d(8, 0), new V2d(3, 2)));

    private final StandInServer server;
    private final World world;
    /**
     * The "X.Y" maps each account's hero has entered.
     */
    private final HashMap<Account, HashSet<String>> visited = new HashMap<>();
    /**
     * The land each session looks at (an index of LANDS).
     */
    private final WeakHashMap<Session, Integer> shown = new WeakHashMap<>();

    /**
     * Maps origin.x+i "." origin.y+j for i, j below size; outside Omega the picture puts origin
     * at its reference place.
     */
    record Land(V2d origin, V2d size) {
        boolean contains(String place) {
            V2d p = new V2d(place);
            return p.getX() >= origin.getX() && p.getY() >= origin.getY()
                    && p.getX() < origin.getX() + size.getX() && p.getY() < origin.getY() + size.getY();
        }

        ArrayList<String> places() {
            ArrayList<String> places = new ArrayList<>();
            for (int j = 0; j < size.getY(); j++) {
                for (int i = 0; i < size.getX(); i++) {
                    places.add(V2d.add(origin, new V2d(i, j)).toString());
                }
            }
            return places;
        }
    }

    MapHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        server.onEnter(session -> visited.computeIfAbsent(session.account, a -> new HashSet<>()).add(place(session.account.hero.mapName)));
        server.request(RequestType.GET_WORLDMAP, session -> show(session, landOf(session.account.hero.mapName)));
        server.request(RequestType.GET_NEXT_WORLDMAP, session -> {
            Integer land = shown.get(session);
            show(session, land == null ? landOf(session.account.hero.mapName) : (land + 1) % LANDS.size());
        });
    }

    /**
     * "X.Y" of a map name "X.Y[.more]".
     */
    static String place(String mapName) {
        String[] parts = mapName.split("\\.");
        return parts[0] + "." + parts[1];
    }

    /**
     * The land a map lies in; a map outside every land (a dungeon) shows the first.
     */
    static int landOf(String mapName) {
        String place = place(mapName);
        for (int i = 0; i < LANDS.size(); i++) {
            if (LANDS.get(i).contains(place)) {
                return i;
            }
        }
        return 0;
    }

    private void show(Session session, int index) {
        shown.put(session, index);
        Land land = LANDS.get(index);
        V2d position = new V2d(land.origin());
        if (omega()) {
            // Omega's picture is 7 maps across and puts the position 4 maps left of its middle and
            // 2 off it, outside the picture; the others' is 8 across with it 1.5 and 0.5 off the
            // middle. Sent 3 and 2 maps before the origin, the land lies about the middle here too.
            position.sub(3, 2);
        }
        session.send(new MMONetwork.PacketWorld(index, position));
        ArrayList<String> clouded = land.places();
        clouded.removeAll(visited.getOrDefault(session.account, new HashSet<>()));
        session.send(new MMONetwork.PacketCloudedMaps(clouded));
        for (WorldEntity entity : world.entities) {
            if (!land.contains(place(entity.mapName))) {
                continue;
            }
            if (entity == session.account.hero) {
                session.send(mark(entity, OWN_NAME));
            } else if (entity.type == World.HERO && server.sessionOf(world.accounts.get(entity.label)) != null) {
                session.send(mark(entity, NAME));
            } else if (entity.type == World.MERCHANT) {
                session.send(mark(entity, SHOP));
            }
        }
    }

    private boolean omega() {
        try {
            return GAME.OMEGA.name().equals(world.mode());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The entity's tile as its place inside the map, in 160ths.
     */
    private MMONetwork.PacketShowOnTheMap mark(WorldEntity entity, int type) {
        V2d size = world.map(entity.mapName).size();
        V2d position = new V2d(entity.position.getX() * SCALE / size.getX(), entity.position.getY() * SCALE / size.getY());
        return new MMONetwork.PacketShowOnTheMap(entity.label, entity.mapName, position, type);
    }
}
