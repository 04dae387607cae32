/*
 * Builds the credits page on the shared stage when the screen is shown. A full-screen table holds
 * a header with the title and a back button, then a scroll pane with the text from readCredits. A
 * link button follows only when CREDITS_URL is set. The back button replaces this screen with a
 * new MainMenuScreen. The remaining Screen callbacks do nothing here.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.util.L;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Credits page: the text of the credits.txt asset (a local copy wins, like every asset read
 * through the files manager) in a scroll pane, and a link to CREDITS_URL when it is set.
 */
class CreditsScreen extends CustomSizeScreen {

    private static final String CREDITS_FILE = "credits.txt";
    /**
     * Supplies the skin, stage, localized strings and file manager used in show.
     */
    private final MMOGame game;

    CreditsScreen(MMOGame game) {
        this.game = game;
    }

    @Override
    public void show() {
        final Skin skin = game.getSkin();
        final Table table = new Table(skin);
        table.setBackground(getBackground());
        // Filling the parent makes the table cover the whole stage, so the background drawable
        // fills the view.
        table.setFillParent(true);
        game.getStage().addActor(table);

        ImageButton backButton = new ImageButton(skin);
        Table headerTable = new Table(skin);
        headerTable.add(new Label(game.getString("credits"), skin)).align(Align.left).expandX();
        headerTable.add(backButton).align(Align.right);
        table.add(headerTable).fillX();
        table.row().pad(5, 0, 5, 0);

        Label creditsLabel = new Label(readCredits(), skin);
        creditsLabel.setWrap(true);
        // Wrapping takes its width from the pane cell set below, and long credit lines break
        // inside it.
        creditsLabel.setAlignment(Align.center);
        ScrollPane pane = new ScrollPane(creditsLabel, skin);
        pane.setScrollingDisabled(true, false);
        pane.setFadeScrollBars(false);
        // The size follows the orientation at the time show runs: 500 by 700 in portrait and 700
        // by 450 in landscape.
        table.add(pane).width(isVertical() ? 500 : 700).height(isVertical() ? 700 : 450);

        final String url = ClientGS.settings.CREDITS_URL;
        // Both a null and an empty URL leave the link out.
        if (url != null && !url.isEmpty()) {
            TextButton linkButton = new TextButton(url, skin);
            table.row().pad(5, 0, 5, 0);
            table.add(linkButton).fillX();
            linkButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Gdx.net.openURI(url);
                }
            });
        }

        backButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // A fresh menu screen is created on each press.
                game.setScreen(new MainMenuScreen(game));
            }
        });
    }

    /**
     * The whole credits file, or an empty text when it can't be read.
     */
    private String readCredits() {
        // Try-with-resources closes the reader, and with it the asset stream, on both success and
        // failure.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                game.getFileManager().openAssetsInputStream(CREDITS_FILE), StandardCharsets.UTF_8))) {
            // reader.lines splits on any line ending, so joining with "\n" turns Windows line
            // endings into plain ones, with no trailing newline.
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (Exception e) {
            // Any failure is logged, including a missing file, and the page then shows an empty
            // label.
            L.error("Error loading credits", e);
            return "";
        }
    }

    @Override
    public void render(float delta) {
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
    }
}
