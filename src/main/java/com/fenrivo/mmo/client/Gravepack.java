/*
 * Shows dropped items in a small grid on the HUD. A timer takes the oldest item away, and the
 * player can tap an item to pick it up or press a clear button to drop them all. addItem places
 * each new item in the first of 30 free grid cells and schedules one clear event for it. onEvent
 * removes index 0 on each of those events. Taps and the clear button remove items at once and send
 * packets through the entity view listener. The manualRemoved counter lets a pending timer event
 * pass without removing anything, once for each item taken out by hand.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class Gravepack extends Playable implements ItemsContainer {

    protected final GameContext ctx;
    private final ArrayList<ItemView> items = new ArrayList<>();
    private final EntityViewListener entityViewListener;
    protected final ClientItemManager itemManager;
    /**
     * Caps both the free-cell search in addItem and the layout loop in setScreenSize; items past
     * the 30th keep their old positions when the grid is laid out again.
     */
    private final int gravepackCapacity = 30;
    private final Button clearButton;
    private boolean visible = true;
    /**
     * Each manual removal queued a timer event that is now owed no item; the next GRAVEPACK_CLEAR
     * consumes one count instead of removing the oldest item.
     */
    private int manualRemoved = 0;
    private V2d screenSize = ConstantV2d.V0;
    private V2d position = ConstantV2d.V0;
    /**
     * Grid cursor advanced by getItemPosition; callers reset it to 0,0 before each layout pass.
     */
    private int col = 0;
    private int row = 0;

    public Gravepack(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager) {
        super(ctx);
        this.ctx = ctx;
        this.entityViewListener = entityViewListener;
        this.itemManager = itemManager;
        this.clearButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.FRAMES, 8) : new TextureInfo(CommonPack.UI_CONTROLLS,
                RpgCategory.CLEAR));
        // Clears the local grid first, which also counts every item in manualRemoved, then asks
        // the server to clear its copy.
        clearButton.setOnClickListener(() -> {
            clear();
            removeAll();
            updateClearButtonPos();
            return true;
        });
    }

    /**
     * Lays out the items again from the first cell in list order, so any gaps left by removed
     * items close up.
     */
    public void setScreenSize(V2d screenSize) {
        this.screenSize = screenSize;
        col = 0;
        row = 0;
        clearButton.setSize(GS.isOmega() ? getIconSize() : UIHelper.getScaledIconSize(0.7));
        for (int i = 0; i < items.size() && i < gravepackCapacity; i++) {
            ItemView item = items.get(i);
            item.resize(getIconSize());
            item.setPosition(getItemPosition());
        }
        updateClearButtonPos();
    }

    private void updateClearButtonPos() {
        if (!visible) {
            return;
        }
        boolean portrait = screenSize.getX() < screenSize.getY();
        if (!items.isEmpty()) {
            int itemSize = getIconSize().getX();
            if (GS.isOmega()) {
                clearButton
                        .setPosition(new V2d(screenSize.getX() - itemSize * (portrait ? 2.5 : 3.5) - UIHelper.getRightMargin(), screenSize.getY() - itemSize * 0.5 - position.getY()));
            } else {
                clearButton.setPosition(new V2d((int) (itemSize * 1.16), screenSize.getY() - itemSize * 2.21 - UIHelper.getTopMargin()));
            }
            // The contains check keeps the button from being added twice; on MMORTS it is never
            // added.
            if (!GS.isMMORTS() && !ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(clearButton)) {
                ctx.getLayerManager().getHudLayer().addPlayable(clearButton);
            }
        } else {
            ctx.getLayerManager().getHudLayer().remove(clearButton);
        }
    }

    public void addItem(int itemId) {
        addItem(new ItemView(ctx, itemManager.createItemById(itemId)));
    }

    private V2d getIconSize() {
        return UIHelper.getIconSize();
    }

    /**
     * Each added item schedules its own clear event, so the item count and the queued events grow
     * together.
     */
    protected void addItem(ItemView item) {
        if (visible) {
            ctx.getLayerManager().getHudLayer().addPlayable(item);
        }
        item.resize(getIconSize());
        col = 0;
        row = 0;
        // Walks cells from the start and takes the first one whose position exactly matches no
        // current item. If all 30 are taken, setPosition is never called and the item keeps its
        // current position.
        for (int i = 0; i < gravepackCapacity; i++) {
            V2d itemPosition = getItemPosition();
            boolean free = true;
            for (ItemView v : items) {
                if (v.getSpriteModel().getPosition().toV2d().equals(itemPosition)) {
                    free = false;
                    break;
                }
            }
            if (free) {
                item.setPosition(itemPosition);
                break;
            }
        }
        item.setItemContainer(this);
        items.add(item);
        ctx.getTaskExecutor().addTask(this, GameEvent.gravePackClearEvent, ClientGS.settings.DROP_ITEM_TIME);
        updateClearButtonPos();
    }

    private V2d getItemPosition() {
        int itemSize = getIconSize().getX();
        if (GS.isMMORTS()) {
            // Compound assignment truncates back to int, so a 100 pixel icon gets 110 pixel cells.
            itemSize *= 1.1f;
        }
        boolean portrait = screenSize.getX() < screenSize.getY();
        // On Omega, columns start 1.5 (portrait) or 2.5 (landscape) icons left of the right edge
        // minus the right margin. Elsewhere they start half an icon right of position. In both
        // cases rows go down from the top, offset by position.
        V2d itemPosition = GS.isOmega() ? new V2d((int) (screenSize.getX() - itemSize * (portrait ? 1.5 : 2.5)) + col * itemSize - UIHelper.getRightMargin(),
                screenSize.getY() - itemSize / 2 - row * itemSize - position.getY()) :
                new V2d(position.getX() + itemSize / 2 + col * itemSize, screenSize.getY() - itemSize / 2 - row * itemSize - position.getY());
        col++;
        if (GS.isOmega()) {
            // Example on Omega in landscape with 100 pixel icons, a 1000 pixel screen and no
            // margin: x goes 750, 850, 950, then the cursor wraps to a new row.
            if (col == (portrait ? 2 : 3)) {
                col = 0;
                row++;
            }
        } else {
            // Non-Omega rows wrap once x passes the screen width minus about 3.44 icons.
            if (itemPosition.getX() > screenSize.getX() - itemSize * 3 - itemSize / 2.25) {
                col = 0;
                row++;
            }
        }
        return itemPosition;
    }

    @Override
    public boolean onEvent(Event event) {
        switch (event.getEventType()) {
            // gravepack clear timer
            case GameEvent.GRAVEPACK_CLEAR:
                if (manualRemoved > 0) {
                    manualRemoved--;
                } else {
                    // Removes the oldest item, since items are kept in insertion order.
                    if (!items.isEmpty()) {
                        ctx.getLayerManager().getHudLayer().remove(items.remove(0));
                        refresh();
                        updateClearButtonPos();
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public void itemClicked(ItemView itemView) {
        // Index is taken before removal and sent with the TAKE action and a count of 1, so the
        // packet names the item's slot in the list.
        int index = items.indexOf(itemView);
        items.remove(itemView);
        ctx.getLayerManager().getHudLayer().remove(itemView);
        manualRemoved++;
        refresh();
        updateClearButtonPos();
        entityViewListener
                .sendPacket(new MMONetwork.PacketItemAction(ItemAction.TAKE.ordinal(), itemView.getItem().getId(), index, 1));
    }

    private void removeAll() {
        entityViewListener.sendPacket(new MMONetwork.PacketClearGravepack());
    }

    /**
     * Adds every item to the HUD layer again and restores the clear button.
     */
    public void show() {
        items.forEach(itemView -> ctx.getLayerManager().getHudLayer().addPlayable(itemView));
        visible = true;
        updateClearButtonPos();
    }

    public void clear() {
        items.forEach(itemView -> {
            ctx.getLayerManager().getHudLayer().remove(itemView);
            // Counting each item here lets every event already queued for it pass without removing
            // anything.
            manualRemoved++;
        });
        items.clear();
    }

    /**
     * Moves the grid's offset and lays it out again at the layer manager's current screen size.
     */
    public void setPosition(V2d position) {
        this.position = position;
        setScreenSize(ctx.getLayerManager().getScreenSize());
    }

    private void refresh() {
        // Lays out again only when the newest item sits at y 0; otherwise the other items keep
        // their positions and the removed item leaves a gap.
        if (!items.isEmpty() && items.get(items.size() - 1).getSpriteModel().getPosition().getY() == 0) {
            setScreenSize(ctx.getLayerManager().getScreenSize());
        }
    }
}
