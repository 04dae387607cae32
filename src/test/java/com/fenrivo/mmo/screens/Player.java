package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;
import com.fenrivo.mmo.desktop.DesktopLauncher;
import com.fenrivo.mmo.standin.Account;
import com.fenrivo.mmo.standin.StandInServer;
import com.fenrivo.mmo.standin.World;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * A window of the game as the desktop launcher starts it (CI runs the tests under Xvfb), against
 * the stand-in server on free loopback ports. Server and windows are started once in a JVM (the
 * build gives each test class its own): the launcher's window, and a second one for a second
 * player. A player logs in
 * through the game's own screens; the tests tap, press keys, type and read what the player would.
 * As an extension it starts them before a test class, and after each test takes every window back
 * to the main menu.
 */
public class Player implements BeforeAllCallback, AfterEachCallback {
    public static final String HOST = "127.0.0.1";
    public static final int[] ports = new int[4];
    public static StandInServer server;
    private static final AtomicReference<Throwable> crash = new AtomicReference<>();
    private static final ArrayList<Player> windows = new ArrayList<>();
    private static Thread loop;

    public final MMOGame game;
    private Lwjgl3Window window;

    private Player(MMOGame game) {
        this.game = game;
    }

    public Player() {
        this(null);
    }

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        start();
    }

    @Override
    public void afterEach(ExtensionContext context) throws Exception {
        for (Player p : windows)
            p.menu();
    }

    /**
     * Starts the server and the launcher's window the first time, or again after the game died.
     */
    public static synchronized StandInServer start() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display: run under xvfb-run");
        // a port found free can be taken (or found again) before the server binds it: then
        // the server starts on other free ports
        for (int attempt = 1; server == null; attempt++) {
            for (int i = 0; i < ports.length; i++) {
                try (ServerSocket socket = new ServerSocket(0)) {
                    ports[i] = socket.getLocalPort();
                }
            }
            StandInServer started = null;
            try {
                started = new StandInServer(HOST, ports[0], ports[1], ports[2], ports[3]);
                started.start();
                server = started;
            } catch (BindException e) {
                if (started != null)
                    started.stop();
                if (attempt == 5)
                    throw e;
            }
        }
        if (loop == null || !loop.isAlive()) {
            windows.clear();
            crash.set(null);
            Object before = Gdx.app;
            Player first = new Player(DesktopLauncher.createGame());
            Lwjgl3ApplicationConfiguration config = DesktopLauncher.createConfiguration();
            // fresh settings, so the saved language and login of a player don't leak in
            config.setPreferencesConfig(java.nio.file.Files.createTempDirectory("mmo-prefs") + "/", Files.FileType.Absolute);
            loop = new Thread(() -> {
                try {
                    new Lwjgl3Application(first.game, config);
                } catch (Throwable t) {
                    t.printStackTrace();
                    crash.set(t);
                }
            });
            loop.setDaemon(true);
            loop.start();
            long end = System.currentTimeMillis() + 20000;
            while ((Gdx.app == before || !(Gdx.app instanceof Lwjgl3Application)) && crash.get() == null
                    && System.currentTimeMillis() < end)
                Thread.sleep(50);
            CompletableFuture<Lwjgl3Window> window = new CompletableFuture<>();
            Gdx.app.postRunnable(() -> window.complete(((Lwjgl3Graphics) Gdx.graphics).getWindow()));
            first.window = window.get(10, TimeUnit.SECONDS);
            first.settle();
        }
        return server;
    }

    /**
     * The launcher's window, on the main menu.
     */
    public static Player first() {
        return windows.get(0);
    }

    /**
     * The second window, opened the first time it is asked for, on the main menu. Its new game
     * reads the mode of settings.json again: the mode played stays.
     */
    public static synchronized Player second() throws Exception {
        if (windows.size() < 2) {
            GAME mode = GS.gameType;
            Player second = new Player(DesktopLauncher.createGame());
            second.window = ((Lwjgl3Application) Gdx.app).newWindow(second.game, DesktopLauncher.createConfiguration());
            second.settle();
            second.on(() -> GS.gameType = mode);
        }
        return windows.get(1);
    }

    /**
     * The game and the stand-in play the mode.
     */
    public static void mode(GAME mode) throws Exception {
        World.modeOverride = mode.name();
        first().on(() -> GS.gameType = mode);
    }

    /**
     * The account logs in with its password "pw" in the first window that is on the main menu.
     */
    public static Player play(Account account) throws Exception {
        return (first().on(() -> first().game.getScreen() instanceof MainMenuScreen) ? first() : second())
                .login(account.login, "pw");
    }

    /**
     * Log in through the main menu and the login screen, into the world.
     */
    public Player login(String login, String password) throws Exception {
        click(button(game.getString("login_button")));
        until(() -> game.getScreen() instanceof LoginScreen);
        on(() -> {
            List<TextField> fields = find(TextField.class, game.getStage().getRoot());
            fields.get(0).setText(login);
            fields.get(1).setText(password);
            return null;
        });
        click(button(game.getString("login_button")));
        until(() -> scenario() != null && scenario().getHero() != null);
        return this;
    }

    /**
     * The new game's configuration download fails (its server is the stand-in's on other ports):
     * the dialog is closed with its button, and the game is pointed at the stand-in.
     */
    private void settle() throws Exception {
        windows.add(this);
        until(() -> game.getScreen() instanceof MainMenuScreen);
        Thread.sleep(1500);
        until(() -> dialog() == null || !find(ImageButton.class, dialog()).isEmpty());
        if (on(() -> dialog() != null)) {
            click(on(() -> find(ImageButton.class, dialog()).get(0)));
            until(() -> dialog() == null);
        }
        on(() -> {
            ClientGS.SERVER_ADDRESS = HOST;
            ClientGS.SERVER_PORT = ports[0];
            ClientGS.PURCHASE_PORT = ports[2];
            return null;
        });
    }

    /**
     * Back to the main menu, leaving the game.
     */
    public void menu() throws Exception {
        on(() -> {
            if (!(game.getScreen() instanceof MainMenuScreen))
                game.setScreen(new MainMenuScreen(game));
            return null;
        });
    }

    /**
     * Runs the job on this window's render thread and returns its result.
     */
    public <T> T on(Callable<T> job) throws Exception {
        assertNull(crash.get());
        CompletableFuture<T> result = new CompletableFuture<>();
        window.postRunnable(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Waits up to ten seconds by the clock for the condition, read on the render thread.
     */
    public void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!on(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Lets the game run for a while.
     */
    public void pump(long millis) throws Exception {
        Thread.sleep(millis);
        on(() -> null);
    }

    @SuppressWarnings("unchecked")
    private <T> T screenField(String name) throws Exception {
        if (!(game.getScreen() instanceof GameScreen))
            return null;
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(game.getScreen());
    }

    /**
     * The GameScreen's context and scenario, null away from the game; read them on the render thread.
     */
    public GameContext ctx() throws Exception {
        return screenField("ctx");
    }

    public Scenario scenario() throws Exception {
        return screenField("scenario");
    }

    /**
     * A saved setting, "" when there is none.
     */
    public String setting(String key) {
        return game.getFileManager().readSetting(key, "");
    }

    public Layer hud() throws Exception {
        return ctx().getLayerManager().getHudLayer();
    }

    public Layer window() throws Exception {
        return ctx().getLayerManager().getWindowLayer();
    }

    public Layer popup() throws Exception {
        return ctx().getLayerManager().getPopupLayer();
    }

    public Layer units() throws Exception {
        return ctx().getLayerManager().getUnitsLayer();
    }

    /**
     * Presses and lifts a finger where the game draws the playable.
     */
    public void tap(Playable view) throws Exception {
        touch(() -> project(where(view)), 0);
    }

    /**
     * Taps what the call finds once it shows, on the frame the finger goes down, so that a window
     * drawn again meanwhile (a server's answer) is tapped where it is now.
     */
    public void tap(Callable<? extends Playable> view) throws Exception {
        until(() -> view.call() != null);
        touch(() -> project(where(view.call())), 0);
    }

    /**
     * Taps the first playable below the layer that matches, once it shows.
     */
    public void tap(Callable<? extends Playable> layer, Predicate<Playable> match) throws Exception {
        tap(() -> find(layer.call(), match));
    }

    /**
     * Taps the layer's button that shows this frame of the pack, once it shows.
     */
    public void tap(Callable<? extends Playable> layer, Object pack, int frame) throws Exception {
        tap(() -> button(layer.call(), pack, frame));
    }

    public void longPress(Playable view) throws Exception {
        touch(() -> project(where(view)), 1500);
    }

    /**
     * Taps the command in the entity's context menu, whose buttons sit relative to it.
     */
    public void tapMenu(EntityView entity, int command) throws Exception {
        touch(() -> {
            Button button = entity.getContextButtons().stream().filter(frame(CommonPack.CONTEXT_BUTTONS, command)).findFirst().orElseThrow();
            Vector3 at = where(entity);
            return project(at.add(button.getSpriteModel().getPosition().getX(), button.getSpriteModel().getPosition().getY(), 0));
        }, 0);
    }

    /**
     * Taps the middle of a tile of the map.
     */
    public void tapTile(V2d tile) throws Exception {
        int size = ClientGS.settings.TILE_SIZE;
        touch(() -> project(new Vector3(tile.getX() * size + size / 2f, tile.getY() * size + size / 2f, 1)), 0);
    }

    /**
     * Taps a chat line just inside where its text starts (a label's own position is on its edge,
     * which TextLabel leaves out), then the button of the menu it opens; ignore and report ask
     * first.
     */
    public void lineMenu(String line, String button) throws Exception {
        // the game sizes a label to its text when it draws it
        pump(300);
        touch(() -> {
            V2f at = find(hud(), p -> p instanceof TextLabel l && line.equals(l.getText())).getSpriteModel().getPosition();
            return new Vector3(at.getX() + 5, at.getY() - 5, 0);
        }, 0);
        String text = game.getString(button);
        tap(this::popup, p -> p instanceof com.fenrivo.mmo.client.ui.TextButton && shows(p, text));
        if (!button.equals("translate"))
            tap(this::popup, CommonPack.UI_CONTROLLS, 0);
    }

    /**
     * Where the game draws the playable: z is 1 on the layers of the world, 0 on those drawn in the
     * window's pixels.
     */
    private Vector3 where(Playable view) throws Exception {
        LayerManager layers = ctx().getLayerManager();
        Layer[] all = {layers.getGravesLayer(), layers.getUnitsLayer(), layers.getForegroundLayer(),
                layers.getHudLayer(), layers.getAlwaysLayer(), layers.getWindowLayer(), layers.getPopupLayer()};
        for (int i = 0; i < all.length; i++) {
            V2f at = drawn(all[i], view, new V2f());
            if (at != null)
                return new Vector3(at.getX(), at.getY(), i < 3 ? 1 : 0);
        }
        throw new AssertionError("not shown: " + view);
    }

    /**
     * As GameScreen.draw places it: a contained playable's offset is the sum of its parents'
     * positions.
     */
    private static V2f drawn(Playable parent, Playable view, V2f offset) {
        for (Playable p : parent.getContainedPlayables()) {
            SpriteModel model = p.getSpriteModel();
            if (p == view)
                return model.isContainsRelativePositioning() ? V2f.add(offset, model.getPosition()) : model.getPosition();
            V2f found = drawn(p, view, model != null ? V2f.add(model.getPosition(), offset) : new V2f());
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * A point of the world through the game's camera into the window's pixels.
     */
    private Vector3 project(Vector3 at) throws Exception {
        if (at.z == 1) {
            OrthographicCamera cam = screenField("cam");
            cam.project(at.set(at.x, at.y, 0));
        }
        return at;
    }

    /**
     * A tap lifts the finger in the same frame, so that a slow frame never turns it into a long press.
     */
    private void touch(Callable<Vector3> where, long hold) throws Exception {
        int[] at = on(() -> {
            Vector3 p = where.call();
            int x = (int) p.x, y = Gdx.graphics.getHeight() - (int) p.y;
            Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
            if (hold == 0)
                Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
            return new int[]{x, y};
        });
        if (hold > 0) {
            Thread.sleep(hold);
            on(() -> Gdx.input.getInputProcessor().touchUp(at[0], at[1], 0, Input.Buttons.LEFT));
        }
    }

    /**
     * Presses and releases a key.
     */
    public void key(int keycode) throws Exception {
        key(keycode, true);
        key(keycode, false);
    }

    public void key(int keycode, boolean down) throws Exception {
        on(() -> down ? Gdx.input.getInputProcessor().keyDown(keycode) : Gdx.input.getInputProcessor().keyUp(keycode));
    }

    /**
     * Types the characters.
     */
    public void type(String text) throws Exception {
        on(() -> {
            for (char c : text.toCharArray())
                Gdx.input.getInputProcessor().keyTyped(c);
            return null;
        });
    }

    /**
     * Waits for the game's text input, types the text into it and presses Enter.
     */
    public void enter(String text) throws Exception {
        until(() -> ctx().getGameListener().getTextInputSize().getY() > 0);
        type(text);
        key(Input.Keys.ENTER);
    }

    /**
     * Presses and releases the mouse over the middle of the stage's actor.
     */
    public void click(Actor actor) throws Exception {
        on(() -> {
            Vector2 p = actor.getStage().stageToScreenCoordinates(
                    actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
            InputProcessor input = Gdx.input.getInputProcessor();
            input.touchDown((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
            return input.touchUp((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
        });
    }

    /**
     * The stage's button with the text, once it shows.
     */
    public TextButton button(String text) throws Exception {
        until(() -> has(text));
        return on(() -> find(TextButton.class, game.getStage().getRoot()).stream()
                .filter(b -> b.getText().toString().equals(text)).findFirst().orElseThrow());
    }

    /**
     * A visible button or label on the stage shows the text.
     */
    public boolean has(String text) {
        return find(Label.class, game.getStage().getRoot()).stream().anyMatch(l -> l.getText().toString().equals(text));
    }

    /**
     * The toast shows the text.
     */
    public boolean toast(String text) throws Exception {
        Field field = game.getNotificationManager().getClass().getDeclaredField("toastStage");
        field.setAccessible(true);
        Stage toasts = (Stage) field.get(game.getNotificationManager());
        return toasts != null && find(Label.class, toasts.getRoot()).stream().anyMatch(l -> l.getText().toString().contains(text));
    }

    public Dialog dialog() {
        List<Dialog> dialogs = find(Dialog.class, game.getStage().getRoot());
        return dialogs.isEmpty() ? null : dialogs.get(0);
    }

    public static <T extends Actor> List<T> find(Class<T> type, Actor actor) {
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

    /**
     * Every playable below root that matches, depth first.
     */
    public static List<Playable> all(Playable root, Predicate<Playable> match) {
        ArrayList<Playable> found = new ArrayList<>();
        for (Playable p : root.getContainedPlayables()) {
            if (match.test(p)) found.add(p);
            found.addAll(all(p, match));
        }
        return found;
    }

    public static Playable find(Playable root, Predicate<Playable> match) {
        List<Playable> found = all(root, match);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Playables showing this frame of a pack.
     */
    public static Predicate<Playable> frame(Object pack, int frame) {
        return p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == pack && p.getSpriteModel().getTextureInfo().getPosition() == frame;
    }

    public static Button button(Playable root, Object pack, int frame) {
        return (Button) find(root, frame(pack, frame).and(p -> p instanceof Button));
    }

    /**
     * A text label below root shows the text.
     */
    public static boolean shows(Playable root, String text) {
        return find(root, p -> p instanceof TextLabel && ((TextLabel) p).getText() != null
                && ((TextLabel) p).getText().contains(text)) != null;
    }
}
