package com.fenrivo.mmo.standin;

import com.badlogic.gdx.Gdx;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2f;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.fenrivo.mmo.screens.Player.all;
import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 37-45 in the game's window against the stand-in: the backpack and its item window, the
 * loot (gravepack), the toolbox with its hotkeys and spells, and the level points. Item ids are
 * those of standin/items.txt.
 */
@ExtendWith(Player.class)
class ItemsJobsTest {
    private static final int SWORD = 1, CAP = 2, POTION = 3, SHIELD = 6, BOW = 31, SPELL = 32;
    /**
     * USE is a plain frame number of the action buttons, while the other three take their frame
     * from RpgCategory; act passes any of them as the ACTION_BUTTONS frame to tap in the item
     * window.
     */
    private static final int USE = 7, WEAR = RpgCategory.EQUIP_ITEM, TAKE_OFF = RpgCategory.UNEQUIP_ITEM, DROP = RpgCategory.DROP_ITEM;

    /**
     * A new hero with these items in its backpack and, worn, the sword if asked.
     */
    static Account hero(String login, boolean sword, Integer... backpack) {
        // The world is changed only inside locked, so the account is complete before play can load
        // it.
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            // Whatever register put in the backpack is replaced by exactly the given ids in the
            // given order; with no ids the backpack ends up empty.
            account.backpack.clear();
            account.backpack.addAll(List.of(backpack));
            // The worn sword is not added to the backpack, so a worn sword shows on the figure but
            // not in the backpack list.
            if (sword) account.worn.set(ItemsHandler.WEAPON_SLOT, SWORD);
            return account;
        });
    }

    /**
     * The item ids shown below root, in the order they are drawn.
     */
    static List<Integer> items(Playable root) {
        // The order is the order all walks the tree, which the tests compare against lists such as
        // SHIELD, SWORD.
        return all(root, p -> p instanceof ItemView).stream().map(v -> ((ItemView) v).getItem().getId()).toList();
    }

    private static Playable figure(Player game) throws Exception {
        // The figure is frame 0 of MAN_CHARACTER_ITEMS inside the window, so items(figure) lists
        // only the worn items drawn on it.
        return find(game.window(), frame(CommonPack.MAN_CHARACTER_ITEMS, 0));
    }

    static ItemView view(Playable root, int itemId) {
        // Returns the first match or null, which lets until wait for an item to appear or vanish.
        return (ItemView) find(root, p -> p instanceof ItemView && ((ItemView) p).getItem().getId() == itemId);
    }

    /**
     * Taps an item of the root, then the button of its item window.
     */
    static void act(Player game, Playable root, int itemId, int button) throws Exception {
        game.tap(() -> view(root, itemId));
        // The item window opens only after the first tap is handled, so tapping its button without
        // this wait would find nothing.
        game.until(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, button) != null);
        game.tap(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, button));
    }

    private static Player openBackpack(Account account) throws Exception {
        Player game = play(account);
        game.type("i");
        // The gold is read from the server first; once the counter shows that value, the backpack
        // window is open and filled.
        String gold = String.valueOf(locked(() -> account.gold));
        game.until(() -> gold.equals(gold(game)));
        return game;
    }

    private static String gold(Player game) throws Exception {
        Playable counter = find(game.window(), p -> p instanceof GoldCounter);
        // Null while no GoldCounter is drawn, so until keeps waiting instead of failing.
        return counter == null ? null : ((TextLabel) find(counter, p -> p instanceof TextLabel)).getText();
    }

    /**
     * The toolbox buttons in hotkey order: the skills first, then one per item.
     */
    private static List<CountButton> toolbox(Player game) throws Exception {
        // Dropping the MAIN_BUTTONS keeps only toolbox buttons, in HUD order, which is the order
        // the hotkeys count.
        return game.hud().getContainedPlayables().stream().filter(p -> p instanceof CountButton
                && p.getSpriteModel().getTextureInfo().getPack() != CommonPack.MAIN_BUTTONS).map(p -> (CountButton) p).toList();
    }

    /**
     * The toolbox button showing an item's icon (a frame of the items sheet).
     */
    private static CountButton toolboxItem(Player game, int icon) throws Exception {
        // The first child's frame is the icon; skill icons are excluded so a skill drawn with the
        // same frame is not taken for the item, and null means no button shows that item.
        return toolbox(game).stream().filter(b -> !b.getContainedPlayables().isEmpty()
                && b.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPack() != CommonPack.SKILLS
                && b.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition() == icon).findFirst().orElse(null);
    }

    /**
     * A finger down or up on a HUD button, which the HUD draws in the window's pixels.
     */
    private static void press(Player game, Playable button, boolean down) throws Exception {
        game.on(() -> {
            V2f at = button.getSpriteModel().getPosition();
            // The sprite's y counts up from the bottom while libGDX touch input counts down from
            // the top, so it is flipped: in a 480-pixel window a button at y 40 is touched at y
            // 440.
            int x = (int) at.getX(), y = Gdx.graphics.getHeight() - (int) at.getY();
            return down ? Gdx.input.getInputProcessor().touchDown(x, y, 0, 0) : Gdx.input.getInputProcessor().touchUp(x, y, 0, 0);
        });
    }

    @Test
    void theInventoryKeyAndButtonShowTheBackpackTheWornItemsAndTheGold() throws Exception {
        Player game = openBackpack(hero("packer", true, CAP, POTION));
        // The window also draws the worn items, so the sword is filtered out to leave the backpack
        // alone.
        assertEquals(List.of(CAP, POTION), game.on(() -> items(game.window()).stream().filter(id -> id != SWORD).toList()));
        assertEquals(List.of(SWORD), game.on(() -> items(figure(game))));
        // the same key closes it, the button opens it again
        game.type("i");
        // The window counts as closed once it holds no playables.
        game.until(() -> game.window().getContainedPlayables().isEmpty());
        game.tap(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 0));
        game.until(() -> "100".equals(gold(game)));
    }

    @Test
    void usingAPotionHealsTheHeroAndUsesItUp() throws Exception {
        Account account = hero("drinker", false, POTION, CAP);
        // Life set to 3 so the potion's heal shows as 4.
        locked(() -> account.hero.life = 3);
        Player game = openBackpack(account);
        act(game, game.on(game::window), POTION, USE);
        game.until(() -> items(game.window()).equals(List.of(CAP)));
        assertEquals(4, (int) game.on(() -> game.scenario().getHero().getLife()));
        assertEquals(List.of(CAP), locked(() -> List.copyOf(account.backpack)));
    }

    @Test
    void wearingPutsTheItemOnTheFigureAndTakingOffBringsItBack() throws Exception {
        Account account = hero("dresser", false, SWORD, SHIELD);
        Player game = openBackpack(account);
        act(game, game.on(game::window), SWORD, WEAR);
        game.until(() -> items(figure(game)).equals(List.of(SWORD)));
        // the weapon in hand is drawn in the fire button
        assertEquals(List.of(SWORD), game.on(() -> items(find(game.hud(), frame(CommonPack.JOYSTICK_FIRE, 0)))));
        act(game, game.on(() -> figure(game)), SWORD, TAKE_OFF);
        // The taken-off sword comes back after the shield, at the end of the backpack.
        game.until(() -> items(figure(game)).isEmpty() && items(game.window()).equals(List.of(SHIELD, SWORD)));
        // the shield needs level 2: its level shows in red and it offers no wear button
        game.tap(() -> view(game.window(), SHIELD));
        String level = game.game.getString("level") + ": 2";
        game.until(() -> find(game.popup(), p -> p instanceof TextLabel && level.equals(((TextLabel) p).getText())) != null);
        // -65536 is the signed int of ARGB 0xFFFF0000, the red the comment above names.
        assertEquals(-65536, (int) game.on(() -> ((TextLabel) find(game.popup(), p -> p instanceof TextLabel && level.equals(((TextLabel) p).getText()))).getColor()));
        assertNull(game.on(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, WEAR)));
        // -1 in the worn list is the empty weapon slot.
        assertEquals(-1, (int) locked(() -> account.worn.get(ItemsHandler.WEAPON_SLOT)));
    }

    @Test
    void droppingLeavesTheItemOnTheGroundWhereItCanBePickedUpAgain() throws Exception {
        Account account = hero("dropper", false, CAP);
        Player game = openBackpack(account);
        // Ground loot is drawn in the HUD, so the drop is seen as one more HUD item than before.
        int loot = game.on(() -> items(game.hud()).size());
        act(game, game.on(game::window), CAP, DROP);
        game.until(() -> locked(() -> account.backpack.isEmpty()) && items(game.hud()).size() == loot + 1);
        // Typing i closes the backpack so the dropped cap in the HUD can be tapped.
        game.type("i");
        game.tap(() -> view(game.hud(), CAP));
        game.until(() -> !items(game.hud()).contains(CAP));
        assertEquals(List.of(CAP), locked(() -> List.copyOf(account.backpack)));
    }

    @Test
    void lootIsPickedUpOrClearedAndAFullBackpackOpensForRoom() throws Exception {
        Account account = hero("looter", false);
        ArrayList<Integer> taken = new ArrayList<>();
        locked(() -> {
            // heard first, then left to the stand-in's own take
            server.items.itemAction(ItemAction.TAKE, (session, p) -> {
                if (session.account == account) taken.add(p.itemIdx);
                return false;
            });
            return null;
        });
        Player game = play(account);
        // a new hero finds its first loot at its feet
        game.until(() -> items(game.hud()).containsAll(ItemsHandler.FIRST_LOOT));
        game.tap(() -> view(game.hud(), POTION));
        game.until(() -> toolboxItem(game, 2) != null);
        assertEquals(List.of(POTION), locked(() -> List.copyOf(account.backpack)));
        // the take names the item's place in the loot
        assertEquals(List.of(ItemsHandler.FIRST_LOOT.indexOf(POTION)), locked(() -> List.copyOf(taken)));
        // Clearing must empty both the HUD and the server's loot list, hence the two waits below.
        game.tap(() -> button(game.hud(), CommonPack.UI_CONTROLLS, RpgCategory.CLEAR));
        game.until(() -> items(game.hud()).isEmpty());
        game.until(() -> locked(() -> server.items.hero(account).loot.isEmpty()));

        Account full = hero("hoarder", false);
        // Filling to BACKPACK_CAPACITY leaves no room, so taking the bow must fail and the bow
        // must stay on the ground.
        locked(() -> full.backpack.addAll(Collections.nCopies(World.BACKPACK_CAPACITY, CAP)));
        // The first game goes back to the menu before the second hero plays.
        game.menu();
        Player other = play(full);
        other.until(() -> items(other.hud()).contains(BOW));
        other.tap(() -> view(other.hud(), BOW));
        // A full backpack opens the backpack window to make room, then the toast follows.
        other.until(() -> !other.window().getContainedPlayables().isEmpty());
        other.until(() -> other.toast(other.game.getString("BACKPACK_IS_FULL")));
        assertTrue(other.on(() -> items(other.hud()).contains(BOW)));
        assertEquals(World.BACKPACK_CAPACITY, (int) locked(() -> full.backpack.size()));
    }

    @Test
    void toolboxButtonsAndHotkeysUseItemsOneAtATime() throws Exception {
        // Both potions share one toolbox button whose count is 2; the cap gets no button of that
        // icon.
        Account account = hero("quaffer", false, POTION, CAP, POTION);
        Player game = play(account);
        game.until(() -> toolboxItem(game, 2) != null);
        assertEquals(2, (int) game.on(() -> toolboxItem(game, 2).getCount()));
        game.tap(() -> toolboxItem(game, 2));
        // One tap uses one potion, dropping the count from 2 to 1.
        game.until(() -> toolboxItem(game, 2).getCount() == 1);
        // hotkeys count the toolbox buttons from 1
        game.type(String.valueOf(game.on(() -> toolbox(game).indexOf(toolboxItem(game, 2)) + 1)));
        game.until(() -> toolboxItem(game, 2) == null);
        assertEquals(List.of(CAP), locked(() -> List.copyOf(account.backpack)));
    }

    @Test
    void holdingASpellCastsItOnReleaseAndOpeningAWindowCancelsIt() throws Exception {
        Account account = hero("caster", false, SPELL);
        locked(() -> account.hero.life = 2);
        Player game = play(account);
        game.until(() -> toolboxItem(game, 7) != null);
        // Mana before the cast, to show below that the cast spent some.
        int mana = locked(() -> server.items.hero(account).mana);
        Button spell = game.on(() -> toolboxItem(game, 7));
        press(game, spell, true);
        // Casting is set while the finger is held and the heal lands only on release.
        game.until(() -> locked(() -> server.items.hero(account).casting == SPELL));
        press(game, spell, false);
        game.until(() -> game.scenario().getHero().getLife() == 5);
        assertTrue(locked(() -> server.items.hero(account).mana) < mana);

        // a cast cut short by the backpack costs nothing
        locked(() -> server.items.hero(account).mana = 0);
        press(game, spell, true);
        game.until(() -> locked(() -> server.items.hero(account).casting == SPELL));
        // Opening the backpack sets casting back to -1; the second i closes it before the finger
        // is lifted.
        game.type("i");
        game.until(() -> locked(() -> server.items.hero(account).casting == -1));
        game.type("i");
        press(game, spell, false);
        // 300 ms of frames give a toast time to appear before asserting there is none.
        game.pump(300);
        assertFalse(game.on(() -> game.toast(game.game.getString("NOT_ENOUGH_MANA"))));
        // released without the mana it costs, it heals nothing
        game.tap(() -> toolboxItem(game, 7));
        game.until(() -> game.toast(game.game.getString("NOT_ENOUGH_MANA")));
        assertEquals(5, (int) game.on(() -> game.scenario().getHero().getLife()));
    }

    @Test
    void aSecondWeaponLeavesTheHudAsItIsWhetherShownOrHidden() throws Exception {
        Account account = hero("dualist", true);
        Player game = play(account);
        game.until(() -> view(game.hud(), SWORD) != null);
        int shown = game.on(() -> game.hud().getContainedPlayables().size());
        // The long press on this button hides the HUD down to the button itself and a second long
        // press shows it again.
        Button close = game.on(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 5));
        // this HUD has no swap button to show for it
        Runnable second = () -> locked(() -> {
            // The packet is sent straight from the server session, once while the HUD is shown and
            // once while it is hidden.
            server.sessionOf(account).send(new MMONetwork.PacketSecondWeapon(BOW));
            return null;
        });
        second.run();
        game.pump(300);
        game.longPress(close);
        game.until(() -> game.hud().getContainedPlayables().equals(List.of(close)));
        second.run();
        game.pump(300);
        game.longPress(close);
        // Shown again, the HUD has its earlier number of playables and no null among them.
        game.until(() -> game.hud().getContainedPlayables().size() == shown);
        assertFalse(game.on(() -> game.hud().getContainedPlayables().contains(null)));
    }

    @Test
    void levelPointsGoToTheChosenAttribute() throws Exception {
        Account account = hero("scholar", false);
        Player game = openBackpack(account);
        game.tap(() -> button(game.window(), CommonPack.UI_ICONS, 0));
        // The attribute buttons are drawn in PERK_CATEGORIES order, so this index picks
        // intelligence's button and its attribute entry.
        int intelligence = server.world.settings.PERK_CATEGORIES.indexOf("intelligence");
        game.until(() -> all(game.popup(), frame(CommonPack.UI_ICONS, 0).and(p -> p instanceof Button)).size() > intelligence);
        game.tap(() -> all(game.popup(), frame(CommonPack.UI_ICONS, 0).and(p -> p instanceof Button)).get(intelligence));
        game.until(() -> find(game.popup(), p -> p instanceof TextLabel && "2".equals(((TextLabel) p).getText())) != null);
        assertEquals(2, (int) locked(() -> server.items.hero(account).attributes.get(intelligence)));
        // Spending one point leaves one fewer than a level grants.
        assertEquals(ItemsHandler.LEVEL_POINTS_A_LEVEL - 1, (int) locked(() -> server.items.hero(account).levelPoints));
    }
}
