package com.fenrivo.mmo.common.items;

import java.util.HashMap;

/**
 * An item definition. Ids from 1000000000 to 1999999999 are generic entities (core id = entity
 * id); ids from 2000000000 up are stacks, 2000000000 + core*10000 + stack*100 + flag.
 */
public class Item {
    private static final int ENTITY_BASE = 1000000000;
    private static final int STACK_BASE = 2000000000;

    private final int id;
    private final String icon;
    private final String name;
    private final HashMap<ItemParam, ItemValue> params;

    /**
     * @param icon a frame index of the items sheet if it starts with a digit, else a texture name
     *             under items/
     */
    public Item(int id, String icon, String name, HashMap<ItemParam, ItemValue> params) {
        this.id = id;
        this.icon = icon;
        this.name = name;
        this.params = params;
    }

    public int getId() {
        return id;
    }

    /**
     * The base item id of a stack, the entity id of an entity item, otherwise the id itself.
     */
    public int getCoreId() {
        if (id >= STACK_BASE) {
            return (id - STACK_BASE) / 10000;
        }
        if (id >= ENTITY_BASE) {
            return id - ENTITY_BASE;
        }
        return id;
    }

    /**
     * The stack size of a stack id, else 0.
     */
    public int getStackSize() {
        return id >= STACK_BASE ? (id / 100) % 100 : 0;
    }

    /**
     * The flag of a stack id, else 0.
     */
    public int getFlag() {
        return id >= STACK_BASE ? id % 100 : 0;
    }

    public boolean isEntity() {
        return id >= ENTITY_BASE && id < STACK_BASE;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public boolean hasParam(ItemParam param) {
        return params.containsKey(param);
    }

    /**
     * The value of an INTEGER param. The param must be present.
     */
    public int getParam(ItemParam param) {
        return params.get(param).getInt();
    }

    public ItemValue getParamValue(ItemParam param) {
        return params.get(param);
    }

    public HashMap<ItemParam, ItemValue> getParams() {
        return params;
    }
}
