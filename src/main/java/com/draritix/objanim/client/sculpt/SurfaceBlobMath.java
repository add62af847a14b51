package com.draritix.objanim.client.sculpt;

/** Pure scale and placement math for surface blobs. */
public final class SurfaceBlobMath {
    /** Smallest configurable blob size in blocks. */
    public static final float MIN_SIZE_BLOCKS = 0.5f;
    /** Largest configurable blob size in blocks. */
    public static final float MAX_SIZE_BLOCKS = 8.0f;
    /** World coordinates repeat with this period, in blocks. */
    public static final double WORLD_PERIOD = 840.0d;
    public static final float PLACEMENT_RADIUS_SCALE = 0.72f;
    public static final float PLACEMENT_DEPTH_SCALE = 2.05f;

    private SurfaceBlobMath() {}

    public static float clampConfiguredSize(float configured) {
        // Math.min and Math.max pass NaN through, so NaN and both infinities fall back to 1 block
        // instead of reaching the cell math.
        return Float.isFinite(configured) ? Math.max(MIN_SIZE_BLOCKS, Math.min(MAX_SIZE_BLOCKS, configured)) : 1.0f;
    }

    /** Smallest cell count per period, at the largest blob size. */
    private static final int MIN_CELLS = (int) Math.ceil(WORLD_PERIOD / MAX_SIZE_BLOCKS);
    /** Largest cell count per period, at the smallest blob size. */
    private static final int MAX_CELLS = (int) Math.floor(WORLD_PERIOD / MIN_SIZE_BLOCKS);
    /**
     * Must stay below MIN_CELLS and MAX_CELLS: they are not compile-time constants, so a builder
     * run before them would see 0 and return an empty table. 840 cells always passes the exactness
     * test, so the table is never empty.
     */
    private static final int[] EXACT_CELL_COUNTS = buildExactCellCounts();

    private static int[] buildExactCellCounts() {
        // One slot for each count from 105 to 1680; only the passing counts are kept below.
        final int[] scratch = new int[MAX_CELLS - MIN_CELLS + 1];
        int count = 0;
        for (int cells = MIN_CELLS; cells <= MAX_CELLS; cells++)
            if (isExactCellCount(cells)) scratch[count++] = cells;
        final int[] exact = new int[count];
        System.arraycopy(scratch, 0, exact, 0, count);
        return exact;
    }

    /** True when the float multiplier cells / period scales the period back to exactly {@code cells}. */
    public static boolean isExactCellCount(int cells) {
        if (cells < 1) return false;
        // The multiplier is rounded to float before the round trip. For example, 840 cells gives
        // exactly 1.0f.
        final float multiplier = (float)((double) cells / WORLD_PERIOD);
        return (float)(WORLD_PERIOD * multiplier) == cells;
    }

    public static int cellsPerWorldPeriod(float configured) {
        final float clamped = clampConfiguredSize(configured);
        // This is 840 divided by the size, rounded: 3 blocks gives 280 cells and 0.5 gives 1680.
        // The clamp below only guards rounding at the range ends.
        int cells = Math.max(1, Math.round((float)(WORLD_PERIOD / clamped)));
        cells = Math.max(MIN_CELLS, Math.min(MAX_CELLS, cells));
        return nearestExactCellCount(cells);
    }

    private static int nearestExactCellCount(int cells) {
        int best = EXACT_CELL_COUNTS[0], bestDistance = Integer.MAX_VALUE;
        for (final int candidate : EXACT_CELL_COUNTS) {
            final int distance = Math.abs(candidate - cells);
            // The comparison is strict and the counts ascend, so a tie keeps the smaller count.
            if (distance >= bestDistance) continue;
            bestDistance = distance;
            best = candidate;
            if (distance == 0) break;
        }
        return best;
    }

    /** Exact-cell sizes that are multiples of a quarter block, smallest first. */
    public static float[] selectableSizes() {
        final float[] scratch = new float[EXACT_CELL_COUNTS.length];
        int count = 0;
        // Walking from the most cells to the fewest yields sizes smallest first.
        for (int i = EXACT_CELL_COUNTS.length - 1; i >= 0; i--) {
            final float size = periodicSizeForCells(EXACT_CELL_COUNTS[i]);
            // Keeps sizes within 1e-6 of a quarter-block multiple. For example, 840 cells gives
            // 1.0 and 1680 gives 0.5.
            if (Math.abs(size * 4f - Math.round(size * 4f)) <= 1.0e-6f) scratch[count++] = size;
        }
        final float[] sizes = new float[count];
        System.arraycopy(scratch, 0, sizes, 0, count);
        return sizes;
    }

    private static float periodicSizeForCells(int cells) {
        return (float)(WORLD_PERIOD / cells);
    }

    public static float periodicSize(float configured) {
        return (float)(WORLD_PERIOD / cellsPerWorldPeriod(configured));
    }

