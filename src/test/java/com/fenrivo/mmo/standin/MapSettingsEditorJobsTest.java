/*
 * Checks the world map popup and its swipe, the MMORTS settings dialog with tap-to-move and
 * password change, and a moderator's map editor and chat commands. Tests log accounts in through
 * Player, switching the game mode where needed; back runs after each test to restore the mode from
 * the client settings and reset the tap_to_move setting. Interaction mixes HUD taps on Playables,
 * clicks on scene2d widgets in the current dialog, key events and raw touch events, with until
 * waiting for client or server state. Server changes such as new accounts, the wolf or the item
 * names go through locked, and the chat-command test puts the two item names back in a finally
 * block.
 */
package com.fenrivo.mmo.standin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.fenrivo.mmo.GdxFilesManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;

import static com.fenrivo.mmo.screens.Player.all;
import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.screens.Player.shows;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Jobs 61 and 62 in the game's window against the stand-in: the world map and its swipe, the
 * settings window (which MMORTS opens from its back window's settings tab) and its password
 * change, and what a moderator edits through the edit button and the chat commands.
 */
@ExtendWith(Player.class)
class MapSettingsEditorJobsTest {

    @AfterEach
    void back() throws Exception {
        // Restores the mode from GAME_TYPE, since settings switches to MMORTS and would leave it
        // there.
        Player.mode(GAME.valueOf(ClientGS.settings.GAME_TYPE));
        Player.first().on(() -> {
            GdxFilesManager files = new GdxFilesManager();
            files.init(ClientGS.settings.GAME_PACKAGE);
            // Overwrites the tap_to_move setting that theSettingsWindowTurnsTapToMoveOff stores as
            // false.
            files.saveSetting("tap_to_move", null);
            return null;
        });
    }

    /**
     * An account whose hero stands on a tile of its own in the first map's north.
     */
    private static Account account(String login, int x) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            // Each test passes its own x on row 60, so heroes stand on separate tiles.
            account.hero.position = new V2d(x, 60);
            return account;
        });
    }

    private static V2d heroTile(Player game) throws Exception {
        return game.on(() -> game.scenario().getHero().getPosition());
    }

    /**
     * The shown land's frame of "worldmap" and the number of its clouds, or null while closed.
     */
    private static List<Integer> land(Player game) throws Exception {
        // The land is the popup sprite from the worldmap pack; the result pairs its frame with the
        // count of cloud sprites.
        Playable map = find(game.popup(), p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == TexturePack.getTexture("worldmap"));
        return map == null ? null : List.of(map.getSpriteModel().getTextureInfo().getPosition(), all(game.popup(),
                p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                        && p.getSpriteModel().getTextureInfo().getPack() == CommonPack.CLOUD).size());
    }

    /**
     * A finger drawn from right to left across the window.
     */
    private static void swipe(Player game) throws Exception {
        game.on(() -> {
            InputProcessor input = Gdx.input.getInputProcessor();
            // The finger goes down at x 700, halfway up, and is dragged in two steps to x 300, a
            // 400-pixel move leftwards.
            int y = Gdx.graphics.getHeight() / 2;
            input.touchDown(700, y, 0, Input.Buttons.LEFT);
            input.touchDragged(500, y, 0);
            input.touchDragged(300, y, 0);
            return input.touchUp(300, y, 0, Input.Buttons.LEFT);
        });
    }

    @Test
    void theWorldMapShowsTheHerosLandAndASwipeTheNext() throws Exception {
        Player game = play(account("mapper", 50));
        game.type("m");
        // The hero's own name on the map shows the popup is filled.
        game.until(() -> shows(game.popup(), "mapper"));
        // the first land: 0.0 is entered, 1.0, 0.1 and 1.1 lie under clouds; the own name is
        // black, the merchant an icon
        assertEquals(List.of(0, 3), game.on(() -> land(game)));
        // 0xFF000000 is opaque black.
        assertEquals(0xFF000000, game.on(() -> ((TextLabel) find(game.popup(), p -> p instanceof TextLabel l
                && "mapper".equals(l.getText()))).getColor()));
        assertNotNull(game.on(() -> find(game.popup(), frame(CommonPack.UI_ICONS, MapHandler.SHOP - 1))));
        swipe(game);
        // The second land is frame 1 with 6 clouds; one more swipe wraps back to frame 0 with 3.
        game.until(() -> List.of(1, 6).equals(land(game)));
        // and the one after the last is the first again
        swipe(game);
        game.until(() -> List.of(0, 3).equals(land(game)));
    }

    /**
     * An MMORTS hero in the game, its settings window opened from the back window's tab.
     */
    private static Player settings(Account account) throws Exception {
        // The mode must be MMORTS before play, because the settings tab is looked for in its back
        // window.
        Player.mode(GAME.MMORTS);
        Player game = play(account);
        game.tap(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 0));
        // Frame 4 of TAB_ICONS is the tab that opens the settings dialog.
        game.until(() -> find(game.window(), frame(CommonPack.TAB_ICONS, 4)) != null);
        game.tap(() -> find(game.window(), frame(CommonPack.TAB_ICONS, 4)));
        game.until(() -> game.dialog() != null);
        return game;
    }

    @Test
    void theSettingsWindowTurnsTapToMoveOff() throws Exception {
        Player game = settings(account("settler", 53));
        // The checkbox text is wrapped at 24, so the search compares against the same wrapped
        // string.
        String tapToMove = TextUtil.wrapText(game.game.getString("settings_tap_to_move"), 24);
        game.click(game.on(() -> find(CheckBox.class, game.dialog()).stream()
                .filter(c -> c.getText().toString().equals(tapToMove)).findFirst().orElseThrow()));
        assertEquals("false", game.on(() -> game.setting("tap_to_move")));
        // The first ImageButton of the dialog closes it.
        game.click(game.on(() -> find(ImageButton.class, game.dialog()).get(0)));
        game.until(() -> game.dialog() == null);
        // a tap on the map walks nowhere
        game.tapTile(new V2d(55, 58));
        // After 800 ms of frames the hero must still stand on 53,60, not on the tapped 55,58.
        game.pump(800);
        assertEquals(new V2d(53, 60), heroTile(game));
    }

    @Test
    void aPasswordChangedInItsDialogLogsInOnTheNextMap() throws Exception {
        Account account = account("keyholder", 0);
        Player game = settings(account);
        game.click(game.button(game.game.getString("change_password")));
        game.until(() -> game.dialog() != null && find(TextField.class, game.dialog()).size() == 2);
        game.on(() -> {
            // Both text fields receive the same new password.
            find(TextField.class, game.dialog()).forEach(f -> f.setText("new-pw"));
            return null;
        });
        game.click(game.on(() -> find(TextButton.class, game.dialog()).get(0)));
        game.until(() -> game.has(game.game.getString("password_changed")) && game.dialog() == null);
        assertEquals("new-pw", locked(() -> account.password));
        // GameScreen hands the new password on; the map change logs in again with it
        World.GameMap second = locked(() -> server.world.maps.get(1));
        // The hero stands at x 0; A is held until the hero stands on the second map's spawn, then
        // released.
        game.key(Input.Keys.A, true);
        game.until(() -> game.scenario() != null && game.scenario().getHero() != null
                && game.scenario().getHero().getPosition().equals(second.spawn()));
        game.key(Input.Keys.A, false);
    }

    /**
     * The moderator in the game, near a tile of its own.
     */
    private static Player moderator() throws Exception {
        locked(() -> {
            Account mod = server.world.accounts.get("mod");
            // The moderator account is moved onto the first map at 54,60 before logging in.
            mod.hero.mapName = server.world.maps.get(0).name();
            return mod.hero.position = new V2d(54, 60);
        });
        // The moderator logs in through the first game with its own password.
        return Player.first().login("mod", "mod123");
    }

    @Test
    void theModeratorsEditButtonOpensTheMapEditorWhoseUnitsModeRenamesAWolf() throws Exception {
        WorldEntity wolf = locked(() -> {
            // A wolf with a fresh unique id is added at 56,61, the tile tapped below.
            WorldEntity entity = new WorldEntity(server.world.newUniqueId(), World.WOLF, null, server.world.maps.get(0).name(), new V2d(56, 61));
            server.world.entities.add(entity);
            return entity;
        });
        Player game = moderator();
        game.tap(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 6));
        game.click(game.button("Units"));
        // a tap in the units mode inspects the tile; the parameter dialog renames the wolf there
        game.tapTile(new V2d(56, 61));
        // The parameter dialog names the wolf by its unique id after "#".
        game.until(() -> game.has("#" + wolf.uniqueId));
        game.on(() -> {
            find(TextField.class, game.dialog()).get(0).setText("Grey Wolf");
            return null;
        });
        game.click(game.button("OK"));
        // The new name must reach the client's view of the wolf, not only the server.
        game.until(() -> "Grey Wolf".equals(WorldJobsTest.view(game, wolf.uniqueId).getLabel()));
    }

    /**
     * Enter opens the chat's input, Enter sends the line.
     */
    private static void say(Player game, String line) throws Exception {
        game.key(Input.Keys.ENTER);
        game.type(line);
        game.key(Input.Keys.ENTER);
    }

    private static void close(Player game, String button) throws Exception {
        // Clicks the named button, then waits until no dialog is open.
        game.click(game.button(button));
        game.until(() -> game.dialog() == null);
    }

    @Test
    void theModeratorsChatCommandsOpenTheEditorsWhoseResultsComeBack() throws Exception {
        // Items 1 and 2 are edited below, so their strings are kept for the finally block to put
        // back.
        String item1 = locked(() -> server.world.items.get(1)), item2 = locked(() -> server.world.items.get(2));
        Player game = moderator();
        try {
            say(game, "/colors");
            game.until(() -> game.has("A"));
            close(game, "Cancel");
            say(game, "/recolor_name mod");
            game.until(() -> game.has("mod"));
            close(game, "Cancel");
            // Apply gives the item the editor's matrix, which every player gets
            say(game, "/recolor_item 1");
            // Before Apply the item has no MATRIX, so the wait below proves the matrix came back
            // from the server.
            assertFalse(game.on(() -> game.scenario().getItemManager().createItemById(1).hasParam(CommonItemParam.MATRIX)));
            game.click(game.button("Apply"));
            game.until(() -> game.scenario().getItemManager().createItemById(1).hasParam(CommonItemParam.MATRIX));
            game.click(game.on(() -> find(ImageButton.class, game.dialog()).get(0)));
            game.until(() -> game.dialog() == null);
            say(game, "/translate_item 2");
            game.until(() -> game.has("#2"));
            game.on(() -> {
                find(TextField.class, game.dialog()).get(0).setText("Wool cap");
                return null;
            });
            close(game, "OK");
            game.until(() -> game.scenario().getItemManager().createItemById(2).getName().equals("Wool cap"));
            say(game, "/translate_entity " + World.WOLF);
            game.until(() -> game.has("#" + World.WOLF));
            close(game, "Cancel");
        } finally {
            // Runs even when an assertion fails, so later tests see the item names as they were.
            locked(() -> {
                server.world.items.put(1, item1);
                return server.world.items.put(2, item2);
            });
        }
    }
}
