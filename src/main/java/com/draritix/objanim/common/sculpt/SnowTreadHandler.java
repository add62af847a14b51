/*
 * Presses footprints and a body cavity into snow under grounded living entities on the server,
 * keeping one TrailState per entity so that consecutive samples can be joined into a trail. Entity
 * ticks, and for players a movement-collision hook, both lead into processSnowContact. It gates
 * each sample by flags, size, ground contact and a tick stride, then stamps foot pairs from the
 * last stamp point toward the entity. Each press finds its snow through findSnow, which probes
 * several heights, measures visible thickness over the sampled terrain support, picks the
 * best-scoring column and converts vanilla snow to a sculpted block when needed. Pressed block
 * entities are gathered in a per-thread TouchedSnow and flushed once at the end of the sample.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.world.LoadedChunkAccess;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Presses snow under walking entities: one footprint per foot beside the
 * travel path plus a body cavity between them.
 *
 * Every movement sample stamps a pair of feet, and movement between samples
 * stamps additional pairs so fast travel leaves a connected trail.
 *
 * Plain vanilla soft snow is converted to sculpted snow only when a stamp
 * actually presses it.
 *
 * Players are sampled from the movement collision callback as well as the
 * entity tick; other living entities use the entity tick only.
 *
 * All work happens server-side. `TRAIL_STATE` is a WeakHashMap keyed by the
 * entity so trail data is garbage collected with the entity.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class SnowTreadHandler {

    // Runtime toggles for trail creation.
    public static boolean playersLeaveTrails = true;
    /**
     * Both flags are read on every sample. Switching one off also drops that entity's stored trail
     * state, so switching it back on starts with a fresh in-place contact stamp.
     */
    public static boolean mobsLeaveTrails = true;

    private SnowTreadHandler() {
    }

    // Radius of a single footprint press; also the minimum body cavity radius.
    private static final float PRESS_RADIUS = 0.23f;

    /**
     * Base strength of a foot press. pressFootprint scales it by bodyScale and caps it by the
     * column's visible capacity.
     */
    private static final float PRESS_STRENGTH = 0.16f;
    // Body cavity shape and depth, blended from shallow to deep by snow thickness.
    private static final float BODY_CAVITY_START_THICKNESS = 0.31f;
    /**
     * Body radius per unit of entity width. bodyRadius never lets the result fall below
     * PRESS_RADIUS.
     */
    private static final float BODY_RADIUS_SHALLOW_FACTOR = 0.36f;
    private static final float BODY_RADIUS_DEEP_FACTOR = 0.42f;
    private static final float BODY_HALF_LENGTH_SHALLOW_FACTOR = 0.04f;
    private static final float BODY_HALF_LENGTH_DEEP_FACTOR = 0.12f;
    /**
     * Fractions of the visible snow thickness that the body sinks into, at blend 0 and blend 1.
     * They are later scaled by the body weight and clamped to 1.
     */
    private static final float BODY_TARGET_SHALLOW = 0.55f;
    private static final float BODY_TARGET_DEEP = 0.96f;
    /**
     * Absolute cap on body sink, in blocks, whatever the thickness.
     */
    private static final float BODY_MAX_SINK = 1.10f;
    /**
     * Entities narrower than this leave no trail.
     */
    private static final float MIN_FOOTPRINT_WIDTH = 0.4f;

    /**
     * Travel distance between foot-pair stamps.
     */
    private static final double STRIDE_DISTANCE = 0.16;

    /** Squared distance beyond which a sample is treated as a teleport. */
    private static final double TELEPORT_DISTANCE_SQR = 4.0 * 4.0;

    /** Sampling interval in ticks for grounded travel without a pending contact. */
    private static final int TICK_STRIDE = 3;

    /** Maximum foot-pair stamps pressed per sample. */
    private static final int MAX_STAMPS_PER_SAMPLE = 8;

    /** Vertical offsets probed around the feet block. */
    private static final int[] VERTICAL_SEARCH = {1, 0, -1, 2, -2, 3};
    // Maximum cells scanned up or down a single snow column.
    private static final int SNOW_MAX_COLUMN_SCAN = 512;

    /**
     * Adapts the continuous collision density to the sampler shape that
     * SnowOverlayMath.findTerrainSupport expects.
     */
    private static final SnowOverlayMath.TerrainDensitySampler<ServerLevel> SNOW_COLLISION_DENSITY_SAMPLER =
        (snowLevel, x, y, z) -> SurfaceNetDensityField.sampleContinuousCollisionDensity(snowLevel, x, y, z);

    // living entity -> trail state
    private static final Map<LivingEntity, TrailState> TRAIL_STATE = new WeakHashMap<>();

    // Per-thread reusable scratch state.
    private static final ThreadLocal<TreadScratch> TREAD_SCRATCH = ThreadLocal.withInitial(TreadScratch::new);

    /**
     * Per-entity trail bookkeeping. It keeps two points apart: the last sampled position, used for
     * deltas, and the last stamped position, used to fill the path.
     */
    private static final class TrailState {
        /**
         * Compared by identity with the entity's current level. A mismatch resets the state and
         * skips that sample.
         */
        private Level level;
        // Previous sample, used only for movement-delta / teleport detection.
        private double lastX;
        private double lastY;
        private double lastZ;
        // Position of the last stamp; lags the entity so travel between
        // samples is filled with connected prints.
        private double stampX;
        private double stampY;
        private double stampZ;
        // Set after a reset or while airborne; the next grounded sample stamps
        // in place.
        private boolean contactPending;
        // Tick count of the last collision-driven sample.
        private int lastCollisionTick;

        /**
         * A new state starts with a pending contact, so the entity's first grounded sample stamps
         * where it stands.
         */
        private TrailState(Level level, double x, double y, double z) {
            reset(level, x, y, z);
        }

        /**
         * Full reset after a level change or teleport. lastCollisionTick is set to MIN_VALUE so
         * that no real tick count is mistaken for a tick a collision already sampled.
         */
        private void reset(Level level, double x, double y, double z) {
            this.level = level;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.resetStamp(x, y, z);
            this.contactPending = true;
            this.lastCollisionTick = Integer.MIN_VALUE;
        }

        /**
         * Moves only the stamp point. The last-sample position and the pending flag stay
         * unchanged.
         */
        private void resetStamp(double x, double y, double z) {
            this.stampX = x;
            this.stampY = y;
            this.stampZ = z;
        }
    }

    /**
     * Entity-tick sampling for all living entities; players are also sampled
     * from movement collisions.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Runs for every entity on both sides. Client-side entities are rejected inside
        // processSnowContact.
        Entity entity = event.getEntity();
        if (entity instanceof LivingEntity living) {
            processSnowContact(living, false);
        }
    }

    /**
     * Collision-driven sampling for players standing on the ground.
     */
    public static void onMovementCollision(Entity entity) {
        // Only players are sampled from collisions. Mobs rely on the tick path alone.
        if (!(entity instanceof Player player)) {
            return;
        }
        // This cheap ground check runs before the shared path, which checks ground contact again
        // after updating the trail state.
        if (!player.onGround() && !player.verticalCollisionBelow) {
            return;
        }
        processSnowContact(player, true);
    }

    /**
     * Shared sampling path. It runs the gates in a fixed order (side, flags, life and riding,
     * size, level, teleport, ground, once per tick, stride), then stamps either one pair in place
     * for a pending contact or a row of pairs along the travel since the last stamp.
     */
    private static void processSnowContact(LivingEntity living, boolean collisionDriven) {
        if (!(living.level() instanceof ServerLevel level)) {
            gate("CLIENT_SIDE");
            return;
        }
        boolean isPlayer = living instanceof Player;
        if (isPlayer ? !playersLeaveTrails : !mobsLeaveTrails) {
            // Removing the state means a later sample builds a new TrailState with a pending
            // contact, instead of stamping across the time the flag was off.
            TRAIL_STATE.remove(living);
            gate("OFF");
            return;
        }
        if (!living.isAlive() || living.isPassenger()) {
            TRAIL_STATE.remove(living);
            gate("DEAD_OR_RIDING");
            return;
        }
        if (living.isSpectator() || living.getBbWidth() < MIN_FOOTPRINT_WIDTH) {
            TRAIL_STATE.remove(living);
            gate("TOO_SMALL");
            return;
        }

        // cy is the bottom of the bounding box, so vertical matching in findSnow is measured from
        // the feet.
        double cx = living.getX();
        double cy = living.getBoundingBox().minY;
        double cz = living.getZ();

        // The lambda captures the current position, so a first sample produces a zero delta and no
        // teleport.
        TrailState state = TRAIL_STATE.computeIfAbsent(living, e -> new TrailState(level, cx, cy, cz));
        if (state.level != level) {
            state.reset(level, cx, cy, cz);
            gate("LEVEL_CHANGED");
            return;
        }

        // The delta is three-dimensional, so a large vertical jump also counts as a teleport.
        double totalDx = cx - state.lastX;
        double totalDy = cy - state.lastY;
        double totalDz = cz - state.lastZ;
        // The last sample is updated before every later gate, so teleport detection always
        // compares consecutive calls, even calls that stamp nothing.
        state.lastX = cx;
        state.lastY = cy;
        state.lastZ = cz;

        // The squared length is compared with 16, so a move of more than 4 blocks since the
        // previous call resets the trail instead of filling it.
        if (totalDx * totalDx + totalDy * totalDy + totalDz * totalDz > TELEPORT_DISTANCE_SQR) {
            state.reset(level, cx, cy, cz);
            gate("TELEPORT");
            return;
        }
        // While airborne the stamp point follows the entity, so a landing stamps at the landing
        // spot rather than filling the jump arc with prints.
        if (!living.onGround() && !living.verticalCollisionBelow) {
            state.resetStamp(cx, cy, cz);
            state.contactPending = true;
            gate("NO_GROUND");
            return;
        }

        if (collisionDriven) {
            // At most one collision-driven sample per tick.
            if (state.lastCollisionTick == living.tickCount) {
                return;
            }
            // This is recorded before the stride check, so the tick path skips this tick even when
            // the stride check below rejects the collision sample.
            state.lastCollisionTick = living.tickCount;
            gate("COLLISION_SAMPLE");

            // A pending contact is serviced immediately; otherwise sample
            // every TICK_STRIDE ticks.
            if (!state.contactPending && (living.tickCount + living.getId()) % TICK_STRIDE != 0) {
                return;
            }
        } else {
            // A tick whose movement collision already sampled this entity is not sampled again.
            if (state.lastCollisionTick == living.tickCount) {
                return;
            }
            // Adding the entity id spreads entities across different ticks. For example, id 7 at
            // tick 8 gives 15 % 3 == 0 and samples, while id 8 at the same tick does not.
            if (!state.contactPending && (living.tickCount + living.getId()) % TICK_STRIDE != 0) {
                return;
            }
        }

        // Let the density field drop its per-thread memo before sampling.
        SurfaceNetDensityField.maybeClearThreadMemo();
        // Scratch state is per thread, so findSnow and its helpers can reuse these objects without
        // allocating for each probe.
        TreadScratch scratch = TREAD_SCRATCH.get();
        TouchedSnow touched = scratch.touched;
        // Drops any leftover entries without flushing them, so only presses from this sample are
        // flushed below.
        touched.clear();

        float width = living.getBbWidth();
        // The lateral foot offset is width × 0.24, clamped to [0.08, 0.24]. For example, width 0.6
        // gives 0.144 and width 2.0 gives 0.24.
        double footSpread = Math.max(0.08D, Math.min(0.24D, (double) width * 0.24D));
        // Width relative to 0.6, capped at 2.25. For example, width 0.6 gives 1.0 and width 0.4
        // gives about 0.667.
        float bodyScale = Math.min(2.25f, width / 0.6f);
        // Turns yaw in degrees into a horizontal unit vector: yaw 0 gives (0, 1) and yaw 90 gives
        // (-1, 0).
        double yaw = Math.toRadians(living.getYRot());
        double facingX = -Math.sin(yaw);
        double facingZ = Math.cos(yaw);

        // A pending contact presses one pair exactly at the entity, then makes that point the new
        // stamp origin for later travel.
        if (state.contactPending) {
            stampPair(level, cx, cy, cz, facingX, facingZ, footSpread, width, bodyScale, touched, scratch);
            state.resetStamp(cx, cy, cz);
            state.contactPending = false;
            // Read before flush, because flush empties the list.
            boolean pressed = !touched.isEmpty();
            touched.flush();
            gate(pressed ? "CONTACT_PRESSED" : "CONTACT_NOT_SNOW");
            return;
        }

        // Distance is measured horizontally from the last stamp, not the last sample. Because the
        // stamp point does not move on NO_TRAVEL, small moves add up until they reach the stride.
        double dx = cx - state.stampX;
        double dz = cz - state.stampZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < STRIDE_DISTANCE) {
            gate("NO_TRAVEL");
            return;
        }

        double startX = state.stampX;
        double startY = state.stampY;
        double startZ = state.stampZ;
        // Height is interpolated along the path, so stamps on a slope probe near the height the
        // entity passed through.
        double dy = cy - startY;
        // The number of stamps needed comes from the distance and stride, capped at 8 per sample.
        int stampCount = Math.min(
            MAX_STAMPS_PER_SAMPLE,
            SnowFootprintMath.requiredStampCount(distance, STRIDE_DISTANCE)
        );
        // Stamps sit at whole strides from the start, with progress clamped to 1. For example,
        // with distance 0.5 and three stamps, they land at fractions 0.32, 0.64 and 0.96, and the
        // remaining 0.02 carries over to the next sample.
        for (int stampIndex = 1; stampIndex <= stampCount; stampIndex++) {
            double traveledDistance = stampIndex * STRIDE_DISTANCE;
            double progress = Math.min(1.0D, traveledDistance / distance);
            double stampX = startX + dx * progress;
            double stampY = startY + dy * progress;
            double stampZ = startZ + dz * progress;
            stampPair(level, stampX, stampY, stampZ, facingX, facingZ, footSpread, width, bodyScale, touched, scratch);
            // The stamp point ends at the last pressed position, not at the entity, so any
            // remainder is covered by the next sample.
            state.stampX = stampX;
            state.stampY = stampY;
            state.stampZ = stampZ;
        }
        if (stampCount > 0) {
            state.contactPending = false;
        }

        // When the stamp cap leaves a long remainder, restart the path at the
        // entity instead of catching up over later samples.
        if (stampCount == MAX_STAMPS_PER_SAMPLE && distance > 1.92D) {
            // For example, distance 3.0 with the cap of 8 stamps covers only 1.28 blocks, so the
            // stamp point jumps to the entity and the 1.72-block gap stays unpressed.
            state.resetStamp(cx, cy, cz);
            gate("STAMP_CAP");
        }
        // Checked before flush empties the list. It is true if any press in this sample changed a
        // block.
        boolean pressed = !touched.isEmpty();
        touched.flush();
        gate(pressed ? "PRESSED" : "NOT_SNOW");
    }

    /**
     * Presses the body cavity first, then the two feet at the same centre. All three add to the
     * same touched list, so a block hit more than once is flushed only once.
     */
    private static void stampPair(
        ServerLevel level,
        double cx,
        double cy,
        double cz,
        double facingX,
        double facingZ,
        double footSpread,
        float width,
        float bodyScale,
        TouchedSnow touched,
        TreadScratch scratch
    ) {
        pressBodyCavity(level, cx, cy, cz, facingX, facingZ, width, bodyScale, touched, scratch);

        // Perpendicular to facing: the two foot prints, offset laterally.
        double rightX = -facingZ;
        double rightZ = facingX;
        // The right foot goes out along the perpendicular and the left foot the same distance the
        // other way. With facing (0, 1), right is (-1, 0).
        pressFootprint(level, cx + rightX * footSpread, cy, cz + rightZ * footSpread, bodyScale, touched, scratch);
        pressFootprint(level, cx - rightX * footSpread, cy, cz - rightZ * footSpread, bodyScale, touched, scratch);
    }

    /**
     * Presses the body cavity: a capsule across the facing direction that
     * grows wider, longer and deeper in thicker snow.
     */
    private static void pressBodyCavity(
        ServerLevel level,
        double cx,
        double cy,
        double cz,
        double facingX,
        double facingZ,
        float width,
        float sampledBodyScale,
        TouchedSnow touched,
        TreadScratch scratch
    ) {
        // The capsule axis is perpendicular to facing, so the cavity lies across the direction of
        // travel.
        double axisX = -facingZ;
        double axisZ = facingX;
        // Block bounds use the deep factors, which give the largest capsule, so a column is never
        // skipped before its thickness is known. For width 0.6: radius 0.252, half-length 0.072,
        // reach 0.324.
        float radius = Math.max(PRESS_RADIUS, width * BODY_RADIUS_DEEP_FACTOR);
        float halfLength = width * BODY_HALF_LENGTH_DEEP_FACTOR;
        double hitRadius = radius + halfLength;
        int minX = SnowFootprintMath.minimumTouchedBlock(cx, hitRadius);
        int maxX = SnowFootprintMath.maximumTouchedBlock(cx, hitRadius);
        int minZ = SnowFootprintMath.minimumTouchedBlock(cz, hitRadius);
        int maxZ = SnowFootprintMath.maximumTouchedBlock(cz, hitRadius);
        for (int blockX = minX; blockX <= maxX; blockX++) {
            for (int blockZ = minZ; blockZ <= maxZ; blockZ++) {
                // Skip blocks that even the largest possible capsule misses.
                if (!SnowFootprintMath.capsuleIntersectsBlock(
                    cx,
                    cz,
                    axisX,
                    axisZ,
                    halfLength,
                    radius,
                    blockX,
                    blockZ
                )) {
                    continue;
                }
                // On success this also sets scratch.lastColumnVisibleThickness, which is read
                // next, so no other findSnow call may run in between.
                ShovelSculptedBlockEntity snow = findBodySnow(
                    level,
                    blockX,
                    blockZ,
                    cy,
                    cx,
                    cz,
                    axisX,
                    axisZ,
                    width,
                    scratch.searchPos
                );
                if (snow == null) {
                    continue;
                }
                BlockState originalSnow = snow.getSnowOriginalState();
                // A non-finite or near-zero thickness falls back to the thickness derived from the
                // original block's snow layers.
                float thickness = scratch.lastColumnVisibleThickness;
                if (!Float.isFinite(thickness) || thickness <= 1.0F / 64.0F) {
                    int fallbackLayers = SnowSculptedBlock.snowLayers(originalSnow);
                    thickness = SnowOverlayMath.visualThickness(fallbackLayers, cx, cz);
                }

                // Thicker snow gets a larger capsule and a deeper target sink;
                // heavier bodies sink somewhat further, within fixed bounds.
                float depthBlend = bodyDepthBlend(thickness);
                // Example: thickness 0.6 gives a blend of about 0.43. For width 0.6 that makes the
                // radius about 0.232 and the half-length about 0.045.
                float cavityRadius = bodyRadius(width, depthBlend);
                float cavityHalfLength = bodyHalfLength(width, depthBlend);
                // Weight is 0.85 + 0.15 × bodyScale, clamped to [0.85, 1.10]. bodyScale 1 gives
                // 1.0, and the 2.25 cap would give 1.1875, which is clamped to 1.10.
                float subzeroWeight = 0.85f + (0.15f * sampledBodyScale);
                subzeroWeight = Math.max(0.85f, Math.min(1.10f, subzeroWeight));
                float targetFraction = lerp(BODY_TARGET_SHALLOW, BODY_TARGET_DEEP, depthBlend);
                targetFraction = Math.min(1.0f, targetFraction * subzeroWeight);
                int bodyLayers = SnowSculptedBlock.snowLayers(originalSnow);
                // Example: thickness 0.6 at blend 0.43 with weight 1.0 gives a target fraction of
                // about 0.726 and a sink of about 0.436 blocks, far below the 1.10 cap.
                float sink = Math.min(BODY_MAX_SINK, thickness * targetFraction);
                float targetCompression = SnowOverlayMath.storedCompressionForSink(bodyLayers, thickness, sink);
                // Offsets are from the block corner and can fall outside 0..1 when the capsule
                // centre lies in a neighbouring column.
                float localX = (float) (cx - blockX);
                float localZ = (float) (cz - blockZ);
                if (
                    snow.applySnowBodyCompression(
                        localX,
                        localZ,
                        (float) axisX,
                        (float) axisZ,
                        cavityHalfLength,
                        cavityRadius,
                        targetCompression,
                        false
                    )
                ) {
                    // Only blocks whose compression call returns true are queued for flushing.
                    touched.add(snow);
                }
            }
        }
    }

    /** Presses one round foot impression of radius PRESS_RADIUS. */
    private static void pressFootprint(
        ServerLevel level,
        double footX,
        double footY,
        double footZ,
        float bodyScale,
        TouchedSnow touched,
        TreadScratch scratch
    ) {
        // Candidate columns are those within PRESS_RADIUS of the foot on each axis. Most feet
        // cover one to four columns.
        int minX = SnowFootprintMath.minimumTouchedBlock(footX, PRESS_RADIUS);
        int maxX = SnowFootprintMath.maximumTouchedBlock(footX, PRESS_RADIUS);
        int minZ = SnowFootprintMath.minimumTouchedBlock(footZ, PRESS_RADIUS);
        int maxZ = SnowFootprintMath.maximumTouchedBlock(footZ, PRESS_RADIUS);
        for (int blockX = minX; blockX <= maxX; blockX++) {
            for (int blockZ = minZ; blockZ <= maxZ; blockZ++) {
                // Only columns the footprint circle actually reaches are probed.
                if (!SnowFootprintMath.circleIntersectsBlock(footX, footZ, PRESS_RADIUS, blockX, blockZ)) {
                    continue;
                }
                ShovelSculptedBlockEntity snow = findSnow(
                    level,
                    blockX,
                    blockZ,
                    footY,
                    footX,
                    footZ,
                    scratch.searchPos
                );
                if (snow == null) {
                    continue;
                }
                // A column whose original snow allows no compression is skipped.
                float visibleCapacity = SnowSculptedBlock.maxCompression(snow.getSnowOriginalState());
                if (visibleCapacity <= 1.0e-7F) {
                    continue;
                }
                // Strength is the smaller of the body-scaled base and 45% of capacity (at least
                // 0.008). With bodyScale 1 and capacity 0.5 it is min(0.16, 0.225) = 0.16. With
                // capacity 0.1 it is 0.045.
                float strength = Math.min(PRESS_STRENGTH * bodyScale, Math.max(0.008f, visibleCapacity * 0.45f));
                float localX = (float) (footX - blockX);
                float localZ = (float) (footZ - blockZ);
                // A downward hit centred at the foot's offset within the block.
                if (snow.applyHit(Direction.UP, localX, localZ, strength, PRESS_RADIUS, false)) {
                    touched.add(snow);
                }
            }
        }
    }

    /**
     * Finds the sculpted snow under a footprint in the given column. Vanilla
     * soft snow is converted in place to sculpted snow when it is selected.
     */
    private static ShovelSculptedBlockEntity findSnow(
        ServerLevel level,
        int x,
        int z,
        double entityY,
        double footX,
        double footZ,
        BlockPos.MutableBlockPos mutableSearchPos
    ) {
        // Foot search: terrainSnowOnly is false, so the axis and width arguments are never read.
        return findSnow(level, x, z, entityY, footX, footZ, false, 1.0D, 0.0D, 0.0F, mutableSearchPos);
    }

    /**
     * Like findSnow, but only accepts snow thick enough for a body cavity whose
     * capsule reaches this column.
     */
    private static ShovelSculptedBlockEntity findBodySnow(
        ServerLevel level,
        int x,
        int z,
        double entityY,
        double footX,
        double footZ,
        double bodyAxisX,
        double bodyAxisZ,
        float width,
        BlockPos.MutableBlockPos mutableSearchPos
    ) {
        // Body search: thickness and capsule-reach checks apply, using the capsule sized for each
        // column's own thickness.
        return findSnow(
            level,
            x,
            z,
            entityY,
            footX,
            footZ,
            true,
            bodyAxisX,
            bodyAxisZ,
            width,
            mutableSearchPos
        );
    }

    /**
     * Scores each candidate column found from the vertical probes by how close its walkable top is
     * to the feet. It keeps the best one, then returns its sculpted block entity and converts
     * vanilla snow first if needed. It returns null if the chunk is not fully loaded, no column
     * qualifies, or conversion fails.
     */
    private static ShovelSculptedBlockEntity findSnow(
        ServerLevel level,
        int x,
        int z,
        double entityY,
        double footX,
        double footZ,
        boolean terrainSnowOnly,
        double bodyAxisX,
        double bodyAxisZ,
        float width,
        BlockPos.MutableBlockPos mutableSearchPos
    ) {
        TreadScratch scratch = TREAD_SCRATCH.get();
        // Reset first, so a null return always leaves thickness 0 for the caller's fallback check.
        scratch.lastColumnVisibleThickness = 0.0F;
        SnowColumnCandidate probeCandidate = scratch.columnCandidate;
        SnowColumnCandidate bestCandidate = scratch.bestColumn;
        bestCandidate.clear();

        int centerY = SnowFootprintMath.fastFloor(entityY);
        double bestScore = Double.POSITIVE_INFINITY;
        // The sample point is the foot position clamped into this column. For example, a foot at x
        // 5.3 tested against column 6 samples at 6.0.
        double supportSampleX = Math.max((double) x, Math.min((double) x + 1.0, footX));
        double supportSampleZ = Math.max((double) z, Math.min((double) z + 1.0, footZ));
        mutableSearchPos.set(x, centerY, z);
        // Unloaded columns yield nothing, and no block in them is read.
        if (!LoadedChunkAccess.hasFullChunk(level, x >> 4, z >> 4)) {
            return null;
        }
        // Probes the feet block, one above, one below, then farther out. Probes that land in the
        // same column resolve to the same candidate.
        for (int offset : VERTICAL_SEARCH) {
            int probeY = centerY + offset;
            if (
                !resolveSnowColumn(
                    level,
                    x,
                    probeY,
                    z,
                    probeCandidate,
                    scratch.columnSeed,
                    scratch.columnProbe,
                    mutableSearchPos
                )
            ) {
                continue;
            }
            // Several probes can resolve the same column; skip the current best.
            if (bestCandidate.present && probeCandidate.sameColumn(bestCandidate)) {
                continue;
            }
            if (!isTreadableColumnTop(probeCandidate)) {
                continue;
            }
            // Terrain height under the column's bottom cell. Columns without support are ignored.
            float snowFloor = sampleSnowSupportHeight(
                level,
                probeCandidate.bottomY,
                supportSampleX,
                supportSampleZ
            );
            if (!SnowOverlayMath.hasTerrainSupport(snowFloor)) {
                continue;
            }
            float visibleCompression;
            // Vanilla snow has no block entity, so it has no stored compression.
            if (probeCandidate.topSnow == null) {
                visibleCompression = 0.0F;
            } else {
                visibleCompression = probeCandidate.topSnow.getSnowCompression(
                    (float) (supportSampleX - x),
                    (float) (supportSampleZ - z)
                );
            }
            // Resting top of the uncompressed snow over the sampled support. Thickness is measured
            // from the support, not the bottom cell.
            float compressionTop = SnowOverlayMath.restingColumnTop(
                probeCandidate.bottomY,
                snowFloor,
                probeCandidate.topY,
                probeCandidate.topLayers,
                supportSampleX,
                supportSampleZ
            );
            // The 1/64 floors keep thickness positive, so a column never reports zero or negative
            // snow.
            float originalThickness = Math.max(1.0F / 64.0F, compressionTop - snowFloor);
            visibleCompression = SnowOverlayMath.effectiveColumnCompression(
                probeCandidate.topLayers,
                originalThickness,
                visibleCompression
            );
            // The visible top is lowered by the compression but always stays at least 1/64 above
            // the support.
            float visibleTopY = Math.max(snowFloor + 1.0F / 64.0F, compressionTop - visibleCompression);
            float visibleThickness = Math.max(1.0F / 64.0F, visibleTopY - snowFloor);
            if (terrainSnowOnly) {
                // The body pass needs snow thick enough for a cavity and a
                // capsule, sized for that thickness, that reaches this column.
                if (visibleThickness <= BODY_CAVITY_START_THICKNESS) {
                    continue;
                }
                float footprintDepth = bodyDepthBlend(visibleThickness);
                if (!SnowFootprintMath.capsuleIntersectsBlock(
                    footX,
                    footZ,
                    bodyAxisX,
                    bodyAxisZ,
                    bodyHalfLength(width, footprintDepth),
                    bodyRadius(width, footprintDepth),
                    x,
                    z
                )) {
                    continue;
                }
            }
            // Points the shared position at the column top, because the column scan above left it
            // at the last cell read.
            mutableSearchPos.set(x, probeCandidate.topY, z);

            // When SurfaceNet terrain suppresses the snow collision, the
            // entity stands on the terrain support instead of the snow top.
            boolean topSurfaceNet = SurfaceNetTerrainCollision.shouldSuppressSnowCollision(
                level,
                mutableSearchPos,
                probeCandidate.topState
            );
            double compressedTopY = topSurfaceNet ? snowFloor : visibleTopY;
            // Example: feet at 64.0 and a visible top at 64.125 give 0.125, well within the 0.40
            // tolerance.
            double score = Math.abs(compressedTopY - entityY);
            // Terrain-carried snow gets a little more vertical slack.
            double tolerance = topSurfaceNet ? 0.55D : 0.40D;
            if (score > tolerance) {
                continue;
            }
            score += Math.abs(probeCandidate.bottomY - entityY) * 0.001D; // small bias toward columns based near the feet
            // A lower score wins. Scores within 1e-9 of each other are tied, and the tie goes to
            // the column whose bottom is lower.
            if (
                !bestCandidate.present
                    || score < bestScore - 1.0e-9D
                    || Math.abs(score - bestScore) <= 1.0e-9D
                    && probeCandidate.bottomY < bestCandidate.bottomY
            ) {
                bestCandidate.copyFrom(probeCandidate);
                bestCandidate.visibleThickness = visibleThickness;
                bestScore = score;
            }
        }
        // Clears the probe so it keeps no block references between calls.
        probeCandidate.clear();
        if (!bestCandidate.present) {
            return null;
        }

        // Resets the shared position to the winner's top, since later probes may have moved it.
        mutableSearchPos.set(x, bestCandidate.topY, z);
        ShovelSculptedBlockEntity snow;
        // Vanilla snow is converted only now, once it has won, so losing candidates are never
        // changed.
        if (SnowSculptedBlock.isVanillaSoftSnow(bestCandidate.topState)) {
            snow = convertToSculptedSnow(level, mutableSearchPos, bestCandidate.topOriginal);
            if (snow == null) {
                bestCandidate.clear();
                gate("CONVERT_FAILED");
                return null;
            }
            gate("CONVERTED");
        } else {
            snow = bestCandidate.topSnow;
            if (snow == null) {
                bestCandidate.clear();
                gate("NO_BE");
                return null;
            }
        }
        // Published only on success, for the body pass to read right after this call.
        scratch.lastColumnVisibleThickness = bestCandidate.visibleThickness;
        bestCandidate.clear();

        return snow;
    }

    /**
     * Resolves the snow column containing seedY: scans down over full snow
     * cells for the bottom, then up while the top cell is full.
     */
    private static boolean resolveSnowColumn(
        ServerLevel level,
        int x,
        int seedY,
        int z,
        SnowColumnCandidate out,
        SnowColumnCell seed,
        SnowColumnCell probe,
        BlockPos.MutableBlockPos mutableSearchPos
    ) {
        // Cleared first, so a false return leaves the candidate absent.
        out.clear();
        if (!readSnowColumnCell(level, x, seedY, z, seed, mutableSearchPos)) {
            return false;
        }

        // Walks down through consecutive full snow cells, up to 512. The seed itself does not need
        // to be full.
        int bottomY = seedY;
        for (int depth = 1; depth <= SNOW_MAX_COLUMN_SCAN; depth++) {
            int scanY = seedY - depth;
            if (!readSnowColumnCell(level, x, scanY, z, probe, mutableSearchPos) || !SnowOverlayMath.isFullSnowCell(probe.layers)) {
                break;
            }
            bottomY = scanY;
        }
        out.bottomY = bottomY;
        // The seed is the first top. The upward scan replaces it only while the current top is a
        // full cell.
        out.setTop(seedY, seed);

        // Example: a full seed at 64 and a 3-layer cell at 65 give top 65, and the scan stops
        // there because 65 is not full. A non-snow cell above also stops it.
        for (int depth = 1; depth <= SNOW_MAX_COLUMN_SCAN && SnowOverlayMath.isFullSnowCell(out.topLayers); depth++) {
            int scanY = seedY + depth;
            if (!readSnowColumnCell(level, x, scanY, z, probe, mutableSearchPos)) {
                break;
            }
            out.setTop(scanY, probe);
        }
        // The probe cell is cleared, so it keeps no block references after the column is resolved.
        probe.clear();
        return true;
    }

    private static boolean readSnowColumnCell(
        ServerLevel level,
        int x,
        int y,
        int z,
        SnowColumnCell out,
        BlockPos.MutableBlockPos mutableSearchPos
    ) {
        // Cleared first, so a rejected position reads as absent.
        out.clear();
        mutableSearchPos.set(x, y, z);
        BlockState state = level.getBlockState(mutableSearchPos);
        BlockState originalSnow;
        ShovelSculptedBlockEntity snow = null;
        // A cell is either vanilla soft snow or a sculpted block whose
        // original state is vanilla snow.
        if (SnowSculptedBlock.isVanillaSoftSnow(state)) {
            originalSnow = state;
        } else {
            // Anything other than a sculpted block is not part of a snow column.
            if (!(state.getBlock() instanceof ShovelSculptedBlock)) {
                return false;
            }
            BlockEntity blockEntity = level.getBlockEntity(mutableSearchPos);
            if (!(blockEntity instanceof ShovelSculptedBlockEntity sculptedSnow)) {
                return false;
            }
            originalSnow = sculptedSnow.getSnowOriginalState();
            // Sculpted blocks count only when their original state is the vanilla snow layer
            // block.
            if (originalSnow == null || !originalSnow.is(Blocks.SNOW)) {
                return false;
            }
            snow = sculptedSnow;
        }

        out.state = state;
        out.original = originalSnow;
        out.snow = snow;
        // Layers always come from the original snow, so a sculpted cell keeps its pre-sculpt layer
        // count.
        out.layers = SnowSculptedBlock.snowLayers(originalSnow);
        out.present = true;
        return true;
    }

    /** Whether the column top is snow an entity can tread into. */
    private static boolean isTreadableColumnTop(SnowColumnCandidate candidate) {
        // A missing or empty candidate is never treadable.
        if (candidate == null || !candidate.present || candidate.topState == null) {
            return false;
        }
        if (SnowSculptedBlock.isVanillaSoftSnow(candidate.topState)) {
            return true;
        }
        // Snow-sculpted blocks decide treadability from their own state.
        if (candidate.topState.getBlock() instanceof SnowSculptedBlock) {
            return SnowSculptedBlock.isTreadableSnow(candidate.topState);
        }

        // Any other sculpted block must carry a block entity whose original is vanilla snow.
        return candidate.topSnow != null
            && candidate.topOriginal != null
            && candidate.topOriginal.is(Blocks.SNOW);
    }

    /**
     * Samples the terrain support height under a snow column from the
     * continuous collision density.
     */
    private static float sampleSnowSupportHeight(
        ServerLevel level,
        int snowBaseY,
        double x,
        double z
    ) {
        // Searches the collision density upward from the column's bottom cell at the given
        // horizontal point.
        return SnowOverlayMath.findTerrainSupport(
            level,
            SNOW_COLLISION_DENSITY_SAMPLER,
            snowBaseY,
            x,
            z,
            0.5f
        );
    }

    /**
     * Replaces vanilla soft snow with a sculpted block that records the original state. Returns
     * null if the original is not soft snow, if placement fails, or if no suitable block entity
     * appears, in which case the original block is put back.
     */
    private static ShovelSculptedBlockEntity convertToSculptedSnow(
        ServerLevel level,
        BlockPos pos,
        BlockState originalSnow
    ) {
        // Only vanilla soft snow is converted.
        if (!SnowSculptedBlock.isVanillaSoftSnow(originalSnow)) {
            return null;
        }
        BlockState sculptedState = SnowSculptedBlock.sculptedStateFor(
            ModRegistries.SNOW_SCULPTED_BLOCK.get().defaultBlockState(),
            originalSnow
        );
        // UPDATE_ALL notifies neighbours and clients of the placement.
        if (!level.setBlock(pos, sculptedState, Block.UPDATE_ALL)) {
            return null;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShovelSculptedBlockEntity sculptedSnow) {
            // The overlay is initialised from the snow being replaced.
            sculptedSnow.initializeSnowOverlay(originalSnow, false);
            return sculptedSnow;
        }

        // No block entity appeared: restore the original snow.
        level.setBlock(pos, originalSnow, Block.UPDATE_ALL);
        return null;
    }

    /**
     * 0 at the cavity start thickness, rising to 1 over the next 0.675 blocks.
     */
    private static float bodyDepthBlend(float visualThickness) {
        // Example: thickness 0.31 gives 0, 0.6 gives about 0.43, and 0.985 or more gives 1.
        return clamp01((visualThickness - BODY_CAVITY_START_THICKNESS) / 0.675F);
    }

    private static float bodyRadius(float width, float depthBlend) {
        // Example: width 0.4 at blend 0 gives 0.144, which is raised to the 0.23 floor.
        return Math.max(PRESS_RADIUS, width * lerp(BODY_RADIUS_SHALLOW_FACTOR, BODY_RADIUS_DEEP_FACTOR, depthBlend));
    }

    private static float bodyHalfLength(float width, float depthBlend) {
        // Unlike the radius, the half-length has no floor. Width 0.6 ranges from 0.024 (shallow)
        // to 0.072 (deep).
        return width * lerp(BODY_HALF_LENGTH_SHALLOW_FACTOR, BODY_HALF_LENGTH_DEEP_FACTOR, depthBlend);
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Delta is clamped, so the result never leaves the range between from and to.
     */
    private static float lerp(float from, float to, float delta) {
        return from + (to - from) * clamp01(delta);
    }

    /**
     * Reusable objects for one thread's sampling. findSnow and resolveSnowColumn overwrite these
     * fields on each call, so a value is only good until the next probe.
     */
    private static final class TreadScratch {
        private final BlockPos.MutableBlockPos searchPos = new BlockPos.MutableBlockPos();
        // Reusable cells and candidates for column resolution.
        private final SnowColumnCell columnSeed = new SnowColumnCell();
        private final SnowColumnCell columnProbe = new SnowColumnCell();
        private final SnowColumnCandidate columnCandidate = new SnowColumnCandidate();
        // Best column found so far in findSnow.
        private final SnowColumnCandidate bestColumn = new SnowColumnCandidate();
        private final TouchedSnow touched = new TouchedSnow();
        /**
         * Visible thickness of the last column findSnow returned, or 0 after a failed search.
         */
        private float lastColumnVisibleThickness;
    }

    /**
     * One snow cell as read from the world. snow is null for vanilla soft snow.
     */
    private static final class SnowColumnCell {
        private BlockState state;
        private BlockState original;
        private ShovelSculptedBlockEntity snow;
        /**
         * Defaults to 1 layer when cleared, never 0.
         */
        private int layers = 1;
        private boolean present;

        private void clear() {
            this.state = null;
            this.original = null;
            this.snow = null;
            this.layers = 1;
            this.present = false;
        }
    }

    /**
     * A resolved vertical run of snow: its lowest full cell, its top cell, and details of the top.
     */
    private static final class SnowColumnCandidate {
        private int bottomY;
        private int topY;
        private int topLayers = 1;
        private BlockState topState;
        private BlockState topOriginal;
        private ShovelSculptedBlockEntity topSnow;
        /**
         * Set only by findSnow and copyFrom, never by setTop.
         */
        private float visibleThickness;
        private boolean present;

        private void clear() {
            this.topY = 0;
            this.bottomY = 0;
            this.topLayers = 1;
            this.topState = null;
            this.topOriginal = null;
            this.topSnow = null;
            this.visibleThickness = 0.0F;
            this.present = false;
        }

        /**
         * Ignores an absent cell. It never changes bottomY or visibleThickness.
         */
        private void setTop(int topY, SnowColumnCell cell) {
            if (cell == null || !cell.present) {
                return;
            }
            this.topY = topY;
            this.topLayers = cell.layers;
            this.topState = cell.state;
            this.topOriginal = cell.original;
            this.topSnow = cell.snow;
            this.present = true;
        }

        /**
         * Copying an absent candidate clears this one instead.
         */
        private void copyFrom(SnowColumnCandidate other) {
            if (other == null || !other.present) {
                clear();
                return;
            }
            this.bottomY = other.bottomY;
            this.topY = other.topY;
            this.topLayers = other.topLayers;
            this.topState = other.topState;
            this.topOriginal = other.topOriginal;
            this.topSnow = other.topSnow;
            this.visibleThickness = other.visibleThickness;
            this.present = true;
        }

        /**
         * Columns match when bottom, top and top layer count are all equal. Block identity is not
         * compared.
         */
        private boolean sameColumn(SnowColumnCandidate other) {
            return other != null
                && other.present
                && this.bottomY == other.bottomY
                && this.topY == other.topY
                && this.topLayers == other.topLayers;
        }
    }

    /** Sculpted snow touched during one sample; each entry is flushed once. */
    private static final class TouchedSnow {
        /**
         * Starts with 16 slots and doubles whenever it is full.
         */
        private ShovelSculptedBlockEntity[] entries = new ShovelSculptedBlockEntity[16];
        private int size;

        /**
         * Duplicates are found by identity with a linear scan, so each block entity is stored once
         * per sample.
         */
        private void add(ShovelSculptedBlockEntity snow) {
            for (int i = 0; i < size; i++) {
                if (entries[i] == snow) {
                    return;
                }
            }
            if (size == entries.length) {
                entries = Arrays.copyOf(entries, size << 1);
            }
            entries[size++] = snow;
        }

        private boolean isEmpty() {
            return size == 0;
        }

        /**
         * Nulls each slot before calling flushSculptUpdate, so no reference is kept after the
         * flush.
         */
        private void flush() {
            for (int i = 0; i < size; i++) {
                ShovelSculptedBlockEntity snow = entries[i];
                entries[i] = null;
                snow.flushSculptUpdate();
            }
            size = 0;
        }

        /**
         * Drops entries without flushing them.
         */
        private void clear() {
            for (int i = 0; i < size; i++) {
                entries[i] = null;
            }
            size = 0;
        }
    }

    /**
     * While true, each gate name counts how many samples ended or passed through it. The counters
     * live in a concurrent map of atomic integers.
     */
    public static boolean trace = false;
    public static final Map<String, AtomicInteger> TRACE =
        new ConcurrentHashMap<>();

    /**
     * Does nothing unless tracing is on. Otherwise it adds one to the counter for that name,
     * creating the counter if needed.
     */
    private static void gate(String name) {
        if (trace) {
            TRACE
                    .computeIfAbsent(name, ignored -> new AtomicInteger())
                    .incrementAndGet();
        }
    }
}
