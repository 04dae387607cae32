// Stand-in for the game server's skills and perks, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.perks.Perk;
import com.fenrivo.mmo.common.perks.PerkType;
import com.fenrivo.mmo.common.perks.PerksLoader;
import com.fenrivo.mmo.common.util.FilesManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Skill levels, perks and the active skills of the toolbox. The perk trees are the client's own
 * skills.list. An ACTIVE perk the player has learned and enabled is a skill in the toolbox, which
 * keys its buttons and cooldowns by perk id. A skill in use is active for ACTIVE_TIME, then cools
 * down for 3 s plus 2 s per level of the perk, and trains the skill of its perk's category.
 */
class SkillsHandler {
    /**
     * Skill ids, as the client's skill_N texts name them.
     */
    static final int SWORDSMANSHIP = 1, ARCHERY = 2, MAGIC = 3, CRAFTING = 4, MINING = 5, TRADING = 6;
    /**
     * The skill each perk category trains, in PERK_CATEGORIES order.
     */
    private static final List<Integer> CATEGORY_SKILLS = List.of(SWORDSMANSHIP, ARCHERY, MAGIC);
    static final int ACTIVE_TIME = 2000;
    static final int USE_XP = 10;

    private final StandInServer server;
    private final HashMap<Integer, Perk> perks;
    private final HashMap<Account, Progress> progress = new HashMap<>();

    /**
     * What a hero has learned. A new hero knows the roots of strength and intelligence, with
     * Spark in the toolbox, and has two perk points to spend. The attribute levels a perk needs
     * are the items area's, raised with level points.
     */
    static class Progress {
        final ArrayList<Integer> learned = new ArrayList<>(List.of(1, 7));
        final ArrayList<Integer> enabled = new ArrayList<>(List.of(7));
        int perkPoints = 2;
        final HashMap<Integer, SkillLevel> skills = new HashMap<>();
        int active = -1;
        long activeUntil;
        /**
         * Perk id -> when its cooldown ends (ms).
         */
        final HashMap<Integer, Long> cooldowns = new HashMap<>();

        Progress() {
            for (int skill = SWORDSMANSHIP; skill <= TRADING; skill++) {
                skills.put(skill, new SkillLevel(1, 0));
            }
        }
    }

