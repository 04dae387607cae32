/*
 * Drives the real client in MMORTS mode against the server through Player and checks each job end
 * to end. Each test builds its account inside locked, opens a client with play, and taps HUD or
 * window elements picked by texture pack and frame. It then waits with until for the drawn result
 * and asserts on the account's server-side state, read again under locked. The helpers build on
 * each other: hero makes the account, openBackpack shows the backpack tab, act and tab drive that
 * window, and say and chat work the chat.
 */
package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.MiniMap;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import static com.fenrivo.mmo.screens.Player.all;
import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.screens.Player.shows;
import static com.fenrivo.mmo.standin.OmegaJobsTest.item;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs whose path differs in the MMORTS mode, with the stand-in and the game's windows both
 * playing it: MMORTSGUI's HUD, MMORTSBackGUI's tabs (MMORTSBackpack, LevelPointsPopup, the clan
 * build grid, MMORTSCraftingContent, settings) and MMORTSChatManager. Item ids are those of
 * standin/items.txt.
 */
@ExtendWith(Player.class)
class MmortsJobsTest {
    /**
     * USE, DROP and WEAR are frame numbers of CommonPack.ACTION_BUTTONS, the buttons of an item's
     * window that act taps.
     */
    private static final int SWORD = 1, CAP = 2, POTION = 3, BOW = 31, SPELL = 32;
    private static final int USE = 7, DROP = 3, WEAR = 4;

    @BeforeAll
    static void mmorts() throws Exception {
        // Set once before any test starts a client, so every Player opened by this class plays
        // MMORTS.
        Player.mode(GAME.MMORTS);
    }

