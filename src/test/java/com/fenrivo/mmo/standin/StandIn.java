package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Analytics;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.EditMode;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GameListener;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.TextInputListener;
import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.ScreenResizeEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.panels.Headless;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.network.ServerAddress;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stand-in server on free loopback ports, started once for all the tests of a run, and a
 * client Scenario joined to it the way GameScreen joins it.
 */
public class StandIn {
    public static final String HOST = "127.0.0.1";
    public static final int[] ports = new int[4];
    public static final HashMap<String, String> saved = new HashMap<>();
    /**
     * Saved settings in memory, assets from the classpath.
     */
    public static final FilesManager files = Headless.stub(FilesManager.class, (p, m, a) -> switch (m.getName()) {
        case "readSetting" -> saved.getOrDefault(a[0], (String) a[1]);
        case "saveSetting" -> saved.put((String) a[0], (String) a[1]);
        case "openAssetsInputStream" -> World.open((String) a[0]);
        default -> null;
    });
    public static StandInServer server;

    /**
     * Starts the server the first time, and loads the client settings every time.
     */
    public static synchronized StandInServer start() throws IOException {
        if (server == null) {
            for (int i = 0; i < ports.length; i++) {
                try (ServerSocket socket = new ServerSocket(0)) {
                    ports[i] = socket.getLocalPort();
                }
            }
            server = new StandInServer(HOST, ports[0], ports[1], ports[2], ports[3]);
            server.start();
        }
        ClientGS.init(files);
        return server;
    }


    public static <T> T locked(Supplier<T> read) {
        synchronized (server.world) {
            return read.get();
        }
    }

    /**
     * An account's game in the portrait screen the GUIs are laid out for.
     */
    public static Game play(Account account) throws InterruptedException {
        Game game = new Game(account.login, "pw").play();
        game.scenario.onEvent(new ScreenResizeEvent(new V2d(1080, 1920)));
        return game;
    }

    /**
     * Runs the game's frames for a while.
     */
    public static void pump(Game game, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        game.runUntil(() -> System.currentTimeMillis() >= end);
    }

    public static Layer hud(Game game) {
        return game.ctx.getLayerManager().getHudLayer();
    }

    public static Layer window(Game game) {
        return game.ctx.getLayerManager().getWindowLayer();
    }

    public static Layer popup(Game game) {
        return game.ctx.getLayerManager().getPopupLayer();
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
     * A tap on the playable's own position.
     */
    public static void tap(Playable view) {
        V2d at = view.getSpriteModel().getPosition().toV2d();
        view.onEvent(new UIEvent(GameEvent.SINGLE_CLICK, at, at));
    }

    /**
     * A Scenario as GameScreen starts it; its frames run until it enters the world or ends.
     */
    public static class Game {
        public final ArrayList<String> ends = new ArrayList<>();
        public final ArrayList<TiledBackground> maps = new ArrayList<>();
        /**
         * The notifications shown; the texts the player types into the text inputs the game opens,
         * in order; the last arguments of each other GameListener call.
         */
        public final ArrayList<String> notes = new ArrayList<>();
        public final ArrayDeque<String> typed = new ArrayDeque<>();
        public final HashMap<String, Object[]> called = new HashMap<>();
        public final GameContext ctx;
        public Scenario scenario;

        public Game(String login, String password) {
            NotificationsManager texts = Headless.stub(NotificationsManager.class, (p, m, a) -> {
                if (m.getName().equals("showNotification")) notes.add((String) a[0]);
                return a != null ? a[0] : null;
            });
            EffectsManager sounds = Headless.stub(EffectsManager.class, (p, m, a) -> null);
            Analytics analytics = Headless.stub(Analytics.class, (p, m, a) -> null);
            ctx = new GameContext(Headless.stub(GameListener.class, (p, m, a) -> switch (m.getName()) {
                case "getFilesManager" -> files;
                case "getNotificationsManager" -> texts;
                case "getEffectsManager" -> sounds;
                case "getAnalytics" -> analytics;
                case "getVisibleGameWorld" -> new V2d(1080, 1920);
                // taps on the map read the editor's mode first
                case "getEditMode" -> EditMode.None;
                case "registerTiledBackground" -> maps.add((TiledBackground) a[0]);
                // GameScreen opens the login screen and releases the scenario at once
                case "onEndGame" -> {
                    ends.add(String.valueOf(a[0]));
                    scenario.release();
                    yield null;
                }
                // the chat wraps its lines by the text's width: a character half as wide as high
                case "measureText" -> new V2f(((String) a[0]).length() * (int) a[2] / 2f, (int) a[2]);
                case "getTextInputSize" -> new V2d(0);
                case "showTextInput" -> {
                    if (!typed.isEmpty()) ((TextInputListener) a[1]).onTextEntered(typed.poll());
                    yield null;
                }
                default -> {
                    called.put(m.getName(), a);
                    yield null;
                }
            }));
            ctx.setTaskExecutor(new TaskExecutor());
            scenario = new Scenario(ctx, login, password, new ServerAddress(HOST, ports[0]));
        }

        public void runUntil(BooleanSupplier done) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
                ctx.getTaskExecutor().execute();
                Thread.sleep(25);
            }
            assertTrue(done.getAsBoolean());
        }

        public Game play() throws InterruptedException {
            runUntil(() -> scenario.getHero() != null || !ends.isEmpty());
            return this;
        }
    }
}
