/*
 * Drives the desktop game through its menus, with the window and server that the Player extension
 * starts before the class. Each test clicks, types and presses keys through the stage, and reads
 * the result through jobs run on the render thread. The extension only takes the window back to
 * the main menu after each test. Any test that changes the game mode, the language, the saved
 * server or the server port restores it itself. The account tests go through registration, the
 * settings tab and deleting the account.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.standin.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.ServerSocket;
import java.util.List;

import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The game as the desktop launcher starts it, in its window (CI runs the tests under Xvfb),
 * driven through the stage's input like a player: every test starts and ends on the main menu.
 */
@ExtendWith(Player.class)
class DesktopStartTest {
    /**
     * The launcher's window that the extension opened in beforeAll.
     */
    private final Player p = Player.first();
    private final MMOGame game = p.game;

    @Test
    void launcherOpensTheMainMenuWithItsFiveButtons() throws Exception {
        // Button texts are collected on the render thread, in the order of the actor tree, and
        // only from visible actors.
        assertEquals(List.of("Log in", "Register", "Language", "Help", "Credits"), p.on(() ->
                find(TextButton.class, game.getStage().getRoot()).stream().map(b -> b.getText().toString()).toList()));
    }

    @Test
    void choosingALanguageRebuildsTheMenuInIt() throws Exception {
        p.click(p.button("Language"));
        // The language list shows each language under its own name.
        p.click(p.button("Deutsch"));
        p.until(() -> p.has("Anmelden") && p.has("Mitwirkende"));
        // Switching back to English matters because the other tests look buttons up by their
        // English text.
        p.click(p.button("Sprache"));
        p.click(p.button("English"));
        p.until(() -> p.has("Log in"));
    }

    @Test
    void creditsOpenAndGoBack() throws Exception {
        p.click(p.button("Credits"));
        p.until(() -> game.getScreen() instanceof CreditsScreen);
        assertTrue(p.on(() -> find(Label.class, game.getStage().getRoot()).stream()
                .anyMatch(l -> l.getText().toString().startsWith("Fenrivo MMO"))));
        // The back button is taken to be the first visible ImageButton on the credits screen.
        p.click(p.on(() -> find(ImageButton.class, game.getStage().getRoot()).get(0)));
        p.until(() -> game.getScreen() instanceof MainMenuScreen);
    }

    @Test
    void eachModeOpensItsLoginAndRegisterScreensAndEscapeGoesBack() throws Exception {
        // The finally block restores the mode from the settings and rebuilds the menu, so later
        // tests start in the configured mode.
        try {
            for (GAME mode : GAME.values()) {
                p.on(() -> {
                    GS.gameType = mode;
                    // A new MainMenuScreen is built so the menu reflects the mode just set.
                    game.setScreen(new MainMenuScreen(game));
                    return null;
                });
                p.click(p.button("Log in"));
                p.until(() -> game.getScreen() instanceof LoginScreen);
                escape();
                p.click(p.button("Register"));
                // The second half of the condition waits until the main menu, also a
                // CustomSizeScreen, has actually been left.
                p.until(() -> game.getScreen() instanceof CustomSizeScreen && !(game.getScreen() instanceof MainMenuScreen));
                // MMORTS has its own register screen; every other mode uses RegisterScreen.
                assertEquals(mode == GAME.MMORTS ? MMORTSRegisterScreen.class : RegisterScreen.class, game.getScreen().getClass());
                escape();
            }
        } finally {
            p.on(() -> {
                GS.gameType = GAME.valueOf(ClientGS.settings.GAME_TYPE);
                game.setScreen(new MainMenuScreen(game));
                return null;
            });
        }
    }

    @Test
    void loggingInWithoutServerEndsOnTheLoginScreenWithTheConnectionProblem() throws Exception {
        // Port 0 gets a free port; the socket is closed at once, so nothing listens there when the
        // login connects.
        try (ServerSocket s = new ServerSocket(0)) {
            // The assignment's value is what the Callable returns.
            p.on(() -> ClientGS.SERVER_PORT = s.getLocalPort());
        }
        try {
            p.click(p.button("Log in"));
            p.until(() -> game.getScreen() instanceof LoginScreen);
            p.on(() -> {
                List<TextField> fields = find(TextField.class, game.getStage().getRoot());
                fields.get(0).setText("alice");
                fields.get(1).setText("alice123");
                return null;
            });
            p.click(p.button("Log in"));
            // The message is read in the game's current language, so the check doesn't depend on
            // English.
            String problem = p.on(() -> game.getString("server_connection_problem"));
            p.until(() -> game.getScreen() instanceof LoginScreen && p.has(problem));
        } finally {
            // The port goes back to the server's game port from Player.ports[0].
            p.on(() -> ClientGS.SERVER_PORT = Player.ports[0]);
        }
    }

