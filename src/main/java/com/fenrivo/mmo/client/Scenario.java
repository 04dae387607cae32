/*
 * Runs one logged-in game session on the client. It logs in through an initial server, which
 * returns a game server address and map name, then connects to that server with KryoNet. Server
 * packets become windows, toolbox changes, tiles, lights, markers and notifications. Network
 * threads only append packets to a shared queue, which a repeating packet event on the task
 * executor drains through processPacket. A start event runs the initial login, and its success
 * queues the connect event; PacketLogged then loads the map, and PacketClientSettings sets the
 * logged flag that gates movement, attacks and the disconnected screen.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.event.GameEndEvent;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.JoystickEvent;
import com.fenrivo.mmo.client.event.ScreenResizeEvent;
import com.fenrivo.mmo.client.event.TextInputEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ft.FTGUI;
import com.fenrivo.mmo.client.mmorts.MMORTSGUI;
import com.fenrivo.mmo.client.omega.OmegaGUI;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FPS;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.ProgressBar;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.BuildingStorage;
import com.fenrivo.mmo.client.windows.GameOverWindow;
import com.fenrivo.mmo.client.windows.ManageShopWindow;
import com.fenrivo.mmo.client.windows.MonsterDescription;
import com.fenrivo.mmo.client.windows.MultiTradeWindow;
import com.fenrivo.mmo.client.windows.PetSkinChooseWindow;
import com.fenrivo.mmo.client.windows.ShopView;
import com.fenrivo.mmo.client.windows.Window;
import com.fenrivo.mmo.client.windows.WorldMap;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.ServerAddress;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Acts as the hub that windows, conversations, context menus and entity views call back into. It
 * also builds textures for entity types, since it registers itself as the context's
 * EntityViewMaker.
 */
