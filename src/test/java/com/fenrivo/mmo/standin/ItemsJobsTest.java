package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.ScreenResizeEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.standin.StandIn.button;
import static com.fenrivo.mmo.standin.StandIn.find;
import static com.fenrivo.mmo.standin.StandIn.frame;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.standin.StandIn.hud;
import static com.fenrivo.mmo.standin.StandIn.popup;
import static com.fenrivo.mmo.standin.StandIn.tap;
import static com.fenrivo.mmo.standin.StandIn.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 37-45 against the stand-in, each from the control the player touches in the MMO interface:
 * the backpack tab and its item window, the loot (gravepack), the toolbox with its hotkeys and
 * spells and the level points. Item ids are those of standin/items.txt.
 */
class ItemsJobsTest {
    private static final int SWORD = 1, CAP = 2, POTION = 3, SHIELD = 6, BOW = 31, SPELL = 32;
    private static final int USE = 7, WEAR = RpgCategory.EQUIP_ITEM, TAKE_OFF = RpgCategory.UNEQUIP_ITEM, DROP = RpgCategory.DROP_ITEM;
    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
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

    /**
     * The item ids a layer shows, in the order they are drawn.
     */
    private static List<Integer> items(Playable root) {
        ArrayList<Playable> views = new ArrayList<>();
        all(root, p -> p instanceof ItemView, views);
        return views.stream().map(v -> ((ItemView) v).getItem().getId()).toList();
    }

    /**
     * The worn items drawn on the hero figure of the backpack tab.
     */
    private static List<Integer> figure(StandIn.Game game) {
        Playable figure = find(window(game), frame(CommonPack.MAN_CHARACTER_ITEMS, 0));
        return figure == null ? List.of() : items(figure);
    }

    private static Playable fire(StandIn.Game game) {
        return find(hud(game), frame(CommonPack.JOYSTICK_FIRE, 0));
    }

    private static ItemView view(Playable root, int itemId) {
        return (ItemView) find(root, p -> p instanceof ItemView v && v.getItem().getId() == itemId);
    }

    /**
     * Taps an item of the open backpack tab and the button of its item window.
     */
    private static void act(StandIn.Game game, int itemId, int button) throws InterruptedException {
        tap(view(window(game), itemId));
        game.runUntil(() -> button(popup(game), CommonPack.ACTION_BUTTONS, button) != null);
        button(popup(game), CommonPack.ACTION_BUTTONS, button).trigger();
    }

    private static StandIn.Game openBackpack(Account account) throws InterruptedException {
        StandIn.Game game = play(account);
        game.scenario.keyTyped('i');
        String gold = String.valueOf(locked(() -> account.gold));
        game.runUntil(() -> gold.equals(gold(game)));
        return game;
    }

    private static String gold(StandIn.Game game) {
        Playable counter = find(window(game), p -> p instanceof GoldCounter);
        return counter == null ? null : ((TextLabel) find(counter, p -> p instanceof TextLabel)).getText();
    }

    /**
     * The toolbox buttons in hotkey order: the skills first, then one per item.
     */
    private static List<CountButton> toolbox(StandIn.Game game) {
        return hud(game).getContainedPlayables().stream().filter(p -> p instanceof CountButton
                && p.getSpriteModel().getTextureInfo().getPack() != CommonPack.MAIN_BUTTONS).map(p -> (CountButton) p).toList();
    }

    /**
     * The toolbox button showing an item's icon (a frame of the items sheet).
     */
    private static CountButton toolboxItem(StandIn.Game game, int icon) {
        return toolbox(game).stream().filter(b -> !b.getContainedPlayables().isEmpty()
                && b.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPack() != CommonPack.SKILLS
                && b.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition() == icon).findFirst().orElse(null);
    }

    @Test
    void theInventoryKeyShowsTheBackpackTheWornItemsAndTheGold() throws Exception {
        Account account = hero("packer", true, CAP, POTION);
        StandIn.Game game = openBackpack(account);
        assertEquals(List.of(CAP, POTION), items(window(game)).stream().filter(id -> id != SWORD).toList());
        assertEquals(List.of(SWORD), figure(game));
        assertEquals("100", gold(game));
        // the same key closes it
        game.scenario.keyTyped('i');
        assertTrue(window(game).getContainedPlayables().isEmpty());
        game.scenario.release();
    }

