package com.fenrivo.mmo.standin;

import com.badlogic.gdx.Input;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.ProgressBar;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static com.fenrivo.mmo.screens.Player.all;
import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 50-54 (skills, perks, crafting, pet skins) in the game's window against the stand-in:
 * the toolbox, the tabs of the back window, the Omega perks tab, the merchant's context menu, the
 * chat and the pet skin window. Perk ids are those of skills.list, items and recipes those of
 * standin/items.txt and standin/recipes.txt.
 */
@ExtendWith(Player.class)
class SkillsJobsTest {
    /**
     * Perk ids, also used as frame numbers on the skills sheets: QUICK_FEET is the frame of its
     * perk button in the perks tab.
     */
    private static final int SPARK = 7, QUICK_FEET = 4, DOUBLE_SHOT = 5, TOUGH_SKIN = 1;
    /**
     * Item ids; the crafting test turns CAP into PELT and PELT into SHIELD.
     */
    private static final int CAP = 2, PELT = 5, SHIELD = 6;

    /**
     * Runs under the server lock and replaces the new account's backpack with exactly these ids;
     * with no ids the backpack ends up empty.
     */
    private static Account hero(String login, Integer... backpack) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            account.backpack.clear();
            account.backpack.addAll(List.of(backpack));
            return account;
        });
    }

    /**
     * A tab button of a back window, known by the icon it carries.
     */
    static Button tab(Player game, Object icons, int icon) throws Exception {
        // Buttons without children are skipped so that get(0) cannot fail; when no tab matches,
        // find gives null and so does this method.
        return (Button) find(game.window(), p -> p instanceof Button && !p.getContainedPlayables().isEmpty()
                && frame(icons, icon).test(p.getContainedPlayables().get(0)));
    }

    /**
     * The toolbox button of a skill, whose icon is frame skill+2 of the skills sheet.
     */
    private static CountButton skill(Player game) throws Exception {
        // Searched in the HUD rather than the window. With SPARK = 7 the icon looked for is frame
        // 9 of the skills sheet.
        return (CountButton) find(game.hud(), p -> p instanceof CountButton && !p.getContainedPlayables().isEmpty()
                && frame(CommonPack.SKILLS, SPARK + 2).test(p.getContainedPlayables().get(0)));
    }

    /**
     * Frame 0 of the skills sheet is the active skill, frame 10 of the controls a ready one.
     */
    private static boolean skillShows(Player game, int frame) throws Exception {
        // Frame 0 is checked on the skills sheet and every other frame on the controls sheet,
        // tested against the button itself. The button is looked up again each time because the
        // toolbox may rebuild it.
        return skill(game) != null && frame(frame == 0 ? CommonPack.SKILLS : CommonPack.UI_CONTROLLS, frame).test(skill(game));
    }

    static boolean hasText(Playable root, String text) {
        return find(root, p -> p instanceof TextLabel && text.equals(((TextLabel) p).getText())) != null;
    }

    /**
     * Frame 1 of the main buttons opens the chat input; the line is then entered there.
     */
    static void chat(Player game, String line) throws Exception {
        game.tap(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 1));
        game.enter(line);
    }

    /**
     * "have/need" of the chosen recipe's first input.
     */
    private static String input(Player game) throws Exception {
        // The recipe's count is a "/" label carrying exactly two child labels, have then need. The
        // method gives null while no such label exists, so until() keeps polling.
        Playable label = find(game.window(), p -> p instanceof TextLabel && "/".equals(((TextLabel) p).getText()) && p.getContainedPlayables().size() == 2);
        return label == null ? null : ((TextLabel) label.getContainedPlayables().get(0)).getText() + "/"
                + ((TextLabel) label.getContainedPlayables().get(1)).getText();
    }

    @Test
    void anActiveSkillIsUsedFromTheToolboxThenCoolsDown() throws Exception {
        Player game = play(hero("caster"));
        // The first tap waits for the ready frame, so it never lands before the toolbox has the
        // skill.
        game.until(() -> skillShows(game, 10));
        game.tap(() -> skill(game));
        // drawn as active until the server ends it, then shaded while it cools down
        game.until(() -> skillShows(game, 0));
        // After the active phase the button shows the ready frame again, and the cooldown shadow
        // is drawn inside it.
        game.until(() -> skillShows(game, 10) && find(skill(game), frame(CommonPack.UI_CONTROLLS, RpgCategory.COOLDOWN_SHADOW)) != null);
        // used again while it cools down: refused, and the toolbox is ready again at once
        game.tap(() -> skill(game));
        // A second use during the cooldown brings the "wait" toast and never leaves the active
        // frame on.
        game.until(() -> game.toast(game.game.getString("wait")) && skillShows(game, 10));
    }

    @Test
    void theSkillsTabShowsTheLevelsAndTheXpASkillUseGave() throws Exception {
        Account account = hero("trainee");
        // Training runs under the lock before play(), so the login already carries the mining xp;
        // null is returned only to satisfy locked().
        locked(() -> {
            server.skills.train(account, SkillsHandler.MINING, 250);
            return null;
        });
        Player game = play(account);
        game.until(() -> skillShows(game, 10));
        game.tap(() -> skill(game));
        game.until(() -> skillShows(game, 0));
        // Main button 0 opens the back window; tab icon 3 is then tapped in it.
        game.tap(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 0));
        game.tap(() -> tab(game, CommonPack.TAB_ICONS, 3));
        // Spark trains magic; 250 xp of mining are level 2 and 150 of its 200
        game.until(() -> all(game.window(), p -> p instanceof ProgressBar).size() == 6);
        assertTrue(game.on(() -> hasText(game.window(), SkillsHandler.USE_XP + "/100") && hasText(game.window(), "150/200")
                && all(game.window(), p -> p instanceof TextLabel && "0/100".equals(((TextLabel) p).getText())).size() == 4));
    }

    @Test
    void omegaPerksAreLearnedWithPointsAndShownOrHiddenInTheToolbox() throws Exception {
        Account account = hero("percival");
        // The server's mode and the client's GS.gameType are changed together, the client's on the
        // first window's thread, so that both sides run Omega.
        World.modeOverride = "OMEGA";
        Player.first().on(() -> GS.gameType = GAME.OMEGA);
        try {
            Player game = play(account);
            String points = game.game.getString("points") + ": ";
            game.until(() -> skill(game) != null);
            // In Omega the main button is looked for on the always layer rather than in the HUD.
            game.tap(() -> button(game.ctx().getLayerManager().getAlwaysLayer(), CommonPack.MAIN_BUTTONS, 0));
            game.tap(() -> tab(game, OmegaPack.TAB_ICONS, 10));
            // The hero starts with 2 points.
            game.until(() -> hasText(game.window(), points + 2));
            game.tap(() -> button(game.window(), OmegaPack.PERK_CATEGORIES, 1));
            game.tap(() -> button(game.window(), CommonPack.SKILLS, QUICK_FEET));
            game.tap(() -> find(game.popup(), p -> p instanceof TextButton));
            // Learning spends one point, leaving 1, and the perk's button switches to the active
            // sheet.
            game.until(() -> hasText(game.window(), points + 1) && button(game.window(), CommonPack.SKILLS_ACTIVE, QUICK_FEET) != null);
            // Tough skin and Spark are already learned at the start, and Quick feet is appended
            // after them.
            assertEquals(List.of(TOUGH_SKIN, SPARK, QUICK_FEET), locked(() -> List.copyOf(server.skills.progress(account).learned)));
            // Double shot needs agility 3: no learn button
            game.tap(() -> button(game.window(), CommonPack.SKILLS, DOUBLE_SHOT));
            // The popup has to be filled before the missing learn button can be checked.
            game.until(() -> !game.popup().getContainedPlayables().isEmpty());
            assertNull(game.on(() -> find(game.popup(), p -> p instanceof TextButton)));
            // Escape closes the popup, so the next tap reaches the window.
            game.key(Input.Keys.ESCAPE);
            game.until(() -> game.popup().getContainedPlayables().isEmpty());

            game.tap(() -> button(game.window(), OmegaPack.PERK_CATEGORIES, 2));
            game.tap(() -> button(game.window(), CommonPack.SKILLS_ACTIVE, SPARK));
            // Icon 0 in Spark's popup takes it out of the toolbox and icon 2 puts it back; each
            // step waits on the toolbox.
            game.tap(() -> button(game.popup(), CommonPack.UI_ICONS, 0));
            game.until(() -> skill(game) == null);
            game.tap(() -> button(game.popup(), CommonPack.UI_ICONS, 2));
            game.until(() -> skill(game) != null);
        } finally {
            // Both modes are restored even when an assertion fails, so later tests run in the
            // configured game type.
            World.modeOverride = null;
            Player.first().on(() -> GS.gameType = GAME.valueOf(ClientGS.settings.GAME_TYPE));
        }
    }

    @Test
    void theMerchantOpensCraftingWhereAnItemIsTakenApartAndAnotherMade() throws Exception {
        Account account = hero("smith", CAP);
        WorldEntity merchant = locked(() -> server.world.entities.stream().filter(e -> e.type == World.MERCHANT).findFirst().get());
        // The hero is placed at offset (-2, -2) from the Merchant, so the Merchant's view is on
        // screen to be tapped.
        locked(() -> account.hero.position = V2d.add(merchant.position, new V2d(-2, -2)));
        Player game = play(account);
        WorldJobsTest.choose(game, game.on(() -> WorldJobsTest.view(game, merchant.uniqueId)), Category.CRAFT);
        game.until(() -> hasText(game.window(), game.game.getString("craft")));
        Predicate<Playable> cap = p -> p instanceof ItemView && ((ItemView) p).getItem().getId() == CAP;

        // category 3 takes a cap apart into a pelt
        game.tap(() -> button(game.window(), OmegaPack.CRAFT_CATEGORIES, 3));
        game.until(() -> hasText(game.window(), game.game.getString("output")) && find(game.window(), cap) != null);
        // The cap's view is kept so a rebuilt list can be told apart; after crafting, find gives a
        // new view or null, and either differs.
        Playable shown = game.on(() -> find(game.window(), cap));
        game.tap(() -> button(game.window(), CommonPack.UI_CONTROLLS, 0));
        // the list comes again
        game.until(() -> game.toast(game.game.getString("success")) && find(game.window(), cap) != shown);
        // Taking the cap apart left only a pelt in the backpack.
        assertEquals(List.of(PELT), locked(() -> List.copyOf(account.backpack)));

        // category 0 makes a shield of it; the recipe's input shows the pelt in the backpack
        game.tap(() -> button(game.window(), OmegaPack.CRAFT_CATEGORIES, 0));
        game.tap(() -> find(game.window(), p -> p instanceof ItemView && ((ItemView) p).getItem().getId() == SHIELD));
        // "1/1" means the pelt is held and one is needed; after the shield is made it drops to
        // "0/1".
        game.until(() -> "1/1".equals(input(game)));
        game.tap(() -> button(game.window(), CommonPack.UI_CONTROLLS, 0));
        game.until(() -> "0/1".equals(input(game)));
        assertEquals(List.of(SHIELD), locked(() -> List.copyOf(account.backpack)));
    }

    @Test
    void aPetSkinChosenInTheSkinWindowBringsThePetOrChangesIt() throws Exception {
        Account account = hero("tamer");
        Player game = play(account);
        chat(game, "/morph");
        // Skin slots are buttons drawn with item-frame 0; three are expected.
        Predicate<Playable> slot = frame(CommonPack.ITEM_FRAME, 0).and(p -> p instanceof Button);
        game.until(() -> all(game.window(), slot).size() == 3);
        game.tap(() -> all(game.window(), slot).get(0));
        game.until(() -> hasText(game.popup(), "Pup"));
        game.tap(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, 4));
        // The pet is the entity whose owner is the hero's id; the valueOf(...).equals form keeps a
        // null owner from failing.
        Supplier<WorldEntity> pet = () -> locked(() -> server.world.entities.stream()
                .filter(e -> Integer.valueOf(account.hero.uniqueId).equals(e.owner)).findFirst().orElse(null));
        // Gives null while there is no pet or no view of it yet, and otherwise the view's id,
        // which the checks compare with the skin ids.
        Callable<Integer> petShown = () -> pet.get() == null || WorldJobsTest.view(game, pet.get().uniqueId) == null ? null
                : WorldJobsTest.view(game, pet.get().uniqueId).getId();
        game.until(() -> Integer.valueOf(PetHandler.PUP).equals(petShown.call()));
        // Choosing a skin also closes the skin window.
        assertTrue(game.on(() -> game.window().getContainedPlayables().isEmpty()));
        // another skin from the chat changes the same pet
        int id = pet.get().uniqueId;
        chat(game, "/morph " + PetHandler.PEDDLER);
        game.until(() -> Integer.valueOf(PetHandler.PEDDLER).equals(petShown.call()));
        assertEquals(id, pet.get().uniqueId);
    }
}
