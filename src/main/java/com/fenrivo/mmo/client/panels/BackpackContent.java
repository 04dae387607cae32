package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Backpack grid of the Omega inventory tab, and the base of FTBackpack and CharacterContent. All
 * data comes from PacketBackpackItemsV3, asked for with GET_BACKPACK_AND_CHARACTER when the tab is
 * built; the server sends it again after each use, wear or drop. A page holds BACKPACK_CAPACITY
 * slots and the page count follows the capacity from PacketBackpackCapacity.
 */
public class BackpackContent extends PageTabContent implements ItemsContainer, PacketListener {

    protected final ClientItemManager itemManager;
    protected final EntityViewListener entityViewListener;
    private final Gravepack gravepack;
    protected ArrayList<Integer> backpackItems = new ArrayList<>();
    /**
     * Worn items indexed by equipment slot, -1 for an empty slot.
     */
    protected ArrayList<Integer> unitItems = new ArrayList<>();
    protected ArrayList<Integer> attributes = new ArrayList<>();
    protected long gold;
    protected int level, xp, xpLevel, life, maxLife, levelPoints;
    /**
     * Backpack views of the current page with their absolute backpack index. Worn items are not in
     * here, which is how a click tells the two apart.
     */
    private final HashMap<ItemView, Integer> pageItems = new HashMap<>();
    private ItemView currentItemView;
    /**
     * Backpack index of currentItemView taken at the click, null for a worn item.
     */
    private Integer currentIndex;
    private boolean waitingForItemPacket;

