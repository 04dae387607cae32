/*
 * Keeps the editor's state in editMode, which is None while the editor is closed and gates click,
 * showEntity and disableEditMode, and in selected, the world pixel position that erasing, placing
 * and the Place button act on. openEditMode builds the toolbar only on the first opening, then
 * calls setEditMode, which clears the selection, tells Scenario and rebuilds the palette. Each
 * category button in the palette refills the entries table when pressed. Tile edits go through
 * selectedBigTile and tileInBigTile to a new tile list, which updateTiles writes into
 * TiledBackground before sending it. The parameter and translation dialogs send their packet only
 * when OK is pressed.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.RegisterUnitDrawable;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.EditMode;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Moderator map editor, opened by the server's PacketEditMode. A toolbar on the shared stage
 * switches between Tiles and Units, toggles the grid and leaves the editor (Scenario.setEditMode
 * then tells the server with an empty PacketEditMode).
 * Tiles: a palette of the tiles_back regions; a frame dragged onto the map is previewed by
 * GameScreen.dragTile and dropped on the tile under the pointer, a long press erases the tiles
 * there. Changes are applied to the map at once and sent as PacketUpdateTails/PacketUpdateGround.
 * Units: a palette of the types from PacketEditMode; a tap on the map selects a tile (Scenario
 * sends "/inspect tile"), "Place" sends "/place TYPE TILE". The server's PacketEditEntity opens an
 * editor of the entity's parameter, sent back in the same packet.
 */
class BuiltInMapEditor implements GdxWindow {

    /**
     * Side in pixels of each palette cell; entries wrap after 8 cells, and the entries pane shows
     * 8 by 4 cells, 384 by 192 pixels.
     */
    private static final int PALETTE_CELL = 48;
    /**
     * The T button cycles an index through these seven values, and each new tile takes the current
     * one; the order of the values is the order the button shows them in.
     */
    private static final byte[] TRANSFORMATIONS = {0, 1, 2, 3, 4, 5, -1};

    private final GameScreen gameScreen;
    private final MMOGame game;
    private final ArrayList<FastTextureAtlas> tilesBackAtlases;
    private final Scenario scenario;
    /**
     * None means the editor is closed; openEditMode builds the toolbar only from that state, and
     * disableEditMode returns at once while in it.
     */
    private EditMode editMode = EditMode.None;
    private TiledBackground tiledBackground;
    private boolean showGrid;
    /**
     * Category name to the type ids listed in the units palette; openEditMode replaces null with
     * an empty map, so this map is never null.
     */
    private HashMap<String, ArrayList<Integer>> unitTypes = new HashMap<>();
    /**
     * World pixel position of the last tap or of the tile under a dragged frame.
     */
    private V2d selected;
    /**
     * Not reset by disableEditMode or by a palette rebuild, so the chosen transformation carries
     * over into the next session.
     */
    private int transformationIndex;
    /**
     * -1 means no unit type has been chosen, and the Place button then does nothing; it is set by
     * a units palette entry and reset on leaving the editor.
     */
    private int selectedUnitType = -1;
    /**
     * Created once per session by buildToolbar and removed by disableEditMode, while the palette
     * is replaced on every mode switch.
     */
    private Window toolbar;
    private Window palette;
    /**
     * Created in buildToolbar; units entries and showEntity write to it, so both may only be used
     * after openEditMode has run.
     */
    private Label infoLabel;

    BuiltInMapEditor(GameScreen gameScreen, MMOGame game, ArrayList<FastTextureAtlas> tilesBackAtlases,
                     Scenario scenario, TextureRegion markup, FastTextureAtlas objectsAtlas,
                     BitmapFont labelFont) {
        this.gameScreen = gameScreen;
        this.game = game;
        this.tilesBackAtlases = tilesBackAtlases;
        this.scenario = scenario;
    }

    EditMode getEditMode() {
        return editMode;
    }

    boolean isShowGrid() {
        return showGrid;
    }

    void setTiledBackground(TiledBackground tiledBackground) {
        this.tiledBackground = tiledBackground;
    }

    /**
     * Remembers the tapped or dragged-over world position; outside the editor taps mean nothing
     * here.
     */
    void click(V2d worldPos, int button) {
        if (editMode != EditMode.None) {
            // Stores a copy, so the selection does not share the caller's mutable vector.
            selected = new V2d(worldPos);
        }
    }