    @Test
    void usingAPotionHealsTheHeroAndUsesItUp() throws Exception {
        Account account = hero("drinker", false, POTION, CAP);
        locked(() -> account.hero.life = 3);
        StandIn.Game game = openBackpack(account);
        act(game, POTION, USE);
        game.runUntil(() -> items(window(game)).equals(List.of(CAP)));
        assertEquals(4, game.scenario.getHero().getLife());
        assertEquals(List.of(CAP), locked(() -> List.copyOf(account.backpack)));
        game.scenario.release();
    }

    @Test
    void wearingPutsTheItemOnTheFigureAndTakingOffBringsItBack() throws Exception {
        Account account = hero("dresser", false, SWORD, SHIELD);
        StandIn.Game game = openBackpack(account);
        act(game, SWORD, WEAR);
        game.runUntil(() -> figure(game).equals(List.of(SWORD)));
        // the weapon in hand is drawn in the fire button
        assertEquals(List.of(SWORD), items(fire(game)));
        tap(view(find(window(game), frame(CommonPack.MAN_CHARACTER_ITEMS, 0)), SWORD));
        game.runUntil(() -> button(popup(game), CommonPack.ACTION_BUTTONS, TAKE_OFF) != null);
        button(popup(game), CommonPack.ACTION_BUTTONS, TAKE_OFF).trigger();
        game.runUntil(() -> figure(game).isEmpty() && items(window(game)).equals(List.of(SHIELD, SWORD)));
        // the shield needs level 2: its level shows in red and it offers no wear button
        tap(view(window(game), SHIELD));
        game.runUntil(() -> find(popup(game), p -> p instanceof TextLabel l && "level: 2".equals(l.getText())) != null);
        assertEquals(-65536, ((TextLabel) find(popup(game), p -> p instanceof TextLabel l && "level: 2".equals(l.getText()))).getColor());
        assertNull(button(popup(game), CommonPack.ACTION_BUTTONS, WEAR));
        assertEquals(-1, (int) locked(() -> account.worn.get(ItemsHandler.WEAPON_SLOT)));
        game.scenario.release();
    }

    @Test
    void droppingLeavesTheItemOnTheGroundWhereItCanBePickedUpAgain() throws Exception {
        Account account = hero("dropper", false, CAP);
        StandIn.Game game = openBackpack(account);
        int loot = items(hud(game)).size();
        act(game, CAP, DROP);
        game.runUntil(() -> locked(() -> account.backpack.isEmpty()));
        assertEquals(loot + 1, items(hud(game)).size());
        game.scenario.keyTyped('i');
        tap(view(hud(game), CAP));
        game.runUntil(() -> locked(() -> account.backpack.equals(List.of(CAP))));
        assertFalse(items(hud(game)).contains(CAP));
        game.scenario.release();
    }

    @Test
    void lootIsPickedUpOrClearedAndAFullBackpackOpensForRoom() throws Exception {
        Account account = hero("looter", false);
        StandIn.Game game = play(account);
        // a new hero finds its first loot at its feet
        game.runUntil(() -> items(hud(game)).containsAll(ItemsHandler.FIRST_LOOT));
        tap(view(hud(game), POTION));
        game.runUntil(() -> toolboxItem(game, 2) != null);
        assertEquals(List.of(POTION), locked(() -> List.copyOf(account.backpack)));
        button(hud(game), CommonPack.UI_CONTROLLS, RpgCategory.CLEAR).trigger();
        assertTrue(items(hud(game)).isEmpty());
        game.runUntil(() -> locked(() -> server.items.hero(account).loot.isEmpty()));

        Account full = hero("hoarder", false);
        locked(() -> {
            for (int i = 0; i < World.BACKPACK_CAPACITY; i++) full.backpack.add(CAP);
            return null;
        });
        StandIn.Game other = play(full);
        other.runUntil(() -> items(hud(other)).contains(BOW));
        tap(view(hud(other), BOW));
        other.runUntil(() -> !window(other).getContainedPlayables().isEmpty());
        assertTrue(other.notes.contains("BACKPACK_IS_FULL"));
        assertTrue(items(hud(other)).contains(BOW));
        assertEquals(World.BACKPACK_CAPACITY, (int) locked(() -> full.backpack.size()));
        game.scenario.release();
        other.scenario.release();
    }

