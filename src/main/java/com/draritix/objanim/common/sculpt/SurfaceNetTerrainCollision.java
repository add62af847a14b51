/*
 * Replaces the collision of smooth-terrain blocks with heightfield shapes built from a density
 * field. The block is sampled as an 8 x 8 grid of columns, and each column height is rounded down
 * to 1/16 of a block. The public predicates choose which blocks get these shapes: terrain itself,
 * plus air or snow-overlay blocks resting on it. The buildCollision entry points call
 * buildCollisionPair, then getOrBuildPosition. That method checks a per-level access-ordered
 * cache. On a miss it reuses a shape shared across levels by neighbour occupancy mask, or for
 * sculpted neighbourhoods bisects the live density. Invalidation raises a per-level generation
 * counter so builds still in flight retry. Receiver batches (begin, sample, end) memoise each
 * column's source for one owning thread.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared collision evaluator for SmoothTerrain surface samples.
 *
 * <p>The finished surface is treated as a vertical heightfield, not as a full 3D solid. The block
 * is split into an 8 x 8 grid of columns; each column height is found by bisecting the density
 * through that column and quantized down to 1/16 of a block. The columns are then returned as a
 * Minecraft {@link VoxelShape}.</p>
 */
public final class SurfaceNetTerrainCollision {

    /**
     * Columns per horizontal axis, so each column is 1/8 block wide and HORIZONTAL_COORDS holds 9
     * boundaries.
     */
    private static final int GRID = 8;
    private static final float HEIGHT_STEP = 1.0F / 16.0F;
    /**
     * Number of 1/16 height steps in a block (16). Step indices run 0..16, and each shape's
     * levelMask uses one bit per step, so bit 16 is the highest used.
     */
    private static final int HEIGHT_CELLS = Math.max(1, Math.round(16.0F));
    /**
     * Shared X and Z boundaries 0, 0.125, ..., 1 for every HeightfieldVoxelShape; only the
     * vertical coordinates differ per shape.
     */
    private static final double[] HORIZONTAL_COORDS = uniformCoords(GRID);
    /**
     * A density at or above this value counts as solid when bisecting a column.
     */
    private static final float ISOLEVEL = 0.5F;
    /**
     * At or above this many changed positions, invalidation removes everything inside the bounding
     * box expanded by one block instead of building a 27-key set per position.
     */
    private static final int REGION_BATCH_THRESHOLD = 512;
    /**
     * Bound on both caches. The static cache is cleared whole when it grows past this. Each
     * per-level cache evicts its 1/16 least recently used entries when it reaches it.
     */
    private static final int CACHE_LIMIT = 32_768;
    /**
     * Keyed by the occupancy mask alone, because a shape built from a static mask depends on
     * nothing else and so can be shared by all levels and positions.
     */
    private static final ConcurrentHashMap<Integer, CollisionShapes> STATIC_SHAPE_CACHE = new ConcurrentHashMap<>();
    private static final Object DYNAMIC_CACHE_LOCK = new Object();
    /**
     * Keyed by level identity. Neither this map nor the LinkedHashMaps inside it are thread-safe,
     * so every access holds DYNAMIC_CACHE_LOCK.
     */
    private static final IdentityHashMap<BlockGetter, DynamicLevelCache> DYNAMIC_LEVEL_CACHES = new IdentityHashMap<>();

    private static final class DynamicLevelCache {
        /**
         * Access-ordered, so even get() reorders entries. Iteration starts at the least recently
         * used key, which is what eviction removes first.
         */
        private final LinkedHashMap<Long, CollisionShapes> shapes = new LinkedHashMap<>(256, 0.75F, true);
        /**
         * Raised by each invalidation. A builder records it before building and discards its
         * result if the value changed meanwhile, so a shape computed from pre-change blocks is
         * never stored.
         */
        private long regionGeneration;
        /**
         * Cleared by clearForLevel so builders holding this instance see the level is gone and
         * skip storing.
         */
        private boolean active = true;
    }

    /**
     * Paired immutable collision products for one terrain block.
     *
     * <p>{@code full} describes the actual occupied volume. {@code walking} keeps only the top cell
     * of every column. Walking shapes for a specific support height are built lazily and cached.</p>
     */
    private static final class CollisionShapes {
        private final VoxelShape full;
        private final VoxelShape walking;
        private final float[] heights;
        /**
         * Index is the support step. Slot 0 is the full shape, the last slot is the plain walking
         * shape, and the slots between are built on first request.
         */
        private final VoxelShape[] guardedWalking = new VoxelShape[HEIGHT_CELLS + 1];

        private CollisionShapes(VoxelShape full, VoxelShape walking) {
            // Without heights, walkingBelow cannot build guarded shapes and answers every support
            // step with the full shape.
            this(full, walking, null);
        }

        private CollisionShapes(VoxelShape full, VoxelShape walking, float[] heights) {
            this.full = full;
            this.walking = walking;
            this.heights = heights;
            guardedWalking[0] = full;
            guardedWalking[HEIGHT_CELLS] = walking;
        }

        private VoxelShape full() {
            return full;
        }

        private VoxelShape walking() {
            return walking;
        }

        /**
         * Returns the shape for a support step. Non-positive steps give the full shape, and steps
         * at or above 16 give the plain walking shape. For a middle step such as 7, the first
         * caller builds and stores the shape and later callers reuse it.
         */
        private VoxelShape walkingBelow(int supportStep) {
            if (heights == null || supportStep <= 0) return full;
            if (supportStep >= HEIGHT_CELLS) return walking;
            // Lock-free fast path for a slot that is already filled.
            VoxelShape cached = guardedWalking[supportStep];
            if (cached != null) return cached;
            // Locks on this instance so two threads asking for the same step build it once; the
            // second check sees a slot filled while waiting.
            synchronized (this) {
                cached = guardedWalking[supportStep];
                if (cached != null) return cached;
                cached = buildGuardedWalkingHeightfieldShape(heights, supportStep);
                guardedWalking[supportStep] = cached;
                return cached;
            }
        }
    }

    /**
     * Kinds of surface source cached for one receiver column by a receiver batch.
     */
    private static final byte RECEIVER_NOT_HANDLED = 0;
    /**
     * RECEIVER_CACHED_SHAPE answers from an existing collision shape. RECEIVER_STATIC_HEIGHTFIELD
     * uses corner densities from the occupancy mask. RECEIVER_DYNAMIC_HEIGHTFIELD samples live
     * density on each query.
     */
    private static final byte RECEIVER_CACHED_SHAPE = 1;
    private static final byte RECEIVER_STATIC_HEIGHTFIELD = 2;
    private static final byte RECEIVER_DYNAMIC_HEIGHTFIELD = 3;
    // Shared sources for columns that are not surface collision and for columns that need live
    // density sampling.
    private static final ReceiverColumnSource NOT_HANDLED_RECEIVER =
            new ReceiverColumnSource(RECEIVER_NOT_HANDLED, null, null);
    private static final ReceiverColumnSource DYNAMIC_RECEIVER =
            new ReceiverColumnSource(RECEIVER_DYNAMIC_HEIGHTFIELD, null, null);

    /**
     * State for one receiver batch. Sampling and closing are refused from any thread other than
     * ownerThread, so the plain HashMap and mutable position need no locking.
     */
    private static final class TreeShadowReceiverBatch {
        final BlockGetter level;
        final Thread ownerThread = Thread.currentThread();
        /**
         * Reused for the predicate calls while classifying a column, to avoid allocating per
         * query.
         */
        final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        /**
         * Source per packed block position, filled on the first query of that block and kept until
         * the batch ends.
         */
        final Map<Long, ReceiverColumnSource> sources = new HashMap<>();
        /**
         * Set by endTreeShadowReceiverBatch; a closed batch makes sampling return negative
         * infinity.
         */
        boolean closed;

