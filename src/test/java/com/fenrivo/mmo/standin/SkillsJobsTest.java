package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.ProgressBar;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static com.fenrivo.mmo.standin.StandIn.all;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.standin.StandIn.play;
import static com.fenrivo.mmo.standin.StandIn.hud;
import static com.fenrivo.mmo.standin.StandIn.popup;
import static com.fenrivo.mmo.standin.StandIn.tap;
import static com.fenrivo.mmo.standin.StandIn.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 50-54 (skills, perks, crafting, pet skins) against the stand-in, from the controls the
 * player touches: the toolbox, the tabs of the MMO back window, the Omega perks tab, the
 * merchant's context menu, the chat and the pet skin window. Perk ids are those of skills.list,
 * items and recipes those of standin/items.txt and standin/recipes.txt.
 */
class SkillsJobsTest {
    private static final int SPARK = 7, CHARGE = 2, QUICK_FEET = 4, DOUBLE_SHOT = 5, EVASION = 6, TOUGH_SKIN = 1;
    private static final int CAP = 2, PELT = 5, SHIELD = 6;
    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
    }

    private static Account hero(String login, Integer... backpack) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            account.backpack.clear();
            account.backpack.addAll(List.of(backpack));
            return account;
        });
    }

    private static Playable find(Playable root, Predicate<Playable> match) {
        List<Playable> found = all(root, match);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Predicate<Playable> frame(Pack pack, int frame) {
        return p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == pack && p.getSpriteModel().getTextureInfo().getPosition() == frame;
    }

    private static Button button(Playable root, Pack pack, int frame) {
        return (Button) find(root, frame(pack, frame).and(p -> p instanceof Button));
    }

    /**
     * A tab button of a back window, known by the icon it carries.
     */
    private static Button tab(StandIn.Game game, Pack icons, int icon) {
        return (Button) find(window(game), p -> p instanceof Button && !p.getContainedPlayables().isEmpty()
                && frame(icons, icon).test(p.getContainedPlayables().get(0)));
    }

    /**
     * The toolbox button of a skill, whose icon is frame skill+2 of the skills sheet.
     */
    private static CountButton skill(StandIn.Game game, int skill) {
        return (CountButton) find(hud(game), p -> p instanceof CountButton && !p.getContainedPlayables().isEmpty()
                && frame(CommonPack.SKILLS, skill + 2).test(p.getContainedPlayables().get(0)));
    }

    private static boolean hasText(Playable root, String text) {
        return find(root, p -> p instanceof TextLabel l && text.equals(l.getText())) != null;
    }

    /**
     * "have/need" of the chosen recipe's first input.
     */
    private static String input(StandIn.Game game) {
        Playable label = find(window(game), p -> p instanceof TextLabel l && "/".equals(l.getText()) && l.getContainedPlayables().size() == 2);
        return label == null ? null : ((TextLabel) label.getContainedPlayables().get(0)).getText() + "/"
                + ((TextLabel) label.getContainedPlayables().get(1)).getText();
    }

    private static void chat(StandIn.Game game, String line) {
        game.typed.add(line);
        button(hud(game), CommonPack.MAIN_BUTTONS, 1).trigger();
    }

    @Test
    void anActiveSkillIsUsedFromTheToolboxThenCoolsDown() throws Exception {
        StandIn.Game game = play(hero("caster"));
        game.runUntil(() -> skill(game, SPARK) != null && frame(CommonPack.UI_CONTROLLS, 10).test(skill(game, SPARK)));
        skill(game, SPARK).trigger();
        // drawn as active until the server ends it, then shaded while it cools down
        game.runUntil(() -> frame(CommonPack.SKILLS, 0).test(skill(game, SPARK)));
        game.runUntil(() -> frame(CommonPack.UI_CONTROLLS, 10).test(skill(game, SPARK))
                && find(skill(game, SPARK), frame(CommonPack.UI_CONTROLLS, RpgCategory.COOLDOWN_SHADOW)) != null);
        // used again while it cools down: refused, and the toolbox is ready again at once
        skill(game, SPARK).trigger();
        game.runUntil(() -> game.notes.contains("wait") && frame(CommonPack.UI_CONTROLLS, 10).test(skill(game, SPARK)));
        game.scenario.release();
    }

    @Test
    void theSkillsTabShowsTheLevelsAndTheXpASkillUseGave() throws Exception {
        Account account = hero("trainee");
        locked(() -> {
            server.skills.train(account, SkillsHandler.MINING, 250);
            return null;
        });
        StandIn.Game game = play(account);
        game.runUntil(() -> skill(game, SPARK) != null && frame(CommonPack.UI_CONTROLLS, 10).test(skill(game, SPARK)));
        skill(game, SPARK).trigger();
        game.runUntil(() -> frame(CommonPack.SKILLS, 0).test(skill(game, SPARK)));
        button(hud(game), CommonPack.MAIN_BUTTONS, 0).trigger();
        tab(game, CommonPack.TAB_ICONS, 3).trigger();
        // Spark trains magic; 250 xp of mining are level 2 and 150 of its 200
        game.runUntil(() -> all(window(game), p -> p instanceof ProgressBar).size() == 6);
        assertTrue(hasText(window(game), SkillsHandler.USE_XP + "/100"));
        assertTrue(hasText(window(game), "150/200"));
        assertEquals(4, all(window(game), p -> p instanceof TextLabel l && "0/100".equals(l.getText())).size());
        game.scenario.release();
    }

    @Test
    void omegaPerksAreLearnedWithPointsAndShownOrHiddenInTheToolbox() throws Exception {
        Account account = hero("percival");
        GS.gameType = GAME.OMEGA;
        try {
            StandIn.Game game = play(account);
            game.runUntil(() -> skill(game, SPARK) != null);
            button(game.ctx.getLayerManager().getAlwaysLayer(), CommonPack.MAIN_BUTTONS, 0).trigger();
            tab(game, OmegaPack.TAB_ICONS, 10).trigger();
            game.runUntil(() -> hasText(window(game), "points: 2"));
            button(window(game), OmegaPack.PERK_CATEGORIES, 1).trigger();
            button(window(game), CommonPack.SKILLS, QUICK_FEET).trigger();
            ((Button) find(popup(game), p -> p instanceof TextButton)).trigger();
            game.runUntil(() -> hasText(window(game), "points: 1") && button(window(game), CommonPack.SKILLS_ACTIVE, QUICK_FEET) != null);
            assertEquals(List.of(TOUGH_SKIN, SPARK, QUICK_FEET), locked(() -> List.copyOf(server.skills.progress(account).learned)));
            // Double shot needs agility 3: no learn button
            button(window(game), CommonPack.SKILLS, DOUBLE_SHOT).trigger();
            assertNull(find(popup(game), p -> p instanceof TextButton));
            popup(game).clear();

            button(window(game), OmegaPack.PERK_CATEGORIES, 2).trigger();
            button(window(game), CommonPack.SKILLS_ACTIVE, SPARK).trigger();
            button(popup(game), CommonPack.UI_ICONS, 0).trigger();
            game.runUntil(() -> skill(game, SPARK) == null);
            button(popup(game), CommonPack.UI_ICONS, 2).trigger();
            game.runUntil(() -> skill(game, SPARK) != null);
            game.scenario.release();
        } finally {
            GS.gameType = GAME.MMO;
        }
    }

    @Test
    void theServerKeepsThePerkAndSkillRules() throws Exception {
        Account account = hero("rulebook");
        StandIn.Game game = play(account);
        game.runUntil(() -> skill(game, SPARK) != null);
        // too low an attribute, not implemented, a parent missing, passive in the toolbox
        for (Object refused : List.of(new MMONetwork.PacketLearnPerk(CHARGE), new MMONetwork.PacketLearnPerk(EVASION),
                new MMONetwork.PacketLearnPerk(DOUBLE_SHOT), new MMONetwork.PacketEnablePerk(TOUGH_SKIN))) {
            game.scenario.sendPacket(refused);
        }
        // a skill not in the toolbox
        game.scenario.sendPacket(new MMONetwork.PacketUseSkill(CHARGE));
        game.runUntil(() -> game.notes.contains("not_implemented"));
        SkillsHandler.Progress progress = locked(() -> server.skills.progress(account));
        assertEquals(List.of(TOUGH_SKIN, SPARK), locked(() -> List.copyOf(progress.learned)));
        assertEquals(List.of(SPARK), locked(() -> List.copyOf(progress.enabled)));
        assertEquals(2, (int) locked(() -> progress.perkPoints));
        // with strength 3 Charge is learned; without points nothing more is
        locked(() -> server.items.hero(account).attributes.set(0, 3));
        game.scenario.sendPacket(new MMONetwork.PacketLearnPerk(CHARGE));
        game.scenario.sendPacket(new MMONetwork.PacketLearnPerk(QUICK_FEET));
        game.scenario.sendPacket(new MMONetwork.PacketLearnPerk(8));
        game.scenario.sendPacket(new MMONetwork.PacketUseSkill(CHARGE));
        game.runUntil(() -> game.notes.stream().filter("not_implemented"::equals).count() == 2);
        assertEquals(List.of(TOUGH_SKIN, SPARK, CHARGE, QUICK_FEET), locked(() -> List.copyOf(progress.learned)));
        assertEquals(0, (int) locked(() -> progress.perkPoints));
        game.scenario.release();
    }

    @Test
    void theMerchantOpensCraftingWhereAnItemIsTakenApartAndAnotherMade() throws Exception {
        Account account = hero("smith", CAP);
        StandIn.Game game = play(account);
        WorldEntity merchant = locked(() -> server.world.entities.stream().filter(e -> e.type == World.MERCHANT).findFirst().get());
        EntityView view = (EntityView) find(game.ctx.getLayerManager().getUnitsLayer(),
                p -> p instanceof EntityView e && e.getUniqueId() == merchant.uniqueId);
        game.scenario.getContextMenu(view);
        Predicate<Playable> craft = frame(CommonPack.CONTEXT_BUTTONS, Category.CRAFT);
        game.runUntil(() -> view.getContextButtons().stream().anyMatch(craft));
        view.getContextButtons().stream().filter(craft).findFirst().get().trigger();
        game.runUntil(() -> hasText(window(game), "craft"));

        // category 3 takes a cap apart into a pelt
        button(window(game), OmegaPack.CRAFT_CATEGORIES, 3).trigger();
        game.runUntil(() -> hasText(window(game), "output") && find(window(game), p -> p instanceof ItemView v && v.getItem().getId() == CAP) != null);
        button(window(game), CommonPack.UI_CONTROLLS, 0).trigger();
        game.runUntil(() -> game.notes.contains("success"));
        assertEquals(List.of(PELT), locked(() -> List.copyOf(account.backpack)));

        // category 0 makes a shield of it; the recipe's input shows the pelt in the backpack
        button(window(game), OmegaPack.CRAFT_CATEGORIES, 0).trigger();
        game.runUntil(() -> find(window(game), p -> p instanceof ItemView v && v.getItem().getId() == SHIELD) != null);
        tap(find(window(game), p -> p instanceof ItemView v && v.getItem().getId() == SHIELD));
        game.runUntil(() -> "1/1".equals(input(game)));
        button(window(game), CommonPack.UI_CONTROLLS, 0).trigger();
        game.runUntil(() -> "0/1".equals(input(game)));
        assertEquals(List.of(SHIELD), locked(() -> List.copyOf(account.backpack)));
        assertEquals(2 * CraftHandler.CRAFT_XP, (int) locked(() -> server.skills.progress(account).skills.get(SkillsHandler.CRAFTING).getXp()));

        // an index that no longer names the item is not crafted; without the pelts a cap needs,
        // nothing is used up
        game.scenario.sendPacket(new MMONetwork.PacketCraftItemV2(CAP, 0));
        game.scenario.sendPacket(new MMONetwork.PacketCraftItemV2(SHIELD, 5));
        game.scenario.sendPacket(new MMONetwork.PacketCraftItemV2(CAP, 1));
        game.runUntil(() -> game.notes.contains("craft_missing"));
        assertEquals(List.of(SHIELD), locked(() -> List.copyOf(account.backpack)));
        game.scenario.release();
    }

    @Test
    void aPetSkinChosenInTheSkinWindowBringsThePetOrChangesIt() throws Exception {
        Account account = hero("tamer");
        StandIn.Game game = play(account);
        chat(game, "/morph");
        game.runUntil(() -> all(window(game), frame(CommonPack.ITEM_FRAME, 0).and(p -> p instanceof Button)).size() == 3);
        ((Button) all(window(game), frame(CommonPack.ITEM_FRAME, 0).and(p -> p instanceof Button)).get(0)).trigger();
        game.runUntil(() -> hasText(popup(game), "Pup"));
        button(popup(game), CommonPack.ACTION_BUTTONS, 4).trigger();
        Supplier<WorldEntity> pet = () -> locked(() -> server.world.entities.stream()
                .filter(e -> Integer.valueOf(account.hero.uniqueId).equals(e.owner)).findFirst().orElse(null));
        Supplier<EntityView> petView = () -> (EntityView) find(game.ctx.getLayerManager().getUnitsLayer(),
                p -> p instanceof EntityView e && pet.get() != null && e.getUniqueId() == pet.get().uniqueId);
        game.runUntil(() -> petView.get() != null && petView.get().getId() == PetHandler.PUP);
        assertTrue(window(game).getContainedPlayables().isEmpty());

        // skins the player lacks change nothing
        int id = pet.get().uniqueId;
        chat(game, "/morph " + World.WOLF);
        chat(game, "/morph x");
        chat(game, "/morph");
        game.runUntil(() -> !window(game).getContainedPlayables().isEmpty());
        assertEquals(PetHandler.PUP, petView.get().getId());
        // closing the window tells the server, which does not open it again; another skin
        // changes the same pet
        button(window(game), CommonPack.UI_CONTROLLS, 11).trigger();
        chat(game, "/morph " + PetHandler.PEDDLER);
        game.runUntil(() -> petView.get() != null && petView.get().getId() == PetHandler.PEDDLER);
        assertEquals(id, pet.get().uniqueId);
        assertTrue(window(game).getContainedPlayables().isEmpty());
        game.scenario.release();
    }
}