    /**
     * A new hero with these items in its backpack and, worn, the sword if asked.
     */
    private static Account hero(String login, boolean sword, Integer... backpack) {
        // All server-side state is built and read inside locked, and the lambda's value is handed
        // back as the result.
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            // Clearing first leaves the backpack holding exactly the given ids in order, so
            // hero(login, true, CAP, BOW) gives a backpack of [2, 31] with the sword worn.
            account.backpack.clear();
            account.backpack.addAll(List.of(backpack));
            if (sword) {
                account.worn.set(ItemsHandler.WEAPON_SLOT, SWORD);
            }
            return account;
        });
    }

    /**
     * The tests compare these lists with expected lists, so the order that all returns the views
     * in is part of each check.
     */
    private static List<Integer> items(Playable root) {
        return all(root, p -> p instanceof ItemView).stream().map(v -> ((ItemView) v).getItem().getId()).toList();
    }

    /**
     * The backpack button of the HUD opens MMORTSBackGUI on its backpack tab.
     */
    private static Player openBackpack(Account account, List<Integer> shown) throws Exception {
        Player game = play(account);
        // Frame 0 of MAIN_BUTTONS on the HUD is the backpack button.
        game.tap(game::hud, CommonPack.MAIN_BUTTONS, 0);
        // With an empty list, containsAll is always true, so then only the login being drawn is
        // waited for.
        game.until(() -> shows(game.window(), account.login) && items(game.window()).containsAll(shown));
        return game;
    }

    /**
     * Taps an item of the backpack tab and the button of its item window, and waits for the tab
     * drawn again.
     */
    private static void act(Player game, int itemId, int button) throws Exception {
        // The view is taken on the game thread before the tap, so the wait below can look for this
        // very object by identity.
        Playable shown = game.on(() -> find(game.window(), item(itemId)));
        game.tap(shown);
        game.tap(game::popup, CommonPack.ACTION_BUTTONS, button);
        // The check uses ==, so the wait ends when the tab has been drawn again with new views,
        // even if an item with the same id comes back.
        game.until(() -> find(game.window(), p -> p == shown) == null);
    }

    /**
     * A tab button of the open MMORTSBackGUI.
     */
    private static void tab(Player game, int tab) throws Exception {
        // A tab button is known by its first child's sprite, frame tab of TAB_ICONS. The isEmpty
        // test keeps get(0) from failing on empty buttons.
        game.tap(() -> find(game.window(), p -> p instanceof Button && !p.getContainedPlayables().isEmpty()
                && frame(CommonPack.TAB_ICONS, tab).test(p.getContainedPlayables().get(0))));
    }

    /**
     * The chat button, then the text typed into the input it opens.
     */
    private static void say(Player game, String text) throws Exception {
        // Frame 1 of MAIN_BUTTONS opens the chat input that enter types into.
        game.tap(game::hud, CommonPack.MAIN_BUTTONS, 1);
        game.enter(text);
    }

    private static boolean chat(Player game, String line) throws Exception {
        // This needs an exact match, and chat lines are drawn as "login: text".
        return find(game.hud(), p -> p instanceof TextLabel l && line.equals(l.getText())) != null;
    }

    @Test
    void theSwapButtonTakesTheBackpacksWeaponInHand() throws Exception {
        Account account = hero("rts-archer", true, CAP, BOW);
        // The fire joystick's item view shows the weapon in hand, here the worn sword.
        Player game = play(account);
        Playable fire = game.on(() -> find(game.hud(), frame(CommonPack.JOYSTICK_FIRE, 0)));
        game.until(() -> items(fire).equals(List.of(SWORD)));
        // Swapping puts the bow in hand and the sword back at the end of the backpack, which gives
        // [CAP, SWORD], that is [2, 1].
        game.tap(game::hud, MMORTSPack.WEAPON_CHANGE, 0);
        game.until(() -> items(fire).equals(List.of(BOW)));
        assertEquals(List.of(CAP, SWORD), locked(() -> List.copyOf(account.backpack)));
    }

    @Test
    void theBackpackTabWearsTakesOffUsesAndDrops() throws Exception {
        Account account = hero("rts-packer", false, SWORD, POTION, CAP);
        // Life starts at 3 so the potion's effect can be seen as it rises to 4.
        locked(() -> account.hero.life = 3);
        Player game = openBackpack(account, List.of(SWORD, POTION, CAP));
        // Once worn, the sword is drawn after the backpack items, so [1, 3, 2] is shown as [3, 2,
        // 1].
        act(game, SWORD, WEAR);
        assertEquals(List.of(POTION, CAP, SWORD), game.on(() -> items(game.window())));
        assertEquals(SWORD, locked(() -> account.worn.get(ItemsHandler.WEAPON_SLOT)));
        // the worn sword's window offers the same button, which takes it off
        act(game, SWORD, WEAR);
        // -1 marks an empty weapon slot.
        assertEquals(-1, locked(() -> account.worn.get(ItemsHandler.WEAPON_SLOT)));
        act(game, POTION, USE);
        assertEquals(List.of(CAP, SWORD), game.on(() -> items(game.window())));
        // The life checked here is the client scenario's copy, so this waits for the server's
        // update to arrive.
        game.until(() -> game.scenario().getHero().getLife() == 4);
        act(game, CAP, DROP);
        assertEquals(List.of(SWORD), game.on(() -> items(game.window())));
        // The dropped cap shows among the HUD's item views and no longer counts in the backpack.
        assertTrue(game.on(() -> items(game.hud()).contains(CAP)));
        assertEquals(List.of(SWORD), locked(() -> List.copyOf(account.backpack)));
    }

    @Test
    void theBackpacksPageButtonTurnsToTheSecondPageAndTheCloseButtonClosesTheWindow() throws Exception {
        // Nine items. The checks below expect the eight swords on the first page and the cap alone
        // on a page "2/2".
        Account account = hero("rts-hoarder", false, SWORD, SWORD, SWORD, SWORD, SWORD, SWORD, SWORD, SWORD, CAP);
        Player game = openBackpack(account, List.of(SWORD));
        game.tap(game::window, frame(CommonPack.PAGE_BUTTONS, 0));
        game.until(() -> items(game.window()).equals(List.of(CAP)) && shows(game.window(), "2/2"));
        // it wraps to the first page, which the next opening keeps
        game.tap(game::window, frame(CommonPack.PAGE_BUTTONS, 0));
        game.until(() -> items(game.window()).contains(SWORD) && shows(game.window(), "1/2"));
        // Frame 11 of UI_CONTROLLS closes the window, which then has no contained views.
        game.tap(game::window, CommonPack.UI_CONTROLLS, 11);
        game.until(() -> game.window().getContainedPlayables().isEmpty());
    }

    @Test
    void theModeratorsEditButtonShowsOnTheHud() throws Exception {
        // Logs in with the moderator's credentials instead of an account made by hero.
        Player game = Player.first().login("mod", "mod123");
        // Frame 6 of MAIN_BUTTONS is the moderator's edit button. What it opens must offer a
        // button labelled Units.
        game.tap(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 6));
        game.button("Units");
    }

    @Test
    void levelPointsGoToTheChosenAttribute() throws Exception {
        // No items, so openBackpack waits only for the login.
        Account account = hero("rts-scholar", false);
        Player game = openBackpack(account, List.of());
        // Frame 0 of UI_ICONS in the window opens the level points popup.
        game.tap(game::window, CommonPack.UI_ICONS, 0);
        // The plus buttons are picked by the attribute's index in PERK_CATEGORIES, which assumes
        // the popup lists them in that order.
        int strength = server.world.settings.PERK_CATEGORIES.indexOf("strength");
        game.until(() -> !game.popup().getContainedPlayables().isEmpty());
        game.tap(() -> all(game.popup(), frame(CommonPack.UI_ICONS, 0).and(p -> p instanceof Button)).get(strength));
        // A label reading "2" means one point was added to an attribute that stood at 1, and the
        // asserts check that one level point was spent.
        game.until(() -> find(game.popup(), p -> p instanceof TextLabel l && "2".equals(l.getText())) != null);
        assertEquals(2, (int) locked(() -> server.items.hero(account).attributes.get(strength)));
        assertEquals(ItemsHandler.LEVEL_POINTS_A_LEVEL - 1, (int) locked(() -> server.items.hero(account).levelPoints));
    }

    @Test
    void inspectingAPlayerOpensTheMmortsPlayerViewAndACastShowsTheGreenDot() throws Exception {
        Account other = hero("rts-seen", true);
        Account account = hero("rts-seer", false, SPELL);
        // Places the seer two tiles from the other hero so that hero's view is on screen.
        locked(() -> account.hero.position = V2d.add(other.hero.position, new V2d(0, 2)));
        Player game = play(account);
        WorldJobsTest.choose(game, game.on(() -> WorldJobsTest.view(game, other.hero.uniqueId)), Category.INFO);
        // The player view lists the other hero's worn items, here only the sword. Closing it with
        // frame 11 of UI_CONTROLLS empties the popup.
        game.until(() -> items(game.popup()).equals(List.of(SWORD)));
        game.tap(game::popup, CommonPack.UI_CONTROLLS, 11);
        game.until(() -> items(game.popup()).isEmpty());

        // holding the spell's toolbox button puts the dot by the fire button once the server
        // echoes the start; releasing it takes the dot away with the end's echo
        Predicate<Playable> dot = frame(CommonPack.UI_CONTROLLS, 19);
        // Finds the toolbox's CountButton whose icon is frame 7 of a pack other than SKILLS.
        Playable spell = game.on(() -> find(game.hud(), p -> p instanceof CountButton && !p.getContainedPlayables().isEmpty()
                && p.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPack() != CommonPack.SKILLS
                && p.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition() == 7));
        // longPress blocks for the whole hold, so it runs on its own thread while this one waits
        // for the dot to show.
        FutureTask<Void> hold = new FutureTask<>(() -> {
            game.longPress(spell);
            return null;
        });
        new Thread(hold).start();
        game.until(() -> find(game.hud(), dot) != null);
        // get waits for the release and rethrows any failure of the press.
        hold.get();
        game.until(() -> find(game.hud(), dot) == null);
    }

    @Test
    void chatLinesAreTranslatedIgnoredAndReportedAndTheNotifyButtonReadsMessages() throws Exception {
        // This account is registered but never logged in, so a whisper to it has to wait for it.
        Account absent = hero("rts-absent", false);
        Player game = play(hero("rts-critic", false)), other = play(hero("rts-shouter", false));
        say(other, "Hallo freund, wo ist Bob");
        String line = "rts-shouter: Hallo freund, wo ist Bob";
        game.until(() -> chat(game, line));
        // lineMenu opens the menu of that chat line and picks the named entry. The original line
        // is still used after the translation, so it stays shown.
        game.lineMenu(line, "translate");
        game.until(() -> chat(game, "rts-shouter: Hello friend, where is Bob"));
        game.lineMenu(line, "report");
        // The server records a report as "<reporter> about <line>".
        game.until(() -> locked(() -> server.chat.reports.contains("rts-critic about " + line)));
        game.lineMenu(line, "ignore");
        game.until(() -> chat(game, "*: You no longer see what rts-shouter writes."));

        say(game, "/w rts-absent see you");
        game.until(() -> chat(game, "*: rts-absent is away; the message waits for them."));
        // The shouter's client goes back to the menu and logs in as the absent account, so the
        // waiting message is delivered there.
        other.menu();
        Player away = other.login("rts-absent", "pw");
        // Frame 4 of MAIN_BUTTONS is the notify button, a CountButton showing one unread message.
        // Reading the message removes it.
        away.until(() -> button(away.hud(), CommonPack.MAIN_BUTTONS, 4) instanceof CountButton b && b.getCount() == 1);
        away.tap(away::hud, CommonPack.MAIN_BUTTONS, 4);
        away.until(() -> chat(away, "rts-critic: see you") && button(away.hud(), CommonPack.MAIN_BUTTONS, 4) == null);
        // the minimap opens the world map with the hero's name on its land
        away.tap(() -> find(away.hud(), p -> p instanceof MiniMap));
        away.until(() -> shows(away.popup(), "rts-absent"));
    }

    @Test
    void theCraftingTabMakesTheChosenRecipe() throws Exception {
        // Item 5 is the input of the recipe that makes item 6, per the items list named in the
        // class comment.
        Account account = hero("rts-smith", false, 5);
        Player game = openBackpack(account, List.of(5));
        tab(game, 3);
        game.tap(game::window, item(6));
        // The recipe's "input" text is shown once it is chosen, and frame 0 of UI_CONTROLLS then
        // makes it.
        game.until(() -> shows(game.window(), game.game.getString("input")));
        game.tap(game::window, CommonPack.UI_CONTROLLS, 0);
        // An exact list, so the input is consumed and only the product is left.
        game.until(() -> locked(() -> account.backpack.equals(List.of(6))));
    }

    @Test
    void theClanTabOpensTheBuildGridWhoseBuildingIsPlaced() throws Exception {
        Clan clan = new Clan("RTS", "Builders of RTS");
        // 250 gold. The placed building must bring it down to 150, a cost of 100.
        clan.gold = 250;
        Account account = locked(() -> {
            Account a = server.world.register("rts-builder", "pw", null, null);
            a.level = 5;
            V2d size = server.world.maps.get(0).size();
            // Near the map's far corner, for example (90, 92) on a 100 by 100 map, away from the
            // other tests' heroes.
            a.hero.position = new V2d(size.getX() - 10, size.getY() - 8);
            a.clan = clan;
            // Membership is set on both sides: the account's clan field and the clan's member list
            // and rank map.
            clan.members.add(a.login);
            clan.ranks.put(a.login, 2);
            return a;
        });
        Player game = openBackpack(account, List.of());
        tab(game, 1);
        // The grid shows one building button for each entry of ClanHandler.TYPES.
        game.until(() -> all(game.window(), OmegaJobsTest.BUILDING).size() == ClanHandler.TYPES.size());
        game.tap(game::window, OmegaJobsTest.BUILDING);
        // the MMORTS building window
        game.until(() -> shows(game.popup(), "Storehouse"));
        // Frame 2 of ACTION_BUTTONS starts placing the building, and frame 0 of UI_CONTROLLS on
        // the foreground layer confirms the spot.
        game.tap(game::popup, CommonPack.ACTION_BUTTONS, 2);
        game.tap(() -> game.ctx().getLayerManager().getForegroundLayer(), CommonPack.UI_CONTROLLS, 0);
        game.until(() -> locked(() -> clan.gold) == 150);
        // the standing building's window, from its upper row clear of the hero, fills its bar
        // with its whole hp
        game.until(() -> ClanJobsTest.building(account) != null && WorldJobsTest.view(game, ClanJobsTest.building(account).uniqueId) != null);
        WorldEntity standing = ClanJobsTest.building(account);
        EntityView building = game.on(() -> WorldJobsTest.view(game, standing.uniqueId));
        // Taps the row above the building's position, so the tap lands on the building and not on
        // the hero.
        game.tapTile(V2d.add(standing.position, new V2d(0, 1)));
        game.until(() -> !building.getContextButtons().isEmpty());
        game.tapMenu(building, Category.UPGRADE);
        // A new building's bar reads its full hp, HP_A_LEVEL over HP_A_LEVEL.
        game.until(() -> shows(game.popup(), ClanHandler.HP_A_LEVEL + "/" + ClanHandler.HP_A_LEVEL));
    }
}
