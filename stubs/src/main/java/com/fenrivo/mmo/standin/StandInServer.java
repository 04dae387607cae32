// Stand-in for the game server, which is not part of this project. Start it before the game.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.PurchaseNetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.network.ServerAddress;
import com.fenrivo.mmo.common.util.V2d;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The core of the stand-in: the three kryonet ports (initial, game, purchase) with the client's
 * own registration lists, the configuration over HTTP, the world state and the game sessions.
 * Each area of jobs is a handler class that registers the packets it answers with on(); every
 * handler and the tick run under the world's lock, one at a time.
 * <p>
 * Usage: StandInServer [initialPort gamePort purchasePort httpPort [GAME_TYPE]], default 7600 7601 7602 7603
 * and the GAME_TYPE of settings.json.
 */
public class StandInServer {
    public static final String HOST = "localhost";
    public static final int[] DEFAULT_PORTS = {7600, 7601, 7602, 7603};
    private static final int TICK = 50;

    public enum Port {
        INITIAL, GAME, PURCHASE
    }

    final World world;
    /**
     * The chat, whose command registry (chatCommand) other areas add to.
     */
    final ChatHandler chat;
    /**
     * The items, whose PacketItemAction registry (itemAction) other areas add to.
     */
    final ItemsHandler items;
    /**
     * The skills and perks, which crafting trains.
     */
    final SkillsHandler skills;
    /**
     * The purchase port, with the receipts that came.
     */
    public final PurchaseHandler purchases;
    private final String host;
    private final int[] ports;
    private final EnumMap<Port, Server> servers = new EnumMap<>(Port.class);
    private final EnumMap<Port, HashMap<Class<?>, BiConsumer<Connection, Object>>> handlers = new EnumMap<>(Port.class);
    /**
     * Game connections that have logged in.
     */
    private final ConcurrentHashMap<Connection, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Connection, Integer> protocolVersions = new ConcurrentHashMap<>();
    private final ArrayList<Runnable> tickers = new ArrayList<>();
    /**
     * What each area sends a player who has entered a map (login or map change), after the world.
     */
    private final ArrayList<Consumer<Session>> enterListeners = new ArrayList<>();
    /**
     * The context-menu commands (Category numbers) each area offers, in the order they were added.
     */
    final LinkedHashMap<Integer, ContextCommand> contextCommands = new LinkedHashMap<>();
    /**
     * The commands a tapped map point may offer (PacketContexPoint), in the order they were added.
     */
    final LinkedHashMap<Integer, PointCommand> pointCommands = new LinkedHashMap<>();
    /**
     * What answers each PacketRequestInfo type; several areas share the packet.
     */
    private final EnumMap<RequestType, Consumer<Session>> requests = new EnumMap<>(RequestType.class);
    final ArrayList<Function<Account, List<Quest>>> questSources = new ArrayList<>();
    private final ConfigServer config;
    private ScheduledExecutorService ticker;

    public StandInServer(String host, int initialPort, int gamePort, int purchasePort, int httpPort) throws IOException {
        this.host = host;
        this.ports = new int[]{initialPort, gamePort, purchasePort};
        world = new World();
        servers.put(Port.INITIAL, new Server(32768, 8192, ClientGS.getSerialization(InitialNetwork.packetTypes)));
        servers.put(Port.GAME, new Server(65536, 65536, ClientGS.getSerialization(MMONetwork.packetTypes)));
        servers.put(Port.PURCHASE, new Server(8192, 2048, ClientGS.getSerialization(PurchaseNetwork.packetTypes)));
        for (Port port : Port.values()) {
            handlers.put(port, new HashMap<>());
        }
        config = new ConfigServer(host, httpPort);
        // both logins start with the protocol version
        on(Port.INITIAL, MMONetwork.PacketProtocolVersion.class, (c, p) -> protocolVersions.put(c, p.version));
        on(Port.GAME, MMONetwork.PacketProtocolVersion.class, (c, p) -> protocolVersions.put(c, p.version));
        on(Port.GAME, MMONetwork.PacketRequestInfo.class, (c, p) -> {
            Session session = session(c);
            RequestType[] types = RequestType.values();
            if (session != null && p.requestType >= 0 && p.requestType < types.length && requests.containsKey(types[p.requestType])) {
                requests.get(types[p.requestType]).accept(session);
            }
        });
        new AccountHandler(this);
        new WorldHandler(this);
        items = new ItemsHandler(this);
        chat = new ChatHandler(this);
        new ShopHandler(this);
        new TradeHandler(this);
        purchases = new PurchaseHandler(this);
        new SocialHandler(this);
        skills = new SkillsHandler(this);
        new CraftHandler(this);
        new PetHandler(this);
        new ClanHandler(this);
        new ContextMenuHandler(this);
        new CombatHandler(this);
        new NpcHandler(this);
        new RestHandler(this);
        new AfkHandler(this);
        new MapHandler(this);
        new SettingsHandler(this);
        new EditorHandler(this);
    }

    /**
     * Registers what answers a packet class on a port; the last registration wins.
     */
    @SuppressWarnings("unchecked")
    public <T> void on(Port port, Class<T> type, BiConsumer<Connection, T> handler) {
        handlers.get(port).put(type, (BiConsumer<Connection, Object>) handler);
    }

    /**
     * What a context-menu command offers and does: offeredOn tells whether the menu of a target
     * lists it, run carries it out when the player picks it.
     */
    public record ContextCommand(BiPredicate<Session, WorldEntity> offeredOn, BiConsumer<Session, WorldEntity> run) {
    }

