package com.fenrivo.mmo;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * The UI stage shared by all screens and by GameScreen's dialogs.
 */
public class GameStage extends Stage {

    public GameStage(Viewport viewport) {
        super(viewport);
    }
}
