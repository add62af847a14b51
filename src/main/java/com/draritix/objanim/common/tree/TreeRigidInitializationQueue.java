/*
 * Throttles exact-collision setup for moving trees on the server. request puts each tree in one
 * per-level lane: a bounded pending queue, an overflow lane when that queue is full, a retry lane
 * while a retry time lies ahead, or a permanent quarantine. onLevelTick promotes retries and
 * overflow, cleans stale barriers and drains a few pending trees per tick through the entity's
 * initialization call. While a tree waits, its bounds sit in a section-indexed barrier, so
 * blocksSweptEnvelope can stop swept motion from passing through it. LEVELS, every LevelQueue and
 * every Registration are read and changed only while LOCK is held, and a Registration's flags name
 * the lane holding it.
 */
package com.draritix.objanim.common.tree;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded per-level queue that initializes exact collision for moving trees a
 * few entities per tick. Trees waiting in the pending, retry or overflow lanes,
 * and trees whose initialization failed permanently, stay inert and block swept
 * motion through section-indexed barriers until they are resolved.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
final class TreeRigidInitializationQueue {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(TreeRigidInitializationQueue.class);
    /**
     * Cap on initialization attempts per level per tick; it is passed to drainTyped as
     * maxAttempts, so at most eight trees run initializeMovingTreeCollisionFromQueue each tick.
     */
    static final int MAX_INITIALIZATIONS_PER_TICK = 8;
    /**
     * Capacity of each level's pending Core. When it is full, request and promoteRetries divert
     * trees into the overflow lane, and promoteOverflow stops once pending holds this many.
     */
    static final int MAX_PENDING = 256;
    /**
     * Per-tick budget for lane promotion, barrier cleanup and drain discards; the closing
     * promoteOverflow call in onLevelTick gets whatever the earlier steps left of it.
     */
    static final int MAX_STALE_CLEANUP_PER_TICK = 16;
    /**
     * Visit budget for each barrier overlap query; a query that would need more visits reports
     * BLOCKED instead of CLEAR.
     */
    static final int MAX_QUARANTINE_VISITS_PER_SWEEP = 256;
    /**
     * Largest number of 16-block sections a barrier may be indexed under. Larger entries go to the
     * oversized list, and larger queries are answered BLOCKED.
     */
    static final int MAX_QUARANTINE_SECTIONS = 4096;
    /**
     * Upper bound for the saved VrrwScale accepted by hasDeterministicMovingTreeDescriptor, so
     * scales in (0, 1] pass.
     */
    static final float MAX_AUTHORED_TREE_SCALE = 1f;
    /**
     * RETRY results a pending entry may collect before drainTyped hands it to scheduleRetry; also
     * the count reported in that method's warning.
     */
    static final int MAX_FAILED_INITIALIZATIONS = 3;

    /**
     * Guards LEVELS and every LevelQueue, lane, barrier and Registration field; each method that
     * reads or changes queue state takes it first.
     */
    private static final Object LOCK = new Object();
    /**
     * One queue per server level, created on demand and removed once all its lanes and barriers
     * are empty; weak keys let a collected level drop out without an unload event.
     */
    private static final Map<ServerLevel, LevelQueue> LEVELS =
            new WeakHashMap<>();

    private TreeRigidInitializationQueue() {
    }

    /**
     * True when a saved entity tag shows a permanent quarantine or a retry time of Long.MAX_VALUE.
     * A null tag gives false, and missing keys read as false and 0, so they give false too.
     */
    static boolean requiresRestartRevalidation(CompoundTag entityTag) {
        return entityTag != null && (entityTag.getBoolean("TreeInitPermanent")
                || entityTag.getLong("TreeInitRetryAt") == Long.MAX_VALUE);
    }

    /**
     * Checks that a saved tree descriptor is complete, canonical and bounded,
     * and that every optional field present has the expected type and range.
     * Does not touch any queue state.
     */
    static boolean hasDeterministicMovingTreeDescriptor(CompoundTag data) {
        // Required keys must be present with their exact tag type: VrrwTree true, VrrwProcedural
        // false, VrrwWood a canonical name, VrrwVariant in 0..7, VrrwScale finite within (0,
        // MAX_AUTHORED_TREE_SCALE] and RingY finite. For example a scale of 0 or 1.5, or variant
        // 8, fails here.
        if (data == null || !data.contains("VrrwTree", Tag.TAG_BYTE)
                || !data.getBoolean("VrrwTree")
                || !data.contains("VrrwProcedural", Tag.TAG_BYTE)
                || data.getBoolean("VrrwProcedural")
                || !data.contains("VrrwWood", Tag.TAG_STRING)
                || !canonicalWood(data.getString("VrrwWood"))
                || !data.contains("VrrwVariant", Tag.TAG_INT)
                || data.getInt("VrrwVariant") < 0
                || data.getInt("VrrwVariant") > 7
                || !data.contains("VrrwScale", Tag.TAG_FLOAT)
                || !Float.isFinite(data.getFloat("VrrwScale"))
                || data.getFloat("VrrwScale") <= 0f
                || data.getFloat("VrrwScale") > MAX_AUTHORED_TREE_SCALE
                || !data.contains("RingY", Tag.TAG_FLOAT)
                || !Float.isFinite(data.getFloat("RingY"))) {
            return false;
        }
        // Optional heights are rejected when present with the wrong type or a non-finite value, so
        // the fallbacks below apply only when the key is absent.
        if (data.contains("FromY") && (!data.contains("FromY", Tag.TAG_FLOAT)
                || !Float.isFinite(data.getFloat("FromY")))) {
            return false;
        }
        if (data.contains("TopY") && (!data.contains("TopY", Tag.TAG_FLOAT)
                || !Float.isFinite(data.getFloat("TopY")))) {
            return false;
        }
        // The footprint starts at FromY when present, otherwise at RingY; a missing TopY counts as
        // unbounded.
        float footprintY = data.contains("FromY", Tag.TAG_FLOAT)
                ? data.getFloat("FromY") : data.getFloat("RingY");
        float topY = data.contains("TopY", Tag.TAG_FLOAT)
                ? data.getFloat("TopY") : Float.MAX_VALUE;
        // The top must lie strictly above the footprint. FromY 64 with TopY 64 fails, while a
        // missing TopY passes for any finite footprint below Float.MAX_VALUE.
        if (!(topY > footprintY)) {
            return false;
        }
        // Mesh signatures are optional, but when present must be longs and non-zero.
        if (data.contains("TreeMeshSignature") && (!data.contains("TreeMeshSignature",
                Tag.TAG_LONG) || data.getLong("TreeMeshSignature") == 0L)) {
            return false;
        }
        if (data.contains("VrrwMeshSignature") && (!data.contains("VrrwMeshSignature",
                Tag.TAG_LONG) || data.getLong("VrrwMeshSignature") == 0L)) {
            return false;
        }
        // A stored root component index must be a non-negative int; the component arrays are
        // checked only for their tag type, not their contents.
        if (data.contains("TreeRootComponent") && (!data.contains("TreeRootComponent",
                Tag.TAG_INT) || data.getInt("TreeRootComponent") < 0)) {
            return false;
        }
        if (data.contains("RemovedTreeComponents") && !data.contains("RemovedTreeComponents", Tag.TAG_LONG_ARRAY)) {
            return false;
        }
        if (data.contains("IncludedTreeComponents") && !data.contains("IncludedTreeComponents", Tag.TAG_INT_ARRAY)) {
            return false;
        }
        // An active notch, if present, must be a compound; its contents are not inspected here.
        return !data.contains("TreeActiveNotch")
                || data.contains("TreeActiveNotch", Tag.TAG_COMPOUND);
    }

