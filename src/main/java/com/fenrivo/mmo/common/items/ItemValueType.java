package com.fenrivo.mmo.common.items;

/**
 * Value types of item params. The names are also the "type" values of DISPLAYED_PARAMS in
 * settings.json.
 */
public enum ItemValueType {
    INTEGER, LONG, STRING, LIST, MODIFIERS, BOOLEAN, MATRIX
}
