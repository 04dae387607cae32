// Stand-in for the game server's world, which is not part of this project.
package com.fenrivo.mmo.standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientSettings;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.V2d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What the stand-in knows: the maps, the accounts with their heroes, the NPCs, the item and
 * entity definitions and a clan. The first map is the client's own maps/0.0.tileset; the second
 * is a blank map whose size travels in its name, so the client reads no file for it.
 * Every account's hero stands on its map, whether its player is logged in or not.
 */
public class World {
    /**
     * Entity type ids, as the definition lines (standin/entities-MODE.txt) number them.
     */
    public static final int HERO = 1, MERCHANT = 2, WOLF = 3;
    public static final int BACKPACK_CAPACITY = 16;
    /**
     * Heroes a race takes before it is closed to new players.
     */
    static final int RACE_LIMIT = 50;
    /**
     * Race -> the looks a new hero of that race may take ('&'-joined objects atlas parts).
     */
    static final LinkedHashMap<String, List<String>> RACES = new LinkedHashMap<>();

    static {
        RACES.put("human", List.of("hero"));
    }

    public final ClientSettings settings;
    public final ArrayList<GameMap> maps = new ArrayList<>();
    public final LinkedHashMap<String, Account> accounts = new LinkedHashMap<>();
    public final ArrayList<WorldEntity> entities = new ArrayList<>();
    /**
     * Item id -> its definition line (ClientItemManager.parseLine's format).
     */
    public final LinkedHashMap<Integer, String> items = new LinkedHashMap<>();
    public final Clan clan;
    private int nextUniqueId = 100;

    public World() throws IOException {
        settings = readSettings();
        int bigTile = settings.BIG_TILE_SIZE;
        try (InputStream in = open("maps/0.0.tileset")) {
            V2d size = TiledBackground.readTiledBackground(in, settings.TILE_SIZE, bigTile).getMapTilesSize();
            maps.add(new GameMap("0.0", V2d.mul(size, bigTile)));
        }
        // "X.Y.-.W.H": a blank map of W x H big tiles; X >= 100 has no minimap
        maps.add(new GameMap("100.0.0.4.4", new V2d(4 * bigTile, 4 * bigTile)));
        for (String line : readLines("standin/items.txt")) {
            items.put(Integer.parseInt(line.split("\t")[0]), line);
        }
        GameMap first = maps.get(0);
        V2d centre = first.spawn();
        entities.add(new WorldEntity(nextUniqueId++, MERCHANT, "Merchant", first.name, V2d.add(centre, new V2d(3, 2))));
        entities.add(new WorldEntity(nextUniqueId++, WOLF, null, first.name, V2d.add(centre, new V2d(-5, -4))));
        register("alice", "alice123", null, null);
        Account bob = register("bob", "bob123", null, null);
        bob.hero.position = V2d.add(centre, new V2d(-2, 1));
        clan = new Clan("WLF", "Wolf Pack");
        clan.members.add(bob.login);
        bob.clan = clan;
        register("mod", "mod123", null, null).moderator = true;
    }

    /**
     * A new account whose hero stands on the first free tile east of the first map's spawn, with
     * the starting items.
     */
    public Account register(String login, String password, String race, String look) {
        GameMap first = maps.get(0);
        V2d position = first.spawn();
        while (!entitiesAt(first.name, position).isEmpty()) {
            position = V2d.add(position, new V2d(1, 0));
        }
        WorldEntity hero = new WorldEntity(nextUniqueId++, HERO, login, first.name, position);
        Account account = new Account(login, password, race, look, hero);
        // the first two items to start with
        items.keySet().stream().limit(2).forEach(account.backpack::add);
        accounts.put(login, account);
        entities.add(hero);
        return account;
    }

    /**
     * A unique id for an entity that joins the world later.
     */
    public int newUniqueId() {
        return nextUniqueId++;
    }

    public void delete(Account account) {
        accounts.remove(account.login);
        entities.remove(account.hero);
        if (account.clan != null) {
            account.clan.members.remove(account.login);
        }
    }

    /**
     * The races that still take heroes.
     */
    public ArrayList<String> availableRaces() {
        ArrayList<String> available = new ArrayList<>();
        for (String race : RACES.keySet()) {
            if (accounts.values().stream().filter(a -> race.equals(a.race)).count() < RACE_LIMIT) {
                available.add(race);
            }
        }
        return available;
    }

    public GameMap map(String name) {
        for (GameMap map : maps) {
            if (map.name.equals(name)) {
                return map;
            }
        }
        return null;
    }

    /**
     * Where stepping off the edge of a map leads: the next map, the last one back to the first.
     */
    public GameMap nextMap(GameMap map) {
        return maps.get((maps.indexOf(map) + 1) % maps.size());
    }

    public List<WorldEntity> entitiesOn(String mapName) {
        return entities.stream().filter(e -> e.mapName.equals(mapName)).toList();
    }

    public List<WorldEntity> entitiesAt(String mapName, V2d position) {
        return entities.stream().filter(e -> e.mapName.equals(mapName) && e.position.equals(position)).toList();
    }

    /**
     * The entity definition lines for the mode played now (mode()): each mode draws units
     * from other atlases.
     */
    public List<String> entityDefinitions() throws IOException {
        return readLines("standin/entities-" + mode() + ".txt");
    }

    /**
     * The GAME_TYPE to play instead of the one settings.json names (tests, or StandInServer's fifth
     * argument); null for settings.json's.
     */
    public static volatile String modeOverride;

    /**
     * The GAME_TYPE settings.json names now, unless modeOverride names another.
     */
    public String mode() throws IOException {
        String mode = modeOverride;
        return mode != null ? mode : readSettings().GAME_TYPE;
    }

    static ClientSettings readSettings() throws IOException {
        ObjectMapper om = new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try (InputStream in = open(ClientGS.SETTINGS_FILE)) {
            return om.readValue(new InputStreamReader(in, StandardCharsets.UTF_8), ClientSettings.class);
        }
    }

    /**
     * The lines of a data file, without blank lines and # comments.
     */
    static List<String> readLines(String path) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        }
        return Collections.unmodifiableList(lines);
    }

    /**
     * From the classpath, where the build puts both the client's assets and the stand-in's data.
     */
    static InputStream open(String path) throws IOException {
        InputStream in = World.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no " + path);
        }
        return in;
    }

    /**
     * A map and its size in tiles; heroes arrive at its centre.
     */
    public record GameMap(String name, V2d size) {
        public boolean contains(V2d tile) {
            return tile.getX() >= 0 && tile.getY() >= 0 && tile.getX() < size.getX() && tile.getY() < size.getY();
        }

        public V2d spawn() {
            return V2d.div(size, 2);
        }
    }
}
