package com.fenrivo.mmo.client;

/**
 * The third field of an effects.list line. The constants are lower-case because the file names
 * them so.
 */
public enum EffectType {
    particles,
    animation,
    direction8_animation,
    image,
    direction16
}
