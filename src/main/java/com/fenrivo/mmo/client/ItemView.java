/*
 * Draws one item as a HUD playable: the item image, an optional frame, a badge for certain id
 * ranges, and optional value and price numbers. Children are rebuilt when the frame changes. After
 * any frame change or resize, updateValue runs again so the value number follows the current size.
 * A single click inside the sprite bounds is passed to the owning ItemsContainer, such as
 * Gravepack. compareTo orders views by item id.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.Number;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class ItemView extends Playable implements Comparable<ItemView> {

    private final Item item;
    private Number priceNumber;
    private Number valueNumber;
    private int fullPrice;
    private ItemsContainer container;
    private boolean available = true;
    private boolean border;
    private Icon icon;
    private Icon superIcon;
    private final TextureInfo itemTi;

    public ItemView(GameContext ctx, Item item, TextureInfo frameTi) {
        super(ctx);
        this.item = item;
        this.border = frameTi != null;
        // Entity items take their texture from the entity view maker. An icon starting with a
        // digit is a frame index in the shared items texture. Any other icon names its own texture
        // under items/. In the last two cases the item's MATRIX param, if present, is passed
        // along.
        if (item.isEntity()) {
            itemTi = ctx.getEntityViewMaker().getTexture(item.getCoreId());
        } else {
            itemTi = Character.isDigit(item.getIcon().charAt(0)) ? new TextureInfo(
                    TexturePack.getTexture("items", item.hasParam(CommonItemParam.MATRIX) ? item.getParamValue(CommonItemParam.MATRIX).getMatrix() : null),
                    Integer.parseInt(item.getIcon())) :
                    new TextureInfo(TexturePack.getTexture("items/" + item.getIcon(),
                            item.hasParam(CommonItemParam.MATRIX) ? item.getParamValue(CommonItemParam.MATRIX).getMatrix() : null));
        }
        // With a frame, the sprite shows the frame and the item image becomes a child icon; on
        // Omega an item with id -1 gets a different frame.
        if (frameTi != null) {
            spriteModel = item.getId() == -1 && GS.isOmega() ? new SpriteModel(new TextureInfo(CommonPack.FRAMES, 5)) : new SpriteModel(frameTi);
            add(icon = new Icon(ctx, itemTi));
        } else {
            spriteModel = new SpriteModel(itemTi);
        }
        // Ids above 10000 and below 30000 get a badge: 15000 uses badge 0 and 25000 uses badge 1.
        if (item.getId() > 10000 && item.getId() < 30000) {
            superIcon = new Icon(ctx, new TextureInfo(CommonPack.SUPER_ITEMS, item.getId() < 20000 ? 0 : 1));
            add(superIcon);
        }
        updateValue();
    }

    public ItemView(GameContext ctx, Item item) {
        this(ctx, item, true);
    }

    /**
     * A border uses the standard item frame; without one the sprite shows the item image directly.
     */
    public ItemView(GameContext ctx, Item item, boolean border) {
        this(ctx, item, border ? new TextureInfo(CommonPack.ITEM_FRAME) : null);
    }

    private void updateValue() {
        // COMBINE_VALUE packs both values into one number: stack size 3 and flag 7 display as 307.
        if (item.getId() >= 2000000000 && item.getStackSize() > 0) {
            if (item.hasParam(CommonItemParam.COMBINE_VALUE)) {
                displayValue(item.getStackSize() * 100 + item.getFlag());
            } else if (!item.hasParam(CommonItemParam.DISPLAY_VALUE) || item.getParam(CommonItemParam.DISPLAY_VALUE) == 1) {
                displayValue(item.getStackSize());
            }
        }
        // This can run after the branch above. displayValue drops the earlier number, so the flag
        // wins.
        if (item.getFlag() > 0 && item.hasParam(CommonItemParam.DISPLAY_VALUE) && item.getParam(CommonItemParam.DISPLAY_VALUE) == 2) {
            displayValue(item.getFlag());
        }
    }

    /**
     * Puts the frame in a child icon sized to the current sprite, keeping the sprite's own
     * texture.
     */
    public void addBorder(TextureInfo frameTexture) {
        this.border = true;
        icon = new Icon(ctx, frameTexture);
        icon.getSpriteModel().setRequestedSize(spriteModel.getRequestedSize());
        add(icon);
        updateValue();
    }

    public void addLabel(TextLabel label) {
        // Clearing border makes drawParentFirst return true on Omega when no price is set.
        this.border = false;
        add(label);
    }

    public void removeBorder() {
        // This drops every child, including any icon and label, and the sprite shows the item
        // image in place of a frame; the price and the super icon stay. The icon field stays set,
        // so resize still sizes it.
        playables.clear();
        spriteModel.setTextureInfo(itemTi);
        if (superIcon != null) add(superIcon);
        if (priceNumber != null) add(priceNumber);
        this.border = false;
        updateValue();
    }

    /**
     * Sets the sprite, item icon and badge to the same size. The value number is rebuilt because
     * its font and offset come from the sprite size.
     */
    public void resize(V2d size) {
        getSpriteModel().setRequestedSize(size);
        if (icon != null) {
            icon.getSpriteModel().setRequestedSize(size);
        }
        if (superIcon != null) {
            superIcon.getSpriteModel().setRequestedSize(size);
        }
        updateValue();
    }

    public void scale(double factor) {
        getSpriteModel().scale(factor);
        if (icon != null) {
            icon.getSpriteModel().scale(factor);
        }
        if (superIcon != null) {
            superIcon.getSpriteModel().scale(factor);
        }
        updateValue();
    }

    public void setItemContainer(ItemsContainer itemContainer) {
        this.container = itemContainer;
    }

    public void setPosition(V2d position) {
        spriteModel.setPosition(position);
    }

    public void setPosition(V2f position) {
        spriteModel.setPosition(position);
    }

    /**
     * Handles only single clicks. A hit inside the sprite is consumed even without a container,
     * while sound, vibration and the callback need one.
     */
    @Override
    public boolean onEvent(Event event) {
        switch (event.getEventType()) {
            // click
            case GameEvent.SINGLE_CLICK:
                if (Calculator.contains(spriteModel.getPosition(), getSpriteModel().getRequestedSize(), ((UIEvent) event).getPosition())) {
                    if (container != null) {
                        ctx.getEffectsManager().playSound(SoundDefinitions.CLICK.getName());
                        ctx.getEffectsManager().vibrate(ClientGS.settings.CLICK_VIBRATE_TIME);
                        container.itemClicked(this);
                    }
                    return true;
                }
        }
        return false;
    }

    @Override
    public boolean drawParentFirst() {
        // Non-Omega builds always draw the sprite before its children. Omega does so only when a
        // price is shown or there is no border.
        return GS.isOmega() ? priceNumber != null || !border : true;
    }

    public int getValue() {
        // Returns 1 when no value number is displayed.
        return valueNumber != null ? (int) valueNumber.getNumber() : 1;
    }

    /**
     * Replaces any earlier value number, so only the latest call shows. For a 90 pixel item the
     * font is 21 on Omega (90 / 4.2, truncated) and 30 elsewhere.
     */
    public void displayValue(int value) {
        if (valueNumber != null) {
            playables.remove(valueNumber);
        }
        int itemSize = spriteModel.getRequestedSize().getX();
        V2d position = GS.isFT() ? new V2d(0, itemSize / 3) :
                GS.isOmega() ? new V2d((int) (-itemSize / 2.7), itemSize / 2.8) :
                        new V2d(-itemSize / 3, -itemSize / 3);
        add(valueNumber = new Number(ctx, position, value, GS.isOmega() ? FontType.OMEGA_YELLOW_BOLD : FontType.BLACK,
                (int) (itemSize / (GS.isOmega() ? 4.2 : 3)), GS.isOmega() ? TextAlign.LEFT : TextAlign.CENTER));
    }

    @Override
    public int compareTo(ItemView o) {
        return item.getId() - o.getItem().getId();
    }

    public Item getItem() {
        return item;
    }

    public int getPrice() {
        return fullPrice;
    }

    /**
     * A negative price marks the item unavailable, shows it in red and stores its absolute value
     * as fullPrice. The shown number is shortened: 12345 becomes 12 with k, and 2500000 becomes
     * 2500 and then 2 with m; 9999 stays as is.
     */
    public void setPrice(int price) {
        available = true;
        if (price < 0) {
            price = -price;
            available = false;
        }
        fullPrice = price;
        Character c = null;
        if (price > 9999) {
            price /= 1000;
            if (price > 999) {
                price /= 1000;
                c = 'm';
            } else {
                c = 'k';
            }
        }
        if (priceNumber != null) {
            playables.remove(priceNumber);
        }
        // The previous price number is removed, and the new one is sized and placed from the
        // sprite's current requested size.
        int size = spriteModel.getRequestedSize().getX();
        FontType fontType = GS.isOmega() ? FontType.OMEGA_BOLD : FontType.WHITE;
        if (!available) {
            fontType = FontType.RED;
        }
        V2d position = GS.isOmega() ? new V2d((int) (-size / 2.7), -size / 2.8) : new V2d(0, -size / 3);
        priceNumber = new Number(ctx, position, price, fontType, (int) (size / (GS.isOmega() ? 4.2 : 3)),
                GS.isOmega() ? TextAlign.LEFT : TextAlign.CENTER, c);
        priceNumber.getSpriteModel().getTextInfo().setShadow(new V2f(0, 0.1f));
        add(priceNumber);
    }

    public boolean isAvailable() {
        return available;
    }
}
