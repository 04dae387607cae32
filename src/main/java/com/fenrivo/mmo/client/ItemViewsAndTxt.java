package com.fenrivo.mmo.client;

import java.util.ArrayList;

/**
 * A text with its item tags taken out, and the item views made from those tags.
 */
public class ItemViewsAndTxt {

    public ArrayList<ItemView> itemViews;
    public String txt;
}
