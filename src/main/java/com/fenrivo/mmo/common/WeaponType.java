package com.fenrivo.mmo.common;

/**
 * Kind of the hero's current weapon, sent in PacketBackpackItemsV3 as the ordinal. The client does
 * not read it.
 */
public enum WeaponType {
    MELEE, RANGED
}
