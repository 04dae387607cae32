package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.MiniMap;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.ScreenResizeEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static com.fenrivo.mmo.standin.StandIn.button;
import static com.fenrivo.mmo.standin.StandIn.find;
import static com.fenrivo.mmo.standin.StandIn.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs whose path differs in the MMORTS mode, with the stand-in and the client both playing
 * it: MMORTSGUI's HUD, MMORTSBackGUI's tabs (MMORTSBackpack, LevelPointsPopup, the clan build
 * grid, MMORTSCraftingContent, settings) and MMORTSChatManager. Item ids are those of
 * standin/items.txt.
 */
class MmortsJobsTest {
    private static final int SWORD = 1, CAP = 2, POTION = 3, BOW = 31, SPELL = 32;
    private static final int USE = 7, DROP = 3, WEAR = 4;
    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
        World.modeOverride = GAME.MMORTS.name();
        GS.gameType = GAME.MMORTS;
    }

    @AfterAll
    static void reset() {
        World.modeOverride = null;
        GS.gameType = GAME.valueOf(ClientGS.settings.GAME_TYPE);
    }

    private static <T> T locked(Supplier<T> read) {
        synchronized (server.world) {
            return read.get();
        }
    }

    /**
     * A new hero with these items in its backpack and, worn, the sword if asked.
     */
    private static Account hero(String login, boolean sword, Integer... backpack) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            account.backpack.clear();
            account.backpack.addAll(List.of(backpack));
            if (sword) {
                account.worn.set(ItemsHandler.WEAPON_SLOT, SWORD);
            }
            return account;
        });
    }

    private static StandIn.Game play(Account account) throws InterruptedException {
        StandIn.Game game = new StandIn.Game(account.login, "pw").play();
        game.scenario.onEvent(new ScreenResizeEvent(new V2d(1080, 1920)));
        game.runUntil(() -> true);
        return game;
    }

    private static void all(Playable root, Predicate<Playable> match, List<Playable> found) {
        for (Playable p : root.getContainedPlayables()) {
            if (match.test(p)) found.add(p);
            all(p, match, found);
        }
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

    private static List<Integer> items(Playable root) {
        ArrayList<Playable> views = new ArrayList<>();
        all(root, p -> p instanceof ItemView, views);
        return views.stream().map(v -> ((ItemView) v).getItem().getId()).toList();
    }

    private static Playable fire(StandIn.Game game) {
        return find(hud(game), frame(CommonPack.JOYSTICK_FIRE, 0));
    }

    private static void tap(Playable view) {
        V2d at = view.getSpriteModel().getPosition().toV2d();
        view.onEvent(new UIEvent(GameEvent.SINGLE_CLICK, at, at));
    }

    private static ItemView view(Playable root, int itemId) {
        return (ItemView) find(root, p -> p instanceof ItemView v && v.getItem().getId() == itemId);
    }

    /**
     * The backpack button of the HUD opens MMORTSBackGUI on its backpack tab.
     */
    private static StandIn.Game openBackpack(Account account, List<Integer> shown) throws InterruptedException {
        StandIn.Game game = play(account);
        button(hud(game), CommonPack.MAIN_BUTTONS, 0).trigger();
        game.runUntil(() -> items(window(game)).containsAll(shown));
        return game;
    }

    /**
     * Taps an item of the backpack tab and the button of its item window.
     */
    private static void act(StandIn.Game game, int itemId, int button) throws InterruptedException {
        tap(view(window(game), itemId));
        game.runUntil(() -> button(popup(game), CommonPack.ACTION_BUTTONS, button) != null);
        button(popup(game), CommonPack.ACTION_BUTTONS, button).trigger();
    }

    private static boolean shows(Playable root, String text) {
        return find(root, p -> p instanceof TextLabel l && text.equals(l.getText())) != null;
    }

    /**
     * The chat lines the HUD shows.
     */
    private static List<String> chat(StandIn.Game game) {
        ArrayList<Playable> labels = new ArrayList<>();
        all(hud(game), p -> p instanceof TextLabel l && l.getText() != null && l.getText().contains(": "), labels);
        return labels.stream().map(p -> ((TextLabel) p).getText()).toList();
    }

    /**
     * The chat button, then the text typed into the input it opens.
     */
    private static void say(StandIn.Game game, String text) {
        game.typed.add(text);
        button(hud(game), CommonPack.MAIN_BUTTONS, 1).trigger();
    }

    /**
     * Taps a chat line, then the button of the menu it opens; ignore and report ask first.
     */
    private static void lineMenu(StandIn.Game game, String line, String button) {
        TextLabel label = (TextLabel) find(hud(game), p -> p instanceof TextLabel l && line.equals(l.getText()));
        // the size the text is drawn at; nothing is drawn here
        label.getSpriteModel().setRequestedSize(new V2d(600, 40));
        label.onEvent(new UIEvent(GameEvent.SINGLE_CLICK, V2d.add(label.getSpriteModel().getPosition().toV2d(), new V2d(10, -20)), null));
        ((Button) find(popup(game), p -> p instanceof TextButton && shows(p, button))).trigger();
        if (!button.equals("translate")) {
            button(popup(game), CommonPack.UI_CONTROLLS, 0).trigger();
        }
    }

    /**
     * Taps the entity, then the command in the menu the server sends.
     */
    private static void command(StandIn.Game game, WorldEntity entity, int command) throws InterruptedException {
        game.runUntil(() -> find(game.ctx.getLayerManager().getUnitsLayer(), p -> p instanceof EntityView e && e.getUniqueId() == entity.uniqueId) != null);
        EntityView view = (EntityView) find(game.ctx.getLayerManager().getUnitsLayer(),
                p -> p instanceof EntityView e && e.getUniqueId() == entity.uniqueId);
        game.scenario.getContextMenu(view);
        Predicate<Button> wanted = b -> b.getSpriteModel().getTextureInfo().getPosition() == command;
        game.runUntil(() -> view.getContextButtons().stream().anyMatch(wanted));
        view.getContextButtons().stream().filter(wanted).findFirst().get().trigger();
    }

    /**
     * A tab button of the open MMORTSBackGUI.
     */
    private static void tab(StandIn.Game game, int tab) {
        ((Button) find(window(game), p -> p instanceof Button && !p.getContainedPlayables().isEmpty()
                && frame(CommonPack.TAB_ICONS, tab).test(p.getContainedPlayables().get(0)))).trigger();
    }

    @Test
    void theSwapButtonTakesTheBackpacksWeaponInHand() throws Exception {
        Account account = hero("rts-archer", true, CAP, BOW);
        StandIn.Game game = play(account);
        Button swap = button(hud(game), MMORTSPack.WEAPON_CHANGE, 0);
        assertNotNull(swap);
        game.runUntil(() -> items(fire(game)).equals(List.of(SWORD)));
        swap.trigger();
        game.runUntil(() -> items(fire(game)).equals(List.of(BOW)));
        assertEquals(List.of(CAP, SWORD), locked(() -> List.copyOf(account.backpack)));
        // and back
        swap.trigger();
        game.runUntil(() -> items(fire(game)).equals(List.of(SWORD)));
        assertEquals(List.of(CAP, BOW), locked(() -> List.copyOf(account.backpack)));
        game.scenario.release();
    }

    @Test
    void theBackpackTabWearsTakesOffUsesAndDrops() throws Exception {
        Account account = hero("rts-packer", false, SWORD, POTION, CAP);
        locked(() -> account.hero.life = 3);
        StandIn.Game game = openBackpack(account, List.of(SWORD, POTION, CAP));
        act(game, SWORD, WEAR);
        game.runUntil(() -> locked(() -> account.worn.get(ItemsHandler.WEAPON_SLOT)) == SWORD
                && items(window(game)).equals(List.of(POTION, CAP, SWORD)));
        assertEquals(List.of(SWORD), items(fire(game)));
        // the worn sword's window offers the same button, which takes it off
        act(game, SWORD, WEAR);
        game.runUntil(() -> locked(() -> account.worn.get(ItemsHandler.WEAPON_SLOT)) == -1);
        game.runUntil(() -> items(window(game)).equals(List.of(POTION, CAP, SWORD)));
        act(game, POTION, USE);
        game.runUntil(() -> items(window(game)).equals(List.of(CAP, SWORD)));
        assertEquals(4, game.scenario.getHero().getLife());
        act(game, CAP, DROP);
        game.runUntil(() -> locked(() -> account.backpack.equals(List.of(SWORD))));
        assertEquals(List.of(SWORD), items(window(game)));
        assertTrue(items(hud(game)).contains(CAP));
        game.scenario.release();
    }

    @Test
    void levelPointsGoToTheChosenAttribute() throws Exception {
        Account account = hero("rts-scholar", false);
        StandIn.Game game = openBackpack(account, List.of());
        game.runUntil(() -> button(window(game), CommonPack.UI_ICONS, 0) != null);
        button(window(game), CommonPack.UI_ICONS, 0).trigger();
        ArrayList<Playable> plus = new ArrayList<>();
        all(popup(game), frame(CommonPack.UI_ICONS, 0).and(p -> p instanceof Button), plus);
        int strength = server.world.settings.PERK_CATEGORIES.indexOf("strength");
        ((Button) plus.get(strength)).trigger();
        game.runUntil(() -> find(popup(game), p -> p instanceof TextLabel l && "2".equals(l.getText())) != null);
        assertEquals(2, (int) locked(() -> server.items.hero(account).attributes.get(strength)));
        assertEquals(ItemsHandler.LEVEL_POINTS_A_LEVEL - 1, (int) locked(() -> server.items.hero(account).levelPoints));
        game.scenario.release();
    }

    @Test
    void inspectingAPlayerOpensTheMmortsPlayerViewAndACastShowsTheGreenDot() throws Exception {
        Account other = hero("rts-seen", true);
        Account account = hero("rts-seer", false, SPELL);
        locked(() -> account.hero.position = V2d.add(other.hero.position, new V2d(0, 2)));
        StandIn.Game game = play(account);
        command(game, other.hero, Category.INFO);
        game.runUntil(() -> items(popup(game)).equals(List.of(SWORD)));
        button(popup(game), CommonPack.UI_CONTROLLS, 11).trigger();
        game.runUntil(() -> items(popup(game)).isEmpty());

        // holding the spell's toolbox button puts the dot by the fire button once the server
        // echoes the start; releasing it takes the dot away with the end's echo
        Predicate<Playable> dot = frame(CommonPack.UI_CONTROLLS, 19);
        Predicate<Playable> spellButton = p -> p instanceof CountButton && !p.getContainedPlayables().isEmpty()
                && p.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPack() != CommonPack.SKILLS
                && p.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition() == 7;
        game.runUntil(() -> find(hud(game), spellButton) != null);
        Button spell = (Button) find(hud(game), spellButton);
        V2d at = spell.getSpriteModel().getPosition().toV2d();
        spell.onEvent(new UIEvent(GameEvent.CLICK_TOUCH, at, at));
        game.runUntil(() -> find(hud(game), dot) != null);
        spell.onEvent(new UIEvent(GameEvent.CLICK_RELEASED, at, at));
        game.runUntil(() -> find(hud(game), dot) == null);
        game.scenario.release();
    }

    @Test
    void chatLinesAreTranslatedIgnoredAndReportedAndTheNotifyButtonReadsMessages() throws Exception {
        Account absent = hero("rts-absent", false);
        StandIn.Game game = play(hero("rts-critic", false)), other = play(hero("rts-shouter", false));
        say(other, "Hallo freund, wo ist Bob");
        game.runUntil(() -> chat(game).contains("rts-shouter: Hallo freund, wo ist Bob"));
        lineMenu(game, "rts-shouter: Hallo freund, wo ist Bob", "translate");
        game.runUntil(() -> chat(game).contains("rts-shouter: Hello friend, where is Bob"));
        lineMenu(game, "rts-shouter: Hallo freund, wo ist Bob", "report");
        game.runUntil(() -> locked(() -> server.chat.reports.contains("rts-critic about rts-shouter: Hallo freund, wo ist Bob")));
        lineMenu(game, "rts-shouter: Hallo freund, wo ist Bob", "ignore");
        game.runUntil(() -> chat(game).contains("*: You no longer see what rts-shouter writes."));

        say(game, "/w rts-absent see you");
        game.runUntil(() -> chat(game).contains("*: rts-absent is away; the message waits for them."));
        StandIn.Game away = play(absent);
        away.runUntil(() -> button(hud(away), CommonPack.MAIN_BUTTONS, 4) instanceof CountButton b && b.getCount() == 1);
        button(hud(away), CommonPack.MAIN_BUTTONS, 4).trigger();
        away.runUntil(() -> chat(away).contains("rts-critic: see you"));
        assertNull(button(hud(away), CommonPack.MAIN_BUTTONS, 4));
        // the minimap opens the world map with the hero's name on its land
        ((MiniMap) find(hud(away), p -> p instanceof MiniMap)).click();
        away.runUntil(() -> shows(popup(away), "rts-absent"));
        game.scenario.release();
        other.scenario.release();
        away.scenario.release();
    }

    @Test
    void theCraftingTabMakesTheChosenRecipe() throws Exception {
        Account account = hero("rts-smith", false, 5);
        StandIn.Game game = openBackpack(account, List.of(5));
        tab(game, 3);
        game.runUntil(() -> view(window(game), 6) != null);
        tap(view(window(game), 6));
        game.runUntil(() -> shows(window(game), "input"));
        button(window(game), CommonPack.UI_CONTROLLS, 0).trigger();
        game.runUntil(() -> locked(() -> account.backpack.equals(List.of(6))));
        game.scenario.release();
    }

    @Test
    void theClanTabOpensTheBuildGridWhoseBuildingIsPlaced() throws Exception {
        Clan clan = new Clan("RTS", "Builders of RTS");
        clan.gold = 250;
        Account account = locked(() -> {
            Account a = server.world.register("rts-builder", "pw", null, null);
            a.level = 5;
            V2d size = server.world.maps.get(0).size();
            a.hero.position = new V2d(size.getX() - 10, size.getY() - 8);
            a.clan = clan;
            clan.members.add(a.login);
            clan.ranks.put(a.login, 2);
            return a;
        });
        StandIn.Game game = openBackpack(account, List.of());
        tab(game, 1);
        Predicate<Playable> buildButton = p -> p instanceof Button b && b.getSpriteModel().getTextureInfo() != null
                && "clan_buildings".equals(b.getSpriteModel().getTextureInfo().getPack().getName());
        ArrayList<Playable> grid = new ArrayList<>();
        game.runUntil(() -> {
            grid.clear();
            all(window(game), buildButton, grid);
            return grid.size() == ClanHandler.TYPES.size();
        });
        ((Button) grid.get(0)).trigger();
        // the MMORTS building window
        game.runUntil(() -> shows(popup(game), "Storehouse"));
        button(popup(game), CommonPack.ACTION_BUTTONS, 2).trigger();
        Layer foreground = game.ctx.getLayerManager().getForegroundLayer();
        game.runUntil(() -> button(foreground, CommonPack.UI_CONTROLLS, 0) != null);
        button(foreground, CommonPack.UI_CONTROLLS, 0).trigger();
        game.runUntil(() -> locked(() -> clan.gold) == 150);
        game.scenario.release();
    }

    @Test
    void theSettingsTabOpensTheSettingsWindow() throws Exception {
        StandIn.Game game = openBackpack(hero("rts-tuner", false), List.of());
        tab(game, 4);
        assertTrue(game.called.containsKey("openSettingsWindow"));
        assertTrue(window(game).getContainedPlayables().isEmpty());
        game.scenario.release();
    }
}
