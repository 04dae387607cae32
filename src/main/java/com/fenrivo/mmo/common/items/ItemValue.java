/*
 * Holds one param value in a single Object field: each constructor boxes its argument and each
 * getter casts it back. The kind is therefore fixed at construction, and a getter of another kind
 * fails with a ClassCastException.
 */
package com.fenrivo.mmo.common.items;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A param value of one of the ItemValueType kinds. Each getter expects the matching kind.
 */
public class ItemValue {
    private final Object value;

    public ItemValue(int value) {
        this.value = value;
    }

    public ItemValue(String value) {
        this.value = value;
    }

    public ItemValue(ArrayList<String> value) {
        this.value = value;
    }

    public ItemValue(HashMap<String, Integer> value) {
        this.value = value;
    }

    public ItemValue(boolean value) {
        this.value = value;
    }

    public ItemValue(float[] value) {
        this.value = value;
    }

    public int getInt() {
        // Reads through Number rather than Integer, so it accepts any boxed numeric value, not
        // only one from the int constructor.
        return ((Number) value).intValue();
    }

    /**
     * Numbers of any width widened to long.
     */
    public long getLong() {
        return ((Number) value).longValue();
    }

    public String getText() {
        return (String) value;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getList() {
        return (ArrayList<String>) value;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Integer> getModifiers() {
        return (HashMap<String, Integer>) value;
    }

    public boolean isTrue() {
        return (Boolean) value;
    }

    public float[] getMatrix() {
        return (float[]) value;
    }
}
