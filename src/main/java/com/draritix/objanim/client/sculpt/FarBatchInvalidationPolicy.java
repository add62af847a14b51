package com.draritix.objanim.client.sculpt;

import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * Owns the single-pass far-terrain invalidation envelope.
 *
 * <p>A block can be a support for at most three neighbouring batch regions: its
 * own region plus at most one axial neighbour on each axis.</p>
 */
final class FarBatchInvalidationPolicy {
    static final int REGION_SECTIONS = 4;
    /**
     * One region spans 64 blocks along each axis.
     */
    static final int REGION_BLOCKS = REGION_SECTIONS * 16;
    static final int STEP = 4;
    static final int MAX_REGIONS_PER_BLOCK = 3;

    private FarBatchInvalidationPolicy() {}

    /**
     * Since 64 > 2 * STEP, at most one X neighbour and one Z neighbour are added. Example: blockX
     * -1 gives regX -1 and localX 63 ≥ 60, so region 0 is added too.
     */
    static void addAffectedRegionKeys(LongSet keys, int blockX, int blockZ) {
        int regX = Math.floorDiv(blockX, REGION_BLOCKS);
        int regZ = Math.floorDiv(blockZ, REGION_BLOCKS);
        keys.add(packRegionKey(regX, regZ));
        int localX = Math.floorMod(blockX, REGION_BLOCKS);
        int localZ = Math.floorMod(blockZ, REGION_BLOCKS);
        if (localX < STEP) keys.add(packRegionKey(regX - 1, regZ));
        if (localX >= REGION_BLOCKS - STEP) keys.add(packRegionKey(regX + 1, regZ));
        if (localZ < STEP) keys.add(packRegionKey(regX, regZ - 1));
        if (localZ >= REGION_BLOCKS - STEP) keys.add(packRegionKey(regX, regZ + 1));
    }

    static long packRegionKey(int regX, int regZ) {
        // Masking keeps a negative regX from sign-extending into the Z half. regX -1, regZ 2 packs
        // to 0x00000002FFFFFFFF.
        return (regX & 0xFFFFFFFFL) | ((long) regZ << 32);
    }

    static int regionX(long key) { return (int) key; }
    static int regionZ(long key) { return (int) (key >> 32); }
}