    void openEditMode(HashMap<String, ArrayList<Integer>> unitTypes) {
        // The map is taken even when the editor is already open, and the setEditMode call below
        // rebuilds the palette with it.
        this.unitTypes = unitTypes != null ? unitTypes : new HashMap<>();
        // A second open while already open keeps the existing toolbar and only switches back to
        // Tiles.
        if (editMode == EditMode.None) {
            buildToolbar();
        }
        setEditMode(EditMode.Tiles);
    }

    /**
     * Leaves the editor: GameScreen calls it on every resize, so it does nothing outside it.
     */
    void disableEditMode() {
        if (editMode == EditMode.None) {
            return;
        }
        // The mode is set to None before anything else, so calls made during the teardown see the
        // editor as closed.
        editMode = EditMode.None;
        selected = null;
        selectedUnitType = -1;
        // Passes -1, -1 as the position, as dragStop does, for a drag preview that may still be
        // shown.
        gameScreen.dragTile(0, 0, -1, -1, 0);
        if (toolbar != null) {
            toolbar.remove();
        }
        if (palette != null) {
            palette.remove();
        }
        // Only when the grid was on is a redraw requested, so the background is drawn again
        // without it.
        if (showGrid && tiledBackground != null) {
            tiledBackground.setRefresh(true);
        }
        showGrid = false;
        scenario.setEditMode(EditMode.None);
        gameScreen.disableEditMode();
    }

    /**
     * Removes every tile on the selected tile position.
     */
    void eraseTile() {
        BigTile bigTile = selectedBigTile();
        // Erasing works only in Tiles mode and with a selection inside the map.
        if (editMode != EditMode.Tiles || bigTile == null) {
            return;
        }
        // The position is converted to tile units inside its big tile, the key that withoutTile
        // matches on.
        V2d tilePos = tileInBigTile(selected, bigTile.getPosition(), ClientGS.settings.TILE_SIZE);
        updateTiles(bigTile, withoutTile(bigTile.getTiles(), tilePos));
    }

    /**
     * Edits the parameter of the entity the server chose (uniqueId -1: none yet at the
     * inspected tile); size is the entity's size in tiles, which the selection field takes.
     */
    void editParameter(final int uniqueId, final V2d size, String param) {
        // The size arrives in tiles and is passed on in pixels: (2, 1) with a TILE_SIZE of 32
        // becomes (64, 32).
        if (size != null) {
            scenario.setEditModeSize(V2d.mul(size, ClientGS.settings.TILE_SIZE));
        }
        final TextField field = new TextField(param != null ? param : "", game.getSkin());
        Dialog dialog = new Dialog("", game.getSkin()) {
            @Override
            protected void result(Object object) {
                // The buttons below give true for OK and false for Cancel, so only OK sends
                // anything.
                if (object.equals(true)) {
                    // The reply carries the size as received in tiles, not the pixel value given
                    // to Scenario.
                    scenario.sendPacket(new MMONetwork.PacketEditEntity(uniqueId, size, field.getText()));
                }
            }
        };
        // The id is shown as a heading, and -1 appears as "#-1".
        dialog.getContentTable().add(new Label("#" + uniqueId, game.getSkin())).align(Align.left);
        dialog.getContentTable().row();
        dialog.getContentTable().add(field).minWidth(400);
        dialog.button("OK", true);
        dialog.button("Cancel", false);
        dialog.show(game.getStage());
    }

    /**
     * Edits the texts of an item (type 0) or an entity (type 1) with the given id; the result goes
     * back as PacketTranslate.
     */
    void translateItem(final int type, final int id, String name, String description) {
        final TextField nameField = new TextField(name != null ? name : "", game.getSkin());
        final TextField descriptionField = new TextField(description != null ? description : "", game.getSkin());
        Dialog dialog = new Dialog("", game.getSkin()) {
            @Override
            protected void result(Object object) {
                if (object.equals(true)) {
                    // Both fields are sent as typed, so a field left empty goes back as an empty
                    // string.
                    scenario.sendPacket(new MMONetwork.PacketTranslate(type, id, nameField.getText(), descriptionField.getText()));
                }
            }
        };
        dialog.getContentTable().add(new Label("#" + id, game.getSkin())).align(Align.left);
        dialog.getContentTable().row();
        dialog.getContentTable().add(nameField).minWidth(400);
        dialog.getContentTable().row();
        dialog.getContentTable().add(descriptionField).minWidth(400);
        dialog.button("OK", true);
        dialog.button("Cancel", false);
        dialog.show(game.getStage());
    }

