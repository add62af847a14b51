/*
 * Installs and inspects a runtime test fixture: a Dirt cell replaced by the shovel-sculpted
 * carrier, with its sculpt volume overwritten by a fixed density pattern. installDetachedNeck runs
 * only when a system property is set and needs a loaded, server-side, plain Dirt cell. It writes
 * the density through replaceDensityForLeveling, forces a full sync, and returns a descriptor
 * holding the expected hit point, normal, brush size and mass split. inspectDetachedNeck reads a
 * snapshot back, so callers can compare it with the descriptor through matches. Any runtime
 * failure after the carrier is placed restores the original block.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SurfaceSculptRuntimeFixtureApi {
    /**
     * Read with Boolean.getBoolean, so the system property must equal "true", ignoring case, for
     * installation to proceed.
     */
    public static final String ENABLE_PROPERTY =
            "vrrw.dev.surfaceSculptRuntimeTest.detachedCheck";
    public static final float NETHERITE_SHOVEL_RADIUS = 0.3735472F;
    public static final float NETHERITE_SHOVEL_DEPTH = 0.27F;
    public static final int RUNTIME_DIGGING_LEVEL = 6;
    public static final int INITIAL_MASS_UNITS = 8128;
    /**
     * 561 removed plus 7567 detached equals the initial 8128, a sum the descriptor constructor
     * enforces.
     */
    public static final int EXPECTED_REMOVED_MASS_UNITS = 561;
    public static final int EXPECTED_DETACHED_MASS_UNITS = 7567;
    public static final int EXPECTED_DETACHED_NODE_COUNT = 60;
    public static final float EXPECTED_HIT_X = 0.125F;
    public static final float EXPECTED_HIT_Y = 0.5F;
    public static final float EXPECTED_HIT_Z = 0.3874998F;
    public static final float EXPECTED_NORMAL_X = 0.0F;
    public static final float EXPECTED_NORMAL_Y = 0.0F;
    public static final float EXPECTED_NORMAL_Z = 1.0F;
    /**
     * Computed once at class load from the base depth and radius plus the digging-skill
     * multipliers for level 6. The expected runtime radius and depth below are read from this
     * result.
     */
    private static final SculptToolStats.Impact RUNTIME_IMPACT = SculptToolStats.effectiveImpact(
            new SculptToolStats.Impact(
                    NETHERITE_SHOVEL_DEPTH,
                    NETHERITE_SHOVEL_RADIUS,
                    4
            ),
            SurfaceNetSkillStats.diggingStrengthMultiplier(RUNTIME_DIGGING_LEVEL),
            SurfaceNetSkillStats.diggingRadiusMultiplier(RUNTIME_DIGGING_LEVEL)
    );
    public static final float EXPECTED_RUNTIME_RADIUS = RUNTIME_IMPACT.radius();
    public static final float EXPECTED_RUNTIME_DEPTH = RUNTIME_IMPACT.strength();

    private SurfaceSculptRuntimeFixtureApi() {
    }

    public static DetachedNeckFixture installDetachedNeck(
            ServerLevel level,
            BlockPos source
    ) {
        if (!Boolean.getBoolean(ENABLE_PROPERTY)) {
            throw new IllegalStateException("Detached runtime fixture property is disabled");
        }
        // Client-side levels and unloaded chunks are rejected before any block is read or changed.
        if (level == null || source == null || level.isClientSide || !level.hasChunkAt(source)) {
            throw new IllegalArgumentException("Detached runtime fixture needs a loaded server cell");
        }
        BlockPos stableSource = source.immutable();
        BlockState baseline = level.getBlockState(stableSource);
        // A fresh source is plain Dirt with no block entity, and that Dirt state is what gets
        // restored on failure.
        if (!baseline.is(Blocks.DIRT) || level.getBlockEntity(stableSource) != null) {
            throw new IllegalStateException(
                    "Detached runtime fixture source is not fresh Dirt"
            );
        }

        BlockState carrier = ModRegistries.SHOVEL_SCULPTED_BLOCK.get().defaultBlockState();
        // UPDATE_ALL both notifies neighbours and sends the change to clients.
        if (!level.setBlock(stableSource, carrier, Block.UPDATE_ALL)) {
            throw new IllegalStateException("Could not install detached runtime carrier");
        }
        // From here on, any RuntimeException puts the baseline Dirt back with UPDATE_ALL and then
        // rethrows.
        try {
            BlockEntity created = level.getBlockEntity(stableSource);
            if (!(created instanceof ShovelSculptedBlockEntity shovel)) {
                throw new IllegalStateException("Detached runtime carrier has no shovel owner");
            }
            // Records Dirt as the original state; inspectDetachedNeck later treats any non-Dirt
            // original as missing.
            shovel.setOriginalSilently(baseline);
            SculptVolumeField volume = shovel.getSculptVolume();
            // The revision is read first and passed as the expected value; a successful
            // replacement must raise it by exactly one.
            long expectedRevision = volume.revision();
            SculptVolumeField.DensityReplacement replacement = volume.replaceDensityForLeveling(
                    detachedNeckDensity(),
                    expectedRevision,
                    true
            );
            // The install is accepted only if the replacement applied, the mass is exactly 8128,
            // the revision advanced by one, and solid is visible.
            if (replacement.status()
                    != SculptVolumeField.DensityReplacementStatus.APPLIED
                    || replacement.massAfter() != INITIAL_MASS_UNITS
                    || replacement.resultingRevision() != expectedRevision + 1L
                    || !volume.hasVisibleSolid()) {
                throw new IllegalStateException(
                        "Detached runtime density installation mismatch: "
                                + replacement
                );
            }
            // Marks the volume for a full sync, signals the transaction change, then flushes the
            // update, in that order.
            volume.requireFullSync();
            shovel.onSculptVolumeTransactionChanged();
            shovel.flushSculptUpdate();
            // The snapshot is taken after the flush, so the descriptor records the revision and
            // fingerprint of the state that was sent out.
            SculptVolumeField.PersistentSnapshot snapshot = volume.persistentSnapshot();
            DetachedNeckFixture fixture = fixture(stableSource, snapshot);
            // Reading the cell back must reproduce the same mass, revision and fingerprint,
            // otherwise the install is rolled back.
            DetachedNeckState state = inspectDetachedNeck(level, stableSource);
            if (!state.matches(fixture)) {
                throw new IllegalStateException(
                        "Detached runtime carrier did not retain exact state"
                );
            }
            return fixture;
        } catch (RuntimeException failure) {
            level.setBlock(stableSource, baseline, Block.UPDATE_ALL);
            throw failure;
        }
    }

    public static DetachedNeckState inspectDetachedNeck(Level level, BlockPos source) {
        // Returns MISSING instead of throwing, so inspection can run on any cell.
        if (level == null || source == null || !level.hasChunkAt(source)) {
            return DetachedNeckState.MISSING;
        }
        BlockEntity blockEntity = level.getBlockEntity(source);
        // Snow overlays and carriers whose original is not Dirt are also reported as missing.
        if (!(blockEntity instanceof ShovelSculptedBlockEntity shovel)
                || shovel.isSnowOverlay()
                || shovel.getOriginalState() == null
                || !shovel.getOriginalState().is(Blocks.DIRT)) {
            return DetachedNeckState.MISSING;
        }
        SculptVolumeField volume = shovel.getSculptVolume();
        SculptVolumeField.PersistentSnapshot snapshot = volume.persistentSnapshot();
        return new DetachedNeckState(
                true,
                snapshot.active(),
                volume.hasVisibleSolid(),
                snapshot.remainingMassUnits(),
                snapshot.revision(),
                snapshot.densityFingerprint()
        );
    }

    /**
     * 729 = 9*9*9 nodes. The x 4..6, y 2..6, z 2..5 block sets 3*5*4 = 60 nodes to 0xFF, the same
     * count as EXPECTED_DETACHED_NODE_COUNT; every other node stays 0.
     */
    static byte[] detachedNeckDensity() {
        byte[] density = new byte[729];
        for (int z = 2; z <= 5; z++) {
            for (int y = 2; y <= 6; y++) {
                for (int x = 4; x <= 6; x++) {
                    density[index(x, y, z)] = (byte) 0xFF;
                }
            }
        }
        // Adds a four-node arm at y=4, z=3 that runs from x=0 up to the block at x=4.
        for (int x = 0; x <= 3; x++) {
            density[index(x, 4, 3)] = (byte) 0xFF;
        }
        return density;
    }

    private static DetachedNeckFixture fixture(
            BlockPos source,
            SculptVolumeField.PersistentSnapshot snapshot
    ) {
        Vec3 aim = exactAimPoint(source);
        // A +z normal, paired with Direction.SOUTH, which is the +Z face.
        Vec3 normal = new Vec3(0.0D, 0.0D, 1.0D);
        return new DetachedNeckFixture(
                source.immutable(),
                aim,
                normal,
                Direction.SOUTH,
                snapshot.remainingMassUnits(),
                snapshot.revision(),
                snapshot.densityFingerprint(),
                RUNTIME_DIGGING_LEVEL,
                EXPECTED_RUNTIME_RADIUS,
                EXPECTED_RUNTIME_DEPTH,
                EXPECTED_REMOVED_MASS_UNITS,
                EXPECTED_DETACHED_MASS_UNITS,
                EXPECTED_DETACHED_NODE_COUNT
        );
    }

    static Vec3 exactAimPoint(BlockPos source) {
        if (source == null) {
            throw new IllegalArgumentException("source");
        }
        // Offsets match EXPECTED_HIT_X/Y/Z, with z given as a double literal.
        return new Vec3(
                source.getX() + 0.125D,
                source.getY() + EXPECTED_HIT_Y,
                source.getZ() + 0.3874998092651367D
        );
    }

    /* Nine nodes per axis. */
    private static int index(int x, int y, int z) {
        // x varies fastest, then y, then z: (4,2,2) gives (2*9+2)*9+4 = 184.
        return (z * 9 + y)
                * 9
                + x;
    }

    public record DetachedNeckFixture(
            BlockPos source,
            Vec3 aimPoint,
            Vec3 normal,
            Direction face,
            int initialMassUnits,
            long revision,
            long densityFingerprint,
            int diggingLevel,
            float radius,
            float depth,
            int expectedRemovedMassUnits,
            int expectedDetachedMassUnits,
            int expectedDetachedNodeCount
    ) {
        public DetachedNeckFixture {
            // Rejects null fields, non-positive counts, sizes and revision, a mass split that does
            // not add up to initialMassUnits, and a normal whose squared length is more than 1e-6
            // from 1.
            if (source == null
                    || aimPoint == null
                    || normal == null
                    || face == null
                    || initialMassUnits <= 0
                    || revision <= 0L
                    || diggingLevel < 0
                    || !Float.isFinite(radius)
                    || !Float.isFinite(depth)
                    || radius <= 0.0F
                    || depth <= 0.0F
                    || expectedRemovedMassUnits <= 0
                    || expectedDetachedMassUnits <= 0
                    || expectedDetachedNodeCount <= 0
                    || expectedRemovedMassUnits
                    + expectedDetachedMassUnits
                    != initialMassUnits
                    || normal.lengthSqr() < 0.999999D
                    || normal.lengthSqr() > 1.000001D) {
                throw new IllegalArgumentException(
                        "Invalid detached runtime fixture descriptor"
                );
            }
            // Stores an immutable copy of the position.
            source = source.immutable();
        }
    }

    public record DetachedNeckState(
            boolean present,
            boolean active,
            boolean visibleSolid,
            int remainingMassUnits,
            long revision,
            long densityFingerprint
    ) {
        /**
         * Revision -1 and present=false, so matches always returns false for this value.
         */
        private static final DetachedNeckState MISSING =
                new DetachedNeckState(false, false, false, 0, -1L, 0L);

        /**
         * True only if every flag is set and the mass, revision and fingerprint all equal the
         * descriptor's values.
         */
        public boolean matches(DetachedNeckFixture fixture) {
            return fixture != null
                    && present
                    && active
                    && visibleSolid
                    && remainingMassUnits == fixture.initialMassUnits()
                    && revision == fixture.revision()
                    && densityFingerprint == fixture.densityFingerprint();
        }
    }
}