    /**
     * Exact, case-sensitive match against eight wood names; any other spelling, including upper
     * case, is rejected.
     */
    private static boolean canonicalWood(String value) {
        return switch (value) {
            case "oak", "spruce", "birch", "jungle", "acacia", "dark_oak",
                 "mangrove", "cherry" -> true;
            default -> false;
        };
    }

    /**
     * Conservative barrier bounds: a box around the anchor sized for the
     * 26-block tree reach, united with the current bounds when those are
     * finite. A non-finite anchor falls back to the current bounds or a unit box.
     */
    static AABB conservativeQuarantineBounds(
            @Nullable AABB current, double x, double y, double z, double rawScale) {
        // Anchor and current bounds are checked separately so either can serve alone. With a
        // non-finite anchor the current bounds are returned unchanged, and if those are unusable
        // too, a 2-block cube around the origin is returned.
        boolean finiteAnchor = Double.isFinite(x) && Double.isFinite(y)
                && Double.isFinite(z);
        boolean finiteCurrent = finiteBounds(current);
        if (!finiteAnchor) {
            return finiteCurrent ? current : new AABB(
                    -1.0D, -1.0D, -1.0D, 1.0D, 1.0D, 1.0D);
        }
        double scale = Double.isFinite(rawScale) && rawScale > 0.0D
                ? Math.min(1.0D, Math.max(1.0D, rawScale)) : 1.0D;
        // The radius adds one block of margin to the trunk reach. It is then clamped to between 2
        // and 30,000,000, and the upper value also replaces a non-finite result.
        double radius = FallingBlockClusterEntity.MAX_TRUNK_REACH * scale + 1.0D;
        if (!Double.isFinite(radius)) radius = 30_000_000.0D;
        radius = Math.min(30_000_000.0D, Math.max(2.0D, radius));
        // The fallback is a cube of side twice the radius centred on the anchor; a radius of 10 at
        // (0, 64, 0) spans -10..10, 54..74 and -10..10.
        AABB fallback = new AABB(x - radius, y - radius, z - radius,
                x + radius, y + radius, z + radius);
        // With finite current bounds the result is the smallest box holding both, so the barrier
        // always contains the entity's own box.
        if (!finiteCurrent) return fallback;
        return new AABB(
                Math.min(fallback.minX, current.minX),
                Math.min(fallback.minY, current.minY),
                Math.min(fallback.minZ, current.minZ),
                Math.max(fallback.maxX, current.maxX),
                Math.max(fallback.maxY, current.maxY),
                Math.max(fallback.maxZ, current.maxZ));
    }

    /**
     * Rejects null, any non-finite coordinate, and any box that is empty or flat on an axis; a box
     * with minY 5 and maxY 5 fails.
     */
    private static boolean finiteBounds(@Nullable AABB bounds) {
        return bounds != null
                && Double.isFinite(bounds.minX) && Double.isFinite(bounds.minY)
                && Double.isFinite(bounds.minZ) && Double.isFinite(bounds.maxX)
                && Double.isFinite(bounds.maxY) && Double.isFinite(bounds.maxZ)
                && bounds.maxX > bounds.minX && bounds.maxY > bounds.minY
                && bounds.maxZ > bounds.minZ;
    }

    /**
     * READY finishes a pending entry, RETRY counts toward MAX_FAILED_INITIALIZATIONS, and
     * PERMANENT_INVALID sends the tree straight to permanent quarantine.
     */
    enum InitializationResult {
        READY,
        RETRY,
        PERMANENT_INVALID
    }

    /**
     * Per-entity record of queue membership. As a lane node it can sit in the overflow or retry
     * lane. The flags tell cancelLocked what to unlink, checked in the order quarantine, retry,
     * overflow; with none set, it stands for an entry in the pending Core.
     */
    static final class Registration
            extends WeakOverflowLane.Node<FallingBlockClusterEntity> {
        /**
         * Level the registration was made in, held weakly; a cleared reference makes request see a
         * level mismatch and cancel the registration.
         */
        private final WeakReference<ServerLevel> level;
        private boolean overflow;
        private boolean retry;
        private boolean quarantine;
        /**
         * Handle into the level's transientBarriers while the tree waits in pending, overflow or
         * retry; null when no barrier is attached or cleanup has removed it.
         */
        private LocalBarrierCore.Entry<FallingBlockClusterEntity>
                transientBarrierEntry;
        /**
         * Handle into the level's quarantines for a permanently quarantined tree; its linked()
         * state shows whether cleanup has already removed it.
         */
        private LocalBarrierCore.Entry<FallingBlockClusterEntity>
                quarantineEntry;

        private Registration(
                ServerLevel level,
                FallingBlockClusterEntity owner,
                boolean overflow,
                boolean retry) {
            super(owner);
            this.level = new WeakReference<>(level);
            this.overflow = overflow;
            this.retry = retry;
        }

        private ServerLevel level() { return level.get(); }
    }

    /**
     * Moves an entity to the lane matching its state; repeated calls with a same-level
     * registration leave it where it is.
     */
    static void request(FallingBlockClusterEntity entity) {
        // Removed entities are ignored without touching their registration.
        if (entity == null || entity.isRemoved()) return;
        ServerLevel level = serverLevel(entity);
        // Client-side entities, and trees that no longer need initialization, lose any queue
        // membership.
        if (level == null || !entity.requiresMovingTreeCollisionInitialization()) {
            cancel(entity); return;
        }
        synchronized (LOCK) {
            Registration registration = entity.movingTreeCollisionRegistration();
            ServerLevel registeredLevel = registration == null
                    ? null : registration.level();
            // A registration from another level, or one whose level was collected, is cancelled so
            // the entity can be queued afresh below.
            if (registeredLevel != level) {
                cancelLocked(entity, registration, registeredLevel);
                registration = null;
            }
            // Already initialized: drop any remaining queue membership.
            if (entity.hasMovingTreeCollisionInitialization()) {
                cancelLocked(entity, registration, level);
                return;
            }
            if (entity.movingTreeCollisionPermanentlyQuarantined()) {
                ensurePermanentQuarantineLocked(entity, level, registration);
                return;
            }
            LevelQueue queue = LEVELS.computeIfAbsent(level, ignored ->
                    new LevelQueue());
            // An existing same-level registration means the entity is already queued, retrying or
            // quarantined.
            if (registration != null) return;
            // A retry time still in the future parks the tree in the retry lane, where
            // promoteRetries re-checks it each tick.
            if (entity.movingTreeCollisionRetryAt() > level.getGameTime()) {
                Registration retry = new Registration(
                        level, entity, false, true);
                queue.retries.append(retry);
                attachTransientBarrier(queue, entity, retry);
                entity.movingTreeCollisionRegistration(retry);
                return;
            }
            // The entity UUID keys the pending Core. ALREADY_PRESENT means this same entity object
            // still held the key, so only the registration is rebuilt.
            Core.Offer result = queue.pending.offer(entity.getUUID(), entity);
            if (result == Core.Offer.ADMITTED
                    || result == Core.Offer.ALREADY_PRESENT) {
                Registration pending = new Registration(
                        level, entity, false, false);
                attachTransientBarrier(queue, entity, pending);
                entity.movingTreeCollisionRegistration(pending);
            } else if (registration == null) {
                Registration overflow = new Registration(
                        level, entity, true, false);
                queue.overflow.append(overflow);
                attachTransientBarrier(queue, entity, overflow);
                entity.movingTreeCollisionRegistration(overflow);
            }
        }
    }

