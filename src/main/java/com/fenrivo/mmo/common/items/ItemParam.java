package com.fenrivo.mmo.common.items;

/**
 * A named, typed item parameter. Params are keys of an item's param map.
 */
public interface ItemParam {
    /**
     * @return the param called name as item lines write it, or null if this source does not
     * know the name
     */
    ItemParam fromString(String name);

    ItemValueType getValueType();

    String getName();
}