    public static float wrappedWorldCoordinate(double coordinate) {
        if (!Double.isFinite(coordinate)) return 0f;
        // Floored, so negative coordinates wrap upward: -1 becomes 839. Non-finite input gives 0.
        return (float)(coordinate - Math.floor(coordinate / WORLD_PERIOD) * WORLD_PERIOD);
    }

    /** Coordinate reduced into [-420, 420). */
    public static float centeredWorldCoordinate(double coordinate) {
        if (!Double.isFinite(coordinate)) return 0f;
        // Shifting by half a period before flooring centres the range: 500 gives -340, and 420
        // gives -420.
        return (float)(coordinate - Math.floor((coordinate + WORLD_PERIOD * 0.5d) / WORLD_PERIOD) * WORLD_PERIOD);
    }

    /** Signed index of the period containing the coordinate, matching {@link #centeredWorldCoordinate}. */
    public static int cameraEpoch(double coordinate) {
        if (!Double.isFinite(coordinate)) return 0;
        // Uses the same floor as centeredWorldCoordinate, so a coordinate equals its centered
        // value plus epoch times 840.
        return (int) Math.floor((coordinate + WORLD_PERIOD * 0.5d) / WORLD_PERIOD);
    }

    /** Signed section origin block, recovered from a camera-relative offset. */
    public static int recoveredSectionOriginSigned(float chunkOffset, float centeredCamera) {
        if (!Float.isFinite(chunkOffset) || !Float.isFinite(centeredCamera)) return 0;
        final float cameraFloor = (float) Math.floor(centeredCamera);
        final float cameraFraction = centeredCamera - cameraFloor;
        // Offset plus camera fraction is the whole-block distance from the camera floor. Adding
        // 0.5 before flooring rounds away float error. Camera 10.25 with offset 5.75 gives 6, then
        // 16.
        int sectionMinusCameraBlock = (int) Math.floor(chunkOffset + cameraFraction + 0.5f);
        return sectionMinusCameraBlock + (int) cameraFloor;
    }

    /** Same as the signed form, reduced modulo the world period. */
    public static int recoveredSectionOriginModulo(float chunkOffset, float wrappedCamera) {
        if (!Float.isFinite(chunkOffset) || !Float.isFinite(wrappedCamera)) return 0;
        final float cameraFloor = (float) Math.floor(wrappedCamera);
        final float cameraFraction = wrappedCamera - cameraFloor;
        int sectionMinusCameraBlock = (int) Math.floor(chunkOffset + cameraFraction + 0.5f);
        // floorMod keeps negative sums inside [0, 840).
        return Math.floorMod(sectionMinusCameraBlock + (int) cameraFloor, 840);
    }

    public static int periodicWorldBlock(int sectionOriginModulo, int localBlock) {
        return Math.floorMod(sectionOriginModulo + localBlock, 840);
    }

    /**
     * floor((worldBlockModulo + subBlock) * cpp / 840), wrapped into [0, cpp). The integer part of
     * the numerator is split off first so only the small remainder goes through float math.
     */
    public static int periodicCellBase(int worldBlockModulo, float subBlock, int cpp) {
        // At most 839 * 1680 = 1409520, well inside int range.
        final int numerator = Math.floorMod(worldBlockModulo, 840) * cpp;
        final int quotient = numerator / 840, remainder = numerator - quotient * 840;
        // Example: block 100, subBlock 0.5 and cpp 280 give quotient 33, remainder 280 and tail
        // 0.5, so base 33. This matches floor(100.5 * 280 / 840).
        final float tail = (remainder + subBlock * cpp) / 840f;
        final int carry = (int) Math.floor(tail);
        final int base = quotient + carry;
        // With subBlock in [0, 1), the base can reach cpp only at the end of the period; that
        // value wraps to cell 0.
        return base >= cpp ? base - cpp : base;
    }

    /** Fractional position within the cell of {@link #periodicCellBase}. */
    public static float periodicCellFraction(int worldBlockModulo, float subBlock, int cpp) {
        final int numerator = Math.floorMod(worldBlockModulo, 840) * cpp;
        final int quotient = numerator / 840, remainder = numerator - quotient * 840;
        final float tail = (remainder + subBlock * cpp) / 840f;
        return tail - (float) Math.floor(tail);
    }

    /** Member phase is the periodic cell fraction. */
    public static float periodicMemberPhase(int worldBlockModulo, float subBlock, int cpp) {
        return periodicCellFraction(worldBlockModulo, subBlock, cpp);
    }