    /**
     * Answers whether a tree may move now, queueing it as a side effect when it still waits for
     * initialization.
     */
    static boolean allowsMotion(FallingBlockClusterEntity entity) {
        if (entity == null || entity.isRemoved()) return false;
        if (!entity.requiresMovingTreeCollisionInitialization()) {
            cancel(entity); return true;
        }
        // Queue the tree if needed; it may move only once initialized.
        if (!entity.hasMovingTreeCollisionInitialization()) request(entity);
        // request only enqueues and initialization runs in onLevelTick, so a tree uninitialized on
        // entry normally gets false here until a later tick's drain succeeds.
        return serverLevel(entity) != null
                && entity.hasMovingTreeCollisionInitialization();
    }

    static boolean blocksSweptEnvelope(
            Level level,
            AABB envelope,
            FallingBlockClusterEntity excludedOwner) {
        // Client levels and non-finite envelopes report no obstruction; the excluded owner is
        // skipped by both queries.
        if (!(level instanceof ServerLevel serverLevel)
                || !finiteBounds(envelope)) return false;
        synchronized (LOCK) {
            // A level without a queue has no barriers.
            LevelQueue queue = LEVELS.get(serverLevel);
            if (queue == null) return false;
            // Trees still waiting for initialization block first, then
            // permanently quarantined trees.
            Predicate<FallingBlockClusterEntity> transientEligible = owner ->
                    owner != null && !owner.isRemoved()
                            && owner.level() == serverLevel
                            && owner.requiresMovingTreeCollisionInitialization()
                            && !owner.hasMovingTreeCollisionInitialization()
                            && !owner.movingTreeCollisionPermanentlyQuarantined();
            // The predicate re-checks entity state, so a barrier whose owner has since
            // initialized, been removed or changed level stops blocking even before cleanup
            // unlinks it. Running past MAX_QUARANTINE_VISITS_PER_SWEEP also counts as blocked.
            if (queue.transientBarriers.overlaps(
                    envelope, excludedOwner, transientEligible,
                    MAX_QUARANTINE_VISITS_PER_SWEEP)
                    == LocalBarrierCore.Query.BLOCKED) {
                return true;
            }
            // Quarantine barriers block only while the owner is still permanently quarantined and
            // still needs initialization.
            return queue.quarantines.overlaps(
                    envelope, excludedOwner,
                    owner -> owner != null && !owner.isRemoved()
                            && owner.level() == serverLevel
                            && owner.movingTreeCollisionPermanentlyQuarantined()
                            && owner.requiresMovingTreeCollisionInitialization(),
                    MAX_QUARANTINE_VISITS_PER_SWEEP)
                    == LocalBarrierCore.Query.BLOCKED;
        }
    }

    /**
     * Takes LOCK and cancels whatever registration the entity holds; an entity without one just
     * gets its registration set to null again.
     */
    static void cancel(FallingBlockClusterEntity entity) {
        if (entity == null) return;
        synchronized (LOCK) {
            Registration registration = entity.movingTreeCollisionRegistration();
            cancelLocked(entity, registration, registration == null
                    ? null : registration.level());
        }
    }

    private static void cancelLocked(
            FallingBlockClusterEntity entity,
            Registration registration,
            ServerLevel registeredLevel) {
        // Without a registration or a live registered level there is nothing to unlink, but the
        // entity's registration is still cleared below.
        if (registration != null && registeredLevel != null) {
            LevelQueue queue = LEVELS.get(registeredLevel);
            if (queue != null) {
                removeTransientBarrier(queue, registration);
                // Only one lane is unlinked, chosen by flag priority. The transient barrier is
                // removed first because pending, overflow and retry registrations can each own
                // one.
                if (registration.quarantine) {
                    queue.quarantines.remove(registration.quarantineEntry);
                    registration.quarantineEntry = null;
                    registration.quarantine = false;
                } else if (registration.retry) {
                    queue.retries.cancel(registration);
                    registration.retry = false;
                } else if (registration.overflow) {
                    queue.overflow.cancel(registration);
                    registration.overflow = false;
                } else {
                    // Pending removal is keyed by UUID and succeeds only if the stored owner is
                    // this very entity.
                    queue.pending.cancel(entity.getUUID(), entity);
                }
                // Dropping the emptied queue lets LEVELS shrink; request recreates it on demand.
                if (queue.isEmpty()) LEVELS.remove(registeredLevel);
            }
        }
        entity.movingTreeCollisionRegistration(null);
    }

    /**
     * Per-tick pipeline for one server level. Retries are promoted before overflow, so trees due
     * again get free pending slots first. Then both barrier sets are cleaned, pending is drained,
     * and leftover budget goes to further overflow promotion.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        synchronized (LOCK) {
            LevelQueue queue = LEVELS.get(level);
            if (queue == null) return;
            // retried counts every retry registration polled, whether it was promoted, re-appended
            // or dropped.
            int retried = queue.promoteRetries(level,
                    level.getGameTime(), MAX_STALE_CLEANUP_PER_TICK);
            // promoted likewise counts every overflow node polled. With retried 5, promoted 3 and
            // 2 drain discards, the closing promoteOverflow call gets 16 − 10 = 6 more polls;
            // Math.max keeps that budget from going negative.
            int promoted = queue.promoteOverflow(level,
                    MAX_STALE_CLEANUP_PER_TICK);
            // Each cleanup visits at most 16 entries per set, rotating live ones to the tail and
            // unlinking the rest.
            queue.cleanQuarantines(level, MAX_STALE_CLEANUP_PER_TICK);
            queue.cleanTransientBarriers(level, MAX_STALE_CLEANUP_PER_TICK);
            // The eligibility check drops entries whose entity was removed, changed level or no
            // longer needs initialization. The removed callback serves both READY results and
            // those dropped entries, so completeInitialization runs for each.
            Core.Drain drain = queue.pending.drainTyped(level,
                    (entity, expectedLevel) -> !entity.isRemoved()
                            && entity.level() == expectedLevel
                            && entity.requiresMovingTreeCollisionInitialization(),
                    FallingBlockClusterEntity::initializeMovingTreeCollisionFromQueue,
                    entity -> completeInitialization(entity, level),
                    entity -> scheduleRetry(entity, level),
                    entity -> quarantinePermanent(entity, level),
                    MAX_INITIALIZATIONS_PER_TICK, MAX_STALE_CLEANUP_PER_TICK,
                    MAX_FAILED_INITIALIZATIONS);
            // Spend the rest of this tick's budget on further overflow promotion.
            queue.promoteOverflow(level, Math.max(0, MAX_STALE_CLEANUP_PER_TICK
                    - retried - promoted - drain.discarded()));
            // Empty queues are removed at the end of the tick, so a level with nothing waiting
            // costs one map lookup.
            if (queue.isEmpty()) LEVELS.remove(level);
        }
    }

    /**
     * Unloading a level drops all of its queue lanes, barriers and
     * quarantines and clears the matching entity registrations.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // The queue is detached from LEVELS before clearing, so clearPendingRegistration finds no
        // queue and only drops registrations; the transient barriers are unlinked by
        // transientBarriers.clear instead.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        synchronized (LOCK) {
            LevelQueue queue = LEVELS.remove(level);
            if (queue != null) queue.clear(level);
        }
    }

    /**
     * Drops a registration only when it stands for pending membership (no lane flag set) in the
     * given level, removing its transient barrier first. A set flag makes this a no-op, so callers
     * draining a lane clear the flag before calling.
     */
    private static void clearPendingRegistration(
            FallingBlockClusterEntity entity, ServerLevel level) {
        Registration registration = entity.movingTreeCollisionRegistration();
        if (registration != null
                && (registration.overflow || registration.retry
                || registration.quarantine)) return;
        if (registration != null && registration.level() == level) {
            LevelQueue queue = LEVELS.get(level);
            if (queue != null) removeTransientBarrier(queue, registration);
            entity.movingTreeCollisionRegistration(null);
        }
    }

