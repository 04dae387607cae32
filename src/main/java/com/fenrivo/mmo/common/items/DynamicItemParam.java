package com.fenrivo.mmo.common.items;

import java.util.HashMap;
import java.util.Objects;

/**
 * Params known only by name, registered from settings.json DISPLAYED_PARAMS. The no-arg instance
 * is the registry; fromString hands out one param per registered name. Params are equal by name
 * and type, so registering the same name again keeps existing items' keys valid.
 */
public class DynamicItemParam implements ItemParam {
    private final String name;
    private final ItemValueType valueType;
    private final HashMap<String, DynamicItemParam> params = new HashMap<>();

    public DynamicItemParam() {
        this(null, null);
    }

    private DynamicItemParam(String name, ItemValueType valueType) {
        this.name = name;
        this.valueType = valueType;
    }

    /**
     * Registers name with its type; a repeated name takes the latest type.
     */
    public void add(String name, ItemValueType type) {
        params.put(name, new DynamicItemParam(name, type));
    }

    @Override
    public ItemParam fromString(String name) {
        return params.get(name);
    }

    @Override
    public ItemValueType getValueType() {
        return valueType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DynamicItemParam)) return false;
        DynamicItemParam other = (DynamicItemParam) o;
        return Objects.equals(name, other.name) && valueType == other.valueType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, valueType);
    }
}
