/*
 * Drives the game's window through the Player extension to test logging in, password recovery,
 * registering, deleting an account, walking onto another map and downloading the configuration,
 * all against a local server. Server state is created and read inside locked calls. Widgets are
 * looked up and edited inside game.on, the way root's own comment asks for render-thread reads.
 * The helpers register accounts straight into the server world, reach the stage root by
 * reflection, and fill the screen's text fields in the order find returns them.
 */
package com.fenrivo.mmo.standin;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.fenrivo.mmo.GdxFilesManager;
import com.fenrivo.mmo.RemoteConfiguration;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.screens.MMOGame;
import com.fenrivo.mmo.screens.Player;
import de.golfgl.gdxgameanalytics.GameAnalytics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;

import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.ports;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The account jobs in the game's window against the stand-in: logging in, leaving and coming
 * back, bad logins and the password recovery they offer, registering, deleting the account, the
 * next map, and the configuration a new game downloads. The password change is in
 * MapSettingsEditorJobsTest, beside the settings window it starts from.
 */
@ExtendWith(Player.class)
class AccountJobsTest {
    /**
     * Set once per test instance; under JUnit's default per-method lifecycle that means once for
     * each test.
     */
    private final Player game = Player.first();

    /**
     * Resolves a localized string by key, so buttons and messages are found by the text the game
     * actually shows.
     */
    private String text(String key) {
        return game.game.getString(key);
    }

    /**
     * The root of the game's stage, which the game keeps to its package; read it on the render thread.
     */
    private Group root() throws Exception {
        return root(game.game);
    }

    private static Group root(MMOGame game) throws Exception {
        // getStage is not reachable from this package, so reflection with setAccessible is needed;
        // the stage root holds every actor, letting find search the whole screen.
        Method stage = MMOGame.class.getDeclaredMethod("getStage");
        stage.setAccessible(true);
        return ((Stage) stage.invoke(game)).getRoot();
    }

