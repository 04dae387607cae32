// Stand-in for the game server's crafting, which is not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.common.CraftedItem;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Crafting from the recipes of standin/recipes.txt with the items of the backpack. The merchant's
 * context menu offers CRAFT, which opens the crafting tab ("open craft"). A recipe with a
 * positive chance makes its item from the others, one with a negative chance takes its item
 * apart into them; the items needed are used up either way, the made ones come with the chance.
 * Each try trains the crafting skill.
 */
class CraftHandler {
    static final int CRAFT_XP = 20;

    private final StandInServer server;
    /**
     * Category -> its recipes, in the order the client indexes them.
     */
    private final HashMap<Integer, ArrayList<CraftedItem>> recipes = new HashMap<>();
    private final HashMap<Account, Integer> categories = new HashMap<>();
    private final Random random = new Random();

    CraftHandler(StandInServer server) throws IOException {
        this.server = server;
        for (String line : World.readLines("standin/recipes.txt")) {
            String[] fields = line.split("\t");
            HashMap<Integer, Integer> elements = new HashMap<>();
            for (String element : fields[3].split(" ")) {
                String[] idCount = element.split(":");
                elements.put(Integer.parseInt(idCount[0]), Integer.parseInt(idCount[1]));
            }
            recipes.computeIfAbsent(Integer.parseInt(fields[0]), k -> new ArrayList<>())
                    .add(new CraftedItem(Integer.parseInt(fields[1]), elements, Integer.parseInt(fields[2])));
        }
        server.on(StandInServer.Port.GAME, MMONetwork.PacketOpenCraftV2.class, this::open);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketCraftItemV2.class, this::craft);
        server.contextCommand(Category.CRAFT, (session, target) -> target.type == World.MERCHANT,
                (session, target) -> session.send(new MMONetwork.PacketCommand("open craft")));
    }

    /**
     * The tab sends the category negated.
     */
    private void open(Connection c, MMONetwork.PacketOpenCraftV2 p) {
        Session session = server.session(c);
        if (session != null && p.uniqueId <= 0 && -p.uniqueId < server.world.settings.CRAFTING_CATEGORIES) {
            categories.put(session.account, -p.uniqueId);
            sendList(session);
        }
    }

    private ArrayList<CraftedItem> list(Account account) {
        return recipes.getOrDefault(categories.getOrDefault(account, 0), new ArrayList<>());
    }

    private void sendList(Session session) {
        session.send(new MMONetwork.PacketCraftList(new ArrayList<>(list(session.account)), new ArrayList<>(session.account.backpack)));
    }

    /**
     * The recipe is the one at variant in the category the player has open, if it still makes
     * itemId. The answer is the list again, with the backpack as it is now.
     */
    private void craft(Connection c, MMONetwork.PacketCraftItemV2 p) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        ArrayList<CraftedItem> list = list(session.account);
        if (p.variant >= 0 && p.variant < list.size() && list.get(p.variant).id == p.itemId) {
            String result = craft(session, list.get(p.variant));
            session.send(new MMONetwork.PacketNotification(result));
            server.items.changed(session);
        }
        sendList(session);
    }

    /**
     * Returns the notification key of the outcome.
     */
    private String craft(Session session, CraftedItem recipe) {
        Account account = session.account;
        Map<Integer, Integer> needs = recipe.chance >= 0 ? recipe.elements : Map.of(recipe.id, 1);
        Map<Integer, Integer> makes = recipe.chance >= 0 ? Map.of(recipe.id, 1) : recipe.elements;
        ArrayList<Integer> backpack = account.backpack;
        int used = 0;
        for (Map.Entry<Integer, Integer> need : needs.entrySet()) {
            if (Collections.frequency(backpack, need.getKey()) < need.getValue()) {
                return "craft_missing";
            }
            used += need.getValue();
        }
        int made = makes.values().stream().mapToInt(Integer::intValue).sum();
        if (backpack.size() - used + made > World.BACKPACK_CAPACITY) {
            return "BACKPACK_IS_FULL";
        }
        for (Map.Entry<Integer, Integer> need : needs.entrySet()) {
            for (int i = 0; i < need.getValue(); i++) {
                server.items.removeFromBackpack(session, backpack.indexOf(need.getKey()));
            }
        }
        server.skills.train(account, SkillsHandler.CRAFTING, CRAFT_XP);
        if (random.nextInt(1000) >= Math.abs(recipe.chance)) {
            return "craft_failed";
        }
        for (Map.Entry<Integer, Integer> make : makes.entrySet()) {
            for (int i = 0; i < make.getValue(); i++) {
                server.items.addToBackpack(session, -1, make.getKey());
            }
        }
        return "success";
    }
}
