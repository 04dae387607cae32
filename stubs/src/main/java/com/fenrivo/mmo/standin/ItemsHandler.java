// Stand-in for the game server's item jobs, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.WeaponType;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * A hero's items: the backpack (Account.backpack), the worn items (Account.worn), the gold
 * (Account.gold), the loot lying at its feet (the client's gravepack), the toolbox (the usable
 * items and spells of the backpack), spells cast with mana, the weapon swap and the level points.
 * PacketItemAction goes by its ItemAction to the handlers added with itemAction, which other areas
 * add to.
 */
public class ItemsHandler {
    /**
     * The worn slot of weapons, their PLAYER_SLOT.
     */
    static final int WEAPON_SLOT = 0;
    static final int LEVEL_POINTS_A_LEVEL = 3;
    static final int XP_A_LEVEL = 100;
    /**
     * Mana without intelligence, and what each point of it adds.
     */
    static final int BASE_MANA = 20, MANA_A_POINT = 10;
    /**
     * Mana comes back one point each this many ms.
     */
    static final int MANA_TIME = 500;
    /**
     * What a new hero finds lying at its feet: a healing potion, a bow and a spell.
     */
    static final List<Integer> FIRST_LOOT = List.of(3, 31, 32);

    private final StandInServer server;
    private final World world;
    private final EnumMap<ItemAction, ArrayList<BiPredicate<Session, MMONetwork.PacketItemAction>>> actions = new EnumMap<>(ItemAction.class);
    private final HashMap<Account, Hero> heroes = new HashMap<>();

    /**
     * What a hero has besides the backpack, worn items and gold of its account.
     */
    static class Hero {
        final ArrayList<Loot> loot = new ArrayList<>();
        /**
         * In PERK_CATEGORIES order.
         */
        final ArrayList<Integer> attributes = new ArrayList<>();
        int levelPoints;
        int mana;
        long nextMana;
        /**
         * The spell being cast, or -1.
         */
        int casting = -1;
    }

    /**
     * An item on the ground of a map until a time (ms), as long as the client shows it.
     */
    record Loot(int itemId, String mapName, long until) {
    }

    ItemsHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        server.on(StandInServer.Port.GAME, MMONetwork.PacketItemAction.class, this::itemAction);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketCheckItem.class, this::check);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketClearGravepack.class, this::clearLoot);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketStartCastSpell.class, this::startCast);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketEndCastSpell.class, this::endCast);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketSwapWeapon.class, this::swapWeapon);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketAddLevelPoints.class, this::addLevelPoints);
        server.request(RequestType.GET_BACKPACK_AND_CHARACTER, this::sendBackpack);
        server.onEnter(this::enter);
        server.everyTick(this::tick);
        itemAction(ItemAction.USE, this::use);
        itemAction(ItemAction.WEAR, this::wear);
        itemAction(ItemAction.TAKE, this::take);
    }

    /**
     * Adds what answers PacketItemAction of an action. The handler returns true when it answered;
     * otherwise the one added before it for the action is asked.
     */
    public void itemAction(ItemAction action, BiPredicate<Session, MMONetwork.PacketItemAction> handler) {
        actions.computeIfAbsent(action, a -> new ArrayList<>()).add(handler);
    }

    private void itemAction(Connection c, MMONetwork.PacketItemAction p) {
        Session session = server.session(c);
        ItemAction[] all = ItemAction.values();
        if (session == null || p.actionId < 0 || p.actionId >= all.length) {
            return;
        }
        List<BiPredicate<Session, MMONetwork.PacketItemAction>> handlers = actions.getOrDefault(all[p.actionId], new ArrayList<>());
        for (int i = handlers.size() - 1; i >= 0; i--) {
            if (handlers.get(i).test(session, p)) {
                return;
            }
        }
    }

    Hero hero(Account account) {
        return heroes.computeIfAbsent(account, a -> {
            Hero hero = new Hero();
            for (int i = 0; i < world.settings.PERK_CATEGORIES.size(); i++) {
                hero.attributes.add(1);
            }
            hero.levelPoints = LEVEL_POINTS_A_LEVEL * a.level;
            hero.mana = maxMana(hero);
            long until = System.currentTimeMillis() + world.settings.DROP_ITEM_TIME;
            for (int item : FIRST_LOOT) {
                hero.loot.add(new Loot(item, a.hero.mapName, until));
            }
            return hero;
        });
    }

    int maxMana(Hero hero) {
        int intelligence = world.settings.PERK_CATEGORIES.indexOf("intelligence");
        return BASE_MANA + (intelligence < 0 ? 0 : MANA_A_POINT * hero.attributes.get(intelligence));
    }

    /**
     * The value of a param in an item's definition line, or null.
     */
    String param(int itemId, String name) {
        String line = world.items.get(itemId);
        String[] parts = line == null ? new String[0] : line.split("\t");
        if (parts.length > 4) {
            for (String pair : parts[4].split(" ")) {
                if (pair.startsWith(name + ":")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    int intParam(int itemId, String name, int otherwise) {
        String value = param(itemId, name);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    /**
     * Usable items and spells stand in the toolbox too.
     */
    boolean inToolbox(int itemId) {
        return param(itemId, "CAN_USE") != null || "true".equals(param(itemId, "SPELL"));
    }

    boolean isWeapon(int itemId) {
        return intParam(itemId, "PLAYER_SLOT", -1) == WEAPON_SLOT;
    }

    /**
     * The backpack index the client meant: the index it sent if the item is there, else the item's
     * first place, -1 when it has none.
     */
    static int index(ArrayList<Integer> backpack, int itemId, int itemIdx) {
        return itemIdx >= 0 && itemIdx < backpack.size() && backpack.get(itemIdx) == itemId ? itemIdx : backpack.indexOf(itemId);
    }

    /**
     * Puts an item in the backpack at an index (-1: at the end), and in the toolbox if it belongs
     * there.
     */
    public void addToBackpack(Session session, int index, int itemId) {
        ArrayList<Integer> backpack = session.account.backpack;
        backpack.add(index < 0 ? backpack.size() : index, itemId);
        if (inToolbox(itemId)) {
            session.send(new MMONetwork.PacketAddToolboxItem(itemId));
        }
    }

    public int removeFromBackpack(Session session, int index) {
        int itemId = session.account.backpack.remove(index);
        if (inToolbox(itemId)) {
            session.send(new MMONetwork.PacketRemoveToolboxItem(itemId));
        }
        return itemId;
    }

    /**
     * Tells the client the weapons and the backpack after a change.
     */
    public void changed(Session session) {
        sendWeapons(session);
        sendBackpack(session);
    }

    /**
     * The weapon in hand and, for the MMORTS interface (the only one with a swap button), the
     * first weapon of the backpack as the one to swap to.
     */
    void sendWeapons(Session session) {
        Account account = session.account;
        session.send(new MMONetwork.PacketCurrentWeapon(account.worn.get(WEAPON_SLOT)));
        if (!mmorts()) {
            return;
        }
        int second = account.backpack.stream().filter(this::isWeapon).findFirst().orElse(-1);
        session.send(new MMONetwork.PacketSecondWeapon(second));
    }

    public void sendBackpack(Session session) {
        Account account = session.account;
        Hero hero = hero(account);
        int weapon = account.worn.get(WEAPON_SLOT);
        WeaponType weaponType = weapon != -1 && param(weapon, "AMMO_TYPE") != null ? WeaponType.RANGED : WeaponType.MELEE;
        session.send(new MMONetwork.PacketBackpackItemsV3(new ArrayList<>(account.backpack), new ArrayList<>(account.worn),
                account.gold, account.level, weaponType, account.hero.life, WorldEntity.MAX_LIFE, 0, XP_A_LEVEL * account.level,
                hero.levelPoints, new ArrayList<>(hero.attributes)));
        if (mmorts()) {
            // the MMORTS backpack reads the same state from its own packets: the six equipment
            // slots, stats [0] level, [1] life, [2] max life, [3] xp, [4] next level xp, [5] level
            // points, and for each ATTRIBUTES_NAMES the value the stand-in plays by (times in ms)
            session.send(new MMONetwork.PacketRefreshBackpackItemsV2(new ArrayList<>(account.backpack), account.gold));
            session.send(new MMONetwork.PacketPlayerItems(new ArrayList<>(account.worn.subList(0, 6))));
            session.send(new MMONetwork.PacketPlayerAttributes(new ArrayList<>(hero.attributes)));
            session.send(new MMONetwork.PacketPlayerStats(new ArrayList<>(List.of(account.level, account.hero.life,
                    WorldEntity.MAX_LIFE, 0, XP_A_LEVEL * account.level, hero.levelPoints))));
            ArrayList<Integer> parameters = new ArrayList<>();
            for (String name : world.settings.ATTRIBUTES_NAMES) {
                parameters.add(switch (name) {
                    case "damage" -> CombatHandler.DAMAGE;
                    case "attack_speed" -> (int) CombatHandler.ATTACK_COOLDOWN;
                    case "move_speed" -> WorldEntity.SPEED;
                    default -> 0;
                });
            }
            session.send(new MMONetwork.PacketPlayerParameters(parameters));
        }
    }

    /**
     * Whether the stand-in plays the MMORTS interface, whose backpack and swap button read their
     * own packets.
     */
    boolean mmorts() {
        try {
            return GAME.MMORTS.name().equals(world.mode());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void enter(Session session) {
        Account account = session.account;
        Hero hero = hero(account);
        sendWeapons(session);
        for (int itemId : account.backpack) {
            if (inToolbox(itemId)) {
                session.send(new MMONetwork.PacketAddToolboxItem(itemId));
            }
        }
        session.send(new MMONetwork.PacketChangedMaxMana(maxMana(hero)));
        session.send(new MMONetwork.PacketChangedMana(hero.mana));
        ArrayList<Integer> loot = new ArrayList<>();
        for (Loot item : hero.loot) {
            if (item.mapName.equals(account.hero.mapName)) {
                loot.add(item.itemId);
            }
        }
        if (!loot.isEmpty()) {
            session.send(new MMONetwork.PacketDropItems(loot));
        }
    }

    /**
     * What the client's item window reads: whether the item suits the hero (the stand-in has no
     * classes: every item it owns does), whether the hero has its level, and whether it may be
     * dropped or held with both hands (any item it owns).
     */
    private void check(Connection c, MMONetwork.PacketCheckItem p) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        Account account = session.account;
        boolean owned = account.backpack.contains(p.itemId) || account.worn.contains(p.itemId);
        boolean level = intParam(p.itemId, "LEVEL", 0) <= account.level;
        session.send(new MMONetwork.PacketItemValid(p.itemId, new ArrayList<>(List.of(owned, level, owned))));
    }

    /**
     * Eats or drinks a usable item of the backpack, which heals by its HEAL (1 without).
     */
    private boolean use(Session session, MMONetwork.PacketItemAction p) {
        int index = index(session.account.backpack, p.itemId, p.itemIdx);
        if (index >= 0 && param(p.itemId, "CAN_USE") != null) {
            removeFromBackpack(session, index);
            heal(session, intParam(p.itemId, "HEAL", 1));
            changed(session);
        }
        return true;
    }

    private void heal(Session session, int life) {
        WorldEntity hero = session.account.hero;
        int healed = Math.min(WorldEntity.MAX_LIFE, hero.life + life);
        if (healed != hero.life) {
            hero.life = healed;
            server.sendToMap(hero.mapName, new MMONetwork.PacketChangeLifeV2(hero.uniqueId, healed), null);
        }
    }

    /**
     * A positive count puts a backpack item on, in place of what its slot held; otherwise the worn
     * item goes back to the backpack if there is room.
     */
    private boolean wear(Session session, MMONetwork.PacketItemAction p) {
        Account account = session.account;
        int slot = intParam(p.itemId, "PLAYER_SLOT", -1);
        if (slot < 0 || slot >= account.worn.size()) {
            return true;
        }
        if (p.count > 0) {
            int index = index(account.backpack, p.itemId, p.itemIdx);
            if (index >= 0 && intParam(p.itemId, "LEVEL", 0) <= account.level) {
                removeFromBackpack(session, index);
                int old = account.worn.set(slot, p.itemId);
                if (old != -1) {
                    addToBackpack(session, index, old);
                }
            }
        } else if (account.worn.get(slot) == p.itemId) {
            if (account.backpack.size() < World.BACKPACK_CAPACITY) {
                account.worn.set(slot, -1);
                addToBackpack(session, -1, p.itemId);
            } else {
                session.send(new MMONetwork.PacketNotification("BACKPACK_IS_FULL"));
            }
        }
        changed(session);
        return true;
    }

    /**
     * A negative count drops a backpack item at the hero's feet; a positive one picks an item of
     * the loot up. With a full backpack the item stays on the ground: it goes back to the
     * gravepack, which the client emptied of it, and the backpack opens to make room.
     */
    private boolean take(Session session, MMONetwork.PacketItemAction p) {
        Account account = session.account;
        Hero hero = hero(account);
        long until = System.currentTimeMillis() + world.settings.DROP_ITEM_TIME;
        if (p.count < 0) {
            int index = index(account.backpack, p.itemId, p.itemIdx);
            if (index >= 0) {
                removeFromBackpack(session, index);
                hero.loot.add(new Loot(p.itemId, account.hero.mapName, until));
            }
            changed(session);
            return true;
        }
        Loot found = hero.loot.stream().filter(l -> l.itemId == p.itemId && l.mapName.equals(account.hero.mapName)).findFirst().orElse(null);
        if (found == null) {
            return true;
        }
        hero.loot.remove(found);
        if (account.backpack.size() < World.BACKPACK_CAPACITY) {
            addToBackpack(session, -1, p.itemId);
            changed(session);
        } else {
            hero.loot.add(new Loot(p.itemId, found.mapName, until));
            session.send(new MMONetwork.PacketNotification("BACKPACK_IS_FULL"));
            session.send(new MMONetwork.PacketDropItems(new ArrayList<>(List.of(p.itemId))));
            session.send(new MMONetwork.PacketCommand("open inventory"));
        }
        return true;
    }

    private void clearLoot(Connection c, MMONetwork.PacketClearGravepack p) {
        Session session = server.session(c);
        if (session != null) {
            hero(session.account).loot.removeIf(l -> l.mapName.equals(session.account.hero.mapName));
        }
    }

    /**
     * A spell of the backpack; the players of the map see the hero cast it.
     */
    private void startCast(Connection c, MMONetwork.PacketStartCastSpell p) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        Hero hero = hero(session.account);
        if (hero.casting == -1 && session.account.backpack.contains(p.spellId) && "true".equals(param(p.spellId, "SPELL"))) {
            hero.casting = p.spellId;
            // the caster's own echo: the MMORTS HUD shows it as a green dot until the end's echo
            session.send(new MMONetwork.PacketStartCastSpell(p.spellId));
            WorldEntity entity = session.account.hero;
            server.sendToMap(entity.mapName, new MMONetwork.PacketCastingSpellV2(entity.uniqueId), null);
        }
    }

    /**
     * Releasing the spell's button casts it for its MANA and heals by its HEAL; any other end
     * (-1 when the client stops casting) cancels it.
     */
    private void endCast(Connection c, MMONetwork.PacketEndCastSpell p) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        Hero hero = hero(session.account);
        int spell = hero.casting;
        if (spell == -1) {
            return;
        }
        hero.casting = -1;
        session.send(new MMONetwork.PacketEndCastSpell(p.spellId));
        WorldEntity entity = session.account.hero;
        server.sendToMap(entity.mapName, new MMONetwork.PacketStopCastingSpell(entity.uniqueId), null);
        if (p.spellId != spell) {
            return;
        }
        int cost = intParam(spell, "MANA", 0);
        if (hero.mana < cost) {
            session.send(new MMONetwork.PacketNotification("NOT_ENOUGH_MANA"));
            return;
        }
        hero.mana -= cost;
        session.send(new MMONetwork.PacketChangedMana(hero.mana));
        heal(session, intParam(spell, "HEAL", 0));
    }

    /**
     * The first weapon of the backpack goes in hand, and the one in hand takes its place.
     */
    private void swapWeapon(Connection c, MMONetwork.PacketSwapWeapon p) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        Account account = session.account;
        for (int index = 0; index < account.backpack.size(); index++) {
            int weapon = account.backpack.get(index);
            if (isWeapon(weapon) && intParam(weapon, "LEVEL", 0) <= account.level) {
                removeFromBackpack(session, index);
                int old = account.worn.set(WEAPON_SLOT, weapon);
                if (old != -1) {
                    addToBackpack(session, index, old);
                }
                changed(session);
                return;
            }
        }
    }

    /**
     * Spends free level points on an attribute (an index of PERK_CATEGORIES); intelligence raises
     * the mana.
     */
    private void addLevelPoints(Connection c, MMONetwork.PacketAddLevelPoints p) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        Hero hero = hero(session.account);
        if (p.type >= 0 && p.type < hero.attributes.size() && p.points > 0 && p.points <= hero.levelPoints) {
            int maxMana = maxMana(hero);
            hero.attributes.set(p.type, hero.attributes.get(p.type) + p.points);
            hero.levelPoints -= p.points;
            if (maxMana(hero) != maxMana) {
                session.send(new MMONetwork.PacketChangedMaxMana(maxMana(hero)));
            }
        }
        sendBackpack(session);
    }

    /**
     * Mana comes back, and loot no longer shown is gone.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        for (Session session : server.sessions()) {
            Hero hero = hero(session.account);
            if (hero.mana >= maxMana(hero)) {
                hero.nextMana = now + MANA_TIME;
            } else if (now >= hero.nextMana) {
                hero.mana++;
                hero.nextMana = now + MANA_TIME;
                session.send(new MMONetwork.PacketChangedMana(hero.mana));
            }
        }
        for (Hero hero : heroes.values()) {
            hero.loot.removeIf(l -> l.until < now);
        }
    }
}