    /**
     * Runs after the quarantine entry was already unlinked from its barrier set. It resets the
     * registration's quarantine state and detaches it from the entity, but only for a quarantine
     * registration of this level.
     */
    private static void clearQuarantineRegistration(
            FallingBlockClusterEntity entity, ServerLevel level) {
        Registration registration = entity.movingTreeCollisionRegistration();
        if (registration == null || !registration.quarantine
                || registration.level() != level) return;
        registration.quarantineEntry = null;
        registration.quarantine = false;
        entity.movingTreeCollisionRegistration(null);
    }

    /**
     * Called for READY results and for ineligible pending entries; also clears any retry time the
     * entity carried.
     */
    private static void completeInitialization(
            FallingBlockClusterEntity entity, ServerLevel level) {
        clearPendingRegistration(entity, level);
        entity.clearMovingTreeCollisionRetry();
    }

    /**
     * Reached when a pending entry collects MAX_FAILED_INITIALIZATIONS RETRY results. The pending
     * registration and its barrier are dropped, and the entity is given the current game time to
     * schedule its retry. A fresh retry registration with a newly sampled barrier takes their
     * place.
     */
    private static void scheduleRetry(
            FallingBlockClusterEntity entity, ServerLevel level) {
        clearPendingRegistration(entity, level);
        entity.scheduleMovingTreeCollisionRetry(level.getGameTime());
        Registration retry = new Registration(level, entity, false, true);
        LevelQueue queue = LEVELS.computeIfAbsent(level, ignored ->
                new LevelQueue());
        queue.retries.append(retry);
        attachTransientBarrier(queue, entity, retry);
        entity.movingTreeCollisionRegistration(retry);
        LOGGER.warn(
                "Quarantining moving tree {} after {} transient exact-collision "
                        + "initialization failures in {}; retry at tick {} without "
                        + "discarding mass",
                entity.getUUID(), MAX_FAILED_INITIALIZATIONS,
                level.dimension().location(), entity.movingTreeCollisionRetryAt());
    }

    /**
     * The pending registration and its barrier are dropped first. The bounds are read before the
     * entity is marked permanently quarantined and then used for the quarantine barrier.
     */
    private static void quarantinePermanent(
            FallingBlockClusterEntity entity, ServerLevel level) {
        clearPendingRegistration(entity, level);
        AABB bounds = entity.movingTreeCollisionQuarantineBounds();
        entity.quarantineMovingTreeCollisionPermanently();
        ensurePermanentQuarantineLocked(entity, level, null, bounds);
        LOGGER.error(
                "Keeping invalid moving tree {} locally inert in {} for this "
                        + "asset-locked process so its persisted wood ownership is "
                        + "never silently discarded; the next load will revalidate "
                        + "repaired assets",
                entity.getUUID(), level.dimension().location());
    }

    /**
     * Samples the quarantine bounds from the entity at call time.
     */
    private static void ensurePermanentQuarantineLocked(
            FallingBlockClusterEntity entity,
            ServerLevel level,
            Registration existing) {
        ensurePermanentQuarantineLocked(
                entity, level, existing,
                entity.movingTreeCollisionQuarantineBounds());
    }

    private static void ensurePermanentQuarantineLocked(
            FallingBlockClusterEntity entity,
            ServerLevel level,
            Registration existing,
            AABB bounds) {
        // A linked quarantine entry means the tree is already registered, so the call does
        // nothing. An entry unlinked by cleanQuarantines, or a null entry from rejected non-finite
        // bounds, falls through and is rebuilt.
        if (existing != null && existing.quarantine
                && existing.quarantineEntry != null
                && existing.quarantineEntry.linked()) return;
        // Any other existing registration, including one from another level, is cancelled so the
        // entity ends up with a single registration.
        if (existing != null) {
            cancelLocked(entity, existing, existing.level());
        }
        LevelQueue queue = LEVELS.computeIfAbsent(level, ignored ->
                new LevelQueue());
        // Quarantine registrations sit in no lane; only the quarantine flag and entry mark them.
        Registration quarantine = new Registration(level, entity, false, false);
        quarantine.quarantine = true;
        quarantine.quarantineEntry = queue.quarantines.put(entity, bounds);
        entity.movingTreeCollisionRegistration(quarantine);
    }

    /**
     * Yields the entity's level only when it is a server level and not client-side; callers treat
     * null as "do not queue".
     */
    private static ServerLevel serverLevel(FallingBlockClusterEntity entity) {
        return entity.level() instanceof ServerLevel level
                && !entity.level().isClientSide ? level : null;
    }

    /**
     * Adds at most one transient barrier per registration, sized from the entity's quarantine
     * bounds at this moment. If those bounds are not finite, put returns null and the tree waits
     * without a barrier.
     */
    private static void attachTransientBarrier(
            LevelQueue queue,
            FallingBlockClusterEntity entity,
            Registration registration) {
        if (queue == null || entity == null || registration == null
                || registration.transientBarrierEntry != null) return;
        registration.transientBarrierEntry = queue.transientBarriers.put(
                entity, entity.movingTreeCollisionQuarantineBounds());
    }

    /**
     * Unlinks and forgets the registration's transient barrier; a null handle, as left by cleanup,
     * is ignored.
     */
    private static void removeTransientBarrier(
            LevelQueue queue, Registration registration) {
        if (queue == null || registration == null
                || registration.transientBarrierEntry == null) return;
        queue.transientBarriers.remove(registration.transientBarrierEntry);
        registration.transientBarrierEntry = null;
    }

