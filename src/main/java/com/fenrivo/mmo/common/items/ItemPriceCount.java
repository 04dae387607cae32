package com.fenrivo.mmo.common.items;

/**
 * One line of a player shop's sell or buy list.
 */
public class ItemPriceCount {
    public int itemId;
    public int price;
    public int count;

    public ItemPriceCount() {
    }

    public ItemPriceCount(int itemId, int price, int count) {
        this.itemId = itemId;
        this.price = price;
        this.count = count;
    }
}