    SkillsHandler(StandInServer server) {
        this.server = server;
        perks = PerksLoader.loadSkills(new FilesManager() {
            @Override
            public void init(String gamePackage) {
            }

            @Override
            public String readSetting(String key, String def) {
                return def;
            }

            @Override
            public void saveSetting(String key, String value) {
            }

            @Override
            public InputStream openAssetsInputStream(String path) throws IOException {
                return World.open(path);
            }

            @Override
            public String[] dirList(String dir) {
                return new String[0];
            }
        }, "en", readSkillsList());
        server.on(StandInServer.Port.GAME, MMONetwork.PacketGetSkills.class, (c, p) -> ifLogged(c, this::sendSkills));
        server.on(StandInServer.Port.GAME, MMONetwork.PacketPerks.class, (c, p) -> ifLogged(c, this::sendPerks));
        server.on(StandInServer.Port.GAME, MMONetwork.PacketLearnPerk.class, this::learn);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketEnablePerk.class, this::enable);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketUseSkill.class, this::use);
        server.onEnter(this::sendToolbox);
        server.everyTick(this::tick);
    }

    private static String readSkillsList() {
        try (InputStream in = World.open("skills.list")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Progress progress(Account account) {
        return progress.computeIfAbsent(account, a -> new Progress());
    }

    private void ifLogged(Connection c, Consumer<Session> answer) {
        Session session = server.session(c);
        if (session != null) {
            answer.accept(session);
        }
    }

    /**
     * Adds xp to a skill; each level needs 100 xp more than the one before.
     */
    void train(Account account, int skill, int xp) {
        SkillLevel current = progress(account).skills.get(skill);
        int level = current.getLevel();
        int gathered = current.getXp() + xp;
        while (gathered >= nextLevelXp(level)) {
            gathered -= nextLevelXp(level);
            level++;
        }
        progress(account).skills.put(skill, new SkillLevel(level, gathered));
    }

    private static int nextLevelXp(int level) {
        return 100 * level;
    }

    private void sendSkills(Session session) {
        HashMap<Integer, SkillLevel> skills = new HashMap<>(progress(session.account).skills);
        HashMap<Integer, Integer> next = new HashMap<>();
        for (Map.Entry<Integer, SkillLevel> skill : skills.entrySet()) {
            next.put(skill.getKey(), nextLevelXp(skill.getValue().getLevel()));
        }
        session.send(new MMONetwork.PacketSkillsLevels(skills, next));
    }

    /**
     * The attributes first: the perks tab draws its tree once it has both.
     */
    private void sendPerks(Session session) {
        Progress p = progress(session.account);
        session.send(new MMONetwork.PacketPlayerAttributes(new ArrayList<>(attributes(session.account))));
        session.send(new MMONetwork.PacketPerks(new ArrayList<>(p.learned), p.perkPoints, new ArrayList<>(p.enabled)));
    }

    /**
     * A perk is learned for a point when it is implemented, its parents are learned and the
     * attribute of its category has its level. The answer is the perks as they are, so a refused
     * perk the client showed as learned goes back.
     */
    private void learn(Connection c, MMONetwork.PacketLearnPerk packet) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        Progress p = progress(session.account);
        Perk perk = perks.get(packet.perkId);
        if (perk != null && perk.isImplemented() && !p.learned.contains(perk.getId()) && p.perkPoints > 0
                && (perk.getParentIds().get(0) == -1 || p.learned.containsAll(perk.getParentIds()))
                && attribute(session.account, perk) >= perk.getLevel()) {
            p.learned.add(perk.getId());
            p.perkPoints--;
        }
        sendPerks(session);
    }

    /**
     * Attribute levels in PERK_CATEGORIES order.
     */
    private ArrayList<Integer> attributes(Account account) {
        return server.items.hero(account).attributes;
    }

    private int attribute(Account account, Perk perk) {
        int index = server.world.settings.PERK_CATEGORIES.indexOf(perk.getCategory());
        return index < 0 ? 0 : attributes(account).get(index);
    }

    /**
     * Shows or hides a learned active perk in the toolbox.
     */
    private void enable(Connection c, MMONetwork.PacketEnablePerk packet) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        Progress p = progress(session.account);
        Perk perk = perks.get(packet.perkId);
        if (perk != null && perk.getType() == PerkType.ACTIVE && p.learned.contains(perk.getId())) {
            if (!p.enabled.remove(perk.getId())) {
                p.enabled.add(perk.getId());
            }
            sendToolbox(session);
        }
        sendPerks(session);
    }

    /**
     * The skills of the toolbox: learned, implemented ACTIVE perks that are enabled.
     */
    private ArrayList<Integer> availableSkills(Account account) {
        Progress p = progress(account);
        ArrayList<Integer> skills = new ArrayList<>();
        for (int id : p.enabled) {
            Perk perk = perks.get(id);
            if (perk != null && perk.isImplemented() && perk.getType() == PerkType.ACTIVE && p.learned.contains(id)) {
                skills.add(id);
            }
        }
        return skills;
    }

    /**
     * A new skill list leaves the toolbox locked: it unlocks unless a skill is in use, and the
     * cooldowns still running are shaded again.
     */
    private void sendToolbox(Session session) {
        Progress p = progress(session.account);
        session.send(new MMONetwork.PacketAvailableSkills(availableSkills(session.account)));
        session.send(p.active != -1 ? new MMONetwork.PacketUseSkill(p.active) : new MMONetwork.PacketSkillsReady());
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, Long> cooldown : p.cooldowns.entrySet()) {
            if (cooldown.getValue() > now) {
                session.send(new MMONetwork.PacketPerkCooldown(cooldown.getKey(), (int) ((cooldown.getValue() - now + 999) / 1000)));
            }
        }
    }

    /**
     * The toolbox locks itself when it sends, so a refusal unlocks it again with a reason.
     */
    private void use(Connection c, MMONetwork.PacketUseSkill packet) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        Progress p = progress(session.account);
        long now = System.currentTimeMillis();
        String refused = null;
        if (!availableSkills(session.account).contains(packet.skillId)) {
            refused = "not_implemented";
        } else if (p.active != -1) {
            refused = "skill_active";
        } else if (p.cooldowns.getOrDefault(packet.skillId, 0L) > now) {
            refused = "wait";
        }
        if (refused != null) {
            session.send(new MMONetwork.PacketNotification(refused));
            session.send(p.active != -1 ? new MMONetwork.PacketUseSkill(p.active) : new MMONetwork.PacketSkillsReady());
            return;
        }
        p.active = packet.skillId;
        p.activeUntil = now + ACTIVE_TIME;
        Perk perk = perks.get(packet.skillId);
        train(session.account, CATEGORY_SKILLS.get(server.world.settings.PERK_CATEGORIES.indexOf(perk.getCategory())), USE_XP);
        session.send(new MMONetwork.PacketUseSkill(packet.skillId));
    }

    private static int cooldown(Perk perk) {
        return 3 + 2 * perk.getLevel();
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (Session session : server.sessions()) {
            Progress p = progress.get(session.account);
            if (p != null && p.active != -1 && now >= p.activeUntil) {
                int skill = p.active;
                int time = cooldown(perks.get(skill));
                p.active = -1;
                p.cooldowns.put(skill, now + time * 1000L);
                session.send(new MMONetwork.PacketPerkCooldown(skill, time));
                session.send(new MMONetwork.PacketSkillsReady());
            }
        }
    }
}
