/*
 * Runs the in-game screen. show() builds tile lookup tables, sprite caches, fonts and cameras.
 * Each render() then drains the TaskExecutor queue, follows the hero (or an editor pan) with a
 * clamped world camera, and draws ground caches, effects, entities, lights and a HUD cached in a
 * frame buffer. Touch, gesture and key input become UIEvent, JoystickEvent and TextInputEvent
 * tasks for the Scenario, which calls back through GameListener to register the map and add
 * lights, effects, text input and editor windows. Regions and font caches are stored lazily in
 * pack and text private data, so show() and hide() both clear that data. Purchases are saved to
 * the "orders" setting before a separate kryonet client sends them, and are dropped once the
 * server accepts them or reports a duplicate.
 */
package com.fenrivo.mmo.screens;

import box2dLight.Light;
import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.pay.ItemAlreadyOwnedException;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.fenrivo.mmo.Base64;
import com.fenrivo.mmo.GameEffect;
import com.fenrivo.mmo.GameParticleEffect;
import com.fenrivo.mmo.GdxEffectsManager;
import com.fenrivo.mmo.GdxTextsManager;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.MyGestureDetector;
import com.fenrivo.mmo.client.Analytics;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ConversationListener;
import com.fenrivo.mmo.client.EditMode;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GameLight;
import com.fenrivo.mmo.client.GameListener;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.TextInputListener;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.JoystickEvent;
import com.fenrivo.mmo.client.event.ScreenResizeEvent;
import com.fenrivo.mmo.client.event.TextInputEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.GameColor;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.network.PurchaseNetwork;
import com.fenrivo.mmo.common.network.ServerAddress;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;
import com.fenrivo.mmo.rtl.RtlController;
import com.fenrivo.mmo.rtl.RtlFreeTypeFontGenerator;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the Screen, the GameListener the Scenario calls, a raw InputProcessor and the Analytics
 * sink all at once. The GameContext built in show() hands it to the Scenario, and getAnalytics()
 * returns the screen itself.
 */
class GameScreen extends CustomSizeScreen implements GameListener, InputProcessor, Analytics {

    private MMOGame game;
    private GameContext ctx;
    private SpriteBatch batch;
    private SpriteBatch hudBatch;
    private OrthographicCamera cam;
    private OrthographicCamera hudCam;

    private int width, height;
    private int visibleWorldWidth;
    private FrameBuffer fb;

    /**
     * Scratch column-major 4 x 4 values that applyShader fills from a 20-entry colour matrix and
     * then loads into matrix. It is reused on every call rather than allocated.
     */
    private final float[] matrixValues = new float[16];

    private final Matrix4 matrix = new Matrix4();

    private BitmapFont labelFont;
    /**
     * FreeType generators keyed by font name, added by getFont on first use and disposed in
     * hide(). show() reads the LABEL_FONT entry, which exists only because the fallbackFont call
     * just before created it.
     */
    private final HashMap<String, FreeTypeFontGenerator> fontGenerators = new HashMap<>();
    /**
     * Time in ms of the last HUD render into fb. render redraws once more than 300 ms have passed,
     * so setting it to 0 (or leaving it at -1) forces a redraw on the next frame.
     */
    private long lastHudDraw = -1;
    /**
     * Screen width stored by resize. sendInitialScreenSize sends nothing while it is still 0, so
     * no size event goes out before the first resize.
     */
    private float right;
    /**
     * Last touch-down screen position (y up) for pointers 0 and 1, read back by touchUp to send
     * CLICK_RELEASED. Pointers 2 and up are ignored by both.
     */
    private V2d pointers[] = {new V2d(), new V2d()};
    private NotificationsManager notificationsManager;
    /**
     * Map editor drag previews drawn by render in edit modes at currentTileX/currentTileY.
     * dragTile and dragEntity set them, and passing x and y of -1 clears them.
     */
    private FastTextureAtlas.FastAtlasRegion currentTile;
    private EntityView currentEntity;
    /**
     * Point lights from addLight. Their box2dLight objects are made lazily in render once a
     * RayHandler exists. An ambient light (distance Float.MAX_VALUE) is never stored here.
     */
    private final ArrayList<GameLight> lights = new ArrayList<>();
    /**
     * One ParticleEffectPool per effect file name, created on the first request in getEffect.
     */
    private final HashMap<String, ParticleEffectPool> effectsPool = new HashMap<>();
    private int textInputHeight;
    private String textInputFont;
    private FastTextureAtlas.FastAtlasRegion inputTexture;
    private FastTextureAtlas hudAtlas;
    /**
     * Joystick zones set by the Scenario. Index 0 is the centre, 1 to 4 are the N, S, E and W
     * zones, and 5 to 8 are NW, NE, SE and SW when the list has more than five entries.
     */
    private List<V2d> joystickParameters;
    private final String login;
    private String password;

    /**
     * Purchases not yet confirmed by the purchase server, mirrored as JSON in the "orders"
     * setting. handlePurchase adds to it; a server reply removes the entry on the render thread.
     */
    private ArrayList<PurchaseData> purchases;

    private BitmapFont fallbackFont;
    private int textInputFontColor;

    /**
     * Stops pause() from disconnecting twice. It is also set true just before a store purchase
     * call, so a pause() arriving while the purchase is in progress doesn't disconnect and switch
     * to the login screen. Purchase results and resume() reset it.
     */
    private boolean alreadyPaused;
    private SpriteCache backgroundCache;
    private SpriteCache foregroundCache;
    /**
     * Cache ids stay -1 until the first cache build. show() resets them because it recreates the
     * SpriteCache objects they index.
     */
    private int backgroundCacheId = -1;
    private int foregroundCacheId = -1;
    /**
     * Colour-matrix shader that applyShader sets on a batch only for packs carrying a colour
     * matrix. clearShader puts the batch's default back.
     */
    private ShaderProgram gameShader;
    private ChatWindow chatWindow;
    /**
     * World position of the editor drag preview, snapped down to a multiple of the editor's tile
     * size.
     */
    int currentTileX;
    int currentTileY;
    private Dialog dialog;
    private FastTextureAtlas.FastAtlasRegion inputClose;
    /**
     * On-screen joystick setting, read from "joystick" in show() and changed by the settings
     * window. When false, touches in the joystick zones count as ordinary clicks.
     */
    private boolean joystickEnabled;
    private BuiltInMapEditor mapEditor;
    private TextureRegion markup;
    private FastTextureAtlas objectsAtlas;
    /**
     * Editor camera centre. Null means the camera follows the hero. The first pan gesture in an
     * edit mode sets it, and disableEditMode clears it.
     */
    private V2f pan;
    /**
     * Big-tile index bounds, start inclusive and end exclusive, that the sprite caches were last
     * built for. mapRefresh writes them and the cache builders loop over them.
     */
    private int prevStartX;
    private int prevStartY;
    private int prevEndX;
    private int prevEndY;
    private RayHandler rayHandler;
    private World lightWorld;
    private Scenario scenario;
    /**
     * Screenshot countdown. keyDown sets it to 2. render skips the HUD while it is 2 and takes one
     * shot per frame while it is above 0, so the first PNG has no HUD and the second has it.
     */
    private int screenshot;
    /**
     * Set once the first screen-size event has been attempted, so registerTiledBackground sends
     * the size only for the first map.
     */
    private boolean sentInitialScreenSize;
    private TaskExecutor taskExecutor;
    private String textInputLabel;
    private TextInputListener textInputListener;
    private TextInputType textInputType;
    private TiledBackground tiledBackground;
    /**
     * tiles_back.atlas plus tiles_back1 to tiles_back4 when their .zktx file exists. All of them
     * feed tilesBackTable and tilesGroundsTable.
     */
    private ArrayList<FastTextureAtlas> tilesBackAtlases;
    /**
     * Stays null in MMORTS mode, which leaves the foreground tile cache unbuilt and undrawn.
     */
    private FastTextureAtlas tilesForeAtlas;
    /**
     * Editor or window currently open. While it is non-null, editColorMatrix, editNameColors and
     * editItemColors open nothing; resize clears the stage and nulls it.
     */
    private GdxWindow window;
    /**
     * Culling box for the frame: the camera centre and 1.1 times the zoomed viewport. render sets
     * both before it moves the camera, so they describe the camera as the previous frame left it.
     */
    private final V2f cameraPosition = new V2f();
    private final V2d cameraSize = new V2d();
    /**
     * Atlases loaded on demand per entity atlas name or unit spec by loadEntityPack and
     * loadAllUnitsAtlases. hide() disposes and clears them.
     */
    private final HashMap<String, FastTextureAtlas> atlases = new HashMap<>();
    // tile tables are indexed by (terrain + 128) * 200 + subtype
    private final FastTextureAtlas.FastAtlasRegion[] tilesForeTable = new FastTextureAtlas.FastAtlasRegion[51200];
    /**
     * Uses the same indexing as tilesForeTable. The 256 terrain values (-128 to 127) times 200
     * subtypes give the 51200 slots, so a subtype must stay below 200 to remain in its own
     * terrain's slots.
     */
    private final FastTextureAtlas.FastAtlasRegion[] tilesBackTable = new FastTextureAtlas.FastAtlasRegion[51200];
    /**
     * Ground regions indexed by the number after "grounds/" in the back atlases.
     * createBackgroundCache looks them up by BigTile ground type, so only 0 to 99 fit.
     */
    private final FastTextureAtlas.FastAtlasRegion[] tilesGroundsTable = new FastTextureAtlas.FastAtlasRegion[100];
    private final HashMap<String, BitmapFont> fonts = new HashMap<>();
    private final Color color = new Color();
    /**
     * Camera centre the caches were last checked against. It starts at -1 and
     * registerTiledBackground resets it to -1, so the next frame rechecks the bounds.
     */
    private final V2f centralBigTilePos = new V2f(-1.0f);
    /**
     * Fonts generated for labels with characters outside ALL_CHARACTERS. They are never looked up
     * again and are kept only so they can be disposed; getFont keeps at most 26.
     */
    private final ArrayList<BitmapFont> exoticFonts = new ArrayList<>();
    private final V2f pos = new V2f();
    private Direction lastJoyDirection = Direction.O;
    /**
     * Scratch value overwritten by drawGamePlayable, drawEntity and drawModel on every call.
     */
    private V2f position = new V2f();
    private final Color borderColor = new Color();
    private boolean textInputVisible = false;
    private String inputText = "";
    /**
     * The up to 100 most recent distinct error messages. trackError submits a message only when it
     * is not already in this list.
     */
    private final ArrayList<String> lastErrors = new ArrayList<>();
    private String mapName = "";
    /**
     * Particle effects drawn under the graves and units (background) or over the foreground layer
     * (foreground). render advances them and removes them once complete.
     */
    private final Array<GameEffect> backgroundEffects = new Array<>();
    private final Array<GameEffect> foregroundEffects = new Array<>();
    /**
     * Pointer currently steering the joystick, or -1. While it is held, fling and pinch zoom are
     * ignored.
     */
    private int joystickPointer = -1;
    /**
     * When false, createGroundCache skips tiles whose transformation is -1. showShadows() forces a
     * cache rebuild so the change shows.
     */
    private boolean showShadows = true;
    /**
     * Set by resize so that the next render resets the GL viewport to the new size, once.
     */
    private boolean resized = true;
    private final FilesManager fileManager;

    /**
     * Loads pending purchases from the "orders" setting and resends each one, so an order saved
     * but never confirmed in an earlier run reaches the server again. If parsing yields null, an
     * empty list is used instead.
     */
    GameScreen(MMOGame game, String login, String password) {
        this.game = game;
        this.login = login;
        this.password = password;
        L.d("NEW GAME SCREEN");
        if (game.getSystemFunctions() != null) {
            game.getSystemFunctions().setCrashData("user", login);
        }
        fileManager = game.getFileManager();
        purchases = new Json().fromJson(ArrayList.class, fileManager.readSetting("orders", ""));
        if (purchases == null) {
            purchases = new ArrayList<>();
        } else {
            for (PurchaseData p : purchases) {
                sendPurchaseToServer(p.signedData, p.signature);
            }
        }
    }