    /**
     * Adds a context-menu command; the last one added under a number wins.
     */
    public void contextCommand(int command, BiPredicate<Session, WorldEntity> offeredOn, BiConsumer<Session, WorldEntity> run) {
        contextCommands.put(command, new ContextCommand(offeredOn, run));
    }

    /**
     * A command of a map point's menu: offeredAt tells whether a tile's menu lists it.
     */
    public record PointCommand(BiPredicate<Session, V2d> offeredAt, BiConsumer<Session, V2d> run) {
    }

    public void pointCommand(int command, BiPredicate<Session, V2d> offeredAt, BiConsumer<Session, V2d> run) {
        pointCommands.put(command, new PointCommand(offeredAt, run));
    }

    /**
     * The point commands offered at a tile.
     */
    public ArrayList<Integer> pointMenu(Session session, V2d tile) {
        ArrayList<Integer> menu = new ArrayList<>();
        pointCommands.forEach((command, point) -> {
            if (point.offeredAt().test(session, tile)) {
                menu.add(command);
            }
        });
        return menu;
    }

    /**
     * Registers what answers a logged-in player's PacketRequestInfo of one type.
     */
    public void request(RequestType type, Consumer<Session> answer) {
        requests.put(type, answer);
    }

    /**
     * A quest in a player's log: its text ("img:item_<id>[:n] " tags show items) and the entity
     * it leads to, which the quest marker shows while it is on the player's map; null for none.
     */
    public record Quest(String text, WorldEntity target) {
    }

    /**
     * Adds the quests an area gives a player; SocialHandler shows them in the quest log
     * (GET_QUEST_LOG) and as quest markers.
     */
    public void quests(Function<Account, List<Quest>> source) {
        questSources.add(source);
    }

    /**
     * Runs after WorldHandler has sent a player the map, the entities and the backpack capacity.
     */
    public void onEnter(Consumer<Session> listener) {
        enterListeners.add(listener);
    }

    void entered(Session session) {
        for (Consumer<Session> listener : enterListeners) {
            listener.accept(session);
        }
    }

    /**
     * Runs every TICK ms under the world's lock.
     */
    public void everyTick(Runnable runnable) {
        tickers.add(runnable);
    }

    public void start() throws IOException {
        for (Port port : Port.values()) {
            Server server = servers.get(port);
            HashMap<Class<?>, BiConsumer<Connection, Object>> portHandlers = handlers.get(port);
            server.addListener(new Listener() {
                @Override
                public void received(Connection connection, Object packet) {
                    BiConsumer<Connection, Object> handler = portHandlers.get(packet.getClass());
                    if (handler != null) {
                        synchronized (world) {
                            try {
                                handler.accept(connection, packet);
                            } catch (RuntimeException e) {
                                // one failed answer must not stop the port
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void disconnected(Connection connection) {
                    protocolVersions.remove(connection);
                    sessions.remove(connection);
                }
            });
            InetSocketAddress address = new InetSocketAddress(host, ports[port.ordinal()]);
            // the client opens UDP on the game port only when USE_UDP is set, and a server with
            // UDP drops the clients that do not
            server.bind(address, port == Port.GAME && world.settings.USE_UDP ? address : null);
            server.start();
        }
        config.start();
        ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            synchronized (world) {
                for (Runnable runnable : tickers) {
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, TICK, TICK, TimeUnit.MILLISECONDS);
        log("listening on " + host + " ports " + ports[0] + " (initial) " + ports[1] + " (game) " + ports[2]
                + " (purchase), configuration at http://" + host + ":" + config.getPort() + ConfigServer.PATH);
    }

    public void stop() {
        if (ticker != null) {
            ticker.shutdownNow();
        }
        for (Server server : servers.values()) {
            server.stop();
        }
        config.stop();
    }

    /**
     * Where PacketInitialLogged and PacketChangeMap send the client.
     */
    public ServerAddress gameAddress() {
        return new ServerAddress(host, ports[1]);
    }

    /**
     * False when the connection announced another protocol than the client's.
     */
    public boolean protocolMatches(Connection connection) {
        Integer version = protocolVersions.get(connection);
        return version == null || version == ClientGS.PROTOCOL_VERSION;
    }

    public Session session(Connection connection) {
        return sessions.get(connection);
    }

    public Collection<Session> sessions() {
        return sessions.values();
    }

    public Session sessionOf(Account account) {
        for (Session session : sessions.values()) {
            if (session.account == account) {
                return session;
            }
        }
        return null;
    }

    void addSession(Session session) {
        sessions.put(session.connection, session);
    }

    void removeSession(Session session) {
        sessions.remove(session.connection);
    }

    /**
     * Sends to every player logged in on the map, except one (may be null).
     */
    public void sendToMap(String mapName, Object packet, Session except) {
        for (Session session : sessions.values()) {
            if (session != except && session.account.hero.mapName.equals(mapName)) {
                session.connection.sendTCP(packet);
            }
        }
    }

    static void log(String message) {
        System.out.println("stand-in: " + message);
    }

    public static void main(String[] args) throws IOException {
        int[] ports = DEFAULT_PORTS.clone();
        for (int i = 0; i < Math.min(args.length, ports.length); i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        // an optional fifth argument plays another GAME_TYPE than settings.json's
        if (args.length > ports.length) {
            World.modeOverride = args[ports.length];
        }
        new StandInServer(HOST, ports[0], ports[1], ports[2], ports[3]).start();
    }
}