        TreeShadowReceiverBatch(BlockGetter level) {
            this.level = level;
        }
    }

    /**
     * shape is set only for RECEIVER_CACHED_SHAPE and cornerDensities only for
     * RECEIVER_STATIC_HEIGHTFIELD; the other kinds leave both null.
     */
    private record ReceiverColumnSource(byte kind, VoxelShape shape, float[] cornerDensities) {
    }

    /**
     * Voxel shape on the fixed 8 x 8 horizontal grid with caller-supplied vertical boundaries.
     */
    private static final class HeightfieldVoxelShape extends ArrayVoxelShape {
        HeightfieldVoxelShape(DiscreteVoxelShape voxels, double[] verticalCoords) {
            super(voxels, HORIZONTAL_COORDS, verticalCoords, HORIZONTAL_COORDS);
        }
    }

    /**
     * Inclusive block bounds used to remove cached keys in bulk.
     */
    private record BlockRegion(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Unpacks the long key into coordinates and tests all three axes.
         */
        private boolean contains(long posKey) {
            int x = net.minecraft.core.BlockPos.getX(posKey);
            int y = net.minecraft.core.BlockPos.getY(posKey);
            int z = net.minecraft.core.BlockPos.getZ(posKey);
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    private SurfaceNetTerrainCollision() {
    }

    /**
     * Decides whether a block's own collision is replaced by the heightfield. It is refused when
     * the mode is DISABLED or VANILLA_VOXEL_SHAPE, for null or air states, for sculpted and
     * shovel-sculpted blocks, and for states carrying a fluid. Otherwise the density field
     * decides.
     */
    public static boolean shouldReplaceCollision(BlockState state) {
        SurfaceNetCollisionMode mode = SmoothTerrainConfigManager.getSurfaceNetCollisionMode();
        if (mode == SurfaceNetCollisionMode.DISABLED || mode == SurfaceNetCollisionMode.VANILLA_VOXEL_SHAPE) {
            return false;
        }
        if (state == null || state.isAir()) {
            return false;
        }
        if (state.getBlock() instanceof SculptedBlock || state.getBlock() instanceof ShovelSculptedBlock) {
            return false;
        }
        if (!state.getFluidState().isEmpty()) {
            return false;
        }
        return SurfaceNetDensityField.shouldUseSurfaceCollision(state);
    }

    /**
     * Vanilla snow-layer collision is suppressed for visual snow overlays while Surface Net
     * collision is active. When it is disabled or set to vanilla shapes, the snow layer keeps its
     * vanilla collision.
     */
    public static boolean shouldSuppressSnowCollision(BlockState state) {
        SurfaceNetCollisionMode mode = SmoothTerrainConfigManager.getSurfaceNetCollisionMode();
        return mode != SurfaceNetCollisionMode.DISABLED
                && mode != SurfaceNetCollisionMode.VANILLA_VOXEL_SHAPE
                && SurfaceNetDensityField.isVisualSnowOverlay(state);
    }

    /**
     * Position-aware form used by vanilla collision callers that know the queried position.
     */
    public static boolean shouldSuppressSnowCollision(BlockGetter level, BlockPos pos, BlockState state) {
        SurfaceNetCollisionMode mode = SmoothTerrainConfigManager.getSurfaceNetCollisionMode();
        return mode != SurfaceNetCollisionMode.DISABLED
                && mode != SurfaceNetCollisionMode.VANILLA_VOXEL_SHAPE
                && SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state);
    }

    /** Always false; there is no separate player SDF collision path. */
    public static boolean shouldUseSdfCollision(
            BlockState state,
            CollisionContext context) {
        return false;
    }

    public static boolean shouldUseSdfCollisionAt(
            BlockGetter level,
            BlockPos pos,
            BlockState state,
            CollisionContext context) {
        return false;
    }

    /** Reusable per-thread position of the block below the queried position. */
    private static final ThreadLocal<BlockPos.MutableBlockPos> BELOW_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /** Sentinel values for {@link #snowLayerSurvivalOverride}. */
    public static final int SNOW_SURVIVAL_VANILLA = 0;
    /**
     * Values returned by snowLayerSurvivalOverride: deny, allow, or 0 meaning vanilla rules
     * decide.
     */
    public static final int SNOW_SURVIVAL_DENY = -1;
    public static final int SNOW_SURVIVAL_ALLOW = 1;

    /**
     * Range in blocks around a non-spectator player within which non-player entities get surface
     * collision. It is compared squared (2304) to avoid a square root.
     */
    private static final double ENTITY_COLLISION_LOD = 48.0;
    private static final double ENTITY_COLLISION_LOD_SQR = ENTITY_COLLISION_LOD * ENTITY_COLLISION_LOD;

    /**
     * Survival decision for a Surface Net snow overlay: allowed on Surface Net collision terrain,
     * denied on a missing block or one tagged as unable to hold snow, vanilla otherwise.
     */
    public static int snowLayerSurvivalOverride(BlockGetter level, BlockPos pos, BlockState state) {
        // The deny check runs before the air and fluid check, so a missing block below, or one
        // tagged as unable to hold snow, denies survival outright.
        SurfaceNetCollisionMode mode = SmoothTerrainConfigManager.getSurfaceNetCollisionMode();
        if (mode == SurfaceNetCollisionMode.DISABLED
                || mode == SurfaceNetCollisionMode.VANILLA_VOXEL_SHAPE
                || level == null || pos == null || state == null
                || !SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state)) {
            return SNOW_SURVIVAL_VANILLA;
        }

        // Reuses the thread-local position for the block directly below.
        BlockPos.MutableBlockPos belowPos = BELOW_POS.get().set(pos.getX(), pos.getY() - 1, pos.getZ());
        BlockState below = level.getBlockState(belowPos);
        if (below == null || below.is(BlockTags.SNOW_LAYER_CANNOT_SURVIVE_ON)) {
            return SNOW_SURVIVAL_DENY;
        }
        if (below.isAir() || !below.getFluidState().isEmpty()) {
            return SNOW_SURVIVAL_VANILLA;
        }
        // Allows survival only when the block below is terrain that takes Surface Net collision,
        // including sculpted blocks.
        return isSurfaceNetCollisionState(level, belowPos, below)
                ? SNOW_SURVIVAL_ALLOW : SNOW_SURVIVAL_VANILLA;
    }

    /**
     * An air block directly above Surface Net terrain, which carries that terrain's ramp collision.
     */
    public static boolean isAirRampBlock(BlockGetter level, BlockPos pos, BlockState state) {
        return state != null && state.isAir() && isTransparentRampCarrierBlock(level, pos, state);
    }

