/*
 * Answers queries about section density fields for smooth terrain. The cache and warm-queue hooks
 * have empty bodies, so callers get zero counts, null summaries and the single shared empty
 * SectionField. The one query that does work is sectionMayHaveSmoothableBlocks, which checks block
 * states directly against the snow-overlay and smoothable tests.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class SurfaceNetRegistry {
    private SurfaceNetRegistry() {
    }

    /**
     * Clearing, queueing, invalidation and ticking keep no state here, so each call returns
     * without effect.
     */
    public static void clear() {
    }

    public static void queueWarm(SectionPos sectionPos) {
    }

    public static void invalidateSection(SectionPos sectionPos) {
    }

    public static void onSectionUnloaded(SectionPos sectionPos) {
    }

    public static void tickWarm(Level level, int sectionsPerTick) {
    }

    public static int cachedFieldCount() {
        return 0;
    }

    public static int warmQueueSize() {
        return 0;
    }

    public static SectionSummary getSummary(SectionPos sectionPos) {
        return null;
    }

    public static void invalidateTouchedByBlock(BlockPos pos) {
    }

    /**
     * Walks all 4096 positions of the 16×16×16 section, with z varying fastest, and returns at the
     * first snow overlay or smoothable block. A section with neither pays for the full scan.
     */
    public static boolean sectionMayHaveSmoothableBlocks(Level level, SectionPos sectionPos) {
        int baseX = sectionPos.minBlockX();
        int baseY = sectionPos.minBlockY();
        int baseZ = sectionPos.minBlockZ();
        // A single mutable cursor avoids allocating a BlockPos for each of the 4096 lookups.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    cursor.set(baseX + x, baseY + y, baseZ + z);
                    BlockState state = level.getBlockState(cursor);
                    if (SurfaceNetDensityField.isVisualSnowOverlay(state)
                            || SmoothTerrainHelper.isSmoothable(state)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ignores its arguments and always hands back the same empty field.
     */
    public static SectionField getOrBuild(BlockAndTintGetter level, SectionPos sectionPos) {
        return SectionField.EMPTY;
    }

    /**
     * Immutable snapshot of one section's counts and signature.
     */
    public static final class SectionSummary {
        public final boolean hasSmoothable;
        public final int smoothableCount;
        public final int potentialSurfaceCells;
        public final long signature;

        public SectionSummary(boolean hasSmoothable, int smoothableCount, int potentialSurfaceCells, long signature) {
            this.hasSmoothable = hasSmoothable;
            this.smoothableCount = smoothableCount;
            this.potentialSurfaceCells = potentialSurfaceCells;
            this.signature = signature;
        }
    }

    /**
     * The constructor is private, so EMPTY is the only instance, and its zero-length grids make
     * any loop over them run zero times.
     */
    public static final class SectionField {
        private static final BlockState[][][] EMPTY_STATES = new BlockState[0][0][0];
        private static final float[][][] EMPTY_DENSITY = new float[0][0][0];
        private static final SectionField EMPTY = new SectionField();

        private SectionField() {
        }

        public boolean hasSmoothable() {
            return false;
        }

        public int smoothableCount() {
            return 0;
        }

        public int potentialSurfaceCells() {
            return 0;
        }

        public long signature() {
            return 0L;
        }

        public BlockState[][][] stateGrid() {
            return EMPTY_STATES;
        }

        public float[][][] solidDensityGrid() {
            return EMPTY_DENSITY;
        }
    }
}