    public BackpackContent(GameContext ctx, ClientItemManager itemManager, EntityViewListener entityViewListener, Gravepack gravepack) {
        super(ctx, new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)),
                new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
        this.itemManager = itemManager;
        this.entityViewListener = entityViewListener;
        this.gravepack = gravepack;
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_BACKPACK_AND_CHARACTER.ordinal()));
    }

    /**
     * Index of the last page for a backpack of size slots, e.g. 20 slots at 8 a page give 2.
     */
    static int lastPage(int size, int perPage) {
        return size <= perPage ? 0 : (size - 1) / perPage;
    }

    /**
     * Slots drawn on a page: a full page, the rest on the last one, none past the end.
     */
    static int slotsOnPage(int size, int page, int perPage) {
        return Math.max(0, Math.min(perPage, size - page * perPage));
    }

    /**
     * The backpack is as big as the capacity the server gave, or the item list if that is longer.
     */
    private int backpackSize() {
        return Math.max(entityViewListener.getCapacity(), backpackItems.size());
    }

    @Override
    public void show(int slotSize, int margin) {
        entityViewListener.registerPacketListener(MMONetwork.PacketBackpackItemsV3.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketItemValid.class, this);
        this.slotSize = slotSize;
        this.margin = margin;
        addFrame();
        addCaption(getCaption());
        pagesCount = lastPageIndex();
        if (page > pagesCount) {
            page = 0;
        }
        super.show(slotSize, margin);
        showContent();
    }

    /**
     * The page arrows turn backpack pages.
     */
    int lastPageIndex() {
        return lastPage(backpackSize(), ClientGS.settings.BACKPACK_CAPACITY);
    }

    String getCaption() {
        return ctx.getNotificationsManager().getString("backpack");
    }

    void showContent() {
        if (isVertical()) {
            addBackpackGrid(-1.35, 2.4, 4);
            addGold(0, -2.9);
        } else {
            addBackpackGrid(-2.25, 1.35, 6);
            addGold(0, -1.75);
        }
    }

    @Override
    public void hide() {
        super.hide();
        entityViewListener.unregisterPacketListener(this);
        pageItems.clear();
    }

    /**
     * Frame-relative position given in slots.
     */
    V2d at(double x, double y) {
        return new V2d(slotSize * x, slotSize * y);
    }

    /**
     * Draws the current page in rows of cols cells, the first cell at (x, y) slots from the frame
     * centre. Slots without an item get an empty frame.
     */
    void addBackpackGrid(double x, double y, int cols) {
        int perPage = ClientGS.settings.BACKPACK_CAPACITY;
        int cell = (int) (slotSize * 0.9);
        for (int i = 0; i < slotsOnPage(backpackSize(), page, perPage); i++) {
            int idx = page * perPage + i;
            V2d pos = new V2d(slotSize * x + cell * (i % cols), slotSize * y - cell * (i / cols));
            if (idx < backpackItems.size()) {
                ItemView itemView = new ItemView(ctx, itemManager.createItemById(backpackItems.get(idx)), true);
                itemView.resize(new V2d(cell));
                itemView.setPosition(pos);
                itemView.setItemContainer(this);
                pageItems.put(itemView, idx);
                frame.add(itemView);
            } else {
                frame.add(new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME), pos, new V2d(cell)));
            }
        }
    }

    void addGold(double x, double y) {
        GoldCounter counter = new GoldCounter(ctx, gold, (int) (slotSize * (GS.isOmega() ? 0.3 : 0.5)), false,
                GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK);
        counter.setPosition(at(x, y));
        frame.add(counter);
    }

    /**
     * The hero figure with the worn items, centred at (x, y) slots from the frame centre and
     * cell pixels a slot. Clicking a worn item offers to use or take it off.
     */
    void addFigure(double x, double y, int cell) {
        Icon figure = createFigure(ctx, itemManager, entityViewListener.getHero().isWoman(), unitItems, cell, this);
        figure.setPosition(at(x, y));
        frame.add(figure);
    }

    /**
     * A figure of three by four slots of slotSize pixels, each worn item placed by
     * FTBackpack.getUnitItemPosition. An id of -1 leaves its slot empty.
     */
    public static Icon createFigure(GameContext ctx, ClientItemManager itemManager, boolean woman, ArrayList<Integer> unitItems,
                                    int slotSize, ItemsContainer container) {
        Icon figure = new Icon(ctx, new TextureInfo(woman ? CommonPack.WOMAN_CHARACTER_ITEMS : CommonPack.MAN_CHARACTER_ITEMS, 0));
        figure.getSpriteModel().setRequestedSize(new V2d(slotSize * 3, slotSize * 4));
        for (int i = 0; i < unitItems.size(); i++) {
            V2d pos = FTBackpack.getUnitItemPosition(i, slotSize);
            if (unitItems.get(i) != -1 && pos != null) {
                ItemView item = new ItemView(ctx, itemManager.createItemById(unitItems.get(i)), false);
                item.setPosition(pos);
                item.resize(new V2d(slotSize));
                item.setItemContainer(container);
                figure.add(item);
            }
        }
        return figure;
    }

    @Override
    public void onReceivePacket(Object packet) {
        if (packet instanceof MMONetwork.PacketItemValid) {
            // Any reply unlocks clicks again, even one that opens nothing.
            waitingForItemPacket = false;
            MMONetwork.PacketItemValid valid = (MMONetwork.PacketItemValid) packet;
            if (currentItemView != null && valid.valid.size() >= 3) {
                openItem(currentItemView, currentIndex, valid.valid.get(0), valid.valid.get(1), valid.valid.get(2));
            }
        } else if (packet instanceof MMONetwork.PacketBackpackItemsV3) {
            MMONetwork.PacketBackpackItemsV3 p = (MMONetwork.PacketBackpackItemsV3) packet;
            backpackItems = p.items;
            unitItems = p.unitItems;
            attributes = p.attributes != null ? p.attributes : new ArrayList<>();
            gold = p.gold;
            level = p.level;
            xp = p.xp;
            xpLevel = p.xpLevel;
            life = p.life;
            maxLife = p.maxLife;
            levelPoints = p.levelPoints;
            if (isVisible()) {
                refresh();
            }
        }
    }

    @Override
    public void itemClicked(ItemView itemView) {
        // One check at a time: clicks wait for the PacketItemValid answer.
        if (waitingForItemPacket) {
            return;
        }
        currentItemView = itemView;
        currentIndex = pageItems.get(itemView);
        // Items that go in an equipment slot need the server to say what is allowed; others open
        // with everything allowed.
        if (itemView.getItem().hasParam(CommonItemParam.PLAYER_SLOT)) {
            waitingForItemPacket = true;
            entityViewListener.sendPacket(new MMONetwork.PacketCheckItem(itemView.getItem().getId()));
        } else {
            openItem(itemView, currentIndex, true, true, true);
        }
    }

    /**
     * Opens the description with a use button (CAN_USE items), a wear button (slot items: it puts
     * a backpack item on and takes a worn one off) and a drop button (backpack items only). idx is
     * the backpack index, null for a worn item.
     */
    private void openItem(ItemView itemView, Integer idx, boolean canUse, boolean canWear, boolean canDrop) {
        Item item = itemView.getItem();
        int id = item.getId();
        ItemDescription description = new ItemDescription(ctx, itemManager, itemView, canUse, canWear, canDrop);
        ArrayList<Button> buttons = new ArrayList<>();
        if (canUse && item.hasParam(CommonItemParam.CAN_USE)) {
            // The use button frame is the CAN_USE value offset by 7.
            Button use = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, item.getParam(CommonItemParam.CAN_USE) + 7));
            use.setOnClickListener(() -> {
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.USE.ordinal(), id, idx != null ? idx : -1, 1));
                description.close();
                return true;
            });
            buttons.add(use);
        }
        if (canWear && item.hasParam(CommonItemParam.PLAYER_SLOT)) {
            Button wear = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, idx != null ? RpgCategory.EQUIP_ITEM : RpgCategory.UNEQUIP_ITEM));
            wear.setOnClickListener(() -> {
                // Taking off has no backpack position, so both indexes are -1.
                entityViewListener.sendPacket(idx != null
                        ? new MMONetwork.PacketItemAction(ItemAction.WEAR.ordinal(), id, idx, 1)
                        : new MMONetwork.PacketItemAction(ItemAction.WEAR.ordinal(), id, -1, -1));
                description.close();
                return true;
            });
            buttons.add(wear);
        }
        if (canDrop && idx != null) {
            Button drop = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, RpgCategory.DROP_ITEM));
            drop.setOnClickListener(() -> {
                // Dropped items land in the gravepack at once; the server sends the new backpack.
                backpackItems.remove((int) idx);
                gravepack.addItem(id);
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.TAKE.ordinal(), id, idx, -1));
                description.close();
                refresh();
                return true;
            });
            buttons.add(drop);
        }
        // One button sits in the centre, two at the sides, three fill all positions.
        for (int i = 0; i < buttons.size(); i++) {
            description.addButton(buttons.get(i), buttons.size() == 1 ? 1 : buttons.size() == 2 ? i * 2 : i);
        }
    }
}
