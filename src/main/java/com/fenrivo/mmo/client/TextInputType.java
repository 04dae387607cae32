package com.fenrivo.mmo.client;

/**
 * TEXT is capped at settings.TEXT_INPUT_MAX_LENGTH, UNLIMITED_TEXT is not, NUMBER takes digits only.
 */
public enum TextInputType {
    TEXT, UNLIMITED_TEXT, NUMBER
}
