// Stand-in for the game server's map and colour editors, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.V2d;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * What a moderator (Account.moderator, e.g. the built-in "mod") edits; others are refused.
 * Chat commands:
 * <ul>
 * <li>/e opens the map editor: PacketEditMode with the entity types to place, then
 * PacketActiveElements, the map's edges (they lead to the next map) and where its NPCs stand;</li>
 * <li>/inspect X.Y answers PacketEditEntity with the NPC on that tile and its one parameter, its
 * name, which the moderator's PacketEditEntity changes; /place TYPE X.Y puts a new NPC there;</li>
 * <li>/colors, /recolor_name NAME, /recolor_item ID..., /translate_item ID and /translate_entity
 * TYPE open the client's editors (PacketCommand); /colors MATRIX, /recolor_name COLOR BORDER NAME,
 * /recolor_item ID MATRIX and PacketTranslate are what the editors send back.</li>
 * </ul>
 * Tiles and grounds a moderator changes (PacketUpdateTails, PacketUpdateGround) go onto the
 * stand-in's copy of the map and to the other players on it; who enters the map later gets the
 * changed big tiles (PacketUpdateBigTiles) and the changed name colours (PacketLabelColorV3).
 */
class EditorHandler {
    private static final String MATRIX = "MATRIX";

    private final StandInServer server;
    private final World world;
    /**
     * Sessions whose player has the map editor open.
     */
    private final Set<Session> editing = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The stand-in's copy of each map's tiles, made at its first change, and its changed big tiles.
     */
    private final HashMap<String, TiledBackground> grounds = new HashMap<>();
    private final HashMap<String, LinkedHashSet<BigTile>> changed = new HashMap<>();
    /**
     * Unique id -> {colour, border colour} of a recoloured name.
     */
    private final HashMap<Integer, int[]> labelColors = new HashMap<>();
    /**
     * The colour matrices moderators chose for their heroes.
     */
    private final HashMap<Account, float[]> heroColors = new HashMap<>();
    /**
     * Entity type -> {name, description} as a moderator wrote them.
     */
    private final HashMap<Integer, String[]> entityTexts = new HashMap<>();

    EditorHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        ChatHandler chat = server.chat;
        chat.chatCommand("e", this::edit);
        chat.chatCommand("inspect", this::inspect);
        chat.chatCommand("place", this::place);
        chat.chatCommand("colors", this::colors);
        chat.chatCommand("recolor_name", this::recolorName);
        chat.chatCommand("recolor_item", this::recolorItem);
        chat.chatCommand("translate_item", this::translateItem);
        chat.chatCommand("translate_entity", this::translateEntity);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketEditMode.class, (c, p) -> editing.remove(server.session(c)));
        server.on(StandInServer.Port.GAME, MMONetwork.PacketEditEntity.class, this::rename);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketUpdateTails.class, (c, p) -> changeBigTile(c, p, p.bigTilePosition,
                (map, bigTile) -> map.updateBigTile(bigTile.getPosition(), p.tiles)));
        server.on(StandInServer.Port.GAME, MMONetwork.PacketUpdateGround.class, (c, p) -> changeBigTile(c, p, p.bigTilePosition,
                (map, bigTile) -> map.updateBigTile(bigTile.getPosition(), p.ground)));
        server.on(StandInServer.Port.GAME, MMONetwork.PacketTranslate.class, this::translated);
        server.onEnter(this::enter);
    }

    /**
     * A moderator's session, or null (and a word to a player who is not one).
     */
    private Session moderator(Session session) {
        if (session != null && !session.account.moderator) {
            ChatHandler.tell(session, "Only moderators may do that.");
            return null;
        }
        return session;
    }

    private void enter(Session session) {
        String mapName = session.account.hero.mapName;
        if (changed.containsKey(mapName)) {
            session.send(new MMONetwork.PacketUpdateBigTiles(new ArrayList<>(changed.get(mapName))));
        }
        for (WorldEntity entity : world.entitiesOn(mapName)) {
            sendLabelColor(entity, session);
        }
    }

    private void sendLabelColor(WorldEntity entity, Session to) {
        int[] colors = labelColors.get(entity.uniqueId);
        if (colors != null) {
            MMONetwork.PacketLabelColorV3 packet = new MMONetwork.PacketLabelColorV3(entity.uniqueId, colors[0], colors[1]);
            if (to != null) {
                to.send(packet);
            } else {
                server.sendToMap(entity.mapName, packet, null);
            }
        }
    }

    private void edit(Session session, String args) {
        if (moderator(session) != null) {
            editing.add(session);
            session.send(new MMONetwork.PacketEditMode(unitTypes()));
            session.send(activeElements(session.account.hero.mapName));
        }
    }

    /**
     * The entity types a moderator may place, by the class that draws them: every definition of
     * the mode but the hero's.
     */
    private HashMap<String, ArrayList<Integer>> unitTypes() {
        HashMap<String, ArrayList<Integer>> types = new HashMap<>();
        for (String[] definition : definitions()) {
            int type = Integer.parseInt(definition[0]);
            if (type != World.HERO) {
                String category = definition[1].substring(definition[1].lastIndexOf('.') + 1);
                types.computeIfAbsent(category, k -> new ArrayList<>()).add(type);
            }
        }
        return types;
    }

    private List<String[]> definitions() {
        try {
            return world.entityDefinitions().stream().map(line -> line.split(" ")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * "teleport/X.Y/W.H" strips along the map's edges, where a step out leads to the next map, and
     * "TYPE/X.Y" for each NPC, X.Y being the corner (in tiles) of the big tile it stands on.
     */
    private MMONetwork.PacketActiveElements activeElements(String mapName) {
        V2d size = world.map(mapName).size();
        int w = size.getX(), h = size.getY();
        ArrayList<String> elements = new ArrayList<>(List.of("teleport/0.0/" + w + ".1", "teleport/0." + (h - 1) + "/" + w + ".1",
                "teleport/0.0/1." + h, "teleport/" + (w - 1) + ".0/1." + h));
        ArrayList<String> spawns = new ArrayList<>();
        int big = world.settings.BIG_TILE_SIZE;
        for (WorldEntity entity : world.entitiesOn(mapName)) {
            if (entity.type != World.HERO) {
                V2d corner = V2d.mul(V2d.div(entity.position, big), big);
                spawns.add(entity.type + "/" + corner);
            }
        }
        return new MMONetwork.PacketActiveElements(elements, spawns);
    }

    private static V2d tile(String text) {
        try {
            return new V2d(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void inspect(Session session, String args) {
        if (moderator(session) == null) {
            return;
        }
        V2d tile = tile(args);
        WorldEntity npc = tile == null ? null : world.entitiesAt(session.account.hero.mapName, tile).stream()
                .filter(e -> e.type != World.HERO).findFirst().orElse(null);
        if (npc == null) {
            ChatHandler.tell(session, "Nothing to edit on " + args.trim() + ".");
        } else {
            session.send(new MMONetwork.PacketEditEntity(npc.uniqueId, new V2d(1, 1), npc.label == null ? "" : npc.label));
        }
    }

    /**
     * The edited parameter of an NPC is its name; an empty one takes it away.
     */
    private void rename(Connection c, MMONetwork.PacketEditEntity p) {
        Session session = moderator(server.session(c));
        if (session == null) {
            return;
        }
        for (WorldEntity npc : world.entitiesOn(session.account.hero.mapName)) {
            if (npc.uniqueId == p.uniqueId && npc.type != World.HERO) {
                npc.label = p.param == null || p.param.isBlank() ? null : p.param.trim();
                server.sendToMap(npc.mapName, npc.createPacket(), null);
                sendLabelColor(npc, null);
                StandInServer.log(session.account.login + " renames " + npc.uniqueId + " to " + npc.label);
            }
        }
    }

    private void place(Session session, String args) {
        if (moderator(session) == null) {
            return;
        }
        String[] parts = args.trim().split("\\s+");
        String mapName = session.account.hero.mapName;
        V2d tile = parts.length == 2 ? tile(parts[1]) : null;
        boolean known = unitTypes().values().stream().anyMatch(types -> types.contains(parseInt(parts[0])));
        if (tile == null || !known || !world.map(mapName).contains(tile)) {
            ChatHandler.tell(session, "Write /place TYPE X.Y with a type of the editor on this map.");
            return;
        }
        WorldEntity npc = new WorldEntity(world.newUniqueId(), parseInt(parts[0]), null, mapName, tile);
        world.entities.add(npc);
        server.sendToMap(mapName, npc.createPacket(), null);
        for (Session editor : server.sessions()) {
            if (editing.contains(editor) && editor.account.hero.mapName.equals(mapName)) {
                editor.send(activeElements(mapName));
            }
        }
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Applies a moderator's change to the big tile at a pixel position of the stand-in's copy of
     * the map and passes the packet on; a position outside the map changes nothing.
     */
    private void changeBigTile(Connection c, Object packet, V2d position, BiConsumer<TiledBackground, BigTile> change) {
        Session session = moderator(server.session(c));
        if (session == null || position == null) {
            return;
        }
        String mapName = session.account.hero.mapName;
        TiledBackground map = grounds.computeIfAbsent(mapName, this::readMap);
        V2d pixels = map.getMapPixelSize();
        if (position.getX() < 0 || position.getY() < 0 || position.getX() >= pixels.getX() || position.getY() >= pixels.getY()) {
            return;
        }
        int size = map.getBigTilePixelsSize();
        BigTile bigTile = map.getBigTile(position.getX() / size, position.getY() / size);
        change.accept(map, bigTile);
        changed.computeIfAbsent(mapName, k -> new LinkedHashSet<>()).add(bigTile);
        server.sendToMap(mapName, packet, session);
        StandInServer.log(session.account.login + " changes the big tile at " + bigTile.getPosition() + " of map " + mapName);
    }

    /**
     * As the client reads it: a map name of five parts carries its size, others have a file.
     */
    private TiledBackground readMap(String mapName) {
        String[] parts = mapName.split("\\.");
        int tile = world.settings.TILE_SIZE, big = world.settings.BIG_TILE_SIZE;
        if (parts.length >= 5) {
            return new TiledBackground(new V2d(Integer.parseInt(parts[3]), Integer.parseInt(parts[4])), tile, big);
        }
        try (InputStream in = World.open("maps/" + parts[0] + "." + parts[1] + ".tileset")) {
            return TiledBackground.readTiledBackground(in, tile, big);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The 20 comma-separated values of a colour matrix (TextUtil.parseMatrix's form), or null.
     */
    private static float[] matrix(String text) {
        String[] values = text.trim().split(",");
        if (values.length != 20) {
            return null;
        }
        float[] matrix = new float[20];
        try {
            for (int i = 0; i < 20; i++) {
                matrix[i] = Float.parseFloat(values[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return matrix;
    }

    private void colors(Session session, String args) {
        if (moderator(session) == null) {
            return;
        }
        if (args.isBlank()) {
            session.send(new MMONetwork.PacketCommand("open colors"));
            return;
        }
        float[] matrix = matrix(args);
        if (matrix == null) {
            ChatHandler.tell(session, "A colour matrix has 20 comma-separated numbers.");
        } else {
            heroColors.put(session.account, matrix);
            ChatHandler.tell(session, "Your hero's colours are kept.");
        }
    }

    private WorldEntity named(String name) {
        return world.entities.stream().filter(e -> name.equals(e.label)).findFirst().orElse(null);
    }

    /**
     * "/recolor_name NAME" opens the editor; "/recolor_name AARRGGBB AARRGGBB NAME" sets the colours.
     */
    private void recolorName(Session session, String args) {
        if (moderator(session) == null) {
            return;
        }
        String[] parts = args.trim().split("\\s+", 3);
        boolean colors = parts.length == 3 && parts[0].matches("[0-9A-Fa-f]{8}") && parts[1].matches("[0-9A-Fa-f]{8}");
        WorldEntity entity = named(colors ? parts[2] : args.trim());
        if (entity == null) {
            ChatHandler.tell(session, "No one is called " + (colors ? parts[2] : args.trim()) + ".");
        } else if (colors) {
            labelColors.put(entity.uniqueId, new int[]{(int) Long.parseLong(parts[0], 16), (int) Long.parseLong(parts[1], 16)});
            sendLabelColor(entity, null);
            StandInServer.log(session.account.login + " colours the name " + entity.label + " " + parts[0] + " on " + parts[1]);
        } else {
            session.send(new MMONetwork.PacketCommand("open recolor_name " + entity.label));
        }
    }

    /**
     * "/recolor_item ID..." opens the editor on the known items; "/recolor_item ID MATRIX" gives
     * the item that MATRIX param, and every player its new definition.
     */
    private void recolorItem(Session session, String args) {
        if (moderator(session) == null) {
            return;
        }
        String[] parts = args.trim().split("\\s+");
        if (parts.length == 2 && parts[1].contains(",")) {
            float[] matrix = matrix(parts[1]);
            String line = world.items.get(parseInt(parts[0]));
            if (matrix == null || line == null) {
                ChatHandler.tell(session, "Write /recolor_item ID MATRIX with a known item and 20 numbers.");
            } else {
                String value = Arrays.stream(parts[1].split(",")).map(String::trim).collect(Collectors.joining(","));
                redefine(parseInt(parts[0]), withParam(line.split("\t", -1), MATRIX + ":" + value));
            }
            return;
        }
        List<String> ids = Arrays.stream(parts).filter(id -> world.items.containsKey(parseInt(id))).toList();
        if (ids.isEmpty()) {
            ChatHandler.tell(session, "No such item.");
        } else {
            session.send(new MMONetwork.PacketCommand("open recolor_item " + String.join(" ", ids)));
        }
    }

    /**
     * The item line's params (its fifth column) with param in place of one of the same name.
     */
    private static String[] withParam(String[] columns, String param) {
        String name = param.substring(0, param.indexOf(':') + 1);
        ArrayList<String> params = new ArrayList<>();
        for (String old : columns[4].split(" ")) {
            if (!old.isEmpty() && !old.startsWith(name)) {
                params.add(old);
            }
        }
        params.add(param);
        columns[4] = String.join(" ", params);
        return columns;
    }

    private void redefine(int id, String[] columns) {
        world.items.put(id, String.join("\t", columns));
        for (Session player : server.sessions()) {
            player.send(new MMONetwork.PacketItemDefinition(world.items.get(id)));
        }
    }

    private void translateItem(Session session, String args) {
        if (moderator(session) != null) {
            if (world.items.containsKey(parseInt(args.trim()))) {
                session.send(new MMONetwork.PacketCommand("translate item " + args.trim()));
            } else {
                ChatHandler.tell(session, "No such item.");
            }
        }
    }

    /**
     * The client reads "translate entity TYPE NAME [DESCRIPTION]" with '+' for spaces; an
     * untranslated type is called by its definition's name.
     */
    private void translateEntity(Session session, String args) {
        if (moderator(session) == null) {
            return;
        }
        int type = parseInt(args.trim());
        String[] definition = definitions().stream().filter(d -> parseInt(d[0]) == type).findFirst().orElse(null);
        if (definition == null || definition.length < 3) {
            ChatHandler.tell(session, "No such entity type.");
            return;
        }
        String[] texts = entityTexts.getOrDefault(type, new String[]{definition[2], ""});
        session.send(new MMONetwork.PacketCommand("translate entity " + type + " " + texts[0].replace(' ', '+')
                + (texts[1].isEmpty() ? "" : " " + texts[1].replace(' ', '+'))));
    }

    /**
     * Type 0 renames and describes an item (columns 3 and 5 of its line), type 1 an entity type.
     */
    private void translated(Connection c, MMONetwork.PacketTranslate p) {
        Session session = moderator(server.session(c));
        if (session == null || p.name == null || p.name.isBlank()) {
            return;
        }
        String name = p.name.replaceAll("\\s+", " ").trim();
        String description = p.description == null ? "" : p.description.trim();
        if (p.type == 0 && world.items.containsKey(p.id)) {
            String[] line = world.items.get(p.id).split("\t", -1);
            String[] columns = Arrays.copyOf(line, Math.max(6, line.length));
            columns[3] = name;
            columns[4] = columns[4] == null ? "" : columns[4];
            // the line's own form of a line break
            columns[5] = description.replace("\t", " ").replace("\n", "\\n");
            redefine(p.id, columns);
        } else if (p.type == 1) {
            entityTexts.put(p.id, new String[]{name, description.replaceAll("\\s+", " ")});
            ChatHandler.tell(session, "Entity " + p.id + " is now called " + name + ".");
        }
    }
}