    /**
     * Queue state of one level: pending trees awaiting a drain, overflow while pending is full,
     * retries waiting for their retry tick, barriers for those three, and permanent quarantines.
     */
    private static final class LevelQueue {
        private final Core<UUID, FallingBlockClusterEntity> pending =
                new Core<>(MAX_PENDING);
        private final WeakOverflowLane<FallingBlockClusterEntity> overflow =
                new WeakOverflowLane<>();
        private final WeakOverflowLane<FallingBlockClusterEntity> retries =
                new WeakOverflowLane<>();
        /**
         * Separate barrier sets let blocksSweptEnvelope and cleanup apply different eligibility
         * rules to waiting and quarantined trees.
         */
        private final LocalBarrierCore<FallingBlockClusterEntity>
                transientBarriers = new LocalBarrierCore<>(
                        MAX_QUARANTINE_SECTIONS);
        private final LocalBarrierCore<FallingBlockClusterEntity> quarantines =
                new LocalBarrierCore<>(MAX_QUARANTINE_SECTIONS);

        /**
         * A queue counts as empty only when every lane and both barrier sets are empty, which is
         * when callers remove it from LEVELS.
         */
        private boolean isEmpty() {
            return overflow.isEmpty() && pending.isEmpty() && retries.isEmpty()
                    && transientBarriers.isEmpty()
                    && quarantines.isEmpty();
        }

        private void cleanTransientBarriers(
                ServerLevel level, int budget) {
            // Keeps barriers whose owner is still a live, uninitialized, non-quarantined tree in
            // this level. Other entries are unlinked, and the owner's registration forgets the
            // stale handle.
            transientBarriers.clean(entity -> entity != null
                    && !entity.isRemoved() && entity.level() == level
                    && entity.requiresMovingTreeCollisionInitialization()
                    && !entity.hasMovingTreeCollisionInitialization()
                    && !entity.movingTreeCollisionPermanentlyQuarantined(),
                    entity -> {
                        Registration registration =
                                entity.movingTreeCollisionRegistration();
                        if (registration != null
                                && registration.level() == level) {
                            registration.transientBarrierEntry = null;
                        }
                    }, budget);
        }

        private void cleanQuarantines(ServerLevel level, int budget) {
            // Unlinks quarantine barriers whose owner was removed, left the level, or no longer
            // needs initialization or quarantine, and resets that owner's quarantine registration.
            quarantines.clean(entity -> entity != null && !entity.isRemoved()
                            && entity.level() == level
                            && entity.movingTreeCollisionPermanentlyQuarantined()
                            && entity.requiresMovingTreeCollisionInitialization(),
                    entity -> clearQuarantineRegistration(entity, level),
                    budget);
        }

        private int promoteRetries(
                ServerLevel level, long now, int budget) {
            int handled = 0;
            // Polls at most budget nodes and at most the lane size on entry, so nodes re-appended
            // in this call wait until the next tick; three waiting retries with budget 16 give at
            // most three polls.
            int initial = retries.size();
            while (handled < budget && handled < initial
                    && !retries.isEmpty()) {
                Registration registration = (Registration) retries.poll();
                if (registration == null) break;
                FallingBlockClusterEntity entity = registration.owner();
                handled++;
                // A collected owner's node is simply dropped, since poll has already unlinked it.
                if (entity == null) continue;
                // The retry flag is cleared first so clearPendingRegistration actually removes the
                // registration and its barrier.
                if (entity.isRemoved() || entity.level() != level
                        || !entity.requiresMovingTreeCollisionInitialization()) {
                    registration.retry = false;
                    clearPendingRegistration(entity, level);
                    continue;
                }
                // The registration is dropped here; its transient barrier stays until
                // cleanTransientBarriers, whose predicate rejects quarantined owners, unlinks it.
                if (entity.movingTreeCollisionPermanentlyQuarantined()) {
                    registration.retry = false;
                    entity.movingTreeCollisionRegistration(null);
                    continue;
                }
                // Not yet due: back to the tail, keeping the flag and barrier.
                if (entity.movingTreeCollisionRetryAt() > now) {
                    retries.append(registration);
                    continue;
                }
                registration.retry = false;
                // Due retries compete for pending slots; the barrier attached earlier stays with
                // the registration either way.
                Core.Offer result = pending.offer(entity.getUUID(), entity);
                if (result == Core.Offer.ADMITTED
                        || result == Core.Offer.ALREADY_PRESENT) {
                    // The same registration now tracks pending membership.
                    entity.movingTreeCollisionRegistration(registration);
                } else {
                    registration.overflow = true;
                    overflow.append(registration);
                }
            }
            return handled;
        }

        /**
         * Moves overflow nodes into pending while slots are free and budget remains; every poll
         * counts toward the returned total.
         */
        private int promoteOverflow(ServerLevel level, int budget) {
            int handled = 0;
            while (handled < budget && !overflow.isEmpty()
                    && pending.size() < MAX_PENDING) {
                Registration registration = (Registration) overflow.poll();
                if (registration == null) break;
                FallingBlockClusterEntity entity = registration.owner();
                // The flag is cleared on poll so clearPendingRegistration can remove dropped
                // entities, and set again only if the node is re-appended.
                registration.overflow = false;
                handled++;
                if (entity == null) continue;
                if (entity.isRemoved() || entity.level() != level
                        || !entity.requiresMovingTreeCollisionInitialization()) {
                    clearPendingRegistration(entity, level);
                    continue;
                }
                Core.Offer result = pending.offer(entity.getUUID(), entity);
                // Since pending has room, a rejection here means another live entity holds this
                // UUID; the node goes back to the tail and may be polled again within the same
                // call.
                if (result != Core.Offer.ADMITTED
                        && result != Core.Offer.ALREADY_PRESENT) {
                    // Not admitted: keep it in the overflow lane for a later tick.
                    registration.overflow = true;
                    overflow.append(registration);
                }
            }
            return handled;
        }

        private void clear(ServerLevel level) {
            // Each lane callback clears the lane flag before clearPendingRegistration so the
            // registration is actually dropped. Transient barrier callbacks only forget their
            // handles, and quarantine registrations are reset last.
            pending.clear(entity -> clearPendingRegistration(entity, level));
            overflow.clear(entity -> {
                Registration registration = entity.movingTreeCollisionRegistration();
                if (registration != null && registration.level() == level) {
                    registration.overflow = false;
                }
                clearPendingRegistration(entity, level);
            });
            retries.clear(entity -> {
                Registration registration = entity.movingTreeCollisionRegistration();
                if (registration != null && registration.level() == level) {
                    registration.retry = false;
                }
                clearPendingRegistration(entity, level);
            });
            transientBarriers.clear(entity -> {
                Registration registration = entity.movingTreeCollisionRegistration();
                if (registration != null && registration.level() == level) {
                    registration.transientBarrierEntry = null;
                }
            });
            quarantines.clear(entity -> clearQuarantineRegistration(entity, level));
        }
    }

    /**
     * Section-indexed set of weakly owned AABB barriers. Entries spanning more
     * sections than allowed are kept in a separate oversized list.
     *
     * <p>Each overlap query advances a per-core sequence and stamps every
     * visited entry, so an entry listed under several sections is tested once
     * and counts once against the visit budget. Running out of budget reports
     * the query as blocked. When the sequence wraps, all stamps are reset.</p>
     */
    static final class LocalBarrierCore<V> {
        /**
         * Section count above which an entry is stored as oversized or a query is answered
         * BLOCKED.
         */
        private final int maximumSections;

        /**
         * Result of an overlap query; running out of visits, or a query too large to index, also
         * yields BLOCKED.
         */
        enum Query { CLEAR, BLOCKED }

