/*
 * Shows chat lines in a window placed at the bottom-left of the stage. Each addMessage call
 * rebuilds the whole table of labels from lineLabels and then scrolls to the bottom. The close
 * button and close() both detach the window from the stage. The labels stay in memory after that.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

/**
 * Chat log window on the shared stage. Lines are appended at the bottom and the oldest are dropped
 * past MAX_LINES.
 */
class ChatWindow {

    /**
     * The cap on kept labels; when the 101st message arrives, index 0 is dropped first, so the
     * count stays at 100.
     */
    private static final int MAX_LINES = 100;
    private final Skin skin;
    private final Window window;
    private final Table lines = new Table();
    /**
     * Holds the messages in order; the lines table is only ever rebuilt from this list.
     */
    private final Array<Label> lineLabels = new Array<>();
    private final ScrollPane pane;

    ChatWindow(Stage stage, Skin skin) {
        this.skin = skin;
        window = new Window("", skin);
        ImageButton closeButton = new ImageButton(skin);
        window.add(closeButton).align(Align.right);
        window.row();
        lines.align(Align.bottomLeft);
        pane = new ScrollPane(lines, skin);
        // Only vertical scrolling is allowed, so wrapped lines grow downward instead of widening
        // the pane.
        pane.setScrollingDisabled(true, false);
        pane.setFadeScrollBars(false);
        window.add(pane).width(400).height(250);
        window.pack();
        window.setPosition(0, 0);
        stage.addActor(window);
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                close();
            }
        });
    }

    void addMessage(String message) {
        if (lineLabels.size >= MAX_LINES) {
            lineLabels.removeIndex(0);
        }
        Label line = new Label(message, skin);
        line.setWrap(true);
        lineLabels.add(line);
        // The table is cleared and refilled on every message, so each call re-adds up to 100
        // labels.
        lines.clearChildren();
        for (Label label : lineLabels) {
            // The fixed width of 380 is what lets a wrapped Label work out its height, and it
            // leaves room for the scroll bar in the 400-wide pane.
            lines.add(label).width(380).align(Align.left);
            lines.row();
        }
        // The layout must run first so the maximum scroll includes the new line; otherwise
        // scrolling to 1 stops at the old bottom.
        pane.layout();
        pane.setScrollPercentY(1);
    }

    void close() {
        window.remove();
    }
}
