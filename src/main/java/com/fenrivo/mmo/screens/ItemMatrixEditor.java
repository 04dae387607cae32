/*
 * Builds one dialog with three columns: a button per item, a preview of the item's icon, and the
 * slider table. select swaps the item and matrix fields. The same matrix array is handed to both
 * the sliders and the preview, so a slider move shows on the next draw without any callback. Apply
 * sends whatever item and matrix are current. The close button hides the dialog and asks
 * GameScreen to close its window. The first listed id is selected when the dialog opens.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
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

    private final GameScreen gameScreen;
    private final MMOGame game;
    private final Scenario scenario;
    private final Preview preview = new Preview();
    private final Table sliders = new Table();
    private Item item;
    /**
     * This array is replaced on every select and is never the item's own param array.
     */
    private float[] matrix;

    ItemMatrixEditor(final GameScreen gameScreen, MMOGame game, Scenario scenario, ArrayList<Integer> itemIds) {
        this.gameScreen = gameScreen;
        this.game = game;
        this.scenario = scenario;
        Skin skin = game.getSkin();
        final Dialog dialog = new Dialog("", skin);
        ImageButton closeButton = new ImageButton(skin);
        dialog.getContentTable().add(closeButton).colspan(3).align(Align.right);
        dialog.getContentTable().row();
        Table items = new Table();
        for (int id : itemIds) {
            // Each id creates a fresh item, and the button captures that instance.
            final Item listed = scenario.getItemManager().createItemById(id);
            // A nameless item is labelled with its id, for example 42 becomes "42".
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
        // With no ids, item stays null and Apply sends nothing.
        if (!itemIds.isEmpty()) {
            select(scenario.getItemManager().createItemById(itemIds.get(0)));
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
                // The dialog is hidden here because GameScreen is only told to close its window.
                dialog.hide();
                gameScreen.closeWindow();
            }
        });
    }

    private void select(Item item) {
        this.item = item;
        // A missing MATRIX param yields null, and the next line then falls back to identity.
        float[] itemMatrix = item.hasParam(CommonItemParam.MATRIX) ? item.getParamValue(CommonItemParam.MATRIX).getMatrix() : null;
        // Only a 4x5 matrix of 20 values is kept. Cloning it means the sliders change a copy, not
        // the item's stored param.
        matrix = itemMatrix != null && itemMatrix.length == 20 ? itemMatrix.clone() : ColorMatrixEditor.IDENTITY.clone();
        preview.region = getIcon(item);
        preview.matrix = matrix;
        sliders.clearChildren();
        // The callback is empty because the preview reads the shared array on every draw.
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
        // An icon starting with a digit is read as a frame number, for example "12" gives
        // frames.get(12). It gives null when that frame is past the end or is a gap.
        if (Character.isDigit(icon.charAt(0))) {
            Array<FastTextureAtlas.FastAtlasRegion> frames = atlas.findRegions("items");
            int frame = Integer.parseInt(icon);
            return frames != null && frame < frames.size ? frames.get(frame) : null;
        }
        // Any other icon is looked up by name under the "items/" prefix.
        return atlas.findRegion("items/" + icon);
    }

    /**
     * The icon drawn through the colour matrix by GameScreen's own shader.
     */
    private class Preview extends Widget {
        private TextureRegion region;
        private float[] matrix;

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // Nothing is drawn until select has set both fields.
            if (region == null || matrix == null) {
                return;
            }
            // The cast requires the stage's batch to be a SpriteBatch; any other batch type throws
            // ClassCastException.
            gameScreen.applyShader(matrix, (SpriteBatch) batch);
            batch.draw(region, getX(), getY(), getWidth(), getHeight());
            // The default shader is restored so actors drawn after the preview are not tinted.
            batch.setShader(null);
        }
    }
}