    @Test
    void toolboxButtonsAndHotkeysUseItemsOneAtATime() throws Exception {
        Account account = hero("quaffer", false, POTION, CAP, POTION);
        StandIn.Game game = play(account);
        game.runUntil(() -> toolboxItem(game, 2) != null);
        CountButton potions = toolboxItem(game, 2);
        assertEquals(2, potions.getCount());
        potions.trigger();
        game.runUntil(() -> toolboxItem(game, 2).getCount() == 1);
        // hotkeys count the toolbox buttons from 1
        int key = toolbox(game).indexOf(toolboxItem(game, 2)) + 1;
        game.scenario.keyTyped((char) ('0' + key));
        game.runUntil(() -> toolboxItem(game, 2) == null);
        assertEquals(List.of(CAP), locked(() -> List.copyOf(account.backpack)));
        game.scenario.release();
    }

    @Test
    void holdingASpellCastsItOnReleaseAndOpeningAWindowCancelsIt() throws Exception {
        Account account = hero("caster", false, SPELL);
        locked(() -> account.hero.life = 2);
        StandIn.Game game = play(account);
        game.runUntil(() -> toolboxItem(game, 7) != null);
        int mana = locked(() -> server.items.hero(account).mana);
        Button spell = toolboxItem(game, 7);
        V2d at = spell.getSpriteModel().getPosition().toV2d();
        spell.onEvent(new UIEvent(GameEvent.CLICK_TOUCH, at, at));
        game.runUntil(() -> locked(() -> server.items.hero(account).casting == SPELL));
        spell.onEvent(new UIEvent(GameEvent.CLICK_RELEASED, at, at));
        game.runUntil(() -> game.scenario.getHero().getLife() == 5);
        assertTrue(locked(() -> server.items.hero(account).mana) < mana);

        // a cast cut short by the backpack costs nothing
        locked(() -> server.items.hero(account).mana = 0);
        toolboxItem(game, 7).onEvent(new UIEvent(GameEvent.CLICK_TOUCH, at, at));
        game.runUntil(() -> locked(() -> server.items.hero(account).casting == SPELL));
        game.scenario.keyTyped('i');
        game.runUntil(() -> locked(() -> server.items.hero(account).casting == -1));
        assertFalse(game.notes.contains("NOT_ENOUGH_MANA"));
        // released without the mana it costs, it heals nothing
        game.scenario.keyTyped('i');
        toolboxItem(game, 7).onEvent(new UIEvent(GameEvent.CLICK_TOUCH, at, at));
        toolboxItem(game, 7).onEvent(new UIEvent(GameEvent.CLICK_RELEASED, at, at));
        game.runUntil(() -> game.notes.contains("NOT_ENOUGH_MANA"));
        assertEquals(5, game.scenario.getHero().getLife());
        game.scenario.release();
    }

    @Test
    void levelPointsGoToTheChosenAttribute() throws Exception {
        Account account = hero("scholar", false);
        StandIn.Game game = openBackpack(account);
        button(window(game), CommonPack.UI_ICONS, 0).trigger();
        ArrayList<Playable> plus = new ArrayList<>();
        all(popup(game), frame(CommonPack.UI_ICONS, 0).and(p -> p instanceof Button), plus);
        int intelligence = server.world.settings.PERK_CATEGORIES.indexOf("intelligence");
        ((Button) plus.get(intelligence)).trigger();
        game.runUntil(() -> find(popup(game), p -> p instanceof TextLabel l && "2".equals(l.getText())) != null);
        assertEquals(2, (int) locked(() -> server.items.hero(account).attributes.get(intelligence)));
        assertEquals(ItemsHandler.LEVEL_POINTS_A_LEVEL - 1, (int) locked(() -> server.items.hero(account).levelPoints));
        game.scenario.release();
    }
}
