package com.draritix.objanim.common.sculpt;

/**
 * Cheap macro-lattice check: proves that a block holds no surface when all eight of its corner
 * samples carry the same finite outside value. Any other input is inconclusive.
 */
public final class SculptFineMacroOutsidePreproof {
    private SculptFineMacroOutsidePreproof() {
    }

    /**
     * Returns true only when the block provably holds no surface. False means inconclusive, never
     * that a surface exists. A null sampler is always inconclusive.
     */
    public static boolean provesNoSurface(
            SculptFineCoverage.MacroLatticeSampler macroLattice, int blockX, int blockY, int blockZ) {
        if (macroLattice == null) {
            return false;
        }
        // Corner names list offsets in x, z, y order, e.g. c110 is (x+1, y, z+1), matching the
        // corner order of the dual-vertex computation.
        float c000 = macroLattice.sample(blockX, blockY, blockZ);
        float c100 = macroLattice.sample(blockX + 1, blockY, blockZ);
        float c110 = macroLattice.sample(blockX + 1, blockY, blockZ + 1);
        float c010 = macroLattice.sample(blockX, blockY, blockZ + 1);
        float c001 = macroLattice.sample(blockX, blockY + 1, blockZ);
        float c101 = macroLattice.sample(blockX + 1, blockY + 1, blockZ);
        float c111 = macroLattice.sample(blockX + 1, blockY + 1, blockZ + 1);
        float c011 = macroLattice.sample(blockX, blockY + 1, blockZ + 1);
        // All corners must match the first, finite, outside corner bit for bit; NaN values never
        // match.
        if (Float.isFinite(c000) && !SurfaceNetDensityField.isInside(c000)) {
            // Comparing raw bits treats 0.0 and -0.0 as different, so corners that differ only in
            // sign stay inconclusive.
            int expectedBits = Float.floatToRawIntBits(c000);
            return sameFiniteRawBits(c100, expectedBits)
                    && sameFiniteRawBits(c110, expectedBits)
                    && sameFiniteRawBits(c010, expectedBits)
                    && sameFiniteRawBits(c001, expectedBits)
                    && sameFiniteRawBits(c101, expectedBits)
                    && sameFiniteRawBits(c111, expectedBits)
                    && sameFiniteRawBits(c011, expectedBits);
        }
        // Any inside or non-finite first corner remains inconclusive.
        return false;
    }

    /**
     * True only for a finite value whose raw bits equal expectedBits.
     */
    private static boolean sameFiniteRawBits(float value, int expectedBits) {
        return Float.isFinite(value)
                && Float.floatToRawIntBits(value) == expectedBits;
    }
}
