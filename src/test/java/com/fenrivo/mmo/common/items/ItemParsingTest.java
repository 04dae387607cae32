/*
 * Checks how item parameter names resolve to keys and how an item's numeric id splits into its
 * parts. CommonItemParam constants resolve common names, and a DynamicItemParam resolves the names
 * added to it; both return null for names they don't hold. Item then finds a parameter's value
 * through the key that was resolved.
 */
package com.fenrivo.mmo.common.items;

import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ItemParsingTest {

    @Test
    void paramNamesResolveToTheKeysCallersLookUp() {
        // any constant in ClientGS.itemParams resolves every common param of an item line
        assertSame(CommonItemParam.STACKABLE, CommonItemParam.LEVEL.fromString("STACKABLE"));
        assertSame(CommonItemParam.MATRIX, CommonItemParam.DISPLAY_VALUE.fromString("MATRIX"));
        // A name that only a DynamicItemParam holds gives null here.
        assertNull(CommonItemParam.LEVEL.fromString("ARMOR"));

        DynamicItemParam dynamic = new DynamicItemParam();
        dynamic.add("ARMOR", ItemValueType.INTEGER);
        ItemParam armor = dynamic.fromString("ARMOR");
        assertEquals("ARMOR", armor.getName());
        assertEquals(ItemValueType.INTEGER, armor.getValueType());
        assertNull(dynamic.fromString("LEVEL"));

        // ClientGS.init runs twice: a re-registered name still finds the params parsed before
        HashMap<ItemParam, ItemValue> params = new HashMap<>();
        params.put(armor, new ItemValue(12));
        // Adding the same name again must still let the key resolved before find its value in the
        // map.
        dynamic.add("ARMOR", ItemValueType.INTEGER);
        Item item = new Item(5, "3", "shield", params);
        // getParam gives the value as an int and getParamValue as an ItemValue, so 12 appears both
        // as 12 and as 12L.
        assertEquals(12, item.getParam(dynamic.fromString("ARMOR")));
        assertEquals(12L, item.getParamValue(armor).getLong());
    }

    @Test
    void idRanges() {
        HashMap<ItemParam, ItemValue> none = new HashMap<>();
        // core 12, stack 5, flag 7
        Item stack = new Item(2000120507, "3", "arrow", none);
        assertEquals(12, stack.getCoreId());
        assertEquals(5, stack.getStackSize());
        assertEquals(7, stack.getFlag());
        assertFalse(stack.isEntity());

        // An entity id yields its core id, 42 here, and a stack size of 0.
        Item entity = new Item(1000000042, "", "entity", none);
        assertTrue(entity.isEntity());
        assertEquals(42, entity.getCoreId());
        assertEquals(0, entity.getStackSize());

        // An id as small as 10005 is read whole as the core id, with flag 0 and not as an entity.
        Item plain = new Item(10005, "3", "sword", none);
        assertFalse(plain.isEntity());
        assertEquals(10005, plain.getCoreId());
        assertEquals(0, plain.getFlag());
    }
}