    /**
     * Registers the account with password pw directly in the server world and places its hero
     * before any client logs in, inside locked like every server-world access in these tests.
     */
    private static Account account(String login, V2d position) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            account.hero.position = position;
            return account;
        });
    }

    private V2d heroTile() throws Exception {
        return game.on(() -> game.scenario().getHero().getPosition());
    }

    /**
     * From the main menu to the login screen, with its fields filled in.
     */
    private void loginScreen(String login, String password) throws Exception {
        game.click(game.button(text("login_button")));
        game.until(() -> game.has(text("username")));
        fill(login, password);
    }

    /**
     * Sets the first texts.length fields in order and leaves the rest alone, so fill("newcomer")
     * changes only the login and keeps the passwords typed earlier; passing more texts than there
     * are fields makes get throw.
     */
    private void fill(String... texts) throws Exception {
        game.on(() -> {
            List<TextField> fields = find(TextField.class, root());
            for (int i = 0; i < texts.length; i++)
                fields.get(i).setText(texts[i]);
            return null;
        });
    }

    @Test
    void loginEntersTheWorldAndLeavingAndComingBackFindsTheHeroWhereItWas() throws Exception {
        // The hero starts at (3,8) and is walked to (5,8); after leaving with Escape and logging
        // in again it must still stand at (5,8), which shows the server kept the moved position.
        Account account = account("returner", new V2d(3, 8));
        play(account);
        assertEquals("returner", game.on(() -> game.scenario().getHero().getLabel()));
        assertEquals(new V2d(3, 8), heroTile());
        assertEquals("returner", game.setting("login"));
        V2d tile = new V2d(5, 8);
        game.tapTile(tile);
        // Waiting for the walk to finish before leaving ensures the position saved is the final
        // tile rather than one along the way.
        game.until(() -> game.scenario().getHero().getPosition().equals(tile));
        // Esc
        game.key(Input.Keys.ESCAPE);
        game.until(() -> game.scenario() == null);
        game.menu();
        game.login("returner", "pw");
        assertEquals(tile, heroTile());
    }

    @Test
    void badLoginsEndOnTheLoginScreenWhoseDialogAsksForAPasswordRecovery() throws Exception {
        // A wrong password for an existing login opens a dialog offering recovery; its first text
        // field takes the login to recover.
        loginScreen("alice", "wrong");
        game.click(game.button(text("login_button")));
        game.until(() -> game.has(text("password_recovery_msg")));
        game.on(() -> {
            find(TextField.class, game.dialog()).get(0).setText("alice");
            return null;
        });
        game.click(game.button(text("password_recover")));
        game.until(() -> game.has(text("password_recovery_sent")) && game.dialog() == null);
        // an unknown user
        fill("nobody", "pw");
        game.click(game.button(text("login_button")));
        game.until(() -> game.scenario() != null);
        game.until(() -> game.has(text("password_recovery_msg")));
    }

    @Test
    void registerRefusesATakenLoginAndEntersTheGameWithAFreeOne() throws Exception {
        game.click(game.button(text("register_button")));
        game.until(() -> game.has(text("password_confirm")));
        // alice already exists on the server, so this first attempt must be refused.
        fill("alice", "secret", "secret");
        // Every checkbox on the screen is clicked, which accepts all the rules the form requires.
        for (CheckBox rule : game.on(() -> find(CheckBox.class, root())))
            game.click(rule);
        game.click(game.button(text("register_button")));
        game.until(() -> game.has(text("registration_unsuccessful")));
        fill("newcomer");
        game.click(game.button(text("register_button")));
        game.until(() -> game.scenario() != null && game.scenario().getHero() != null);
        assertEquals("newcomer", game.on(() -> game.scenario().getHero().getLabel()));
        // The server account keeps the password exactly as it was typed.
        assertEquals("secret", locked(() -> server.world.accounts.get("newcomer").password));
    }

    @Test
    void theLoginScreensServerDialogDeletesTheAccountAtTheFifthPress() throws Exception {
        account("leaver", new V2d(3, 10));
        loginScreen("leaver", "pw");
        // These buttons have no text, so they are told apart by comparing their image drawable
        // with the skin's by identity; orElseThrow fails the test when no button matches.
        game.click(game.on(() -> find(ImageButton.class, root()).stream()
                .filter(b -> b.getStyle().imageUp == game.game.getSkin().getDrawable("units_button")).findFirst().orElseThrow()));
        game.click(game.button(text("delete_account")));
        game.until(() -> game.has(text("remove_confirmation")));
        ImageButton accept = game.on(() -> find(ImageButton.class, root()).stream()
                .filter(b -> b.getStyle().imageUp == game.game.getSkin().getDrawable("accept_button")).findFirst().orElseThrow());
        // Four presses of accept must leave the account in place, checked after pumping the game;
        // only the fifth press deletes it.
        for (int i = 0; i < 4; i++)
            game.click(accept);
        game.pump(300);
        assertTrue(locked(() -> server.world.accounts.containsKey("leaver")));
        game.click(accept);
        game.until(() -> game.has(text("success")));
        assertFalse(locked(() -> server.world.accounts.containsKey("leaver")));
    }

    @Test
    void steppingOffTheMapLeadsOntoTheNext() throws Exception {
        // Column 0 is the map's edge, so holding A to walk left steps off the first map; the test
        // waits for the hero to stand on the second map's spawn and for the account's mapName to
        // change.
        Account account = account("traveller", new V2d(0, 3));
        play(account);
        World.GameMap second = locked(() -> server.world.maps.get(1));
        game.key(Input.Keys.A, true);
        game.until(() -> game.scenario().getHero() != null && game.scenario().getHero().getPosition().equals(second.spawn()));
        game.key(Input.Keys.A, false);
        assertEquals(second.name(), locked(() -> account.hero.mapName));
    }

    @Test
    void theConfigurationDownloadGetsTheServedFilesIntoLocalStorage(@TempDir Path local) throws Exception {
        Files files = Gdx.files;
        String url = ClientGS.settings.CONFIG_URL;
        try {
            // local storage in a temporary directory, and the stand-in's configuration
            Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[]{Files.class}, (p, m, a) ->
                    m.getName().equals("local") ? files.absolute(local.resolve((String) a[0]).toString()) : m.invoke(files, a));
            // Points the download at the ConfigServer path on the local port in ports[3].
            ClientGS.settings.CONFIG_URL = "http://127.0.0.1:" + ports[3] + ConfigServer.PATH;
            GdxFilesManager saved = new GdxFilesManager();
            saved.init(ClientGS.settings.GAME_PACKAGE);
            RemoteConfiguration configuration = new RemoteConfiguration(saved);
            // A complete download is expected to return an empty list.
            assertEquals(List.of(), game.on(() -> configuration.downloadConfig(new GameAnalytics())));
            // Each served file must match its bundled copy byte for byte.
            for (String path : ConfigServer.FILES) {
                try (InputStream bundled = World.open(path)) {
                    assertArrayEquals(bundled.readAllBytes(), java.nio.file.Files.readAllBytes(local.resolve(path)));
                }
            }
        } finally {
            // Gdx.files and CONFIG_URL are shared globals, so both are restored even when an
            // assertion fails, leaving later tests the real storage and URL.
            Gdx.files = files;
            ClientGS.settings.CONFIG_URL = url;
        }
    }
}