        /**
         * One barrier: weak owner, fixed bounds, the section keys it is listed under (null when
         * oversized), links for cleanup rotation, and the last query stamp that visited it.
         */
        static final class Entry<V> {
            private final WeakReference<V> owner;
            private final AABB bounds;
            private final long[] sectionKeys;
            private Entry<V> previous;
            private Entry<V> next;
            private long queryStamp;
            /**
             * True while the entry sits in the core; remove checks it so an entry is unlinked at
             * most once.
             */
            private boolean linked;

            private Entry(
                    V owner,
                    AABB bounds,
                    long[] sectionKeys) {
                this.owner = new WeakReference<>(owner);
                this.bounds = bounds;
                this.sectionKeys = sectionKeys;
            }

            boolean linked() {
                return linked;
            }

            /** Test hook: drops the weak owner reference. */
            void clearOwnerForTest() {
                owner.clear();
            }
        }

        /**
         * Section key to the entries overlapping that section; emptied lists are removed, so the
         * map holds only occupied sections.
         */
        private final Map<Long, ArrayList<Entry<V>>> sections = new HashMap<>();
        /**
         * Entries too large to index by section; every overlap query scans all of them first.
         */
        private final ArrayList<Entry<V>> oversized = new ArrayList<>();
        /**
         * head to tail is the order cleanup walks; entries still live are rotated to the tail.
         */
        private Entry<V> head;
        private Entry<V> tail;
        private int size;
        /**
         * Bumped once per overlap query; an entry whose stamp equals it has already been visited
         * by the current query.
         */
        private long querySequence;

        LocalBarrierCore(int maximumSections) {
            if (maximumSections <= 0) {
                throw new IllegalArgumentException("maximumSections");
            }
            this.maximumSections = maximumSections;
        }

        /**
         * Returns the new entry as the removal handle, or null without storing anything when the
         * owner is null or the bounds are non-finite.
         */
        Entry<V> put(V owner, AABB bounds) {
            if (owner == null || !finiteBounds(bounds)) return null;
            long[] keys = sectionKeys(bounds, maximumSections);
            Entry<V> entry = new Entry<>(owner, bounds, keys);
            // keys is null when the bounds span more than maximumSections sections, so the entry
            // goes to the oversized list.
            if (keys == null) {
                oversized.add(entry);
            } else {
                for (long key : keys) {
                    sections.computeIfAbsent(key, ignored ->
                            new ArrayList<>(2)).add(entry);
                }
            }
            append(entry);
            return entry;
        }

        /**
         * Uses the entry's own section keys to find its lists, so removal touches only those
         * sections; null or unlinked entries are ignored.
         */
        void remove(Entry<V> entry) {
            if (entry == null || !entry.linked) return;
            if (entry.sectionKeys == null) {
                oversized.remove(entry);
            } else {
                for (long key : entry.sectionKeys) {
                    ArrayList<Entry<V>> entries = sections.get(key);
                    if (entries == null) continue;
                    entries.remove(entry);
                    if (entries.isEmpty()) sections.remove(key);
                }
            }
            unlink(entry);
        }

        /**
         * BLOCKED when an eligible entry not owned by excludedOwner intersects the query. An empty
         * core answers CLEAR before the query box is checked; a non-finite query answers BLOCKED.
         */
        Query overlaps(
                AABB query,
                V excludedOwner,
                Predicate<V> eligible,
                int maximumVisits) {
            if (eligible == null || maximumVisits <= 0) {
                throw new IllegalArgumentException(
                        "local barrier query contract");
            }
            if (isEmpty()) return Query.CLEAR;
            if (!finiteBounds(query)) return Query.BLOCKED;
            // A fresh stamp per query counts an entry listed under several sections once: a
            // barrier in sections A and B, met by a query touching both, is tested in A and
            // skipped in B.
            long stamp = nextQueryStamp();
            int visits = 0;
            for (int i = 0, count = oversized.size(); i < count; i++) {
                Entry<V> entry = oversized.get(i);
                if (entry.queryStamp == stamp) continue;
                // The budget check follows the stamp check, so skipping a duplicate costs nothing,
                // while the first unvisited entry past the budget turns the answer into BLOCKED.
                if (visits >= maximumVisits) return Query.BLOCKED;
                entry.queryStamp = stamp;
                visits++;
                V owner = entry.owner.get();
                if (owner != null && owner != excludedOwner
                        && eligible.test(owner)
                        && entry.bounds.intersects(query)) {
                    return Query.BLOCKED;
                }
            }
            // The query's own section keys use the same limit; a query too large to enumerate is
            // answered BLOCKED.
            long[] keys = sectionKeys(query, maximumSections);
            if (keys == null) return Query.BLOCKED;
            for (long key : keys) {
                ArrayList<Entry<V>> entries = sections.get(key);
                if (entries == null) continue;
                for (int i = 0, count = entries.size(); i < count; i++) {
                    Entry<V> entry = entries.get(i);
                    if (entry.queryStamp == stamp) continue;
                    if (visits >= maximumVisits) return Query.BLOCKED;
                    entry.queryStamp = stamp;
                    visits++;
                    V owner = entry.owner.get();
                    if (owner != null && owner != excludedOwner
                            && eligible.test(owner)
                            && entry.bounds.intersects(query)) {
                        return Query.BLOCKED;
                    }
                }
            }
            return Query.CLEAR;
        }

        void clean(
                Predicate<V> eligible,
                Consumer<V> removed,
                int budget) {
            if (eligible == null || removed == null || budget < 0) {
                throw new IllegalArgumentException(
                        "local barrier cleanup contract");
            }
            // Visits up to budget entries from the head, never more than the size on entry, so
            // rotated entries are not seen twice in one call. Eligible entries move to the tail;
            // others are removed and their owner, if still alive, goes to removed.
            int initial = size;
            Entry<V> cursor = head;
            for (int visited = 0;
                    cursor != null && visited < budget && visited < initial;
                    visited++) {
                // next is read before the cursor is moved or unlinked, since both rewrite its
                // links.
                Entry<V> next = cursor.next;
                V owner = cursor.owner.get();
                if (owner != null && eligible.test(owner)) {
                    moveToTail(cursor);
                } else {
                    remove(cursor);
                    if (owner != null) removed.accept(owner);
                }
                cursor = next;
            }
        }

        /**
         * Empties the core from the head, passing each still-live owner to removed.
         */
        void clear(Consumer<V> removed) {
            if (removed == null) throw new IllegalArgumentException("removed");
            while (head != null) {
                Entry<V> entry = head;
                V owner = entry.owner.get();
                remove(entry);
                if (owner != null) removed.accept(owner);
            }
        }

        int size() { return size; }
        boolean isEmpty() { return size == 0; }

        /**
         * Links at the tail and marks the entry linked; put and remove maintain the section lists.
         */
        private void append(Entry<V> entry) {
            entry.linked = true;
            entry.previous = tail;
            entry.next = null;
            if (tail == null) head = entry;
            else tail.next = entry;
            tail = entry;
            size++;
        }

        /**
         * Rotates a linked entry to the tail; the tail itself and unlinked entries stay put, and
         * tail is non-null here because the entry is linked.
         */
        private void moveToTail(Entry<V> entry) {
            if (entry == null || !entry.linked || entry == tail) return;
            Entry<V> previous = entry.previous;
            Entry<V> next = entry.next;
            if (previous == null) head = next;
            else previous.next = next;
            if (next != null) next.previous = previous;
            entry.previous = tail;
            entry.next = null;
            tail.next = entry;
            tail = entry;
        }

