/*
 * Converts snow amounts counted in eighths of a block into snowball counts, volumes, layer splits,
 * render radii and break-speed thresholds. Every method is a stateless static function that clamps
 * its input before applying a formula, so negative counts never reach the arithmetic. Radius and
 * break speed both grow with the cube root of the mass.
 */
package com.draritix.objanim.common.snow;

public final class SnowMaterialMath {
    public static final int EIGHTHS_PER_BLOCK = 8;
    public static final int EIGHTHS_PER_SNOWBALL = 2;
    public static final float VOLUME_PER_EIGHTH = 0.125f;
    /**
     * Mass ceiling of 512 eighths, which is 64 full blocks; sanitizeEighths clamps every stored
     * mass into 0..512.
     */
    public static final int MAX_ENTITY_MASS_EIGHTHS = EIGHTHS_PER_BLOCK * 64;

    private SnowMaterialMath() {
    }

    public static int sanitizeEighths(int materialEighths) {
        return Math.max(0, Math.min(MAX_ENTITY_MASS_EIGHTHS, materialEighths));
    }

    public static int snowballCountCeil(int materialEighths) {
        int sanitized = Math.max(0, materialEighths);
        // Integer ceiling division: 3 eighths gives (3 + 1) / 2 = 2 snowballs, and 0 gives 0.
        return (sanitized + EIGHTHS_PER_SNOWBALL - 1) / EIGHTHS_PER_SNOWBALL;
    }

    public static float materialVolume(int materialEighths) {
        return Math.max(0, materialEighths) * VOLUME_PER_EIGHTH;
    }

    public record LayerPromotion(int promoteCurrentCell, int overflowAbove) {
    }

    /**
     * Splits loose snow into the layers that fill up the current cell and the remainder that overflows
     * above it. When promotion is not allowed or there is no loose snow, nothing is promoted.
     */
    public static LayerPromotion planLayerPromotion(
            int currentLayers, int looseEighths, boolean compressionFlat) {
        int safeCurrent = Math.max(1, Math.min(EIGHTHS_PER_BLOCK, currentLayers));
        int safeLoose = Math.max(0, looseEighths);
        if (!compressionFlat || safeLoose == 0) {
            return new LayerPromotion(0, 0);
        }
        // With 7 current layers and 2 loose eighths, 1 fills the cell and 1 overflows; a current
        // count outside 1..8 is clamped first.
        int promotable = Math.min(safeLoose, EIGHTHS_PER_BLOCK - safeCurrent);
        return new LayerPromotion(promotable, safeLoose - promotable);
    }

    public static float radiusForMass(int materialEighths) {
        int safe = Math.max(1, sanitizeEighths(materialEighths));
        double snowballEquivalent = safe / (double) EIGHTHS_PER_SNOWBALL;
        // With 8 eighths, or 4 snowballs, the radius is 0.115 * cbrt(4), about 0.18; the 0.58 cap
        // is reached near 257 eighths.
        return (float) Math.min(0.58, 0.115 * Math.cbrt(snowballEquivalent));
    }

    public static double breakImpactSpeed(int materialEighths) {
        int safe = Math.max(EIGHTHS_PER_SNOWBALL, sanitizeEighths(materialEighths));
        double blockEquivalent = safe / (double) EIGHTHS_PER_BLOCK;
        // Two eighths give 0.24 + cbrt(0.25) * 0.055, about 0.275, and the 512-eighth ceiling
        // gives 0.24 + 4 * 0.055 = 0.46.
        return Math.min(0.48, 0.24 + Math.cbrt(blockEquivalent) * 0.055);
    }
}
