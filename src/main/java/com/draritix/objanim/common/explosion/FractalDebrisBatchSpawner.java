/*
 * Collects debris-spawn requests from explosions and block breaks on the server thread and merges
 * them, per level, into pending batches keyed by 32-block cell, mode and, for breaks, a config
 * fingerprint. After each level tick, flush turns every pending batch that has sources into one
 * FractalDebrisEntity controller. Each controller gets a fragment capacity capped by the world
 * budget minus fragments already reserved, and that reservation goes into a per-level ledger. A
 * reservation ends when its controller leaves the level or its duration runs out, which frees
 * budget for later batches. Pending batches are cleared after every flush, and both pending
 * batches and reservations are cleared while debris is disabled.
 */
package com.draritix.objanim.common.explosion;

import com.draritix.objanim.common.ModRegistries;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class FractalDebrisBatchSpawner {

    /**
     * key() shifts floored coordinates right by this, so x from 0 to 31 maps to cell 0, and x = -1
     * maps to cell -1 because the arithmetic shift rounds down.
     */
    private static final int CELL_SHIFT = 5; // 32-block bins
    /**
     * Keyed by level instance identity; an entry is created on the first accepted enqueue for a
     * level and removed when that level unloads.
     */
    private static final Map<ServerLevel, LevelState> LEVELS = new IdentityHashMap<>();

    static {
        // Read once, when the class is first loaded, so the self test runs at most once per class
        // load.
        if (Boolean.getBoolean("objanim.debris.selftest")) {
            FractalDebrisBatchSelfTest.run();
        }
    }

    private FractalDebrisBatchSpawner() {}

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Touches the config singleton so it exists before any enqueue or tick reads it.
        FractalDebrisConfigManager.getInstance();
    }

    /**
     * Merges one explosion into the pending batch for its cell, scanning the affected blocks for
     * eligible sources until the batch's source limit is reached.
     */
    public static void enqueueExplosion(ServerLevel level, Vec3 center, float power, List<BlockPos> affectedBlocks) {
        if (!canEnqueue(level)) return;
        FractalDebrisConfigManager config = FractalDebrisConfigManager.getInstance();
        int worldBudget = FractalDebrisBatchPolicy.worldBudget(config.getMaxTotalFragments());
        // Power that is NaN, infinite or below 1, an empty block list, or an origin outside a
        // loaded chunk all reject the event before any state is created.
        if (!config.isEnabledOnExplosion() || worldBudget <= 0 || affectedBlocks == null
                || affectedBlocks.isEmpty() || !validOrigin(level, center) || !Float.isFinite(power) || power < 1.0f) {
            return;
        }
        int initialBudget = FractalDebrisBatchPolicy.explosionInitialBudget(worldBudget);
        // Explosions use mode 0 and fingerprint 0, so all explosions whose centers fall in the
        // same cell share one batch, whatever their power.
        PendingKey key = key(center, 0, 0);
        LevelState levelState = LEVELS.computeIfAbsent(level, ignored -> new LevelState());
        PendingBatch pending = levelState.pending.get(key);
        if (pending == null) {
            if (!acceptsNewPending(levelState)) return;
            // The seed is drawn once per batch; later explosions merged into it keep that seed.
            pending = PendingBatch.explosion(level.random.nextLong(), initialBudget);
            levelState.pending.put(key, pending);
        }
        // The origin is added before sources are scanned, so this explosion shifts the averaged
        // origin and the power even if it contributes no block.
        pending.addOrigin(center, power);
        FractalDebrisTelemetry.queuedEvent();
        int sourceLimit = FractalDebrisBatchPolicy.explosionSourceLimit(initialBudget);
        int examined = 0;
        for (BlockPos pos : affectedBlocks) {
            // examined counts invalid entries too, so at most 128 list entries are ever inspected,
            // even for a very large explosion.
            if (pending.sourceCount() >= sourceLimit || examined++ >= 128) break;
            if (!validSource(level, pos)) continue;
            BlockState state = level.getBlockState(pos);
            // addSource rejects positions already in the batch, so overlapping explosions do not
            // count a block twice.
            if (eligibleExplosionState(level, state, pos) && pending.addSource(pos, state, sourceLimit)) {
                FractalDebrisTelemetry.acceptedSource();
            }
        }
        // The two-argument remove only deletes the mapping if it still points to this batch; a
        // batch left without sources is discarded and counted as dropped.
        if (pending.sourceCount() == 0 && levelState.pending.remove(key, pending)) FractalDebrisTelemetry.droppedEvent();
    }

    /**
     * Single-block variant: the block is fully validated before any state is touched, so a
     * rejected block never creates a batch. A block refused by the limit or as a duplicate is
     * counted as dropped, but its origin and power are still merged.
     */
    public static void enqueueExplosion(ServerLevel level, BlockPos pos, BlockState state, Vec3 center, float power) {
        if (!canEnqueue(level)) return;
        FractalDebrisConfigManager config = FractalDebrisConfigManager.getInstance();
        int worldBudget = FractalDebrisBatchPolicy.worldBudget(config.getMaxTotalFragments());
        if (!config.isEnabledOnExplosion() || worldBudget <= 0
                || pos == null || state == null || !validSource(level, pos) || !validOrigin(level, center)
                || !Float.isFinite(power) || power < 1.0f || !eligibleExplosionState(level, state, pos)) {
            return;
        }
        int initialBudget = FractalDebrisBatchPolicy.explosionInitialBudget(worldBudget);
        PendingKey key = key(center, 0, 0);
        LevelState levelState = LEVELS.computeIfAbsent(level, ignored -> new LevelState());
        PendingBatch pending = levelState.pending.get(key);
        if (pending == null) {
            if (!acceptsNewPending(levelState)) return;
            pending = PendingBatch.explosion(level.random.nextLong(), initialBudget);
            levelState.pending.put(key, pending);
        }
        pending.addOrigin(center, power);
        FractalDebrisTelemetry.queuedEvent();
        if (pending.addSource(pos, state, FractalDebrisBatchPolicy.explosionSourceLimit(initialBudget))) {
            FractalDebrisTelemetry.acceptedSource();
        } else {
            FractalDebrisTelemetry.droppedSource();
        }
    }

    /**
     * Break batches use mode 1 plus the config fingerprint, so breaks in the same cell with
     * different debris settings never merge. The origin is the block center with power 1.
     */
    public static void enqueueBreak(ServerLevel level, BlockPos pos, BlockState state,
                                     FractalDebrisConfigManager.BlockDebrisConfig config) {
        if (!canEnqueue(level)) return;
        FractalDebrisConfigManager global = FractalDebrisConfigManager.getInstance();
        int worldBudget = FractalDebrisBatchPolicy.worldBudget(global.getMaxTotalFragments());
        if (!global.isEnabledOnBreak() || worldBudget <= 0 || pos == null || state == null
                || !validSource(level, pos) || config == null || !config.enabled) return;
        int fingerprint = configFingerprint(config);
        Vec3 center = Vec3.atCenterOf(pos);
        PendingKey key = key(center, 1, fingerprint);
        LevelState levelState = LEVELS.computeIfAbsent(level, ignored -> new LevelState());
        PendingBatch pending = levelState.pending.get(key);
        if (pending == null) {
            if (!acceptsNewPending(levelState)) return;
            pending = PendingBatch.blockBreak(level.random.nextLong(), config, global.getMaxFragmentsPerBlock());
            levelState.pending.put(key, pending);
        }
        pending.addOrigin(center, 1.0f);
        FractalDebrisTelemetry.queuedEvent();
        // Allows as many sources as the budget covers at the minimum fragment count, for example
        // 200 / 6 = 33, clamped to the range 1 to 128.
        int sourceLimit = Math.min(128, Math.max(1, worldBudget / Math.max(1, pending.minFragments)));
        if (pending.addSource(pos, state, sourceLimit)) {
            FractalDebrisTelemetry.acceptedSource();
            // Recomputed after each accepted source, so the initial budget follows the batch's
            // current source count.
            pending.initialBudget = FractalDebrisBatchPolicy.breakInitialBudget(
                    pending.sourceCount(), pending.maxFragments, worldBudget);
        } else {
            FractalDebrisTelemetry.droppedSource();
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) flush(level);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Dropping the entry discards that level's pending batches and reservations together.
        if (event.getLevel() instanceof ServerLevel level) LEVELS.remove(level);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Debris restored from a legacy save, or already removed, never joins the level.
        if (event.getEntity() instanceof FractalDebrisEntity debris
                && (debris.wasLoadedFromLegacySave() || debris.isRemoved())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof FractalDebrisEntity debris
                && event.getLevel() instanceof ServerLevel level) {
            LevelState state = LEVELS.get(level);
            // Frees the controller's budget as soon as it leaves, without waiting for its
            // reservation to expire.
            if (state != null) state.reservations.release(debris.getUUID());
        }
    }

    /**
     * Runs once per server level tick and turns the pending batches into controllers in insertion
     * order.
     */
    private static void flush(ServerLevel level) {
        LevelState state = LEVELS.get(level);
        if (state == null) return;
        long now = level.getGameTime();
        // Pruning first lets reservations that expired this tick free budget before any new grant
        // is made.
        state.prune(now);
        FractalDebrisConfigManager config = FractalDebrisConfigManager.getInstance();
        int worldBudget = FractalDebrisBatchPolicy.worldBudget(config.getMaxTotalFragments());
        if (!config.isEnabled() || worldBudget <= 0) {
            state.pending.clear();
            state.reservations.clear();
            return;
        }
        if (state.pending.isEmpty()) return;
        for (PendingBatch pending : state.pending.values()) {
            if (pending.sourceCount() == 0) continue;
            // Recomputed on every iteration because a successful spawn below adds to the reserved
            // total within this same pass.
            int remaining = worldBudget - state.reservations.fragments();
            // Batches are also dropped once 24 controllers hold reservations, even if fragment
            // budget remains.
            if (remaining < 1 || state.reservations.size() >= 24) {
                FractalDebrisTelemetry.droppedEvent();
                continue;
            }
            int desired = FractalDebrisBatchPolicy.desiredCapacity(pending.initialBudget, worldBudget);
            // For example, a budget of 300 with 250 reserved leaves 50, so a desired capacity of
            // 96 is granted only 50.
            int granted = Math.min(remaining, desired);
            if (granted < 1) {
                FractalDebrisTelemetry.droppedEvent();
                continue;
            }
            // The starting fragment count never exceeds the grant: an initial budget of 12 with a
            // grant of 50 gives 12, and a grant of 8 gives 8.
            int initial = Math.min(granted, Math.max(1, pending.initialBudget));
            Vec3 origin = pending.origin();
            FractalDebrisEntity controller = new FractalDebrisEntity(ModRegistries.FRACTAL_DEBRIS.get(), level);
            controller.initBatch(pending.mode, origin, pending.seed, now, pending.packedSources(), pending.power,
                    initial, granted, pending.lifetime, pending.minFragments, pending.maxFragments,
                    pending.minSize, pending.maxSize, pending.canSplit,
                    pending.gravity, pending.bounce, pending.kick);
            // Budget is reserved only when the entity was actually added and is still alive, so a
            // failed spawn holds nothing.
            if (level.addFreshEntity(controller) && !controller.isRemoved()) {
                state.reservations.reserve(controller.getUUID(), now,
                        FractalDebrisBatchPolicy.reservationDuration(pending.lifetime, pending.canSplit), granted);
                FractalDebrisTelemetry.spawnedBatch();
            } else {
                FractalDebrisTelemetry.droppedEvent();
            }
        }
        // Batches skipped for lack of budget are not retried on later ticks.
        state.pending.clear();
    }

    /**
     * Rejects air, blocks holding fluid, fire and soul fire, and blocks with destroy speed at or
     * below 0.1. That cut also excludes negative values such as unbreakable blocks.
     */
    private static boolean eligibleExplosionState(ServerLevel level, BlockState state, BlockPos pos) {
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()
                || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) return false;
        return state.getDestroySpeed(level, pos == null ? BlockPos.ZERO : pos) > 0.1f;
    }

    private static boolean canEnqueue(ServerLevel level) {
        // Requires the server thread and the exact level instance the server currently holds for
        // this dimension.
        return level != null && level.getServer().isSameThread()
                && level.getServer().getLevel(level.dimension()) == level;
    }

    private static boolean validOrigin(ServerLevel level, Vec3 origin) {
        if (origin == null || !Double.isFinite(origin.x) || !Double.isFinite(origin.y)
                || !Double.isFinite(origin.z)) return false;
        // containing floors each coordinate, so an origin at y = -0.5 is checked in block y = -1.
        BlockPos pos = BlockPos.containing(origin.x, origin.y, origin.z);
        return validSource(level, pos);
    }

    private static boolean validSource(ServerLevel level, BlockPos pos) {
        // getChunkNow returns null for a chunk that is not loaded, without loading it, so
        // positions in unloaded chunks are rejected.
        return pos != null && level.isInWorldBounds(pos)
                && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    private static boolean acceptsNewPending(LevelState levelState) {
        // The limit on distinct pending batches per level is decided by FractalDebrisBatchPolicy;
        // each refusal is counted as a dropped event.
        if (FractalDebrisBatchPolicy.canCreatePendingBatch(levelState.pending.size())) return true;
        FractalDebrisTelemetry.droppedEvent();
        return false;
    }

    private static PendingKey key(Vec3 origin, int mode, int configFingerprint) {
        return new PendingKey(Mth.floor(origin.x) >> CELL_SHIFT, Mth.floor(origin.y) >> CELL_SHIFT,
                Mth.floor(origin.z) >> CELL_SHIFT, mode, configFingerprint);
    }

    /**
     * Combines every per-block setting with a 31-multiplier hash. Float fields use their bit
     * patterns, so any change in size, gravity, bounce or kick gives a different value.
     */
    private static int configFingerprint(FractalDebrisConfigManager.BlockDebrisConfig c) {
        int result = 1;
        result = 31 * result + c.minFragments;
        result = 31 * result + c.maxFragments;
        result = 31 * result + Float.floatToIntBits(c.minSize);
        result = 31 * result + Float.floatToIntBits(c.maxSize);
        result = 31 * result + c.lifetimeTicks;
        result = 31 * result + Boolean.hashCode(c.canSplit);
        result = 31 * result + Float.floatToIntBits(c.gravity);
        result = 31 * result + Float.floatToIntBits(c.bounceStrength);
        return 31 * result + Float.floatToIntBits(c.kickForceMultiplier);
    }

    /**
     * Record equality over all five fields is what lets repeated requests find the same pending
     * batch.
     */
    private record PendingKey(int cellX, int cellY, int cellZ, int mode, int config) {}

    private static final class LevelState {
        /**
         * Insertion order decides which batches get budget first during flush.
         */
        final LinkedHashMap<PendingKey, PendingBatch> pending = new LinkedHashMap<>();
        final ReservationLedger reservations = new ReservationLedger();

        void prune(long gameTime) {
            reservations.prune(gameTime);
        }
    }

    /**
     * Tracks the fragment budget reserved by spawned controllers until a
     * controller leaves the level or its reservation duration runs out.
     */
    static final class ReservationLedger {
        private final ArrayDeque<Reservation> reservations = new ArrayDeque<>();
        /**
         * Kept as a long and clamped back to int range by fragments().
         */
        private long reservedFragments;

        /**
         * Ignores a null id and non-positive durations; negative fragment counts are clamped to 0
         * and then ignored.
         */
        void reserve(UUID controllerId, long startedAt, int durationTicks, int fragments) {
            int bounded = Math.max(0, fragments);
            if (controllerId == null || durationTicks <= 0 || bounded == 0) return;
            reservations.addLast(new Reservation(controllerId, startedAt, durationTicks, bounded));
            reservedFragments += bounded;
        }

        /**
         * Removes only the first reservation with this id; the total is clamped so it never goes
         * below zero.
         */
        void release(UUID controllerId) {
            if (controllerId == null || reservations.isEmpty()) return;
            Iterator<Reservation> iterator = reservations.iterator();
            while (iterator.hasNext()) {
                Reservation reservation = iterator.next();
                if (controllerId.equals(reservation.controllerId)) {
                    iterator.remove();
                    reservedFragments = Math.max(0, reservedFragments - reservation.fragments);
                    return;
                }
            }
        }

        /**
         * A reservation expires once elapsed time reaches its duration, for example one started at
         * 100 with duration 200 is removed at game time 300. The whole deque is scanned because
         * durations differ, so entries are not in expiry order.
         */
        void prune(long gameTime) {
            Iterator<Reservation> iterator = reservations.iterator();
            while (iterator.hasNext()) {
                Reservation reservation = iterator.next();
                if (gameTime - reservation.startedAt < reservation.durationTicks) continue;
                iterator.remove();
                reservedFragments = Math.max(0, reservedFragments - reservation.fragments);
            }
        }

        void clear() {
            reservations.clear();
            reservedFragments = 0;
        }

        int size() {
            return reservations.size();
        }

        int fragments() {
            return (int) Math.min(Integer.MAX_VALUE, reservedFragments);
        }

        private record Reservation(UUID controllerId, long startedAt,
                                   int durationTicks, int fragments) {}
    }

    /**
     * Accumulates everything one controller is built from: summed origins, the strongest capped
     * power, and deduplicated source blocks packed four ints each.
     */
    private static final class PendingBatch {
        final int mode;
        final long seed;
        /**
         * Block positions as packed longs, used only to reject duplicate sources.
         */
        final HashSet<Long> uniquePositions = new HashSet<>();
        /**
         * Flat list of x, y, z and block-state id per source.
         */
        final ArrayList<Integer> packed = new ArrayList<>();
        int initialBudget, lifetime, minFragments, maxFragments;
        float minSize, maxSize, gravity, bounce, kick, power;
        boolean canSplit;
        double originX, originY, originZ;
        int origins;

        private PendingBatch(int mode, long seed) {
            this.mode = mode;
            this.seed = seed;
        }

        /**
         * Explosion batches use fixed fragment and physics settings; only the seed and the initial
         * budget come from outside.
         */
        static PendingBatch explosion(long seed, int initialBudget) {
            PendingBatch b = new PendingBatch(0, seed);
            b.initialBudget = initialBudget;
            b.lifetime = 160;
            b.minFragments = 6;
            b.maxFragments = 12;
            b.minSize = 0.15f;
            b.maxSize = 0.35f;
            b.canSplit = true;
            b.gravity = 0.045f;
            b.bounce = 0.3f;
            b.kick = 1.0f;
            return b;
        }

        /**
         * The fragment range comes from the config clamped by the per-block maximum, and the
         * initial budget starts at that maximum.
         */
        static PendingBatch blockBreak(long seed, FractalDebrisConfigManager.BlockDebrisConfig c, int maxPerBlock) {
            PendingBatch b = new PendingBatch(1, seed);
            b.lifetime = FractalDebrisBatchPolicy.lifetimeTicks(c.lifetimeTicks);
            FractalDebrisBatchPolicy.FragmentRange range =
                    FractalDebrisBatchPolicy.breakFragmentRange(c.minFragments, c.maxFragments, maxPerBlock);
            b.minFragments = range.minimum();
            b.maxFragments = range.maximum();
            b.initialBudget = b.maxFragments;
            b.minSize = c.minSize;
            b.maxSize = c.maxSize;
            b.canSplit = c.canSplit;
            b.gravity = c.gravity;
            b.bounce = c.bounceStrength;
            b.kick = c.kickForceMultiplier;
            return b;
        }

        /**
         * Sums are divided later by origin() to average. Power keeps the largest value seen,
         * capped at 32, so events of power 4 and 40 leave 32.
         */
        void addOrigin(Vec3 center, float eventPower) {
            originX += center.x;
            originY += center.y;
            originZ += center.z;
            origins++;
            power = Math.max(power, Math.min(32.0f, eventPower));
        }

        Vec3 origin() {
            // Returns the zero vector only when no origin was added.
            if (origins <= 0) return Vec3.ZERO;
            return new Vec3(originX / origins, originY / origins, originZ / origins);
        }

        boolean addSource(BlockPos pos, BlockState state, int limit) {
            // The limit is forced into the range 1 to 128, so a limit of 0 still allows one source
            // and 500 allows 128.
            int boundedLimit = Math.min(128, Math.max(1, limit));
            if (sourceCount() >= boundedLimit || pos == null || state == null) return false;
            long key = pos.asLong();
            if (!uniquePositions.add(key)) return false;
            packed.add(pos.getX());
            packed.add(pos.getY());
            packed.add(pos.getZ());
            packed.add(Block.getId(state));
            return true;
        }

        int sourceCount() {
            return packed.size() / 4;
        }

        /**
         * Unboxes into a new array in the same x, y, z, id order as the list.
         */
        int[] packedSources() {
            int[] values = new int[packed.size()];
            for (int i = 0; i < values.length; i++) values[i] = packed.get(i);
            return values;
        }
    }
}
