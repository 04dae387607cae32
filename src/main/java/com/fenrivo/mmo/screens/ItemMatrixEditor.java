package com.fenrivo.mmo.screens;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;

/**
 * Recolours items, opened by the server command "open recolor_item ID...": the items are listed
 * by name, the chosen one's colour matrix (its MATRIX param, else identity) is edited with
 * ColorMatrixEditor's sliders and previewed on its icon. Apply sends "/recolor_item ID MATRIX".
 */
class ItemMatrixEditor implements GdxWindow {

    private final MMOGame game;
    private final Scenario scenario;
    private final Preview preview = new Preview();
    private final Table sliders = new Table();
    private Item item;
    private float[] matrix;

    ItemMatrixEditor(final GameScreen gameScreen, MMOGame game, Scenario scenario, ArrayList<Integer> colors) {
        this.game = game;
        this.scenario = scenario;
        Skin skin = game.getSkin();
        final Dialog dialog = new Dialog("", skin);
        ImageButton closeButton = new ImageButton(skin);
        dialog.getContentTable().add(closeButton).colspan(3).align(Align.right);
        dialog.getContentTable().row();
        Table items = new Table();
        for (int id : colors) {
            final Item listed = scenario.getItemManager().createItemById(id);
            TextButton itemButton = new TextButton(listed.getName().isEmpty() ? String.valueOf(id) : listed.getName(), skin);
            items.add(itemButton).growX();
            items.row();
            itemButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    select(listed);
                }
            });
        }
        TextButton applyButton = new TextButton("Apply", skin);
        dialog.getContentTable().add(items).top();
        dialog.getContentTable().add(preview).size(96).pad(8);
        dialog.getContentTable().add(sliders);
        dialog.getContentTable().row();
        dialog.getContentTable().add(applyButton).colspan(3);
        if (!colors.isEmpty()) {
            select(scenario.getItemManager().createItemById(colors.get(0)));
        }
        dialog.show(game.getStage());

        applyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (item != null) {
                    ItemMatrixEditor.this.scenario.sendPacket(new MMONetwork.PacketChatMsg("/recolor_item "
                            + item.getId() + " " + ColorMatrixEditor.formatMatrix(matrix)));
                }
            }
        });
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                dialog.hide();
                gameScreen.closeWindow();
            }
        });
    }

    private void select(Item item) {
        this.item = item;
        float[] itemMatrix = item.hasParam(CommonItemParam.MATRIX) ? item.getParamValue(CommonItemParam.MATRIX).getMatrix() : null;
        matrix = itemMatrix != null && itemMatrix.length == 20 ? itemMatrix.clone() : ColorMatrixEditor.IDENTITY.clone();
        preview.region = getIcon(item);
        preview.matrix = matrix;
        sliders.clearChildren();
        sliders.add(ColorMatrixEditor.matrixTable(game.getSkin(), matrix, () -> {
        }));
    }

    /**
     * An icon starting with a digit is a frame of "items", any other names the region items/icon.
     */
    private TextureRegion getIcon(Item item) {
        String icon = item.getIcon();
        FastTextureAtlas atlas = game.getHudAtlas();
        if (icon == null || icon.isEmpty()) {
            return null;
        }
        if (Character.isDigit(icon.charAt(0))) {
            Array<FastTextureAtlas.FastAtlasRegion> frames = atlas.findRegions("items");
            int frame = Integer.parseInt(icon);
            return frames != null && frame < frames.size ? frames.get(frame) : null;
        }
        return atlas.findRegion("items/" + icon);
    }

    /**
     * The icon drawn through the colour matrix the way GameScreen draws recoloured sprites.
     */
    private static class Preview extends Widget {
        private final ShaderProgram shader = new ShaderProgram("attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n\nuniform mat4 u_projTrans;\n\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\n\nvoid main() {\n    v_color = a_color;\n    v_texCoords = a_texCoord0;\n    gl_Position = u_projTrans * a_position;\n}",
                "#ifdef GL_ES\n    precision mediump float;\n#endif\n\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\nuniform sampler2D u_texture;\nuniform mat4 colorMatrix;\nuniform vec4 colorOffset;\n\nvoid main() {\n  vec4 c = v_color * texture2D(u_texture, v_texCoords);\n  gl_FragColor = (colorMatrix * c) + colorOffset;\n}");
        private final float[] columns = new float[16];
        private final Matrix4 colorMatrix = new Matrix4();
        private TextureRegion region;
        private float[] matrix;

        @Override
        public void draw(Batch batch, float parentAlpha) {
            if (region == null || matrix == null) {
                return;
            }
            // Matrix4 takes columns; row r of the 4x5 matrix is matrix[r * 5 .. r * 5 + 3]
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    columns[column * 4 + row] = matrix[row * 5 + column];
                }
            }
            colorMatrix.set(columns);
            batch.setShader(shader);
            shader.setUniformMatrix("colorMatrix", colorMatrix);
            shader.setUniformf("colorOffset", matrix[4], matrix[9], matrix[14], matrix[19]);
            batch.draw(region, getX(), getY(), getWidth(), getHeight());
            batch.setShader(null);
        }

        /**
         * The shader goes with the dialog, also when a resize clears the stage.
         */
        @Override
        protected void setStage(Stage stage) {
            if (stage == null && getStage() != null) {
                shader.dispose();
            }
            super.setStage(stage);
        }
    }
}
