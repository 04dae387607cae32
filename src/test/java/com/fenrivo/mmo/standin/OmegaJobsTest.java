/*
 * Drives the client in Omega mode against the server and checks each job end to end. It follows
 * MmortsJobsTest's pattern: accounts built under locked, elements tapped by pack and frame, waits
 * with until, asserts on server state. hero spreads heroes along one row using the static spots
 * counter. tab opens OmegaBackGUI with the top bar's backpack button only when it is closed, and
 * then taps the wanted tab. MmortsJobsTest reuses item and BUILDING from here.
 */
package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.MiniMap;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.screens.Player.all;
import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.screens.Player.shows;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs whose path differs in the Omega mode, with the game's windows and the stand-in both in
 * that mode: the Omega HUD (backpack, chat and minimap buttons, the player view), the tabs of
 * OmegaBackGUI and OmegaBuildingInfoWindow. Tabs are numbered as OmegaBackGUI numbers them.
 */
@ExtendWith(Player.class)
class OmegaJobsTest {
    /**
     * CHARACTER through INFO are positions in the list of TAB_BUTTONS buttons that tab indexes.
     * SWORD, CAP and PELT are item ids.
     */
    private static final int CHARACTER = 1, CLAN = 3, CRAFTING = 4, FRIENDS = 5, QUESTS = 6, INFO = 7;
    private static final int SWORD = 1, CAP = 2, PELT = 5;
    /**
     * Static and never reset, so every hero placed by this class gets its own spot.
     */
    private static int spots;

    @BeforeAll
    static void omega() throws Exception {
        // Set before any client starts, so both sides play Omega.
        Player.mode(GAME.OMEGA);
    }

