/*
 * Boots the game client. It reads stored settings, starts analytics and audio, builds one shared
 * scene2d stage, opens the main menu, and downloads remote configuration on a background thread
 * while a timer on the render thread updates a progress dialog. Every screen other than GameScreen
 * uses that stage. setScreen clears it, gives it a new FillViewport, routes input to the stage and
 * then to this class, and re-runs resize; render draws the stage only for those screens. The class
 * handles only BACK/ESCAPE releases: on the main menu it exits, and anywhere else it returns to
 * the main menu.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.fenrivo.mmo.GameSkin;
import com.fenrivo.mmo.GameStage;
import com.fenrivo.mmo.GdxEffectsManager;
import com.fenrivo.mmo.GdxFilesManager;
import com.fenrivo.mmo.GdxTextsManager;
import com.fenrivo.mmo.RemoteConfiguration;
import com.fenrivo.mmo.SystemFunctions;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MMOGame extends Game implements InputProcessor {
    private final GameAnalytics gameAnalytics;
    private GdxEffectsManager effectsManager;
    private final PurchaseManager purchaseManager;
    private Stage stage;
    private GdxFilesManager filesManager;
    private Skin skin;
    private GdxTextsManager texts;
    /**
     * Both stay null until their getter is first called; dispose frees only the ones that were
     * created and resets them to null.
     */
    private FastTextureAtlas objectsAtlas, hudAtlas;
    /**
     * vertical is the orientation seen at the last resize and is compared with the screen's
     * isVertical to detect a rotation; loaded turns true the first time the progress timer shows
     * the loading dialog.
     */
    private boolean vertical, loaded;
    private final SystemFunctions systemFunctions;
    /**
     * Base world size of the stage: create chooses it by mode, and resize may replace it for
     * non-game screens when GS.isMMORTS() is true.
     */
    private V2d viewSize;

    public MMOGame(PurchaseManager purchaseManager, SystemFunctions systemFunctions, GameAnalytics analytics) {
        this.purchaseManager = purchaseManager;
        this.systemFunctions = systemFunctions;
        this.gameAnalytics = analytics;
    }

    @Override
    public void create() {
        L.d("CREATE");
        if (Gdx.app.getType() == Application.ApplicationType.iOS)
            Gdx.audio = systemFunctions.getAudio();

        vertical = Gdx.graphics.getWidth() < Gdx.graphics.getHeight();
        filesManager = new GdxFilesManager();
        // Must run before ClientGS.settings is read by initGameAnalytics and the soundtrack lookup
        // below; it runs again if the downloaded configuration asks for a reload.
        ClientGS.init(getFileManager());

        if (GS.isMMORTS())
            viewSize = new V2d(610, 1024);
        else
            viewSize = new V2d(1024, 729);

        initGameAnalytics();

        // The default "0" covers a first launch; a stored value that is not an integer makes
        // parseInt throw NumberFormatException. The counter later gates the promo adverts.
        int counter = Integer.parseInt(filesManager.readSetting("run_counter", "0"));
        if (systemFunctions != null)
            systemFunctions.init(getFileManager(), counter);
        L.d("counter=" + counter);

        stage = new GameStage(new FillViewport(viewSize.getX(), viewSize.getY()));


        // Catching BACK keeps Android from handling the key itself, so keyUp can decide between
        // exiting and returning to the menu.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        effectsManager = new GdxEffectsManager(gameAnalytics);
        effectsManager.setSounds(Float.parseFloat(filesManager.readSetting("sound_volume", "0.7")));
        effectsManager.setMusic(Float.parseFloat(filesManager.readSetting("music_volume", "0.7")));
        // Both volumes default to 0.7, and vibration defaults to on only when running on Android.
        effectsManager.setVibrate(Boolean.parseBoolean(filesManager.readSetting("vibrate", String.valueOf(Gdx.app.getType() == Application.ApplicationType.Android))));

        if (Gdx.app.getType() == Application.ApplicationType.Android)
            getSystemFunctions().setCutOut(Boolean.parseBoolean(filesManager.readSetting("fullscreen", "false")));

        ArrayList<String> soundtracksList = ClientGS.settings.SOUNDTRACKS.get(0);
        // Collections.shuffle reorders the list held in the settings in place, so every later
        // reader of SOUNDTRACKS.get(0) sees the shuffled order.
        Collections.shuffle(soundtracksList);
        effectsManager.playMusic(soundtracksList);

        UIHelper.init(filesManager, new V2d(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()),
                systemFunctions != null ? systemFunctions.getSafeInsets() : null);
        texts = new GdxTextsManager(filesManager);
        // The texts manager must exist first, because reloadSkin reads the language_characters
        // string from it, and the toasts on the next line need the skin.
        reloadSkin();


        texts.initToasts(skin);

        // The stage and skin must already exist, because setScreen clears the stage, builds its
        // viewport and calls resize.
        setScreen(new MainMenuScreen(this));

        // The loading dialog is built hidden; the timer shows it only if the download is still
        // running after one second, so a fast download never flashes it.
        final Dialog loadingDialog = new Dialog("", skin);
        final ImageButton exitBtnLoading = new ImageButton(skin);
        loadingDialog.getContentTable().add(exitBtnLoading).align(Align.right);
        loadingDialog.getContentTable().row();

        final Table table = new Table();
        ScrollPane scroller = new ScrollPane(table, skin);
        scroller.setVariableSizeKnobs(false);
        scroller.setScrollbarsVisible(true);
        scroller.setFadeScrollBars(false);
        loadingDialog.getContentTable().add(scroller).height(300).prefWidth(300);

        exitBtnLoading.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {

                loadingDialog.hide();
            }
        });


        final String waitingText = getString("loading_wait");
        final Label l = new Label(waitingText, skin);
        table.add(l);

        // The close button stays hidden while loading and appears only when errors are shown, and
        // then it simply hides the dialog.
        exitBtnLoading.setVisible(false);
        final RemoteConfiguration remoteConfiguration = new RemoteConfiguration(filesManager);
        final Timer.Task progressTask = new Timer.Task() {
            @Override
            public void run() {

                // A tick that the timer handed to the render thread before the cancel is dropped,
                // so it cannot show the dialog again or overwrite the result.
                if (!isScheduled())
                    return;
                if (!loaded) {
                    loaded = true;
                    L.d("show!");
                    loadingDialog.show(stage);
                }

                // For example, progress 42 gives the waiting text followed by " 42%", wrapped at
                // 20 characters per line.
                l.setText(TextUtil.wrapText(waitingText + " " + remoteConfiguration.getProgress() + "%", 20));
            }
        };
        Timer.schedule(progressTask, 1, 1);

        // The download blocks, so it runs off the render thread; its result comes back through
        // postRunnable, which runs the UI changes on the render thread.
        new Thread(() -> {
            final ArrayList<String> errors = remoteConfiguration.downloadConfig(gameAnalytics);
            Gdx.app.postRunnable(() -> {
                progressTask.cancel();
                if (remoteConfiguration.reloadNeeded())
                    ClientGS.init(getFileManager());
                // Success hides the dialog, and adverts appear only after more than three runs
                // (counter 4 or higher) on the official market.
                if (errors.isEmpty()) {
                    loadingDialog.hide();
                    if (counter > 3 && ClientGS.MARKET.equals(ClientGS.Market.OFFICIAL))
                        showGamesAdverts();
                } else {
                    // Each error is a text key, translated and wrapped at 20 characters, and all
                    // are joined into the label. pack and show are needed because the dialog may
                    // never have been shown if the download failed within the first second.
                    StringBuilder errorTxt = new StringBuilder();
                    for (String error : errors)
                        errorTxt.append(TextUtil.wrapText(getString(error), 20));
                    l.setText(errorTxt.toString());
                    exitBtnLoading.setVisible(true);
                    loadingDialog.pack();
                    loadingDialog.show(stage);
                }
            });
        }).start();
    }

    @SuppressWarnings("WeakerAccess")
    void reloadSkin() {
        // The static character set must be assigned before the GameSkin is constructed; a
        // skin.json in local storage takes precedence over the bundled one.
        GameSkin.characters = texts.getString("language_characters");
        skin = new GameSkin(Gdx.files.local("skin/skin.json").exists() ?
                Gdx.files.local("skin/skin.json") :
                Gdx.files.internal("skin/skin.json"));
    }

    /**
     * Shows at most one promo per call. The advert list for the current platform, keyed by the
     * lowercased ApplicationType name such as "android" or "ios", is a space-separated sequence of
     * name/URL pairs, and the first name missing from the stored displayed_promo list is chosen.
     * For example, with stored "a" and list "a u1 b u2", promo b is shown and the setting becomes
     * "a b", so b is never offered again.
     */
    private void showGamesAdverts() {
        String displayedGames = filesManager.readSetting("displayed_promo", "");
        List<String> displayedPromoAdverts = Arrays.asList(displayedGames.split(" "));
        final String advertList = ClientGS.settings.GAMES_ADVERT.get(Gdx.app.getType().name().toLowerCase(Locale.ENGLISH));
        if (advertList != null) {
            String[] advertConfs = advertList.split(" ");
            // entries come in pairs: promo name followed by its URL
            for (int i = 0; i < advertConfs.length; i += 2) {
                String advertPromo = advertConfs[i];
                if (!displayedPromoAdverts.contains(advertPromo)) {
                    displayedGames += " " + advertPromo;
                    // The promo is recorded before its dialog appears, so it counts as seen even
                    // if the user never interacts with it.
                    filesManager.saveSetting("displayed_promo", displayedGames);

                    final Dialog advertDialog = new Dialog("", skin);
                    final ImageButton btnClose = new ImageButton(skin);
                    advertDialog.getContentTable().add(btnClose).align(Align.right).maxWidth(340);
                    advertDialog.getContentTable().row();

                    String text = getString("check_other_game");
                    // Landscape wraps the text at 70 characters and portrait at 25.
                    text = TextUtil.wrapText(text, Gdx.graphics.getWidth() > Gdx.graphics.getHeight() ? 70 : 25);
                    Label l = new Label(text, skin);
                    l.setFontScale(GS.isMMORTS() ? 0.7f : 1);
                    advertDialog.text(l);

                    advertDialog.getContentTable().row();
                    boolean loadVertical = Gdx.graphics.getWidth() < Gdx.graphics.getHeight();
                    // The image follows the current orientation: promo "x" in portrait loads
                    // "x_promo_v.jpg", and in landscape "x_promo.jpg", preferring a local copy.
                    String advertImgName = advertPromo + "_promo" + (loadVertical ? "_v" : "") + ".jpg";
                    Texture tex = new Texture(
                            Gdx.files.local(advertImgName).exists() ?
                                    Gdx.files.local(advertImgName) :
                                    Gdx.files.internal(advertImgName));
                    TextureRegion textureRegion = new TextureRegion(tex);
                    final TextureRegionDrawable trd = new TextureRegionDrawable(textureRegion);
                    final Button advertBtn = new Button(trd);
                    advertDialog.getContentTable().add(advertBtn);

                    advertDialog.pack();

                    advertDialog.show(stage);

                    // The URL is the element that follows the promo name in its pair.
                    String url = advertConfs[i + 1];

                    // the dialog fades out as hide() does, then the promo texture is freed
                    final Runnable hideAdvert = () -> advertDialog.hide(Actions.sequence(Actions.fadeOut(0.4f, Interpolation.fade), Actions.run(tex::dispose)));
                    btnClose.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            hideAdvert.run();
                        }
                    });
                    advertBtn.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // Both tapping the image and closing go through hideAdvert, so the
                            // texture is disposed in either case.
                            Gdx.net.openURI(url);
                            hideAdvert.run();
                        }
                    });
                    // Ends the search so only one unseen promo is shown.
                    break;
                }
            }
        }
    }

    SystemFunctions getSystemFunctions() {
        return systemFunctions;
    }

    @Override
    public void render() {
        super.render();
        texts.render();
        // The shared stage is cleared to black and drawn only for non-game screens. The delta is
        // capped at 1/30 s, so a 0.5 s stall advances animations by only about 0.033 s.
        if (!(getScreen() instanceof GameScreen)) {
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
            // Stage.draw does not set the GL viewport, and texts.resize leaves the toasts' one set.
            stage.getViewport().apply();
            stage.draw();
        }
    }

    @Override
    public void dispose() {
        // Removing the input processor first stops events from reaching the stage and screen while
        // they are being disposed.
        Gdx.input.setInputProcessor(null);
        super.dispose();
        L.d("GAME END");
        gameAnalytics.closeSession();

        stage.dispose();
        skin.dispose();
        // The atlases are created lazily and may never have been loaded.
        if (hudAtlas != null) {
            hudAtlas.dispose();
            hudAtlas = null;
        }

        if (objectsAtlas != null) {
            objectsAtlas.dispose();
            objectsAtlas = null;
        }
        texts.dispose();
        effectsManager.dispose();

        // A null purchase manager is accepted by the constructor, so it is checked here.
        if (purchaseManager != null)
            purchaseManager.dispose();
    }

    public Skin getSkin() {
        return skin;
    }

    @SuppressWarnings("WeakerAccess")
    public String getString(String key) {
        return texts.getString(key);
    }

    @SuppressWarnings("WeakerAccess")
    PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    FilesManager getFileManager() {
        return filesManager;
    }

    /**
     * An IllegalStateException from the analytics setup is logged and swallowed, so startup goes
     * on without analytics.
     */
    private void initGameAnalytics() {
        try {
            gameAnalytics.setGameBuildNumber(ClientGS.VERSION);
            gameAnalytics.setPrefs(Gdx.app.getPreferences(ClientGS.settings.GAME_PACKAGE));
            gameAnalytics.setGameKey(ClientGS.settings.ANALYTICS_KEY);
            gameAnalytics.setGameSecretKey(ClientGS.settings.ANALYTICS_SKEY);
            gameAnalytics.startSession();
            gameAnalytics.flushQueueImmediately();
        } catch (IllegalStateException e) {
            L.error("analytics initialization", e);
        }
    }

    GdxTextsManager getNotificationManager() {
        return texts;
    }

    @Override
    public void resize(int width, int height) {
        // The current screen must implement CustomSizeScreen, or the cast throws
        // ClassCastException. oriChanged is computed before vertical is updated below.
        CustomSizeScreen cs = (CustomSizeScreen) getScreen();
        final boolean oriChanged = vertical != cs.isVertical();
        if (!(screen instanceof GameScreen) && GS.isMMORTS()) {
            if (width < height)
                viewSize = new V2d(610, 1024);
            else
                viewSize = new V2d(1228.8, 600);
        }
        UIHelper.init(filesManager, new V2d(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()),
                systemFunctions != null ? systemFunctions.getSafeInsets() : null);
        L.d("RESIZE");

        // The base size is scaled by the screen's ratio for the current orientation. For example,
        // with GS.isMMORTS() true, a landscape 1228.8x600 base and a ratio of 1.5 give a
        // 1843.2x900 world.
        if (width > height)
            stage.getViewport().setWorldSize(
                    viewSize.getX() * cs.getHorizontalResizeRatio(),
                    viewSize.getY() * cs.getHorizontalResizeRatio());
        else
            stage.getViewport().setWorldSize(
                    viewSize.getX() * cs.getVerticalResizeRatio(),
                    viewSize.getY() * cs.getVerticalResizeRatio());
        super.resize(width, height);
        // The viewport is updated after the world size is set, with the camera centred, so the new
        // size takes effect for this frame.
        stage.getViewport().update(width, height, true);
        // Done after the stage update: the stage's viewport is applied again in render before it
        // draws.
        texts.resize();

        vertical = cs.isVertical();
        if (!(screen instanceof GameScreen) && GS.isMMORTS() && oriChanged) {
            // Hiding and re-showing the screen rebuilds its layout for the new orientation, but
            // only for non-game screens when GS.isMMORTS() is true.
            cs.hide();
            cs.show();
        }
    }

    Stage getStage() {
        return stage;
    }

    @Override
    public void setScreen(Screen screen) {
        // The outgoing screen is paused first; Game.setScreen then hides it and shows the new one.
        Screen currentScreen = getScreen();
        if (currentScreen != null)
            currentScreen.pause();
        L.d("SET SCREEN");
        // Clearing the stage drops the old screen's actors, and resetting the root alpha undoes
        // any fade-out it left behind.
        stage.clear();
        stage.getRoot().getColor().a = 1;
        super.setScreen(screen);
        if (!(screen instanceof GameScreen)) {
            // Non-game screens get a fresh viewport from the current viewSize and a multiplexer
            // that gives the stage first claim on input before keyUp here. For a GameScreen the
            // input processor is left unchanged.
            stage.setViewport(new FillViewport(viewSize.getX(), viewSize.getY()));
            InputMultiplexer input = new InputMultiplexer();
            input.addProcessor(stage);
            input.addProcessor(this);
            Gdx.input.setInputProcessor(input);
            // Game.setScreen resizes only the screen; this call also rescales the stage's world
            // size and handles any change of orientation.
            resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
    }

    @SuppressWarnings("WeakerAccess")
    FastTextureAtlas getHudAtlas() {
        // Loaded on first use with the antialiasing flag from the settings; later calls return the
        // same atlas until dispose.
        if (hudAtlas == null)
            hudAtlas = new FastTextureAtlas("atlases/gui.atlas", ClientGS.settings.ANTIALIASING);
        return hudAtlas;
    }

    @SuppressWarnings("WeakerAccess")
    FastTextureAtlas getObjectsAtlas() {
        if (objectsAtlas == null)
            objectsAtlas = new FastTextureAtlas("atlases/objects.atlas", ClientGS.settings.ANTIALIASING);
        return objectsAtlas;
    }

    @SuppressWarnings("WeakerAccess")
    EffectsManager getEffectsManager() {
        return effectsManager;
    }

    @SuppressWarnings("WeakerAccess")
    GameAnalytics getAnalytics() {
        return gameAnalytics;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Returning false lets the event pass on; only keyUp consumes anything.
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {

        // Acts on key release. ESCAPE behaves like BACK on desktop, and the event is consumed so
        // it goes no further.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            if (getScreen() != null && getScreen() instanceof MainMenuScreen) {
                L.d("exit!");
                Gdx.app.exit();
            } else {
                L.d("main menu!");
                setScreen(new MainMenuScreen(this));
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        // These handlers and the touch and mouse ones below return false, so the stage keeps all
        // pointer and text input.
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {

        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public void pause() {
        // The analytics session is closed on pause and started again in resume, which logs and
        // swallows the same IllegalStateException as startup.
        gameAnalytics.closeSession();
        super.pause();
    }

    @Override
    public void resume() {
        try {
            gameAnalytics.startSession();
        } catch (IllegalStateException e) {
            L.error("analytics initialization", e);
        }
        super.resume();
    }
}
