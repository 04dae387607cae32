package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.pay.InvalidItemException;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.desktop.DesktopLauncher;
import com.fenrivo.mmo.standin.StandIn;
import com.fenrivo.mmo.standin.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The game as the desktop launcher starts it, in a real window (CI runs the tests under Xvfb),
 * driven through the stage's input like a player: every test starts and ends on the main menu.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DesktopStartTest {
    private final AtomicReference<Throwable> crash = new AtomicReference<>();
    private MMOGame game;
    private Thread loop;
    private Lwjgl3Application app;

    @BeforeAll
    void open() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display: run under xvfb-run");
        game = DesktopLauncher.createGame();
        Lwjgl3ApplicationConfiguration config = DesktopLauncher.createConfiguration();
        // fresh settings, so the saved language and login of a player don't leak in
        config.setPreferencesConfig(java.nio.file.Files.createTempDirectory("mmo-prefs") + "/", Files.FileType.Absolute);
        loop = new Thread(() -> {
            try {
                new Lwjgl3Application(game, config);
            } catch (Throwable t) {
                crash.set(t);
            }
        });
        loop.start();
        // Gdx.app may still hold an application of an earlier test until this one is up
        long end = System.currentTimeMillis() + 20000;
        while (!(Gdx.app instanceof Lwjgl3Application) && System.currentTimeMillis() < end && crash.get() == null)
            Thread.sleep(50);
        assertNull(crash.get());
        app = assertInstanceOf(Lwjgl3Application.class, Gdx.app);
        until(() -> game.getScreen() instanceof MainMenuScreen);
        // the configuration download fails without the stand-in server: its dialog has a close button
        Thread.sleep(1500);
        until(() -> dialog() == null || !find(ImageButton.class, dialog()).isEmpty());
        if (onRender(() -> dialog() != null)) {
            click(onRender(() -> find(ImageButton.class, dialog()).get(0)));
            until(() -> dialog() == null);
        }
    }

    @AfterAll
    void close() throws Exception {
        if (app != null) {
            app.postRunnable(app::exit);
            loop.join(20000);
        }
        assertNull(crash.get());
    }

    @Test
    void launcherOpensTheMainMenuWithItsFiveButtons() throws Exception {
        assertEquals(List.of("Log in", "Register", "Language", "Help", "Credits"), onRender(() -> {
            ArrayList<String> texts = new ArrayList<>();
            for (TextButton b : find(TextButton.class, game.getStage().getRoot()))
                texts.add(b.getText().toString());
            return texts;
        }));
    }

    @Test
    void choosingALanguageRebuildsTheMenuInIt() throws Exception {
        click(button("Language"));
        click(button("Deutsch"));
        until(() -> has("Anmelden") && has("Mitwirkende"));
        click(button("Sprache"));
        click(button("English"));
        until(() -> has("Log in"));
    }

    @Test
    void creditsOpenAndGoBack() throws Exception {
        click(button("Credits"));
        until(() -> game.getScreen() instanceof CreditsScreen);
        assertTrue(onRender(() -> find(Label.class, game.getStage().getRoot()).stream()
                .anyMatch(l -> l.getText().toString().startsWith("Fenrivo MMO"))));
        click(onRender(() -> find(ImageButton.class, game.getStage().getRoot()).get(0)));
        until(() -> game.getScreen() instanceof MainMenuScreen);
    }

    @Test
    void eachModeOpensItsLoginAndRegisterScreensAndEscapeGoesBack() throws Exception {
        try {
            for (GAME mode : GAME.values()) {
                onRender(() -> {
                    GS.gameType = mode;
                    game.setScreen(new MainMenuScreen(game));
                    return null;
                });
                click(button("Log in"));
                until(() -> game.getScreen() instanceof LoginScreen);
                escape();
                click(button("Register"));
                until(() -> game.getScreen() instanceof CustomSizeScreen && !(game.getScreen() instanceof MainMenuScreen));
                assertEquals(mode == GAME.MMORTS ? MMORTSRegisterScreen.class : RegisterScreen.class, game.getScreen().getClass());
                escape();
            }
        } finally {
            onRender(() -> {
                GS.gameType = GAME.valueOf(ClientGS.settings.GAME_TYPE);
                game.setScreen(new MainMenuScreen(game));
                return null;
            });
        }
    }

    @Test
    void loggingInWithoutServerEndsOnTheLoginScreenWithTheConnectionProblem() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        onRender(() -> {
            ClientGS.SERVER_ADDRESS = "127.0.0.1";
            ClientGS.SERVER_PORT = closedPort;
            return null;
        });
        click(button("Log in"));
        until(() -> game.getScreen() instanceof LoginScreen);
        onRender(() -> {
            List<TextField> fields = find(TextField.class, game.getStage().getRoot());
            fields.get(0).setText("alice");
            fields.get(1).setText("alice123");
            return null;
        });
        click(button("Log in"));
        String problem = onRender(() -> game.getString("server_connection_problem"));
        until(() -> game.getScreen() instanceof LoginScreen && has(problem));
        escape();
    }

    @Test
    void mmortsRegisterScreenRegistersTheHeroFromTheServersListAndSettingsDeleteTheAccount() throws Exception {
        String login = "h21rts";
        try {
            World.modeOverride = GAME.MMORTS.name();
            onRender(() -> {
                // StandIn.start loads the settings through its own files: the game's come back, and
                // with them its server, which the finally below restores
                StandIn.start();
                ClientGS.init(game.getFileManager());
                GS.gameType = GAME.MMORTS;
                ClientGS.SERVER_ADDRESS = StandIn.HOST;
                ClientGS.SERVER_PORT = StandIn.ports[0];
                ClientGS.PURCHASE_PORT = StandIn.ports[2];
                game.setScreen(new MainMenuScreen(game));
                return null;
            });
            click(button("Register"));
            until(() -> game.getScreen() instanceof MMORTSRegisterScreen);
            // the hero picker opens once the server's list has come
            ImageButton picker = onRender(() -> find(ImageButton.class, game.getStage().getRoot()).stream()
                    .filter(b -> b.getStyle().imageUp == game.getSkin().getDrawable("player_blank")
                            || b.getStyle().imageUp == game.getSkin().getDrawable("player_blank_small"))
                    .findFirst().orElseThrow());
            long end = System.currentTimeMillis() + 10000;
            while (onRender(() -> dialog() == null)) {
                assertTrue(System.currentTimeMillis() < end, "no hero list");
                click(picker);
                Thread.sleep(200);
            }
            assertTrue(onRender(() -> has(game.getString("race_human"))));
            click(onRender(() -> find(ImageButton.class, dialog()).stream()
                    .filter(b -> "hero".equals(b.getName())).findFirst().orElseThrow()));
            until(() -> dialog() == null);
            onRender(() -> {
                find(TextField.class, game.getStage().getRoot()).get(0).setText(login);
                return null;
            });
            for (CheckBox rule : onRender(() -> find(CheckBox.class, game.getStage().getRoot())))
                click(rule);
            click(button(onRender(() -> game.getString("register_button"))));
            until(() -> game.getScreen() instanceof GameScreen);
            String password = onRender(() -> game.getFileManager().readSetting("password", ""));
            assertEquals(8, password.length());
            assertEquals(login, onRender(() -> game.getFileManager().readSetting("login", "")));

            onRender(() -> {
                ((GameScreen) game.getScreen()).openSettingsWindow();
                return null;
            });
            click(button(onRender(() -> game.getString("delete_account"))));
            until(() -> game.getScreen() instanceof LoginScreen && dialog() != null);
            ImageButton accept = onRender(() -> find(ImageButton.class, dialog()).stream()
                    .filter(b -> b.getStyle().imageUp == game.getSkin().getDrawable("accept_button"))
                    .findFirst().orElseThrow());
            for (int i = 0; i < 5; i++)
                click(accept);
            until(() -> game.getFileManager().readSetting("login", "x").isEmpty()
                    && game.getFileManager().readSetting("password", "x").isEmpty());
            // the stand-in no longer lets the player in
            StandIn.Game again = new StandIn.Game(login, password).play();
            assertNull(again.scenario.getHero());
        } finally {
            World.modeOverride = null;
            onRender(() -> {
                ClientGS.init(game.getFileManager());
                game.getFileManager().saveSetting("login", "");
                game.getFileManager().saveSetting("password", "");
                game.setScreen(new MainMenuScreen(game));
                return null;
            });
        }
    }

    @Test
    void billingOfTheDesktopNeverTakesPayment() {
        PurchaseManager billing = game.getPurchaseManager();
        ArrayList<String> events = new ArrayList<>();
        PurchaseManagerConfig config = new PurchaseManagerConfig();
        config.addOffer(new Offer().setType(OfferType.CONSUMABLE).setIdentifier("item_1"));
        billing.install(new PurchaseObserver() {
            public void handleInstall() {
                events.add("install");
            }

            public void handleInstallError(Throwable e) {
                events.add("install error");
            }

            public void handleRestore(Transaction[] transactions) {
                events.add("restore " + transactions.length);
            }

            public void handleRestoreError(Throwable e) {
                events.add("restore error");
            }

            public void handlePurchase(Transaction transaction) {
                events.add("paid " + transaction.getIdentifier());
            }

            public void handlePurchaseError(Throwable e) {
                events.add("error " + (e instanceof InvalidItemException));
            }

            public void handlePurchaseCanceled() {
                events.add("canceled");
            }
        }, config, true);
        billing.purchaseRestore();
        billing.purchase("item_1");
        billing.purchase("item_2");
        assertEquals(List.of("install", "restore 0", "canceled", "error true"), events);
    }

    private void escape() throws Exception {
        onRender(() -> {
            InputProcessor input = Gdx.input.getInputProcessor();
            input.keyDown(Input.Keys.ESCAPE);
            return input.keyUp(Input.Keys.ESCAPE);
        });
        until(() -> game.getScreen() instanceof MainMenuScreen);
    }

    /**
     * Presses and releases the mouse over the middle of the actor, through the game's input.
     */
    private void click(Actor actor) throws Exception {
        onRender(() -> {
            Vector2 p = actor.getStage().stageToScreenCoordinates(
                    actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
            InputProcessor input = Gdx.input.getInputProcessor();
            input.touchDown((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
            return input.touchUp((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
        });
    }

    private TextButton button(String text) throws Exception {
        until(() -> has(text));
        return onRender(() -> find(TextButton.class, game.getStage().getRoot()).stream()
                .filter(b -> b.getText().toString().equals(text)).findFirst().orElseThrow());
    }

    /**
     * A visible button or label on the stage shows the text.
     */
    private boolean has(String text) {
        return find(Label.class, game.getStage().getRoot()).stream().anyMatch(l -> l.getText().toString().equals(text));
    }

    private Dialog dialog() {
        List<Dialog> dialogs = find(Dialog.class, game.getStage().getRoot());
        return dialogs.isEmpty() ? null : dialogs.get(0);
    }

    private static <T extends Actor> List<T> find(Class<T> type, Actor actor) {
        ArrayList<T> found = new ArrayList<>();
        if (actor.isVisible()) {
            if (type.isInstance(actor))
                found.add(type.cast(actor));
            if (actor instanceof Group)
                for (Actor child : ((Group) actor).getChildren())
                    found.addAll(find(type, child));
        }
        return found;
    }

    private <T> T onRender(Callable<T> job) throws Exception {
        assertNull(crash.get());
        CompletableFuture<T> result = new CompletableFuture<>();
        app.postRunnable(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!onRender(condition)) {
            assertNull(crash.get());
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
