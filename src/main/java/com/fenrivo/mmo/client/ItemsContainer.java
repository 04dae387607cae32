package com.fenrivo.mmo.client;

/**
 * Owner of item views, told when one of them is clicked.
 */
public interface ItemsContainer {

    void itemClicked(ItemView itemView);
}
