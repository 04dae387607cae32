package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.items.ItemParam;
import com.fenrivo.mmo.common.items.ItemValue;

import java.util.HashMap;

/**
 * An empty slot: a framed view of the item with id -1, which takes no clicks in windows.
 */
public class EmptyItem extends ItemView {

    /**
     * Shared by every item that has no params of its own.
     */
    public static final HashMap<ItemParam, ItemValue> params = new HashMap<>();

    public EmptyItem(GameContext ctx) {
        super(ctx, new Item(-1, "0", "", params));
    }
}