public class Scenario extends Playable implements ConversationListener, UIWindowListener,
		EntityViewListener, ContextMenuListener, EntityViewMaker {
	/**
	 * Chosen once in the constructor by game flavour; the mini map, toolbox, gravepack, chat
	 * manager and fire button are all taken from it.
	 */
	private final GUI gui;
	private final WorldMap worldMap;
	private final MiniMap miniMap;
	private final Toolbox toolbox;
	private final Gravepack gravepack;
	private final ChatManager chatManager;
	/**
	 * Filled from the KryoNet update thread and emptied on the task executor thread; Vector's
	 * synchronized add and remove let both threads share it.
	 */
	private final Vector<Object> packets = new Vector<>();
	/**
	 * Keyed by the exact runtime class of a packet, so a listener registered for a superclass is
	 * not called for subclasses, and one class holds at most one listener.
	 */
	private final HashMap<Class, PacketListener> packetListeners = new HashMap<>();

	/**
	 * Counts slow frames seen by preUpdate; it is never reset, so the warning appears after 120
	 * slow frames in total, not 120 in a row.
	 */
	private int lowFPSCounter;

	private TiledBackground tiledBackground;
	/**
	 * clientInitial serves only the login handshake and is closed once it answers; client carries
	 * the whole game session and is replaced on every map change.
	 */
	private Client client, clientInitial;
	private Conversation conversation;

	private LayerManager layerManager;
	private EntityView hero, currentEntity;
	private Window openedWindow;
	/**
	 * finished is set when the end-game screen is shown and then suppresses the disconnected
	 * overlay; firstTimeZoom is armed by zoomTip so the next pinch gesture hides the zoom buttons
	 * for good.
	 */
	private boolean finished, zoomTipDisplayed, firstTimeZoom;
	/**
	 * False until the server sends PacketClientSettings, and set back to false on a map change so
	 * the old connection's disconnect is not reported to the player.
	 */
	private boolean logged;
	/**
	 * Stays at zero until the first screen-resize event; several handlers skip refresh calls while
	 * it is zero.
	 */
	private V2d screenSize = ConstantV2d.V0;
	/**
	 * buildField is non-null while a building placement preview is on screen; a new validity
	 * answer is drawn only when it is null.
	 */
	private Icon buildField, shadow;
	private Button okButton, cancelButton, endGameButton;
	/**
	 * Tile position and entity id of the building being placed, kept so the OK button and later
	 * taps can resend them.
	 */
	private V2d buildPos;
	private int buildEntityId, capacity, playerLevel;
	/**
	 * Upper zoom-out limit; the server overrides it through PacketClientSettings, and the /ms chat
	 * command raises it.
	 */
	private int maxZoomOut = 1920;
	private final Icon rightButton;
	private final Icon leftButton;
	private final Icon downButton;
	private final Icon upButton;
	private final Button fireButton;
	/**
	 * These buttons are never added to a layer; SINGLE_CLICK offers each click to them before
	 * anything else.
	 */
	private final ArrayList<Button> contextButtons = new ArrayList<>();
	private EntitiesPacketsListener entitiesPacketsListener;
	private boolean autoTranslations;
	private boolean tapToMove;
	private boolean showFps;
	private boolean lowFPSWarningDisplayed;
	private boolean moderator;
	/**
	 * Snapshot taken at login of the reported accessibility programs; the minute tick disconnects
	 * when the current value no longer matches.
	 */
	private String accessibility;
	private FPS fps;
	private ServerAddress serverAddress;
	private final String userLogin;
	private String userPass;
	private final ServerAddress serverInitialAddress;
	private float effectsLevel;
	/**
	 * Keyed by tile position so a new light at the same tile replaces the old one, and a removal
	 * packet can find it.
	 */
	private final HashMap<V2d, GameLight> lights = new HashMap<>();
	private final EffectsManager effectsManager;
	private final ClientItemManager itemManager;
	/**
	 * Size in pixels of the highlight drawn around a tile selected in edit mode; Units mode resets
	 * it to 32.
	 */
	private V2d editModeSize = ConstantV2d.V64;
	/**
	 * Grid cell icons drawn by showGrid, kept so setEditMode can take exactly these off the
	 * foreground layer.
	 */
	private final ArrayList<Icon> grids = new ArrayList<>();
	/**
	 * Quest markers keyed by position; they are re-added after edit mode clears the foreground,
	 * and removed on a map change.
	 */
	private final HashMap<V2d, Icon> questPoints = new HashMap<>();
	private Icon tileField;

	/**
	 * Reads the saved settings, builds the flavour-specific GUI and joystick icons, and wires the
	 * zoom and fire buttons. It then schedules the start, packet and tick events that drive the
	 * rest of the session. No network work happens here: the start event at delay 0 triggers the
	 * initial login later.
	 */
	public Scenario(GameContext context, String userLogin, String userPass,
					ServerAddress serverInitialAddress) {
		super(context);
		// Registered first so that any view built during construction can already ask this
		// scenario for entity textures.
		context.setEntityViewMaker(this);
		System.gc();
		// Static flag shared by all entity views; cleared so a menu left open in an earlier
		// session does not block new ones.
		EntityView.contextMenuShown = false;
		this.userLogin = userLogin;
		this.userPass = userPass;
		this.serverInitialAddress = serverInitialAddress;
		layerManager = new LayerManager(ctx);
		String lang = ctx.getFilesManager().readSetting("language", "");
		lowFPSWarningDisplayed = Boolean.parseBoolean(ctx.getFilesManager().readSetting("low_fps_warning_displayed", "false"));
		boolean zoomButtonsDisplayed = Boolean.parseBoolean(ctx.getFilesManager().readSetting("zoom_buttons", "true"));
		zoomTipDisplayed = Boolean.parseBoolean(ctx.getFilesManager().readSetting("ZOOM_TIP_DISPLAYED", "false"));
		// The layer manager is added as a child playable, so it is updated and drawn together with
		// this scenario.
		playables.add(layerManager);
		String effectsString = ctx.getFilesManager().readSetting("effects", "1.0");
		effectsLevel = Float.parseFloat(effectsString);
		effectsManager = new EffectsManager(ctx, effectsLevel);
		// Conversation reads items through a static field, so the same manager instance is
		// published there before any conversation can open.
		Conversation.itemManager = itemManager = new ClientItemManager();
		if (GS.isOmega()) gui = new OmegaGUI(ctx, layerManager, this, userLogin, lang);
		else if (GS.isFT()) gui = new FTGUI(ctx, layerManager, this);
		else gui = new MMORTSGUI(ctx, layerManager, this);
		worldMap = new WorldMap(ctx, this, this);
		miniMap = gui.getMiniMap();
		toolbox = gui.getToolbox();
		gravepack = gui.getGravepack();
		chatManager = gui.getChatManager();

		rightButton = new Icon(ctx, new TextureInfo(CommonPack.JOYSTICK, Category.JOYSTICK_RIGHT));
		leftButton = new Icon(ctx, new TextureInfo(CommonPack.JOYSTICK, Category.JOYSTICK_LEFT));
		downButton = new Icon(ctx, new TextureInfo(CommonPack.JOYSTICK, Category.JOYSTICK_DOWN));
		upButton = new Icon(ctx, new TextureInfo(CommonPack.JOYSTICK, Category.JOYSTICK_UP));
		fireButton = gui.getFireButton();
		// No click sound on the fire button, because attacks can repeat rapidly from the button,
		// the space key or the joystick.
		fireButton.setClickSound(null);

		if (ctx.getGameListener().isJoystickEnabled()) {
			layerManager.getHudLayer().addPlayable(upButton);
			layerManager.getHudLayer().addPlayable(downButton);
			layerManager.getHudLayer().addPlayable(rightButton);
			layerManager.getHudLayer().addPlayable(leftButton);
		}
		// Also calls sendClientSettings, which does nothing yet because no client exists; the same
		// call after login reaches the server.
		updateSettings();
		if (gui.getZoomIn() != null) {
			gui.getZoomIn().setOnClickListener(() -> {
				// A negative step zooms in; the zoom-out handler below uses +50 and only acts once
				// a map is loaded.
				ctx.getGameListener().zoom(-50);
				zoomTip();
				return true;
			});
		}
		if (gui.getZoomOut() != null) {
			gui.getZoomOut().setOnClickListener(() -> {
				if (tiledBackground != null) {
					zoomTip();
					ctx.getGameListener().zoom(50);
				}
				return true;
			});
		}
		fireButton.setOnClickListener(() -> {
			attack();
			return true;
		});

		entitiesPacketsListener = new EntitiesPacketsListener(context, this, gui, effectsManager, this);
		// The packet event first runs after 80 ms and then re-arms itself every 60 ms in onEvent;
		// the tick event runs each minute.
		ctx.getTaskExecutor().addTask(this, GameEvent.startEvent, 0);
		ctx.getTaskExecutor().addTask(this, GameEvent.packetEvent, 80L);
		ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 60000);
		// Zoom buttons are hidden only when the player turned them off after already seeing the
		// zoom tip.
		if (!zoomButtonsDisplayed && zoomTipDisplayed) {
			gui.showZoomButtons(false);
		}
	}

	/**
	 * Re-reads every setting from storage and applies the differences: the FPS counter and
	 * joystick icons are added or removed only when their state changes. The current effects level
	 * and toggles are then pushed to the server.
	 */
	public void updateSettings() {
		showFps = ctx.getFilesManager().readSetting("show_fps", "false").equals("true");
		if (fps == null && showFps) {
			fps = new FPS(ctx, new V2d());
			layerManager.getHudLayer().addPlayable(fps);
		} else if (fps != null && !showFps) {
			layerManager.getHudLayer().remove(fps);
			fps = null;
		}
		// Membership of upButton stands in for all four arrow icons, since they are always added
		// and removed together.
		if (ctx.getGameListener().isJoystickEnabled() && !layerManager.getHudLayer().getContainedPlayables().contains(upButton)) {
			layerManager.getHudLayer().addPlayable(upButton);
			layerManager.getHudLayer().addPlayable(downButton);
			layerManager.getHudLayer().addPlayable(rightButton);
			layerManager.getHudLayer().addPlayable(leftButton);
		} else if (!ctx.getGameListener().isJoystickEnabled() && layerManager.getHudLayer().getContainedPlayables().contains(upButton)) {
			layerManager.getHudLayer().remove(upButton);
			layerManager.getHudLayer().remove(downButton);
			layerManager.getHudLayer().remove(rightButton);
			layerManager.getHudLayer().remove(leftButton);
		}
		boolean zoomButtonsDisplayed = Boolean.parseBoolean(ctx.getFilesManager().readSetting("zoom_buttons", "true"));
		// When the setting is off but the tip was never shown, the buttons keep their current
		// visibility.
		if (!zoomButtonsDisplayed && zoomTipDisplayed) {
			gui.showZoomButtons(false);
		} else if (zoomButtonsDisplayed) {
			gui.showZoomButtons(true);
		}
		String effects = ctx.getFilesManager().readSetting("effects", "1.0");
		effectsLevel = Float.parseFloat(effects);
		effectsManager.load(effectsLevel);
		tapToMove = Boolean.parseBoolean(ctx.getFilesManager().readSetting("tap_to_move", "true"));
		autoTranslations = Boolean.parseBoolean(ctx.getFilesManager().readSetting("auto_translations", "true"));
		gui.updateSettings(hero);
		updateJoystick();
		sendClientSettings();
	}

	/**
	 * Shows the zoom hint at most once per install, because the flag is persisted, and arms
	 * firstTimeZoom so the next pinch gesture hides the zoom buttons. Without a files manager
	 * nothing happens.
	 */
	public void zoomTip() {
		FilesManager filesManager = ctx.getFilesManager();
		if (filesManager != null && !zoomTipDisplayed) {
			zoomTipDisplayed = true;
			firstTimeZoom = true;
			filesManager.saveSetting("ZOOM_TIP_DISPLAYED", "true");
			ctx.getNotificationsManager().showNotification("ZOOM_TIP_TEXT", ClientGS.NOTIFICATION_LONG_TIME);
		}
	}

	public int getMaxZoomOut() {
		return maxZoomOut;
	}

	/**
	 * Performs the login handshake with the initial server. It sends the protocol version, then
	 * one PacketInitialLoginV4 carrying a map of device and account values. The listener runs on
	 * KryoNet's thread: success stores the game server address and map name, saves the credentials
	 * and queues the connect event. Each error type closes the connection and queues a
	 * GameEndEvent with its message key. A connection failure also ends the game, with
	 * server_connection_problem.
	 */
	private void connectToInitialServer() {
		L.d("connectToInitialServer");
		// Write buffer of 32768 bytes and object buffer of 8192 bytes, using the packet types of
		// the initial protocol only.
		clientInitial = new Client(32768, 8192, ClientGS.getSerialization(InitialNetwork.packetTypes));
		clientInitial.addListener(new Listener() {
			@Override
			public void received(Connection connection, Object p) {
				if (p instanceof InitialNetwork.PacketInitialLogged) {
					L.d("InitialNetwork.InitialPacketLogged");
					InitialNetwork.PacketInitialLogged loggedPacket = (InitialNetwork.PacketInitialLogged) p;
					serverAddress = loggedPacket.serverAddress;
					worldMap.setMapName(loggedPacket.mapName);
					// The initial connection is closed before the game connection starts, because
					// it carries nothing after login.
					clientInitial.close();
					TaskExecutor taskExecutor = ctx.getTaskExecutor();
					if (taskExecutor != null) {
						// Connecting is deferred to the task executor, so connectToServer runs on
						// that thread and not on the network thread.
						taskExecutor.addTask(Scenario.this, GameEvent.connectEvent, 0);
					}
					FilesManager filesManager = ctx.getFilesManager();
					if (filesManager != null) {
						filesManager.saveSetting("login", userLogin);
						filesManager.saveSetting("password", userPass);
					}
				} else if (p instanceof InitialNetwork.PacketLoginError) {
					L.d("LOGIN ERROR!");
					clientInitial.close();
					ctx.getTaskExecutor().addTask(Scenario.this, new GameEndEvent("no_such_user"), 0);
				} else if (p instanceof InitialNetwork.PacketClientTooOld) {
					clientInitial.close();
					ctx.getTaskExecutor().addTask(Scenario.this, new GameEndEvent("update_required"), 0);
				} else if (p instanceof InitialNetwork.PacketLoginErrorV2) {
					InitialNetwork.PacketLoginErrorV2 packet = (InitialNetwork.PacketLoginErrorV2) p;
					clientInitial.close();
					ctx.getTaskExecutor().addTask(Scenario.this, new GameEndEvent(packet.message), 0);
				}
			}

			@Override
			public void disconnected(Connection c) {
				L.d("initial disconnected");
			}

			@Override
			public void connected(Connection c) {
				L.d("initial connected");
			}
		});
		clientInitial.start();
		try {
			// Stored before connecting, so the minute tick compares against the exact value
			// reported at login.
			accessibility = String.valueOf(ctx.getGameListener().getAccessibilityPrograms());
			// Blocks for up to 4500 ms; an IOException here falls to the catch below.
			clientInitial.connect(4500, serverInitialAddress.address, serverInitialAddress.port);
			clientInitial.sendTCP(new MMONetwork.PacketProtocolVersion(ClientGS.PROTOCOL_VERSION));
			HashMap<String, String> values = new HashMap<>();
			values.put("user", userLogin);
			values.put("lang", ctx.getFilesManager().readSetting("language", ""));
			values.put("uid", ctx.getGameListener().getUniqueId());
			values.put("platform", ctx.getGameListener().getPlatform());
			values.put("pass", userPass);
			values.put("vpn", String.valueOf(ctx.getGameListener().getVPNStatus()));
			values.put("accessibility", accessibility);
			values.put("emulator", Boolean.toString(ctx.getGameListener().isEmulator()));
			values.put("version", ClientGS.VERSION);
			String installedVia = ctx.getFilesManager().readSetting("player_recommendation", "");
			// The recommendation and messaging token keys are sent only when a value is stored, so
			// the server can tell them apart from empty values.
			if (!installedVia.isEmpty()) values.put("recommendation", installedVia);
			String token = ctx.getFilesManager().readSetting("messaging_token", null);
			if (token != null) {
				values.put("token", token);
			}
			clientInitial.sendTCP(new InitialNetwork.PacketInitialLoginV4(values));
		} catch (IOException e) {
			L.d("exception", e);
			ctx.getTaskExecutor().addTask(this, new GameEndEvent("server_connection_problem"), 0);
		}
	}

	/**
	 * Opens the game connection to serverAddress, which was set by the initial login or by a map
	 * change. It returns without doing anything if the layer manager, task executor or game
	 * listener is gone. The units and foreground layers are cleared and hero dropped, so the new
	 * map starts empty. Received packets go only to the queue. The login sequence is the protocol
	 * version followed by the login packet.
	 */
	private void connectToServer() {
		L.d("connectToServer");
		LayerManager lm = ctx.getLayerManager();
		TaskExecutor taskExecutor = ctx.getTaskExecutor();
		GameListener gameListener = ctx.getGameListener();
		if (lm == null || taskExecutor == null || gameListener == null) return;
		lm.getUnitsLayer().clear();
		lm.getForegroundLayer().clear();
		hero = null;
		// Each connection gets a new Client with 65536-byte write and object buffers.
		client = new Client(65536, 65536, ClientGS.getSerialization(MMONetwork.packetTypes));
		client.addListener(new Listener() {
			@Override
			public void received(Connection connection, Object p) {
				packets.add(p);
			}

			@Override
			public void disconnected(Connection c) {
				// Only a session that reached PacketClientSettings shows the disconnected screen;
				// a dropped login or an intended map switch does not.
				if (logged) {
					TaskExecutor taskExecutor = ctx.getTaskExecutor();
					if (taskExecutor != null) {
						taskExecutor.addTask(Scenario.this, GameEvent.disconnectedEvent, 0);
					}
				}
			}

			@Override
			public void connected(Connection c) {
				// Asks KryoNet to measure the round trip as soon as the link is up.
				client.updateReturnTripTime();
			}
		});
		client.start();
		// Exceptions on KryoNet's update thread are reported to analytics with their stack trace,
		// not shown to the player.
		client.getUpdateThread().setUncaughtExceptionHandler((thread, e) -> {
			StringWriter error = new StringWriter();
			e.printStackTrace(new PrintWriter(error));
			String stackTrace = error.toString();
			gameListener.getAnalytics().trackError("warning", stackTrace);
		});
		try {
			L.d("connecting to port:" + serverAddress.port);
			// A UDP port of -1 tells KryoNet to use TCP only; with USE_UDP on, UDP uses the same
			// port number as TCP.
			client.connect(4500, serverAddress.address, serverAddress.port, ClientGS.settings.USE_UDP ? serverAddress.port : -1);
		} catch (IOException e) {
			L.d("exception", e);
			// A failure here ends the game directly instead of queuing an event, because this
			// already runs on the executor thread.
			ctx.getGameListener().onEndGame("server_connection_problem");
			return;
		}
		sendPacket(new MMONetwork.PacketProtocolVersion(ClientGS.PROTOCOL_VERSION));
		sendPacket(new MMONetwork.PacketLoginPacket(userLogin, userPass));
		L.d("LOGIN!!!");
	}

	@Override
	public void registerPacketListener(Class clazz, PacketListener packetListener) {
		packetListeners.put(clazz, packetListener);
	}

	@Override
	public void unregisterPacketListener(PacketListener packetListener) {
		// Collection.remove on the value view drops one mapping per call, so the loop repeats
		// until every class mapped to this listener is gone.
		while (packetListeners.values().remove(packetListener)) {
		}
	}

	/**
	 * Handles one packet on the executor thread through a chain of type checks, then passes it to
	 * the listener registered for its exact class. The only branch that can skip the listener is
	 * PacketEntityInfoV2, when the game listener shows the entity itself. Many branches call
	 * closeForeground first so the new window replaces whatever was in front.
	 */
	private void processPacket(Object p) {
		if (p instanceof MMONetwork.PacketDropItems) {
			MMONetwork.PacketDropItems packetDropItems = (MMONetwork.PacketDropItems) p;
			for (int i = 0; i < packetDropItems.items.size(); i++) {
				gravepack.addItem(packetDropItems.items.get(i));
			}
		} else if (p instanceof MMONetwork.PacketEnterShopV3) {
			MMONetwork.PacketEnterShopV3 packetEnterShop = (MMONetwork.PacketEnterShopV3) p;
			// Any open window or popup is closed first, so the shop view becomes the only
			// foreground window.
			if (isOpenedWindow()) closeForeground();
			openedWindow = new ShopView(ctx, this, this, itemManager, packetEnterShop.gold,
					packetEnterShop.backpackItems, packetEnterShop.shopItems,
					packetEnterShop.backpackPrices, packetEnterShop.shopPrices,
					packetEnterShop.backpackSpace);
		} else if (p instanceof MMONetwork.PacketConversation) {
			// Closing first also drops the current conversation reference, so showConversation
			// below is not refused as already talking.
			closeForeground();
			MMONetwork.PacketConversation packetConversation = (MMONetwork.PacketConversation) p;
			showConversation(ctx, packetConversation.sentences, this);
		} else if (p instanceof MMONetwork.PacketLogged) {
			L.d("PacketLogged");
			MMONetwork.PacketLogged packetLogged = (MMONetwork.PacketLogged) p;
			loadMap(packetLogged.mapName);
		} else if (p instanceof MMONetwork.PacketChangeMap) {
			// Switching maps repeats the login on a different server: the flag is reset, logged is
			// cleared so the old link's disconnect is ignored, and toolbox, gravepack, windows and
			// quest markers are emptied.
			EntityView.contextMenuShown = false;
			MMONetwork.PacketChangeMap packetChangeMap = (MMONetwork.PacketChangeMap) p;
			serverAddress = packetChangeMap.serverAddress;
			worldMap.setMapName(packetChangeMap.mapName);
			L.d("PacketChangeMap " + packetChangeMap.mapName);
			logged = false;
			toolbox.clear();
			gravepack.clear();
			closeForeground();
			for (Icon dot : questPoints.values()) {
				ctx.getLayerManager().getForegroundLayer().remove(dot);
			}
			questPoints.clear();
			// stop runs off the executor thread, and the connect event is queued only after it
			// returns, so the new Client is created once the old one has stopped.
			Runnable runnable = () -> {
				if (client != null) {
					client.stop();
				}
				ctx.getTaskExecutor().addTask(Scenario.this, GameEvent.connectEvent, 0);
			};
			new Thread(runnable).start();
		} else if (p instanceof MMONetwork.PacketChatMsg) {
			MMONetwork.PacketChatMsg packetChatMsg = (MMONetwork.PacketChatMsg) p;
			chatManager.addMessage(packetChatMsg.id, packetChatMsg.msg, -1);
		} else if (p instanceof MMONetwork.PacketChatMsgColored) {
			MMONetwork.PacketChatMsgColored packetChatMsgColored = (MMONetwork.PacketChatMsgColored) p;
			chatManager.addMessage(packetChatMsgColored.id, packetChatMsgColored.msg, packetChatMsgColored.color);
		} else if (p instanceof MMONetwork.PacketNotification) {
			MMONetwork.PacketNotification packetNotification = (MMONetwork.PacketNotification) p;
			String n = packetNotification.notification;
			// Each space-separated word of the form %ITEM_<id> is replaced by that item's name.
			// For example, "Found %ITEM_7 here" becomes "Found " + the name of item 7 + " here".
			if (packetNotification.notification.contains("%ITEM_")) {
				String[] words = packetNotification.notification.split(" ");
				for (int i = 0; i < words.length; i++) {
					if (words[i].startsWith("%ITEM_")) {
						int id = Integer.parseInt(words[i].replaceFirst("%ITEM_", ""));
						Item item = itemManager.createItemById(id);
						words[i] = item.getName();
					}
				}
				n = TextUtil.joinString(words);
			}
			ctx.getNotificationsManager().showNotification(n, ClientGS.NOTIFICATION_LONG_TIME);
		} else if (p instanceof MMONetwork.PacketAddToolboxItem) {
			MMONetwork.PacketAddToolboxItem packetAddToolboxItem = (MMONetwork.PacketAddToolboxItem) p;
			toolbox.addItem(packetAddToolboxItem.itemId);
		} else if (p instanceof MMONetwork.PacketRemoveToolboxItem) {
			MMONetwork.PacketRemoveToolboxItem packetRemoveToolboxItem = (MMONetwork.PacketRemoveToolboxItem) p;
			toolbox.removeItem(packetRemoveToolboxItem.itemId);
		} else if (p instanceof MMONetwork.PacketAuthorizationFailed) {
			L.d("PacketAuthorizationFailed");
			ctx.getGameListener().onEndGame("bad_password");
		} else if (p instanceof MMONetwork.PacketPlayerItemsAndInfo) {
			// Opens the player view only for the unit remembered by execute, and only when nothing
			// else is in front. currentEntity is then cleared so a later packet cannot reopen it.
			if (!isOpenedWindow()) {
				if (currentEntity != null && currentEntity instanceof Unit) {
					MMONetwork.PacketPlayerItemsAndInfo itemsAndInfo = (MMONetwork.PacketPlayerItemsAndInfo) p;
					gui.openPlayerView(currentEntity, itemsAndInfo.items, itemsAndInfo.info);
					currentEntity = null;
				}
			}
		} else if (p instanceof MMONetwork.PacketAvailableSkills) {
			MMONetwork.PacketAvailableSkills packetAvailableSkills = (MMONetwork.PacketAvailableSkills) p;
			toolbox.updateSkills(packetAvailableSkills.availableSkills);
		} else if (p instanceof MMONetwork.PacketSkillsReady) {
			toolbox.setSkillsReady();
		} else if (p instanceof MMONetwork.PacketUseSkill) {
			MMONetwork.PacketUseSkill packetUseSkill = (MMONetwork.PacketUseSkill) p;
			toolbox.setUseSkill(packetUseSkill.skillId);
		} else if (p instanceof MMONetwork.PacketPerkCooldown) {
			MMONetwork.PacketPerkCooldown packetPerkCooldown = (MMONetwork.PacketPerkCooldown) p;
			toolbox.setCooldownSkill(packetPerkCooldown.perkId, packetPerkCooldown.time);

		} else if (p instanceof MMONetwork.PacketClanBuildingItems) {
			MMONetwork.PacketClanBuildingItems packetClanBuildingItems = (MMONetwork.PacketClanBuildingItems) p;
			if (!isOpenedWindow()) {
				openedWindow = new BuildingStorage(ctx, itemManager, this, this,
						packetClanBuildingItems.items, packetClanBuildingItems.backpackItems,
						packetClanBuildingItems.buildingMaxStorage);
			}
		} else if (p instanceof MMONetwork.PacketValidBuildPositionV2) {
			// While a preview is on screen, further answers are ignored until removeFieldUI clears
			// buildField.
			if (buildField == null) {
				MMONetwork.PacketValidBuildPositionV2 packetValidBuildPosition = (MMONetwork.PacketValidBuildPositionV2) p;
				int index = packetValidBuildPosition.valid ? 1 : 0;
				buildPos = packetValidBuildPosition.adjustedPos;
				// The server position is the tile of the preview's corner, so the centre in pixels
				// is corner × TILE_SIZE + half the size. With TILE_SIZE 16, tile (3,4) and size
				// (2,2), the size is 32×32 and the centre is (48,64)+(16,16) = (64,80).
				V2d size = V2d.mul(packetValidBuildPosition.size, ClientGS.settings.TILE_SIZE);
				V2d pos = V2d.mul(buildPos, ClientGS.settings.TILE_SIZE);
				pos.add(V2d.div(size, 2));
				// Texture frame 0 marks a valid spot and frame 1 an invalid one, the reverse of
				// index.
				buildField = new Icon(ctx, new TextureInfo(CommonPack.BUILD_FIELD, 1 - index), pos, size);
				if (index == 1) {
					// Only a valid spot gets an OK button, 24 px (MMORTS) or 32 px left of centre;
					// pressing it removes the preview and sends the build request for the stored
					// entity and position.
					okButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.OK), V2d.add(pos,
							new V2d(GS.isMMORTS() ? -24 : -32, 0)));
					ctx.getLayerManager().getForegroundLayer().addPlayable(okButton);
					if (GS.isMMORTS()) okButton.setSize(ConstantV2d.V24);
					okButton.setOnClickListener(() -> {
						removeFieldUI();
						sendPacket(new MMONetwork.PacketClanBuild(buildEntityId, buildPos));
						return true;
					});
				}
				// Cancel sits opposite the OK button when the spot is valid, or alone at the
				// centre when it is not.
				cancelButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.CANCEL),
						V2d.add(pos, index == 1 ? new V2d(GS.isMMORTS() ? 24 : 32, 0) : ConstantV2d.V0));
				if (GS.isMMORTS()) cancelButton.setSize(ConstantV2d.V24);
				ctx.getLayerManager().getForegroundLayer().addPlayable(cancelButton);
				cancelButton.setOnClickListener(() -> {
					removeFieldUI();
					return true;
				});
				ctx.getLayerManager().getForegroundLayer().addPlayable(buildField);
			}
		} else if (p instanceof MMONetwork.PacketCurrentWeapon) {
			MMONetwork.PacketCurrentWeapon packetCurrentWeapon = (MMONetwork.PacketCurrentWeapon) p;
			// The second argument selects the slot: 0 for the main weapon, 1 for the secondary
			// one.
			onChangeWeapon(packetCurrentWeapon.weaponId, 0);
		} else if (p instanceof MMONetwork.PacketSecondWeapon) {
			MMONetwork.PacketSecondWeapon packetSecondWeapon = (MMONetwork.PacketSecondWeapon) p;
			onChangeWeapon(packetSecondWeapon.weaponId, 1);
		} else if (p instanceof MMONetwork.PacketAvailableSkins) {
			MMONetwork.PacketAvailableSkins packetAvailableSkins = (MMONetwork.PacketAvailableSkins) p;
			closeForeground();
			openedWindow = new PetSkinChooseWindow(ctx, this, packetAvailableSkins.skinIds, this);
			// The window is laid out now only if the screen size is already known; otherwise the
			// first resize event does it.
			if (!screenSize.equals(ConstantV2d.V0)) openedWindow.refresh();
		} else if (p instanceof MMONetwork.PacketBackpackCapacity) {
			MMONetwork.PacketBackpackCapacity packetBackpackCapacity = (MMONetwork.PacketBackpackCapacity) p;
			setCapacity(packetBackpackCapacity.capacity);
			L.d("capacity=" + packetBackpackCapacity.capacity);
		} else if (p instanceof MMONetwork.PacketMessageNotification) {
			MMONetwork.PacketMessageNotification packetMessageNotification = (MMONetwork.PacketMessageNotification) p;
			gui.updateMessagesCount(packetMessageNotification.count, isOpenedWindow());
		} else if (p instanceof MMONetwork.PacketUpdateGround) {
			MMONetwork.PacketUpdateGround packetUpdateGround = (MMONetwork.PacketUpdateGround) p;
			// Ground and tile updates apply to a single big tile; the batch packet below applies
			// both kinds to each big tile it carries.
			tiledBackground.updateBigTile(packetUpdateGround.bigTilePosition, packetUpdateGround.ground);
		} else if (p instanceof MMONetwork.PacketUpdateTails) {
			MMONetwork.PacketUpdateTails packetUpdateTails = (MMONetwork.PacketUpdateTails) p;
			tiledBackground.updateBigTile(packetUpdateTails.bigTilePosition, packetUpdateTails.tiles);
		} else if (p instanceof MMONetwork.PacketUpdateBigTiles) {
			MMONetwork.PacketUpdateBigTiles packetUpdateBigTiles = (MMONetwork.PacketUpdateBigTiles) p;
			for (BigTile bigTile : packetUpdateBigTiles.bigTiles) {
				tiledBackground.updateBigTile(bigTile.getPosition(), bigTile.getTiles());
				tiledBackground.updateBigTile(bigTile.getPosition(), bigTile.getGroundType());
			}
		} else if (p instanceof MMONetwork.PacketCurrentAmmo) {
			MMONetwork.PacketCurrentAmmo packetCurrentAmmo = (MMONetwork.PacketCurrentAmmo) p;
			gui.setAmmoCount(packetCurrentAmmo.count);
		} else if (p instanceof MMONetwork.PacketPlaySoundFile) {
			MMONetwork.PacketPlaySoundFile packetPlaySoundFile = (MMONetwork.PacketPlaySoundFile) p;
			ctx.getEffectsManager().playSound(packetPlaySoundFile.soundName);
		} else if (p instanceof MMONetwork.PacketContexPoint) {
			MMONetwork.PacketContexPoint packetContexPoint = (MMONetwork.PacketContexPoint) p;
			// A new menu replaces any buttons from an earlier one.
			clearContextButtons();
			ArrayList<Integer> menu = packetContexPoint.menu;
			V2d size = UIHelper.calculateIconSize(ctx.getGameListener().getVisibleGameWorld());
			V2d shift = new V2d(size);
			// Spacing between buttons is the icon width divided by 1.0666666, so a 64 px icon
			// gives r = 60.
			int r = (int) (shift.getX() / 1.0666666);
			int rowOffset = 0;
			int columnOffset = -1;
			// Two buttons sit side by side, more are laid out in rows of three.
			for (int i = 0; i < menu.size(); i++) {
				// With one entry the button sits at the point. With two, they go to (-r/2, r) and
				// (r/2, r) by integer division. With three or more, entries fill columns -1, 0, 1
				// before the row advances: for r = 60, entries 0 to 3 land at (-60,0), (0,0),
				// (60,0) and (-60,60).
				V2d offset = new V2d(0, r * rowOffset);
				if (menu.size() > 1) {
					if (menu.size() == 2) {
						offset = new V2d((i == 0 ? -r : r) / 2, r);
					} else {
						offset = new V2d(r * columnOffset, r * rowOffset);
						columnOffset++;
						if (columnOffset == 2) {
							rowOffset++;
							columnOffset = -1;
						}
					}
				}
				int commandIndex = menu.get(i);
				V2d position = V2d.add(SpriteModel.toSpriteModelPosition(packetContexPoint.position), offset);
				Button button = new Button(ctx, new TextureInfo(CommonPack.CONTEXT_BUTTONS, commandIndex),
						position);
				button.setSize(shift);
				contextButtons.add(button);
				button.setOnClickListener(() -> {
					// Position-based menus have no entity, so the command goes out with the
					// packet's map position instead.
					executeContextMenuCommand(null, commandIndex, packetContexPoint.position);
					clearContextButtons();
					return true;
				});
			}
		} else if (p instanceof MMONetwork.PacketEditEntity) {
			MMONetwork.PacketEditEntity packetEditEntity = (MMONetwork.PacketEditEntity) p;
			ctx.getGameListener().editParameter(packetEditEntity.uniqueId,
					packetEditEntity.size, packetEditEntity.param);
		} else if (p instanceof MMONetwork.PacketEntityInfoV2) {
			MMONetwork.PacketEntityInfoV2 packetEntityInfo = (MMONetwork.PacketEntityInfoV2) p;
			// The game listener may display the entity itself; in that case the built-in
			// description window and the packet listeners are both skipped.
			if (ctx.getGameListener().showEntity(packetEntityInfo.id, packetEntityInfo.name, packetEntityInfo.description))
				return;
			EntityView entityView = getEntity(packetEntityInfo.id);
			if (entityView instanceof Unit) {
				// A fresh instance is created and initialised just to obtain its texture in the
				// STOP state, with its texture packs loaded before the icon is built.
				Unit unit = (Unit) entityView.create();
				unit.init(effectsManager);
				TextureInfo textureInfo = unit.getTextureInfo(UnitStateDefinitions.STOP);
				for (Pack pack : textureInfo.getPacks()) {
					ctx.getGameListener().loadEntityPack(unit, pack);
				}
				Icon icon = new Icon(ctx, textureInfo);
				MonsterDescription md = new MonsterDescription(ctx, icon, packetEntityInfo.name,
						packetEntityInfo.description, packetEntityInfo.category);
				// While the pet skin chooser is open, the description gets an extra button that
				// asks the server to morph into this entity through the /morph chat command, then
				// closes both windows.
				if (openedWindow instanceof PetSkinChooseWindow) {
					Button button;
					if (GS.isOmega()) {
						button = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS));
					} else {
						button = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 4));
					}
					md.addButton(button);
					button.setOnClickListener(() -> {
						sendPacket(new MMONetwork.PacketChatMsg("/morph " + packetEntityInfo.id));
						md.close();
						openedWindow.close();
						return true;
					});
				}
			}
		} else if (p instanceof MMONetwork.PacketClientSettings) {
			MMONetwork.PacketClientSettings packetClientSettings = (MMONetwork.PacketClientSettings) p;
			setClientSettings(packetClientSettings.settings);
			// This packet marks the end of login: only now are movement, attacks and the
			// disconnected screen enabled.
			logged = true;
		} else if (p instanceof MMONetwork.PacketMultiTrade) {
			MMONetwork.PacketMultiTrade packetMultiTrade = (MMONetwork.PacketMultiTrade) p;
			// Other windows are closed without returning early on a popup. An already open trade
			// window is kept, and no second one is created.
			if (isOpenedWindow() && !(openedWindow instanceof MultiTradeWindow)) {
				closeForeground(false);
			}
			if (openedWindow == null) {
				openedWindow = new MultiTradeWindow(ctx, packetMultiTrade.player, client, itemManager,
						packetMultiTrade.playerItems, packetMultiTrade.playerGold, packetMultiTrade.ourItems,
						packetMultiTrade.ourGold, packetMultiTrade.backpackItems, packetMultiTrade.backpackGold,
						this, this);
			}
		} else if (p instanceof MMONetwork.PacketAFKCheck) {
			MMONetwork.PacketAFKCheck packetAFKCheck = (MMONetwork.PacketAFKCheck) p;
			int seed = packetAFKCheck.seed;
			ArrayList<Sentence> sentences = new ArrayList<>();
			String message = ctx.getNotificationsManager().getString("afk_check");
			sentences.add(new Sentence(false, message));
			// The check is shown only with no window open and no active conversation. When shown,
			// its button is placed at a random spot and the seed is echoed back at once. Accepting
			// later sends PacketAFKAnswer with the same seed.
			if (!isOpenedWindow() && showConversation(ctx, sentences, accepted -> {
				if (accepted) {
					sendPacket(new MMONetwork.PacketAFKAnswer(seed));
				}
			})) {
				conversation.setRandomButtonPosition();
				sendPacket(new MMONetwork.PacketAFKCheck(seed));
			}
		} else if (p instanceof MMONetwork.PacketOpenTextInput) {
			MMONetwork.PacketOpenTextInput packetOpenTextInput = (MMONetwork.PacketOpenTextInput) p;
			openMessageInput(packetOpenTextInput.initialText);
		} else if (p instanceof MMONetwork.PacketPointLight) {
			MMONetwork.PacketPointLight packetPointLight = (MMONetwork.PacketPointLight) p;
			L.d("PacketPointLight");
			// A colour means add or replace the light at that tile. Without a colour, a distance
			// of Float.MAX_VALUE removes every light, and any other distance removes only the
			// light at that tile.
			if (packetPointLight.color != null) {
				GameLight old = lights.get(packetPointLight.position);
				if (old != null) {
					ctx.getGameListener().removeLight(old);
				}
				// Light positions arrive in tiles and are converted to pixels before the GameLight
				// is built.
				V2d pos = V2d.mul(packetPointLight.position, ClientGS.settings.TILE_SIZE);
				GameLight gameLight = new GameLight(new V2f(pos.getX(), pos.getY()), packetPointLight.distance, packetPointLight.color);
				lights.put(packetPointLight.position, gameLight);
				ctx.getGameListener().addLight(gameLight);
			} else {
				if (packetPointLight.distance == Float.MAX_VALUE) {
					ctx.getGameListener().removeLight(null);
					lights.clear();
				} else {
					GameLight gameLight = lights.remove(packetPointLight.position);
					if (gameLight != null) {
						ctx.getGameListener().removeLight(gameLight);
					}
				}
			}
		} else if (p instanceof MMONetwork.PacketEditMode) {
			MMONetwork.PacketEditMode editMode = (MMONetwork.PacketEditMode) p;
			ctx.getGameListener().openEditMode(editMode.unitTypes);
		} else if (p instanceof MMONetwork.PacketActiveElements) {
			// The whole foreground layer is cleared, build preview and quest markers included, so
			// the grid list is reset and the grid redrawn before the markers are added.
			ctx.getLayerManager().getForegroundLayer().clear();
			grids.clear();
			showGrid();
			MMONetwork.PacketActiveElements activeElements = (MMONetwork.PacketActiveElements) p;
			for (String element : activeElements.activeElements) {
				// Each element is type/position/size separated by slashes; shorter entries are
				// skipped. Position and size are converted from tiles to pixels and centred like
				// the build preview, and the texture name is mark_ followed by the type in lower
				// case.
				String[] parts = element.split("/");
				if (parts.length >= 3) {
					String type = parts[0];
					V2d point = V2d.fromString(parts[1]);
					V2d size = V2d.fromString(parts[2]);
					point.mul(ClientGS.settings.TILE_SIZE);
					size.mul(ClientGS.settings.TILE_SIZE);
					point.add(V2d.div(size, 2));
					Icon icon = new Icon(ctx, new TextureInfo(TexturePack.getTexture("mark_" + type.toLowerCase(Locale.ENGLISH))), point, size);
					ctx.getLayerManager().getForegroundLayer().addPlayable(icon);
				}
			}
			for (String element : activeElements.spawns) {
				String[] parts = element.split("/");
				// Spawn entries are entity type/position. Each marker is shifted to the middle of
				// a big tile and drawn over frame 4 of the build field; types without a texture
				// are skipped.
				if (parts.length >= 2) {
					int type = Integer.parseInt(parts[0]);
					V2d position = V2d.fromString(parts[1]);
					position.mul(ClientGS.settings.TILE_SIZE);
					position.add(ClientGS.settings.BIG_TILE_SIZE / 2 * ClientGS.settings.TILE_SIZE);
					TextureInfo texture = ctx.getEntityViewMaker().getTexture(type);
					if (texture != null) {
						Icon marker = new Icon(ctx, texture, position);
						ctx.getLayerManager().getForegroundLayer().addPlayable(new Icon(ctx,
								new TextureInfo(CommonPack.BUILD_FIELD, 4), position));
						ctx.getLayerManager().getForegroundLayer().addPlayable(marker);
					}
				}
			}
		} else if (p instanceof MMONetwork.PacketCommand) {
			MMONetwork.PacketCommand packetCommand = (MMONetwork.PacketCommand) p;
			// Commands are space-separated words. link opens parts[1]; open chooses a window or
			// editor, with numeric ids after the name where needed; translate passes an item's or
			// entity's name and description on for translation.
			String[] parts = packetCommand.cmd.split(" ");
			if (parts.length > 0) {
				switch (parts[0]) {
					case "link":
						ctx.getGameListener().openLink(parts[1]);
						break;
					case "open":
						switch (parts[1]) {
							case "purchases":
								ArrayList<Integer> ids = new ArrayList<>();
								for (int i = 2; i < parts.length; i++) {
									int id = Integer.parseInt(parts[i]);
									ids.add(id);
								}
								ctx.getGameListener().openPurchaseWindow(ids);
								break;
							case "recolor_item":
								ArrayList<Integer> itemIds = new ArrayList<>();
								for (int i = 2; i < parts.length; i++) {
									int id = Integer.parseInt(parts[i]);
									itemIds.add(id);
								}
								closeForeground();
								ctx.getGameListener().editItemColors(itemIds);
								break;
							case "colors":
								closeForeground();
								ctx.getGameListener().editColorMatrix();
								break;
							case "recolor_name": {
								closeForeground();
								// The display name is everything after the command words, so it
								// may contain spaces.
								String displayName = packetCommand.cmd.replace("open recolor_name ", "");
								ctx.getGameListener().editNameColors(displayName);
								break;
							}
							case "rate":
								ctx.getGameListener().askForReview();
								break;
							default:
								// Unknown window names go to the GUI, but only when no window or
								// popup is open.
								if (!isOpenedWindow()) {
									closeForeground();
									gui.openWindow(parts[1]);
								}
								break;
						}
						break;
					case "translate":
						switch (parts[1]) {
							case "item": {
								int id = Integer.parseInt(parts[2]);
								Item item = itemManager.createItemById(id);
								String description = item.hasParam(CommonItemParam.DESCRIPTION)
										? item.getParamValue(CommonItemParam.DESCRIPTION).getText() : "";
								ctx.getGameListener().translateItem(0, id, item.getName(), description);
								break;
							}
							case "entity":
								int id = Integer.parseInt(parts[2]);
								// Entity names and descriptions arrive with + in place of spaces;
								// the description is optional.
								ctx.getGameListener().translateItem(1, id, parts[3].replaceAll("\\" + "+", " "),
										parts.length > 4 ? parts[4].replaceAll("\\" + "+", " ") : null);
								break;
						}
						break;
				}
			}
		} else if (p instanceof MMONetwork.PacketQuestPoint) {
			MMONetwork.PacketQuestPoint packetQuestPoint = (MMONetwork.PacketQuestPoint) p;
			// A negative icon removes the marker at that position. Otherwise any marker already
			// there is replaced, so at most one marker exists per position.
			if (packetQuestPoint.icon < 0) {
				Icon dot = questPoints.remove(packetQuestPoint.position);
				ctx.getLayerManager().getForegroundLayer().remove(dot);
			} else {
				if (questPoints.containsKey(packetQuestPoint.position)) {
					Icon dot = questPoints.remove(packetQuestPoint.position);
					ctx.getLayerManager().getForegroundLayer().remove(dot);
				}
				Icon dot = new Icon(ctx, new TextureInfo(CommonPack.QUEST_ICONS,
						packetQuestPoint.icon), packetQuestPoint.position);
				questPoints.put(packetQuestPoint.position, dot);
				ctx.getLayerManager().getForegroundLayer().addPlayable(dot);
			}
		} else if (p instanceof MMONetwork.PacketBuildingInfoV5) {
			MMONetwork.PacketBuildingInfoV5 packetBuildingInfo = (MMONetwork.PacketBuildingInfoV5) p;
			// A building with a single parameter skips the info view and goes straight to choosing
			// a position for that entity id.
			if (packetBuildingInfo.params.size() == 1) {
				onChooseBuildingPosition(packetBuildingInfo.params.get(0));
			} else {
				gui.openBuildingView(packetBuildingInfo.name, packetBuildingInfo.description,
						packetBuildingInfo.params, packetBuildingInfo.materials);
			}
		} else if (p instanceof MMONetwork.PacketManageShop) {
			MMONetwork.PacketManageShop packetManageShop = (MMONetwork.PacketManageShop) p;
			// The manage-shop window always opens, closing whatever was in front without returning
			// early on a popup.
			if (isOpenedWindow()) closeForeground(false);
			openedWindow = new ManageShopWindow(ctx, this, this, itemManager, packetManageShop.availableItems,
					packetManageShop.storageItems, packetManageShop.freeSpace, packetManageShop.gold,
					packetManageShop.sellItems, packetManageShop.buyItems);
		} else if (p instanceof MMONetwork.PacketItemDefinition) {
			MMONetwork.PacketItemDefinition packetItemDefinition = (MMONetwork.PacketItemDefinition) p;
			itemManager.addItem(packetItemDefinition.definition);
			L.d("item def=" + packetItemDefinition.definition);
		} else if (p instanceof MMONetwork.PacketShadows) {
			MMONetwork.PacketShadows packetShadows = (MMONetwork.PacketShadows) p;
			ctx.getGameListener().showShadows(packetShadows.enable);
		} else if (p instanceof MMONetwork.PacketWait) {
			closeForeground();
			MMONetwork.PacketWait packetWait = (MMONetwork.PacketWait) p;
			// Covers the screen with a shadow 4 px larger than it, with a progress bar in the
			// centre and a stop button to the lower right. In portrait orientation the icon width
			// shrinks to 60%.
			V2d pos = V2d.div(screenSize, 2);
			shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.SHADOW), pos, V2d.add(screenSize, 4));
			int iconWidth = UIHelper.getIconSize().getX();
			if (screenSize.getX() < screenSize.getY()) {
				iconWidth = (int) (iconWidth * 0.6f);
			}
			Button stopButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.CLOSE),
					V2d.add(pos, new V2d(iconWidth * 2, iconWidth)));
			stopButton.setSize(new V2d(iconWidth));
			Playable bar;
			if (GS.isOmega()) {
				SimpleProgressBar simpleProgressBar = new SimpleProgressBar(ctx, 100, 1);
				simpleProgressBar.resize(new V2d(iconWidth * 5, iconWidth * 0.5), pos);
				simpleProgressBar.setProgress(0);
				bar = simpleProgressBar;
			} else {
				ProgressBar progressBar = new ProgressBar(ctx, iconWidth, pos, "bar");
				progressBar.setProgress(0, "0%");
				bar = progressBar;
			}
			if (packetWait.message != null) {
				TextInfo textInfo = new TextInfo(packetWait.message, iconWidth / 3, -1);
				textInfo.setAlign(TextAlign.CENTER);
				TextLabel label = new TextLabel(ctx, textInfo, new V2d(0, iconWidth * 1.1));
				shadow.add(label);
			}
			ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
			ctx.getLayerManager().getPopupLayer().addPlayable(bar);
			ctx.getLayerManager().getPopupLayer().addPlayable(stopButton);
			stopButton.setOnClickListener(() -> {
				// Stopping sends an empty PacketWait and removes every popup, the shadow and bar
				// included.
				sendPacket(new MMONetwork.PacketWait());
				ctx.getLayerManager().getPopupLayer().clear();
				return true;
			});
			int[] seconds = {0};
			// Advance the bar once a second until it reaches 100% after time seconds (one at least).
			ctx.getTaskExecutor().addTask(new EventReceiver() {
				@Override
				public boolean onEvent(Event event) {
					// Progress is seconds × 100 / time, capped at 100. With time 4 it reads 25,
					// 50, 75, 100 after 1 to 4 s; a time of 0 counts as 1, so the popup closes
					// after one second.
					int progress = Math.min(100, ++seconds[0] * 100 / Math.max(1, packetWait.time));
					if (GS.isOmega()) {
						((SimpleProgressBar) bar).setProgress(progress);
					} else {
						((ProgressBar) bar).setProgress(progress, progress + "%");
					}
					if (progress < 100) {
						// The task re-queues itself each second until 100% is reached, then clears
						// the popup layer.
						ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 1000);
					} else {
						ctx.getLayerManager().getPopupLayer().clear();
					}
					return true;
				}
			}, GameEvent.tickEvent, 1000);
		} else if (p instanceof MMONetwork.PacketGameOver) {
			MMONetwork.PacketGameOver packetGameOver = (MMONetwork.PacketGameOver) p;
			// The window receives the entity with id 0, whatever getEntity returns for it.
			openedWindow = new GameOverWindow(ctx, this, packetGameOver.win, packetGameOver.stats,
					packetGameOver.players, getEntity(0));
		}
		// Runs after the built-in handling, so a listener sees the state that handling produced.
		if (packetListeners.containsKey(p.getClass())) {
			packetListeners.get(p.getClass()).onReceivePacket(p);
		}
	}

	private void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public int getCapacity() {
		return capacity;
	}

	/**
	 * Reads the server's settings list by position: 0 is the zoom-out limit, 1 the moderator flag
	 * (1 = yes), 2 the player level, 5 an optional soundtrack id and 6 an optional edit-button
	 * flag. Entries 3 and 4 are not read here. The list must hold at least three entries.
	 */
	private void setClientSettings(ArrayList<Integer> settings) {
		maxZoomOut = settings.get(0);
		moderator = settings.get(1) == 1;
		// Applies a zero zoom step right after the limit changes.
		ctx.getGameListener().zoom(0);
		playerLevel = settings.get(2);
		if (settings.size() > 5) {
			int id = settings.get(5);
			ArrayList tracks = ClientGS.settings.SOUNDTRACKS.get(id);
			if (tracks != null) {
				L.d("player soundtrack idx " + id + " tracks=" + tracks);
				// The track list from ClientGS.settings is shuffled in place before playback
				// starts.
				Collections.shuffle(tracks);
				ctx.getEffectsManager().playMusic(tracks);
			}
		}
		gui.showEditButton(settings.size() > 6 && settings.get(6) == 1);
		sendClientSettings();
	}

	/**
	 * Encodes the local preferences as one string. For effects 0.5 with both toggles on, it is
	 * "effects:0.5;tap_to_move;auto_translations". Before a connection exists, sendPacket drops
	 * it.
	 */
	private void sendClientSettings() {
		String settings = "effects:" + effectsLevel;
		if (tapToMove) {
			settings += ";tap_to_move";
		}
		if (autoTranslations) {
			settings += ";auto_translations";
		}
		sendPacket(new MMONetwork.PacketServerSettings(settings));
	}

	@Override
	public void onChangeWeapon(int weaponIndex, int mainOrSecond) {
		if (weaponIndex != -1) {
			gui.onChangeWeapon(weaponIndex, mainOrSecond);
			if (mainOrSecond == 0 && hero != null) {
				Item item = itemManager.createItemById(weaponIndex);
				if (item.hasParam(CommonItemParam.SOUND)) {
					hero.setCurrentAttackSound(item.getParamValue(CommonItemParam.SOUND).getText());
				} else {
					hero.setCurrentAttackSound(null);
				}
			}
		} else {
			gui.onChangeWeapon(null, mainOrSecond);
			if (mainOrSecond == 0 && hero != null) {
				hero.setCurrentAttackSound(null);
			}
		}
		if (hero != null) hero.refreshUnitState();
	}

	/**
	 * Clearing buildField lets the next validity answer draw a new preview.
	 */
	private void removeFieldUI() {
		ctx.getLayerManager().getForegroundLayer().remove(buildField);
		ctx.getLayerManager().getForegroundLayer().remove(okButton);
		ctx.getLayerManager().getForegroundLayer().remove(cancelButton);
		buildField = null;
	}

	/**
	 * Sets up the map named by levelName, a dot-separated string whose first two parts are the
	 * zone's x and y. For example, "3.7.a.40.30" gives display name "3.7" and creates an empty
	 * 40×30 background. With fewer than five parts, the tileset is loaded from assets under the
	 * display name. A sixth part equal to no_mini_map, or a zone x of 100 or more, hides the mini
	 * map.
	 */
	private void loadMap(String levelName) {
		System.gc();
		toolbox.close();
		boolean showMiniMap = true;
		String[] parts = levelName.split("\\.");
		String displayName = parts[0] + "." + parts[1];
		ctx.getAnalytics().setScreenName(displayName);
		String[] coords = displayName.split("\\.");
		V2d zonePoint = new V2d(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]));
		if (zonePoint.getX() >= 100) {
			showMiniMap = false;
		}
		if (parts.length >= 5) {
			int w = Integer.parseInt(parts[3]);
			int h = Integer.parseInt(parts[4]);
			tiledBackground = new TiledBackground(new V2d(w, h), ClientGS.settings.TILE_SIZE, ClientGS.settings.BIG_TILE_SIZE);
			showMiniMap = (parts.length < 6 || !parts[5].equals("no_mini_map")) && showMiniMap;
			L.d("create map=" + displayName + " size=" + w + "." + h);
		} else {
			try {
				tiledBackground = readTiledBackgroundLevel(displayName);
				L.d("load map=" + displayName);
			} catch (IOException e) {
				L.d("error", e);
			}
		}
		ctx.getGameListener().registerTiledBackground(tiledBackground);
		// Map size in tiles is the big-tile count times the big tile's pixel size over TILE_SIZE.
		// For example, 10 big tiles of 256 px with TILE_SIZE 32 gives 80.
		int mW = tiledBackground.getMapTilesSize().getX() * tiledBackground.getBigTilePixelsSize() / ClientGS.settings.TILE_SIZE;
		int mH = tiledBackground.getMapTilesSize().getY() * tiledBackground.getBigTilePixelsSize() / ClientGS.settings.TILE_SIZE;
		miniMap.init(new V2d(mW, mH), displayName, showMiniMap, gui.getMiniMapBorder());
		if (!screenSize.equals(ConstantV2d.V0)) miniMap.update();
		// Entities and lights of the previous map are dropped only after the new background is
		// registered.
		entitiesPacketsListener.clearEntities();
		ctx.getGameListener().removeLight(null);
		lights.clear();
	}

	@Override
	public boolean onEvent(Event event) {
		// After release the layer manager is null, and any event still queued is swallowed here.
		if (layerManager == null) return true;
		if (event.getEventType() == GameEvent.PACKET_RECEIVED) {
			// Queued packets are processed in arrival order; the packet event then re-arms itself
			// every 60 ms.
			while (!packets.isEmpty()) {
				processPacket(packets.remove(0));
			}
			ctx.getTaskExecutor().addTask(this, GameEvent.packetEvent, 60L);
			return true;
		} else if (event.getEventType() == GameEvent.SCREEN_RESIZED) {
			onScreenResize((ScreenResizeEvent) event);
			return true;
		} else if (event.getEventType() == GameEvent.KEY_BACK) {
			// Back closes the front-most element first; only when nothing was open does it close
			// the connection and end the game.
			if (!closeForeground()) {
				if (client != null) {
					L.d("key back, close");
					client.close();
				}
				ctx.getGameListener().onEndGame(null);
			}
			return true;
		} else if (event.getEventType() == GameEvent.JOYSTICK_MOVE) {
			if (logged) {
				Direction direction = ((JoystickEvent) event).getDirection();
				sendPacket(new MMONetwork.PacketMoveHero(direction));
				return true;
			}
		} else if (event.getEventType() == GameEvent.JOYSTICK_FIRE) {
			// A fire event removes the four on-screen arrow icons, though the joystick itself
			// stays enabled.
			if (ctx.getGameListener().isJoystickEnabled()) {
				layerManager.getHudLayer().remove(upButton);
				layerManager.getHudLayer().remove(downButton);
				layerManager.getHudLayer().remove(rightButton);
				layerManager.getHudLayer().remove(leftButton);
			}
			if (logged) {
				attack();
			}
			return true;
		} else if (event.getEventType() == GameEvent.TEXT_INPUT) {
			TextInputEvent textInputEvent = (TextInputEvent) event;
			String text = textInputEvent.getText();
			ctx.getGameListener().hideTextInput();
			if (layerManager != null) {
				// Empty input only closes the text field without calling the listener.
				if (!text.isEmpty()) {
					textInputEvent.getListener().onTextEntered(text);
				}
				gui.hideTextInput();
			}
			return true;
		} else if (event.getEventType() == GameEvent.END_GAME) {
			GameEndEvent gameEndEvent = (GameEndEvent) event;
			ctx.getGameListener().onEndGame(gameEndEvent.getMessage());
			return true;
		} else if (event.getEventType() == GameEvent.START) {
			connectToInitialServer();
			return true;
		} else if (event.getEventType() == GameEvent.CONNECT_EVENT) {
			connectToServer();
			return true;
		} else if (event.getEventType() == GameEvent.DISCONNECTED_EVENT) {
			// Once the end-game screen is shown, a lost connection adds no overlay; otherwise the
			// player sees a disconnected button that ends the game.
			if (!finished) {
				V2d pos = V2d.div(screenSize, 2);
				shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.SHADOW), pos, V2d.add(screenSize, 4));
				Button button = new Button(ctx, new TextureInfo(CommonPack.DISCONNECTED), pos);
				button.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(2));
				ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
				ctx.getLayerManager().getPopupLayer().addPlayable(button);
				button.setOnClickListener(() -> {
					ctx.getGameListener().onEndGame(null);
					return true;
				});
			}
		} else if (event.getEventType() == GameEvent.FLING) {
			UIEvent uiEvent = (UIEvent) event;
			if (openedWindow != null) {
				openedWindow.fling(uiEvent.getPosition(), uiEvent.getShiftedPosition());
			} else {
				gui.fling(uiEvent.getPosition(), uiEvent.getShiftedPosition());
			}
		} else if (event.getEventType() == GameEvent.SINGLE_CLICK) {
			// Context buttons get first chance at the click, with its position marked as shifted,
			// and a hit removes the whole menu.
			for (int i = 0; i < getContextButtons().size(); i++) {
				Button button = getContextButtons().get(i);
				((UIEvent) event).setShift(true);
				if (button.onEvent(event)) {
					clearContextButtons();
					return true;
				}
			}
			if (ctx.getGameListener().getEditMode().equals(EditMode.Tiles)
					|| ctx.getGameListener().getEditMode().equals(EditMode.Units)) {
				clearContextButtons();
				// Snaps the click to its tile by integer division, then centres the highlight on
				// it. With TILE_SIZE 32 and a 32 px highlight, a click at (70,100) gives tile
				// (2,3) and centre (80,112). In Units mode the server is asked to inspect that
				// tile.
				V2d pos = ((UIEvent) event).getShiftedPosition();
				pos.div(ClientGS.settings.TILE_SIZE);
				V2d tilePos = new V2d(pos);
				pos.mul(ClientGS.settings.TILE_SIZE);
				pos.add(V2d.div(editModeSize, 2));
				if (tileField != null) {
					ctx.getLayerManager().getForegroundLayer().remove(tileField);
				}
				tileField = new Icon(ctx, new TextureInfo(CommonPack.BUILD_FIELD), pos, editModeSize);
				ctx.getLayerManager().getForegroundLayer().addPlayable(tileField);
				if (ctx.getGameListener().getEditMode().equals(EditMode.Units)) {
					sendPacket(new MMONetwork.PacketChatMsg("/inspect " + tilePos));
				}
				return true;
			}
			// Map taps are handled only when no UI element took the click and no popup or window
			// is visible.
			if (!layerManager.onEvent(event) && !layerManager.getPopupLayer().isVisible()
					&& !layerManager.getWindowLayer().isVisible()) {
				clearContextButtons();
				// While a building preview is shown, a tap moves the placement to the tapped tile
				// and asks the server to check it again instead of moving the hero.
				if (buildField != null) {
					removeFieldUI();
					buildPos = ((UIEvent) event).getShiftedPosition();
					buildPos.div(ClientGS.settings.TILE_SIZE);
					sendPacket(new MMONetwork.PacketCheckValidBuildPosition(buildEntityId, buildPos));
					return true;
				}
				if (tapToMove) {
					UIEvent uiEvent = (UIEvent) event;
					V2d pos = uiEvent.getNotShiftedPosition();
					// Taps in the bottom margin strip, which the GUI keeps for its controls, never
					// move the hero.
					if (pos.getY() < screenSize.getY() - gui.getMargin()) {
						if (!GS.isOmega() && ctx.getGameListener().isJoystickEnabled()) {
							ArrayList<V2d> parameters = gui.getJoystickParameters();
							if (parameters != null) {
								// Entry 0 of the joystick parameters is the arrow size and entries
								// 1 and 3 are the up and right arrow positions. Taps inside the
								// joystick's horizontal band, on whichever screen half the right
								// arrow sits, with y below the up arrow's y plus the size, are
								// swallowed.
								if (parameters.get(3).getX() > screenSize.getX() / 2 ? pos.getX() > parameters.get(3).getX() - parameters.get(0).getX()
										: pos.getX() < parameters.get(3).getX() + parameters.get(0).getX()) {
									if (pos.getY() < parameters.get(1).getY() + parameters.get(0).getY()) {
										return true;
									}
								}
							}
						}
						// The destination goes to the server as a tile coordinate.
						V2d tPos = uiEvent.getShiftedPosition();
						tPos.div(ClientGS.settings.TILE_SIZE);
						if (client != null) {
							sendPacket(new MMONetwork.PacketClickedMapPoint(tPos));
						}
					}
				}
			}
			return true;
		} else if (event.getEventType() == GameEvent.TICK) {
			// A change in accessibility programs since login closes the connection; the check
			// repeats every minute.
			if (!TextUtil.equals(accessibility, String.valueOf(ctx.getGameListener().getAccessibilityPrograms()))) {
				disconnect();
			}
			ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 60000);
		}
		return layerManager.onEvent(event);
	}

	public void setEditModeSize(V2d size) {
		editModeSize = size;
		L.d("set edit mode size=" + editModeSize.toString());
	}

	/**
	 * Grid icons are always removed first. None clears the foreground, restores the fire button
	 * and toolbox, tells the server edit mode has ended and re-adds the quest markers. Tiles and
	 * Units hide the toolbox and draw the grid, and Units also sets a 32 px selection size.
	 */
	public void setEditMode(EditMode editMode) {
		for (Icon grid : grids) {
			ctx.getLayerManager().getForegroundLayer().remove(grid);
		}
		grids.clear();
		L.d("set edit mode=" + editMode.toString());
		if (editMode.equals(EditMode.None)) {
			if (tileField != null) {
				ctx.getLayerManager().getForegroundLayer().remove(tileField);
			}
			ctx.getLayerManager().getForegroundLayer().clear();
			layerManager.getHudLayer().addPlayable(fireButton);
			toolbox.setVisible(true);
			sendPacket(new MMONetwork.PacketEditMode());
			for (Icon icon : questPoints.values()) {
				ctx.getLayerManager().getForegroundLayer().addPlayable(icon);
			}
		} else if (editMode.equals(EditMode.Tiles)) {
			layerManager.getHudLayer().remove(fireButton);
			toolbox.close();
			showGrid();
			toolbox.setVisible(false);
		} else if (editMode.equals(EditMode.Units)) {
			setEditModeSize(ConstantV2d.V32);
			showGrid();
			toolbox.setVisible(false);
		}
	}

	/**
	 * Adds one grid icon per big tile, each sized to a big tile and centred on it. With big tiles
	 * of 8 tiles of 32 px, cells are 256 px wide and centred at 128, 384 and so on. A map must be
	 * loaded first.
	 */
	private void showGrid() {
		V2d size = new V2d(tiledBackground.getBigTilePixelsSize());
		for (int x = 0; x < tiledBackground.getMapPixelSize().getX(); x += tiledBackground.getBigTilePixelsSize()) {
			for (int y = 0; y < tiledBackground.getMapPixelSize().getY(); y += tiledBackground.getBigTilePixelsSize()) {
				Icon gridIcon = new Icon(ctx, new TextureInfo(CommonPack.BUILD_FIELD, 2),
						new V2d(ClientGS.settings.BIG_TILE_SIZE / 2 * ClientGS.settings.TILE_SIZE + x,
								ClientGS.settings.BIG_TILE_SIZE / 2 * ClientGS.settings.TILE_SIZE + y));
				gridIcon.getSpriteModel().setRequestedSize(size);
				grids.add(gridIcon);
				ctx.getLayerManager().getForegroundLayer().addPlayable(gridIcon);
			}
		}
	}

	/**
	 * Relays the new size to the layers, the open window, the conversation and the GUI parts. Any
	 * popups are dropped, and the FPS counter is recreated at a position scaled from the icon
	 * size.
	 */
	private void onScreenResize(ScreenResizeEvent event) {
		L.d("screen resize " + event.getSize());
		screenSize = event.getSize();
		ctx.getLayerManager().setScreenSize(screenSize);
		ctx.getLayerManager().getPopupLayer().clear();
		if (openedWindow != null) {
			openedWindow.refresh();
		}
		if (conversation != null) {
			conversation.screenResized(screenSize);
		}
		if (showFps) {
			if (fps != null) {
				layerManager.getHudLayer().remove(fps);
			}
			fps = new FPS(ctx, new V2d());
			layerManager.getHudLayer().addPlayable(fps);
			fps.getSpriteModel().setPosition(new V2d(UIHelper.getIconSize().getX() * 0.1,
					UIHelper.getIconSize().getX() * 0.4));
		}
		V2d iconSize = UIHelper.getIconSize();
		rightButton.getSpriteModel().setRequestedSize(iconSize);
		leftButton.getSpriteModel().setRequestedSize(iconSize);
		downButton.getSpriteModel().setRequestedSize(iconSize);
		upButton.getSpriteModel().setRequestedSize(iconSize);
		gui.resize(screenSize);
		chatManager.setScreenSize(screenSize);
		gravepack.setScreenSize(screenSize);
		if (shadow != null && endGameButton != null) {
			V2d pos = V2d.div(screenSize, 2);
			shadow.setPosition(pos);
			endGameButton.setPosition(pos);
			shadow.getSpriteModel().setRequestedSize(V2d.add(screenSize, 4));
		}
		updateJoystick();
		toolbox.show();
		if (miniMap != null && tiledBackground != null) {
			miniMap.update();
		}
	}

	/**
	 * Entries 1 to 4 are the up, down, right and left arrow positions; an empty list leaves the
	 * icons where they are and sends nothing to the game listener.
	 */
	private void updateJoystick() {
		ArrayList<V2d> joystickParameters = gui.getJoystickParameters();
		if (!joystickParameters.isEmpty()) {
			upButton.setPosition(joystickParameters.get(1));
			downButton.setPosition(joystickParameters.get(2));
			rightButton.setPosition(joystickParameters.get(3));
			leftButton.setPosition(joystickParameters.get(4));
			ctx.getGameListener().setUserInputParameters(joystickParameters);
		}
	}

	/**
	 * Attacks are sent only after login, so presses during loading do nothing.
	 */
	private void attack() {
		if (logged) {
			sendPacket(new MMONetwork.PacketAttackHero());
		}
	}

	/**
	 * Saves the hero's look as its composition joined with &. It then stops both connections on a
	 * background thread and drops the layer manager and entity listener; afterwards onEvent
	 * returns early because the layer manager is null.
	 */
	public void release() {
		L.d("scenario release");
		if (hero != null) {
			ArrayList<String> look = ((Unit) hero).getComposition();
			if (look != null) {
				String str = TextUtil.join(look, "&");
				ctx.getFilesManager().saveSetting("look", str);
			}
		}
		new Thread(() -> {
			if (client != null) {
				client.stop();
			}
			if (clientInitial != null) {
				clientInitial.stop();
			}
		}).start();
		layerManager.release();
		layerManager = null;
		entitiesPacketsListener.release();
		entitiesPacketsListener = null;
		packetListeners.clear();
	}

	/**
	 * Shows the defeat screen at most once, because finished is set here; it also keeps a later
	 * disconnect from adding its own overlay.
	 */
	private void showEndGame() {
		if (!finished) {
			toolbox.close();
			finished = true;
			V2d pos = V2d.div(screenSize, 2);
			shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.SHADOW), pos, V2d.add(screenSize, 4));
			endGameButton = new Button(ctx, new TextureInfo(CommonPack.DEFEATED), pos);
			endGameButton.setSize(UIHelper.getScaledIconSize(4));
			endGameButton.setOnClickListener(() -> {
				ctx.getGameListener().onEndGame(null);
				return true;
			});
			layerManager.getPopupLayer().addPlayable(shadow);
			layerManager.getPopupLayer().addPlayable(endGameButton);
		}
	}

	public LayerManager getLayerManager() {
		return layerManager;
	}

	private TiledBackground readTiledBackgroundLevel(String mapName) throws IOException {
		// Level files live in the assets under maps/<name>.tileset.
		InputStream inputStream = ctx.getFilesManager().openAssetsInputStream("maps/" + mapName + ".tileset");
		TiledBackground tb = TiledBackground.readTiledBackground(inputStream, ClientGS.settings.TILE_SIZE,
				ClientGS.settings.BIG_TILE_SIZE);
		IOUtil.closeQuietly(inputStream);
		return tb;
	}

	@Override
	public void onConversationEnd(boolean accept) {
		if (accept) {
			sendPacket(new MMONetwork.PacketConversationFinished());
		} else {
			sendPacket(new MMONetwork.PacketConversationCancelled());
		}
	}

	/**
	 * Called each frame. At full effects outside MMORTS, frames below 25 FPS are counted, and the
	 * 120th slow frame shows a low-FPS notice once per install. The FPS counter is updated when it
	 * is shown.
	 */
	public void preUpdate() {
		if (!lowFPSWarningDisplayed && effectsLevel == 1 && !GS.isMMORTS()) {
			if (ctx.getGameListener().getFPS() < 25) {
				lowFPSCounter++;
				if (lowFPSCounter == 120) {
					ctx.getNotificationsManager().showNotification("low_fps", ClientGS.NOTIFICATION_LONG_TIME);
					ctx.getFilesManager().saveSetting("low_fps_warning_displayed", "true");
					lowFPSWarningDisplayed = true;
				}
			}
		}
		if (fps != null) {
			fps.countFPS();
		}
	}

	@Override
	public void onWindowClosed() {
		L.d("onWindowClosed");
		// Window closure gives tap input back to the joystick areas; onWindowOpened passes null to
		// turn that off while a window is up.
		ctx.getGameListener().setUserInputParameters(gui.getJoystickParameters());
		openedWindow = null;
		gui.onWindowClosed();
		if (hero != null) hero.refreshUnitState();
	}

	@Override
	public void onWindowOpened() {
		ctx.getGameListener().setUserInputParameters(null);
		gui.onWindowOpened();
	}

	/**
	 * Anything on the window or popup layer counts as an open window, conversations and wait
	 * screens included.
	 */
	private boolean isOpenedWindow() {
		return !ctx.getLayerManager().getWindowLayer().getContainedPlayables().isEmpty()
				|| !ctx.getLayerManager().getPopupLayer().getContainedPlayables().isEmpty();
	}

	@Override
	public boolean closeForeground() {
		return closeForeground(true);
	}

	/**
	 * Closes one layer of foreground per call, in order: popups, then the GUI's own panels, then
	 * openedWindow. With conversation false, clearing popups does not stop the method, which goes
	 * on to close a GUI panel or window as well. It returns false only when nothing was closed.
	 */
	private boolean closeForeground(boolean conversation) {
		if (!ctx.getLayerManager().getPopupLayer().getContainedPlayables().isEmpty()) {
			ctx.getLayerManager().getPopupLayer().clear();
			onWindowClosed();
			this.conversation = null;
			if (conversation) {
				return true;
			}
		}
		if (gui.close()) {
			return true;
		}
		if (openedWindow != null) {
			openedWindow.close();
			openedWindow = null;
			return true;
		}
		return false;
	}

	@Override
	public void onChooseBuildingPosition(int buildEntityId) {
		closeForeground();
		this.buildEntityId = buildEntityId;
		V2d pos = V2d.div(screenSize, 2);
		float x = hero.getSpriteModel().getPosition().getX() - screenSize.getX() / 2f;
		float y = hero.getSpriteModel().getPosition().getY() - screenSize.getY() / 2f;
		V2d heroPos = new V2d(x, y);
		pos = V2d.add(heroPos, pos);
		pos = SpriteModel.fromSpriteModelPosition(pos);
		buildPos = pos;
		sendPacket(new MMONetwork.PacketCheckValidBuildPosition(this.buildEntityId, buildPos));
	}

	@Override
	public boolean isNearHero(V2d target) {
		// Near means a distance below 20 in the units of hero.getPosition; without a hero nothing
		// is near.
		return hero != null && Calculator.calcDistance(hero.getPosition(), target) < 20;
	}

	private boolean isTalking() {
		return conversation != null && !conversation.isClosed();
	}

	/**
	 * Refuses to open a second conversation while one is still open and returns false; the AFK
	 * check relies on that result.
	 */
	public boolean showConversation(GameContext ctx, ArrayList<Sentence> sentences, ConversationListener conversationListener) {
		if (!isTalking()) {
			conversation = new Conversation(ctx, sentences, conversationListener);
			conversation.setEntityViewListener(this);
			return true;
		}
		return false;
	}

	@Override
	public V2d getMapPixelSize() {
		return tiledBackground.getMapPixelSize();
	}

	@Override
	public void sendPacket(Object p) {
		if (client != null) client.sendTCP(p);
	}

	@Override
	public void openMessageInput(String text) {
		ctx.getGameListener().showTextInput(moderator ? TextInputType.UNLIMITED_TEXT : TextInputType.TEXT,
				message -> {
					gui.hideTextInput();
					if (client != null && !message.isEmpty()) {
						if (message.startsWith("/disconnect")) {
							client.close();
						} else if (message.startsWith("/ss")) {
							// The edit button gets the value from before the toggle, so it is
							// shown when screenshot mode is being turned off.
							gui.showEditButton(ClientGS.SCREENSHOTS);
							ClientGS.SCREENSHOTS = !ClientGS.SCREENSHOTS;
							gui.getChatManager().clear();
						} else if (message.startsWith("/ms") && userLogin.equals("map_admin")) {
							gui.showEditButton(ClientGS.SCREENSHOTS);
							ClientGS.SCREENSHOTS = !ClientGS.SCREENSHOTS;
							ClientGS.MAP_SCREENSHOT = !ClientGS.MAP_SCREENSHOT;
							gui.getChatManager().clear();
							maxZoomOut = 20000;
						} else {
							sendPacket(new MMONetwork.PacketChatMsg(message));
						}
					}
				}, "",
				text == null ? "" : text);
	}

	@Override
	public int getLevel() {
		return playerLevel;
	}

	@Override
	public Unit getHero() {
		return (Unit) hero;
	}

	@Override
	public void setHero(Unit hero) {
		// A null hero means the player's unit is gone: the connection is stopped on a background
		// thread and the end-game screen is shown.
		if (hero != null) {
			this.hero = hero;
			hero.hideLabel(true);
			gui.setHero(this.hero);
		} else {
			Runnable runnable = () -> {
				if (client != null) {
					client.stop();
				}
			};
			new Thread(runnable).start();
			showEndGame();
		}
	}

	/**
	 * The password the next connection logs in with, once the player has changed it.
	 */
	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}

	public void openMessageNotification() {
		sendPacket(new MMONetwork.PacketMessageNotification());
	}

	public ClientItemManager getItemManager() {
		return itemManager;
	}

	@Override
	public EntityView getEntity(int id) {
		return entitiesPacketsListener.getEntityById(id);
	}

	@Override
	public int getMargin() {
		return gui.getMargin();
	}

	public void setCurrentEntity(EntityView e) {
		currentEntity = e;
	}

	private void clearContextButtons() {
		// Only the list is cleared; the buttons were never added to a layer, so nothing needs
		// removing from one.
		contextButtons.clear();
	}

	public ArrayList<Button> getContextButtons() {
		return contextButtons;
	}

	@Override
	public void getContextMenu(EntityView e) {
		sendPacket(new MMONetwork.PacketGetContextMenu(e.getUniqueId()));
	}

	@Override
	public void execute(EntityView entityView, int commandIndex) {
		// Remembered so a following PacketPlayerItemsAndInfo can open this entity's player view.
		setCurrentEntity(entityView);
		executeContextMenuCommand(entityView, commandIndex, null);
	}

	/**
	 * Looks up the command index in the configured context-menu commands. Without an entry, the
	 * command goes to the server at once, by entity id when there is an entity and by map position
	 * otherwise. ask shows a confirmation and sends the same packet only if accepted; chat opens
	 * text input with a prefix and a name. Unknown command names do nothing.
	 */
	private void executeContextMenuCommand(EntityView entityView, int commandIndex, V2d pos) {
		ArrayList<String> command = ClientGS.settings.CONTEXT_MENU_COMMANDS.get(commandIndex);
		if (command != null) {
			switch (command.get(0)) {
				case "ask":
					ArrayList<Sentence> sentences = new ArrayList<>();
					String askMessage = ctx.getNotificationsManager().getString(command.get(1));
					sentences.add(new Sentence(false, askMessage));
					ConversationListener listener = accepted -> {
						if (accepted) {
							if (entityView != null) {
								sendPacket(new MMONetwork.PacketFollowerCommandV2(
										entityView.getUniqueId(), commandIndex));
							} else {
								sendPacket(new MMONetwork.PacketFollowerCommand(pos, commandIndex));
							}
						}
					};
					// Outside edit mode the question is an in-game conversation; in edit mode the
					// platform's confirm dialog is used.
					if (ctx.getGameListener().getEditMode() == EditMode.None) {
						showConversation(ctx, sentences, listener);
					} else {
						ctx.getGameListener().confirmDialog(askMessage, listener);
					}
					break;
				case "chat":
					String name = command.size() > 1 ? ctx.getNotificationsManager().getString(command.get(1)) : "";
					String prefix = command.size() > 2 ? ctx.getNotificationsManager().getString(command.get(2)) : "";
					if (entityView != null) {
						// %PLAYER is replaced by the entity's id with spaces turned into +.
						name = name.replace("%PLAYER", entityView.getUId().replaceAll(" ", "+"));
					}
					ctx.getGameListener().showTextInput(moderator ? TextInputType.UNLIMITED_TEXT : TextInputType.TEXT,
							text -> sendPacket(new MMONetwork.PacketChatMsg(text)), prefix, name);
					break;
			}
		} else {
			if (entityView != null) {
				sendPacket(new MMONetwork.PacketFollowerCommandV2(entityView.getUniqueId(), commandIndex));
			} else {
				sendPacket(new MMONetwork.PacketFollowerCommand(pos, commandIndex));
			}
		}
	}

	@Override
	public TextureInfo getTexture(int type) {
		EntityView unit = getEntity(type);
		TextureInfo textureInfo = null;
		if (unit != null) {
			unit = unit.create();
			unit.init(effectsManager);
			textureInfo = unit.getTextureInfo(UnitStateDefinitions.STOP);
			if (textureInfo != null) {
				for (Pack pack : textureInfo.getPacks()) {
					ctx.getGameListener().loadEntityPack(unit, pack);
				}
				String effect = unit.getAnimation();
				if (effect != null) {
					String[] parts = effect.split("&");
					if (parts.length > 0) {
						Icon icon = effectsManager.createAnimation(parts[0].split(";")[0], null);
						if (icon != null) {
							textureInfo.getPacks().add(icon.getSpriteModel().getTextureInfo().getPack());
							ctx.getGameListener().loadEntityPack(null, icon.getSpriteModel().getTextureInfo().getPack());
						}
					}
				}
			} else {
				String effect = unit.getAnimation();
				if (effect != null) {
					String[] parts = effect.split("&");
					if (parts.length > 0) {
						Icon icon = effectsManager.createAnimation(parts[0], null);
						if (icon != null) {
							textureInfo = icon.getSpriteModel().getTextureInfo();
							ctx.getGameListener().loadEntityPack(null, textureInfo.getPack());
						}
					}
				}
			}
			return textureInfo;
		}
		L.d("no texture for " + type);
		StringBuilder sb = new StringBuilder("no texture for " + type + "\n");
		for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
			sb.append(stackTraceElement.toString());
			sb.append("\n");
		}
		ctx.getGameListener().getAnalytics().trackError("warning", sb.toString());
		return textureInfo;
	}

	/**
	 * Closing fires the disconnected callback, so a logged-in session then shows the disconnected
	 * screen.
	 */
	public void disconnect() {
		L.d("force disconnect");
		if (client != null) {
			client.close();
		}
	}

	public void showWorldMap() {
		// The world map becomes the opened window, so back and flings go to it.
		openedWindow = worldMap;
		worldMap.showWorldMap();
	}

	/**
	 * Without a window open, pinches zoom the map, and the first pinch after the zoom tip turns
	 * the zoom buttons off for good. With a window open, the pinch is passed on as a fling whose x
	 * is scale × 100.
	 */
	public void gestureZoom(float scale, float velocity, int focusX, int focusY) {
		if (!isOpenedWindow()) {
			ctx.getGameListener().zoom(scale);
			if (firstTimeZoom) {
				firstTimeZoom = false;
				FilesManager filesManager = ctx.getFilesManager();
				if (filesManager != null) {
					filesManager.saveSetting("zoom_buttons", "false");
					gui.showZoomButtons(false);
				}
			}
		} else {
			if (openedWindow != null) {
				openedWindow.fling(new V2d(scale * 100, 0), new V2d(focusX, focusY));
			} else {
				gui.fling(new V2d(scale * 100, 0), new V2d(focusX, focusY));
			}
		}
	}

	public EffectsManager getEffectsManager() {
		return effectsManager;
	}

	/**
	 * Keyboard shortcuts: 1 to 6 select toolbox slots 0 to 5. w, a, s and d nudge the active
	 * widget by one unit and log its position and size. - and + zoom by 50, i and m toggle
	 * inventory and world map, and space or f presses the fire button.
	 */
	public void keyTyped(char keyCode) {
		switch (keyCode) {
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
				gui.getToolbox().activate(keyCode - '1');
				break;
			case 'w':
			case 's':
			case 'a':
			case 'd':
				if (ctx.getActiveWidget() != null) {
					V2d change = keyCode == 'w' ? new V2d(0, 1) :
							keyCode == 's' ? new V2d(0, -1) :
									keyCode == 'a' ? new V2d(-1, 0) : new V2d(1, 0);
					SpriteModel sp = ctx.getActiveWidget().getSpriteModel();
					sp.getPosition().add(change);
					L.d("pos=" + sp.getPosition() + " size=" + sp.getRequestedSize());
					if (sp.getTextInfo() != null) sp.getTextInfo().setPrivateData(null);
				}
				break;
			case '-':
			case '_':
				ctx.getGameListener().zoom(50);
				break;
			case '+':
			case '=':
				ctx.getGameListener().zoom(-50);
				break;
			case 'i':
				if (!isOpenedWindow()) gui.openWindow("inventory");
				else closeForeground();
				break;
			case 'm':
				if (!isOpenedWindow()) showWorldMap();
				else closeForeground();
				break;
			case ' ':
			case 'f':
				fireButton.click();
				break;
		}
	}
}
