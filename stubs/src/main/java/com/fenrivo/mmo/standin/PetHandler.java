// Stand-in for the game server's pets, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pets and their skins. "/morph" opens the skin window with the skins the player has; "/morph
 * type" gives the player's pet that skin, and the first time brings the pet. A pet is an entity
 * of the world that follows its hero, a tile a step, onto other maps too. The info card of an
 * entity type (PacketGetInfoV2 with the type negated, as the skin window and the editor ask for
 * it) comes from standin/entity-info.txt.
 */
class PetHandler {
    /**
     * Pet entity types, as standin/entities-MODE.txt numbers them; a new player has all three.
     */
    static final int PUP = 10, SQUIRE = 11, PEDDLER = 12;

    private final StandInServer server;
    private final World world;
    /**
     * Entity type -> {name, categories, description}.
     */
    private final HashMap<Integer, String[]> info = new HashMap<>();
    private final HashMap<Account, ArrayList<Integer>> skins = new HashMap<>();
    final HashMap<Account, WorldEntity> pets = new HashMap<>();
    private final HashMap<WorldEntity, Long> nextStep = new HashMap<>();

    PetHandler(StandInServer server) throws IOException {
        this.server = server;
        this.world = server.world;
        for (String line : World.readLines("standin/entity-info.txt")) {
            String[] fields = line.split("\t", 4);
            info.put(Integer.parseInt(fields[0]), new String[]{fields[1], fields[2], fields[3]});
        }
        server.chat.chatCommand("morph", this::morph);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketGetInfoV2.class, this::info);
        server.everyTick(this::follow);
    }

    ArrayList<Integer> skins(Account account) {
        return skins.computeIfAbsent(account, a -> new ArrayList<>(List.of(PUP, SQUIRE, PEDDLER)));
    }

    private void morph(Session session, String args) {
        Account account = session.account;
        if (args.isBlank()) {
            session.send(new MMONetwork.PacketAvailableSkins(new ArrayList<>(skins(account))));
            return;
        }
        int type;
        try {
            type = Integer.parseInt(args.trim());
        } catch (NumberFormatException e) {
            type = -1;
        }
        if (!skins(account).contains(type)) {
            ChatHandler.tell(session, "You have no such pet skin.");
            return;
        }
        WorldEntity pet = pets.get(account);
        if (pet == null) {
            WorldEntity hero = account.hero;
            pet = new WorldEntity(world.newUniqueId(), type, null, hero.mapName, besideOf(hero));
            pet.owner = hero.uniqueId;
            pets.put(account, pet);
            world.entities.add(pet);
        }
        pet.type = type;
        // the client re-creates an entity it already has
        server.sendToMap(pet.mapName, pet.createPacket(), null);
    }

    /**
     * The first free tile around the hero, else the hero's own.
     */
    private V2d besideOf(WorldEntity hero) {
        World.GameMap map = world.map(hero.mapName);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                V2d tile = V2d.add(hero.position, new V2d(dx, dy));
                if (map.contains(tile) && world.entitiesAt(hero.mapName, tile).isEmpty()) {
                    return tile;
                }
            }
        }
        return new V2d(hero.position);
    }

    private void info(Connection c, MMONetwork.PacketGetInfoV2 p) {
        Session session = server.session(c);
        String[] fields = describe(-p.uniqueId);
        if (session != null && fields != null) {
            session.send(new MMONetwork.PacketEntityInfoV2(-p.uniqueId, fields[0], fields[2], fields[1]));
        }
    }

    /**
     * {name, categories, description} of a type, or null; a type without a line in
     * entity-info.txt is named by the spec of its definition line.
     */
    private String[] describe(int type) {
        if (info.containsKey(type)) {
            return info.get(type);
        }
        try {
            for (String definition : world.entityDefinitions()) {
                String[] tokens = definition.split(" ");
                if (tokens.length > 2 && tokens[0].equals(String.valueOf(type))) {
                    return new String[]{tokens[2].split("&")[0], "", ""};
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }

    /**
     * A pet a tile or more from its hero steps towards it; on another map it comes along.
     */
    private void follow() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<Account, WorldEntity>> i = pets.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Account, WorldEntity> entry = i.next();
            WorldEntity pet = entry.getValue();
            WorldEntity hero = entry.getKey().hero;
            if (!world.accounts.containsValue(entry.getKey())) {
                world.entities.remove(pet);
                server.sendToMap(pet.mapName, new MMONetwork.PacketRemoveEntityV2(pet.uniqueId), null);
                i.remove();
            } else if (!pet.mapName.equals(hero.mapName)) {
                server.sendToMap(pet.mapName, new MMONetwork.PacketRemoveEntityV2(pet.uniqueId), null);
                pet.mapName = hero.mapName;
                pet.position = besideOf(hero);
                server.sendToMap(pet.mapName, pet.createPacket(), null);
            } else if (now >= nextStep.getOrDefault(pet, 0L)) {
                int dx = hero.position.getX() - pet.position.getX();
                int dy = hero.position.getY() - pet.position.getY();
                if (Math.abs(dx) > 1 || Math.abs(dy) > 1) {
                    pet.position = V2d.add(pet.position, new V2d(Integer.signum(dx), Integer.signum(dy)));
                    // a diagonal step is longer, as the client animates it
                    nextStep.put(pet, now + (long) (WorldEntity.SPEED * Math.hypot(Integer.signum(dx), Integer.signum(dy))));
                    server.sendToMap(pet.mapName, new MMONetwork.PacketMoveEntityV2(pet.uniqueId, new V2d(pet.position)), null);
                } else if (nextStep.remove(pet) != null) {
                    server.sendToMap(pet.mapName, new MMONetwork.PacketStopEntityV2(pet.uniqueId), null);
                }
            }
        }
    }
}
