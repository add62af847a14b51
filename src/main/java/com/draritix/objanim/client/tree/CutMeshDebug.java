package com.draritix.objanim.client.tree;

/**
 * Debug colouring of cut meshes, cycled by a key: 0 off, 1 one colour per mesh part, 2 one colour
 * per triangle. Parts are 0 lower, 1 upper, 2 top cap, 3 bottom cap.
 */
public final class CutMeshDebug {
    /** Lower red, upper green, top cap blue, bottom cap yellow. */
    private static final int[] PART_COLORS = {0xFF4040, 0x40FF40, 0x4080FF, 0xFFE040};

    private static volatile int mode;

    private CutMeshDebug() {}

    public static void toggle() {
        mode = (mode + 1) % 3;
    }

    public static int getMode() {
        return mode;
    }

    public static boolean isEnabled() {
        return mode != 0;
    }

    /** 0xRRGGBB for the triangle at index in the given part; white while off or for unknown parts. */
    public static int getColor(int part, int index) {
        if (mode == 0 || part < 0 || part >= PART_COLORS.length) return 0xFFFFFF;
        if (mode == 1) return PART_COLORS[part];
        // A multiplicative hash spreads neighbouring triangles over distinct hues; the floor of 0x40
        // per channel keeps every colour visible against dark bark.
        int hash = (index * 0x9E3779B1) ^ (part * 0x85EBCA6B);
        hash ^= hash >>> 15;
        return (hash & 0xFFFFFF) | 0x404040;
    }
}
