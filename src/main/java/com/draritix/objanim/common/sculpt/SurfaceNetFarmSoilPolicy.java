/*
 * Maps three soil facts to the integer codes `SurfaceNetFarmSoilApi` exposes, giving existing
 * farmland priority over convertibility.
 */
package com.draritix.objanim.common.sculpt;

final class SurfaceNetFarmSoilPolicy {
    static final int UNSUPPORTED = 0;
    static final int CONVERTIBLE = 1;
    static final int VANILLA_FARMLAND = 2;

    private SurfaceNetFarmSoilPolicy() {
    }

    /**
     * If `vanillaFarmland` is true, the result is `VANILLA_FARMLAND` whatever the other flags say;
     * otherwise either of the other two flags gives `CONVERTIBLE`.
     */
    static int classify(boolean vanillaFarmland,
                        boolean directDirtOrGrass,
                        boolean completeOwnedDirtOrGrassCarrier) {
        if (vanillaFarmland) {
            return VANILLA_FARMLAND;
        }
        return directDirtOrGrass || completeOwnedDirtOrGrassCarrier
                ? CONVERTIBLE : UNSUPPORTED;
    }
}
