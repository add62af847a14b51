/*
 * Exposes the dynamic surface ABI constants and a detachment check that returns true
 * unconditionally.
 */
package com.draritix.objanim.common.sculpt;

public final class SculptDetachedFidelityGate {

    public static final int REQUIRED_DYNAMIC_SURFACE_ABI = 1;
    private static final int IMPLEMENTED_DYNAMIC_SURFACE_ABI = 1;

    private SculptDetachedFidelityGate() {
    }

    public static boolean permitsDetachment() {
        return true;
    }
}