    /** Cell index of an epoch-local coordinate, offset by the cells of all preceding epochs. */
    public static int globalCellBase(float epochLocalCoordinate, int epoch, int cpp) {
        if (!Float.isFinite(epochLocalCoordinate) || cpp < 1) return 0;
        // Flooring rounds negative positions down: -0.5 with 840 cells gives cell -1 before the
        // epoch offset.
        final float scaled = epochLocalCoordinate * (float)((double)cpp / WORLD_PERIOD);
        return (int) Math.floor(scaled) + epoch * cpp;
    }

    public static float globalCellFraction(float epochLocalCoordinate, int cpp) {
        if (!Float.isFinite(epochLocalCoordinate) || cpp < 1) return 0f;
        final float scaled = epochLocalCoordinate * (float)((double)cpp / WORLD_PERIOD);
        return scaled - (float) Math.floor(scaled);
    }

    public static double periodClosureError(float configured) {
        final int cells = cellsPerWorldPeriod(configured);
        final double size = periodicSize(configured);
        // Measures how far the float size times the cell count misses 840.
        return Math.abs(size * cells - WORLD_PERIOD);
    }

    /** The 81 offsets: the 3x3x3 core plus a 3x3 face at distance 2 on each side of each axis. */
    public static boolean isExact81Candidate(int dx, int dy, int dz) {
        final int ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ax > 2 || ay > 2 || az > 2) return false;
        final int outerAxes = (ax == 2 ? 1 : 0) + (ay == 2 ? 1 : 0) + (az == 2 ? 1 : 0);
        // At most one axis may sit at distance 2, so (2, 1, -1) counts and (2, 2, 0) does not. The
        // 27 core offsets plus 6 faces of 9 give 81.
        return outerAxes <= 1 && (outerAxes == 1 || (ax <= 1 && ay <= 1 && az <= 1));
    }

    public static int exactCandidateCount() {
        int count = 0;
        // Scans all 125 offsets of the 5x5x5 cube; 81 of them pass.
        for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++)
            for (int dz = -2; dz <= 2; dz++) if (isExact81Candidate(dx, dy, dz)) count++;
        return count;
    }

    /** Width of the band near a cell face within which the outer offset on that side is kept. */
    public static float outerCandidateBand() {
        return Math.max(0f, 0.3260001f);
    }

    /**
     * Subset of the 81 offsets: core offsets always; an outer offset only when the fraction on its
     * axis lies within the outer band on that side.
     */
    public static boolean isAdaptiveCandidate(float fx, float fy, float fz, int dx, int dy, int dz) {
        // A fraction outside [0, 1) rejects even the core offsets.
        if (!isUnitFraction(fx) || !isUnitFraction(fy) || !isUnitFraction(fz) || !isExact81Candidate(dx, dy, dz))
            return false;
        final int ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ax <= 1 && ay <= 1 && az <= 1) return true;
        final float band = outerCandidateBand();
        // Only one axis can be at distance 2 here. With the band at 0.326, fx 0.2 keeps dx -2 and
        // fx 0.8 keeps dx +2.
        if (ax == 2) return dx < 0 ? fx <= band : fx >= 1f - band;
        if (ay == 2) return dy < 0 ? fy <= band : fy >= 1f - band;
        return dz < 0 ? fz <= band : fz >= 1f - band;
    }

    /** True when the nearest jittered point of the offset cell lies within the placement depth reach. */
    public static boolean canReachDepthSupport(float fx, float fy, float fz, int dx, int dy, int dz) {
        if (!isUnitFraction(fx) || !isUnitFraction(fy) || !isUnitFraction(fz)) return false;
        final float lx = lowerAxisDistance(fx, dx), ly = lowerAxisDistance(fy, dy), lz = lowerAxisDistance(fz, dz);
        final float depthEnd = 1.4760001f;
        // Comparing squared distances avoids a square root. The bound is strict.
        return lx * lx + ly * ly + lz * lz < depthEnd * depthEnd;
    }

    public static int adaptiveCandidateCount(float fx, float fy, float fz) {
        int count = 0;
        for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++)
            for (int dz = -2; dz <= 2; dz++) if (isAdaptiveCandidate(fx, fy, fz, dx, dy, dz)) count++;
        return count;
    }

    /** Distance to the offset cell's centre along one axis after the largest jitter toward it. */
    private static float lowerAxisDistance(float fraction, int cellOffset) {
        // Example: fraction 0.2 toward offset 1 gives |0.2 - 1.5| - 0.35 = 0.95. Toward offset 0
        // the jitter covers the gap, giving 0.
        return Math.max(Math.abs(fraction - (cellOffset + 0.5f)) - PLACEMENT_JITTER_HALF_RANGE, 0f);
    }

    private static boolean isUnitFraction(float value) {
        // Fractions must lie in [0, 1); 1 itself is rejected.
        return Float.isFinite(value) && value >= 0f && value < 1f;
    }

    /** Largest jitter away from a cell centre, in cells. */
    public static final float PLACEMENT_JITTER_HALF_RANGE = 0.35f;
}