    public static boolean isSnowOverlayRampBlock(BlockGetter level, BlockPos pos, BlockState state) {
        return SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state)
                && isTransparentRampCarrierBlock(level, pos, state);
    }

    /**
     * Shared test for ramp carriers. The queried block must be air or a visual snow overlay. The
     * block below must be present, not air, free of fluid, and take Surface Net collision. Any of
     * these failing, or an inactive mode or null argument, gives false.
     */
    private static boolean isTransparentRampCarrierBlock(BlockGetter level, BlockPos pos, BlockState state) {
        SurfaceNetCollisionMode mode = SmoothTerrainConfigManager.getSurfaceNetCollisionMode();
        if (mode == SurfaceNetCollisionMode.DISABLED
                || mode == SurfaceNetCollisionMode.VANILLA_VOXEL_SHAPE
                || level == null || pos == null || state == null
                || (!state.isAir()
                && !SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state))) {
            return false;
        }

        BlockPos.MutableBlockPos belowPos = BELOW_POS.get().set(pos.getX(), pos.getY() - 1, pos.getZ());
        BlockState below = level.getBlockState(belowPos);
        return below != null
                && !below.isAir()
                && below.getFluidState().isEmpty()
                && isSurfaceNetCollisionState(level, belowPos, below);
    }

    /** True for blocks whose collision comes from the Surface Net, including air and snow ramp carriers. */
    public static boolean isSurfaceCollisionBlock(BlockGetter level, BlockPos pos, BlockState state) {
        // The ramp tests run only when the state's own collision is not replaced, because of the
        // short-circuiting ||.
        return shouldReplaceCollision(state)
                || isAirRampBlock(level, pos, state)
                || isSnowOverlayRampBlock(level, pos, state);
    }

    public static boolean isSdfPlayer(CollisionContext context) {
        return false;
    }

    private static final ThreadLocal<EntityCollisionLodMemo> ENTITY_COLLISION_LOD_MEMO =
            ThreadLocal.withInitial(EntityCollisionLodMemo::new);

    /**
     * Last answer of isEntityInCollisionLod on this thread with the inputs that produced it. A
     * fresh memo has a null context, so it never matches a real query.
     */
    private static final class EntityCollisionLodMemo {
        private CollisionContext context;
        private Entity entity;
        private Level level;
        private long gameTime = Long.MIN_VALUE;
        private double x;
        private double y;
        private double z;
        private boolean inLod;

        /**
         * Compares context, entity and level by identity, and game time and position exactly. A
         * new tick or any movement forces a rescan.
         */
        private boolean matches(CollisionContext queryContext, Entity queryEntity,
                                Level queryLevel, long queryGameTime,
                                double queryX, double queryY, double queryZ) {
            return context == queryContext
                    && entity == queryEntity
                    && level == queryLevel
                    && gameTime == queryGameTime
                    && x == queryX
                    && y == queryY
                    && z == queryZ;
        }

        private void set(CollisionContext queryContext, Entity queryEntity,
                         Level queryLevel, long queryGameTime,
                         double queryX, double queryY, double queryZ,
                         boolean queryInLod) {
            context = queryContext;
            entity = queryEntity;
            level = queryLevel;
            gameTime = queryGameTime;
            x = queryX;
            y = queryY;
            z = queryZ;
            inLod = queryInLod;
        }
    }

    /**
     * Non-player entities get surface collision only within range of a non-spectator player. A
     * thread-local memo answers identical repeated queries without rescanning the player list.
     */
    public static boolean isEntityInCollisionLod(CollisionContext context) {
        // Contexts without an entity, players, and debris that asks for exact collision always get
        // surface collision.
        if (!(context instanceof EntityCollisionContext entityContext)) {
            return true;
        }
        Entity entity = entityContext.getEntity();
        if (entity == null || entity instanceof Player) {
            return true;
        }
        if (entity instanceof SculptDebrisEntity debris
                && debris.requiresExactSurfaceNetCollision()) {
            return true;
        }

        Level level = entity.level();
        long gameTime = level.getGameTime();
        double entityX = entity.getX();
        double entityY = entity.getY();
        double entityZ = entity.getZ();
        EntityCollisionLodMemo memo = ENTITY_COLLISION_LOD_MEMO.get();
        if (memo.matches(context, entity, level, gameTime, entityX, entityY, entityZ)) {
            return memo.inLod;
        }

        // Scans players until the first non-spectator strictly closer than 48 blocks. A player
        // exactly 48 blocks away does not count.
        boolean inLod = false;
        List<? extends Player> players = level.players();
        int playerCount = players.size();
        for (int playerIndex = 0; playerIndex < playerCount; playerIndex++) {
            Player player = players.get(playerIndex);
            if (player.isSpectator()) continue;
            if (player.distanceToSqr(entityX, entityY, entityZ) < ENTITY_COLLISION_LOD_SQR) {
                inLod = true;
                break;
            }
        }
        // Stores the result even when false, so repeated queries in the same tick and position
        // skip the scan.
        memo.set(context, entity, level, gameTime, entityX, entityY, entityZ, inLod);
        return inLod;
    }

    /**
     * Used for the block below a snow overlay or ramp. Sculpted blocks count here, unlike in
     * shouldReplaceCollision, unless they are drawn as a visual snow overlay.
     */
    private static boolean isSurfaceNetCollisionState(
            BlockGetter level, BlockPos pos, BlockState state) {
        return SurfaceNetDensityField.shouldUseSurfaceCollision(state)
                || (!SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state)
                && (state.getBlock() instanceof SculptedBlock
                || state.getBlock() instanceof ShovelSculptedBlock));
    }


    /** Builds the full occupied collision shape of the block. */
    public static VoxelShape buildCollision(BlockGetter level, BlockPos pos) {
        return buildCollisionPair(level, pos).full();
    }

    /** Walking shape that keeps only the top cell of every column. */
    public static VoxelShape buildWalkingCollision(BlockGetter level, BlockPos pos) {
        return buildCollisionPair(level, pos).walking();
    }

    /**
     * Walking shape relative to a validated support height. Falls back to the full shape when the
     * support height is not finite or cannot thin this block.
     */
    public static VoxelShape buildWalkingCollision(
            BlockGetter level, BlockPos pos, double validatedSupportY) {
        // Falls back to the full shape when the support height is not finite, the position is
        // null, or the collision math says this block cannot be thinned for that support height.
        if (!Double.isFinite(validatedSupportY) || pos == null
                || !SurfaceNetCollisionMath.mayThinBlock(validatedSupportY, pos.getY())) {
            return buildCollision(level, pos);
        }
        // The support height becomes a step index from 0 to 16 relative to the block bottom, with
        // the configured epsilon. walkingBelow then maps 0 or less to the full shape and 16 or
        // more to the plain walking shape.
        int supportStep = SurfaceNetCollisionMath.supportStep(validatedSupportY, pos.getY(),
                HEIGHT_STEP, HEIGHT_CELLS, SmoothTerrainConfigManager.getCollisionEpsilon());
        return buildCollisionPair(level, pos).walkingBelow(supportStep);
    }

    private static CollisionShapes buildCollisionPair(BlockGetter level, BlockPos pos) {
        // Without a level or position there is nothing to sample, so a full cube is returned for
        // both shapes.
        if (level == null || pos == null) return new CollisionShapes(Shapes.block(), Shapes.block());
        String fallback = SmoothTerrainConfigManager.getSurfaceNetFallbackCollisionMode();
        // With the vanilla fallback mode configured, heightfields are skipped and a full cube is
        // used.
        if ("vanilla_voxel_shape".equals(fallback)) {
            return new CollisionShapes(Shapes.block(), Shapes.block());
        }

        // Runs before the cache lookup, so whatever invalidation it applies takes effect before
        // this position is read.
        SurfaceNetCollisionInvalidation.flush(level);
        // An immutable copy keeps the position fixed while a build runs, even if the caller reuses
        // a mutable position.
        return getOrBuildPosition(level, pos.immutable());
    }

    /**
     * Opens a receiver-query batch owned by the calling thread, or returns null when Surface Net
     * collision is not active. Close it with {@link #endTreeShadowReceiverBatch}.
     */
    public static Object beginTreeShadowReceiverBatch(BlockGetter level) {
        // Returns null in the same cases where no Surface Net collision is produced.
        // sampleTreeShadowReceiverColumn answers a null batch with negative infinity.
        if (level == null
                || SmoothTerrainConfigManager.getSurfaceNetCollisionMode() == SurfaceNetCollisionMode.DISABLED
                || SmoothTerrainConfigManager.getSurfaceNetCollisionMode() == SurfaceNetCollisionMode.VANILLA_VOXEL_SHAPE
                || "vanilla_voxel_shape".equals(SmoothTerrainConfigManager.getSurfaceNetFallbackCollisionMode())) {
            return null;
        }
        // Invalidation is applied before the batch starts, since the sources it memoises come
        // partly from the dynamic cache.
        SurfaceNetCollisionInvalidation.flush(level);
        // Start the batch with a clean thread memo.
        SurfaceNetDensityField.maybeClearThreadMemo();
        return new TreeShadowReceiverBatch(level);
    }

    public static Object beginSurfaceReceiverBatch(BlockGetter level) {
        return beginTreeShadowReceiverBatch(level);
    }

    public static void endTreeShadowReceiverBatch(Object opaqueBatch) {
        // Ignores anything that is not an open batch owned by the calling thread, so closing twice
        // or from another thread has no effect.
        if (!(opaqueBatch instanceof TreeShadowReceiverBatch batch) || batch.closed
                || batch.ownerThread != Thread.currentThread()) {
            return;
        }
        batch.closed = true;
        // Releases the memoised sources; the closed flag then rejects any later sampling.
        batch.sources.clear();
    }

    public static void endSurfaceReceiverBatch(Object opaqueBatch) {
        endTreeShadowReceiverBatch(opaqueBatch);
    }

    /**
     * Returns a positive height relative to the queried block, NaN for an empty sample, or -inf
     * when the batch is unusable or the column is not Surface Net collision.
     */
    public static float sampleTreeShadowReceiverColumn(
            Object opaqueBatch, BlockState state, int blockX, int blockY, int blockZ,
            double localX, double localZ) {
        // Rejects unusable calls first: not a batch, a closed batch, another thread's batch, a
        // null state, or non-finite local coordinates.
        if (!(opaqueBatch instanceof TreeShadowReceiverBatch batch) || batch.closed
                || batch.ownerThread != Thread.currentThread()
                || state == null || !Double.isFinite(localX) || !Double.isFinite(localZ)) {
            return Float.NEGATIVE_INFINITY;
        }

        // The source of each block is classified once per batch and reused for every column
        // queried in that block.
        long posKey = BlockPos.asLong(blockX, blockY, blockZ);
        ReceiverColumnSource source = batch.sources.get(posKey);
        if (source == null) {
            batch.position.set(blockX, blockY, blockZ);
            boolean surfaceSolid = shouldReplaceCollision(state);
            // Air or snow blocks above Surface Net terrain are also handled, so a receiver on a
            // ramp carrier gets the ramp height.
            boolean transparentRamp = !surfaceSolid
                    && (isAirRampBlock(batch.level, batch.position, state)
                    || isSnowOverlayRampBlock(batch.level, batch.position, state));
            if (!surfaceSolid && !transparentRamp) {
                source = NOT_HANDLED_RECEIVER;
            } else {
                // Prefer an already cached shape, then a static occupancy mask; sculpted
                // neighbourhoods fall back to live density sampling.
                VoxelShape cachedShape = cachedPositionShape(batch.level, posKey);
                // Reads only an existing per-level entry and never builds one, so a batch does not
                // fill the collision cache.
                if (cachedShape != null) {
                    source = new ReceiverColumnSource(RECEIVER_CACHED_SHAPE, cachedShape, null);
                } else {
                    int mask = SurfaceNetDensityField.scanOccupancyMaskOrSculpt(batch.level, batch.position);
                    // A negative mask marks a sculpted neighbourhood, which needs live sampling;
                    // otherwise the corner densities come from the occupancy mask.
                    source = mask < 0
                            ? DYNAMIC_RECEIVER
                            : new ReceiverColumnSource(RECEIVER_STATIC_HEIGHTFIELD,
                            null, SurfaceNetDensityField.cornerDensitiesFromStaticMask(mask));
                }
            }
            batch.sources.put(posKey, source);
        }

        // Blocks that are not Surface Net collision report negative infinity, which differs from
        // NaN for an empty column.
        if (source.kind == RECEIVER_NOT_HANDLED) return Float.NEGATIVE_INFINITY;
        // Clamps into [0, 1) so the grid index below stays 0..7 and shape lookups stay inside this
        // block. For example, 1.0 becomes just under 1 and maps to column 7.
        double boundedX = Math.max(0.0, Math.min(Math.nextDown(1.0), localX));
        double boundedZ = Math.max(0.0, Math.min(Math.nextDown(1.0), localZ));
        if (source.kind == RECEIVER_CACHED_SHAPE) {
            // Asks the cached shape for its top at this point. A missing or non-positive top
            // becomes NaN.
            if (source.shape.isEmpty()) return Float.NaN;
            double top = source.shape.max(Direction.Axis.Y, boundedZ, boundedX);
            return Double.isFinite(top) && top > 0.0 ? (float) top : Float.NaN;
        }

        // Snaps to the column containing the point and samples its centre. For example, localX
        // 0.99 gives gridX 7 and sampleX 0.9375, matching the centres used when building shapes.
        int gridX = Math.max(0, Math.min(GRID - 1, (int) (boundedX * GRID)));
        int gridZ = Math.max(0, Math.min(GRID - 1, (int) (boundedZ * GRID)));
        float sampleX = (gridX + 0.5F) / GRID;
        float sampleZ = (gridZ + 0.5F) / GRID;
        float height;
        if (source.kind == RECEIVER_STATIC_HEIGHTFIELD) {
            height = SurfaceNetDensityField.sampleSurfaceHeight(source.cornerDensities, sampleX, sampleZ);
        } else {
            // Sculpted neighbourhood: sample the live density field.
            height = sampleDynamicSurfaceHeight(batch.level, blockX + sampleX, blockY, blockZ + sampleZ);
        }
        // Rounds down to 1/16 like the built shapes, so a column under one step reads as empty
        // (NaN).
        float quantizedHeight = quantizeDown(height);
        return quantizedHeight > 0.0F ? quantizedHeight : Float.NaN;
    }

    /** Same as {@link #sampleTreeShadowReceiverColumn}. */
    public static float sampleSurfaceReceiverColumn(
            Object opaqueBatch, BlockState state, int blockX, int blockY, int blockZ,
            double localX, double localZ) {
        return sampleTreeShadowReceiverColumn(
                opaqueBatch, state, blockX, blockY, blockZ, localX, localZ);
    }

    /**
     * Holds the lock because get() on an access-ordered map reorders it. Returns null for a level
     * without a cache or one already cleared.
     */
    private static VoxelShape cachedPositionShape(BlockGetter level, long posKey) {
        synchronized (DYNAMIC_CACHE_LOCK) {
            DynamicLevelCache cache = DYNAMIC_LEVEL_CACHES.get(level);
            CollisionShapes cached = cache == null || !cache.active ? null : cache.shapes.get(posKey);
            return cached == null ? null : cached.full();
        }
    }

    /**
     * Builds outside the lock so slow density sampling does not block other threads. The loop
     * retries whenever an invalidation happened during the build.
     */
    private static CollisionShapes getOrBuildPosition(BlockGetter level, BlockPos pos) {
        long posKey = pos.asLong();
        while (true) {
            DynamicLevelCache cache;
            long regionGeneration;
            synchronized (DYNAMIC_CACHE_LOCK) {
                cache = dynamicLevelCache(level);
                CollisionShapes cached = cache.shapes.get(posKey);
                if (cached != null) return cached;
                // Records the generation seen before building; it is compared again before
                // storing.
                regionGeneration = cache.regionGeneration;
            }

            CollisionShapes built;
            // A non-negative result is a 27-bit occupancy mask of the neighbourhood, and a
            // negative one marks a sculpted neighbourhood.
            int mask = SurfaceNetDensityField.scanOccupancyMaskOrSculpt(level, pos);
            if (mask < 0) {
                // Sculpted neighbourhood: build from the live density field. The result is cached
                // only per level, never in the shared static-mask cache.
                SurfaceNetDensityField.maybeClearThreadMemo();
                built = buildCollisionFromWorld(level, pos);
            } else {
                // Static shapes are shared across levels by mask, and also stored in the per-level
                // cache below under this position.
                CollisionShapes shared = STATIC_SHAPE_CACHE.get(mask);
                if (shared == null) {
                    shared = buildCollisionFromDensities(
                            SurfaceNetDensityField.cornerDensitiesFromStaticMask(mask));
                    // Clears the whole shared cache once it grows past the limit rather than
                    // tracking use order.
                    if (STATIC_SHAPE_CACHE.size() > CACHE_LIMIT) STATIC_SHAPE_CACHE.clear();
                    // When threads race on the same mask, all of them keep the first stored
                    // instance.
                    CollisionShapes raced = STATIC_SHAPE_CACHE.putIfAbsent(mask, shared);
                    if (raced != null) shared = raced;
                }
                built = shared;
            }

            synchronized (DYNAMIC_CACHE_LOCK) {
                // The level cache was cleared or replaced while building, so the result is
                // returned without being stored.
                if (!cache.active || DYNAMIC_LEVEL_CACHES.get(level) != cache) {
                    // The level can close while the builder is running. Return a usable immutable
                    // result but never resurrect an inactive level cache from a stale query worker.
                    return built;
                }
                // An invalidation ran during the build, so the result may reflect old blocks. Loop
                // and rebuild.
                if (cache.regionGeneration != regionGeneration) continue;
                CollisionShapes existing = cache.shapes.get(posKey);
                // Another thread stored this position first, so all callers share its instance.
                if (existing != null) return existing;
                if (cache.shapes.size() >= CACHE_LIMIT) {
                    // At the limit, drops the 2048 (32768 / 16) least recently used entries before
                    // inserting.
                    int removeCount = Math.max(1, CACHE_LIMIT / 16);
                    Iterator<Long> oldest = cache.shapes.keySet().iterator();
                    while (removeCount-- > 0 && oldest.hasNext()) {
                        oldest.next();
                        oldest.remove();
                    }
                }
                cache.shapes.put(posKey, built);
                return built;
            }
        }
    }

    public static void invalidateDynamicShapes(BlockGetter level, Iterable<? extends BlockPos> positions) {
        if (level == null || positions == null) return;
        // Copies the positions, dropping nulls and mutable instances, so the iterable is walked
        // once and the keys stay fixed.
        List<BlockPos> list = copyPositions(positions);
        // Large batches use one expanded bounding box and small ones use exact neighbourhood keys.
        // Both are computed before taking the lock.
        BlockRegion region = list.size() >= REGION_BATCH_THRESHOLD ? blockRegion(list) : null;
        LongOpenHashSet affected = region == null ? collectAffectedDynamicKeys(list) : null;
        // An empty or all-null input changes nothing and does not raise the generation.
        if (region == null && affected.isEmpty()) return;

        synchronized (DYNAMIC_CACHE_LOCK) {
            DynamicLevelCache cache = dynamicLevelCache(level);
            // Raised even when no key is present, so builders started before this change discard
            // their results.
            cache.regionGeneration++;
            if (region != null) {
                // The box already includes a one-block border, matching the 3 x 3 x 3
                // neighbourhood used for small batches.
                cache.shapes.keySet().removeIf(region::contains);
            } else {
                // Drop the 3 x 3 x 3 neighbourhood of every changed position.
                for (long posKey : affected) cache.shapes.remove(posKey);
            }
        }
    }

    /**
     * Drops cached shapes around the changed positions and every cached shape in the chunk plus a
     * one-block border.
     */
    static void invalidateDynamicShapesAndChunk(
            BlockGetter level, List<BlockPos> positions, int chunkX, int chunkZ) {
        // Positions must be non-null because size() is called, but null entries inside are
        // skipped.
        BlockRegion pendingRegion = positions.size() >= REGION_BATCH_THRESHOLD
                ? blockRegion(positions)
                : null;
        LongOpenHashSet affected = pendingRegion == null ? collectAffectedDynamicKeys(positions) : null;
        // Chunk bounds plus a one-block border, for all Y. For example, chunkX 2 gives X from 31
        // to 48 around the 16 columns 32..47.
        int minX = (chunkX << 4) - 1;
        int maxX = (chunkX << 4) + 16;
        int minZ = (chunkZ << 4) - 1;
        int maxZ = (chunkZ << 4) + 16;

        synchronized (DYNAMIC_CACHE_LOCK) {
            DynamicLevelCache cache = dynamicLevelCache(level);
            // Raised before removal, so builds started earlier retry instead of storing shapes for
            // the changed chunk.
            cache.regionGeneration++;
            if (pendingRegion == null) {
                for (long posKey : affected) cache.shapes.remove(posKey);
            }
            Iterator<Long> iterator = cache.shapes.keySet().iterator();
            while (iterator.hasNext()) {
                long posKey = iterator.next();
                int x = BlockPos.getX(posKey);
                int z = BlockPos.getZ(posKey);
                // Removes keys in the bordered chunk and, for large batches, keys inside the
                // position region.
                if ((x >= minX && x <= maxX && z >= minZ && z <= maxZ)
                        || (pendingRegion != null && pendingRegion.contains(posKey))) {
                    iterator.remove();
                }
            }
        }
    }

    public static void clearForLevel(BlockGetter level) {
        if (level == null) return;
        synchronized (DYNAMIC_CACHE_LOCK) {
            // The cache leaves the map and is marked inactive, so builders that still hold it see
            // both conditions and skip storing.
            DynamicLevelCache cache = DYNAMIC_LEVEL_CACHES.remove(level);
            if (cache != null) {
                cache.active = false;
                cache.shapes.clear();
            }
        }
    }

    /**
     * Creates the cache on first use. The caller must hold DYNAMIC_CACHE_LOCK.
     */
    private static DynamicLevelCache dynamicLevelCache(BlockGetter level) {
        return DYNAMIC_LEVEL_CACHES.computeIfAbsent(level, ignored -> new DynamicLevelCache());
    }

    /**
     * Adds the 27 packed keys around each position, so a shape is dropped whenever any neighbour
     * it samples changes. Overlapping neighbourhoods collapse in the set.
     */
    private static LongOpenHashSet collectAffectedDynamicKeys(Iterable<? extends BlockPos> positions) {
        LongOpenHashSet affected = new LongOpenHashSet();
        if (positions == null) return affected;
        for (BlockPos pos : positions) {
            if (pos == null) continue;
            int px = pos.getX(), py = pos.getY(), pz = pos.getZ();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        affected.add(BlockPos.asLong(px + dx, py + dy, pz + dz));
                    }
                }
            }
        }
        return affected;
    }

    private static List<BlockPos> copyPositions(Iterable<? extends BlockPos> positions) {
        ArrayList<BlockPos> copy = new ArrayList<>();
        for (BlockPos pos : positions) if (pos != null) copy.add(pos.immutable());
        return copy;
    }

    /**
     * Returns null when no non-null position exists; otherwise the inclusive bounds are widened by
     * one block on every side.
     */
    private static BlockRegion blockRegion(Iterable<? extends BlockPos> positions) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : positions) {
            if (pos == null) continue;
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        if (minX == Integer.MAX_VALUE) return null;
        return new BlockRegion(minX - 1, minY - 1, minZ - 1, maxX + 1, maxY + 1, maxZ + 1);
    }

    /**
     * Samples each column at its centre, (x + 0.5) / 8, so 0.0625 to 0.9375, and stores quantized
     * heights in row-major z * 8 + x order.
     */
    private static CollisionShapes buildCollisionFromDensities(float[] cornerDensities) {
        float[] heights = new float[GRID * GRID];
        boolean fullBlock = true;
        boolean anySolid = false;
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                float localX = (x + 0.5F) / GRID;
                float localZ = (z + 0.5F) / GRID;
                float height = SurfaceNetDensityField.sampleSurfaceHeight(cornerDensities, localX, localZ);
                heights[z * GRID + x] = quantizeDown(height);
                // Full and empty are judged on the unquantized height. A column at 0.03 still
                // marks the block as having solid, although it rounds to step 0.
                if (height < 1.0F) fullBlock = false;
                if (height > 0.0F) anySolid = true;
            }
        }
        // With no column above zero, both shapes are empty and no heights are kept, so
        // walkingBelow returns the empty full shape.
        if (!anySolid) return new CollisionShapes(Shapes.empty(), Shapes.empty());
        // A block whose every column reaches the top becomes a plain cube instead of a
        // heightfield.
        VoxelShape full = fullBlock ? Shapes.block() : buildMergedHeightfieldShape(heights);
        return new CollisionShapes(full, buildWalkingHeightfieldShape(heights), heights);
    }

    /**
     * Same column scheme as buildCollisionFromDensities, but each height comes from live density
     * around the world point.
     */
    private static CollisionShapes buildCollisionFromWorld(BlockGetter level, BlockPos pos) {
        float[] heights = new float[GRID * GRID];
        boolean fullBlock = true;
        boolean anySolid = false;
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                double worldX = pos.getX() + (x + 0.5) / GRID;
                double worldZ = pos.getZ() + (z + 0.5) / GRID;
                float height = sampleDynamicSurfaceHeight(level, worldX, pos.getY(), worldZ);
                heights[z * GRID + x] = quantizeDown(height);
                if (height < 1.0F) fullBlock = false;
                if (height > 0.0F) anySolid = true;
            }
        }
        if (!anySolid) return new CollisionShapes(Shapes.empty(), Shapes.empty());
        VoxelShape full = fullBlock ? Shapes.block() : buildMergedHeightfieldShape(heights);
        return new CollisionShapes(full, buildWalkingHeightfieldShape(heights), heights);
    }

    /**
     * Finds the column height inside block cellY from density at the bottom and top faces. All
     * solid gives 1, all empty gives 0, and a column that is empty at the bottom but solid at the
     * top also gives 0. Only solid-below-empty columns are bisected.
     */
    private static float sampleDynamicSurfaceHeight(BlockGetter level, double worldX, int cellY, double worldZ) {
        float bottom = SurfaceNetDensityField.sampleContinuousCollisionDensity(
                level, worldX, cellY, worldZ);
        float top = SurfaceNetDensityField.sampleContinuousCollisionDensity(
                level, worldX, cellY + 1.0, worldZ);
        if (bottom < ISOLEVEL && top < ISOLEVEL) return 0.0F;
        if (bottom >= ISOLEVEL && top >= ISOLEVEL) return 1.0F;
        if (bottom < ISOLEVEL) return 0.0F;

        double low = 0.0D;
        double high = 1.0D;
        // Eight halvings narrow the crossing to 1/256 of a block. low always stays at a solid
        // point, so the height errs downward.
        for (int i = 0; i < 8; i++) {
            double mid = (low + high) * 0.5D;
            float density = SurfaceNetDensityField.sampleContinuousCollisionDensity(
                    level, worldX, cellY + mid, worldZ);
            if (density >= ISOLEVEL) low = mid;
            else high = mid;
        }
        // For example, if density falls below 0.5 at y 0.6, low ends at 0.59765625, which later
        // rounds down to step 9 (0.5625).
        return SurfaceNetDensityField.clamp01((float) low);
    }

    /**
     * Height of the surface in one column from trilinear corner densities, using the same bottom,
     * top and bisection rules as sampleDynamicSurfaceHeight but already rounded to 1/16.
     */
    private static float sampleSurfaceHeight(float[] cornerDensities, float localX, float localZ) {
        float topDensity = densityAt(cornerDensities, localX, 1.0F, localZ);
        // A top density just below the isolevel still counts as a saturated column.
        if (topDensity >= 0.4999F) return 1.0F;
        // A column empty at its bottom face is treated as empty.
        float bottomDensity = densityAt(cornerDensities, localX, 0.0F, localZ);
        if (bottomDensity < ISOLEVEL) return 0.0F;

        float low = 0.0F;
        float high = 1.0F;
        for (int i = 0; i < 8; i++) {
            float mid = (low + high) * 0.5F;
            if (densityAt(cornerDensities, localX, mid, localZ) >= ISOLEVEL) low = mid;
            else high = mid;
        }
        return quantizeDown(low);
    }

    /**
     * Trilinear interpolation: first along X on the four X edges, then Y, then Z. Corner slots
     * follow cornerIndex, so index 7 is the (1,1,1) corner.
     */
    private static float densityAt(float[] cornerDensities, float x, float y, float z) {
        float c00 = lerp(cornerDensities[cornerIndex(0, 0, 0)], cornerDensities[cornerIndex(1, 0, 0)], x);
        float c10 = lerp(cornerDensities[cornerIndex(0, 1, 0)], cornerDensities[cornerIndex(1, 1, 0)], x);
        float c01 = lerp(cornerDensities[cornerIndex(0, 0, 1)], cornerDensities[cornerIndex(1, 0, 1)], x);
        float c11 = lerp(cornerDensities[cornerIndex(0, 1, 1)], cornerDensities[cornerIndex(1, 1, 1)], x);
        float c0 = lerp(c00, c10, y);
        float c1 = lerp(c01, c11, y);
        return lerp(c0, c1, z);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Fills the eight corner densities, each an average over the blocks that share that corner.
     */
    private static float[] sampleCornerDensities(BlockGetter level, BlockPos pos) {
        float[] densities = new float[8];
        for (int gy = 0; gy <= 1; gy++) {
            for (int gz = 0; gz <= 1; gz++) {
                for (int gx = 0; gx <= 1; gx++) {
                    densities[cornerIndex(gx, gy, gz)] = sampleCornerDensity(level, pos, gx, gy, gz);
                }
            }
        }
        return densities;
    }

    /**
     * The corner at (gx, gy, gz) is shared by the eight blocks at offsets gx-1..gx on each axis.
     * Each block gives its own density at the corner it has there, namely (-dx, -dy, -dz). For
     * corner (1,1,1), the block at offset 0 gives its local corner 1, and the block at offset 1
     * gives its local corner 0.
     */
    private static float sampleCornerDensity(BlockGetter level, BlockPos pos, int gx, int gy, int gz) {
        float total = 0.0F;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 0; dy++) {
            for (int dz = -1; dz <= 0; dz++) {
                for (int dx = -1; dx <= 0; dx++) {
                    int sx = gx + dx;
                    int sy = gy + dy;
                    int sz = gz + dz;
                    samplePos.set(pos.getX() + sx, pos.getY() + sy, pos.getZ() + sz);
                    total += blockCornerDensity(level, samplePos, -dx, -dy, -dz);
                }
            }
        }
        return total / 8.0F;
    }

    /**
     * Density of one block at one of its corners. Air and fluid give 0. Sculpted blocks give their
     * sculpted density. A shovel block acting as a snow overlay gives 0. Any other block gives 1
     * if it is surface-solid and 0 otherwise.
     */
    private static float blockCornerDensity(BlockGetter level, BlockPos pos, int cornerX, int cornerY, int cornerZ) {
        BlockState state = level.getBlockState(pos);
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()) return 0.0F;

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof SculptedBlockEntity sculptedBE) {
            // An active sculpt volume takes precedence over the per-face displacement data.
            if (sculptedBE.getSculptVolume().isActive()) {
                return sculptedVolumeCornerDensity(sculptedBE.getOriginalState(),
                        sculptedBE.getSculptVolume(), cornerX, cornerY, cornerZ);
            }
            return sculptedCornerDensity(sculptedBE.getOriginalState(),
                    sculptedBE::getDisplacements,
                    sculptedBE.getGridSize(),
                    cornerX, cornerY, cornerZ);
        }
        if (be instanceof ShovelSculptedBlockEntity shovelBE) {
            if (shovelBE.isSnowOverlay()) return 0.0F;
            if (shovelBE.getSculptVolume().isActive()) {
                return sculptedVolumeCornerDensity(shovelBE.getOriginalState(),
                        shovelBE.getSculptVolume(), cornerX, cornerY, cornerZ);
            }
            return sculptedCornerDensity(shovelBE.getOriginalState(),
                    shovelBE::getDisplacements,
                    shovelBE.getGridSize(),
                    cornerX, cornerY, cornerZ);
        }

        return isSurfaceSolid(state) ? 1.0F : 0.0F;
    }

    /**
     * Reads the volume at a corner, where each corner coordinate 0 or 1 maps to sample index 0 or
     * 8, and scales the unsigned byte to 0..1. For example, 255 gives 1.0 and 128 gives about
     * 0.502. The density is 0 if the original block is not surface-solid.
     */
    private static float sculptedVolumeCornerDensity(
            BlockState originalState,
            SculptVolumeField volume,
            int cornerX,
            int cornerY,
            int cornerZ) {
        if (!isSurfaceSolid(originalState) || volume == null) return 0.0F;
        int max = 8;
        return volume.getUnsigned(cornerX * max, cornerY * max, cornerZ * max) / 255.0F;
    }

    /**
     * Density is one minus the corner's largest face displacement, clamped to 0..1. For example, a
     * displacement of 0.25 gives 0.75.
     */
    private static float sculptedCornerDensity(BlockState originalState,
                                               SculptCollisionPolicy.DisplacementGetter getter,
                                               int gridSize,
                                               int cornerX,
                                               int cornerY,
                                               int cornerZ) {
        if (!isSurfaceSolid(originalState)) return 0.0F;
        float displacement = cornerDisplacement(getter, gridSize, cornerX, cornerY, cornerZ);
        return Math.max(0.0F, Math.min(1.0F, 1.0F - displacement));
    }

    /**
     * Takes the largest displacement among the three faces that meet at the corner: UP or DOWN,
     * SOUTH or NORTH, EAST or WEST. Corner coordinates are mapped into each face's (u, v) layout.
     * For gridSize 5 and corner (1,0,0), the reads are DOWN at (4,4), NORTH at (0,4) and EAST at
     * (4,4).
     */
    private static float cornerDisplacement(SculptCollisionPolicy.DisplacementGetter getter,
                                            int gridSize,
                                            int cornerX,
                                            int cornerY,
                                            int cornerZ) {
        // A grid of one cell or fewer has no interior displacement, so the corner reads as
        // undisplaced.
        if (gridSize <= 1) return 0.0F;
        int max = gridSize - 1;
        int uX = cornerX * max;
        int uY = cornerY * max;
        int uZ = cornerZ * max;
        float best = 0.0F;

        best = Math.max(best, cornerFaceDisplacement(getter.get(cornerY == 1 ? Direction.UP : Direction.DOWN),
                gridSize, uX, cornerY == 1 ? uZ : (max - uZ)));
        best = Math.max(best, cornerFaceDisplacement(getter.get(cornerZ == 1 ? Direction.SOUTH : Direction.NORTH),
                gridSize, cornerZ == 1 ? uX : (max - uX), max - uY));
        best = Math.max(best, cornerFaceDisplacement(getter.get(cornerX == 1 ? Direction.EAST : Direction.WEST),
                gridSize, cornerX == 1 ? (max - uZ) : uZ, max - uY));

        return Math.max(0.0F, Math.min(1.0F, best));
    }

    private static float cornerFaceDisplacement(float[] displacements, int gridSize, int u, int v) {
        // A missing or short face array counts as no displacement. Indices are clamped and read
        // row-major as v * gridSize + u.
        if (displacements == null || displacements.length < gridSize * gridSize) return 0.0F;
        int clampedU = Math.max(0, Math.min(gridSize - 1, u));
        int clampedV = Math.max(0, Math.min(gridSize - 1, v));
        return displacements[clampedV * gridSize + clampedU];
    }

    /**
     * Same corner averaging as sampleCornerDensities, but reads solidity from the 27-bit occupancy
     * mask instead of the world.
     */
    private static float[] cornerDensitiesFromMask(int mask) {
        float[] densities = new float[8];
        for (int gy = 0; gy <= 1; gy++) {
            for (int gz = 0; gz <= 1; gz++) {
                for (int gx = 0; gx <= 1; gx++) {
                    densities[cornerIndex(gx, gy, gz)] = cornerDensityFromMask(mask, gx, gy, gz);
                }
            }
        }
        return densities;
    }

    /**
     * Each of the eight blocks sharing the corner adds 1/8 when its mask bit is set. For example,
     * four solid blocks give 0.5, exactly the solid threshold.
     */
    private static float cornerDensityFromMask(int mask, int gx, int gy, int gz) {
        float total = 0.0F;
        for (int dy = -1; dy <= 0; dy++) {
            for (int dz = -1; dz <= 0; dz++) {
                for (int dx = -1; dx <= 0; dx++) {
                    int sx = gx + dx;
                    int sy = gy + dy;
                    int sz = gz + dz;
                    total += (mask & (1 << maskBitIndex(sx, sy, sz))) != 0 ? 1.0F : 0.0F;
                }
            }
        }
        return total / 8.0F;
    }

    /**
     * Sets one bit per static surface-solid block in the 3 x 3 x 3 neighbourhood. Bit 26 is the
     * highest, so the result is never negative, which leaves negative values free for callers to
     * mean a sculpted neighbourhood.
     */
    private static int occupancyMask(BlockGetter level, BlockPos pos) {
        int mask = 0;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        for (int y = -1; y <= 1; y++) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    samplePos.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    if (isStaticSurfaceSolid(level.getBlockState(samplePos))) {
                        mask |= 1 << maskBitIndex(x, y, z);
                    }
                }
            }
        }
        return mask;
    }

    /**
     * True when the block or any of its 26 neighbours is sculpted or shovel-sculpted and is not a
     * visual snow overlay.
     */
    private static boolean hasDynamicSculptNeighbor(BlockGetter level, BlockPos pos) {
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        for (int y = -1; y <= 1; y++) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    samplePos.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    BlockState state = level.getBlockState(samplePos);
                    if (SurfaceNetDensityField.isVisualSnowOverlay(level, samplePos, state)) continue;
                    if (state.getBlock() instanceof SculptedBlock || state.getBlock() instanceof ShovelSculptedBlock) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Surface-solid blocks excluding sculpted ones, whose density is not a simple 0 or 1.
     */
    private static boolean isStaticSurfaceSolid(BlockState state) {
        return state != null
                && !(state.getBlock() instanceof SculptedBlock)
                && !(state.getBlock() instanceof ShovelSculptedBlock)
                && isSurfaceSolid(state);
    }

    /**
     * A block counts as solid terrain only if it is present, not air, not a visual snow overlay,
     * free of fluid, and whitelisted in the configuration.
     */
    private static boolean isSurfaceSolid(BlockState state) {
        return state != null
                && !state.isAir()
                && !SurfaceNetDensityField.isVisualSnowOverlay(state)
                && state.getFluidState().isEmpty()
                && SmoothTerrainConfigManager.isWhitelistedBlock(state);
    }

    /**
     * Packs a corner into 0..7 with x in bit 0, z in bit 1 and y in bit 2. For example, (1,0,1)
     * gives 5 and (1,1,1) gives 7.
     */
    private static int cornerIndex(int x, int y, int z) {
        return (y << 2) | (z << 1) | x;
    }

    /**
     * Maps offsets -1..1 on each axis to bits 0..26. For example, (-1,-1,-1) gives 0, the centre
     * gives 13, and (1,1,1) gives 26.
     */
    private static int maskBitIndex(int x, int y, int z) {
        return ((y + 1) * 9) + ((z + 1) * 3) + (x + 1);
    }

    /**
     * Clamps to 0..1 and rounds down to a multiple of 1/16. The small bias keeps a value a
     * rounding error below a step on that step. For example, 0.53 becomes 8.48 steps, floors to 8,
     * and returns 0.5.
     */
    private static float quantizeDown(float height) {
        float clamped = Math.max(0.0F, Math.min(1.0F, height));
        int maxStep = Math.max(1, Math.round(16.0F));
        int step = Math.max(0, Math.min(maxStep, (int) Math.floor(clamped / HEIGHT_STEP + 0.0001F)));
        return step * HEIGHT_STEP;
    }

    /**
     * Builds a solid column from 0 to each column's height. Only heights actually present become Y
     * boundaries, so the shape has as few vertical cells as possible.
     */
    private static VoxelShape buildMergedHeightfieldShape(float[] heights) {
        // Bit 0 is always set so the lowest boundary is the block bottom.
        int levelMask = 1 << 0;
        int[] columnSteps = new int[GRID * GRID];
        boolean any = false;
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                float height = heights[z * GRID + x];
                int steps = Math.max(0, Math.min(
                        HEIGHT_CELLS, (int) Math.floor(height / HEIGHT_STEP + 0.0001F)));
                columnSteps[z * GRID + x] = steps;
                // One bit per distinct height step; height 16 uses bit 16.
                levelMask |= 1 << steps;
                any |= steps != 0;
            }
        }
        if (!any) return Shapes.empty();

        // Boundaries are the set bits in ascending order. For example, columns at steps 4 and 8
        // give bits {0,4,8} and boundaries 0, 0.25 and 0.5.
        double[] verticalCoords = new double[Integer.bitCount(levelMask)];
        int coordinate = 0;
        for (int step = 0; step <= HEIGHT_CELLS; step++) {
            if ((levelMask & (1 << step)) != 0) {
                verticalCoords[coordinate++] = step * (double) HEIGHT_STEP;
            }
        }

        BitSetDiscreteVoxelShape voxels = new BitSetDiscreteVoxelShape(GRID, verticalCoords.length - 1, GRID);
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                int steps = columnSteps[z * GRID + x];
                // Counts the set bits below the column's step, which is the index of its top
                // boundary. In the example, step 8 gives 2 and fills cells 0 and 1, and step 4
                // gives 1 and fills cell 0.
                int topIndex = steps == 0 ? 0 : Integer.bitCount(levelMask & ((1 << steps) - 1));
                for (int y = 0; y < topIndex; y++) voxels.fill(x, y, z);
            }
        }
        return new HeightfieldVoxelShape(voxels, verticalCoords);
    }

    /**
     * Walking shape for a known support step. Columns selected by
     * {@link SurfaceNetCollisionMath#thinColumn} keep only their top cell, which gets its own
     * Y interval one step below the column height; all other columns stay solid from the bottom.
     */
    private static VoxelShape buildGuardedWalkingHeightfieldShape(float[] heights, int supportStep) {
        // Clamped so the column test always gets a step within 0..16.
        int boundedSupportStep = Math.max(0, Math.min(HEIGHT_CELLS, supportStep));
        int levelMask = 1 << 0;
        int[] columnSteps = new int[GRID * GRID];
        boolean any = false;
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                int steps = Math.max(0, Math.min(HEIGHT_CELLS,
                        (int) Math.floor(heights[z * GRID + x] / HEIGHT_STEP + 0.0001F)));
                columnSteps[z * GRID + x] = steps;
                if (steps <= 0) continue;
                any = true;
                levelMask |= 1 << steps;
                // A thinned column also needs a boundary one step below its top so its top cell is
                // exactly 1/16 thick.
                if (SurfaceNetCollisionMath.thinColumn(steps, boundedSupportStep)) {
                    levelMask |= 1 << (steps - 1);
                }
            }
        }
        if (!any) return Shapes.empty();

        double[] verticalCoords = new double[Integer.bitCount(levelMask)];
        int coordinate = 0;
        for (int step = 0; step <= HEIGHT_CELLS; step++) {
            if ((levelMask & (1 << step)) != 0) {
                verticalCoords[coordinate++] = step * (double) HEIGHT_STEP;
            }
        }

        BitSetDiscreteVoxelShape voxels = new BitSetDiscreteVoxelShape(
                GRID, verticalCoords.length - 1, GRID);
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                int steps = columnSteps[z * GRID + x];
                if (steps <= 0) continue;
                // Index of the column's top boundary; for a thinned column the cell just below it
                // spans steps-1 to steps.
                int topIndex = Integer.bitCount(levelMask & ((1 << steps) - 1));
                if (SurfaceNetCollisionMath.thinColumn(steps, boundedSupportStep)) {
                    voxels.fill(x, topIndex - 1, z);
                } else {
                    for (int y = 0; y < topIndex; y++) voxels.fill(x, y, z);
                }
            }
        }
        return new HeightfieldVoxelShape(voxels, verticalCoords);
    }

    /**
     * Keeps only the top cell of every non-empty column, one height step thick, so walking
     * collision has the column tops without the solid volume below them.
     */
    private static VoxelShape buildWalkingHeightfieldShape(float[] heights) {
        // Like the guarded shape, but every non-empty column is thinned, so no support height is
        // needed.
        int levelMask = 1 << 0;
        int[] columnSteps = new int[GRID * GRID];
        boolean any = false;
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                float height = heights[z * GRID + x];
                int steps = Math.max(0, Math.min(
                        HEIGHT_CELLS, (int) Math.floor(height / HEIGHT_STEP + 0.0001F)));
                columnSteps[z * GRID + x] = steps;
                if (steps <= 0) continue;
                levelMask |= 1 << steps;
                // Adding the step below each top means the boundary under any column top is always
                // exactly one step lower. For example, a column at step 8 adds bits 7 and 8 and
                // keeps only the cell from 7/16 to 8/16.
                levelMask |= 1 << (steps - 1);
                any = true;
            }
        }
        if (!any) return Shapes.empty();

        double[] verticalCoords = new double[Integer.bitCount(levelMask)];
        int coordinate = 0;
        for (int step = 0; step <= HEIGHT_CELLS; step++) {
            if ((levelMask & (1 << step)) != 0) {
                verticalCoords[coordinate++] = step * (double) HEIGHT_STEP;
            }
        }

        BitSetDiscreteVoxelShape voxels = new BitSetDiscreteVoxelShape(
                GRID, verticalCoords.length - 1, GRID);
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                int steps = columnSteps[z * GRID + x];
                if (steps <= 0) continue;
                int topIndex = Integer.bitCount(levelMask & ((1 << steps) - 1));
                voxels.fill(x, topIndex - 1, z);
            }
        }
        return new HeightfieldVoxelShape(voxels, verticalCoords);
    }

    /**
     * Evenly spaced boundaries from 0 to 1. For 8 cells these are 0, 0.125, and so on up to 1.
     */
    private static double[] uniformCoords(int cells) {
        double[] coords = new double[cells + 1];
        for (int i = 0; i <= cells; i++) coords[i] = i / (double) cells;
        return coords;
    }
}