    /**
     * In the editor the entity info (asked for by the units palette) goes to the toolbar, because
     * the game's popup layers are not drawn there.
     */
    boolean showEntity(int entityType, String entitySpec, String entityName) {
        // Returning false leaves the entity info to the caller while the editor is closed.
        if (editMode == EditMode.None) {
            return false;
        }
        // Math.abs shows the type number without a sign, whichever sign entityType arrives with.
        infoLabel.setText(Math.abs(entityType) + " " + entitySpec + (entityName != null ? "\n" + entityName : ""));
        return true;
    }

    private void setEditMode(EditMode mode) {
        editMode = mode;
        // Clearing the selection on every switch keeps a position picked in one mode from being
        // used in the other.
        selected = null;
        // Scenario is told before the palette is built, the same order for every switch.
        scenario.setEditMode(mode);
        buildPalette();
    }

    private void buildToolbar() {
        final Skin skin = game.getSkin();
        toolbar = new Window("", skin);
        TextButton tilesButton = new TextButton("Tiles", skin);
        TextButton unitsButton = new TextButton("Units", skin);
        final CheckBox gridCheckbox = new CheckBox("Grid", skin);
        final TextButton transformationButton = new TextButton("T0", skin);
        TextButton eraseButton = new TextButton("Erase", skin);
        TextButton placeButton = new TextButton("Place", skin);
        ImageButton closeButton = new ImageButton(skin);
        infoLabel = new Label("", skin);
        toolbar.add(tilesButton).pad(2);
        toolbar.add(unitsButton).pad(2);
        toolbar.add(gridCheckbox).pad(2);
        toolbar.add(transformationButton).pad(2);
        toolbar.add(eraseButton).pad(2);
        toolbar.add(placeButton).pad(2);
        toolbar.add(closeButton).pad(2);
        toolbar.row();
        // Spans all seven controls in the row above.
        toolbar.add(infoLabel).colspan(7).align(Align.left);
        toolbar.pack();
        Stage stage = game.getStage();
        // Scene2d's y axis points up, so this places the toolbar at the top-left corner of the
        // stage.
        toolbar.setPosition(0, stage.getHeight() - toolbar.getHeight());
        stage.addActor(toolbar);

        tilesButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setEditMode(EditMode.Tiles);
            }
        });
        unitsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setEditMode(EditMode.Units);
            }
        });
        gridCheckbox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                showGrid = gridCheckbox.isChecked();
                if (tiledBackground != null) {
                    tiledBackground.setRefresh(true);
                }
            }
        });
        transformationButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Each press moves to the next value and wraps around: after six presses the index
                // is 6 and the label reads "T-1", and the seventh press shows "T0" again.
                transformationIndex = (transformationIndex + 1) % TRANSFORMATIONS.length;
                transformationButton.setText("T" + TRANSFORMATIONS[transformationIndex]);
            }
        });
        eraseButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The same checks as a long press apply: Tiles mode and a selection inside the
                // map.
                eraseTile();
            }
        });
        placeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Place needs Units mode, a chosen type and a tapped position.
                if (editMode == EditMode.Units && selectedUnitType != -1 && selected != null) {
                    // The pixel position becomes tile units, and V2d's toString writes it as
                    // "x.y": selected (100, 70) with a TILE_SIZE of 32 and type 7 sends "/place 7
                    // 3.2".
                    V2d tilePos = V2d.div(selected, ClientGS.settings.TILE_SIZE);
                    scenario.sendPacket(new MMONetwork.PacketChatMsg("/place " + selectedUnitType + " " + tilePos));
                }
            }
        });
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Leaves through the same path as a resize, which also tells Scenario and
                // GameScreen.
                disableEditMode();
            }
        });
    }

    /**
     * The palette: category buttons on the left, the chosen category's entries on the right.
     */
    private void buildPalette() {
        // The old palette is taken off the stage first, so only one palette is ever shown.
        if (palette != null) {
            palette.remove();
        }
        Skin skin = game.getSkin();
        palette = new Window("", skin);
        Table categories = new Table();
        final Table entries = new Table();
        // Any mode other than Tiles gets the unit palette.
        if (editMode == EditMode.Tiles) {
            addTileCategories(categories, entries);
        } else {
            addUnitCategories(categories, entries);
        }
        ScrollPane categoriesPane = new ScrollPane(categories, skin);
        // Categories scroll only vertically.
        categoriesPane.setScrollingDisabled(true, false);
        ScrollPane entriesPane = new ScrollPane(entries, skin);
        entriesPane.setFadeScrollBars(false);
        // a flick would take the touch from the frame being dragged out
        entriesPane.setFlickScroll(false);
        // The categories pane is a fixed 140 pixels wide, and both panes are four cells high.
        palette.add(categoriesPane).width(140).height(4 * PALETTE_CELL);
        palette.add(entriesPane).width(8 * PALETTE_CELL).height(4 * PALETTE_CELL);
        palette.pack();
        Stage stage = game.getStage();
        // Anchored at the bottom-right corner of the stage.
        palette.setPosition(stage.getWidth() - palette.getWidth(), 0);
        stage.addActor(palette);
    }

    private void addTileCategories(Table categories, final Table entries) {
        final TreeSet<Integer> grounds = new TreeSet<>();
        TreeMap<Integer, FastTextureAtlas> terrains = new TreeMap<>();
        for (FastTextureAtlas atlas : tilesBackAtlases) {
            for (String name : atlas.getRegions()) {
                if (name.startsWith("grounds/")) {
                    // Region names are either "grounds/N" or a plain terrain number;
                    // Integer.parseInt throws NumberFormatException for any other name.
                    grounds.add(Integer.parseInt(name.substring("grounds/".length())));
                } else {
                    // putIfAbsent lets the first atlas that has a terrain number supply all of
                    // that terrain's frames.
                    terrains.putIfAbsent(Integer.parseInt(name), atlas);
                }
            }
        }
        // TreeSet and TreeMap keep the grounds and terrain buttons in ascending numeric order;
        // each button clears the entries and refills them when pressed.
        addCategory(categories, "grounds", () -> {
            entries.clearChildren();
            for (int ground : grounds) {
                addTileEntry(entries, findGround(ground), -1, ground);
            }
        });
        for (final int terrain : terrains.keySet()) {
            final FastTextureAtlas atlas = terrains.get(terrain);
            addCategory(categories, String.valueOf(terrain), () -> {
                entries.clearChildren();
                // The frames are read in list order, and each index is used as the subtype, so a
                // null frame leaves its subtype out of the palette.
                Array<FastTextureAtlas.FastAtlasRegion> frames = atlas.findRegions(String.valueOf(terrain));
                for (int subtype = 0; subtype < frames.size; subtype++) {
                    if (frames.get(subtype) != null) {
                        addTileEntry(entries, frames.get(subtype), terrain, subtype);
                    }
                }
            });
        }
    }

    /**
     * Returns the first atlas's region with that name, or null, which addTileEntry skips.
     */
    private FastTextureAtlas.FastAtlasRegion findGround(int ground) {
        for (FastTextureAtlas atlas : tilesBackAtlases) {
            FastTextureAtlas.FastAtlasRegion region = atlas.findRegion("grounds/" + ground);
            if (region != null) {
                return region;
            }
        }
        return null;
    }

    /**
     * A draggable frame. type -1 is a ground (value = its index), otherwise type is the terrain
     * and value the subtype, the way GameScreen.dragTile takes them.
     */
    private void addTileEntry(Table entries, FastTextureAtlas.FastAtlasRegion region, final int type, final int value) {
        if (region == null) {
            return;
        }
        Image image = new Image(region);
        entries.add(image).size(PALETTE_CELL).pad(1);
        // The cell count includes the image just added, so a new row starts after every eighth
        // cell.
        if (entries.getCells().size % 8 == 0) {
            entries.row();
        }
        image.addListener(new DragListener() {
            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                // Stage coordinates are passed on every move, cast to int pixels.
                gameScreen.dragTile(type, value, (int) event.getStageX(), (int) event.getStageY(), tileSizeOf(type));
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                // The preview is given -1, -1 before the drop is handled.
                gameScreen.dragTile(type, value, -1, -1, tileSizeOf(type));
                // dropped on the editor's own windows: nothing to place
                if (game.getStage().hit(event.getStageX(), event.getStageY(), true) == null) {
                    // Placement uses the current selection, not the drop point's coordinates.
                    if (type == -1) {
                        placeGround(value);
                    } else {
                        placeTile(type, value);
                    }
                }
            }
        });
    }

    private int tileSizeOf(int type) {
        // A ground frame covers a whole big tile and a terrain frame one tile; for a ground,
        // tiledBackground must already be set.
        return type == -1 ? tiledBackground.getBigTilePixelsSize() : ClientGS.settings.TILE_SIZE;
    }

    private void addUnitCategories(Table categories, final Table entries) {
        // A TreeSet copy lists the categories in alphabetical order.
        for (final String category : new TreeSet<>(unitTypes.keySet())) {
            addCategory(categories, category, () -> {
                entries.clearChildren();
                for (final int type : unitTypes.get(category)) {
                    Actor entry;
                    // A texture is looked up only for types that Scenario knows; other types get a
                    // text button with their number.
                    TextureInfo texture = scenario.getEntity(type) != null ? scenario.getTexture(type) : null;
                    if (texture != null) {
                        Drawable drawable = new RegisterUnitDrawable(texture);
                        drawable.setMinWidth(PALETTE_CELL);
                        drawable.setMinHeight(PALETTE_CELL);
                        entry = new ImageButton(drawable);
                    } else {
                        entry = new TextButton(String.valueOf(type), game.getSkin());
                    }
                    entries.add(entry).size(PALETTE_CELL).pad(1);
                    if (entries.getCells().size % 8 == 0) {
                        entries.row();
                    }
                    entry.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            selectedUnitType = type;
                            // The label first shows the bare type number, which showEntity
                            // replaces when the info arrives.
                            infoLabel.setText(String.valueOf(type));
                            // a negative id asks for the type, as the pet skin window does
                            scenario.sendPacket(new MMONetwork.PacketGetInfoV2(-type));
                        }
                    });
                }
            });
        }
    }

    private void addCategory(Table categories, String name, final Runnable onChoose) {
        TextButton button = new TextButton(name, game.getSkin());
        // growX makes each button fill the column's width.
        categories.add(button).growX();
        categories.row();
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                onChoose.run();
            }
        });
    }

    private void placeTile(int terrain, int subtype) {
        BigTile bigTile = selectedBigTile();
        if (bigTile == null) {
            return;
        }
        V2d tilePos = tileInBigTile(selected, bigTile.getPosition(), ClientGS.settings.TILE_SIZE);
        // Any tile already at the position is removed first, so placing replaces it rather than
        // stacking on it.
        ArrayList<Tile> tiles = withoutTile(bigTile.getTiles(), tilePos);
        // The terrain is narrowed to a byte, and the transformation is taken from the T button's
        // current value.
        tiles.add(new Tile(tilePos, (byte) terrain, subtype, TRANSFORMATIONS[transformationIndex]));
        updateTiles(bigTile, tiles);
    }

    private void placeGround(int ground) {
        BigTile bigTile = selectedBigTile();
        if (bigTile == null) {
            return;
        }
        // The ground is narrowed to a byte both for the local update and for the packet.
        tiledBackground.updateBigTile(bigTile.getPosition(), (byte) ground);
        scenario.sendPacket(new MMONetwork.PacketUpdateGround(bigTile.getPosition(), (byte) ground));
    }

    private void updateTiles(BigTile bigTile, ArrayList<Tile> tiles) {
        // The local map is updated before sending, so the change shows without waiting for the
        // server.
        tiledBackground.updateBigTile(bigTile.getPosition(), tiles);
        scenario.sendPacket(new MMONetwork.PacketUpdateTails(bigTile.getPosition(), tiles));
    }

    /**
     * The big tile under the selected position, or null without a selection or outside the map.
     */
    private BigTile selectedBigTile() {
        // Negative positions are rejected here because integer division truncates towards zero: x
        // = -10 with a size of 512 would otherwise give big tile 0.
        if (selected == null || tiledBackground == null || selected.getX() < 0 || selected.getY() < 0) {
            return null;
        }
        int size = tiledBackground.getBigTilePixelsSize();
        try {
            // For example, selected (700, 300) with a size of 512 gives big tile (1, 0).
            return tiledBackground.getBigTile(selected.getX() / size, selected.getY() / size);
        } catch (ArrayIndexOutOfBoundsException e) {
            // A position past the far edge of the map is treated like having no selection.
            return null;
        }
    }

    /**
     * The position in tiles, inside its big tile, of a world pixel position.
     */
    static V2d tileInBigTile(V2d worldPos, V2d bigTileCorner, int tileSize) {
        // For example, world (200, 100), corner (128, 64) and a tileSize of 32 give tile (2, 1),
        // since 72 / 32 = 2 and 36 / 32 = 1.
        return new V2d((worldPos.getX() - bigTileCorner.getX()) / tileSize,
                (worldPos.getY() - bigTileCorner.getY()) / tileSize);
    }

    /**
     * A copy of the tiles without those at the position, so the big tile's own list is only
     * replaced through TiledBackground.updateBigTile.
     */
    static ArrayList<Tile> withoutTile(ArrayList<Tile> tiles, V2d position) {
        // An input with no tiles at the position still comes back as a new list, and the order of
        // the kept tiles is preserved.
        ArrayList<Tile> result = new ArrayList<>();
        for (Tile tile : tiles) {
            if (!tile.getPosition().equals(position)) {
                result.add(tile);
            }
        }
        return result;
    }
}
