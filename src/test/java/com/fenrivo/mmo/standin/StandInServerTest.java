package com.fenrivo.mmo.standin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.fenrivo.mmo.RemoteConfiguration;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.panels.Headless;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.network.InitialNetwork.RegisterStatus;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.V2d;
import de.golfgl.gdxgameanalytics.GameAnalytics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The connection jobs against the stand-in on loopback: logging in through the client's own
 * Scenario, the account jobs with the packets the screens send.
 */
class StandInServerTest {
    private static final String HOST = StandIn.HOST;
    private static final int[] ports = StandIn.ports;
    private static final HashMap<String, String> saved = StandIn.saved;
    private static final FilesManager files = StandIn.files;
    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
    }

    /**
     * One short connection to the initial port, as the account screens open it: the first
     * answer, or null when none comes within a second.
     */
    private static Object ask(Object packet) throws IOException, InterruptedException {
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(4);
        Client client = new Client(32768, 8192, ClientGS.getSerialization(InitialNetwork.packetTypes));
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (!(object instanceof FrameworkMessage)) answers.add(object);
            }
        });
        client.start();
        try {
            client.connect(4500, HOST, ports[0]);
            client.sendTCP(packet);
            return answers.poll(1, TimeUnit.SECONDS);
        } finally {
            client.stop();
        }
    }

    private static RegisterStatus status(Object answer) {
        return ((InitialNetwork.PacketRegisterUserResponse) answer).status;
    }

    private static Object login(String login, String password) throws IOException, InterruptedException {
        HashMap<String, String> values = new HashMap<>();
        values.put("user", login);
        values.put("pass", password);
        return ask(new InitialNetwork.PacketInitialLoginV4(values));
    }

    private static Account register(String login, String password) {
        synchronized (server.world) {
            return server.world.register(login, password, null, null);
        }
    }

    @Test
    void loginEntersTheWorldAndBadLoginsEndOnTheLoginScreen() throws Exception {
        StandIn.Game game = new StandIn.Game("alice", "alice123").play();
        assertEquals(List.of(), game.ends);
        assertEquals("alice", game.scenario.getHero().getLabel());
        World.GameMap first = server.world.maps.get(0);
        assertEquals(first.spawn(), game.scenario.getHero().getPosition());
        assertEquals(first.size(), V2d.div(game.maps.get(0).getMapPixelSize(), ClientGS.settings.TILE_SIZE));
        assertEquals("alice", saved.get("login"));
        game.scenario.release();

        assertEquals(List.of("bad_password"), new StandIn.Game("alice", "wrong").play().ends);
        assertEquals(List.of("no_such_user"), new StandIn.Game("nobody", "alice123").play().ends);
    }

    @Test
    void leavingAndLoggingInAgainFindsTheHeroWhereItWas() throws Exception {
        StandIn.Game game = new StandIn.Game("bob", "bob123").play();
        V2d start = game.scenario.getHero().getPosition();
        game.scenario.sendPacket(new MMONetwork.PacketMoveHero(Direction.N));
        game.runUntil(() -> !game.scenario.getHero().getPosition().equals(start));
        game.scenario.sendPacket(new MMONetwork.PacketMoveHero(Direction.O));
        Thread.sleep(300);
        // Esc
        game.scenario.onEvent(new Event(GameEvent.KEY_BACK));
        assertEquals(List.of("null"), game.ends);

        StandIn.Game again = new StandIn.Game("bob", "bob123").play();
        assertEquals(V2d.add(start, new V2d(0, 1)), again.scenario.getHero().getPosition());
        again.scenario.release();
    }

    @Test
    void steppingOffTheMapChangesTheMap() throws Exception {
        Account carol = register("carol", "carol123");
        synchronized (server.world) {
            carol.hero.position = new V2d(0, 3);
        }
        StandIn.Game game = new StandIn.Game("carol", "carol123").play();
        game.scenario.sendPacket(new MMONetwork.PacketMoveHero(Direction.W));
        // PacketChangeMap: the client reconnects, logs in again and gets the blank second map
        game.runUntil(() -> game.maps.size() == 2 && game.scenario.getHero() != null);
        World.GameMap second = server.world.maps.get(1);
        assertEquals(second.name(), carol.hero.mapName);
        assertEquals(second.size(), V2d.div(game.maps.get(1).getMapPixelSize(), ClientGS.settings.TILE_SIZE));
        assertEquals(second.spawn(), game.scenario.getHero().getPosition());
        game.scenario.release();
    }

    @Test
    void registerWithEitherScreenThenLogIn() throws Exception {
        // MMORTS asks for the races and looks first
        InitialNetwork.PacketListAvailableCharacters characters = (InitialNetwork.PacketListAvailableCharacters)
                ask(new InitialNetwork.PacketGetAvailableCharacters());
        String race = characters.racesAvailable.get(0);
        String look = characters.characters.get(race).get(0);
        assertEquals(RegisterStatus.OK, status(ask(new InitialNetwork.PacketRegisterUserV3("dave", "Ab3dEf9h", race, look))));
        assertEquals(RegisterStatus.LOGIN_TAKEN, status(ask(new InitialNetwork.PacketRegisterUserV3("dave", "x", race, look))));
        assertEquals(RegisterStatus.ERROR, status(ask(new InitialNetwork.PacketRegisterUserV3("eve", "x", race, "no_look"))));
        // FT and Omega send neither
        assertEquals(RegisterStatus.OK, status(ask(new InitialNetwork.PacketRegisterUserV3("frank", "pw", null, null))));

        StandIn.Game game = new StandIn.Game("dave", "Ab3dEf9h").play();
        assertEquals("dave", game.scenario.getHero().getLabel());
        // the look is the hero's outfit
        assertEquals(List.of(look.split("&")), game.scenario.getHero().getComposition());
        game.scenario.release();
        assertInstanceOf(InitialNetwork.PacketInitialLogged.class, login("frank", "pw"));
    }

    @Test
    void deleteAccountNeedsThePassword() throws Exception {
        register("gina", "gina123");
        assertEquals(RegisterStatus.BAD_PASSWORD, status(ask(new InitialNetwork.PacketDeleteUser("gina", "wrong"))));
        assertEquals(RegisterStatus.OK, status(ask(new InitialNetwork.PacketDeleteUser("gina", "gina123"))));
        assertInstanceOf(InitialNetwork.PacketLoginError.class, login("gina", "gina123"));
        synchronized (server.world) {
            assertTrue(server.world.entities.stream().noneMatch(e -> "gina".equals(e.label)));
        }
    }

    @Test
    void changePasswordNeedsTheOldOne() throws Exception {
        register("hugo", "old");
        assertEquals(RegisterStatus.BAD_PASSWORD, status(ask(new InitialNetwork.PacketChangePassword("hugo", "wrong", "new"))));
        assertEquals(RegisterStatus.OK, status(ask(new InitialNetwork.PacketChangePassword("hugo", "old", "new"))));
        assertEquals("bad_password", ((InitialNetwork.PacketLoginErrorV2) login("hugo", "old")).message);
        assertInstanceOf(InitialNetwork.PacketInitialLogged.class, login("hugo", "new"));
    }

    @Test
    void passwordRecoveryIsNotedWithoutAnswer() throws Exception {
        assertNull(ask(new InitialNetwork.PacketForgotPassword("alice", "en")));
    }

    @Test
    void configurationDownloadsTheIndexedAssetsOnce(@TempDir Path local) throws Exception {
        com.badlogic.gdx.Files before = Gdx.files;
        com.badlogic.gdx.Files headless = new HeadlessFiles();
        // local storage in a temporary directory
        Gdx.files = Headless.stub(com.badlogic.gdx.Files.class, (p, m, a) -> m.getName().equals("local")
                ? headless.absolute(local.resolve((String) a[0]).toString()) : m.invoke(headless, a));
        try {
            ClientGS.settings.CONFIG_URL = "http://" + HOST + ":" + ports[3] + "/config/";
            RemoteConfiguration config = new RemoteConfiguration(files);
            assertEquals(List.of(), config.downloadConfig(new GameAnalytics()));
            assertTrue(config.reloadNeeded());
            for (String path : ConfigServer.FILES) {
                try (InputStream bundled = World.open(path)) {
                    assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(local.resolve(path)));
                }
            }
            // the versions are known now: nothing is fetched again
            config = new RemoteConfiguration(files);
            assertEquals(List.of(), config.downloadConfig(new GameAnalytics()));
            assertFalse(config.reloadNeeded());
        } finally {
            Gdx.files = before;
        }
    }
}
