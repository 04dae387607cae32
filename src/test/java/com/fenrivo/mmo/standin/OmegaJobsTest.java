package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.ScreenResizeEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.MiniMap;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs whose path differs in the Omega mode, with the client and the stand-in both in that
 * mode: the Omega HUD (backpack, chat and minimap buttons, the player view), the tabs of
 * OmegaBackGUI and OmegaBuildingInfoWindow. Tabs are numbered as OmegaBackGUI numbers them.
 */
class OmegaJobsTest {
    private static final int CHARACTER = 1, CLAN = 3, CRAFTING = 4, FRIENDS = 5, QUESTS = 6, INFO = 7;
    private static final int SWORD = 1, CAP = 2, PELT = 5;
    private static StandInServer server;
    private static int spots;
    private GAME clientMode;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
    }

    @BeforeEach
    void omega() {
        clientMode = GS.gameType;
        GS.gameType = GAME.OMEGA;
        World.modeOverride = GAME.OMEGA.name();
    }

    @AfterEach
    void back() {
        GS.gameType = clientMode;
        World.modeOverride = null;
    }

    private static <T> T locked(Supplier<T> read) {
        synchronized (server.world) {
            return read.get();
        }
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
            account.hero.position = new V2d(4 + 6 * spots++, server.world.maps.get(0).size().getY() - 14);
            return account;
        });
    }

    private static StandIn.Game play(Account account) throws InterruptedException {
        StandIn.Game game = new StandIn.Game(account.login, "pw").play();
        game.scenario.onEvent(new ScreenResizeEvent(new V2d(1080, 1920)));
        return game;
    }

    private static List<Playable> all(Playable root, Predicate<Playable> match) {
        ArrayList<Playable> found = new ArrayList<>();
        for (Playable p : root.getContainedPlayables()) {
            if (match.test(p)) found.add(p);
            found.addAll(all(p, match));
        }
        return found;
    }

    private static Playable find(Playable root, Predicate<Playable> match) {
        List<Playable> found = all(root, match);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Predicate<Playable> frame(Object pack, int frame) {
        return p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == pack && p.getSpriteModel().getTextureInfo().getPosition() == frame;
    }

    private static Button button(Playable root, Object pack, int frame) {
        return (Button) find(root, frame(pack, frame).and(p -> p instanceof Button));
    }

    private static List<String> texts(Playable root) {
        return all(root, p -> p instanceof TextLabel l && l.getText() != null).stream().map(p -> ((TextLabel) p).getText()).toList();
    }

    private static boolean shows(Playable root, String text) {
        return texts(root).contains(text);
    }

    private static ItemView item(Playable root, int itemId) {
        return (ItemView) find(root, p -> p instanceof ItemView v && v.getItem().getId() == itemId);
    }

    private static Layer window(StandIn.Game game) {
        return game.ctx.getLayerManager().getWindowLayer();
    }

    private static Layer popup(StandIn.Game game) {
        return game.ctx.getLayerManager().getPopupLayer();
    }

    private static Layer hud(StandIn.Game game) {
        return game.ctx.getLayerManager().getHudLayer();
    }

    private static Layer always(StandIn.Game game) {
        return game.ctx.getLayerManager().getAlwaysLayer();
    }

    private static void tap(Playable view) {
        V2d at = view.getSpriteModel().getPosition().toV2d();
        view.onEvent(new UIEvent(GameEvent.SINGLE_CLICK, at, at));
    }

    /**
     * The backpack button of the top bar opens OmegaBackGUI (when closed), then the tab's button.
     */
    private static void tab(StandIn.Game game, int tab) {
        if (window(game).getContainedPlayables().isEmpty()) {
            button(always(game), CommonPack.MAIN_BUTTONS, 0).trigger();
        }
        ((Button) all(window(game), p -> p instanceof Button && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == OmegaPack.TAB_BUTTONS).get(tab)).trigger();
    }

    /**
     * Taps the entity, then the command in the menu the server sends.
     */
    private static void command(StandIn.Game game, WorldEntity entity, int command) throws InterruptedException {
        EntityView view = (EntityView) find(game.ctx.getLayerManager().getUnitsLayer(),
                p -> p instanceof EntityView e && e.getUniqueId() == entity.uniqueId);
        game.scenario.getContextMenu(view);
        Predicate<Button> wanted = b -> b.getSpriteModel().getTextureInfo().getPosition() == command;
        game.runUntil(() -> view.getContextButtons().stream().anyMatch(wanted));
        view.getContextButtons().stream().filter(wanted).findFirst().get().trigger();
    }

    @Test
    void theBackpackButtonShowsTheBackpackWhereACapIsPutOnTheCharactersFigure() throws Exception {
        Account account = hero("omepack", 1, CAP);
        StandIn.Game game = play(account);
        button(always(game), CommonPack.MAIN_BUTTONS, 0).trigger();
        game.runUntil(() -> item(window(game), CAP) != null && find(window(game), p -> p instanceof GoldCounter) != null);
        assertTrue(shows(find(window(game), p -> p instanceof GoldCounter), "100"));
        tap(item(window(game), CAP));
        game.runUntil(() -> button(popup(game), CommonPack.ACTION_BUTTONS, RpgCategory.EQUIP_ITEM) != null);
        button(popup(game), CommonPack.ACTION_BUTTONS, RpgCategory.EQUIP_ITEM).trigger();
        game.runUntil(() -> item(window(game), CAP) == null);
        assertTrue(locked(() -> account.worn.contains(CAP) && account.backpack.isEmpty()));
        tab(game, CHARACTER);
        Supplier<Playable> figure = () -> find(window(game), frame(CommonPack.MAN_CHARACTER_ITEMS, 0));
        game.runUntil(() -> figure.get() != null && item(figure.get(), CAP) != null);
        // the same button closes the window
        button(always(game), CommonPack.MAIN_BUTTONS, 0).trigger();
        assertTrue(window(game).getContainedPlayables().isEmpty());
        // and a tap on it reaches it through the layers while the window is open
        button(always(game), CommonPack.MAIN_BUTTONS, 0).trigger();
        V2d at = button(always(game), CommonPack.MAIN_BUTTONS, 0).getSpriteModel().getPosition().toV2d();
        assertTrue(game.ctx.getLayerManager().onEvent(new UIEvent(GameEvent.SINGLE_CLICK, at, at)) && window(game).getContainedPlayables().isEmpty());
        game.scenario.release();
    }

    @Test
    void theCharacterTabSpendsLevelPointsOnTheChosenAttribute() throws Exception {
        Account account = hero("omescholar", 1);
        StandIn.Game game = play(account);
        tab(game, CHARACTER);
        int points = ItemsHandler.LEVEL_POINTS_A_LEVEL;
        game.runUntil(() -> shows(window(game), "points: " + points));
        button(window(game), OmegaPack.BUTTONS, 5).trigger();
        int intelligence = server.world.settings.PERK_CATEGORIES.indexOf("intelligence");
        ((Button) all(popup(game), frame(OmegaPack.BUTTONS, 5).and(p -> p instanceof Button)).get(intelligence)).trigger();
        game.runUntil(() -> shows(window(game), "points: " + (points - 1)) && shows(window(game), "intelligence: 2"));
        assertEquals(2, (int) locked(() -> server.items.hero(account).attributes.get(intelligence)));
        game.scenario.release();
    }

    @Test
    void inspectingAPlayerOpensTheOmegaPlayerView() throws Exception {
        Account other = hero("omeseen", 1);
        locked(() -> other.worn.set(ItemsHandler.WEAPON_SLOT, SWORD));
        Account account = hero("omeseer", 1);
        locked(() -> account.hero.position = V2d.add(other.hero.position, new V2d(0, 2)));
        StandIn.Game game = play(account);
        command(game, other.hero, Category.INFO);
        game.runUntil(() -> item(popup(game), SWORD) != null && shows(popup(game), "omeseen"));
        // the arrow closes it, and Back closes it too
        button(popup(game), CommonPack.ARROWS, 12).trigger();
        assertTrue(popup(game).getContainedPlayables().isEmpty());
        game.scenario.release();
    }

    @Test
    void theChatButtonSendsALineAndTheMinimapOpensTheWorldMap() throws Exception {
        StandIn.Game game = play(hero("ometalker", 1));
        game.typed.add("hello omega");
        button(always(game), CommonPack.MAIN_BUTTONS, 1).trigger();
        game.runUntil(() -> shows(hud(game), "ometalker: hello omega"));
        ((MiniMap) find(hud(game), p -> p instanceof MiniMap)).click();
        game.runUntil(() -> shows(popup(game), "ometalker"));
        button(popup(game), CommonPack.UI_CONTROLLS, 1).trigger();
        assertTrue(popup(game).getContainedPlayables().isEmpty());
        game.scenario.release();
    }

    @Test
    void theFriendsQuestLogAndInfoTabsShowThePlayersState() throws Exception {
        Account friend = hero("omefriend", 1);
        Account account = hero("omesocial", 3);
        locked(() -> account.hero.position = V2d.add(friend.hero.position, new V2d(0, 2)));
        StandIn.Game game = play(account);
        command(game, friend.hero, Category.ADD_FRIEND);
        tab(game, FRIENDS);
        game.runUntil(() -> shows(window(game), "omefriend"));
        tab(game, QUESTS);
        game.runUntil(() -> shows(window(game), "You have no quests."));
        tab(game, INFO);
        game.runUntil(() -> texts(window(game)).stream().anyMatch(t -> t.startsWith("Name: omesocial\nLevel: 3\n")
                && t.contains("\nFriends: 1\n")));
        game.scenario.release();
    }

    @Test
    void theCraftingTabTakesACapApart() throws Exception {
        Account account = hero("omesmith", 1, CAP);
        StandIn.Game game = play(account);
        tab(game, CRAFTING);
        game.runUntil(() -> shows(window(game), "craft"));
        button(window(game), OmegaPack.CRAFT_CATEGORIES, 3).trigger();
        game.runUntil(() -> shows(window(game), "output") && item(window(game), CAP) != null);
        button(window(game), CommonPack.UI_CONTROLLS, 0).trigger();
        game.runUntil(() -> game.notes.contains("success"));
        assertEquals(List.of(PELT), locked(() -> List.copyOf(account.backpack)));
        // the chosen category outlives the panel: back to the first for the tests after this one
        button(window(game), OmegaPack.CRAFT_CATEGORIES, 0).trigger();
        game.runUntil(() -> button(window(game), OmegaPack.CRAFT_CATEGORIES, 16) != null);
        game.scenario.release();
    }

    @Test
    void aClanIsCreatedInTheClanTabAndBuildsThroughTheOmegaBuildingWindow() throws Exception {
        Account account = hero("omebeaver", server.world.settings.MINIMUM_LEVEL_FOR_CLAN_CREATE);
        StandIn.Game game = play(account);
        tab(game, CLAN);
        game.runUntil(() -> find(window(game), p -> p instanceof TextButton) != null);
        game.typed.addAll(List.of("OMB", "Omega Beavers"));
        ((Button) find(window(game), p -> p instanceof TextButton)).trigger();
        game.runUntil(() -> shows(window(game), "clan [OMB] Omega Beavers"));
        Clan clan = locked(() -> account.clan);
        locked(() -> clan.gold = 150);
        // the info tab's Omega buttons announce and talk to the clan
        button(window(game), CommonPack.CLAN_TABS, 1).trigger();
        game.typed.add("Build dams");
        game.runUntil(() -> button(window(game), CommonPack.CONTEXT_BUTTONS, 23) != null);
        button(window(game), CommonPack.CONTEXT_BUTTONS, 23).trigger();
        game.runUntil(() -> shows(window(game), "Build dams"));
        game.typed.add("hello dam");
        button(window(game), CommonPack.CONTEXT_BUTTONS, 10).trigger();
        game.runUntil(() -> shows(hud(game), "omebeaver: [OMB] hello dam"));

        button(window(game), CommonPack.CLAN_TABS, 2).trigger();
        Predicate<Playable> buildButton = p -> p instanceof Button b && b.getSpriteModel().getTextureInfo() != null
                && "clan_buildings".equals(b.getSpriteModel().getTextureInfo().getPack().getName());
        game.runUntil(() -> find(window(game), buildButton) != null);
        ((Button) find(window(game), buildButton)).trigger();
        game.runUntil(() -> shows(popup(game), "Storehouse") && find(popup(game), p -> p instanceof TextButton) != null);
        ((Button) find(popup(game), p -> p instanceof TextButton)).trigger();
        Layer foreground = game.ctx.getLayerManager().getForegroundLayer();
        game.runUntil(() -> button(foreground, CommonPack.UI_CONTROLLS, 0) != null);
        button(foreground, CommonPack.UI_CONTROLLS, 0).trigger();
        game.runUntil(() -> locked(() -> clan.gold) == 50L);
        game.scenario.release();
    }
}
