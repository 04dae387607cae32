package com.fenrivo.mmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Texts of the language saved in the "language" setting, and toasts.
 * <p>
 * Texts are read from "texts/&lt;language code&gt;.txt" (UTF-8, through the FilesManager, so a
 * downloaded copy wins): one "key=value" per line, everything after the first '=' is the value,
 * "\n" in a value is a line break, blank lines and lines starting with '#' are skipped. English
 * ("texts/en.txt") is read first, so a key missing from the language falls back to English and
 * a key missing from both to the key itself.
 */
public class GdxTextsManager implements NotificationsManager {
    static final String DEFAULT_LANGUAGE = "en";
    private static final float SHORT_TIME = 2f;
    private static final float LONG_TIME = 3.5f;

    private final FilesManager filesManager;
    private final HashMap<String, String> texts = new HashMap<>();
    private Skin skin;
    private Stage toastStage;
    private Actor toast;

    public GdxTextsManager(FilesManager filesManager) {
        this.filesManager = filesManager;
        loadTexts();
    }

    public void loadTexts() {
        texts.clear();
        String language = filesManager.readSetting(ClientGS.PREFERENCE_LANGUAGE, "");
        read(DEFAULT_LANGUAGE);
        if (!language.isEmpty() && !language.equals(DEFAULT_LANGUAGE))
            read(language);
    }

    private void read(String language) {
        String path = "texts/" + language + ".txt";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(filesManager.openAssetsInputStream(path), StandardCharsets.UTF_8));
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first && line.startsWith("\uFEFF"))
                    line = line.substring(1);
                first = false;
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0)
                    continue;
                texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).replace("\\n", "\n"));
            }
        } catch (IOException e) {
            L.error("Error loading texts " + path, e);
        } finally {
            IOUtil.closeQuietly(reader);
        }
    }

    @Override
    public String getString(String key) {
        String text = texts.get(key);
        return text != null ? text : key;
    }

    /**
     * Toasts use the skin's label and default dialog background. Called again after the skin
     * changes.
     */
    public void initToasts(Skin skin) {
        this.skin = skin;
        if (toastStage == null)
            toastStage = new Stage(new ExtendViewport(640, 640));
    }

    /**
     * Shows a toast on this manager's own stage, drawn by render() over the game screen.
     */
    @Override
    public void showNotification(String text, int time) {
        show(toastStage, getString(text), time == ClientGS.NOTIFICATION_LONG_TIME ? LONG_TIME : SHORT_TIME);
    }

    /**
     * Shows a toast with the text of the key on the given stage.
     */
    public void showNotification(Stage stage, String key) {
        show(stage, getString(key), LONG_TIME);
    }

    private void show(Stage stage, String text, float seconds) {
        // one toast at a time: a new one replaces the last
        if (toast != null)
            toast.remove();
        Label label = new Label(text, skin);
        label.setWrap(true);
        label.setAlignment(Align.center);
        float width = Math.min(new GlyphLayout(label.getStyle().font, text).width, stage.getWidth() * 0.8f);
        Table table = new Table();
        table.setBackground(skin.get(Window.WindowStyle.class).background);
        table.add(label).width(width).pad(10);
        table.pack();
        table.setPosition((stage.getWidth() - table.getWidth()) / 2, stage.getHeight() * 0.15f);
        table.getColor().a = 0;
        table.addAction(Actions.sequence(Actions.fadeIn(0.2f), Actions.delay(seconds), Actions.fadeOut(0.3f), Actions.removeActor()));
        table.setTouchable(Touchable.disabled);
        stage.addActor(table);
        toast = table;
    }

    public void render() {
        if (toastStage != null && toastStage.getActors().notEmpty()) {
            toastStage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
            toastStage.draw();
        }
    }

    public void resize() {
        if (toastStage != null)
            toastStage.getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
    }

    public void dispose() {
        if (toastStage != null)
            toastStage.dispose();
    }
}
