/*
 * Builds a paged item-grid window on the window layer and lays out item views for one or more
 * independent lists, each identified by an integer key. The constructor picks orientation and slot
 * size from the screen and game mode. `addBackground` creates the background, plus either the grid
 * icons or a close button, and must run before `setStorageItems`, `add`, `remove` or `addSpace`,
 * since all of them use `background`. `setStorageItems` stores each key's full lists and draws the
 * current page; swipes, arrow buttons and page tabs call `next`/`prev`, which redraw through
 * `setStorageItems`. The `row`/`col` cursor is shared state that `setStorageItems`,
 * `getNextItemPos` and `addSpace` read and overwrite.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EmptyItem;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PageTab;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.ui.TextWidget;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;
import java.util.HashMap;

public class GameWindow implements Window {

    private Icon background;
    private Icon itemsGrid1;
    private Icon itemsGrid2;
    protected Button closeButton;
    /**
     * Full, unsliced item id list per key, kept so `next`/`prev` can redraw other pages;
     * `pricesByRow` and `valuesByRow` are parallel lists that may be null.
     */
    private final HashMap<Integer, ArrayList<Integer>> itemIds = new HashMap<>();
    private final HashMap<Integer, ArrayList<Integer>> pricesByRow = new HashMap<>();
    private final HashMap<Integer, ArrayList<Integer>> valuesByRow = new HashMap<>();
    /**
     * Views currently drawn for each key; each redraw removes them from the background and clears
     * the list before adding new ones.
     */
    private final HashMap<Integer, ArrayList<ItemView>> storageItems = new HashMap<>();
    /**
     * Zero-based current page per key; its size also decides which grid icon is attached,
     * `itemsGrid1` while one key is known and `itemsGrid2` at two.
     */
    private final HashMap<Integer, Integer> page = new HashMap<>();
    private final HashMap<Integer, TextWidget> pageButtons = new HashMap<>();
    private final HashMap<Integer, PageTab> pageTabs = new HashMap<>();
    /**
     * Last `emptySlots` argument seen per key, replayed when paging redraws the key.
     */
    private final HashMap<Integer, Integer> allEmptySlots = new HashMap<>();
    /**
     * Default page size; Omega mode overrides it in the constructor to 15 (portrait) or 12
     * (landscape).
     */
    private int itemsPerPage = GS.isMMORTS() ? 24 : 20;
    /**
     * Layout cursor shared by `getNextItemPos`, `setStorageItems` and `addSpace`;
     * `setStorageItems` resets `col` to 0 when it finishes.
     */
    private int row = 0;
    private int col = 0;
    /**
     * Stays -1 until the first `setStorageItems` call sets it; then used as the row for `addSpace`
     * when key is 0, and as a vertical offset for Omega portrait page buttons.
     */
    private int spaceRow = -1;
    /**
     * Ids in this list get an "invalid" border and no click handler, but only when shown under a
     * key other than 0.
     */
    protected ArrayList<Integer> invalidItems = new ArrayList<>();
    final GameContext ctx;
    private final UIWindowListener uiWindowListener;
    final ClientItemManager itemManager;
    final V2d screenSize;
    private final boolean vertical;
    private int margin;
    private final int xNumIcons;
    private final int yNumIcons;
    int slotSize;
    /**
     * Notifies the listener before any layout is done. Example, Omega portrait 1080x1920 with
     * margin 100: (1920-100)/7.3 gives 249, but 1080/5.1 gives 211, so slotSize is 211. Other
     * modes replace the listener margin with a tenth of the screen height; default landscape
     * 1920x1080 gives margin 108 and min(192, 194) = 192.
     */
    public GameWindow(GameContext ctx, UIWindowListener uiWindowListener, ClientItemManager itemManager) {
        this.ctx = ctx;
        this.uiWindowListener = uiWindowListener;
        this.itemManager = itemManager;

        screenSize = ctx.getLayerManager().getScreenSize();
        uiWindowListener.onWindowOpened();

        // Width strictly less than height counts as portrait, so a square screen is laid out as
        // landscape.
        vertical = screenSize.getX() < screenSize.getY();
        margin = uiWindowListener.getMargin();
        if (GS.isOmega()) {
            xNumIcons = vertical ? 5 : 3;
            yNumIcons = vertical ? 7 : 4;
            if (vertical) {
                itemsPerPage = 15;
                slotSize = (int) ((screenSize.getY() - margin) / 7.3);
                if (screenSize.getX() / 5.1 < slotSize) {
                    slotSize = (int) (screenSize.getX() / 5.1);
                }
            } else {
                itemsPerPage = 12;
                slotSize = (int) (screenSize.getX() / 8.1);
                if ((screenSize.getY() - margin) / 4.7 < slotSize) {
                    slotSize = (int) ((screenSize.getY() - margin) / 4.7);
                }
            }
        } else if (GS.isMMORTS()) {
            xNumIcons = vertical ? 4 : 8;
            yNumIcons = vertical ? 9 : 6;
            margin = screenSize.getY() / 10;
            slotSize = Math.min(screenSize.getX() / xNumIcons, (screenSize.getY() - margin) / yNumIcons);
        } else {
            xNumIcons = vertical ? 5 : 10;
            yNumIcons = vertical ? 9 : 5;
            margin = screenSize.getY() / 10;
            slotSize = Math.min(screenSize.getX() / xNumIcons, (screenSize.getY() - margin) / yNumIcons);
        }
    }

    @Override
    public void refresh() {
        close();
    }

    @Override
    public void close() {
        ctx.getLayerManager().getWindowLayer().remove(background);
        uiWindowListener.onWindowClosed();
    }

    @Override
    public void fling(final V2d velocity, final V2d touch) {
        if (Math.abs(velocity.getX()) > 80) {
            int key = -1;
            if (!GS.isOmega() || screenSize.getX() <= screenSize.getY()) {
                for (final int k : storageItems.keySet()) {
                    if (!storageItems.get(k).isEmpty()) {
                        final V2d firstPos = V2d.add(storageItems.get(k).get(0).getSpriteModel().getPosition().toV2d(), background.getSpriteModel().getPosition());
                        // y grows upward in these coordinates, so the top edge lies half a slot
                        // above the first item and the bottom edge half a slot below the last row.
                        final float itemsTop = firstPos.getY() + slotSize / 2f;
                        // Bottom-right slot is column `xNumIcons`-1 on row key + ceil(min(n,
                        // itemsPerPage)/`xNumIcons`) - 1, because rows start at the key here.
                        // Example: n=30, 20 per page, 10 columns gives row key+1.
                        final V2d lastPos = V2d.add(calculatePos(xNumIcons - 1, k + (int) Math.ceil((float) Math.min(itemIds.get(k).size(), itemsPerPage) / xNumIcons) - 1, k), background.getSpriteModel().getPosition());
                        final float itemsBottom = lastPos.getY() - slotSize / 2f;
                        final float itemsRight = lastPos.getX() + slotSize / 2f;
                        final float itemsLeft = firstPos.getX() - slotSize / 2f;
                        if (touch.getX() < itemsRight && touch.getX() > itemsLeft && touch.getY() < itemsTop && touch.getY() > itemsBottom) {
                            key = k;
                        }
                    }
                }
            } else {
                key = 0;
                if (touch.getX() >= screenSize.getX() / 2) {
                    key = page.containsKey(1) ? 1 : -1;
                }
            }

            if (key != -1) {
                // A leftward swipe (negative x velocity) advances; a rightward swipe goes back.
                if (velocity.getX() < 0) {
                    next(key);
                } else {
                    prev(key);
                }
            }
        }
    }

    /**
     * Wraps to page 0 after the last page. Example: 45 ids at 20 per page gives ceil(2.25)=3
     * pages, so page 2 goes to 0. It then redraws with the stored lists and stored empty-slot
     * count.
     */
    private void next(final int key) {
        int kPage = this.page.get(key);
        if (kPage >= (int) Math.ceil((float) itemIds.get(key).size() / itemsPerPage) - 1) {
            this.page.put(key, 0);
        } else {
            this.page.put(key, ++kPage);
        }
        updatePageButton(key);
        setStorageItems(itemIds.get(key), pricesByRow.get(key), key, allEmptySlots.get(key), valuesByRow.get(key));
    }

    /**
     * Mirror of `next`: page 0 wraps to the last page index computed from the stored id count.
     */
    private void prev(final int key) {
        int kPage = this.page.get(key);
        final int maxPage = (int) Math.ceil((float) itemIds.get(key).size() / itemsPerPage) - 1;
        if (kPage > 0) {
            this.page.put(key, --kPage);
        } else {
            this.page.put(key, maxPage);
        }
        updatePageButton(key);
        setStorageItems(itemIds.get(key), pricesByRow.get(key), key, allEmptySlots.get(key), valuesByRow.get(key));
    }

    /**
     * In Omega mode the background fills the width above the margin, and the two grid icons are
     * built here but attached later by `setStorageItems`. Otherwise the backpack background is 4
     * pixels larger than the screen, and a close button is placed near the top-right slot. Its
     * click runs the `closeButtonClicked` hook before `close`.
     */
    void addBackground() {
        if (GS.isOmega()) {
            background = new Icon(ctx, new TextureInfo(CommonPack.BACKGROUND));
            background.getSpriteModel().setRequestedSize(new V2d(screenSize.getX(), screenSize.getY() - margin));
            background.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() / 2 - margin / 2));

            // Grid textures are scaled from a 64-pixel base, so slotSize 128 doubles them.
            final double scale = slotSize / 64d;

            itemsGrid1 = new Icon(ctx, new TextureInfo(vertical ? CommonPack.ITEMS_GRID_H : CommonPack.ITEMS_GRID_V));
            itemsGrid1.getSpriteModel().scale(scale);

            itemsGrid2 = new Icon(ctx, new TextureInfo(vertical ? CommonPack.ITEMS_GRID_H : CommonPack.ITEMS_GRID_V));
            itemsGrid2.getSpriteModel().scale(scale);

            if (vertical) {
                itemsGrid1.setPosition(new V2d(0, slotSize * 2));
                itemsGrid2.setPosition(new V2d(0, slotSize * 2 - slotSize * 4));
            } else {
                itemsGrid1.setPosition(new V2d(-slotSize * 2.2, 0));
                itemsGrid2.setPosition(new V2d(slotSize * 2.2, 0));
            }

        } else {
            final V2d pos = V2d.div(screenSize, 2);
            background = new Icon(ctx, new TextureInfo(CommonPack.BACKPACK), pos, V2d.add(screenSize, 4));
            background.getSpriteModel().setRequestedSize(V2d.add(screenSize, 4));

            // Picks the rightmost column index, `xNumIcons`-1, of each non-Omega layout: 3 or 4 in
            // portrait, 7 or 9 in landscape.
            final int col = vertical ? (GS.isMMORTS() ? 3 : 4) : (GS.isMMORTS() ? 7 : 9);
            final V2d closePos = calculatePos(col, 0, 0);
            if (GS.isMMORTS()) {
                closePos.add(new V2d((int) (slotSize * .75)));
            } else {
                closePos.setY((int) (closePos.getY() + slotSize * 0.8));
            }
            closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), closePos);
            closeButton.setSize(new V2d((int) (slotSize * (GS.isMMORTS() ? 0.5 : 0.7))));
            closeButton.setOnClickListener(() -> {
                closeButtonClicked();
                close();
                return true;
            });
            background.add(closeButton);
        }
        ctx.getLayerManager().getWindowLayer().add(background);
    }

    /**
     * Positions set on children are offsets from the background; `fling` adds the background
     * position to them to get screen coordinates.
     */
    public void add(final Playable playable) {
        background.add(playable);
    }

    public void remove(final Playable playable) {
        background.remove(playable);
    }

    /**
     * The wrap is checked before computing, so after filling a row `col` equals `xNumIcons` and
     * the row only advances on the next call.
     */
    private V2d getNextItemPos(final int key) {
        if (col == xNumIcons) {
            col = 0;
            row++;
        }
        final V2d pos = calculatePos(col, row, key);
        col++;
        return pos;
    }

    /**
     * Gives background-relative centres, with x growing rightward and y falling by one slot per
     * row. In Omega landscape, key 0 uses the left panel and other keys the right, and a row equal
     * to `yNumIcons` maps back to 0. Example with slotSize 100: key 0, col 0, row 1 gives (-325,
     * 50); default landscape col 0, row 0 gives (-450, 170).
     */
    private V2d calculatePos(final int col, final int row, final int key) {
        final V2d pos;
        if (GS.isOmega()) {
            if (vertical) {
                pos = new V2d(col * slotSize - 2 * slotSize, 3 * slotSize - row * slotSize);
            } else {
                final int yRow = (row == yNumIcons) ? 0 : row;
                pos = new V2d(-slotSize * (key == 0 ? 3.25 : -1.18) + col * slotSize, (int) (slotSize * 1.5 - slotSize * yRow));
            }
        } else if (GS.isMMORTS()) {
            pos = new V2d(col * slotSize - slotSize * (vertical ? 1.5 : 3.5), (vertical ? 4 : 2) * slotSize - row * slotSize - slotSize * 0.3);
        } else {
            pos = new V2d(col * slotSize - slotSize * (vertical ? 2 : 4.5), (vertical ? 4 : 2) * slotSize - row * slotSize - slotSize * 0.3);
        }
        return pos;
    }

    /**
     * Stores the key's full lists and draws only its current page, replacing any views drawn
     * earlier for that key. If `prices` or `values` is non-null, it must hold at least as many
     * entries as the ids. An `emptySlots` of -1 means the rest of the page in Omega mode and none
     * elsewhere.
     */
    public void setStorageItems(final ArrayList<Integer> itemsIdOfEachRow, final ArrayList<Integer> prices,
                                final int key, final int emptySlots, final ArrayList<Integer> values) {
        if (!page.containsKey(key)) {
            page.put(key, 0);
        }
        int kPage = page.get(key);
        if (page.size() == 1 && itemsGrid1 != null) {
            background.add(itemsGrid1);
        } else if (page.size() == 2 && itemsGrid2 != null) {
            background.add(itemsGrid2);
        }
        allEmptySlots.put(key, emptySlots);
        ArrayList<Integer> items = itemsIdOfEachRow;
        ArrayList<Integer> pricesSlice = prices;
        ArrayList<Integer> valuesSlice = values;
        // Slicing only happens when the list exceeds a page; otherwise the caller's lists are used
        // directly. Example: 45 ids, 20 per page, page 2 takes indices 40 to 44.
        if (items.size() > itemsPerPage) {
            items = new ArrayList<>();
            if (prices != null) {
                pricesSlice = new ArrayList<>();
            }
            if (values != null) {
                valuesSlice = new ArrayList<>();
            }
            for (int i = kPage * itemsPerPage; i < itemsIdOfEachRow.size() && i < (kPage + 1) * itemsPerPage; i++) {
                items.add(itemsIdOfEachRow.get(i));
                if (prices != null) {
                    pricesSlice.add(prices.get(i));
                }
                if (values != null) {
                    valuesSlice.add(values.get(i));
                }
            }
        }
        if (!storageItems.containsKey(key)) {
            storageItems.put(key, new ArrayList<>());
        } else {
            for (int i = 0; i < storageItems.get(key).size(); i++) {
                background.remove(storageItems.get(key).get(i));
            }
            storageItems.get(key).clear();
        }
        itemIds.put(key, itemsIdOfEachRow);
        pricesByRow.put(key, prices);
        valuesByRow.put(key, values);

        // Omega landscape starts at row 0 because `calculatePos` picks the panel by key; other
        // layouts start at row equal to the key, so the key doubles as a row offset.
        row = GS.isOmega() && !vertical ? 0 : key;
        col = 0;

        int emptySlotsCount = emptySlots == -1 ? (GS.isOmega() ? itemsPerPage - items.size() : 0) : emptySlots;

        // Outside Omega, the ids are followed by `emptySlotsCount` empty slots, capped at one
        // page: 5 ids plus 3 empty gives 8 views. Omega draws only the ids here and pads below.
        for (int i = 0; i < items.size() + (GS.isOmega() ? 0 : emptySlotsCount) && i < itemsPerPage; i++) {
            final V2d nextPos = getNextItemPos(key);
            // Index i lines up with `items`, `pricesSlice` and `valuesSlice`, since all three were
            // sliced from the same range.
            final boolean invalid = i < items.size() && key != 0 && invalidItems.contains(items.get(i));
            final ItemView item;
            if (i < items.size()) {
                item = new ItemView(ctx, itemManager.createItemById(items.get(i)), !GS.isOmega());
            } else {
                item = new EmptyItem(ctx);
            }
            item.setPosition(nextPos);
            item.resize(new V2d(GS.isMMORTS() ? (int) (slotSize * 0.95) : slotSize));
            // Price, value and click handler are only attached when the view's item id is not -1.
            if (item.getItem().getId() != -1) {
                if (pricesSlice != null) {
                    item.setPrice(pricesSlice.get(i));
                }
                if (valuesSlice != null) {
                    item.displayValue(valuesSlice.get(i));
                }
                if (!invalid) {
                    // The handler captures the key; `getItemIdx` can map the clicked view back to
                    // its index in the full list.
                    item.setItemContainer((clicked) -> itemClicked(item, key));
                }
            }
            if (invalid) {
                item.addBorder(new TextureInfo(TexturePack.getTexture("invalid")));
            }
            background.add(item);
            storageItems.get(key).add(item);
        }
        // Leaves `emptySlotsCount` positions blank, then fills the rest of the page with empty
        // views. Example: 12 per page, 5 ids, 2 empty gives 5 views, 2 gaps and 5 empty views.
        // With -1 the count already fills the page, so nothing is padded.
        if (GS.isOmega()) {
            L.d("items = "+items.size()+" empty = "+emptySlotsCount+" items_per_page = "+itemsPerPage);
            if (items.size() + emptySlotsCount < itemsPerPage) {
                int emptyItemsCount = itemsPerPage - (items.size() + emptySlotsCount);
                for (int i = 0; i < emptySlotsCount; i++) {
                    getNextItemPos(key);
                }
                for (int i = 0; i < emptyItemsCount; i++) {
                    final V2d nextPos = getNextItemPos(key);
                    final ItemView item = new EmptyItem(ctx);
                    item.setPosition(nextPos);
                    item.resize(new V2d(slotSize));
                    background.add(item);
                    storageItems.get(key).add(item);
                }
            }
        }
        col = 0;
        // Set only by the first call. Outside Omega it is the row after the last one used: 15 ids
        // over 10 columns end on row 1, giving 2.
        if (spaceRow == -1) {
            if (GS.isOmega()) {
                spaceRow = vertical ? 3 : 0;
            } else {
                spaceRow = row + 1;
            }
        }
        // Page controls are only created when the full list exceeds a page; otherwise the page is
        // forced back to 0 and any existing control is refreshed.
        if (itemsIdOfEachRow.size() > itemsPerPage) {
            addPageButton(key);
        } else {
            page.put(key, 0);
            updatePageButton(key);
        }
    }

    /**
     * Same as the five-argument form with no value overlay.
     */
    public void setStorageItems(final ArrayList<Integer> itemsIdOfEachRow, final ArrayList<Integer> prices, final int key, final int emptySlots) {
        setStorageItems(itemsIdOfEachRow, prices, key, emptySlots, null);
    }

    /**
     * Places a separator at the next slot on the key's row, or on `spaceRow` for key 0, and
     * returns the row the caller should use next. A null space only advances the row. In Omega
     * mode x is centred and landscape uses a fixed y, with 1 returned.
     */
    int addSpace(final Playable space, int key) {
        row = key > 0 ? key : spaceRow;
        if (space != null) {
            final V2d pos = getNextItemPos(key);
            if (GS.isOmega()) {
                pos.setX((int) (-slotSize * 0.5));
                if (!vertical) {
                    pos.setY((int) (-slotSize * 2.2));
                }
            }
            space.getSpriteModel().setPosition(pos);
            background.add(space);
        }
        return GS.isOmega() && !vertical ? 1 : ++row;
    }

    /**
     * Controls are created once per key. Omega uses an arrow pair around a page label, with the
     * label 0.45 slot left of the right arrow and the left arrow one slot left. Other modes use a
     * `PageTab` above column 2 of the key's row.
     */
    private void addPageButton(final int key) {
        if (GS.isOmega()) {
            if (!pageButtons.containsKey(key)) {
                final Button leftButton = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 11));
                final Button rightButton = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 9));

                final int maxPage = (int) Math.ceil((float) itemIds.get(key).size() / itemsPerPage) - 1;
                // Addition runs left to right, so the page number is incremented before
                // concatenation: page 0 of 30 ids at 12 per page reads "1/3".
                final String pageNumberText = page.get(key) + 1 + "/" + (maxPage + 1);
                final TextLabel text = new TextLabel(ctx, new TextInfo(pageNumberText, (int) (slotSize * 0.3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER, 0, true));

                rightButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.4)));
                leftButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.4)));

                pageButtons.put(key, text);

                int x;
                int y;

                if (vertical) {
                    if (key != 0) {
                        x = (int) (slotSize * 2.2);
                        y = (int) (slotSize * 3 - slotSize * spaceRow - slotSize * 0.3);
                    } else {
                        x = -(int) (slotSize * 1.2);
                        y = (int) (slotSize * 3 - slotSize * spaceRow + slotSize * 0.3);
                    }
                } else {
                    y = -(int) (slotSize * 2.2);
                    x = key == 0 ? -(int) (slotSize * 1.7) : (int) (slotSize * 2.7);
                }
                rightButton.setPosition(new V2d(x, y));
                text.getSpriteModel().setPosition(V2f.add(rightButton.getSpriteModel().getPosition(), (int) (-slotSize * 0.45), 0.0F));
                leftButton.setPosition(V2d.add(rightButton.getSpriteModel().getPosition(), -slotSize, 0));

                background.add(leftButton);
                background.add(text);
                background.add(rightButton);
                background.add(leftButton);
                leftButton.setOnClickListener(() -> {
                    prev(key);
                    return true;
                });
                rightButton.setOnClickListener(() -> {
                    next(key);
                    return true;
                });
            }
        } else {
            if (!pageTabs.containsKey(key)) {
                final int pageCount = (int) Math.ceil((float) itemIds.get(key).size() / itemsPerPage);
                V2d tab = calculatePos(2, key, key);
                tab = new V2d(tab.getX() + (vertical ? 0.0 : slotSize * 2.5), tab.getY() + slotSize * 0.7);
                final int size = slotSize / (GS.isMMORTS() ? 3 : 4);
                // The first callback advances and the second goes back; the tab starts on page 0
                // and is synced right after by `updatePageButton`.
                final PageTab tabs = new PageTab(ctx, tab, size, pageCount, 0, () -> {
                    next(key);
                    return true;
                }, () -> {
                    prev(key);
                    return true;
                });
                background.add(tabs);
                pageTabs.put(key, tabs);
            }
            updatePageButton(key);
        }
    }

    /**
     * Re-syncs the label or tab with the stored page and page count; does nothing for a key whose
     * control has not been created.
     */
    private void updatePageButton(final int key) {
        if (GS.isOmega()) {
            if (pageButtons.containsKey(key)) {
                final int maxPage = (int) Math.ceil((float) itemIds.get(key).size() / itemsPerPage) - 1;
                final String pageNumberText = page.get(key) + 1 + "/" + (maxPage + 1);
                pageButtons.get(key).setText(pageNumberText);
            }
        } else if (pageTabs.containsKey(key)) {
            final int pageCount = (int) Math.ceil((float) itemIds.get(key).size() / itemsPerPage);
            pageTabs.get(key).setPage(page.get(key), pageCount);
        }
    }

    /**
     * Maps a drawn view back to its position in the full list: page 2 at 20 per page, view index 3
     * gives 43. The view must be in the key's current `storageItems`.
     */
    protected int getItemIdx(final ItemView item, final int key) {
        return page.get(key) * itemsPerPage + storageItems.get(key).indexOf(item);
    }

    /**
     * Empty click hook; per-item clicks land here with the view and its key.
     */
    void itemClicked(final ItemView item, final int key) {
    }

    /**
     * Empty hook run by the close button just before `close`.
     */
    void closeButtonClicked() {
    }
}
