/*
 * Shows the player's backpack as a paged grid of item frames, six character equipment slots
 * holding worn items, and columns of perk and attribute values, all fed by server packets. The
 * constructor asks the server for backpack and character data. show() registers for six packet
 * types, lays the widgets out for portrait or landscape, and places the item views; hide()
 * unregisters. Incoming packets replace the stored lists and refresh the tab while it is visible.
 * Clicking an item with a player slot sends a check packet and waits for the validity reply before
 * opening a description whose use, wear and drop buttons send item actions.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.FactorIcon;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.LevelPoints;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.client.windows.LevelPointsPopup;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MMORTSBackpack extends TabContent implements ItemsContainer, LevelPoints, PacketListener {
    /**
     * Static, so every instance shares the current page and it survives hide and show; show() sets
     * it back to 0 when it is past the page count.
     */
    private static int page = 0;

    private final ClientItemManager itemManager;
    private final GameContext ctx;
    private final UIWindowListener uiWindowListener;
    private final ArrayList<FactorIcon> factorIcons = new ArrayList<>();
    /**
     * Views for the current page only, indexed by position on the page (0 to BACKPACK_CAPACITY -
     * 1) and not by position in backpackItems. isUnitItem and getItemIdx find views here by
     * identity.
     */
    private final ItemView items[] = new ItemView[ClientGS.settings.BACKPACK_CAPACITY];
    /**
     * Frames built by show(); addItem places each page view at the frame with the same page-local
     * index.
     */
    private final Playable slots[] = new Playable[ClientGS.settings.BACKPACK_CAPACITY];
    private final EntityViewListener entityViewListener;
    private final Gravepack gravepack;
    private final String login;
    /**
     * Total backpack size; the page count is ceil(capacity / BACKPACK_CAPACITY), so capacity 20
     * with 8 per page gives 3 pages.
     */
    private final int capacity;
    /**
     * Item ids for the whole backpack across all pages, replaced as a whole by each refresh
     * packet.
     */
    private ArrayList<Integer> backpackItems = new ArrayList<>();
    /**
     * Ids of worn items in character-slot order, where -1 marks an empty slot; show() places item
     * index k on characterSlots.get(k).
     */
    private ArrayList<Integer> unitItems = new ArrayList<>();
    private ArrayList<Integer> attributes = new ArrayList<>();
    private ArrayList<Integer> parameters = new ArrayList<>();
    /**
     * One value label per PERK_CATEGORIES entry, filled from attributes by the same index.
     */
    private final ArrayList<TextLabel> values = new ArrayList<>();
    /**
     * One value label per ATTRIBUTES_NAMES entry, filled from parameters by the same index.
     */
    private final ArrayList<TextLabel> labels = new ArrayList<>();
    /**
     * The last clicked item; the PacketItemValid reply opens its description.
     */
    private ItemView currentItemView;
    private int levelPoints;
    private int maxLife;
    /**
     * Set while a check packet for an item is in flight, so that further clicks are ignored until
     * the reply arrives.
     */
    private boolean waitingForItemPacket;
    private final ArrayList<Icon> characterSlots = new ArrayList<>();
    private TextButton pageButton;
    private LevelPointsPopup levelPointsPopup;

    public MMORTSBackpack(
            GameContext ctx,
            ClientItemManager itemManager,
            UIWindowListener uiWindowListener,
            EntityViewListener entityViewListener,
            Gravepack gravepack
    ) {
        super(ctx);
        this.ctx = ctx;
        this.itemManager = itemManager;
        this.uiWindowListener = uiWindowListener;
        this.entityViewListener = entityViewListener;
        this.gravepack = gravepack;
        this.login = entityViewListener.getHero().getSpecialCharacters();
        this.capacity = entityViewListener.getCapacity();

        // Sent at construction, so that the lists can be filled from the server before the tab is
        // shown.
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_BACKPACK_AND_CHARACTER.ordinal()));
    }

    @Override
    public void onReceivePacket(Object packet) {
        if (packet instanceof MMONetwork.PacketItemValid) {
            // Cleared before the early returns, so that clicks are unblocked even when the reply
            // is short or no item is pending.
            waitingForItemPacket = false;
            MMONetwork.PacketItemValid packetItemValid = (MMONetwork.PacketItemValid) packet;
            if (currentItemView == null) return;
            // The reply must carry at least three flags, read in the order use, wear, drop.
            if (packetItemValid.valid.size() < 3) {
                return;
            }
            boolean canUse = packetItemValid.valid.get(0);
            boolean canWear = packetItemValid.valid.get(1);
            boolean canDrop = packetItemValid.valid.get(2);
            openItem(currentItemView, canUse, canWear, canDrop);
        } else if (packet instanceof MMONetwork.PacketRefreshBackpackItemsV2) {
            // Each of these branches stores the new list and rebuilds only when visible; a hidden
            // tab picks the data up on its next show().
            backpackItems = ((MMONetwork.PacketRefreshBackpackItemsV2) packet).items;
            if (isVisible()) {
                refresh();
            }
        } else if (packet instanceof MMONetwork.PacketPlayerAttributes) {
            MMONetwork.PacketPlayerAttributes packetPlayerAttributes = (MMONetwork.PacketPlayerAttributes) packet;
            attributes = packetPlayerAttributes.attributes;

            L.d("attributes=" + packetPlayerAttributes.attributes);

            if (isVisible()) {
                refresh();
            }
        } else if (packet instanceof MMONetwork.PacketPlayerItems) {
            unitItems = ((MMONetwork.PacketPlayerItems) packet).items;
            if (isVisible()) {
                refresh();
            }
        } else if (packet instanceof MMONetwork.PacketPlayerStats) {
            MMONetwork.PacketPlayerStats packetPlayerStats = (MMONetwork.PacketPlayerStats) packet;
            // Shorter stats lists are ignored and the old values are kept; index 2 is read as max
            // life and index 5 as level points.
            if(packetPlayerStats.stats.size() >= 6) {
                maxLife = packetPlayerStats.stats.get(2);
                levelPoints = packetPlayerStats.stats.get(5);
            }

            if (isVisible()) {
                refresh();
            }

            // An open level-points popup gets the new numbers even when this tab is hidden.
            if (levelPointsPopup != null) {
                levelPointsPopup.updateParameters(attributes, maxLife, levelPoints);
            }
        } else if (packet instanceof MMONetwork.PacketPlayerParameters) {
            MMONetwork.PacketPlayerParameters packetPlayerParameters = (MMONetwork.PacketPlayerParameters) packet;
            parameters = packetPlayerParameters.parameters;

            L.d("parameters=" + packetPlayerParameters.parameters);

            if (isVisible()) {
                refresh();
            }
        }
    }

    @Override
    public void show(int slotSize, int containerHeight) {
        super.show(slotSize, containerHeight);
        // Registered on each show() and dropped in hide(), so packets reach this tab only while it
        // is shown.
        entityViewListener.registerPacketListener(MMONetwork.PacketRefreshBackpackItemsV2.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerAttributes.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerItems.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerStats.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketItemValid.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerParameters.class, this);

        // Rounded up, e.g. capacity 20 with 8 per page gives 3. The page is reset to 0 when it is
        // past that count.
        int pagesCount = (int) Math.ceil((float) capacity / ClientGS.settings.BACKPACK_CAPACITY);
        if (page >= pagesCount) {
            page = 0;
        }

        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d defaultDimensions = new V2d(screenSize);

        // Screen width is kept, and the height is reduced by the container height.
        defaultDimensions.setY(screenSize.getY() - containerHeight);

        uiWindowListener.onWindowOpened();

        // show() builds these rows and the character slots again on each call, so the old
        // references are dropped first.
        values.clear();
        labels.clear();
        characterSlots.clear();

        // Portrait when the screen is narrower than it is tall; nearly every position below has a
        // portrait and a landscape factor.
        boolean portraitMode = ctx.getLayerManager().getScreenSize().getX() < ctx.getLayerManager().getScreenSize().getY();
        // The base Y of the layout: screen height minus twice the container height minus 0.21
        // slots, e.g. 1000 - 100 - 100 - 16.8 = 783 after the cast for slotSize 80 and
        // containerHeight 100.
        int slotContainerY = (int) (defaultDimensions.getY() - containerHeight - 0.21 * slotSize);

        V2d v = new V2d();

        // 3 columns by 2 rows of character slots, with i outer and j inner, so slot index = i * 2
        // + j, the index unitItems uses. Each column takes texture frame i. In portrait the
        // columns sit at center - 2.02, center and center + 2.02 slots.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                Icon icon = new Icon(
                        ctx,
                        new TextureInfo(MMORTSPack.SLOTS, i),
                        new V2d(
                                screenSize.getX() * 0.5 - (portraitMode ? 2.02 : -0.54) * slotSize + i * slotSize * (portraitMode ? 2.02 : 1.88),
                                slotContainerY + (portraitMode ? 3.5 : 7.43) * slotSize - j * slotSize * (portraitMode ? 2.02 : 1.88)
                        )
                );
                icon.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * (portraitMode ? 1.9 : 1.8))));
                characterSlots.add(icon);
                add(icon);
            }
        }

        // Centered in portrait and 3.75 slots left of center in landscape; the stat labels below
        // are placed from this icon's position.
        Icon parametersIcon = new Icon(
                ctx,
                new TextureInfo(MMORTSPack.PARAMETERS),
                new V2d(
                        portraitMode ? screenSize.getX() * 0.5 : screenSize.getX() * 0.5 - 3.75 * slotSize,
                        slotContainerY + 5.98 * slotSize
                )
        );
        parametersIcon.getSpriteModel().setRequestedSize(new V2d(5.95 * slotSize, 2.6 * slotSize));
        add(parametersIcon);

        int slotIdx = 0;

        // Either layout builds eight frames into slots[0..7]: in portrait two rows of four, the j
        // = 1 row (larger Y) first; in landscape one row of eight spaced 1.5 slots apart.
        if (portraitMode) {
            for (int j = 1; j >= 0; j--) {
                for (int i = 0; i < 4; i++) {
                    V2d position = new V2d(
                            (int) (screenSize.getX() / 2 - 2.25 * slotSize + slotSize * 1.5 * i),
                            slotContainerY - slotSize * 1.8 + j * slotSize * 1.5
                    );

                    Icon slotForPlayerItems = new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME), position);
                    slotForPlayerItems.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 1.4)));

                    add(slotForPlayerItems);
                    slots[slotIdx] = slotForPlayerItems;
                    slotIdx++;
                }
            }
        } else {
            for (int i = 0; i < 8; i++) {
                V2d position = new V2d(
                        (int) (screenSize.getX() / 2 - slotSize * 6 + slotSize * 1.5 * i),
                        slotContainerY + slotSize * 3.7
                );

                Icon slotForPlayerItems = new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME), position);
                slotForPlayerItems.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 1.4)));

                add(slotForPlayerItems);
                slots[slotIdx] = slotForPlayerItems;
                slotIdx++;
            }
        }

        // The button sits one slot right of and 1.5 slots below the last backpack frame.
        v = slots[slotIdx - 1].getSpriteModel().getPosition().toV2d();
        V2d buttonsPosition = V2d.add(v, new V2d(slotSize, -(int) (slotSize * 1.5)));
        pageButton =
                new TextButton(ctx, new TextureInfo(CommonPack.PAGE_BUTTONS), new TextInfo("", slotSize / 4, -1));
        pageButton.setPosition(buttonsPosition);
        pageButton.setSize(new V2d((int) (slotSize * 0.85)));
        add(pageButton);

        // Must run after the frames exist, because addItem reads the frame positions.
        refreshItems();

        int x = (int) parametersIcon.getSpriteModel().getPosition().getX();
        int y = (int) parametersIcon.getSpriteModel().getPosition().getY();

        factorIcons.clear();

        int i = 0;
        // Perk rows step 0.35 slots down in Y each; the name starts 2.8 slots left of the
        // parameters icon, and the right-aligned value ends 0.4 slots left of it.
        for (String perkName : ClientGS.settings.PERK_CATEGORIES) {
            TextLabel name = createLabel(ctx.getNotificationsManager().getString(perkName) + ": ");
            TextLabel value = createLabel("");
            values.add(value);
            value.getSpriteModel().getTextInfo().setAlign(TextAlign.RIGHT);

            name.getSpriteModel().setPosition(new V2d(x - slotSize * 2.8, y + slotSize * 1 - i * slotSize * 0.35));
            value.getSpriteModel().setPosition(new V2d(x - slotSize * 0.4, y + slotSize * 1 - i * slotSize * 0.35));

            add(name);
            add(value);

            i++;
        }

        int row = 0;
        // Attribute rows mirror the perk rows on the right side of the icon, with the name in
        // upper case.
        for (int index = 0; index < ClientGS.settings.ATTRIBUTES_NAMES.size(); index++) {
            TextLabel name = createLabel(ctx.getNotificationsManager().getString(ClientGS.settings.ATTRIBUTES_NAMES.get(index)).toUpperCase() + ": ");
            TextLabel value = createLabel("");
            value.getSpriteModel().getTextInfo().setAlign(TextAlign.RIGHT);

            name.getSpriteModel().setPosition(new V2d(x + slotSize * 0.4, y + slotSize * 1.1 - row * slotSize * 0.35));
            value.getSpriteModel().setPosition(new V2d(x + slotSize * 2.8, y + slotSize * 1.1 - row * slotSize * 0.35));

            labels.add(value);

            add(name);
            add(value);

            row++;
        }

        // Logins longer than 10 characters use the regular font instead of the bold one.
        int nameFontSize = (int) (slotSize * 0.25);
        V2f iconPosition = parametersIcon.getSpriteModel().getPosition();
        TextLabel name = new TextLabel(
                ctx,
                new TextInfo(
                        login,
                        nameFontSize,
                        -1,
                        login.length() > 10 ? ClientGS.settings.DEFAULT_FONT : ClientGS.settings.DEFAULT_BOLD_FONT
                ),
                V2d.add(
                        iconPosition,
                        new V2d(
                                -slotSize * 2.8,
                                -slotSize * 1.0
                        )
                )
        );

        name.getSpriteModel().getTextInfo().setVCentered(true);
        add(name);

        pageButton.setOnClickListener(
                () -> {
                    // Steps forward and wraps from the last page to the first: capacity 20 with 8
                    // per page gives lastPage = ceil(2.5) - 1 = 2, so the pages go 0, 1, 2, 0.
                    int lastPage = (int) Math.ceil((float) capacity / ClientGS.settings.BACKPACK_CAPACITY) - 1;
                    if (page >= lastPage) {
                        page = 0;
                    } else {
                        page++;
                    }
                    refreshItems();
                    return true;
                }
        );

        // Worn items are sized and placed on the character slot with the same index and are not
        // stored in items[], so isUnitItem reports true for them.
        for (int itemIdx = 0; itemIdx < unitItems.size(); itemIdx++) {
            int id = unitItems.get(itemIdx);
            if (id != -1) {
                Item item = itemManager.createItemById(id);
                ItemView playerItemView = new ItemView(ctx, item, false);
                playerItemView.resize(characterSlots.get(itemIdx).getSpriteModel().getRequestedSize());
                playerItemView.setPosition(characterSlots.get(itemIdx).getSpriteModel().getPosition());
                playerItemView.setItemContainer(this);
                add(playerItemView);
            }
        }
        // Fills the label texts created above; it does nothing until both attributes and
        // parameters have arrived.
        updateParameters();

        // The button appears only when points are available at the time show() runs.
        if (levelPoints > 0) {
            Button levelPointsBtn = new Button(ctx, new TextureInfo(CommonPack.UI_ICONS));
            levelPointsBtn.setSize(new V2d((int)(slotSize * 0.5)));
            V2f position = parametersIcon.getSpriteModel().getPosition();
            levelPointsBtn.setPosition(V2d.add(position, new V2d(-slotSize * 0.4, -slotSize * 1.0)));
            add(levelPointsBtn);

            levelPointsBtn.setOnClickListener(() -> {
                openLevelPointsPopup();
                return true;
            });
        }

    }

    private void openLevelPointsPopup() {
        // A popup from an earlier call is removed by clearing the popup layer before a new one is
        // built.
        if (levelPointsPopup != null) {
            ctx.getLayerManager().getPopupLayer().clear();
        }
        levelPointsPopup = new LevelPointsPopup(ctx, entityViewListener);
        levelPointsPopup.updateParameters(attributes, maxLife, levelPoints);
    }

    private void refreshItems() {
        // Every view of the old page is taken off the window layer before the new page is built.
        for (int i = 0; i < ClientGS.settings.BACKPACK_CAPACITY; i++) {
            remove(items[i]);
            items[i] = null;
        }

        // Half-open range of backpack indexes for the page, e.g. page 1 with 8 per page covers
        // indexes 8 to 15; a shorter backpackItems list stops the loop early.
        int firstItem = page * ClientGS.settings.BACKPACK_CAPACITY;
        int lastItem = (page + 1) * ClientGS.settings.BACKPACK_CAPACITY;

        for (int itemIdx = firstItem; itemIdx < backpackItems.size() && itemIdx < lastItem; itemIdx++) {
            int id = backpackItems.get(itemIdx);
            Item item = itemManager.createItemById(id);
            addItem(item, itemIdx);
        }

        // The page button is kept only when the backpack spans more than one page.
        if (capacity > ClientGS.settings.BACKPACK_CAPACITY) {
            updatePageButton();
        } else {
            remove(pageButton);
        }
    }

    private void updatePageButton() {
        if (pageButton != null) {
            int maxPage = (int) Math.ceil((float) capacity / ClientGS.settings.BACKPACK_CAPACITY);
            // One-based label, e.g. page index 1 of 3 pages shows "2/3".
            String text = (page + 1) + "/" + maxPage;

            pageButton.setText(text);
        }
    }

    @Override
    public void remove(Playable pl) {
        // Removes straight from the window layer, which is where the item views and the page
        // button are taken off.
        ctx.getLayerManager().getWindowLayer().remove(pl);
    }

    @Override
    public void hide() {
        super.hide();
        entityViewListener.unregisterPacketListener(this);
        // Drops the page views so that identity lookups find nothing until the next build.
        Arrays.fill(items, null);
    }

    @Override
    public void itemClicked(ItemView itemView) {
        if (waitingForItemPacket) {
            return;
        }

        this.currentItemView = itemView;
        // Items with a player slot need the server's use/wear/drop verdict; all other items open
        // at once with all three allowed.
        if (itemView.getItem().hasParam(CommonItemParam.PLAYER_SLOT)) {
            waitingForItemPacket = true;
            entityViewListener.sendPacket(new MMONetwork.PacketCheckItem(itemView.getItem().getId()));
        } else {
            openItem(itemView, true, true, true);
        }
    }

    private void addItem(Item item, int itemIdx) {
        // Converts the backpack index to the page-local one, e.g. index 10 on page 1 with 8 per
        // page gives frame 2.
        itemIdx = itemIdx - (page * ClientGS.settings.BACKPACK_CAPACITY);
        if (itemIdx < ClientGS.settings.BACKPACK_CAPACITY) {
            ItemView itemView = new ItemView(ctx, item, false);

            items[itemIdx] = itemView;
            itemView.setItemContainer(this);
            itemView.resize(new V2d((int)(slotSize * 1.3)));
            itemView.setPosition(slots[itemIdx].getSpriteModel().getPosition());

            add(itemView);
        }
    }

    private void use(ItemView itemView) {
        int id = itemView.getItem().getId();

        // The action carries the item id, its backpack index and a count of 1, and is sent only
        // for items with CAN_USE.
        if (itemView.getItem().hasParam(CommonItemParam.CAN_USE)) {
            entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.USE.ordinal(), id, getItemIdx(itemView), 1));
        }
    }

    private void wear(ItemView itemView) {
        int id = itemView.getItem().getId();

        // Toggles: a backpack item is put on, and a worn item is taken off.
        boolean isUnitItem = isUnitItem(itemView);
        if (!isUnitItem) {
            putOnItem(itemView);
        } else {
            takeOffItem(id);
        }
    }

    private void putOnItem(ItemView itemView) {
        entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.WEAR.ordinal(), itemView.getItem().getId(), getItemIdx(itemView), 1));
    }

    private void takeOffItem(int id) {
        // Taking off sends -1 for both the index and the count, since a worn item has no backpack
        // index.
        entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.WEAR.ordinal(), id, -1, -1));
    }

    @Override
    public void spendLevelPoint(int factorIndex, int delta) {
        // The local count drops at once, before the server is told.
        levelPoints -= delta;
        for (FactorIcon i : factorIcons) {
            i.updateLevelPoints();
        }

        entityViewListener.sendPacket(new MMONetwork.PacketAddLevelPoints(factorIndex, delta));
    }

    @Override
    public int getLevelPoints() {
        return levelPoints;
    }

    private void drop(ItemView itemView) {
        int id = itemView.getItem().getId();
        // The index must be read before removeFromBackpack nulls the entry, because getItemIdx
        // finds the view through items[].
        int itemIdx = getItemIdx(itemView);

        boolean removed = removeFromBackpack(itemView);
        // Only views on the current backpack page are dropped; worn items make removeFromBackpack
        // return false and nothing is sent.
        if (removed) {
            // The cast selects List.remove(Object), which removes the first entry equal to the id,
            // not the entry at that position.
            backpackItems.remove((Integer) id);
            remove(itemView);
            gravepack.addItem(id);

            entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.TAKE.ordinal(), id, itemIdx, -1));
        }
    }

    private boolean isUnitItem(ItemView itemView) {
        // Any view not on the current page counts as worn, including the character-slot views that
        // show() never stores in items[].
        for (ItemView i : items) {
            if (i == itemView) return false;
        }
        return true;
    }

    private boolean removeFromBackpack(ItemView itemView) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == itemView) {
                items[i] = null;
                return true;
            }
        }
        return false;
    }

    private int getItemIdx(ItemView itemView) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == itemView) {
                // Page-local position mapped back to the backpack index, e.g. page 2, frame 3 with
                // 8 per page gives 19; -1 when the view is not on this page.
                return page * ClientGS.settings.BACKPACK_CAPACITY + i;
            }
        }
        return -1;
    }

    private void openItem(ItemView itemView, boolean canUse, boolean canWear, boolean canDrop) {
        Item item = itemView.getItem();
        ItemDescription description = new ItemDescription(ctx, itemManager, itemView, canUse, canWear, canDrop);
        Button useBtn = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS));
        Button wearBtn = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, RpgCategory.EQUIP_ITEM));
        Button dropBtn = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, RpgCategory.DROP_ITEM));

        // x is the next button position in the description, raised after each button that is
        // added.
        int x = 0;
        if (item.hasParam(CommonItemParam.CAN_USE)) {
            useBtn.getSpriteModel().getTextureInfo().setPosition(itemView.getItem().getParam(CommonItemParam.CAN_USE) + 7);

            // For usable items, drop comes before use, and only for items in the backpack.
            if (!isUnitItem(itemView)) {
                description.addButton(dropBtn, x);
                x++;
            }

            description.addButton(useBtn, x);
            x++;
        }

        // All three flags are true for unchecked items, but those lack PLAYER_SLOT, so this branch
        // is reached only after a server check allowed all three.
        if (canUse && canWear && canDrop && item.hasParam(CommonItemParam.PLAYER_SLOT)) {
            if (isUnitItem(itemView)) {
                description.addButton(wearBtn, x);
            } else {
                // Usable items already got their drop button above, so drop is added here only for
                // the others.
                if (!item.hasParam(CommonItemParam.CAN_USE)) {
                    description.addButton(dropBtn, x);
                    x++;
                }
                description.addButton(wearBtn, x);
            }
        } else {
            if (!item.hasParam(CommonItemParam.CAN_USE)) {
                description.addButton(dropBtn, x);
            }
        }

        // Each button performs its action and then closes the description.
        useBtn.setOnClickListener(() -> {
            use(itemView);
            description.close();
            return true;
        });

        wearBtn.setOnClickListener(() -> {
            wear(itemView);
            description.close();
            return true;
        });

        dropBtn.setOnClickListener(() -> {
            drop(itemView);
            description.close();
            return true;
        });
    }

    @Override
    public void fling(V2d start, V2d velocity) {
        // Only an x offset of more than 80 turns the page: positive goes back and negative goes
        // forward.
        if (Math.abs(start.getX()) > 80) {
            int maxPage = (int) Math.ceil((float) capacity / ClientGS.settings.BACKPACK_CAPACITY) - 1;
            if (maxPage > 0) {
                if (start.getX() > 0) {
                    page--;
                } else {
                    page++;
                }
                // Wraps both ways, e.g. with 3 pages, going back from page 0 gives -1, which
                // becomes page 2.
                if (page > maxPage) {
                    page = 0;
                } else if (page < 0) {
                    page = maxPage;
                }

                refreshItems();
            }
        }
    }

    private void updateParameters() {
        // Both lists must be present; attributes must then hold at least one entry per perk row.
        if (attributes.isEmpty() || parameters.isEmpty()) return;

        for (int i = 0; i < values.size(); i++) {
            values.get(i).setText(String.valueOf(attributes.get(i)));
        }

        for (int i = 0; i < parameters.size(); i++) {
            // The text template comes from the notifications manager under the attribute name plus
            // "_value", upper-cased, so a lowercase "%1f" also matches.
            String text = ctx.getNotificationsManager().getString(ClientGS.settings.ATTRIBUTES_NAMES.get(i) + "_value").toUpperCase();
            String value;
            // A zero value for a decimal template shows "-".
            if(text.contains("%1F") && parameters.get(i) == 0) {
                value = "-";
            } else {
                // "%1F" must be replaced before "%1", or its "%1" part would be replaced and leave
                // a stray "F". The decimal form is the value / 1000 with one decimal and a dot
                // separator, e.g. 1500 gives "1.5"; "%1" gets the raw integer.
                value = text.replace("%1F", String.format(Locale.US,"%.1f", (float) parameters.get(i) / 1000)).replace("%1", String.valueOf(parameters.get(i)));
            }
            labels.get(i).setText(value);
        }
    }

    private TextLabel createLabel(String text) {
        // The font size is a quarter slot in integer division, e.g. slotSize 80 gives 20.
        return new TextLabel(ctx, new TextInfo(text, slotSize / 4, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT));
    }
}
