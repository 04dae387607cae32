package com.fenrivo.mmo.common.util;

/**
 * Shared square sizes. They are plain V2d objects: callers must copy before changing one.
 */
public class ConstantV2d {
    public static final V2d V0 = new V2d(0);
    public static final V2d V24 = new V2d(24);
    public static final V2d V32 = new V2d(32);
    public static final V2d V64 = new V2d(64);
    public static final V2d V128 = new V2d(128);
}
