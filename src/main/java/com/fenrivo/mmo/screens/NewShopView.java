/*
 * Builds a modal shop dialog in which each tab button refills one shared list table from its own
 * id list, one row per id with an icon, the name and a buy button. A purchase first goes through
 * the game screen's confirm dialog, and only on acceptance is a packet sent through the entity
 * view listener. The UI window listener is told when the dialog opens and again when the close
 * button hides it. The money label is written once at construction and shows the amount passed in.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;

/**
 * Shop dialog on the shared stage with four tabs: items, assistants, living placements and
 * warninials. Buying one unit asks for confirmation and sends PacketItemAction(SHOP, id, index in
 * its tab, 1); the server answers with the usual refresh packets.
 */
class NewShopView {

    /**
     * Read in step with the categories list built in the constructor, so the order here must stay
     * items, assistants, living placements, warninials. A key added without a matching category
     * makes categories.get(i) throw.
     */
    private static final String[] TAB_KEYS = {"shop_items", "shop_assistants", "shop_living_placements", "shop_warninials"};
    private final MMOGame game;
    private final GameScreen gameScreen;
    private final EntityViewListener listener;
    private final ClientItemManager itemManager;
    /**
     * A single table shared by all tabs. showCategory empties it before adding the rows of the tab
     * it shows.
     */
    private final Table list = new Table();

    NewShopView(MMOGame game, GameScreen gameScreen, GameContext ctx, EntityViewListener listener,
                UIWindowListener uiWindowListener, ClientItemManager itemManager, long playerMoney,
                ArrayList<Integer> items, ArrayList<Integer> assistants, ArrayList<Integer> livingPlacements,
                ArrayList<Integer> warninials, int moneyAfterLastPurchase) {
        this.game = game;
        this.gameScreen = gameScreen;
        this.listener = listener;
        this.itemManager = itemManager;
        Skin skin = game.getSkin();
        final Dialog dialog = new Dialog("", skin);
        ImageButton closeButton = new ImageButton(skin);
        dialog.getContentTable().add(closeButton).align(Align.right);
        dialog.getContentTable().row();

        Table tabs = new Table();
        ArrayList<ArrayList<Integer>> categories = new ArrayList<>();
        categories.add(items);
        categories.add(assistants);
        categories.add(livingPlacements);
        categories.add(warninials);
        for (int i = 0; i < TAB_KEYS.length; i++) {
            // Each listener keeps its own tab's list, so pressing a tab shows that tab's list.
            final ArrayList<Integer> ids = categories.get(i);
            TextButton tab = new TextButton(game.getString(TAB_KEYS[i]), skin);
            tabs.add(tab).pad(2);
            tab.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    showCategory(ids);
                }
            });
        }
        dialog.getContentTable().add(tabs);
        dialog.getContentTable().row();
        dialog.getContentTable().add(new Label(String.valueOf(playerMoney), skin)).align(Align.right);
        dialog.getContentTable().row();
        ScrollPane pane = new ScrollPane(list, skin);
        // Only vertical scrolling, so long names wrap inside the 450 width instead of widening the
        // list.
        pane.setScrollingDisabled(true, false);
        pane.setFadeScrollBars(false);
        dialog.getContentTable().add(pane).height(400).prefWidth(450);
        // The dialog opens on the items tab, as if the first tab had been pressed.
        showCategory(items);

        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                dialog.hide();
                uiWindowListener.onWindowClosed();
            }
        });
        dialog.show(game.getStage());
        uiWindowListener.onWindowOpened();
    }

    /**
     * Lists one tab. A null list, which a category the server left out may be, shows nothing.
     */
    private void showCategory(ArrayList<Integer> ids) {
        // Removes the previous tab's rows, cells included, so tabs never stack up.
        list.clearChildren();
        if (ids == null) {
            return;
        }
        Skin skin = game.getSkin();
        for (int i = 0; i < ids.size(); i++) {
            // The position inside the current tab goes into the packet, so the order of ids must
            // match the order the server holds for that tab.
            final int idx = i;
            final Item item = itemManager.createItemById(ids.get(i));
            TextureRegionDrawable icon = getIcon(item);
            if (icon != null) {
                list.add(new Image(icon)).size(48).pad(2);
            } else {
                // An empty 48-pixel cell keeps the name and button columns aligned when there is
                // no icon.
                list.add().size(48);
            }
            list.add(new Label(item.getName(), skin)).expandX().align(Align.left).pad(2);
            TextButton buyButton = new TextButton(game.getString("buy"), skin);
            list.add(buyButton).pad(2);
            list.row();
            buyButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    gameScreen.confirmDialog(game.getString("buy") + " " + item.getName() + "?", accepted -> {
                        if (accepted) {
                            // The action is sent as the enum ordinal, so reordering ItemAction
                            // changes the number the server receives. The last argument buys a
                            // single unit.
                            listener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.SHOP.ordinal(), item.getId(), idx, 1));
                        }
                    });
                }
            });
        }
    }

    /**
     * An icon starting with a digit is a frame of "items", any other names the region items/icon.
     */
    private TextureRegionDrawable getIcon(Item item) {
        // The example "5" resolves to frame 5 of the regions named "items" if there are at least
        // six of them, and "sword" resolves to the region "items/sword".
        String icon = item.getIcon();
        if (icon == null || icon.isEmpty()) {
            return null;
        }
        FastTextureAtlas atlas = game.getHudAtlas();
        FastTextureAtlas.FastAtlasRegion region = null;
        // Only the first character is tested, so an icon starting with a digit must be a whole
        // integer or parseInt throws. It cannot be negative here.
        if (Character.isDigit(icon.charAt(0))) {
            Array<FastTextureAtlas.FastAtlasRegion> frames = atlas.findRegions("items");
            int frame = Integer.parseInt(icon);
            // Keeps the frame within the list; an out-of-range frame gives no icon and not an
            // exception.
            if (frames != null && frame < frames.size) {
                region = frames.get(frame);
            }
        } else {
            region = atlas.findRegion("items/" + icon);
        }
        return region != null ? new TextureRegionDrawable(region) : null;
    }
}
