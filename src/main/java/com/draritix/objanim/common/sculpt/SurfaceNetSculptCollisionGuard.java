/*
 * Decides whether a body's movement could meet an active sculpt volume by scanning block states
 * inside a capped box. classifyVolumeInSweep expands the body along its movement, clips it to
 * build height, requires the chunks to be loaded, and answers CLEAR, ACTIVE or INDETERMINATE.
 * hasActiveVolumeInSweep treats anything but CLEAR as possibly active. planExactSweep fills a
 * reusable ExactSweepPlan with padded block bounds and section bounds, caps the section count, and
 * checks the chunks plus a ring around them. It then scans a wider owner box for an active volume.
 * Both scans share one thread-local mutable position and reject non-finite, empty or oversized
 * sweeps.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.world.LoadedChunkAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SurfaceNetSculptCollisionGuard {
    // Extra depth scanned below the swept body's feet.
    private static final double FOOT_CONTACT_PAD = 0.145D;
    /**
     * Per-axis cap on scanned blocks; a sweep spanning more than 16 on any axis is refused rather
     * than scanned.
     */
    private static final int MAX_AXIS_BLOCKS = 16;
    private static final int MAX_SCAN_BLOCKS = MAX_AXIS_BLOCKS * MAX_AXIS_BLOCKS * MAX_AXIS_BLOCKS;
    /**
     * Largest accepted movement per axis; larger vectors make the sweep invalid.
     */
    private static final double MAX_MOVEMENT_COMPONENT = 8.0D;
    /**
     * Cap on sections an exact plan may cover, e.g. 3×3×4 = 36 passes but 4×4×5 = 80 is refused.
     */
    static final int MAX_EXACT_SECTIONS = 64;
    static final double EXACT_ESCAPE_DISTANCE = 1.0D;
    private static final double QUERY_SKIN = 0.0001D;
    /**
     * One cursor per thread, reused by both scans so the loops allocate no positions.
     */
    private static final ThreadLocal<BlockPos.MutableBlockPos> SCAN_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    private SurfaceNetSculptCollisionGuard() {
    }

    enum SweepVolumeState {
        // Fully loaded sweep with no active sculpt volume.
        CLEAR,
        // Fully loaded sweep containing at least one active sculpt volume.
        ACTIVE,
        // Unbounded or unloaded sweep, or a sculpt block without a usable volume.
        INDETERMINATE
    }

    /**
     * Inclusive block bounds, so minX 3 and maxX 5 give sizeX 3.
     */
    record ScanBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int sizeX() {
            return maxX - minX + 1;
        }

        int sizeY() {
            return maxY - minY + 1;
        }

        int sizeZ() {
            return maxZ - minZ + 1;
        }

        /**
         * Multiplies in long so the product cannot overflow int.
         */
        long blockCount() {
            return (long) sizeX() * sizeY() * sizeZ();
        }

        boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    /**
     * Scratch output of {@link #planExactSweep}. The bounds are only meaningful
     * when that method returns {@code true}.
     */
    static final class ExactSweepPlan {
        /**
         * Inclusive block coordinates read by suppresses.
         */
        int suppressMinX;
        int suppressMinY;
        int suppressMinZ;
        int suppressMaxX;
        int suppressMaxY;
        int suppressMaxZ;
        /**
         * Section coordinates in 16-block units, inclusive.
         */
        int minSectionX;
        int minSectionY;
        int minSectionZ;
        int maxSectionX;
        int maxSectionY;
        int maxSectionZ;
        int sectionCount;
        boolean active;

        /**
         * Only the flag and count are reset; the bounds keep stale values, so suppresses must
         * check active first.
         */
        void clear() {
            active = false;
            sectionCount = 0;
        }

        boolean suppresses(BlockPos pos) {
            return active && pos != null
                    && pos.getX() >= suppressMinX && pos.getX() <= suppressMaxX
                    && pos.getY() >= suppressMinY && pos.getY() <= suppressMaxY
                    && pos.getZ() >= suppressMinZ && pos.getZ() <= suppressMaxZ;
        }
    }

    /**
     * Returns {@code true} unless the sweep is known to be clear of active
     * sculpt volumes.
     */
    static boolean hasActiveVolumeInSweep(
            BlockGetter level,
            AABB body,
            Vec3 movement) {
        return classifyVolumeInSweep(level, body, movement) != SweepVolumeState.CLEAR;
    }

    static SweepVolumeState classifyVolumeInSweep(
            BlockGetter level, AABB body, Vec3 movement) {
        // A null plan or a getter that is not a Level yields INDETERMINATE through the authority
        // rule.
        ScanBounds bounds = planSweep(body, movement);
        if (bounds == null || !(level instanceof Level realLevel)) {
            return classifyVolumeAuthority(false, false, false);
        }
        // If the sweep lies wholly above or below the build range, no blocks exist there and the
        // result is CLEAR.
        int minY = Math.max(bounds.minY(), realLevel.getMinBuildHeight());
        int maxY = Math.min(bounds.maxY(), realLevel.getMaxBuildHeight() - 1);
        if (minY > maxY) {
            return SweepVolumeState.CLEAR;
        }
        if (!allChunksLoaded(realLevel, bounds)) {
            return classifyVolumeAuthority(true, false, false);
        }
        BlockPos.MutableBlockPos pos = SCAN_POS.get();
        // Y is the outermost loop; the scan stops at the first active volume or the first
        // unresolvable sculpt block.
        for (int y = minY; y <= maxY; y++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state == null) {
                        return SweepVolumeState.INDETERMINATE;
                    }
                    if (!(state.getBlock() instanceof SculptedBlock)
                            && !(state.getBlock() instanceof ShovelSculptedBlock)) {
                        continue;
                    }
                    var blockEntity = level.getBlockEntity(pos);
                    // A sculpt block without an owner or volume makes the whole result
                    // INDETERMINATE, even if later blocks are active.
                    if (!(blockEntity instanceof SculptVolumeOwner owner)
                            || owner.getSculptVolume() == null) {
                        return SweepVolumeState.INDETERMINATE;
                    }
                    if (owner.getSculptVolume().isActive()) {
                        return classifyVolumeAuthority(true, true, true);
                    }
                }
            }
        }
        return SweepVolumeState.CLEAR;
    }

    // CLEAR and ACTIVE require bounded, fully loaded evidence; anything else
    // is indeterminate.
    static SweepVolumeState classifyVolumeAuthority(
            boolean bounded, boolean fullyLoaded, boolean activeSculptVolume) {
        if (!bounded || !fullyLoaded) {
            return SweepVolumeState.INDETERMINATE;
        }
        return activeSculptVolume ? SweepVolumeState.ACTIVE : SweepVolumeState.CLEAR;
    }

    /**
     * Fills the suppression and section bounds around the movement route,
     * requires the source chunks to be loaded, and returns {@code true} only
     * when an active sculpt volume owns a block near the route.
     */
    static boolean planExactSweep(
            Level level,
            AABB body,
            Vec3 movement,
            double maxUpStep,
            ExactSweepPlan output) {
        if (output == null) {
            return false;
        }
        // Cleared first so every false return leaves active unset.
        output.clear();
        if (level == null || !validSweep(body, movement) || !Double.isFinite(maxUpStep)) {
            return false;
        }
        ScanBounds owners = planExactOwnerSweep(body, movement, maxUpStep);
        if (owners == null) {
            return false;
        }
        // Step-up is clamped to 0..1.5, e.g. 0.6 lifts the route top 0.6 above the body, and a
        // negative value adds nothing.
        double step = Math.max(0.0D, Math.min(1.5D, maxUpStep));
        final double endpointSkin = 0.0001D;
        final double queryPad = 1.0001D;
        // The route is the union of the start and end boxes, widened by a tiny skin; its top also
        // reaches body.maxY plus step.
        double routeMinX =
                Math.min(body.minX, body.minX + movement.x) - endpointSkin;
        double routeMinY =
                Math.min(body.minY, body.minY + movement.y) - endpointSkin;
        double routeMinZ =
                Math.min(body.minZ, body.minZ + movement.z) - endpointSkin;
        double routeMaxX =
                Math.max(body.maxX, body.maxX + movement.x) + endpointSkin;
        double routeMaxY = Math.max(
                Math.max(body.maxY, body.maxY + movement.y),
                body.maxY + step) + endpointSkin;
        double routeMaxZ =
                Math.max(body.maxZ, body.maxZ + movement.z) + endpointSkin;
        double minX = routeMinX - queryPad;
        double minY = routeMinY - queryPad;
        double minZ = routeMinZ - queryPad;
        double maxX = routeMaxX + queryPad;
        double maxY = routeMaxY + queryPad;
        double maxZ = routeMaxZ + queryPad;
        // E.g. route minX 10.3 minus the pad gives 9.2999, floor 9; route maxX 11.7 plus the pad
        // gives 12.7001, and inclusiveMax gives 12.
        output.suppressMinX = floor(minX);
        output.suppressMinY = floor(minY);
        output.suppressMinZ = floor(minZ);
        output.suppressMaxX = inclusiveMax(maxX);
        output.suppressMaxY = inclusiveMax(maxY);
        output.suppressMaxZ = inclusiveMax(maxZ);
        // Section bounds reach one more pad beyond the query box.
        output.minSectionX = floor(minX - queryPad) >> 4;
        // Y sections are clamped to the build range; if that range empties, the span product
        // becomes zero or negative and the plan is refused.
        output.minSectionY = Math.max(level.getMinBuildHeight() >> 4,
                floor(minY - queryPad) >> 4);
        output.minSectionZ = floor(minZ - queryPad) >> 4;
        output.maxSectionX = floor(maxX + queryPad) >> 4;
        output.maxSectionY = Math.min((level.getMaxBuildHeight() - 1) >> 4,
                floor(maxY + queryPad) >> 4);
        output.maxSectionZ = floor(maxZ + queryPad) >> 4;
        long sections = (long) (output.maxSectionX - output.minSectionX + 1)
                * (output.maxSectionY - output.minSectionY + 1)
                * (output.maxSectionZ - output.minSectionZ + 1);
        if (sections <= 0L || sections > MAX_EXACT_SECTIONS) {
            output.clear();
            return false;
        }
        output.sectionCount = (int) sections;
        // The sections and a one-chunk ring around them must all be loaded, or there is no plan.
        if (!exactSourceChunksLoaded(level, output.minSectionX,
                output.maxSectionX, output.minSectionZ, output.maxSectionZ)) {
            output.clear();
            return false;
        }
        int minBlockY = Math.max(owners.minY(), level.getMinBuildHeight());
        int maxBlockY = Math.min(owners.maxY(), level.getMaxBuildHeight() - 1);
        if (minBlockY > maxBlockY) {
            output.clear();
            return false;
        }
        BlockPos.MutableBlockPos pos = SCAN_POS.get();
        for (int y = minBlockY; y <= maxBlockY; y++) {
            for (int z = owners.minZ(); z <= owners.maxZ(); z++) {
                for (int x = owners.minX(); x <= owners.maxX(); x++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Unlike classifyVolumeInSweep, missing states and ownerless sculpt blocks are
                    // skipped here, not treated as unknown.
                    if (state == null
                            || !(state.getBlock() instanceof SculptedBlock)
                                    && !(state.getBlock() instanceof ShovelSculptedBlock)) {
                        continue;
                    }
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    if (blockEntity instanceof SculptVolumeOwner owner
                            && owner.getSculptVolume() != null
                            && owner.getSculptVolume().isActive()) {
                        // Only a true return sets active, which is what enables suppresses.
                        output.active = true;
                        return true;
                    }
                }
            }
        }
        output.clear();
        return false;
    }

    static ScanBounds planSweep(AABB body, Vec3 movement) {
        if (!validSweep(body, movement)) {
            return null;
        }
        // expandTowards grows the box only in the direction of motion, so the start and end
        // positions are both covered.
        AABB swept = body.expandTowards(movement);
        int minX = floor(swept.minX);
        // Reaches below the feet to catch the supporting block, e.g. feet at 64.0 give 63.855,
        // floor 63.
        int minY = floor(swept.minY - FOOT_CONTACT_PAD);
        int minZ = floor(swept.minZ);
        int maxX = inclusiveMax(swept.maxX);
        int maxY = inclusiveMax(swept.maxY);
        int maxZ = inclusiveMax(swept.maxZ);
        ScanBounds bounds = new ScanBounds(minX, minY, minZ, maxX, maxY, maxZ);
        return bounded(bounds) ? bounds : null;
    }

    // The owner scan covers the route widened by a fine reach, plus one block
    // of margin on every side.
    static ScanBounds planExactOwnerSweep(
            AABB body, Vec3 movement, double maxUpStep) {
        if (!validSweep(body, movement) || !Double.isFinite(maxUpStep)) {
            return null;
        }
        double step = Math.max(0.0D, Math.min(1.5D, maxUpStep));
        // E.g. body minX 10.3 with no x movement gives 10.1749, floor 10, then 9 after the
        // one-block margin.
        double epsilon = 0.1251D;
        double minX =
                Math.min(body.minX, body.minX + movement.x) - epsilon;
        double minY =
                Math.min(body.minY, body.minY + movement.y) - epsilon;
        double minZ =
                Math.min(body.minZ, body.minZ + movement.z) - epsilon;
        double maxX =
                Math.max(body.maxX, body.maxX + movement.x) + epsilon;
        double maxY = Math.max(
                Math.max(body.maxY, body.maxY + movement.y), body.maxY + step)
                + epsilon;
        double maxZ =
                Math.max(body.maxZ, body.maxZ + movement.z) + epsilon;
        ScanBounds owners = new ScanBounds(
                floor(minX) - 1, floor(minY) - 1, floor(minZ) - 1,
                inclusiveMax(maxX) + 1, inclusiveMax(maxY) + 1,
                inclusiveMax(maxZ) + 1);
        return bounded(owners) ? owners : null;
    }

    /**
     * Rejects null, non-finite and zero- or negative-size boxes, and any movement beyond 8 on an
     * axis.
     */
    private static boolean validSweep(AABB body, Vec3 movement) {
        return body != null && movement != null
                && finite(body.minX) && finite(body.minY) && finite(body.minZ)
                && finite(body.maxX) && finite(body.maxY) && finite(body.maxZ)
                && finite(movement.x) && finite(movement.y) && finite(movement.z)
                && body.maxX > body.minX && body.maxY > body.minY && body.maxZ > body.minZ
                && Math.abs(movement.x) <= MAX_MOVEMENT_COMPONENT
                && Math.abs(movement.y) <= MAX_MOVEMENT_COMPONENT
                && Math.abs(movement.z) <= MAX_MOVEMENT_COMPONENT;
    }

    private static boolean bounded(ScanBounds bounds) {
        return bounds != null
                && bounds.sizeX() <= MAX_AXIS_BLOCKS
                && bounds.sizeY() <= MAX_AXIS_BLOCKS
                && bounds.sizeZ() <= MAX_AXIS_BLOCKS
                && bounds.blockCount() <= MAX_SCAN_BLOCKS;
    }

    /**
     * True only when all three flags hold, i.e. the classification is ACTIVE.
     */
    static boolean useExactVolumeAuthority(
            boolean bounded, boolean fullyLoaded, boolean activeSculptVolume) {
        return Boolean.TRUE.equals(
                classifyVolumeAuthority(bounded, fullyLoaded, activeSculptVolume)
                        == SweepVolumeState.ACTIVE);
    }

    /**
     * Converts block bounds to chunk bounds with a 4-bit shift.
     */
    private static boolean allChunksLoaded(Level level, ScanBounds bounds) {
        return allChunksLoaded(level, bounds.minX() >> 4, bounds.maxX() >> 4,
                bounds.minZ() >> 4, bounds.maxZ() >> 4);
    }

    // Requires the planned sections plus a one-chunk ring around them.
    static boolean exactSourceChunksLoaded(
            Level level, int minSectionX, int maxSectionX,
            int minSectionZ, int maxSectionZ) {
        return level != null && allChunksLoaded(level,
                minSectionX - 1, maxSectionX + 1, minSectionZ - 1, maxSectionZ + 1);
    }

    private static boolean allChunksLoaded(
            Level level, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                if (level instanceof ServerLevel serverLevel) {
                    // On the server, getChunkNow reports only chunks that are already loaded and
                    // does not load them; other levels use the shared helper.
                    if (serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                        return false;
                    }
                } else {
                    if (!LoadedChunkAccess.hasFullChunk(level, chunkX, chunkZ)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * nextDown keeps a box ending exactly on a boundary out of the next block, e.g. 12.0 maps to
     * 11 and 12.5 to 12.
     */
    private static int inclusiveMax(double value) {
        return floor(Math.nextDown(value));
    }

    /**
     * Floors without Math.floor: -0.5 truncates to 0 and, being smaller, steps down to -1.
     */
    private static int floor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }
}
