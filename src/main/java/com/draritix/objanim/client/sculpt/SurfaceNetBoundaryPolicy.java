/*
 * Decides which section emits each Surface-Net cell so that every cell in the one-cell closure
 * ring around a section is meshed once. Grid coordinates are shifted by GRID_TO_LOCAL into
 * section-local ones, where 0..15 is the core and -1..16 the closure. shouldEmitLocalCell always
 * keeps core cells. For a halo cell it finds the owning section from the global coordinate, leaves
 * the cell to that owner if it is available, and otherwise picks one available neighbour of the
 * owner. Snapshot supplies the availability of the 5×5×5 sections around the emitting section, and
 * the emitter is its center.
 */
package com.draritix.objanim.client.sculpt;

import java.util.Arrays;

/**
 * Small deterministic coordinate policy for Surface-Net cell ownership.
 *
 * <p>Core cells of a section are always emitted by that section. Halo cells
 * in the closure ring are emitted by exactly one available section, chosen
 * from the sections adjacent to the cell's absent owner.
 */
public final class SurfaceNetBoundaryPolicy {
    /**
     * Grid index 2 is local 0, so a grid spans local -2 onward; for example grid 18 is local 16,
     * the upper halo layer.
     */
    public static final int GRID_TO_LOCAL = 2;
    public static final int CORE_MIN = 0;
    public static final int CORE_MAX_EXCLUSIVE = 16;
    public static final int CLOSURE_MIN = CORE_MIN - 1;
    public static final int CLOSURE_MAX_EXCLUSIVE = CORE_MAX_EXCLUSIVE + 1;
    /**
     * Local block range -3..19 inclusive; only a range test is made on it here.
     */
    public static final int DENSITY_SOURCE_MIN = CORE_MIN - 3;
    public static final int DENSITY_SOURCE_MAX_EXCLUSIVE = CORE_MAX_EXCLUSIVE + 4;

    private SurfaceNetBoundaryPolicy() {}

    public static boolean isCoreLocalCell(int localX, int localY, int localZ) {
        return inRange(localX, CORE_MIN, CORE_MAX_EXCLUSIVE)
            && inRange(localY, CORE_MIN, CORE_MAX_EXCLUSIVE)
            && inRange(localZ, CORE_MIN, CORE_MAX_EXCLUSIVE);
    }

    public static boolean isClosureLocalCell(int localX, int localY, int localZ) {
        return inRange(localX, CLOSURE_MIN, CLOSURE_MAX_EXCLUSIVE)
            && inRange(localY, CLOSURE_MIN, CLOSURE_MAX_EXCLUSIVE)
            && inRange(localZ, CLOSURE_MIN, CLOSURE_MAX_EXCLUSIVE);
    }

    /**
     * True only for the one-cell shell at local -1 or 16 on at least one axis, with all axes
     * inside -1..16.
     */
    public static boolean isHaloLocalCell(int localX, int localY, int localZ) {
        return isClosureLocalCell(localX, localY, localZ) && !isCoreLocalCell(localX, localY, localZ);
    }

    public static boolean isDensitySourceLocalBlock(int localX, int localY, int localZ) {
        return inRange(localX, DENSITY_SOURCE_MIN, DENSITY_SOURCE_MAX_EXCLUSIVE)
            && inRange(localY, DENSITY_SOURCE_MIN, DENSITY_SOURCE_MAX_EXCLUSIVE)
            && inRange(localZ, DENSITY_SOURCE_MIN, DENSITY_SOURCE_MAX_EXCLUSIVE);
    }

    /**
     * Shifts by GRID_TO_LOCAL on every axis and applies the local rule; a null snapshot yields
     * false.
     */
    public static boolean shouldEmitGridCell(
        int gridX,
        int gridY,
        int gridZ,
        Snapshot availability
    ) {
        return shouldEmitLocalCell(
            gridX - GRID_TO_LOCAL,
            gridY - GRID_TO_LOCAL,
            gridZ - GRID_TO_LOCAL,
            availability
        );
    }

    public static boolean isCoreGridCell(int gridX, int gridY, int gridZ) {
        return isCoreLocalCell(
            gridX - GRID_TO_LOCAL,
            gridY - GRID_TO_LOCAL,
            gridZ - GRID_TO_LOCAL
        );
    }