    /**
     * Builds the screen in dependency order. Tile atlases and lookup tables come first, then
     * batches, cameras and fonts, then the TaskExecutor and Scenario, then input routing. The map
     * editor comes last because it takes the scenario, markup region, objects atlas and labelFont.
     * clearPacks runs first because the pack enums are static and may still hold regions from
     * atlases a previous screen disposed.
     */
    @Override
    public void show() {
        clearPacks();
        alreadyPaused = false;
        backgroundCacheId = -1;
        foregroundCacheId = -1;
        lastHudDraw = -1;
        L.d(" state SHOW");
        // The vertex stage passes colour and texture coordinates through. The fragment stage
        // multiplies the vertex colour by the texel, then applies colorMatrix and adds
        // colorOffset; applyShader sets both uniforms.
        gameShader = new ShaderProgram("attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n\nuniform mat4 u_projTrans;\n\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\n\nvoid main() {\n    v_color = a_color;\n    v_texCoords = a_texCoord0;\n    gl_Position = u_projTrans * a_position;\n}",
                "#ifdef GL_ES\n    precision mediump float;\n#endif\n\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\nuniform sampler2D u_texture;\nuniform mat4 colorMatrix;\nuniform vec4 colorOffset;\n\nvoid main() {\n  vec4 c = v_color * texture2D(u_texture, v_texCoords);\n  gl_FragColor = (colorMatrix * c) + colorOffset;\n}");
        Gdx.input.setOnscreenKeyboardVisible(false);
        L.d("create");
        // One cache holds ground and back tiles drawn under entities, the other foreground tiles
        // drawn over them. Both are rebuilt when mapRefresh reports new bounds.
        foregroundCache = new SpriteCache(8 * 1024 - 1, true);
        backgroundCache = new SpriteCache(8 * 1024 - 1, true);
        long before = Calendar.getInstance().getTimeInMillis();
        if (!GS.isMMORTS()) {
            tilesForeAtlas = new FastTextureAtlas("atlases/tiles_fore.atlas", ClientGS.settings.ANTIALIASING);
        }
        tilesBackAtlases = new ArrayList<>();
        tilesBackAtlases.add(new FastTextureAtlas("atlases/tiles_back.atlas", ClientGS.settings.ANTIALIASING));
        // The optional back atlases numbered 1 to 4 load only when their .zktx texture file is
        // present in internal storage.
        for (int i = 1; i < 5; i++) {
            if (Gdx.files.internal("atlases/tiles_back" + i + ".zktx").exists()) {
                tilesBackAtlases.add(new FastTextureAtlas("atlases/tiles_back" + i + ".atlas", ClientGS.settings.ANTIALIASING));
            }
        }
        hudAtlas = game.getHudAtlas();
        objectsAtlas = game.getObjectsAtlas();
        L.d("loading atlases time=" + (Calendar.getInstance().getTimeInMillis() - before));
        inputTexture = hudAtlas.findRegion("textinput");
        // Region 14 of ui_controlls is the close button drawn at the right end of the desktop text
        // input bar, where tap() checks for a press.
        inputClose = hudAtlas.findRegions("ui_controlls").get(14);
        // Region "0" is the grid overlay drawn over tiles when the editor shows the grid. If
        // several back atlases have it, the last one searched wins.
        for (FastTextureAtlas a : tilesBackAtlases) {
            Array<FastTextureAtlas.FastAtlasRegion> markups = a.findRegions("0");
            if (markups != null) {
                markup = markups.get(0);
            }
        }
        before = Calendar.getInstance().getTimeInMillis();
        int maxX = 0;
        // Foreground regions are named by terrain number and their frames by subtype. For example,
        // region "5" frame 3 goes to slot (5 + 128) * 200 + 3 = 26603.
        if (tilesForeAtlas != null) {
            for (String s : tilesForeAtlas.getRegions()) {
                Array<FastTextureAtlas.FastAtlasRegion> frames = tilesForeAtlas.findRegions(s);
                int num = Integer.parseInt(s);
                for (int i = 0; i < frames.size; i++) {
                    tilesForeTable[(num + 128) * 200 + i] = frames.get(i);
                    if (i > maxX)
                        maxX = i;
                }
            }
        }
        for (FastTextureAtlas a : tilesBackAtlases) {
            for (String s : a.getRegions()) {
                Array<FastTextureAtlas.FastAtlasRegion> frames = a.findRegions(s);
                // Regions under "grounds/" fill the ground table by their number. Every other
                // region is a terrain tile filled like the foreground ones, so region "-2" frame 0
                // lands at (−2 + 128) * 200 = 25200.
                if (s.startsWith("grounds/")) {
                    int num = Integer.parseInt(s.replace("grounds/", ""));
                    tilesGroundsTable[num] = frames.get(0);
                } else {
                    int num = Integer.parseInt(s);
                    for (int i = 0; i < frames.size; i++) {
                        tilesBackTable[(num + 128) * 200 + i] = frames.get(i);
                        if (i > maxX)
                            maxX = i;
                    }
                }
            }
        }
        L.d("loading tiles=" + (Calendar.getInstance().getTimeInMillis() - before));
        // The zoom level persists as the "screen_size" setting; zoom() saves it back after every
        // change.
        joystickEnabled = Boolean.parseBoolean(fileManager.readSetting("joystick", "false"));
        visibleWorldWidth = Integer.parseInt(fileManager.readSetting("screen_size", String.valueOf(ClientGS.settings.DEFAULT_VIEWPORT_SIZE)));
        ServerAddress gameServer = new ServerAddress(ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
        L.d("initial visibleWorldWidth=" + visibleWorldWidth);
        if (game.getSystemFunctions() != null) {
            game.getSystemFunctions().setCrashData("server", ClientGS.SERVER_ADDRESS + ":" + ClientGS.SERVER_PORT);
        }
        hudBatch = new SpriteBatch();
        batch = new SpriteBatch();
        notificationsManager = game.getNotificationManager();
        ctx = new GameContext(this);
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        // The HUD camera spans the screen in pixels with its origin at the bottom-left corner, so
        // HUD positions are screen pixels with y pointing up.
        hudCam = new OrthographicCamera(w, h);
        hudCam.position.set(hudCam.viewportWidth / 2, hudCam.viewportHeight / 2, 0);
        hudCam.update();
        // The world camera starts visibleWorldWidth units wide, with its height taken from the
        // screen aspect; resize recomputes both dimensions.
        cam = new OrthographicCamera(visibleWorldWidth, visibleWorldWidth * h / w);
        // Generated through getFont, which also stores the LABEL_FONT generator in fontGenerators
        // that the lines below read. getFont returns this font whenever generating another one
        // fails.
        fallbackFont = getFont(ClientGS.settings.LABEL_FONT, !GS.isMMORTS() ? 12 : 15, Color.WHITE, Color.CLEAR, 0, ClientGS.settings.LABEL_CHARACTERS, null);
        fallbackFont.getData().markupEnabled = true;
        FreeTypeFontGenerator.setMaxTextureSize(4096);
        FreeTypeFontGenerator generator = fontGenerators.get(ClientGS.settings.LABEL_FONT);
        FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Name label font. FT mode uses linear filtering and the others nearest. MMORTS uses a
        // 6-pixel mono font without a border; the other modes use 8 or 15 pixels with a black
        // border one tenth of the size wide.
        p.magFilter = GS.isFT() ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest;
        p.minFilter = p.magFilter;
        p.characters = ClientGS.settings.ALL_CHARACTERS;
        p.color = Color.WHITE;
        if (GS.isMMORTS()) {
            p.size = 6;
            p.mono = true;
        } else {
            p.size = !GS.isFT() ? 8 : 15;
            p.borderColor = Color.BLACK;
            p.borderWidth = p.size / 10f;
        }
        labelFont = generator.generateFont(p);
        labelFont.getData().markupEnabled = true;
        taskExecutor = new TaskExecutor();
        ctx.setTaskExecutor(taskExecutor);
        scenario = new Scenario(ctx, login, password, gameServer);
        final InputMultiplexer inputMultiplexer = new InputMultiplexer();
        // Gestures become UIEvents for the Scenario, with screen y flipped to point up and a world
        // position from clickToWorldPos. Handlers set lastHudDraw to 0 afterwards so the HUD
        // redraws on the next frame.
        MyGestureDetector gestureDetector = new MyGestureDetector(new MyGestureDetector.GestureAdapter() {
            // Handles only pointers 0 and 1, matching the size of pointers. A touch inside a
            // joystick zone steers the joystick instead of sending CLICK_TOUCH. Every path returns
            // true.
            @Override
            public boolean touchDown(float x, float y, int pointer, int button) {
                if (taskExecutor != null && pointer < 2) {
                    V2d v2d = new V2d(x, Gdx.graphics.getHeight() - y);
                    if (notInJoystick(v2d)) {
                        V2d pos = clickToWorldPos(v2d);
                        taskExecutor.addTask(scenario, new UIEvent(GameEvent.CLICK_TOUCH, v2d, pos), -1);
                        lastHudDraw = 0;
                        pointers[pointer] = v2d;
                        return true;
                    } else {
                        if (joystickEnabled) {
                            joy(v2d, pointer);
                        }
                    }
                }
                return true;
            }

            // Ignored while a finger holds the joystick. The velocity goes as the first vector and
            // the release point, with y flipped, as the second.
            @Override
            public boolean fling(float velocityX, float velocityY, int button, float upX, float upY) {
                if (joystickPointer == -1 && taskExecutor != null) {
                    taskExecutor.addTask(scenario, new UIEvent(GameEvent.FLING, new V2d(velocityX, velocityY), new V2d(upX, Gdx.graphics.getHeight() - upY)), -1);
                }
                return true;
            }

            // Sends the change in finger distance divided by 30. Spreading from 300 to 360 pixels
            // gives -60 / 30 = -2; pinching in gives a positive value.
            @Override
            public boolean zoom(float initialDistance, float distance) {
                if (joystickPointer == -1) {
                    float delta = initialDistance - distance;
                    if (scenario != null) {
                        scenario.gestureZoom(delta / 30, 0, 0, 0);
                    }
                }
                return true;
            }

            // A tap in the top-right square of the open text input (textInputHeight wide, below
            // the top margin) closes it and sends an empty TextInputEvent. Otherwise, a tap
            // outside the joystick goes to the map editor as a click and to the Scenario as
            // SINGLE_CLICK.
            @Override
            public boolean tap(float x, float y, int count, int button) {
                if (taskExecutor != null) {
                    V2d v2d = new V2d(x, Gdx.graphics.getHeight() - y);
                    if (textInputVisible && v2d.getX() > width - textInputHeight && v2d.getY() > (height - textInputHeight - UIHelper.getTopMargin())) {
                        hideTextInput();
                        lastHudDraw = 0;
                        taskExecutor.addTask(scenario, new TextInputEvent("", textInputListener), 0);
                        return true;
                    } else if (notInJoystick(v2d)) {
                        V2d pos = clickToWorldPos(v2d);
                        mapEditor.click(pos, button);
                        taskExecutor.addTask(scenario, new UIEvent(GameEvent.SINGLE_CLICK, v2d, pos), -1);
                        lastHudDraw = 0;
                        return true;
                    }
                }
                return false;
            }

            // Outside edit modes, a long press outside the joystick becomes a LONG_CLICK with its
            // world position. In the Tiles edit mode, it selects the pressed cell in the editor
            // and erases its tile.
            @Override
            public boolean longPress(float x, float y) {
                if (mapEditor.getEditMode().equals(EditMode.None)) {
                    V2d v2d = new V2d(x, Gdx.graphics.getHeight() - y);
                    if (notInJoystick(v2d)) {
                        L.d("long press!" + v2d + " " + clickToWorldPos(v2d));
                        if (taskExecutor != null)
                            taskExecutor.addTask(scenario, new UIEvent(GameEvent.LONG_CLICK, v2d, clickToWorldPos(v2d)), -1);
                        lastHudDraw = 0;
                        return true;
                    }
                } else if (mapEditor.getEditMode().equals(EditMode.Tiles)) {
                    V2d v2d = new V2d(x, Gdx.graphics.getHeight() - y);
                    V2d pos = clickToWorldPos(v2d);
                    mapEditor.click(pos, 0);
                    mapEditor.eraseTile();
                }
                return false;
            }

            // Works only in edit modes. The first pan seeds pan from the hero position; later pans
            // move it against the finger so the map follows it, adding deltaY because screen y
            // points down. getCameraCenter then follows pan instead of the hero.
            @Override
            public boolean pan(float x, float y, float deltaX, float deltaY) {
                if (!mapEditor.getEditMode().equals(EditMode.None)) {
                    if (pan == null) {
                        if (scenario != null && scenario.getHero() != null) {
                            pan = new V2f(scenario.getHero().getSpriteModel().getPosition());
                        } else {
                            return false;
                        }
                    } else {
                        pan.add(-deltaX, deltaY);
                    }
                    return true;
                }
                return false;
            }
        });
        // Order matters. The Stage gets first pick so open dialogs take input, then this screen's
        // key and touch methods, then the gesture detector. This screen's touchDown returns false
        // so gestures still see the touch.
        inputMultiplexer.addProcessor(game.getStage());
        inputMultiplexer.addProcessor(this);
        inputMultiplexer.addProcessor(gestureDetector);
        Gdx.input.setInputProcessor(inputMultiplexer);

        // Catching BACK keeps the platform from handling the key itself, so keyUp can send
        // KEY_BACK to the Scenario.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        mapEditor = new BuiltInMapEditor(this, game, tilesBackAtlases, scenario, markup, objectsAtlas, labelFont);
    }

    /**
     * Reports whether any character lies in 0x600..0x6FF, the first range for which getFont
     * switches to the "Arabic" font. drawTextInput uses it to drop the blinking cursor and the ">"
     * prompt.
     */
    private boolean isRTL(String text) {
        for (int i = 0; i < text.length(); i++) {
            int charVal = text.charAt(i);
            if (charVal >= 0x600 && charVal <= 0x6ff) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a cached BitmapFont for the name, size, colours, line spacing and shadow, generating
     * one on a miss. The first character of the label that matches decides the face. One in
     * 0x600..0x6FF or 0xFE70..0xFEFF selects "Arabic" with RTL generation and line spacing -0.30.
     * A non-space character missing from ALL_CHARACTERS selects FALLBACK_FONT, built from the
     * label's own characters and generated anew on every call.
     */
    public BitmapFont getFont(String name, int size, Color color, Color borderColor, float spaceBetweenLines, String label, V2f shadow) {
        String fontName = name != null && !name.isEmpty() ? name : ClientGS.settings.DEFAULT_FONT;
        boolean fallback = false;
        boolean isRTL = false;
        for (int i = 0; i < label.length(); i++) {
            if ((label.charAt(i) >= 0x600 && label.charAt(i) <= 0x6ff) || (label.charAt(i) >= 0xfe70 && label.charAt(i) <= 0xfeff)) {
                fontName = "Arabic";
                isRTL = true;
                break;
            } else if (!Character.isWhitespace(label.charAt(i)) && !ClientGS.settings.ALL_CHARACTERS.contains(Character.toString(label.charAt(i)))) {
                fontName = ClientGS.settings.FALLBACK_FONT;
                fallback = true;
                break;
            }
        }
        if (isRTL)
            spaceBetweenLines = -0.30f;
        // For example, font "F", size 12, white, clear border, spacing 0, no shadow and not RTL
        // gives the key "F_12_ffffffff_00000000_0.0false". With a shadow, the shadow's text
        // replaces the RTL flag.
        String fontKey = fontName + "_" + size + "_" + color.toString() + "_" + borderColor.toString() + "_" + spaceBetweenLines + (shadow != null ? "_" + shadow : "" + isRTL);
        if (fallback || fonts.get(fontKey) == null) {
            FreeTypeFontGenerator.setMaxTextureSize(4096);
            FreeTypeFontGenerator generator = fontGenerators.get(fontName);
            // A font file in local storage takes precedence over the internal one of the same
            // name. The generator is then kept per font name for later sizes and colours.
            if (generator == null) {
                String file = "fonts/" + fontName + ".ttf";
                generator = isRTL ? new RtlFreeTypeFontGenerator(Gdx.files.local(file).exists() ? Gdx.files.local(file) : Gdx.files.internal(file)) : new FreeTypeFontGenerator(Gdx.files.local(file).exists() ? Gdx.files.local(file) : Gdx.files.internal(file));
                fontGenerators.put(fontName, generator);
            }
            FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
            p.magFilter = Texture.TextureFilter.Linear;
            p.minFilter = Texture.TextureFilter.Linear;
            p.mono = true;
            // RTL fonts add the RTL controller's characters to the parameter's default set.
            // Fallback fonts hold only the label's distinct characters, which is why they are
            // never stored under the key.
            if (isRTL)
                p.characters += RtlController.getInstance().getAllRtlChars();
            else
                p.characters = fallback ? TextUtil.uniqueString(label) : ClientGS.settings.ALL_CHARACTERS;
            // Shadow offsets scale with the size: a shadow of (0.1, -0.1) at size 20 gives offsets
            // of 2 and -2 pixels. A zero component leaves that offset at its default.
            if (shadow != null) {
                p.shadowColor = Color.BLACK;
                if (shadow.getX() != 0)
                    p.shadowOffsetX = (int) (size * shadow.getX());
                if (shadow.getY() != 0)
                    p.shadowOffsetY = (int) (size * shadow.getY());
            }
            p.color = color;
            // A border is added only when borderColor differs from Color.CLEAR, and is one tenth
            // of the size wide: 2 pixels at size 20.
            if (!borderColor.equals(Color.CLEAR)) {
                p.borderColor = borderColor;
                p.borderWidth = size / 10f;
            }
            // Spacing is a fraction of the size, so RTL's -0.30 at size 20 makes spaceY
            // (int)(-6.0) = -6 pixels.
            if (spaceBetweenLines != 0) {
                p.spaceY = (int) (size * spaceBetweenLines);
            }
            // Sizes under 4 are raised to 4, while the cache key keeps the size that was
            // requested.
            p.size = Math.max(size, 4);
            p.flip = false;
            try {
                BitmapFont font = isRTL ? ((RtlFreeTypeFontGenerator) generator).generateRtlFont(p) : generator.generateFont(p);
                font.getData().markupEnabled = true;
                if (fallback) {
                    // Before each add, the oldest fallback fonts are disposed while more than 25
                    // are kept, so the list holds at most 26 afterwards. drawModel rebuilds any
                    // text cache whose font texture was disposed here.
                    while (exoticFonts.size() > 25) {
                        L.d("exotic font dispose");
                        exoticFonts.remove(0).dispose();
                    }
                    exoticFonts.add(font);
                } else {
                    fonts.put(fontKey, font);
                }
                return font;
            } catch (GdxRuntimeException e) {
                ctx.getAnalytics().trackError("warning", "invalid characters=" + p.characters + "< text=" + label + "<");
                return fallbackFont;
            }
        }
        return fonts.get(fontKey);
    }

    /**
     * Returns pan while the editor pans, otherwise the hero's sprite position. render checks for a
     * hero before any call that reaches this.
     */
    private V2f getCameraCenter() {
        if (pan != null) {
            return pan;
        }
        return scenario.getHero().getSpriteModel().getPosition();
    }

    /**
     * Per frame, render runs queued tasks, then returns early with only a cleared screen (no Stage
     * either) until a hero and a tiled background exist. After that it updates sprite positions,
     * places and clamps the camera, draws the world while no window is open, draws the HUD, takes
     * any pending screenshot, and finally acts and draws the Stage.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glDisable(GL20.GL_DITHER);
        // The box is 1.1 times the zoomed viewport, so a 1000 x 600 view at zoom 1 gives 1100 x
        // 660. Both values are truncated to ints.
        cameraPosition.setXY((int) cam.position.x, (int)cam.position.y);
        cameraSize.setXY((int)(cam.viewportWidth * cam.zoom * 1.1d), (int)(cam.viewportHeight * cam.zoom * 1.1d));

        // Tasks queued by the input handlers and callbacks run here, on the render thread, before
        // anything is drawn.
        if (taskExecutor != null) {
            taskExecutor.execute();
        }
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        if (scenario == null || scenario.getHero() == null || tiledBackground == null) {
            return;
        }
        try {
            // The GL viewport is reset once after each resize, using the size that resize stored.
            if (resized) {
                Gdx.gl20.glViewport(0, 0, width, height);
                resized = false;
            }
            LayerManager layerManager = scenario.getLayerManager();
            // preUpdate runs first, then update walks the Scenario's playable tree to move the
            // sprite positions, so the camera placed below follows the hero's new position.
            scenario.preUpdate();
            update(scenario);
            cam.position.x = getCameraCenter().getX();
            cam.position.y = getCameraCenter().getY();
            // Clamping keeps the view inside the map: with a 1000-wide view and a 4000-pixel map,
            // x stays within 500..3500. On a map narrower than the view, the right clamp wins
            // because it is applied second.
            int leftClamp = (int) (cam.viewportWidth / 2);
            int rightClamp = tiledBackground.getMapPixelSize().getX() - (int) (cam.viewportWidth / 2);
            int bottomClamp = (int) (cam.viewportHeight / 2);
            int topClamp = tiledBackground.getMapPixelSize().getY() - (int) (cam.viewportHeight / 2);
            if (cam.position.x < leftClamp)
                cam.position.x = leftClamp;
            if (cam.position.x > rightClamp)
                cam.position.x = rightClamp;
            if (cam.position.y < bottomClamp)
                cam.position.y = bottomClamp;
            if (cam.position.y > topClamp)
                cam.position.y = topClamp;
            cam.update();
            batch.setProjectionMatrix(cam.combined);
            hudBatch.setProjectionMatrix(hudCam.combined);
            // The world is drawn only while the window layer is empty. With a window open, only
            // the HUD pass below draws, after clearing the screen again.
            if (layerManager.getWindowLayer().getContainedPlayables().isEmpty()) {
                V2f cameraCenter = getCameraCenter();
                float x = cameraCenter.getX();
                float y = cameraCenter.getY();
                // Bounds are rechecked only when the camera centre moved or the background asks
                // for a refresh. The caches are rebuilt only when mapRefresh reports new big-tile
                // bounds or is forced.
                if (tiledBackground.isRefresh() || centralBigTilePos.getX() != x || centralBigTilePos.getY() != y) {
                    centralBigTilePos.setXY(x, y);
                    if (mapRefresh(tiledBackground.isRefresh())) {
                        createBackgroundCache();
                        if (tilesForeAtlas != null) {
                            createForegroundCache();
                        }
                    }
                    tiledBackground.setRefresh(false);
                }
                Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
                backgroundCache.setProjectionMatrix(cam.combined);
                backgroundCache.begin();
                Gdx.gl.glEnable(GL20.GL_BLEND);
                // Alpha blending is enabled explicitly for each cache draw, with source alpha over
                // one minus source alpha.
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                backgroundCache.draw(backgroundCacheId);
                backgroundCache.end();
                batch.begin();
                // Walked from the end so that removeIndex doesn't skip the following effect. An
                // effect outside the culling box isn't drawn, but its elapsed time accumulates and
                // is passed in full on its next visible draw. Finished effects are freed back to
                // their pool and removed.
                if (!backgroundEffects.isEmpty() && !ClientGS.MAP_SCREENSHOT) {
                    for (int i = backgroundEffects.size - 1; i >= 0; i--) {
                        GameEffect effect = backgroundEffects.get(i);
                        effect.update();
                        if (Calculator.contains(cameraPosition, cameraSize, effect.getPosition(), ConstantV2d.V128)) {
                            effect.getParticleEffect().draw(batch, effect.getTimeDelta() + delta);
                            effect.clearTimeDelta();
                        } else {
                            effect.addTimeDelta(delta);
                        }

                        if (effect.getParticleEffect().isComplete()) {
                            effect.getParticleEffect().free();
                            effect.finish();
                            backgroundEffects.removeIndex(i);
                        }
                    }
                }
                // Draw order from here is graves, the units' contained playables, the units
                // themselves, their foreground playables, and then name labels, so each set covers
                // the one before it.
                for (int i = 0; i < ctx.getLayerManager().getGravesLayer().getContainedPlayables().size(); i++) {
                    EntityView entity = (EntityView) ctx.getLayerManager().getGravesLayer().getContainedPlayables().get(i);
                    if (isEntityVisible(entity)) {
                        drawEntity(entity);
                    }
                }

                for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                    EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                    // Only the visible flag that this call sets matters here. The following unit
                    // loops read that flag instead of testing the culling box again.
                    isEntityVisible(entity);
                    if (entity.isVisible()) {
                        V2f entityPos = entity.getSpriteModel().getPosition();
                        for (int j = 0; j < entity.getContainedPlayables().size(); j++) {
                            drawGamePlayable(entity.getContainedPlayables().get(j), entityPos, objectsAtlas);
                        }
                    }
                }

                for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                    EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                    if (entity.isVisible()) {
                        drawEntity(entity);
                    }
                }

                for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                    EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                    if (entity.isVisible()) {
                        V2f entityPos = entity.getSpriteModel().getPosition();
                        for (int j = 0; j < entity.getForegroundPlayables().size(); j++) {
                            drawGamePlayable(entity.getForegroundPlayables().get(j), entityPos, objectsAtlas);
                        }
                    }
                }
                for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                    EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                    // The label's BitmapFontCache is built once with labelFont and kept in the
                    // TextInfo's private data; each frame it is only moved and drawn.
                    if (entity.isVisible() && entity.isLabelVisible()) {
                        float labelX = entity.getSpriteModel().getPosition().getX() + entity.getNameLabel().getSpriteModel().getPosition().getX();
                        float labelY = entity.getSpriteModel().getPosition().getY() + entity.getNameLabel().getSpriteModel().getPosition().getY();
                        if (entity.getNameLabel().getSpriteModel().getTextInfo().getPrivateData() == null) {
                            BitmapFontCache nameCache = new BitmapFontCache(labelFont, false);
                            // the name's own colour (ARGB, PacketLabelColorV3); the border is the font's
                            int argb = entity.getNameLabel().getSpriteModel().getTextInfo().getColor();
                            // Converts ARGB to RGBA8888 for Color's int constructor, so 0xFF112233
                            // becomes 0x112233FF. The unsigned shift keeps the alpha byte from
                            // sign-extending.
                            nameCache.setColor(new Color(argb << 8 | argb >>> 24));
                            nameCache.setText(entity.getLabel(), entity.getNameLabel().getSpriteModel().getPosition().getX(), entity.getNameLabel().getSpriteModel().getPosition().getY(), 0, 1, false);
                            entity.getNameLabel().getSpriteModel().getTextInfo().setPrivateData(nameCache);
                        }
                        BitmapFontCache nameCache = (BitmapFontCache) entity.getNameLabel().getSpriteModel().getTextInfo().getPrivateData();
                        nameCache.setPosition(labelX, labelY);
                        nameCache.draw(batch);
                    }
                }
                batch.end();
                // The foreground tile cache is drawn after all the entities, so its tiles cover
                // units standing under them.
                if (tilesForeAtlas != null) {
                    foregroundCache.setProjectionMatrix(cam.combined);
                    foregroundCache.begin();
                    Gdx.gl.glEnable(GL20.GL_BLEND);
                    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                    foregroundCache.draw(foregroundCacheId);
                    foregroundCache.end();
                }
                // In edit modes the foreground layer is always drawn, with the drag previews on
                // top. In play, the foreground layer and foreground effects are drawn unless a map
                // screenshot is being made.
                if (!mapEditor.getEditMode().equals(EditMode.None)) {
                    batch.begin();
                    for (int i = 0; i < ctx.getLayerManager().getForegroundLayer().getContainedPlayables().size(); i++) {
                        Playable foreground = ctx.getLayerManager().getForegroundLayer().getContainedPlayables().get(i);
                        if (Calculator.contains(cameraPosition, cameraSize, foreground.getSpriteModel().getPosition())) {
                            drawGamePlayable(foreground, V2f.V0, objectsAtlas);
                        }
                    }
                    // The tile preview is drawn at the snapped cell plus the region's trim
                    // offsets, at its packed size.
                    if (currentTile != null) {
                        batch.draw(currentTile, currentTileX + currentTile.offsetX, currentTileY + currentTile.offsetY, currentTile.packedWidth, currentTile.packedHeight);
                    }
                    if (currentEntity != null) {
                        drawEntity(currentEntity);
                        V2f entityPos = currentEntity.getSpriteModel().getPosition();
                        for (int j = 0; j < currentEntity.getForegroundPlayables().size(); j++) {
                            drawGamePlayable(currentEntity.getForegroundPlayables().get(j), entityPos, objectsAtlas);
                        }
                    }
                    batch.end();
                } else {
                    batch.begin();
                    if (mapEditor.getEditMode().equals(EditMode.None) && !ClientGS.MAP_SCREENSHOT) {
                        for (int i = 0; i < ctx.getLayerManager().getForegroundLayer().getContainedPlayables().size(); i++) {
                            Playable foreground = ctx.getLayerManager().getForegroundLayer().getContainedPlayables().get(i);
                            if (Calculator.contains(cameraPosition, cameraSize, foreground.getSpriteModel().getPosition())) {
                                drawGamePlayable(foreground, V2f.V0, objectsAtlas);
                            }
                        }
                    }
                    if (!foregroundEffects.isEmpty() && !ClientGS.MAP_SCREENSHOT) {
                        for (int i = foregroundEffects.size - 1; i >= 0; i--) {
                            GameEffect effect = foregroundEffects.get(i);
                            effect.update();
                            if (Calculator.contains(cameraPosition, cameraSize, effect.getPosition(), ConstantV2d.V128)) {
                                effect.getParticleEffect().draw(batch, effect.getTimeDelta() + delta);
                                effect.clearTimeDelta();
                            } else {
                                effect.addTimeDelta(delta);
                            }
                            if (effect.getParticleEffect().isComplete()) {
                                effect.getParticleEffect().free();
                                effect.finish();
                                foregroundEffects.removeIndex(i);
                            }
                        }
                    }
                    batch.end();
                }
                // Lights apply only in play and only once addLight has made a RayHandler for an
                // ambient light. Each PointLight is created on its first frame with 15 rays and
                // the GameLight's colour and distance, then repositioned every frame. The light
                // map renders over everything drawn so far.
                if (mapEditor.getEditMode().equals(EditMode.None) && rayHandler != null && !ClientGS.MAP_SCREENSHOT) {
                    for (GameLight gameLight : lights) {
                        PointLight light = (PointLight) gameLight.getLightObject();
                        if (light == null) {
                            L.d("create light " + gameLight.getDistance());
                            light = new PointLight(rayHandler, 15);
                            GameColor gc = gameLight.getColor();
                            light.setColor(gc.R, gc.G, gc.B, gc.alpha);
                            light.setDistance(gameLight.getDistance());
                            gameLight.setLightObject(light);
                        }
                        light.setPosition(gameLight.getPosition().getX(), gameLight.getPosition().getY());
                    }
                    rayHandler.setCombinedMatrix(cam);
                    rayHandler.updateAndRender();
                }
                // Scenario-wide context buttons replace the per-unit ones. Otherwise, visible
                // units' buttons and target icons are drawn from the HUD atlas, and the batch is
                // begun only if at least one unit has something to draw.
                if (!scenario.getContextButtons().isEmpty()) {
                    batch.begin();
                    for (int i = 0; i < scenario.getContextButtons().size(); i++) {
                        drawGamePlayable(scenario.getContextButtons().get(i), V2f.V0, hudAtlas);
                    }
                    batch.end();
                } else {
                    boolean begin = false;
                    for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                        EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                        if (entity.isVisible() && (!entity.getContextButtons().isEmpty() || entity.getTargetIcon() != null)) {
                            if (!begin) {
                                batch.begin();
                                begin = true;
                            }
                            V2f entityPos = entity.getSpriteModel().getPosition();
                            for (int j = 0; j < entity.getContextButtons().size(); j++) {
                                drawGamePlayable(entity.getContextButtons().get(j), entityPos, hudAtlas);
                            }
                            if (entity.getTargetIcon() != null) {
                                drawGamePlayable(entity.getTargetIcon(), entityPos, hudAtlas);
                            }
                        }
                    }
                    if (begin) {
                        batch.end();
                    }
                }
            }
            // The HUD pass runs only outside edit modes, and is skipped on the first, HUD-less
            // screenshot frame, when screenshot is 2.
            if (mapEditor.getEditMode().equals(EditMode.None) && screenshot < 2) {
                // With a window open, the screen is cleared and the always layer (Omega only), the
                // windows, the popups and the text input are drawn directly on every frame.
                if (!layerManager.getWindowLayer().getContainedPlayables().isEmpty()) {
                    Gdx.gl.glClearColor(0, 0, 0, 0);
                    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
                    hudBatch.begin();
                    if (GS.isOmega()) {
                        for (Playable playable : layerManager.getAlwaysLayer().getContainedPlayables()) {
                            pos.setXY(0, 0);
                            draw(playable, pos, hudBatch);
                        }
                    }
                    for (Playable playable : layerManager.getWindowLayer().getContainedPlayables()) {
                        pos.setXY(0, 0);
                        draw(playable, pos, hudBatch);
                    }
                    if (!layerManager.getPopupLayer().getContainedPlayables().isEmpty()) {
                        for (Playable playable : layerManager.getPopupLayer().getContainedPlayables()) {
                            pos.setXY(0, 0);
                            draw(playable, pos, hudBatch);
                        }
                    }
                    drawTextInput();
                } else {
                    // Otherwise, the HUD layer is drawn into the frame buffer at most once every
                    // 300 ms, or on the next frame after something sets lastHudDraw to 0. The
                    // cached image is drawn on every frame.
                    long now = Calendar.getInstance().getTimeInMillis();
                    if (now - lastHudDraw > 300) {
                        fb.begin();
                        Gdx.gl.glClearColor(0, 0, 0, 0);
                        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
                        Matrix4 projection = new Matrix4();
                        projection.setToOrtho2D(0, 0, fb.getWidth(), fb.getHeight());
                        hudBatch.setProjectionMatrix(projection);
                        hudBatch.begin();
                        if (GS.isOmega()) {
                            for (Playable playable : layerManager.getAlwaysLayer().getContainedPlayables()) {
                                pos.setXY(0, 0);
                                draw(playable, pos, hudBatch);
                            }
                        }
                        for (Playable playable : layerManager.getHudLayer().getContainedPlayables()) {
                            pos.setXY(0, 0);
                            draw(playable, pos, hudBatch);
                        }
                        drawTextInput();
                        hudBatch.end();
                        fb.end();
                        lastHudDraw = now;
                    }
                    hudBatch.begin();
                    // Drawn with a negative height from y = fb height because a frame buffer
                    // texture is upside down relative to the batch. hudBatch stays begun so popups
                    // go on top, uncached.
                    hudBatch.draw(fb.getColorBufferTexture(), 0, fb.getHeight(), fb.getWidth(), -fb.getHeight());
                }
                if (!layerManager.getPopupLayer().getContainedPlayables().isEmpty()) {
                    for (Playable playable : layerManager.getPopupLayer().getContainedPlayables()) {
                        pos.setXY(0, 0);
                        draw(playable, pos, hudBatch);
                    }
                }
                hudBatch.end();
            }
            // Takes one screenshot per frame and counts down, so keyDown's value of 2 yields two
            // PNG files.
            if (screenshot > 0) {
                makeScreenshot();
                screenshot--;
            }
        } catch (NullPointerException e) {
            L.error("null pointer", e);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            trackError("warning", "null pointer during rendering\n" + sw.toString());
            if (batch.isDrawing())
                batch.end();
            if (hudBatch.isDrawing())
                hudBatch.end();
        }
        // The Stage (dialogs, editors) is stepped with a delta capped at 1/30 s, so one long frame
        // doesn't jump its actions, and then drawn over everything.
        if (!game.getStage().getActors().isEmpty()) {
            game.getStage().act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
            game.getStage().draw();
        }
    }

    /**
     * Draws the desktop text input bar across the top of the screen, below UIHelper's top margin.
     * It shows a background, a close button square at the right end, and then label, prompt, text
     * and cursor in textInputFont at 0.4 of the bar height. The "|" cursor shows only on even
     * seconds and never for RTL text; the ">" prompt shows only with an empty label and
     * left-to-right text.
     */
    private void drawTextInput() {
        if (textInputVisible) {
            hudBatch.draw(inputTexture, 0, height - textInputHeight - UIHelper.getTopMargin(), width, textInputHeight + UIHelper.getTopMargin());
            hudBatch.draw(inputClose, width - textInputHeight, height - (int) (0.9d * textInputHeight) - UIHelper.getTopMargin(), (int) (0.8d * textInputHeight), (int) (0.8d * textInputHeight));
            Color.argb8888ToColor(color, textInputFontColor);
            // The font is chosen from label, prompt and text together, so one Arabic or uncommon
            // character switches the whole line's font. With uncommon characters, a new fallback
            // font is generated on each HUD redraw.
            BitmapFont font = getFont(textInputFont, (int) (0.4d * textInputHeight), color, Color.CLEAR, -0.3f, textInputLabel + ">|" + inputText, null);
            boolean rtl = isRTL(inputText);
            String end = rtl || Calendar.getInstance().get(Calendar.SECOND) % 2 != 0 ? "" : "|";
            font.draw(hudBatch, textInputLabel + (textInputLabel.isEmpty() && !rtl ? ">" : "") + inputText + end, 0, height - (int) (0.2d * textInputHeight) - UIHelper.getTopMargin(), width - textInputHeight, Align.left, true);
        }
    }

    /**
     * Tests the entity's position and size against the culling box and stores the answer as the
     * entity's visible flag. During a map screenshot, entities are marked hidden.
     */
    private boolean isEntityVisible(EntityView entity) {
        if (!ClientGS.MAP_SCREENSHOT && Calculator.contains(cameraPosition, cameraSize, entity.getSpriteModel().getPosition(), entity.getSpriteModel().getSize())) {
            entity.setVisible(true);
            return true;
        }
        entity.setVisible(false);
        return false;
    }

    /**
     * Draws each pack of a playable with the world batch at offset plus the model position. The
     * pack's regions are resolved from the given atlas on first use; a missing pack gets an empty
     * array so the lookup and warning aren't repeated. The frame index is the texture info
     * position plus the model's texture number, and an index outside the frames skips that pack.
     */
    private void drawGamePlayable(Playable playable, V2f offset, FastTextureAtlas atlas) {
        SpriteModel model = playable.getSpriteModel();
        if (model.getTextureInfo() == null) {
            return;
        }
        position = V2f.add(offset, model.getPosition());
        for (Pack pack : model.getTextureInfo().getPacks()) {
            if (pack.getPrivateData() == null) {
                Array<FastTextureAtlas.FastAtlasRegion> array = atlas.findRegions(pack.getName());
                if (array != null) {
                    pack.setPrivateData(array);
                    if (!array.isEmpty()) {
                        pack.setSize(array.get(0).originalWidth, array.get(0).originalHeight, array.size);
                    }
                } else {
                    pack.setPrivateData(new Array<>());
                    L.d("wf=" + pack.getName());
                    trackError("warning", "no game playable " + pack.getName() + " atlas=" + atlas.getFileName());
                }
            }
            Array<FastTextureAtlas.FastAtlasRegion> frames = getPackAtlasRegion(pack);
            int num = model.getTextureInfo().getPosition() + model.getTextureNumber();
            if (num < 0 || num >= frames.size) {
                if (frames.size > 0) {
                    trackError("warning", "game playable too high " + pack.getName() + " num=" + num + " atlassize=" + frames.size);
                }
                continue;
            }
            FastTextureAtlas.FastAtlasRegion frame = frames.get(num);
            if (frame != null) {
                applyShader(pack.getColorMatrix(), batch);
                // A trimmed frame is drawn at the requested size minus the trimmed width and
                // height. For example, requested 64 x 64, original 64 x 64 and packed 50 x 60 give
                // 50 x 60. Flipping uses a negative width from an x shifted by originalWidth -
                // offsetX.
                int offsetX = frame.originalWidth - frame.packedWidth;
                int offsetY = frame.originalHeight - frame.packedHeight;
                boolean flip = model.getTextureInfo().isFlip();
                batch.draw(frame, position.getX() - model.getRequestedSize().getX() / 2f + (flip ? frame.originalWidth - frame.offsetX : frame.offsetX), position.getY() - model.getRequestedSize().getY() / 2f + frame.offsetY, flip ? -(model.getRequestedSize().getX() - offsetX) : model.getRequestedSize().getX() - offsetX, model.getRequestedSize().getY() - offsetY);
                if (pack.getColorMatrix() != null) {
                    clearShader(batch);
                }
            }
        }
        model.updateAnimation();
    }

    /**
     * Draws an entity's packs with the world batch at its own position, loading each pack's
     * regions through loadEntityPack on first use. When the requested size differs from the
     * model's size, the frame is scaled by requested over natural width (64 over 128 gives 0.5)
     * and drawn unflipped. Otherwise it is drawn at natural size, flipped when asked. A frame
     * number past the pack's frames is logged and reported instead of drawn.
     */
    private void drawEntity(EntityView entity) {
        SpriteModel model = entity.getSpriteModel();
        if (entity.getSpriteModel().getTextureInfo() != null && !ClientGS.MAP_SCREENSHOT) {
            position = model.getPosition();
            ArrayList<Pack> packs = entity.getSpriteModel().getTextureInfo().getPacks();
            int tnum = model.getTextureInfo().getPosition() + model.getTextureNumber();
            for (Pack pack : packs) {
                if (pack.getPrivateData() == null) {
                    loadEntityPack(entity, pack);
                }
                Array<FastTextureAtlas.FastAtlasRegion> textures = getPackAtlasRegion(pack);
                if (textures == null) {
                    trackError("warning", "no texture for entity " + entity.getId());
                    continue;
                }
                if (textures.size > tnum) {
                    FastTextureAtlas.FastAtlasRegion texture = textures.get(tnum);
                    applyShader(pack.getColorMatrix(), batch);
                    boolean flip = model.getTextureInfo().isFlip();
                    model.setOffset(textures.get(0).offsetY * 0.7f);
                    if (!model.getRequestedSize().equals(model.getSize())) {
                        float scale = (float) model.getRequestedSize().getX() / model.getSize().getX();
                        batch.draw(texture, position.getX() - model.getRequestedSize().getX() / 2f + texture.offsetX * scale, position.getY() - model.getRequestedSize().getY() / 2f + texture.offsetY * scale, texture.getRegionWidth() * scale, texture.getRegionHeight() * scale);
                    } else {
                        batch.draw(texture, position.getX() - model.getRequestedSize().getX() / 2f + (flip ? texture.originalWidth - texture.offsetX : texture.offsetX), position.getY() - model.getRequestedSize().getY() / 2f + texture.offsetY, flip ? -texture.getRegionWidth() : texture.getRegionWidth(), texture.getRegionHeight());
                    }
                    if (pack.getColorMatrix() != null) {
                        clearShader(batch);
                    }
                } else {
                    L.d(" shite= " + pack.getName() + " atlassize=" + textures.size + " num=" + tnum + " spec=" + entity.getSpec() + " texturepos=" + model.getTextureInfo().getPosition() + " texturenum=" + model.getTextureNumber());
                    trackError("warning", "texture number higher than available " + pack.getName() + " atlassize=" + textures.size + " num=" + tnum + " spec=" + entity.getSpec() + " tn=" + model.getTextureNumber());
                }
            }
            model.updateAnimation();
        }
    }

    /**
     * Finds and stores the regions for one pack of an entity, choosing the atlas by mode. In
     * Omega, the entity's atlas name selects a cached or newly loaded atlas. In FT, a Unit without
     * an atlas name uses the atlas named by its spec, while a Unit with one uses the shared
     * objects atlas with a "common/<spec>/" prefix; packs starting with "work" always use the
     * shared atlas without a prefix. Other FT entities use their named atlas, with "../tiles_back"
     * mapping to the back tiles atlas.
     */
    @Override
    public void loadEntityPack(EntityView entity, Pack pack) {
        FastTextureAtlas objectsAtlas = this.objectsAtlas;
        String prefix = "";
        if (entity != null) {
            if (GS.isOmega()) {
                if (entity.getAtlasName() != null) {
                    objectsAtlas = atlases.get(entity.getAtlasName());
                    if (objectsAtlas == null) {
                        L.d("load atlas=" + entity.getAtlasName());
                        objectsAtlas = new FastTextureAtlas("atlases/" + entity.getAtlasName() + ".atlas", ClientGS.settings.ANTIALIASING);
                        atlases.put(entity.getAtlasName(), objectsAtlas);
                    }
                }
            } else if (GS.isFT()) {
                if (entity instanceof Unit) {
                    boolean work = pack.getName().startsWith("work");
                    if (entity.getAtlasName() == null && !work) {
                        objectsAtlas = atlases.get(entity.getSpec());
                        if (objectsAtlas == null) {
                            L.d("load atlas=" + entity.getSpec());
                            objectsAtlas = new FastTextureAtlas("atlases/units/" + entity.getSpec() + ".atlas", ClientGS.settings.ANTIALIASING);
                            atlases.put(entity.getSpec(), objectsAtlas);
                        }
                    } else if (!work)
                        prefix = "common/" + entity.getSpec() + "/";
                } else {
                    if (entity.getAtlasName() != null) {
                        objectsAtlas = atlases.get(entity.getAtlasName());
                        if (objectsAtlas == null) {
                            L.d("load atlas=" + entity.getAtlasName());
                            if (entity.getAtlasName().equals("../tiles_back"))
                                objectsAtlas = new FastTextureAtlas("atlases/tiles_back.atlas", ClientGS.settings.ANTIALIASING);
                            else
                                objectsAtlas = new FastTextureAtlas("atlases/units/" + entity.getAtlasName() + ".atlas", ClientGS.settings.ANTIALIASING);
                            atlases.put(entity.getAtlasName(), objectsAtlas);
                        }
                    }
                }
            }
        }
        Array<FastTextureAtlas.FastAtlasRegion> array = objectsAtlas.findRegions(prefix + pack.getName());
        // A missing region is stored as an empty array and reported once, so drawEntity doesn't
        // retry the lookup on every frame.
        if (array == null) {
            array = new Array<>();
            trackError("warning", "no texture for pack " + prefix + pack.getName() + " atlas=" + objectsAtlas.getFileName());
        }
        pack.setPrivateData(array);
        if (!array.isEmpty()) {
            pack.setSize(array.get(0).originalWidth, array.get(0).originalHeight, array.size);
        }
    }

    /**
     * Loads the atlas of every unit listed as a .bin file under atlases/units/ into the shared
     * atlases map. It returns that map itself, not a copy.
     */
    public HashMap<String, FastTextureAtlas> loadAllUnitsAtlases() {
        for (String u : fileManager.dirList("atlases/units/")) {
            if (u.endsWith(".bin")) {
                u = u.replace(".bin", "");
                // one already loaded for a unit stays: its regions may be in use
                if (!atlases.containsKey(u))
                    atlases.put(u, new FastTextureAtlas("atlases/units/" + u + ".atlas", ClientGS.settings.ANTIALIASING));
            }
        }
        return atlases;
    }

    /**
     * On Android this toggles the system navigation bar; on every other platform it returns to the
     * login screen.
     */
    @Override
    public void showNavigationBar() {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            game.getSystemFunctions().toggleNavigationBar();
        } else {
            game.setScreen(new LoginScreen(game, null));
        }
    }

    /**
     * Marks the editor as the open window, so the other editor windows can't open over it until
     * disableEditMode or closeWindow clears it.
     */
    @Override
    public void openEditMode(HashMap<String, ArrayList<Integer>> unitTypes) {
        mapEditor.openEditMode(unitTypes);
        window = mapEditor;
    }

    /**
     * Depth-first walk that updates the position of every sprite model in the tree. Playables
     * without a model still have their children walked.
     */
    private void update(Playable p) {
        if (p != null) {
            if (p.getSpriteModel() != null) {
                p.getSpriteModel().updatePosition();
            }
            ArrayList<Playable> list = p.getContainedPlayables();
            if (list != null) {
                for (Playable pp : list) {
                    update(pp);
                }
            }
        }
    }

    /**
     * Works out which big tiles cover the camera view enlarged by a fifth on each axis. It returns
     * true, storing the new bounds, when they differ from prevStart/prevEnd or force is set. For
     * example, a 1000 x 600 view gives 1200 x 720; centred at (2000, 1500) it starts at (1400,
     * 1140), which with 512-pixel big tiles is big tile (2, 2) with offsets 376 and 116. It spans
     * ceil(1576 / 512) = 4 and ceil(836 / 512) = 2 tiles, so x runs 2..6 and y 2..4, capped at the
     * map's tile count.
     */
    private boolean mapRefresh(boolean force) {
        V2f center = getCameraCenter();
        V2d mapSize = tiledBackground.getMapPixelSize();
        float camSizeX = cam.viewportWidth + cam.viewportWidth / 5;
        float camSizeY = cam.viewportHeight + cam.viewportHeight / 5;
        int startX = (int) center.getX() - (int) camSizeX / 2;
        int startY = (int) center.getY() - (int) camSizeY / 2;
        V2d tilesSize = tiledBackground.getMapTilesSize();
        int tileSize = tiledBackground.getBigTilePixelsSize();
        int rx = mapSize.getX() - (int) camSizeX;
        int ry = mapSize.getY() - (int) camSizeY;
        // The area is shifted back inside the map. On a map smaller than the area, it starts at 0.
        if (startX > rx) {
            startX = Math.max(rx, 0);
        } else if (startX < 0) {
            startX = 0;
        }
        if (startY > ry) {
            startY = Math.max(ry, 0);
        } else if (startY < 0) {
            startY = 0;
        }
        int startOffsetX = startX % tileSize;
        int startOffsetY = startY % tileSize;
        startX /= tileSize;
        startY /= tileSize;
        int eX = (int) Math.ceil((double) (camSizeX + startOffsetX) / tileSize);
        int eY = (int) Math.ceil((double) (camSizeY + startOffsetY) / tileSize);
        int endX = Math.min(eX + startX, tilesSize.getX());
        int endY = Math.min(eY + startY, tilesSize.getY());
        if (force || prevStartX != startX || prevStartY != startY || prevEndX != endX || prevEndY != endY) {
            prevStartX = startX;
            prevStartY = startY;
            prevEndX = endX;
            prevEndY = endY;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the background cache for the stored bounds. First each big tile's ground region is
     * added four times, at 0 and 256 on each axis from the big tile's position, then the back
     * tiles go on top. Indices outside the background's arrays are skipped by catching
     * ArrayIndexOutOfBoundsException.
     */
    private void createBackgroundCache() {
        if (scenario.getHero() == null) {
            L.d("hero null!");
            return;
        }
        L.d("createBackgroundCache");
        backgroundCache.clear();
        backgroundCache.beginCache();
        for (int i = prevStartX; i < prevEndX; i++) {
            for (int j = prevStartY; j < prevEndY; j++) {
                try{
                    BigTile bigTile = tiledBackground.getBigTile(i, j);
                    FastTextureAtlas.FastAtlasRegion r = tilesGroundsTable[bigTile.getGroundType()];
                    float offsetX = bigTile.getPosition().getX();
                    float offsetY = bigTile.getPosition().getY();
                    for (int k = 0; k < 2; k++) {
                        for (int l = 0; l < 2; l++) {
                            backgroundCache.add(r, r.offsetX + (offsetX + k * 256), r.offsetY + (offsetY + l * 256), r.packedWidth, r.packedHeight);
                        }
                    }
                }catch (ArrayIndexOutOfBoundsException ignored){}
            }
        }
        createGroundCache(backgroundCache, tilesBackTable);
        backgroundCacheId = backgroundCache.endCache();
    }

    /**
     * Adds each tile of each big tile within the bounds to the cache. A tile's region is looked up
     * in the table at (terrain + 128) * 200 + subtype and placed at the big tile's position plus
     * the tile position times TILE_SIZE. Tiles without a region are skipped.
     */
    private void createGroundCache(SpriteCache cache, FastTextureAtlas.FastAtlasRegion[] table) {
        for (int i = prevStartX; i < prevEndX; i++) {
            for (int j = prevStartY; j < prevEndY; j++) {
                try{
                BigTile bigTile = tiledBackground.getBigTile(i, j);
                for (int k = 0; k < bigTile.getTiles().size(); k++) {
                    Tile t = bigTile.getTiles().get(k);
                    float offsetX = bigTile.getPosition().getX() + t.getPosition().getX() * ClientGS.settings.TILE_SIZE;
                    float offsetY = bigTile.getPosition().getY() + t.getPosition().getY() * ClientGS.settings.TILE_SIZE;
                    FastTextureAtlas.FastAtlasRegion frame = table[(t.getTerrain() + 128) * 200 + t.getSubtype()];
                    if (frame != null) {
                        // Transformations 1, 2 and 3 rotate the packed frame by 270, 180 and 90
                        // degrees about half its original size, with offX/offY keeping the trimmed
                        // frame in its cell. 4 mirrors horizontally and 5 vertically via a
                        // negative size. 0 draws plainly, -1 draws plainly only while showShadows
                        // is set, and values above 5 add nothing.
                        if (t.getTransformation() > 0) {
                            float offX = 0;
                            float offY = 0;
                            float angle = 0;
                            if (t.getTransformation() < 4) {
                                if (t.getTransformation() == 1) {
                                    offX = frame.offsetY > 0 ? frame.originalHeight - frame.packedHeight : 0;
                                    offY = frame.offsetX > 0 ? -(frame.originalWidth - frame.packedWidth) : 0;
                                    angle = 270;
                                } else if (t.getTransformation() == 2) {
                                    offX = -frame.offsetX;
                                    offY = -frame.offsetY;
                                    angle = 180;
                                } else if (t.getTransformation() == 3) {
                                    offX = frame.offsetY > 0 ? -(frame.originalHeight - frame.packedHeight) : 0;
                                    offY = frame.offsetX > 0 ? frame.originalWidth - frame.packedWidth : 0;
                                    angle = 90;
                                }
                                cache.add(frame, offsetX + offX, offsetY + offY, frame.originalWidth / 2f, frame.originalHeight / 2f, frame.packedWidth, frame.packedHeight, 1.0f, 1.0f, angle);
                            } else if (t.getTransformation() == 4) {
                                cache.add(frame, offsetX + frame.originalWidth - frame.offsetX, offsetY + frame.offsetY, -frame.packedWidth, frame.packedHeight);
                            } else if (t.getTransformation() == 5) {
                                cache.add(frame, offsetX + frame.offsetX, offsetY + (frame.originalHeight - frame.offsetY), frame.packedWidth, -frame.packedHeight);
                            }
                        } else if (t.getTransformation() != -1 || showShadows) {
                            cache.add(frame, offsetX + frame.offsetX, offsetY + frame.offsetY, frame.packedWidth, frame.packedHeight);
                            // With the editor grid on, the markup region is stretched over the
                            // tile's full original size.
                            if (mapEditor.isShowGrid()) {
                                cache.add(markup, offsetX, offsetY, frame.originalWidth, frame.originalHeight);
                            }
                        }
                    }
                }
                }catch (ArrayIndexOutOfBoundsException ignored){}
            }
        }
    }

    /**
     * Builds the foreground cache from tilesForeTable with the same bounds and placement rules as
     * the back tiles.
     */
    private void createForegroundCache() {
        if (scenario.getHero() == null) {
            return;
        }
        foregroundCache.clear();
        foregroundCache.beginCache();
        createGroundCache(foregroundCache, tilesForeTable);
        foregroundCacheId = foregroundCache.endCache();
    }

    /**
     * Recursive HUD draw of a playable and its children; children are placed relative to the
     * parent's position plus offset. With drawParentFirst, the model is drawn first and its
     * children only if drawModel didn't cull it. Otherwise, the children are drawn before the
     * model, and the subtree is culled against the camera box unless the batch is hudBatch.
     */
    private void draw(Playable p, V2f offset, SpriteBatch batch) {
        if (p != null) {
            V2f position;
            if (p.getSpriteModel() != null) {
                position = V2f.add(p.getSpriteModel().getPosition(), offset);
            } else {
                position = new V2f();
            }
            if (p.drawParentFirst()) {
                if (drawModel(p.getSpriteModel(), offset, true, batch)) {
                    ArrayList<Playable> list = p.getContainedPlayables();
                    if (list != null) {
                        for (Playable pp : list) {
                            draw(pp, position, batch);
                        }
                    }
                }
            } else {
                if (batch != hudBatch && !Calculator.hasIntersection(position, p.getSpriteModel().getRequestedSize(), cameraPosition, cameraSize)) {
                    return;
                }
                ArrayList<Playable> list = p.getContainedPlayables();
                if (list != null) {
                    for (Playable pp : list) {
                        draw(pp, position, batch);
                    }
                }
                drawModel(p.getSpriteModel(), offset, false, batch);
            }
        }
    }

    /**
     * Draws a sprite model's texture packs or its text, always through hudBatch; the batch
     * argument only decides whether culling applies. The position is offset plus the model
     * position when the model uses relative positioning. It returns false only when culling
     * rejects the model, and a CommonPack.NULL pack ends the pack loop with true.
     */
    private boolean drawModel(SpriteModel model, V2f offset, boolean checkForIntersection, SpriteBatch batch) {
        if (model != null && (model.getTextureInfo() != null || model.getTextInfo() != null)) {
            position = model.isContainsRelativePositioning() ? V2f.add(offset, model.getPosition()) : model.getPosition();
            if (model.getTextureInfo() != null) {
                if (checkForIntersection && batch != hudBatch && !Calculator.hasIntersection(position, model.getRequestedSize(), cameraPosition, cameraSize)) {
                    return false;
                }
                for (Pack pack : model.getTextureInfo().getPacks()) {
                    if (pack.equals(CommonPack.NULL)) {
                        return true;
                    }
                    if (pack.getPrivateData() == null) {
                        L.d("pack " + pack.getName());
                        Array<FastTextureAtlas.FastAtlasRegion> array = hudAtlas.findRegions(pack.getName());
                        if (array != null) {
                            L.d("load pack " + pack.getName() + ":" + model.getTextureInfo().getPosition());
                            pack.setPrivateData(array);
                            if (!array.isEmpty()) {
                                pack.setSize(array.get(0).originalWidth, array.get(0).originalHeight, array.size);
                            }
                        } else {
                            L.d("no pack " + pack.getName() + ":" + model.getTextureInfo().getPosition());
                            trackError("warning", "no pack " + pack.getName() + ":" + model.getTextureInfo().getPosition());
                            pack.setPrivateData(new Array<>());
                        }
                    }
                    Array<FastTextureAtlas.FastAtlasRegion> frames = getPackAtlasRegion(pack);
                    if (frames.size > 0) {
                        // Only the texture info position picks the frame here, unlike
                        // drawGamePlayable, which also adds the model's texture number.
                        FastTextureAtlas.FastAtlasRegion frame = frames.get(model.getTextureInfo().getPosition());
                        if (frame != null) {
                            // Frames are scaled to the requested size, offsets included: a 32 x 32
                            // frame requested at 64 x 48 scales by 2 and 1.5.
                            float scaleX = (float) model.getRequestedSize().getX() / frame.originalWidth;
                            float scaleY = (float) model.getRequestedSize().getY() / frame.originalHeight;
                            applyShader(pack.getColorMatrix(), hudBatch);
                            hudBatch.draw(frame, position.getX() - model.getRequestedSize().getX() / 2f + frame.offsetX * scaleX, position.getY() - model.getRequestedSize().getY() / 2f + frame.offsetY * scaleY, frame.packedWidth * scaleX, frame.packedHeight * scaleY);
                            if (pack.getColorMatrix() != null) {
                                clearShader(hudBatch);
                            }
                        }
                    }
                }
                model.updateAnimation();
            } else if (model.getTextInfo() != null && model.getTextInfo().getText() != null) {
                TextInfo textInfo = model.getTextInfo();
                // A texture handle of 0 means the font's texture was disposed (for example, an
                // evicted exotic font), so the cache is dropped and rebuilt below.
                if (textInfo.getPrivateData() != null && ((BitmapFontCache) textInfo.getPrivateData()).getFont().getRegion().getTexture().getTextureObjectHandle() == 0) {
                    textInfo.setPrivateData(null);
                    L.d("disposed font!");
                }
                if (textInfo.getPrivateData() == null && !textInfo.getText().isEmpty()) {
                    // Maps the text alignment to libGDX Align. Text that isn't vertically centred
                    // also gets Align.top.
                    int align = 0;
                    switch (textInfo.getAlign()) {
                        case LEFT:
                            align = Align.left;
                            break;
                        case RIGHT:
                            align = Align.right;
                            break;
                        case CENTER:
                            align = Align.center;
                            break;
                    }
                    if (!textInfo.isVCentered()) {
                        align |= Align.top;
                    }
                    Color.argb8888ToColor(color, textInfo.getColor());
                    // A border colour of 0 becomes fully transparent black, which equals
                    // Color.CLEAR, so getFont adds no border.
                    if (textInfo.getBorderColor() == 0) {
                        borderColor.set(0, 0, 0, 0f);
                    } else {
                        Color.argb8888ToColor(borderColor, textInfo.getBorderColor());
                    }
                    BitmapFont bitmapFont = getFont(textInfo.getFont(), textInfo.getFontSize(), color, borderColor, textInfo.getSpaceBetweenLines(), textInfo.getText(), textInfo.getShadow());
                    BitmapFontCache textCache = bitmapFont.newFontCache();
                    GlyphLayout layout = textCache.addText(textInfo.getText(), position.getX(), position.getY(), 0, align, false);
                    // For vertically centred text, setPosition moves the cache up by half the
                    // layout height.
                    if (textInfo.isVCentered()) {
                        textCache.setPosition(0, layout.height / 2f);
                    }
                    textInfo.setPrivateData(textCache);
                    // The requested size becomes the laid-out text size, so later culling and
                    // layout use the text's real extent.
                    model.setRequestedSize(new V2d(layout.width, layout.height));
                }
                if (textInfo.getPrivateData() != null) {
                    ((BitmapFontCache) textInfo.getPrivateData()).draw(hudBatch);
                }
            }
        }
        return true;
    }

    /**
     * Passing null returns the batch to its default shader. Callers clear the shader only when the
     * pack had a colour matrix.
     */
    private void clearShader(SpriteBatch batch) {
        batch.setShader(null);
    }

    /**
     * Loads a 20-value colour matrix, read as four rows of five (four factors, then an offset),
     * into gameShader and sets it on the batch. Null or shorter arrays leave the batch unchanged.
     * Matrix4 is column-major, hence the transposed copy: red out = m0 * r + m1 * g + m2 * b + m3
     * * a + m4. The identity 1,0,0,0,0, 0,1,0,0,0, 0,0,1,0,0, 0,0,0,1,0 leaves colours unchanged.
     */
    void applyShader(float[] colorMatrix, SpriteBatch batch) {
        if (colorMatrix != null && colorMatrix.length > 19) {
            matrixValues[0] = colorMatrix[0];
            matrixValues[1] = colorMatrix[5];
            matrixValues[2] = colorMatrix[10];
            matrixValues[3] = colorMatrix[15];

            matrixValues[4] = colorMatrix[1];
            matrixValues[5] = colorMatrix[6];
            matrixValues[6] = colorMatrix[11];
            matrixValues[7] = colorMatrix[16];

            matrixValues[8] = colorMatrix[2];
            matrixValues[9] = colorMatrix[7];
            matrixValues[10] = colorMatrix[12];
            matrixValues[11] = colorMatrix[17];

            matrixValues[12] = colorMatrix[3];
            matrixValues[13] = colorMatrix[8];
            matrixValues[14] = colorMatrix[13];
            matrixValues[15] = colorMatrix[18];

            matrix.set(matrixValues);
            // While drawing, setShader flushes sprites already drawn with the old shader and binds
            // this one, so the uniforms set next reach the bound program.
            batch.setShader(gameShader);
            gameShader.setUniformMatrix("colorMatrix", matrix);
            gameShader.setUniformf("colorOffset", colorMatrix[4], colorMatrix[9], colorMatrix[14], colorMatrix[19]);
        }
    }

    /**
     * Queues a ScreenResizeEvent with the pixel size once a TaskExecutor, a Scenario and a first
     * resize exist. The joystick, FPS and icon size listeners call it again after their changes.
     */
    private void sendInitialScreenSize() {
        if (taskExecutor != null && scenario != null && right > 0) {
            sentInitialScreenSize = true;
            L.d("ratio=" + hudCam.viewportWidth / cam.viewportWidth);
            taskExecutor.addTask(scenario, new ScreenResizeEvent(new V2d(width, height)), 0);
        }
    }

    /**
     * Keeps the longer screen side showing visibleWorldWidth world units: with a width of 800,
     * 1920 x 1080 gives an 800 x 450 view and 1080 x 1920 gives 450 x 800. It also recreates the
     * HUD frame buffer at the new size, forces a tile and HUD redraw, leaves edit mode, closes any
     * open window or settings dialog, and sends the new size.
     */
    @Override
    public void resize(int width, int height) {
        L.d("RESIZE");
        this.width = width;
        this.height = height;
        this.right = width;
        hudCam.viewportWidth = width;
        hudCam.viewportHeight = height;
        hudCam.position.set(hudCam.viewportWidth / 2, hudCam.viewportHeight / 2, 0);
        hudCam.zoom = 1f;
        hudCam.update();
        if (width > height) {
            cam.viewportWidth = visibleWorldWidth;
            cam.viewportHeight = visibleWorldWidth * (float) height / width;
        } else {
            cam.viewportWidth = visibleWorldWidth * (float) width / height;
            cam.viewportHeight = visibleWorldWidth;
        }
        cam.update();
        L.d("width=" + width + " height=" + height + " right=" + right + " top=" + (float) height);
        if (fb != null)
            fb.dispose();
        fb = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
        if (tiledBackground != null) {
            tiledBackground.setRefresh(true);
        }
        lastHudDraw = 0;
        if (mapEditor != null) {
            mapEditor.disableEditMode();
        }
        if (window != null) {
            game.getStage().clear();
            closeWindow();
        }
        if (dialog != null && dialog.isVisible()) {
            dialog.hide();
        }
        sendInitialScreenSize();
        resized = true;
    }

    /**
     * Adds delta to visibleWorldWidth. When the result would leave
     * MIN_VIEWPORT_SIZE..getMaxZoomOut, it instead snaps to the maximum for delta > 0, the minimum
     * for delta < 0 and the default for 0; from 800 with delta 50 and a maximum of 820, the width
     * becomes 820. The longer side takes the new width as in resize, and the value is saved as
     * "screen_size". Only zooming out forces a tile refresh, because zooming in leaves the cached
     * area larger than the view.
     */
    @Override
    public void zoom(float delta) {
        if (tiledBackground != null) {
            if ((visibleWorldWidth + delta) < ClientGS.settings.MIN_VIEWPORT_SIZE || (visibleWorldWidth + delta) > scenario.getMaxZoomOut()) {
                if (delta > 0) {
                    visibleWorldWidth = scenario.getMaxZoomOut();
                } else if (delta < 0) {
                    visibleWorldWidth = ClientGS.settings.MIN_VIEWPORT_SIZE;
                } else {
                    visibleWorldWidth = ClientGS.settings.DEFAULT_VIEWPORT_SIZE;
                }
            } else {
                visibleWorldWidth += (int) delta;
            }
            if (width > height) {
                cam.viewportWidth = visibleWorldWidth;
                cam.viewportHeight = (float) visibleWorldWidth * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
            } else {
                cam.viewportHeight = visibleWorldWidth;
                cam.viewportWidth = (float) visibleWorldWidth * Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
            }
            cam.update();
            fileManager.saveSetting("screen_size", String.valueOf(visibleWorldWidth));
            if(delta > 0) {
                tiledBackground.setRefresh(true);
            }
        }
    }

    /**
     * Returns the viewport size truncated to whole world units, unscaled by the camera zoom.
     */
    @Override
    public V2d getVisibleGameWorld() {
        return new V2d((int) cam.viewportWidth, (int) cam.viewportHeight);
    }

    /**
     * Private data is only ever set to a region array, by drawGamePlayable, drawModel or
     * loadEntityPack, so this cast holds once a loader has run.
     */
    private Array<FastTextureAtlas.FastAtlasRegion> getPackAtlasRegion(Pack pack) {
        return (Array<FastTextureAtlas.FastAtlasRegion>) pack.getPrivateData();
    }

    /**
     * Releases everything show() built, in order. Effects go back to their pools, the chat closes,
     * and the task executor is released before the scenario and context. Then batches, the frame
     * buffer, caches, tile atlases, the light system, pack private data (which points into atlases
     * about to be disposed), loaded atlases, fonts, generators and the shader follow. taskExecutor
     * is nulled last, and the input handlers check it before queuing.
     */
    @Override
    public void hide() {
        L.d("state HIDE");
        clearEffects();
        if (chatWindow != null)
            chatWindow.close();
        chatWindow = null;
        taskExecutor.release();
        scenario.release();
        scenario = null;
        ctx.release();
        hudBatch.dispose();
        batch.dispose();
        if (fb != null) {
            fb.dispose();
            fb = null;
        }
        backgroundCache.dispose();
        foregroundCache.dispose();
        if (tilesForeAtlas != null) {
            tilesForeAtlas.dispose();
        }
        for (FastTextureAtlas a : tilesBackAtlases) {
            a.dispose();
        }
        if (rayHandler != null) {
            rayHandler.dispose();
            rayHandler = null;
            lightWorld.dispose();
        }
        clearPacks();
        for (FastTextureAtlas a : atlases.values()) {
            a.dispose();
        }
        atlases.clear();
        for (BitmapFont f : fonts.values()) {
            f.dispose();
        }
        fonts.clear();
        for (BitmapFont f : exoticFonts) {
            f.dispose();
        }
        exoticFonts.clear();
        labelFont.dispose();
        for (FreeTypeFontGenerator g : fontGenerators.values()) {
            g.dispose();
        }
        fontGenerators.clear();
        gameShader.dispose();
        taskExecutor = null;
    }

    /**
     * The pack enums are shared across screens. Dropping their cached region arrays makes the next
     * draw look them up again in the current atlases.
     */
    private void clearPacks() {
        for (CommonPack p : CommonPack.values()) {
            p.setPrivateData(null);
        }
        for (OmegaPack p : OmegaPack.values()) {
            p.setPrivateData(null);
        }
        for (MMORTSPack p : MMORTSPack.values()) {
            p.setPrivateData(null);
        }
        TexturePack.release();
    }

    /**
     * Frees every running effect back to its pool and empties both lists, without running the
     * effects' finish().
     */
    private void clearEffects() {
        for (int i = backgroundEffects.size - 1; i >= 0; i--) {
            backgroundEffects.get(i).getParticleEffect().free();
        }
        backgroundEffects.clear();
        for (int i = foregroundEffects.size - 1; i >= 0; i--) {
            foregroundEffects.get(i).getParticleEffect().free();
        }
        foregroundEffects.clear();
    }

    /**
     * Only drops the game reference; GPU resources are freed in hide().
     */
    @Override
    public void dispose() {
        L.d("state DISPOSE");
        game = null;
    }

    /**
     * On non-desktop platforms, a pause disconnects and returns to the login screen. This happens
     * once, until resume() or a purchase result resets alreadyPaused.
     */
    @Override
    public void pause() {
        if (Gdx.app.getType() != Application.ApplicationType.Desktop && !alreadyPaused) {
            alreadyPaused = true;
            L.d("state PAUSE");
            if (scenario != null) {
                scenario.disconnect();
            }
            onEndGame(null);
        }
    }

    @Override
    public void resume() {
        alreadyPaused = false;
        L.d("state RESUME");
    }

    /**
     * Takes a new map background. It sends the screen size the first time, resets the recorded
     * camera centre and start bound so the next frame rechecks them, drops running effects, builds
     * the caches right away, and hands the background to the map editor.
     */
    @Override
    public void registerTiledBackground(TiledBackground tiledBackground) {
        this.tiledBackground = tiledBackground;
        if (!sentInitialScreenSize) {
            sentInitialScreenSize = true;
            sendInitialScreenSize();
        }
        centralBigTilePos.setXY(-1, -1);
        prevStartX = -1;
        clearEffects();
        createBackgroundCache();
        if (tilesForeAtlas != null) {
            createForegroundCache();
        }
        mapEditor.setTiledBackground(tiledBackground);
    }

    @Override
    public EffectsManager getEffectsManager() {
        return game.getEffectsManager();
    }

    @Override
    public FilesManager getFilesManager() {
        return fileManager;
    }

    @Override
    public NotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    /**
     * Replaces this screen with a LoginScreen carrying the given state; pause() passes null.
     */
    @Override
    public void onEndGame(String state) {
        game.setScreen(new LoginScreen(game, state));
    }

    /**
     * Stores the joystick zone list read by notInJoystick and joy; see joystickParameters for its
     * layout.
     */
    @Override
    public void setUserInputParameters(List<V2d> positions) {
        joystickParameters = positions;
    }

    /**
     * Stores the desktop text input bar height, font and ARGB colour. On Android, they go to the
     * platform's native text input together with the scenario and task executor.
     */
    @Override
    public void setTextInputParameters(int height, String font, int fontColor) {
        textInputHeight = height;
        this.textInputFont = font;
        this.textInputFontColor = fontColor;
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            game.getSystemFunctions().registerTextInput(scenario, taskExecutor, font, height, fontColor);
        }
    }

    /**
     * A light with distance Float.MAX_VALUE sets the ambient light. On first use it creates the
     * RayHandler and its zero-gravity World, with gamma correction, diffuse light, one blur pass
     * and shadows. Any other light joins lights and gets its PointLight in render.
     */
    @Override
    public void addLight(GameLight light) {
        L.d("addLight distance=" + light.getDistance() + " pos=" + light.getPosition().toString());
        if (light.getDistance() == Float.MAX_VALUE) {
            GameColor c = light.getColor();
            if (rayHandler == null) {
                lightWorld = new World(new Vector2(), true);
                RayHandler.setGammaCorrection(true);
                RayHandler.useDiffuseLight(true);
                rayHandler = new RayHandler(lightWorld);
                rayHandler.setAmbientLight(c.R, c.G, c.B, c.alpha);
                rayHandler.setBlurNum(1);
                rayHandler.setShadows(true);
                rayHandler.setCombinedMatrix(cam);
            } else {
                rayHandler.setAmbientLight(c.R, c.G, c.B, c.alpha);
            }
        } else {
            L.d("add light to list");
            lights.add(light);
        }
    }

    /**
     * Passing null removes all point lights and tears down the RayHandler and its World.
     * Otherwise, the light's box2dLight object is removed only if the light was in the list.
     */
    @Override
    public void removeLight(GameLight light) {
        if (light == null) {
            lights.clear();
            if (rayHandler != null) {
                L.d("dispose rayhandler");
                rayHandler.dispose();
                rayHandler = null;
                lightWorld.dispose();
            }
        } else if (lights.remove(light)) {
            if (light.getLightObject() != null) {
                ((Light) light.getLightObject()).remove();
            }
        }
    }

    @Override
    public EditMode getEditMode() {
        return mapEditor.getEditMode();
    }

    /**
     * A uniqueId of -1 marks the map editor as the open window, except on Android.
     */
    @Override
    public void editParameter(int uniqueId, V2d size, String param) {
        if (uniqueId == -1 && Gdx.app.getType() != Application.ApplicationType.Android)
            window = mapEditor;
        mapEditor.editParameter(uniqueId, size, param);
    }

    @Override
    public void translateItem(int type, int id, String name, String description) {
        mapEditor.translateItem(type, id, name, description);
    }

    @Override
    public boolean showEntity(int entityType, String entitySpec, String entityName) {
        return mapEditor.showEntity(entityType, entitySpec, entityName);
    }

    /**
     * Appends "from: message" to the chat window when one is open.
     */
    @Override
    public void addChatMessage(String from, String message, int type) {
        if (chatWindow != null) {
            chatWindow.addMessage(from + ": " + message);
        }
    }

    /**
     * One store transaction as sent to the purchase server. The public fields and no-argument
     * constructor let libGDX Json write and read the "orders" setting.
     */
    static class PurchaseData {
        public String signedData;
        public String signature;

        public PurchaseData() {

        }

        public PurchaseData(String signedData, String signature) {
            this.signedData = signedData;
            this.signature = signature;
        }
    }

    /**
     * Creates the shop view with everything it needs; nothing here keeps a reference to it.
     */
    @Override
    public void openShopView(GameContext ctx, EntityViewListener listener, UIWindowListener uiWindowListener,
                             ClientItemManager itemManager, long playerMoney, ArrayList<Integer> items,
                             ArrayList<Integer> assistants,ArrayList<Integer> livingPlacements,
                             ArrayList<Integer> warninials, int moneyAfterLastPurchase) {
        new NewShopView(game, this, ctx, listener, uiWindowListener, itemManager, playerMoney, items, assistants,livingPlacements, warninials, moneyAfterLastPurchase);
    }

    /**
     * Platform functions may be absent, and then this and the next two queries return -1, null and
     * false.
     */
    @Override
    public int getVPNStatus() {
        if (game.getSystemFunctions() != null) {
            return game.getSystemFunctions().getVPNStatus();
        } else {
            return -1;
        }
    }

    @Override
    public String getAccessibilityPrograms() {
        if (game.getSystemFunctions() != null) {
            return game.getSystemFunctions().getAccessibilityPrograms();
        } else {
            return null;
        }
    }

    @Override
    public boolean isEmulator() {
        if (game.getSystemFunctions() != null) {
            return game.getSystemFunctions().isEmulator();
        } else {
            return false;
        }
    }

    /**
     * Returns a pooled copy of the effect in the file. Each file is loaded once, into a pool that
     * starts with room for 1 and keeps at most 10 free effects.
     */
    private ParticleEffectPool.PooledEffect getEffect(String particleEffectFileName, FastTextureAtlas atlas) {
        ParticleEffectPool pool = effectsPool.get(particleEffectFileName);
        if (pool == null) {
            GameParticleEffect effect = new GameParticleEffect();
            effect.load(fileManager, particleEffectFileName, atlas);
            pool = new ParticleEffectPool(effect, 1, 10);
            effectsPool.put(particleEffectFileName, pool);
        }
        return pool.obtain();
    }

    /**
     * Wraps a pooled effect in a GameEffect and queues it in the background or foreground list,
     * which render draws and retires. When the target already carries the same effect number and
     * there is no destination, nothing is queued; otherwise the number is recorded on the target.
     * A bad effect file (IllegalArgumentException) is reported instead of thrown.
     */
    @Override
    public void addParticleEffect(String particleEffectFileName, int effectNumber, EntityView target, V2d position, V2f destination, int speed, boolean background, Runnable callback) {
        L.d("addParticleEffect");
        try {
            ParticleEffectPool.PooledEffect effect = getEffect(particleEffectFileName, objectsAtlas);
            GameEffect ef = new GameEffect(effect, effectNumber, target, position != null ? new V2f(position) : null, destination, speed, callback);
            if (target != null) {
                if (target.hasEffect(effectNumber)) {
                    if (destination == null) {
                        return;
                    }
                }
                target.addEffect(effectNumber);
            }
            if (background) {
                backgroundEffects.add(ef);
            } else {
                foregroundEffects.add(ef);
            }
        }catch (IllegalArgumentException e){
            ctx.getAnalytics().trackError("warning", "error running effect "+particleEffectFileName);
        }
    }

    /**
     * Lets every effect at exactly this position finish its current particles rather than stopping
     * at once; render removes it once it is complete.
     */
    @Override
    public void removeParticleEffect(V2d position) {
        for (GameEffect ef : backgroundEffects) {
            if (ef.getPosition().getX() == position.getX() && ef.getPosition().getY() == position.getY()) {
                ef.getParticleEffect().allowCompletion();
            }
        }
        for (GameEffect ef : foregroundEffects) {
            if (ef.getPosition().getX() == position.getX() && ef.getPosition().getY() == position.getY()) {
                ef.getParticleEffect().allowCompletion();
            }
        }
    }

    @Override
    public void openLink(String link) {
        Gdx.net.openURI(link);
    }

    @Override
    public void toggleChatWindow() {
        L.d("open chat!");
    }

    /**
     * On Android, the platform's text input is shown. Elsewhere, the overlay drawn by
     * drawTextInput is enabled with the given label and initial text, the on-screen keyboard is
     * shown, and the HUD redraws on the next frame.
     */
    @Override
    public void showTextInput(TextInputType textInputType, TextInputListener textInputListener, String textInputLabel, String inputText) {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            game.getSystemFunctions().showTextInput(textInputType, textInputListener, textInputLabel, inputText);
        } else {
            this.textInputLabel = textInputLabel;
            this.textInputType = textInputType;
            textInputVisible = true;
            Gdx.input.setOnscreenKeyboardVisible(true);
            this.textInputListener = textInputListener;
            lastHudDraw = 0;
            this.inputText = inputText;
        }
    }

    /**
     * Android reports the platform input size less the top margin. Elsewhere it is a square of
     * textInputHeight while the overlay is open, and zero otherwise.
     */
    @Override
    public V2d getTextInputSize() {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            return new V2d(game.getSystemFunctions().getTextInputSize().getX(), game.getSystemFunctions().getTextInputSize().getY() - UIHelper.getTopMargin());
        }
        if (textInputVisible) {
            return new V2d(textInputHeight);
        }
        return ConstantV2d.V0;
    }

    /**
     * Closes the desktop overlay, discards the typed text and forces a HUD redraw; no
     * TextInputEvent is sent.
     */
    @Override
    public void hideTextInput() {
        lastHudDraw = 0;
        Gdx.input.setOnscreenKeyboardVisible(false);
        textInputVisible = false;
        inputText = "";
    }

    @Override
    public boolean isJoystickEnabled() {
        return joystickEnabled;
    }

    /**
     * Feeds typed characters to the open desktop text input, or to the Scenario when it is closed.
     * iOS reports backspace as character 8, and other control characters are dropped. Digits are
     * always accepted, other characters only for TEXT and UNLIMITED_TEXT inputs, and every type
     * except UNLIMITED_TEXT stops at TEXT_INPUT_MAX_LENGTH.
     */
    @Override
    public boolean keyTyped(char character) {
        if (textInputVisible) {
            if (Gdx.app.getType() == Application.ApplicationType.iOS && (character == 8)) {
                if (!inputText.isEmpty()) {
                    lastHudDraw = 0;
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                return true;
            }
            if (character < 32) {
                return false;
            }
            if (Character.isDigit(character) || textInputType == TextInputType.TEXT || textInputType == TextInputType.UNLIMITED_TEXT) {
                lastHudDraw = 0;
                if (textInputType == TextInputType.UNLIMITED_TEXT || inputText.length() < ClientGS.settings.TEXT_INPUT_MAX_LENGTH) {
                    inputText += character;
                }
            }
        } else {
            scenario.keyTyped(character);
        }
        return false;
    }

    /**
     * Measures label with the same face selection getFont applies, so uncommon characters are
     * measured in the fallback font.
     */
    @Override
    public V2f measureText(String label, String font, int size) {
        GlyphLayout layout = new GlyphLayout();
        layout.setText(getFont(font, size, Color.WHITE, Color.CLEAR, 0, label, null), label);
        return new V2f(layout.width, layout.height);
    }

    /**
     * Uses the platform's id when platform functions exist. Otherwise, a random UUID is saved to
     * the "uid" setting on first call and read back afterwards.
     */
    @Override
    public String getUniqueId() {
        String id;
        if (game.getSystemFunctions() != null) {
            id = game.getSystemFunctions().getUniqueId();
        } else {
            id = fileManager.readSetting("uid", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                fileManager.saveSetting("uid", id);
            }
        }
        return id;
    }

    /**
     * Queues a JoystickEvent only when the direction changes, first removing any queued
     * JOYSTICK_MOVE so only the newest direction is pending. Key and finger release send
     * Direction.O through here.
     */
    private void sendJoyEvent(Direction direction) {
        if (!lastJoyDirection.equals(direction)) {
            if (taskExecutor != null) {
                lastJoyDirection = direction;
                taskExecutor.removeTask(scenario, GameEvent.JOYSTICK_MOVE);
                taskExecutor.addTask(scenario, new JoystickEvent(direction), -1);
            }
        }
    }

    /**
     * BACK or Escape sends KEY_BACK. Releasing any movement key sends Direction.O unless the text
     * input is open, even if another movement key is still held.
     */
    @Override
    public boolean keyUp(int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            taskExecutor.addTask(scenario, new Event(GameEvent.KEY_BACK), -1);
            return true;
        }
        if (keycode == Input.Keys.DPAD_DOWN || keycode == Input.Keys.S ||
                keycode == Input.Keys.DPAD_UP || keycode == Input.Keys.W ||
                keycode == Input.Keys.DPAD_RIGHT || keycode == Input.Keys.D ||
                keycode == Input.Keys.DPAD_LEFT || keycode == Input.Keys.A ||
                keycode == Input.Keys.Q || keycode == Input.Keys.E ||
                keycode == Input.Keys.Z || keycode == Input.Keys.X) {
            if (!textInputVisible) {
                sendJoyEvent(Direction.O);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the back buffer flipped to top-down rows and sets alpha bytes (indices 3, 7, 11 and so
     * on) to 255, since the clear colour leaves alpha at 0. It writes the PNG to external storage
     * under screenshots/, named by the locale's date and time plus the countdown value.
     */
    private void makeScreenshot() {
        L.d("making screenshot");
        byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), true);

        for (int i = 4; i < pixels.length; i += 4) {
            pixels[i - 1] = (byte) 255;
        }
        Date date = Calendar.getInstance().getTime();
        DateFormat format = DateFormat.getDateTimeInstance();
        // a locale's date may hold characters that a file name can't
        String currentDate = format.format(date).replaceAll("[\\\\/:]", "-") + "_" + screenshot;

        Pixmap pixmap = new Pixmap(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), Pixmap.Format.RGBA8888);
        BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
        PixmapIO.writePNG(Gdx.files.external("screenshots/" + currentDate + ".png"), pixmap);
        pixmap.dispose();
    }

    /**
     * Arrows and WASD send the four directions, and E, Q, X and Z the diagonals NE, NW, SE and SW.
     * With the text input open, Enter submits the text as a TextInputEvent, Delete removes the
     * last character, and Ctrl+V, Ctrl+X and Ctrl+C work on the clipboard; with it closed, Enter
     * asks the Scenario to open the message input. Left Alt starts the two-shot screenshot when
     * SCREENSHOTS is set.
     */
    @Override
    public boolean keyDown(int keycode) {
        if (ClientGS.SCREENSHOTS && keycode == Input.Keys.ALT_LEFT) {
            screenshot = 2;
        }
        if (keycode == Input.Keys.DPAD_DOWN || keycode == Input.Keys.S && !textInputVisible) {
            sendJoyEvent(Direction.S);
            return true;
        } else if (keycode == Input.Keys.DPAD_UP || keycode == Input.Keys.W && !textInputVisible) {
            sendJoyEvent(Direction.N);
            return true;
        } else if (keycode == Input.Keys.DPAD_RIGHT || keycode == Input.Keys.D && !textInputVisible) {
            sendJoyEvent(Direction.E);
            return true;
        } else if (keycode == Input.Keys.DPAD_LEFT || keycode == Input.Keys.A && !textInputVisible) {
            sendJoyEvent(Direction.W);
            return true;
        } else if (keycode == Input.Keys.E && !textInputVisible) {
            sendJoyEvent(Direction.NE);
            return true;
        } else if (keycode == Input.Keys.Q && !textInputVisible) {
            sendJoyEvent(Direction.NW);
            return true;
        } else if (keycode == Input.Keys.X && !textInputVisible) {
            sendJoyEvent(Direction.SE);
            return true;
        } else if (keycode == Input.Keys.Z && !textInputVisible) {
            sendJoyEvent(Direction.SW);
            return true;
        } else if (textInputVisible) {
            // Submitting closes the overlay and clears the text; the listener receives the text
            // through the queued event.
            if (keycode == Input.Keys.ENTER) {
                Gdx.input.setOnscreenKeyboardVisible(false);
                textInputVisible = false;
                taskExecutor.addTask(scenario, new TextInputEvent(inputText, textInputListener), 0);
                inputText = "";
                return true;
            } else if (keycode == Input.Keys.DEL) {
                if (!inputText.isEmpty()) {
                    lastHudDraw = 0;
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                return true;
            } else if (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) {
                if (keycode == Input.Keys.V) {
                    // the pasted text replaces the input and goes through the typing rules: an empty
                    // clipboard gives null, and the length and digit limits hold
                    String contents = Gdx.app.getClipboard().getContents();
                    inputText = "";
                    if (contents != null) {
                        for (char c : contents.toCharArray()) {
                            keyTyped(c);
                        }
                    }
                    lastHudDraw = 0;
                    return true;
                } else if (keycode == Input.Keys.X) {
                    Gdx.app.getClipboard().setContents(inputText);
                    inputText = "";
                    lastHudDraw = 0;
                    return true;
                } else if (keycode == Input.Keys.C) {
                    Gdx.app.getClipboard().setContents(inputText);
                    return true;
                }
            }
        } else if (keycode == Input.Keys.ENTER) {
            scenario.openMessageInput("");
        }
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    /**
     * Each wheel notch zooms by 20. The raw amount and the pointer position, with y flipped to
     * point up, are passed too.
     */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (scenario != null) {
            scenario.gestureZoom(20 * amountY, amountY, Gdx.input.getX(), Gdx.graphics.getHeight() - Gdx.input.getY());
        }
        return true;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    /**
     * Releasing the finger that steers the joystick stops it with Direction.O. Otherwise, pointer
     * 0 or 1 sends CLICK_RELEASED at the position stored by the gesture touchDown. The method
     * returns false either way.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (pointer < 2) {
            if (joystickEnabled && joystickParameters != null && pointer == joystickPointer) {
                joystickPointer = -1;
                sendJoyEvent(Direction.O);
                return false;
            }
            V2d position = pointers[pointer];
            V2d pos = clickToWorldPos(position);
            if (taskExecutor != null) {
                taskExecutor.addTask(scenario, new UIEvent(GameEvent.CLICK_RELEASED, position, pos), -1);
            }
        }
        return false;
    }

    /**
     * Scales a screen point (y up) by world units per pixel and adds it to the camera centre. With
     * a 1080-pixel screen, a 540-unit view and the camera at x 2000, screen x 540 maps to 540 *
     * 0.5 - 270 + 2000 = 2000, the centre.
     */
    private V2d clickToWorldPos(V2d v2d) {
        int x = (int) (cam.viewportWidth / hudCam.viewportWidth * v2d.getX() - cam.viewportWidth / 2);
        int y = (int) (cam.viewportHeight / hudCam.viewportHeight * v2d.getY() - cam.viewportHeight / 2);
        v2d = new V2d(x, y);
        return V2d.add(new V2d(cam.position.x, cam.position.y), v2d);
    }

    @Override
    public String getPlatform() {
        return Gdx.app.getType().name();
    }

    /**
     * While the joystick is enabled, a drag steers it from wherever the finger is. It returns
     * false so the gesture detector still sees the drag.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (joystickEnabled) {
            V2d targetPos = new V2d(screenX, Gdx.graphics.getHeight() - screenY);
            joy(targetPos, pointer);
            return false;
        }
        return false;
    }

    /**
     * Returns false so the touch passes on to the gesture detector, which does the handling.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    /**
     * Returns true unless the joystick is enabled, its zones are known, no edit mode is on, and
     * the point lies in zone 1 to 4 or, when present, 5 to 8 around the centre at index 0.
     */
    private boolean notInJoystick(V2d v2d) {
        if (joystickParameters != null && joystickEnabled && mapEditor.getEditMode().equals(EditMode.None)) {
            V2d center = joystickParameters.get(0);
            if (Calculator.contains(joystickParameters.get(1), center, v2d)) {
                return false;
            }
            if (Calculator.contains(joystickParameters.get(2), center, v2d)) {
                return false;
            }
            if (Calculator.contains(joystickParameters.get(3), center, v2d)) {
                return false;
            }
            if (Calculator.contains(joystickParameters.get(4), center, v2d)) {
                return false;
            }
            if (joystickParameters.size() > 5) {
                if (Calculator.contains(joystickParameters.get(5), center, v2d)) {
                    return false;
                }
                if (Calculator.contains(joystickParameters.get(6), center, v2d)) {
                    return false;
                }
                if (Calculator.contains(joystickParameters.get(7), center, v2d)) {
                    return false;
                }
                if (Calculator.contains(joystickParameters.get(8), center, v2d)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps a point to the first matching zone among 1 to 4 (N, S, E, W); a match in 5 to 8 (NW,
     * NE, SE, SW) then overrides it. A point in no zone changes nothing, while a match records the
     * pointer as the joystick's.
     */
    private void joy(V2d v2d, int pointer) {
        if (joystickParameters != null) {
            Direction direction = null;
            V2d center = joystickParameters.get(0);
            if (Calculator.contains(joystickParameters.get(1), center, v2d)) {
                direction = Direction.N;
            } else if (Calculator.contains(joystickParameters.get(2), center, v2d)) {
                direction = Direction.S;
            } else if (Calculator.contains(joystickParameters.get(3), center, v2d)) {
                direction = Direction.E;
            } else if (Calculator.contains(joystickParameters.get(4), center, v2d)) {
                direction = Direction.W;
            }
            if (joystickParameters.size() > 5) {
                if (Calculator.contains(joystickParameters.get(5), center, v2d)) {
                    direction = Direction.NW;
                } else if (Calculator.contains(joystickParameters.get(6), center, v2d)) {
                    direction = Direction.NE;
                } else if (Calculator.contains(joystickParameters.get(7), center, v2d)) {
                    direction = Direction.SE;
                } else if (Calculator.contains(joystickParameters.get(8), center, v2d)) {
                    direction = Direction.SW;
                }
            }
            if (direction != null) {
                sendJoyEvent(direction);
                joystickPointer = pointer;
            }
        }
    }

    /**
     * Reports the message as a warning through game analytics, whatever type is passed, prefixed
     * with map name, login and device name. A message among the last 100 distinct ones is not sent
     * again.
     */
    @Override
    public void trackError(String type, String message) {
        if (!lastErrors.contains(message)) {
            lastErrors.add(message);
            if (lastErrors.size() > 100) {
                lastErrors.remove(0);
            }
            L.d("track error " + message);
            message = getTrackErrorInfo() + message;
            game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.warning, message);
        }
    }

    /**
     * Joins the map name, the login and, when platform functions exist, the device name, one per
     * line.
     */
    private String getTrackErrorInfo() {
        return mapName + "\n" + login + "\n" + ((game.getSystemFunctions() != null) ? (game.getSystemFunctions().getDeviceName() + "\n") : "");
    }

    /**
     * Stores the map name for error reports and passes it to crash data when platform functions
     * exist.
     */
    @Override
    public void setScreenName(String screenName) {
        mapName = screenName;
        if (game.getSystemFunctions() != null) {
            game.getSystemFunctions().setCrashData("map", screenName);
        }
    }

    @Override
    public int getFPS() {
        return Gdx.graphics.getFramesPerSecond();
    }

    /**
     * Opens the colour matrix editor unless another window is already open; the editor is kept in
     * window.
     */
    @Override
    public void editColorMatrix() {
        if (window == null) {
            window = new ColorMatrixEditor(this, game, scenario);
        }
    }

    @Override
    public void editNameColors(String entitySpec) {
        if (window == null) {
            window = new ColorNameEditor(this, game, scenario, entitySpec);
        }
    }

    @Override
    public void editItemColors(ArrayList<Integer> itemIds) {
        if (window == null) {
            window = new ItemMatrixEditor(this, game, scenario, itemIds);
        }
    }

    /**
     * Needs a registered background, since it flags the background for refresh so the caches are
     * rebuilt with or without the -1 tiles.
     */
    @Override
    public void showShadows(boolean yes) {
        showShadows = yes;
        tiledBackground.setRefresh(true);
        L.d("set shadows = " + yes);
    }

    @Override
    public void askForReview() {
        if (game.getSystemFunctions() != null) {
            game.getSystemFunctions().askForReview();
        }
    }

    /**
     * Places the editor's tile drag preview. Type -1 picks ground region number terrain; otherwise
     * it picks the back tile of terrain type and subtype terrain. The stage point (moved up 128
     * units off desktop) is projected to screen pixels, converted to world as in clickToWorldPos,
     * moved back by half the region, and snapped down to the grid by integer division; 1000 with
     * tile size 64 gives 15 * 64 = 960. The snapped cell goes to the editor as a click.
     */
    public void dragTile(int type, int terrain, int x, int y, int tileSize) {
        if (x == -1 && y == -1) {
            currentTile = null;
            return;
        }
        if (type == -1) {
            currentTile = tilesGroundsTable[terrain];
        } else {
            currentTile = tilesBackTable[(type + 128) * 200 + terrain];
        }
        Vector2 projected = game.getStage().getViewport().project(new Vector2(x, y + ((Gdx.app.getType() == Application.ApplicationType.Desktop) ? 0 : 128)));
        int mouseX = (int) ((cam.viewportWidth / hudCam.viewportWidth) * projected.x - cam.viewportWidth / 2);
        int mouseY = (int) ((cam.viewportHeight / hudCam.viewportHeight) * projected.y - cam.viewportHeight / 2);
        V2d pos = new V2d(mouseX, mouseY);
        V2d d = V2d.add(new V2d(cam.position.x, cam.position.y), pos);
        d.sub(currentTile.getRegionWidth() / 2, currentTile.getRegionHeight() / 2);
        currentTileX = (d.getX() / tileSize) * tileSize;
        currentTileY = (d.getY() / tileSize) * tileSize;
        mapEditor.click(new V2d(currentTileX, currentTileY), 0);
    }

    /**
     * Returns the camera to the hero and clears the open window so other editors can open again.
     */
    public void disableEditMode() {
        pan = null;
        window = null;
    }

    /**
     * Clears the open window reference so the edit windows can open again.
     */
    public void closeWindow() {
        window = null;
    }

    /**
     * Works like dragTile without the half-size shift. The entity's sprite is moved so its centre
     * sits half its view size past the snapped corner.
     */
    public void dragEntity(EntityView entity, int x, int y, int tileSize) {
        if (x == -1 && y == -1) {
            currentEntity = null;
            return;
        }
        Vector2 projected = game.getStage().getViewport().project(new Vector2(x, y + ((Gdx.app.getType() == Application.ApplicationType.Desktop) ? 0 : 128)));
        int mouseX = (int) ((cam.viewportWidth / hudCam.viewportWidth) * projected.x - cam.viewportWidth / 2);
        int mouseY = (int) ((cam.viewportHeight / hudCam.viewportHeight) * projected.y - cam.viewportHeight / 2);
        V2d pos = new V2d(mouseX, mouseY);
        V2d d = V2d.add(new V2d(cam.position.x, cam.position.y), pos);
        currentTileX = (d.getX() / tileSize) * tileSize;
        currentTileY = (d.getY() / tileSize) * tileSize;
        currentEntity = entity;
        mapEditor.click(new V2d(currentTileX, currentTileY), 0);
        currentEntity.getSpriteModel().setPosition(V2d.add(new V2d(currentTileX, currentTileY), V2d.div(currentEntity.getViewSize(), 2)));
    }

    /**
     * Shows a Yes/No dialog on the stage; Yes reports true to the listener and No reports false.
     */
    @Override
    public void confirmDialog(String text, ConversationListener listener) {
        Dialog dialog = new Dialog("", game.getSkin()) {
            @Override
            public void result(Object object) {
                listener.onConversationEnd(object.equals(true));
            }
        };
        dialog.text(text);
        dialog.button("Yes", true);
        dialog.button("No", false);
        dialog.show(game.getStage());
    }

    /**
     * Installs the observer once per purchase manager. Installing triggers purchaseRestore, so
     * restored transactions go through handlePurchase like new ones.
     */
    private void installPurchaseManager(PurchaseManagerConfig config) {
        if (!game.getPurchaseManager().installed()) {
            game.getPurchaseManager().install(new PurchaseObserver() {
                @Override
                public void handleInstall() {
                    L.d("purchase installed");
                    if (game.getPurchaseManager() != null) {
                        game.getPurchaseManager().purchaseRestore();
                    }
                }

                @Override
                public void handleInstallError(Throwable e) {
                    L.error("purchase install failed ", e);
                }

                @Override
                public void handleRestore(Transaction[] transactions) {
                    for (Transaction transaction : transactions) {
                        handlePurchase(transaction);
                        game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.info, "restoring purchase " + transaction.getOrderId());
                    }
                }

                @Override
                public void handleRestoreError(Throwable e) {
                    game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.warning, "handleRestoreError " + e.getMessage());
                }

                // Builds the data and signature pair sent to the purchase server, chosen by store
                // name; the default case Base64-encodes the transaction data. The pair is saved
                // before sending, so if the send fails it goes out again when the next GameScreen
                // is created.
                @Override
                public void handlePurchase(Transaction transaction) {
                    alreadyPaused = false;
                    String storeName = game.getPurchaseManager().storeName();
                    String signedData;
                    String signature;
                    switch (storeName) {
                        case "AppleiOS":
                            signature = transaction.getTransactionDataSignature();
                            signedData = "apple";
                            break;
                        case "Amazon":
                            signature = transaction.getOrderId();
                            signedData = "amazon:" + transaction.getUserId();
                            break;
                        case "Huawei":
                            signature = transaction.getTransactionData();
                            signedData = "huawei";
                            break;
                        default:
                            signature = transaction.getTransactionDataSignature();
                            signedData = Base64.encodeBytes(transaction.getTransactionData().getBytes());
                    }
                    purchases.add(new PurchaseData(signedData, signature));
                    savePurchases();
                    sendPurchaseToServer(signedData, signature);
                }

                // An already-owned item triggers a restore, so the owned transaction arrives
                // through handleRestore; other errors are only reported.
                @Override
                public void handlePurchaseError(Throwable e) {
                    alreadyPaused = false;
                    if (e instanceof ItemAlreadyOwnedException) {
                        game.getPurchaseManager().purchaseRestore();
                        game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.warning, "purchase restore - item already owned");
                    } else {
                        game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.warning, "handlePurchaseError - " + e.getMessage());
                    }
                }

                @Override
                public void handlePurchaseCanceled() {

                }
            }, config, true);
        }
    }

    /**
     * Writes the whole pending list to the "orders" setting as JSON, replacing the previous value.
     */
    private void savePurchases() {
        Json json = new Json();
        fileManager.saveSetting("orders", json.toJson(purchases));
    }

    /**
     * Opens a separate kryonet client with its own packet registrations and sends the pair, with
     * the login, as a PacketPurchaseV2. connect blocks for up to 4500 ms, so it runs on a new
     * thread while client.start() runs the client's update thread. An accepted or duplicated reply
     * removes the first matching pair and saves the list, then closes; a failure stops the client
     * and shows a connection notification.
     */
    private void sendPurchaseToServer(String signedData, String signature) {
        Client client = new Client(8 * 1024, 2 * 1024, ClientGS.getSerialization(PurchaseNetwork.packetTypes));
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if ((object instanceof PurchaseNetwork.PacketPurchaseAccepted) || (object instanceof PurchaseNetwork.PacketPurchaseDuplicated)) {
                    L.d("purchase accepted by server");
                    // the list is kept and saved on the render thread, which adds to it
                    Gdx.app.postRunnable(() -> {
                        for (PurchaseData p : purchases) {
                            if (p.signature.equals(signature) && p.signedData.equals(signedData)) {
                                purchases.remove(p);
                                break;
                            }
                        }
                        savePurchases();
                    });
                    connection.close();
                    client.stop();
                }
            }
        });
        client.start();
        new Thread(() -> {
            try {
                L.d("connect to purchase server");
                client.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.PURCHASE_PORT);
                client.sendTCP(new PurchaseNetwork.PacketPurchaseV2(signedData, signature, login));
                L.d("packet sent to purchase server");
            } catch (Exception e) {
                L.d("exception", e);
                client.stop();
                Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
            }
        }).start();
    }

    /**
     * Fills contentTable with an icon button and name, plus a description when present, for each
     * item that has an icon. Every item, icon or not, is registered as a consumable offer for the
     * purchase manager installed at the end. The store id is "item_" plus the item id, or "item."
     * plus it for one market setting.
     */
    private void getPurchasables(Table contentTable, Dialog previousWindow, ArrayList<Integer> items) {
        PurchaseManagerConfig config = new PurchaseManagerConfig();
        ClientItemManager itemManager = scenario.getItemManager();
        for (Integer i : items) {
            String sku = "item" + (ClientGS.MARKET.equals(ClientGS.Market.HUAWEI) ? "." : "_") + i;
            config.addOffer(new Offer().setType(OfferType.CONSUMABLE).setIdentifier(sku));
            Item item = itemManager.createItemById(i);
            FastTextureAtlas.FastAtlasRegion itemIcon = getItemIcon(item);
            if (itemIcon != null) {
                TextureRegionDrawable iconDrawable = new TextureRegionDrawable(itemIcon);
                ImageButton itemImage = new ImageButton(iconDrawable);
                Label itemLabel = new Label(item.getName(), game.getSkin());
                itemLabel.setWrap(true);
                contentTable.add(itemImage).padRight(10);
                Table itemDetailsTable = new Table();
                itemDetailsTable.add(itemLabel).width(260);
                if (item.hasParam(CommonItemParam.DESCRIPTION)) {
                    itemDetailsTable.row().pad(2, 0, 2, 0);
                    Label itemDescription = new Label(item.getParamValue(CommonItemParam.DESCRIPTION).getText(), game.getSkin());
                    itemDescription.setColor(Color.LIGHT_GRAY);
                    itemDescription.setWrap(true);
                    itemDetailsTable.add(itemDescription).width(260);
                }
                contentTable.add(itemDetailsTable);
                contentTable.row().pad(4, 0, 4, 2);
                itemImage.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // Items listed in PURCHASABLE_SUB_ITEMS open a details dialog of the items
                        // they can drop, with a buy button; other items start the purchase at
                        // once. A purchase needs a purchase manager and a non-empty login, and it
                        // hides the shop window and sets alreadyPaused first.
                        if (ClientGS.settings.PURCHASABLE_SUB_ITEMS != null && ClientGS.settings.PURCHASABLE_SUB_ITEMS.containsKey(i)) {
                            Dialog details = new Dialog("", game.getSkin());
                            ImageButton closeButton = new ImageButton(game.getSkin());
                            details.getContentTable().add(closeButton).align(Align.right);
                            details.getContentTable().row();
                            Table detailsTable = new Table();
                            ScrollPane scrollPane = new ScrollPane(detailsTable, game.getSkin());
                            scrollPane.setVariableSizeKnobs(false);
                            scrollPane.setScrollbarsVisible(true);
                            scrollPane.setFadeScrollBars(false);
                            details.getContentTable().add(scrollPane).height(400).prefWidth(450);
                            for (Item subItem : itemManager.getItems(CommonItemParam.DROP)) {
                                // Only items whose first DROP field equals this item's id are
                                // shown. Each following pair becomes two label lines:
                                // "12:5:30:10:50" gives "LVL: 5", "30%", "LVL: 10" and "50%". A
                                // trailing unpaired field is skipped.
                                String[] array = subItem.getParamValue(CommonItemParam.DROP).getText().split(":");
                                int stackNum = Integer.parseInt(array[0]);
                                if (stackNum == i) {
                                    FastTextureAtlas.FastAtlasRegion iconRegion = getItemIcon(subItem);
                                    StringBuilder parametersSB = new StringBuilder();
                                    if (iconRegion != null) {
                                        TextureRegionDrawable icon = new TextureRegionDrawable(iconRegion);
                                        ImageButton subImage = new ImageButton(icon);
                                        StringBuilder lvlChance = new StringBuilder();
                                        for (int i = 1; i + 1 < array.length; i += 2) {
                                            lvlChance.append("LVL: ").append(array[i]).append("\n").append(array[i + 1]).append("%\n");
                                        }
                                        Label lvlLabel = new Label(lvlChance.toString(), game.getSkin());
                                        detailsTable.add(lvlLabel).align(Align.left).padRight(10);
                                        detailsTable.add(subImage).align(Align.left).padRight(10);
                                        for (String s : ItemDescription.printItemParameters(subItem, game.getNotificationManager())) {
                                            parametersSB.append(s).append("\n");
                                        }
                                        Label labelDetails = new Label(TextUtil.wrapText(subItem.getName(), 15), game.getSkin());
                                        Label parametersLabel = new Label(parametersSB, game.getSkin());
                                        Table subItemTable = new Table();
                                        subItemTable.add(labelDetails).align(Align.left);
                                        subItemTable.row().pad(2, 0, 2, 0);
                                        subItemTable.add(parametersLabel).width(220).align(Align.left);
                                        detailsTable.add(subItemTable);
                                        detailsTable.row().pad(4, 0, 4, 2);
                                    }
                                }
                            }
                            ImageButton buyButton = new ImageButton(game.getSkin(), "buy_button");
                            details.getContentTable().row();
                            details.getContentTable().add(buyButton);
                            buyButton.addListener(new ChangeListener() {
                                @Override
                                public void changed(ChangeEvent event, Actor actor) {
                                    if (game.getPurchaseManager() != null && !login.isEmpty()) {
                                        previousWindow.hide();
                                        alreadyPaused = true;
                                        game.getPurchaseManager().purchase(sku);
                                    }
                                }
                            });
                            details.show(game.getStage());
                            closeButton.addListener(new ChangeListener() {
                                @Override
                                public void changed(ChangeEvent event, Actor actor) {
                                    details.hide();
                                }
                            });
                        } else if (game.getPurchaseManager() != null && !login.isEmpty()) {
                            previousWindow.hide();
                            alreadyPaused = true;
                            game.getPurchaseManager().purchase(sku);
                        }
                    }
                });

            }
        }
        if (game.getPurchaseManager() != null) {
            Gdx.app.setLogLevel(Application.LOG_DEBUG);
            installPurchaseManager(config);
        }
    }

    /**
     * An icon name starting with a digit is an index into the "items" region; any other name is
     * looked up as "items/" plus the name.
     */
    private FastTextureAtlas.FastAtlasRegion getItemIcon(Item item) {
        if (Character.isDigit(item.getIcon().charAt(0))) {
            return game.getHudAtlas().findRegion("items", Integer.parseInt(item.getIcon()));
        } else {
            return game.getHudAtlas().findRegion("items/" + item.getIcon());
        }
    }

    /**
     * Switches the shared Stage to a FitViewport 600 units wide in portrait or 1200 in landscape,
     * with height matched to the screen aspect (1920 x 1080 gives 1200 x 675). It then shows the
     * scrollable purchase list in a dialog.
     */
    @Override
    public void openPurchaseWindow(ArrayList<Integer> purchasableItems) {
        boolean portrait = Gdx.graphics.getWidth() < Gdx.graphics.getHeight();
        float width = portrait ? 600 : 1200;
        float height = Gdx.graphics.getHeight() * width / Gdx.graphics.getWidth();
        game.getStage().setViewport(new FitViewport(width, height));
        game.getStage().getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        Dialog dialog = new Dialog("", game.getSkin());
        ImageButton closeButton = new ImageButton(game.getSkin());
        dialog.getContentTable().add(closeButton).align(Align.right);

        dialog.getContentTable().row();
        Table table = new Table();
        ScrollPane scrollPane = new ScrollPane(table, game.getSkin());
        scrollPane.setVariableSizeKnobs(false);
        scrollPane.setScrollbarsVisible(true);
        scrollPane.setFadeScrollBars(false);
        dialog.getContentTable().add(scrollPane).height(400).prefWidth(450);
        getPurchasables(table, dialog, purchasableItems);
        dialog.show(game.getStage());
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                dialog.hide();
            }
        });
    }

    /**
     * Builds the settings dialog, sized like openPurchaseWindow but 1.4 times wider in MMORTS
     * mode. Each control is loaded from its setting key, and its listener saves the new value at
     * once, mostly followed by scenario.updateSettings; volumes and vibration also go to the
     * effects manager. Layout, skins and the set of options differ between MMORTS, Omega and the
     * other modes.
     */
    @Override
    public void openSettingsWindow() {
        boolean portrait = Gdx.graphics.getWidth() < Gdx.graphics.getHeight();
        float width;
        if (portrait) {
            width = 600;
        } else {
            width = 1200;
        }
        if (GS.isMMORTS())
            width *= 1.4f;
        float height = Gdx.graphics.getHeight() * width / Gdx.graphics.getWidth();
        game.getStage().setViewport(new FitViewport(width, height));
        game.getStage().getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        dialog = new Dialog("", game.getSkin(), GS.isMMORTS() ? "game" : "default");
        ImageButton closeButton = GS.isMMORTS() ? new ImageButton(game.getSkin(), "big_close") : new ImageButton(game.getSkin());
        GdxTextsManager notificationManager = game.getNotificationManager();
        TextButton btnChangePassword = new TextButton(notificationManager.getString("change_password"), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        TextButton btnDeleteAccount = new TextButton(notificationManager.getString("delete_account"), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        btnDeleteAccount.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                LoginScreen screen = new LoginScreen(game, null);
                game.setScreen(screen);
                screen.deleteAccount();
            }
        });
        Table top = new Table();
        top.add(closeButton).expandX().align(Align.right);
        dialog.getContentTable().add(top).fillX();
        dialog.getContentTable().row();
        Table panel = new Table();
        dialog.getContentTable().add(panel);
        Slider soundsVolume = new Slider(0, 1, 0.01f, false, game.getSkin());
        Slider musicVolume = new Slider(0, 1, 0.01f, false, game.getSkin());
        Slider iconSize = new Slider(32, 300, 2f, false, game.getSkin());
        Slider effectsVolume = new Slider(0, 1, 0.25f, false, game.getSkin());
        CheckBox vibrate = new CheckBox(TextUtil.wrapText(notificationManager.getString("settings_vibrate"), 24), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        CheckBox tapToMove = new CheckBox(TextUtil.wrapText(notificationManager.getString("settings_tap_to_move"), 24), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        CheckBox joystick = new CheckBox(TextUtil.wrapText(notificationManager.getString("settings_joystick"), 24), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        CheckBox fullscreen = new CheckBox(TextUtil.wrapText(notificationManager.getString("fullscreen"), 24), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        CheckBox fpsCounter = new CheckBox(TextUtil.wrapText(notificationManager.getString("show_fps"), 24), game.getSkin());
        CheckBox showZoomButtons = new CheckBox(TextUtil.wrapText(notificationManager.getString("show_zoom_icons"), 24), game.getSkin());
        CheckBox autoTranslations = new CheckBox(TextUtil.wrapText(notificationManager.getString("use_auto_translations"), 24), game.getSkin());
        CheckBox mirrorUI = new CheckBox(TextUtil.wrapText(notificationManager.getString("mirror_ui"), 24), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        Label iconSizeLabel = new Label(notificationManager.getString("icon_size"), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        Label musicLabel = new Label(notificationManager.getString("settings_music"), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        Label soundsLabel = new Label(notificationManager.getString("settings_sounds"), game.getSkin(), GS.isMMORTS() ? "game" : "default");
        Label effectsLabel = new Label(notificationManager.getString("settings_gfx"), game.getSkin());
        soundsVolume.setValue(Float.parseFloat(fileManager.readSetting("sound_volume", "0.7")));
        musicVolume.setValue(Float.parseFloat(fileManager.readSetting("music_volume", "0.7")));
        effectsVolume.setValue(Float.parseFloat(fileManager.readSetting("effects", "1.0")));
        fpsCounter.setChecked(Boolean.parseBoolean(fileManager.readSetting("show_fps", "false")));
        joystick.setChecked(Boolean.parseBoolean(fileManager.readSetting("joystick", "false")));
        vibrate.setChecked(Boolean.parseBoolean(fileManager.readSetting("vibrate", "true")));
        tapToMove.setChecked(Boolean.parseBoolean(fileManager.readSetting("tap_to_move", "true")));
        fullscreen.setChecked(Boolean.parseBoolean(fileManager.readSetting("fullscreen", "false")));
        String stringSize = fileManager.readSetting("icon_size", "");
        L.d("read icon size " + stringSize);
        V2d s;
        // With no saved icon size, UIHelper is initialised from the screen size to supply its
        // default.
        if (stringSize.isEmpty()) {
            UIHelper.init(fileManager, new V2d(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()), null);
            s = UIHelper.getIconSize();
        } else {
            s = V2d.fromString(stringSize);
        }
        iconSize.setValue(s.getX());
        iconSizeLabel.setText(notificationManager.getString("icon_size") + s.getX());
        musicLabel.setText(notificationManager.getString("settings_music") + ": " + (int) (musicVolume.getValue() * 100) + "%");
        soundsLabel.setText(notificationManager.getString("settings_sounds") + ": " + (int) (soundsVolume.getValue() * 100) + "%");
        effectsLabel.setText(notificationManager.getString("settings_effects") + ": " + (int) (effectsVolume.getValue() * 100) + "%");
        Table audio = new Table();
        if (GS.isMMORTS()) {
            audio.add(soundsVolume).pad(10, 15, 10, 10);
            audio.add(soundsLabel).align(Align.left).pad(10, 10, 10, 10).prefWidth(200);
            audio.row().pad(10, 15, 10, 10);
            audio.add(musicVolume);
            audio.add(musicLabel).align(Align.left);
            audio.row().pad(10, 15, 10, 10);
            audio.add(iconSize);
            audio.add(iconSizeLabel).align(Align.left);
            audio.row().pad(10, 10, 10, 10);
        } else {
            audio.add(soundsLabel).align(Align.left).pad(10, 10, 10, 10).prefWidth(200);
            audio.add(soundsVolume).pad(10, 10, 10, 10);
            audio.row().pad(10, 10, 10, 10);
            audio.add(musicLabel).align(Align.left);
            audio.add(musicVolume);
            audio.row().pad(10, 10, 10, 10);
            audio.add(iconSizeLabel).align(Align.left);
            audio.add(iconSize);
            audio.row().pad(10, 10, 10, 10);
            audio.add(effectsLabel).align(Align.left);
            audio.add(effectsVolume);
        }
        panel.add(audio).align(Align.left).expand();
        Table options = new Table();
        int sizePad = GS.isMMORTS() ? 10 : 0;
        panel.row();
        options.add(vibrate).align(Align.left).pad(sizePad);
        options.row().pad(sizePad);
        options.add(tapToMove).align(Align.left);
        options.row().pad(sizePad);
        options.add(joystick).align(Align.left);
        options.row().pad(sizePad);
        if (!GS.isMMORTS()) {
            options.add(fpsCounter).align(Align.left);
            options.row().pad(sizePad);
            options.add(showZoomButtons).align(Align.left);
            options.row().pad(sizePad);
            options.add(autoTranslations).align(Align.left);
            options.row().pad(sizePad);
        }
        if (portrait)
            panel.add(options).align(Align.left).expand();
        else {
            ScrollPane optionsPane = GS.isMMORTS() ? new ScrollPane(options, game.getSkin(), "clear") : new ScrollPane(options, game.getSkin());
            optionsPane.setVariableSizeKnobs(false);
            optionsPane.setScrollbarsVisible(true);
            optionsPane.setFadeScrollBars(false);
            panel.add(optionsPane).fillX().align(Align.left).height(GS.isMMORTS() ? 300 : 180);
        }
        showZoomButtons.setChecked(Boolean.parseBoolean(fileManager.readSetting("zoom_buttons", "true")));
        showZoomButtons.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("zoom_buttons", Boolean.toString(showZoomButtons.isChecked()));
                if (scenario != null) {
                    scenario.updateSettings();
                }
            }
        });
        autoTranslations.setChecked(Boolean.parseBoolean(fileManager.readSetting("auto_translations", "true")));
        autoTranslations.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("auto_translations", Boolean.toString(autoTranslations.isChecked()));
                if (scenario != null) {
                    scenario.updateSettings();
                }
            }
        });
        if (GS.isOmega()) {
            CheckBox smallChatFont = new CheckBox(TextUtil.wrapText(notificationManager.getString("settings_small_chat_font"), 24), game.getSkin());
            smallChatFont.setChecked(Boolean.parseBoolean(fileManager.readSetting("small_chat_font", "false")));
            smallChatFont.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    fileManager.saveSetting("small_chat_font", Boolean.toString(smallChatFont.isChecked()));
                }
            });
            options.add(smallChatFont).align(Align.left);
        } else {
            options.add(mirrorUI).align(Align.left);
            options.row().pad(sizePad);
            mirrorUI.setChecked(Boolean.parseBoolean(fileManager.readSetting("mirror_ui", "false")));
            mirrorUI.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    fileManager.saveSetting("mirror_ui", Boolean.toString(mirrorUI.isChecked()));
                    if (scenario != null) {
                        scenario.updateSettings();
                    }
                }
            });
            CheckBox showHpOverHero = new CheckBox(TextUtil.wrapText(notificationManager.getString("settings_show_hp_over_hero"), 24), game.getSkin(), GS.isMMORTS() ? "game" : "default");
            showHpOverHero.setChecked(Boolean.parseBoolean(fileManager.readSetting("show_hp_over_hero", "false")));
            showHpOverHero.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    fileManager.saveSetting("show_hp_over_hero", Boolean.toString(showHpOverHero.isChecked()));
                    if (scenario != null) {
                        scenario.updateSettings();
                    }
                }
            });
            options.add(showHpOverHero).align(Align.left);
        }
        panel.row().pad(sizePad);
        panel.add(btnChangePassword).align(Align.center).growX();
        if (GS.isMMORTS()) {
            panel.row().pad(sizePad);
            panel.add(btnDeleteAccount).align(Align.center).growX();
        }
        if (Gdx.app.getType() == Application.ApplicationType.Android && !GS.isOmega()) {
            options.row().pad(sizePad);
            options.add(fullscreen).align(Align.left);
        }
        soundsVolume.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("sound_volume", Float.toString(soundsVolume.getValue()));
                soundsLabel.setText(notificationManager.getString("settings_sounds") + ": " + (int) (soundsVolume.getValue() * 100) + "%");
                ((GdxEffectsManager) game.getEffectsManager()).setSounds(soundsVolume.getValue());
            }
        });
        musicVolume.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("music_volume", Float.toString(musicVolume.getValue()));
                musicLabel.setText(notificationManager.getString("settings_music") + ": " + (int) (musicVolume.getValue() * 100) + "%");
                ((GdxEffectsManager) game.getEffectsManager()).setMusic(musicVolume.getValue());
            }
        });
        effectsVolume.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("effects", Float.toString(effectsVolume.getValue()));
                effectsLabel.setText(notificationManager.getString("settings_effects") + ": " + (int) (effectsVolume.getValue() * 100) + "%");
                if (scenario != null) {
                    scenario.updateSettings();
                }
            }
        });
        fpsCounter.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("show_fps", Boolean.toString(fpsCounter.isChecked()));
                if (scenario != null) {
                    scenario.updateSettings();
                    sendInitialScreenSize();
                }
            }
        });
        joystick.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("joystick", Boolean.toString(joystick.isChecked()));
                joystickEnabled = joystick.isChecked();
                scenario.updateSettings();
                sendInitialScreenSize();
            }
        });
        vibrate.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("vibrate", Boolean.toString(vibrate.isChecked()));
                ((GdxEffectsManager) game.getEffectsManager()).setVibrate(vibrate.isChecked());
            }
        });
        tapToMove.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("tap_to_move", Boolean.toString(tapToMove.isChecked()));
                scenario.updateSettings();
            }
        });
        fullscreen.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Applies the cut-out mode through the platform functions, saves it, and closes
                // the dialog.
                game.getSystemFunctions().setCutOut(fullscreen.isChecked());
                fileManager.saveSetting("fullscreen", Boolean.toString(fullscreen.isChecked()));
                dialog.hide();
            }
        });
        iconSize.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The slider value is saved as x and y joined by a dot; that same text is parsed
                // back into a V2d for UIHelper.
                V2d newSize = new V2d((int) iconSize.getValue());
                String value = newSize.getX() + "." + newSize.getY();
                fileManager.saveSetting("icon_size", value);
                iconSizeLabel.setText(notificationManager.getString("icon_size") + newSize.getX());
                UIHelper.updateIconSize(new V2d(value));
                sendInitialScreenSize();
            }
        });
        dialog.show(game.getStage());
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                dialog.hide();
            }
        });
        // Hides the settings dialog and asks for the new password twice. A match sends a change
        // for the saved login with the current password as the old one; a mismatch only shows a
        // notification.
        btnChangePassword.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                dialog.hide();
                TextField password = new TextField("", game.getSkin());
                TextField passwordConfirmation = new TextField("", game.getSkin());
                String login = fileManager.readSetting("login", "");
                Dialog d = new Dialog("", game.getSkin()) {
                    @Override
                    public void result(Object object) {
                        if (object.equals(true)) {
                            if (password.getText().equals(passwordConfirmation.getText())) {
                                // GameScreen.this.password is required here because the local text
                                // field named password shadows the field.
                                changePassword(login, GameScreen.this.password, password.getText().trim());
                            } else {
                                game.getNotificationManager().showNotification(game.getStage(), "passwords_dont_match");
                            }
                        }
                    }
                };
                ImageButton close = new ImageButton(game.getSkin());
                d.getContentTable().pad(6);
                d.getContentTable().add(close).align(Align.right);
                d.getContentTable().row();
                d.getContentTable().add(new Label(notificationManager.getString("password"), game.getSkin()));
                d.getContentTable().row();
                d.getContentTable().add(password).fillX();
                d.getContentTable().row();
                d.getContentTable().add(new Label(notificationManager.getString("password_confirm"), game.getSkin()));
                d.getContentTable().row();
                d.getContentTable().add(passwordConfirmation).fillX();
                d.button(notificationManager.getString("change_password"), true);
                d.show(game.getStage());
                close.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        d.hide();
                    }
                });
            }
        });
    }

    /**
     * Sends PacketChangePassword on a separate kryonet client to the game server. It connects on a
     * new thread because connect blocks for up to 4500 ms, and a failure there stops the client
     * and shows a connection notification.
     */
    private void changePassword(String login, String oldPassword, String newPassword) {
        Client client = new Client(8 * 1024, 2 * 1024, ClientGS.getSerialization(InitialNetwork.packetTypes));
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                // Only a register response is handled. OK applies the new password, any other
                // status shows a failure notification, and the client stops in both cases.
                if (object instanceof InitialNetwork.PacketRegisterUserResponse) {
                    L.d("on register response");
                    if (((InitialNetwork.PacketRegisterUserResponse) object).status == InitialNetwork.RegisterStatus.OK) {
                        L.d("password changed!");
                        Gdx.app.postRunnable(() -> {
                            // saved on the render thread; the next change and the next map's
                            // login go with the new one
                            game.getFileManager().saveSetting("password", newPassword);
                            password = newPassword;
                            scenario.setUserPass(newPassword);
                            game.getNotificationManager().showNotification(game.getStage(), "password_changed");
                        });
                    } else {
                        Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "password_change_failed"));
                    }
                    client.stop();
                }
            }
        });
        client.start();
        new Thread(() -> {
            try {
                client.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                L.d("send change password " + login);
                client.sendTCP(new InitialNetwork.PacketChangePassword(login, oldPassword, newPassword));
            } catch (IOException e) {
                client.stop();
                Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
                L.error("exception", e);
            }
        }).start();
    }

    /**
     * The screen itself implements Analytics, so errors reported through the context reach
     * trackError.
     */
    @Override
    public Analytics getAnalytics() {
        return this;
    }
}