    @Test
    void mmortsRegisterScreenRegistersTheHeroFromTheServersListAndSettingsDeleteTheAccount() throws Exception {
        String login = "h21rts";
        try {
            // Makes the server that the extension started play MMORTS for this account.
            World.modeOverride = GAME.MMORTS.name();
            p.on(() -> {
                GS.gameType = GAME.MMORTS;
                game.setScreen(new MainMenuScreen(game));
                return null;
            });
            p.click(p.button("Register"));
            p.until(() -> game.getScreen() instanceof MMORTSRegisterScreen);
            // the hero picker opens once the server's list has come
            ImageButton picker = p.on(() -> find(ImageButton.class, game.getStage().getRoot()).stream()
                    .filter(b -> b.getStyle().imageUp == game.getSkin().getDrawable("player_blank")
                            || b.getStyle().imageUp == game.getSkin().getDrawable("player_blank_small"))
                    .findFirst().orElseThrow());
            // Up to 50 clicks, 200 ms apart, until the dialog opens, since clicks before the
            // server's list arrives open nothing.
            for (int i = 0; i < 50 && p.on(() -> p.dialog() == null); i++) {
                p.click(picker);
                Thread.sleep(200);
            }
            assertTrue(p.on(() -> p.has(game.getString("race_human"))));
            // The dialog's button named "hero" picks the hero.
            p.click(p.on(() -> find(ImageButton.class, p.dialog()).stream()
                    .filter(b -> "hero".equals(b.getName())).findFirst().orElseThrow()));
            p.until(() -> p.dialog() == null);
            p.on(() -> {
                find(TextField.class, game.getStage().getRoot()).get(0).setText(login);
                return null;
            });
            // Every visible check box on the screen is ticked.
            for (CheckBox rule : p.on(() -> find(CheckBox.class, game.getStage().getRoot())))
                p.click(rule);
            p.click(p.button(p.on(() -> game.getString("register_button"))));
            p.until(() -> p.scenario() != null && p.scenario().getHero() != null);
            // The game saved a generated password of 8 characters.
            assertEquals(8, p.setting("password").length());
            assertEquals(login, p.setting("login"));

            // the settings tab of the back window
            p.tap(() -> Player.button(p.hud(), CommonPack.MAIN_BUTTONS, 0));
            p.until(() -> find(p.window(), frame(CommonPack.TAB_ICONS, 4)) != null);
            p.tap(() -> find(p.window(), frame(CommonPack.TAB_ICONS, 4)));
            p.click(p.button(p.on(() -> game.getString("delete_account"))));
            // Deleting the account leads back to the login screen with a dialog to confirm.
            p.until(() -> game.getScreen() instanceof LoginScreen && p.dialog() != null);
            ImageButton accept = p.on(() -> find(ImageButton.class, p.dialog()).stream()
                    .filter(b -> b.getStyle().imageUp == game.getSkin().getDrawable("accept_button"))
                    .findFirst().orElseThrow());
            for (int i = 0; i < 5; i++)
                p.click(accept);
            // the server's OK: done, and the saved login is forgotten
            p.until(() -> p.has(game.getString("success")) && p.setting("login").isEmpty() && p.setting("password").isEmpty());
        } finally {
            // Clears the override and restores the configured mode even when the test fails.
            World.modeOverride = null;
            p.on(() -> GS.gameType = GAME.valueOf(ClientGS.settings.GAME_TYPE));
        }
    }

    @Test
    void aSavedServerNoLongerListedFallsBackToTheDefaultServer() throws Exception {
        // A server entry is "host:port", so local[1] is the default server's port.
        String[] local = ClientGS.settings.SERVERS.get(ClientGS.settings.DEFAULT_SERVER).split(":");
        try {
            assertEquals(Integer.parseInt(local[1]), (int) p.on(() -> {
                // A saved server named "gone" isn't in the list, so updateCurrentServer falls back
                // to the default server.
                game.getFileManager().saveSetting(ClientGS.PREFERENCE_SERVER, "gone");
                ClientGS.updateCurrentServer(game.getFileManager());
                return ClientGS.SERVER_PORT;
            }));
        } finally {
            // The default server's port isn't the test server's, so address and ports are pointed
            // back at Player.HOST and Player.ports.
            p.on(() -> {
                game.getFileManager().saveSetting(ClientGS.PREFERENCE_SERVER, ClientGS.settings.DEFAULT_SERVER);
                ClientGS.SERVER_ADDRESS = Player.HOST;
                ClientGS.SERVER_PORT = Player.ports[0];
                // The lambda must return a value; the port assigned last serves.
                return ClientGS.PURCHASE_PORT = Player.ports[2];
            });
        }
    }

    /**
     * ESC on the login or register screen must lead back to the main menu.
     */
    private void escape() throws Exception {
        p.key(Input.Keys.ESCAPE);
        p.until(() -> game.getScreen() instanceof MainMenuScreen);
    }
}