    public static boolean shouldEmitLocalCell(
        int localX,
        int localY,
        int localZ,
        Snapshot availability
    ) {
        // Anything outside the closure ring is never emitted, whatever the availability.
        if (availability == null || !isClosureLocalCell(localX, localY, localZ)) return false;

        // Core cells always belong to the current section.
        if (isCoreLocalCell(localX, localY, localZ)) return true;

        // Long arithmetic keeps center*16 from overflowing int before floorSection range-checks
        // the result.
        long globalX = availability.centerX() * 16L + localX;
        long globalY = availability.centerY() * 16L + localY;
        long globalZ = availability.centerZ() * 16L + localZ;
        // Math.floorDiv is used so that negative coordinates map to the section below: local -1 at
        // center 0 gives global -1 and owner -1, not 0.
        int ownerX = floorSection(globalX);
        int ownerY = floorSection(globalY);
        int ownerZ = floorSection(globalZ);
        // An available owner emits the halo cell itself.
        if (availability.isAvailable(ownerX, ownerY, ownerZ)) return false;

        // Only axes where the cell lies on its owner's face add a second candidate, so the search
        // covers at most 2×2×2 sections.
        int[] candidatesX = candidates(globalX, ownerX);
        int[] candidatesY = candidates(globalY, ownerY);
        int[] candidatesZ = candidates(globalZ, ownerZ);

        // MAX_VALUE marks that no available candidate has been found yet.
        int bestX = Integer.MAX_VALUE;
        int bestY = Integer.MAX_VALUE;
        int bestZ = Integer.MAX_VALUE;
        int bestDistance = Integer.MAX_VALUE;
        for (int candidateX : candidatesX) {
            for (int candidateY : candidatesY) {
                for (int candidateZ : candidatesZ) {
                    // The absent owner is skipped; it was already found unavailable.
                    if (candidateX == ownerX && candidateY == ownerY && candidateZ == ownerZ) continue;
                    if (!availability.isAvailable(candidateX, candidateY, candidateZ)) continue;
                    int distance = Math.abs(candidateX - ownerX)
                        + Math.abs(candidateY - ownerY)
                        + Math.abs(candidateZ - ownerZ);
                    // Nearest by Manhattan distance from the owner, ties broken by smaller x, then
                    // y, then z. For center (0,0,0) and local (16,16,5), the owner is (1,1,0). The
                    // candidates (0,1,0) and (1,0,0) both lie at distance 1, and (0,1,0) wins the
                    // tie. The center, at distance 2, emits only if both are unavailable.
                    if (distance < bestDistance
                        || (distance == bestDistance && lexicographicallyBefore(
                            candidateX, candidateY, candidateZ, bestX, bestY, bestZ
                        ))
                    ) {
                        bestX = candidateX;
                        bestY = candidateY;
                        bestZ = candidateZ;
                        bestDistance = distance;
                    }
                }
            }
        }

        // The nearest available neighbour (ties broken lexicographically) of the
        // absent owner emits the cell; emit here only if that winner is this section.
        return bestDistance != Integer.MAX_VALUE
            && bestX == availability.centerX()
            && bestY == availability.centerY()
            && bestZ == availability.centerZ();
    }

    /**
     * Phase 0 is the low face of the owner, so the lower neighbour joins. Phase 15 is the high
     * face, so the upper neighbour joins. Any other phase keeps only the owner. A halo cell at
     * local -1 has phase 15, and at local 16 has phase 0; either way the center is among the
     * candidates.
     */
    private static int[] candidates(long grid, int owner) {
        int phase = (int) Math.floorMod(grid, 16L);
        if (phase == 0) return new int[] {owner - 1, owner};
        if (phase == 15) return new int[] {owner, owner + 1};
        return new int[] {owner};
    }

    /**
     * Throws IllegalArgumentException rather than wrapping when the section index leaves int
     * range. This happens, for example, for a center at Integer.MAX_VALUE with local 16.
     */
    private static int floorSection(long value) {
        long floored = Math.floorDiv(value, 16L);
        if (floored < Integer.MIN_VALUE || floored > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Surface-Net section coordinate out of int range: " + floored);
        }
        return (int) floored;
    }

    private static boolean lexicographicallyBefore(
        int xA, int yA, int zA,
        int xB, int yB, int zB
    ) {
        if (xA != xB) return xA < xB;
        if (yA != yB) return yA < yB;
        return zA < zB;
    }

    private static boolean inRange(int value, int minInclusive, int maxExclusive) {
        return value >= minInclusive && value < maxExclusive;
    }

    /** Immutable center-relative availability for the 5×5×5 section neighbourhood. */
    public static final class Snapshot {
        public static final int RADIUS = GRID_TO_LOCAL;
        private static final int SIDE = RADIUS * 2 + 1;
        private static final int CELL_COUNT = SIDE * SIDE * SIDE;
        private final int centerX;
        private final int centerY;
        private final int centerZ;
        private final boolean[] available;
        private final boolean allAvailable;

        /**
         * Requires exactly 125 entries laid out as index() describes. The array is copied, so
         * later changes by the caller do not affect this snapshot.
         */
        public Snapshot(int centerX, int centerY, int centerZ, boolean[] available) {
            if (available == null || available.length != CELL_COUNT) {
                throw new IllegalArgumentException("Expected " + CELL_COUNT + " availability entries");
            }
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.available = Arrays.copyOf(available, available.length);
            this.allAvailable = false;
        }

        /**
         * Compact snapshot in which every section within the radius is
         * available, without allocating an availability array.
         */
        private Snapshot(int centerX, int centerY, int centerZ) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.available = null;
            this.allAvailable = true;
        }

        public static Snapshot allAvailable(int centerX, int centerY, int centerZ) {
            return new Snapshot(centerX, centerY, centerZ);
        }

        public int centerX() { return centerX; }
        public int centerY() { return centerY; }
        public int centerZ() { return centerZ; }

        /**
         * Sections beyond radius two on any axis are reported unavailable, even for an
         * allAvailable snapshot.
         */
        public boolean isAvailable(int sectionX, int sectionY, int sectionZ) {
            int dx = sectionX - centerX;
            int dy = sectionY - centerY;
            int dz = sectionZ - centerZ;
            return Math.abs(dx) <= RADIUS
                && Math.abs(dy) <= RADIUS
                && Math.abs(dz) <= RADIUS
                && (allAvailable || available[index(dx, dy, dz)]);
        }

        public static int entryCount() {
            return CELL_COUNT;
        }

        /**
         * Orders entries x-major, then y, then z, each shifted by the radius. Delta (0,0,0) maps
         * to (2*5+2)*5+2 = 62, and the range is 0..124.
         */
        public static int index(int dx, int dy, int dz) {
            if (Math.abs(dx) > RADIUS || Math.abs(dy) > RADIUS || Math.abs(dz) > RADIUS) {
                throw new IndexOutOfBoundsException("Availability delta outside radius two");
            }
            return ((dx + RADIUS) * SIDE + (dy + RADIUS)) * SIDE + (dz + RADIUS);
        }
    }
}