        /**
         * Detaches the entry, fixing head and tail, and marks it unlinked so later remove calls do
         * nothing.
         */
        private void unlink(Entry<V> entry) {
            Entry<V> previous = entry.previous;
            Entry<V> next = entry.next;
            if (previous == null) head = next;
            else previous.next = next;
            if (next == null) tail = previous;
            else next.previous = previous;
            entry.previous = null;
            entry.next = null;
            entry.linked = false;
            size--;
        }

        /**
         * When the counter wraps to 0, every stamp is reset and counting restarts at 1, so no
         * stamp from before the wrap can match. New entries start at 0, which is never a live
         * stamp.
         */
        private long nextQueryStamp() {
            ++querySequence;
            if (querySequence == 0L) {
                for (Entry<V> cursor = head; cursor != null;
                        cursor = cursor.next) {
                    cursor.queryStamp = 0L;
                }
                querySequence = 1L;
            }
            return querySequence;
        }

        @Nullable
        private static long[] sectionKeys(
                AABB bounds,
                int maximumSections) {
            // Block coordinates become section coordinates with blockToSectionCoord, a shift by 4.
            // The maxima use Math.nextDown so a box ending exactly on a boundary stays out of the
            // next section: minX 0 and maxX 16.0 give section 0 only.
            if (!finiteBounds(bounds)) return null;
            int minX = SectionPos.blockToSectionCoord(Mth.floor(bounds.minX));
            int minY = SectionPos.blockToSectionCoord(Mth.floor(bounds.minY));
            int minZ = SectionPos.blockToSectionCoord(Mth.floor(bounds.minZ));
            int maxX = SectionPos.blockToSectionCoord(Mth.floor(
                    Math.nextDown(bounds.maxX)));
            int maxY = SectionPos.blockToSectionCoord(Mth.floor(
                    Math.nextDown(bounds.maxY)));
            int maxZ = SectionPos.blockToSectionCoord(Mth.floor(
                    Math.nextDown(bounds.maxZ)));
            long countX = (long) maxX - minX + 1L;
            long countY = (long) maxY - minY + 1L;
            long countZ = (long) maxZ - minZ + 1L;
            // Each axis count is capped, then the partial products, so the full product cannot
            // overflow and always fits an int array size. With the limit 4096, a box of 16 by 16
            // by 17 sections (4352) is rejected.
            if (countX <= 0L || countY <= 0L || countZ <= 0L
                    || countX > maximumSections || countY > maximumSections
                    || countZ > maximumSections
                    || countX * countY > maximumSections
                    || countX * countY * countZ > maximumSections) {
                return null;
            }
            // Keys are filled X-major, then Y, then Z; lookups do not depend on the order.
            long[] keys = new long[(int) (countX * countY * countZ)];
            int index = 0;
            for (int sx = minX; sx <= maxX; sx++) {
                for (int sy = minY; sy <= maxY; sy++) {
                    for (int sz = minZ; sz <= maxZ; sz++) {
                        keys[index++] = SectionPos.asLong(sx, sy, sz);
                    }
                }
            }
            return keys;
        }
    }

    /**
     * Intrusive FIFO lane of weakly owned nodes; a node is linked at most once.
     */
    static final class WeakOverflowLane<V> {
        /**
         * Lane node holding its owner weakly; Registration extends it with lane flags and barrier
         * handles.
         */
        static class Node<V> {
            private final WeakReference<V> owner;
            private Node<V> previous;
            private Node<V> next;
            private boolean linked;

            Node(V owner) {
                if (owner == null) throw new IllegalArgumentException("owner");
                this.owner = new WeakReference<>(owner);
            }

            V owner() { return owner.get(); }

            /** Test hook: drops the weak owner reference. */
            void clearOwnerForTest() {
                owner.clear();
            }
        }

        private Node<V> head;
        private Node<V> tail;
        private int size;

        /**
         * Appending a node that is already linked does nothing, which keeps each node in at most
         * one position.
         */
        void append(Node<V> node) {
            if (node == null || node.linked) return;
            node.linked = true;
            node.previous = tail;
            node.next = null;
            if (tail == null) head = node; else tail.next = node;
            tail = node;
            size++;
        }

        /**
         * Removes and returns the head, or null when the lane is empty.
         */
        Node<V> poll() {
            Node<V> node = head;
            if (node != null) unlink(node);
            return node;
        }

        void cancel(Node<V> node) {
            if (node != null && node.linked) unlink(node);
        }

        /**
         * Polls every node and passes each live owner to removed; nodes with collected owners are
         * dropped without a callback.
         */
        void clear(Consumer<V> removed) {
            Node<V> node;
            while ((node = poll()) != null) {
                V owner = node.owner();
                if (owner != null) removed.accept(owner);
            }
        }

        int size() { return size; }
        /**
         * Emptiness follows head, which unlink keeps in step with size.
         */
        boolean isEmpty() { return head == null; }

        private void unlink(Node<V> node) {
            if (!node.linked) return;
            Node<V> previous = node.previous;
            Node<V> next = node.next;
            if (previous == null) head = next; else previous.next = next;
            if (next == null) tail = previous; else next.previous = previous;
            node.previous = null;
            node.next = null;
            node.linked = false;
            size--;
        }
    }

    /** Capacity-bounded keyed FIFO of weakly held owners. */
    static final class Core<K, V> {
        /**
         * ADMITTED adds a new entry. ALREADY_PRESENT means the same owner object holds the key.
         * REJECTED covers null arguments, a key held by a different live owner, and a full queue.
         */
        enum Offer { ADMITTED, ALREADY_PRESENT, REJECTED }
        /**
         * Per-call counts: initializer calls, entries completed, and entries discarded for a
         * collected or ineligible owner.
         */
        record Drain(int attempts, int completed, int discarded) { }

        private static final class Entry<K, V> {
            private final K key;
            private final WeakReference<V> owner;
            private Entry<K, V> previous;
            private Entry<K, V> next;
            /**
             * RETRY or false results gathered by this entry across drains; the count restarts only
             * when the entry is recreated.
             */
            private int failedAttempts;

            private Entry(K key, V owner) {
                this.key = key;
                this.owner = new WeakReference<>(owner);
            }
        }

        private final int capacity;
        /**
         * byKey gives membership and size; the list through head and tail gives the FIFO order for
         * draining.
         */
        private final Map<K, Entry<K, V>> byKey = new HashMap<>();
        private Entry<K, V> head;
        private Entry<K, V> tail;

        Core(int capacity) {
            if (capacity <= 0) throw new IllegalArgumentException("capacity");
            this.capacity = capacity;
        }

        /**
         * A full queue holding key K for a collected owner still accepts a new owner for K,
         * because the stale entry is unlinked before the capacity check.
         */
        Offer offer(K key, V owner) {
            if (key == null || owner == null) return Offer.REJECTED;
            Entry<K, V> existing = byKey.get(key);
            if (existing != null) {
                V existingOwner = existing.owner.get();
                if (existingOwner == owner) return Offer.ALREADY_PRESENT;
                // A different live owner keeps the key; only a collected
                // owner's entry is replaced.
                if (existingOwner != null) return Offer.REJECTED;
                unlink(existing);
            }
            if (byKey.size() >= capacity) return Offer.REJECTED;
            Entry<K, V> entry = new Entry<>(key, owner);
            byKey.put(key, entry);
            append(entry);
            return Offer.ADMITTED;
        }

