package com.fenrivo.mmo.common.items;

/**
 * The params the client itself acts on. In item lines they are written by their constant name,
 * e.g. "STACKABLE:20 LEVEL:3".
 */
public enum CommonItemParam implements ItemParam {
    DESCRIPTION(ItemValueType.STRING),
    SUBTYPE(ItemValueType.STRING),
    SOUND(ItemValueType.STRING),
    // "container:lvl:chance:lvl:chance..."
    DROP(ItemValueType.STRING),
    MATRIX(ItemValueType.MATRIX),
    // attribute name -> bonus, e.g. "str:2:dex:-1"
    BONUS(ItemValueType.MODIFIERS),
    DAMAGE_TYPE(ItemValueType.LIST),
    // 1 shows the stack size, 2 shows the flag
    DISPLAY_VALUE(ItemValueType.INTEGER),
    LEVEL(ItemValueType.INTEGER),
    // stack size of a full stack
    STACKABLE(ItemValueType.INTEGER),
    AMMO_TYPE(ItemValueType.INTEGER),
    // frame of the use button, offset by 7
    CAN_USE(ItemValueType.INTEGER),
    MANA(ItemValueType.INTEGER),
    PLAYER_SLOT(ItemValueType.INTEGER),
    COMBINE_VALUE(ItemValueType.BOOLEAN),
    // id of what the item creates; created items take no backpack space
    CREATE(ItemValueType.INTEGER),
    SPELL(ItemValueType.BOOLEAN),
    TWOHAND(ItemValueType.BOOLEAN);

    private final ItemValueType valueType;

    CommonItemParam(ItemValueType valueType) {
        this.valueType = valueType;
    }

    /**
     * Looks the name up among all constants, not only this one, so any constant in
     * ClientGS.itemParams resolves every common param.
     */
    @Override
    public ItemParam fromString(String name) {
        for (CommonItemParam param : values()) {
            if (param.name().equals(name)) {
                return param;
            }
        }
        return null;
    }

    @Override
    public ItemValueType getValueType() {
        return valueType;
    }

    @Override
    public String getName() {
        return name();
    }
}