    /**
     * A new hero of that level with these items, on a free spot of a row of the first map.
     */
    private static Account hero(String login, int level, Integer... backpack) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            account.level = level;
            account.backpack.clear();
            account.backpack.addAll(List.of(backpack));
            // Heroes go 14 rows above the map's bottom, 6 tiles apart: the first at x = 4, the
            // next at 10, then 16.
            account.hero.position = new V2d(4 + 6 * spots++, server.world.maps.get(0).size().getY() - 14);
            return account;
        });
    }

    /**
     * The buttons of the clan's build grid.
     */
    static final Predicate<Playable> BUILDING = p -> p instanceof Button b && b.getSpriteModel().getTextureInfo() != null
            && "clan_buildings".equals(b.getSpriteModel().getTextureInfo().getPack().getName());

    /**
     * Matches an item view by the id of its item.
     */
    static Predicate<Playable> item(int itemId) {
        return p -> p instanceof ItemView v && v.getItem().getId() == itemId;
    }

    private static void backpackButton(Player game) throws Exception {
        // The backpack button lives on the always layer, so it stays tappable above an open window
        // and closes it.
        game.tap(() -> game.ctx().getLayerManager().getAlwaysLayer(), CommonPack.MAIN_BUTTONS, 0);
    }

    /**
     * The backpack button of the top bar opens OmegaBackGUI (when closed), then the tab's button.
     */
    private static void tab(Player game, int tab) throws Exception {
        // Opening only when the window is empty matters, because tapping the backpack button again
        // would close it.
        if (game.on(() -> game.window().getContainedPlayables().isEmpty())) {
            backpackButton(game);
        }
        // Waits until the window has drawn its tab buttons before one is picked by position.
        game.until(() -> all(game.window(), frame(OmegaPack.TAB_BUTTONS, 2)).size() > 6);
        game.tap(() -> all(game.window(), p -> p instanceof Button && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == OmegaPack.TAB_BUTTONS).get(tab));
    }

    private static String text(Player game, String key) {
        // Localized text, so the checks follow the game's language strings.
        return game.game.getString(key);
    }

    @Test
    void theBackpackButtonShowsTheBackpackWhereACapIsPutOnTheCharactersFigure() throws Exception {
        Account account = hero("omepack", 1, CAP);
        Player game = play(account);
        backpackButton(game);
        // A new account's gold counter reads 100.
        game.until(() -> find(game.window(), p -> p instanceof GoldCounter && shows(p, "100")) != null);
        game.tap(game::window, item(CAP));
        // The action button's frame is RpgCategory.EQUIP_ITEM. Once worn, the cap leaves the
        // backpack view and the backpack becomes empty.
        game.tap(game::popup, CommonPack.ACTION_BUTTONS, RpgCategory.EQUIP_ITEM);
        game.until(() -> find(game.window(), item(CAP)) == null);
        assertTrue(locked(() -> account.worn.contains(CAP) && account.backpack.isEmpty()));
        tab(game, CHARACTER);
        // The character figure is the frame 0 element of MAN_CHARACTER_ITEMS, and the worn cap
        // must be drawn inside it.
        game.until(() -> find(game.window(), frame(CommonPack.MAN_CHARACTER_ITEMS, 0)) != null
                && find(find(game.window(), frame(CommonPack.MAN_CHARACTER_ITEMS, 0)), item(CAP)) != null);
        // the same button, above the open window, closes it
        backpackButton(game);
        game.until(() -> game.window().getContainedPlayables().isEmpty());
    }

    @Test
    void theCharacterTabSpendsLevelPointsOnTheChosenAttribute() throws Exception {
        Account account = hero("omescholar", 1);
        Player game = play(account);
        tab(game, CHARACTER);
        // A new level 1 hero has LEVEL_POINTS_A_LEVEL points to spend, drawn as "<points>: N".
        int points = ItemsHandler.LEVEL_POINTS_A_LEVEL;
        String pointsLine = text(game, "points") + ": ";
        game.until(() -> shows(game.window(), pointsLine + points));
        // Frame 5 of OmegaPack.BUTTONS opens the popup with one such button per attribute. The
        // wait below ensures the index exists before get.
        game.tap(game::window, OmegaPack.BUTTONS, 5);
        int intelligence = server.world.settings.PERK_CATEGORIES.indexOf("intelligence");
        game.until(() -> all(game.popup(), frame(OmegaPack.BUTTONS, 5).and(p -> p instanceof Button)).size() > intelligence);
        game.tap(() -> all(game.popup(), frame(OmegaPack.BUTTONS, 5).and(p -> p instanceof Button)).get(intelligence));
        // One point spent: the count drops by one and intelligence goes from 1 to 2.
        game.until(() -> shows(game.window(), pointsLine + (points - 1)) && shows(game.window(), text(game, "intelligence") + ": 2"));
        assertEquals(2, (int) locked(() -> server.items.hero(account).attributes.get(intelligence)));
    }

    @Test
    void inspectingAPlayerOpensTheOmegaPlayerView() throws Exception {
        Account other = hero("omeseen", 1);
        locked(() -> other.worn.set(ItemsHandler.WEAPON_SLOT, SWORD));
        Account account = hero("omeseer", 1);
        locked(() -> account.hero.position = V2d.add(other.hero.position, new V2d(0, 2)));
        Player game = play(account);
        WorldJobsTest.choose(game, game.on(() -> WorldJobsTest.view(game, other.hero.uniqueId)), Category.INFO);
        game.until(() -> find(game.popup(), item(SWORD)) != null && shows(game.popup(), "omeseen"));
        // the arrow closes it
        game.tap(game::popup, CommonPack.ARROWS, 12);
        game.until(() -> game.popup().getContainedPlayables().isEmpty());
    }

    @Test
    void theChatButtonSendsALineAndTheMinimapOpensTheWorldMap() throws Exception {
        Player game = play(hero("ometalker", 1));
        // The chat button sits on the always layer beside the backpack button.
        game.tap(() -> game.ctx().getLayerManager().getAlwaysLayer(), CommonPack.MAIN_BUTTONS, 1);
        game.enter("hello omega");
        game.until(() -> shows(game.hud(), "ometalker: hello omega"));
        game.tap(game::hud, p -> p instanceof MiniMap);
        game.until(() -> shows(game.popup(), "ometalker"));
        // Frame 1 of UI_CONTROLLS closes the world map.
        game.tap(game::popup, CommonPack.UI_CONTROLLS, 1);
        game.until(() -> game.popup().getContainedPlayables().isEmpty());
    }

    @Test
    void theFriendsQuestLogAndInfoTabsShowThePlayersState() throws Exception {
        Account friend = hero("omefriend", 1);
        Account account = hero("omesocial", 3);
        locked(() -> account.hero.position = V2d.add(friend.hero.position, new V2d(0, 2)));
        Player game = play(account);
        // Adding a friend from the hero's context menu is what the friends and info tabs then
        // show.
        WorldJobsTest.choose(game, game.on(() -> WorldJobsTest.view(game, friend.hero.uniqueId)), Category.ADD_FRIEND);
        tab(game, FRIENDS);
        game.until(() -> shows(game.window(), "omefriend"));
        tab(game, QUESTS);
        game.until(() -> shows(game.window(), "You have no quests."));
        tab(game, INFO);
        // The info text holds the name and level lines and, further on, a friend count of 1.
        game.until(() -> shows(game.window(), "Name: omesocial\nLevel: 3\n") && shows(game.window(), "\nFriends: 1\n"));
    }

    @Test
    void theCraftingTabTakesACapApart() throws Exception {
        Account account = hero("omesmith", 1, CAP);
        Player game = play(account);
        tab(game, CRAFTING);
        // Frame 3 of CRAFT_CATEGORIES is the category whose recipe takes the cap as its input.
        game.tap(game::window, OmegaPack.CRAFT_CATEGORIES, 3);
        game.until(() -> shows(game.window(), text(game, "output")) && find(game.window(), item(CAP)) != null);
        game.tap(game::window, CommonPack.UI_CONTROLLS, 0);
        game.until(() -> game.toast(text(game, "success")));
        // Taking the cap apart leaves exactly one pelt.
        assertEquals(List.of(PELT), locked(() -> List.copyOf(account.backpack)));
    }

    @Test
    void aClanIsCreatedInTheClanTabAndBuildsThroughTheOmegaBuildingWindow() throws Exception {
        // The lowest level allowed to found a clan.
        Account account = hero("omebeaver", server.world.settings.MINIMUM_LEVEL_FOR_CLAN_CREATE);
        Player game = play(account);
        tab(game, CLAN);
        // The first TextButton starts the creation, which asks first for the tag and then for the
        // name. Both show as "[OMB] Omega Beavers".
        game.tap(game::window, p -> p instanceof TextButton);
        game.enter("OMB");
        game.enter("Omega Beavers");
        game.until(() -> shows(game.window(), "[OMB] Omega Beavers"));
        Clan clan = locked(() -> account.clan);
        // 150 gold. After the building is paid, 50 must be left, a cost of 100.
        locked(() -> clan.gold = 150);
        // the info tab's Omega buttons announce and talk to the clan
        game.tap(game::window, CommonPack.CLAN_TABS, 1);
        game.tap(game::window, CommonPack.CONTEXT_BUTTONS, 23);
        game.enter("Build dams");
        game.until(() -> shows(game.window(), "Build dams"));
        game.tap(game::window, CommonPack.CONTEXT_BUTTONS, 10);
        game.enter("hello dam");
        // Clan chat lines carry the clan's tag in brackets.
        game.until(() -> shows(game.hud(), "omebeaver: [OMB] hello dam"));

        // Frame 2 of CLAN_TABS shows the build grid.
        game.tap(game::window, CommonPack.CLAN_TABS, 2);
        game.tap(game::window, BUILDING);
        game.until(() -> shows(game.popup(), "Storehouse"));
        game.tap(game::popup, p -> p instanceof TextButton);
        // Confirms the placement from the foreground layer, which takes the gold.
        game.tap(() -> game.ctx().getLayerManager().getForegroundLayer(), CommonPack.UI_CONTROLLS, 0);
        game.until(() -> locked(() -> clan.gold) == 50L);
    }
}
