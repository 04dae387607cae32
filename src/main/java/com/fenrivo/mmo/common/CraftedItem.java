package com.fenrivo.mmo.common;

import java.util.HashMap;

/**
 * A crafting recipe. id is the resulting item, elements maps ingredient item id to count, chance
 * is the success chance in tenths of a percent; a negative chance marks an output recipe.
 */
public class CraftedItem {
    public int id;
    public HashMap<Integer, Integer> elements;
    public int chance;

    public CraftedItem() {
    }

    public CraftedItem(int id, HashMap<Integer, Integer> elements, int chance) {
        this.id = id;
        this.elements = elements;
        this.chance = chance;
    }
}