        /**
         * Removes the key only when its entry still belongs to this owner, so cancelling an entity
         * cannot evict a different entity with the same UUID.
         */
        void cancel(K key, V owner) {
            if (key == null || owner == null) return;
            Entry<K, V> entry = byKey.get(key);
            if (entry != null && entry.owner.get() == owner) unlink(entry);
        }

        <C> Drain drain(
                C context,
                BiPredicate<V, C> eligible,
                Predicate<V> initialize,
                Consumer<V> removed,
                int maxAttempts,
                int maxDiscarded) {
            // Boolean variant: success and exhaustion share the removed callback, and an entry is
            // exhausted only after Integer.MAX_VALUE failures.
            return drain(context, eligible, initialize, removed, removed,
                    maxAttempts, maxDiscarded, Integer.MAX_VALUE);
        }

        <C> Drain drain(
                C context,
                BiPredicate<V, C> eligible,
                Predicate<V> initialize,
                Consumer<V> removed,
                Consumer<V> exhausted,
                int maxAttempts,
                int maxDiscarded,
                int maxFailures) {
            // Negative budgets and a non-positive failure limit are rejected before any entry is
            // touched.
            if (eligible == null || initialize == null || removed == null
                    || exhausted == null
                    || maxAttempts < 0 || maxDiscarded < 0
                    || maxFailures <= 0) {
                throw new IllegalArgumentException("drain contract");
            }
            int attempts = 0;
            int completed = 0;
            int discarded = 0;
            int initialSize = byKey.size();
            Entry<K, V> cursor = head;
            // At most the size on entry is visited, so an entry rotated to the tail in this call
            // is not tried twice. Hitting either budget ends the whole pass, leaving later entries
            // in order for the next call.
            for (int seen = 0; cursor != null && seen < initialSize; seen++) {
                Entry<K, V> next = cursor.next;
                V owner = cursor.owner.get();
                if (owner == null) {
                    if (discarded >= maxDiscarded) break;
                    unlink(cursor);
                    discarded++;
                } else if (!eligible.test(owner, context)) {
                    if (discarded >= maxDiscarded) break;
                    unlink(cursor);
                    removed.accept(owner);
                    discarded++;
                } else {
                    if (attempts >= maxAttempts) break;
                    attempts++;
                    if (initialize.test(owner)) {
                        unlink(cursor);
                        removed.accept(owner);
                        completed++;
                    } else if (++cursor.failedAttempts >= maxFailures) {
                        unlink(cursor);
                        exhausted.accept(owner);
                    } else {
                        moveToTail(cursor);
                    }
                }
                cursor = next;
            }
            return new Drain(attempts, completed, discarded);
        }

        <C> Drain drainTyped(
                C context,
                BiPredicate<V, C> eligible,
                Function<V, InitializationResult> initialize,
                Consumer<V> removed,
                Consumer<V> retryExhausted,
                Consumer<V> permanentlyInvalid,
                int maxAttempts,
                int maxDiscarded,
                int maxFailures) {
            // Same pass as drain, but the initializer reports one of three outcomes. With
            // maxFailures 3, an entry answering RETRY on three passes is rotated twice and then
            // handed to retryExhausted; PERMANENT_INVALID leaves at once without touching the
            // failure count.
            if (eligible == null || initialize == null || removed == null
                    || retryExhausted == null || permanentlyInvalid == null
                    || maxAttempts < 0 || maxDiscarded < 0
                    || maxFailures <= 0) {
                throw new IllegalArgumentException("drain contract");
            }
            int attempts = 0;
            int completed = 0;
            int discarded = 0;
            int initialSize = byKey.size();
            Entry<K, V> cursor = head;
            for (int seen = 0; cursor != null && seen < initialSize; seen++) {
                Entry<K, V> next = cursor.next;
                V owner = cursor.owner.get();
                if (owner == null) {
                    if (discarded >= maxDiscarded) break;
                    unlink(cursor);
                    discarded++;
                } else if (!eligible.test(owner, context)) {
                    if (discarded >= maxDiscarded) break;
                    unlink(cursor);
                    removed.accept(owner);
                    discarded++;
                } else {
                    // The budget is checked before the call, so maxAttempts 8 allows at most eight
                    // initializer calls per pass.
                    if (attempts >= maxAttempts) break;
                    attempts++;
                    InitializationResult result = initialize.apply(owner);
                    if (result == InitializationResult.READY) {
                        unlink(cursor);
                        removed.accept(owner);
                        completed++;
                    } else if (result == InitializationResult.PERMANENT_INVALID) {
                        unlink(cursor);
                        permanentlyInvalid.accept(owner);
                    } else if (++cursor.failedAttempts >= maxFailures) {
                        unlink(cursor);
                        retryExhausted.accept(owner);
                    } else {
                        moveToTail(cursor);
                    }
                }
                cursor = next;
            }
            return new Drain(attempts, completed, discarded);
        }

        int size() { return byKey.size(); }
        boolean isEmpty() { return byKey.isEmpty(); }
        boolean contains(K key) { return byKey.containsKey(key); }

        /** Test hook: drops the weak owner reference of the entry for a key. */
        boolean clearReferenceForTest(K key) {
            Entry<K, V> entry = byKey.get(key);
            if (entry == null) return false;
            entry.owner.clear();
            return true;
        }

        /**
         * Unlinks every entry in FIFO order and passes live owners to removed; next is saved
         * before unlink clears the links.
         */
        void clear(Consumer<V> removed) {
            for (Entry<K, V> cursor = head; cursor != null;) {
                Entry<K, V> next = cursor.next;
                V owner = cursor.owner.get();
                unlink(cursor);
                if (owner != null) removed.accept(owner);
                cursor = next;
            }
        }

        /**
         * Links only; offer puts the entry into byKey first.
         */
        private void append(Entry<K, V> entry) {
            entry.previous = tail;
            entry.next = null;
            if (tail == null) head = entry; else tail.next = entry;
            tail = entry;
        }

        /**
         * Detaches and re-appends at the tail without touching byKey, so the entry keeps its key
         * and failure count.
         */
        private void moveToTail(Entry<K, V> entry) {
            if (entry == tail) return;
            Entry<K, V> previous = entry.previous;
            Entry<K, V> next = entry.next;
            if (previous == null) head = next; else previous.next = next;
            if (next != null) next.previous = previous;
            entry.previous = null;
            entry.next = null;
            append(entry);
        }

        private void unlink(Entry<K, V> entry) {
            // byKey.remove(key, entry) succeeds only for the entry currently mapped, so a stale or
            // already removed entry never edits the list a second time.
            if (entry == null || !byKey.remove(entry.key, entry)) return;
            Entry<K, V> previous = entry.previous;
            Entry<K, V> next = entry.next;
            if (previous == null) head = next; else previous.next = next;
            if (next == null) tail = previous; else next.previous = previous;
            entry.previous = null;
            entry.next = null;
        }
    }
}
