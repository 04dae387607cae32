package com.fenrivo.mmo.screens;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.common.network.MMONetwork;

/**
 * Recolours the hero, opened by the server command "open colors". The 4x5 colour matrix (rows
 * R, G, B, A; the fifth column is the offset, 0 to 1) is edited with one slider per value and
 * previewed on the hero. OK sends "/colors MATRIX" in TextUtil.parseMatrix's form; Cancel puts
 * the hero's own colours back.
 */
class ColorMatrixEditor implements GdxWindow {

    static final float[] IDENTITY = {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
    private static final String[] ROWS = {"R", "G", "B", "A"};

    ColorMatrixEditor(final GameScreen gameScreen, MMOGame game, final Scenario scenario) {
        final float[] matrix = IDENTITY.clone();
        final Unit hero = scenario.getHero();
        Dialog dialog = new Dialog("", game.getSkin()) {
            @Override
            protected void result(Object object) {
                if (object.equals(true)) {
                    scenario.sendPacket(new MMONetwork.PacketChatMsg("/colors " + formatMatrix(matrix)));
                } else if (hero != null) {
                    hero.setColorMatrix(null);
                }
                gameScreen.closeWindow();
            }
        };
        dialog.getContentTable().add(matrixTable(game.getSkin(), matrix, () -> {
            if (hero != null) {
                hero.setColorMatrix(matrix.clone());
            }
        }));
        dialog.button("OK", true);
        dialog.button("Cancel", false);
        dialog.show(game.getStage());
    }

    /**
     * One slider per matrix value, changing the array in place and running onChange after each
     * move. Factors go from -2 to 2, offsets from -1 to 1.
     */
    static Table matrixTable(Skin skin, final float[] matrix, final Runnable onChange) {
        Table table = new Table(skin);
        for (int i = 0; i < matrix.length; i++) {
            if (i % 5 == 0) {
                table.row();
                table.add(ROWS[i / 5]).padRight(4);
            }
            final int index = i;
            boolean offset = i % 5 == 4;
            final Slider slider = new Slider(offset ? -1 : -2, offset ? 1 : 2, 0.01f, false, skin);
            slider.setValue(matrix[i]);
            final Label value = new Label(String.valueOf(matrix[i]), skin);
            table.add(slider).width(90).pad(2);
            table.add(value).width(40);
            slider.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    matrix[index] = Math.round(slider.getValue() * 100) / 100f;
                    value.setText(String.valueOf(matrix[index]));
                    onChange.run();
                }
            });
        }
        return table;
    }

    /**
     * The comma-separated form TextUtil.parseMatrix reads.
     */
    static String formatMatrix(float[] matrix) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < matrix.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(matrix[i]);
        }
        return builder.toString();
    }
}
