/*
 * Limits, per server level, how many volumetric debris entities may be in motion at once, using a
 * token ledger with MAX_MOVING slots and a weak registry of at most MAX_TRACKED entities. Entities
 * register, ask for or release a token, and are queued as pending when none is free. Most state
 * changes end in a drain that hands freed tokens to the oldest pending entity that can wake. Block
 * changes wake overlapping debris through requestWake. Batches of new debris can reserve several
 * tokens at once through an all-or-none reservation that is claimed, checked, then committed or
 * canceled.
 */
package com.draritix.objanim.common.sculpt;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

final class SculptDetachedMovingBudget {
    /**
     * Token capacity per level: the number of entities that may hold a moving token, with reserved
     * tokens counted against it.
     */
    static final int MAX_MOVING = 8;
    /**
     * Most entities one level will track; a new volumetric entity beyond this is quarantined
     * rather than registered.
     */
    static final int MAX_TRACKED = 256;
    /**
     * Blocks added on each side of a block-change box before testing debris overlap, so debris
     * resting next to changed blocks is woken too.
     */
    private static final double SUPPORT_MARGIN = 2.0D;
    // Weak keys so per-level state does not keep a level alive.
    private static final Map<ServerLevel, State> BY_LEVEL = new WeakHashMap<>();

    private SculptDetachedMovingBudget() {
    }

    /**
     * Ignores client-side and non-volumetric entities; for the rest, registration also reconciles
     * the entity's pending and running flags with the ledger.
     */
    static void register(SculptDebrisEntity entity) {
        ServerLevel level = serverLevel(entity);
        if (level == null || !entity.isVolumetric()) return;
        state(level).register(entity);
    }

    /**
     * Uses get rather than state so that unregistering on a level with no state does not create
     * one.
     */
    static void unregister(SculptDebrisEntity entity) {
        ServerLevel level = serverLevel(entity);
        if (level == null) return;
        State state = BY_LEVEL.get(level);
        if (state != null) state.unregister(entity.getUUID());
    }

    /**
     * True only when the entity is on a server level, registered, running volumetric motion and
     * holding a token after the call.
     */
    static boolean ensureMovingToken(SculptDebrisEntity entity) {
        ServerLevel level = serverLevel(entity);
        return level != null && state(level).ensureMoving(entity);
    }

    /** Keeps an owned token, or takes a free one only when nothing is pending. */
    static boolean ensureInitialMovingToken(SculptDebrisEntity entity) {
        ServerLevel level = serverLevel(entity);
        return level != null && state(level).ensureInitialMoving(entity);
    }

    /**
     * Reserves exactly {@code desired} moving tokens at once, or returns null when they are not all available.
     */
    static InitialMovingReservation tryReserveInitial(ServerLevel level, int desired) {
        return level == null || desired <= 0 ? null : state(level).tryReserveInitial(desired);
    }

    /**
     * Frees the entity's token but keeps it tracked; the drain inside release lets the oldest
     * pending entity take the slot.
     */
    static void releaseMovingToken(SculptDebrisEntity entity) {
        ServerLevel level = serverLevel(entity);
        if (level == null) return;
        State state = BY_LEVEL.get(level);
        if (state != null) state.release(entity.getUUID());
    }

    /**
     * Returns how many overlapping tracked entities were newly queued rather than already moving;
     * 0 for a null level, an empty list, or a list whose entries are all null.
     */
    static int requestWake(ServerLevel level, List<BlockPos> changedPositions) {
        if (level == null || changedPositions == null || changedPositions.isEmpty()) return 0;
        AABB bounds = eventBounds(changedPositions);
        if (bounds == null) return 0;
        return state(level).requestWake(bounds.inflate(SUPPORT_MARGIN));
    }

    private static State state(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, ignored -> new State());
    }

    /**
     * Null on the client side or when the level is not a ServerLevel, which turns every
     * entity-based entry point into a no-op there.
     */
    private static ServerLevel serverLevel(SculptDebrisEntity entity) {
        return entity == null || entity.level().isClientSide
                ? null : entity.level() instanceof ServerLevel level ? level : null;
    }

    /**
     * Null entries are skipped; the max corners get +1 because each block fills a unit cube.
     * Example: (0,0,0) and (2,5,-1) give a box from (0,0,-1) to (3,6,1).
     */
    static AABB eventBounds(List<BlockPos> positions) {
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
        // minX keeps its start value only when no non-null position was seen.
        if (minX == Integer.MAX_VALUE) return null;
        return new AABB(minX, minY, minZ, maxX + 1.0D, maxY + 1.0D, maxZ + 1.0D);
    }

    /** All-or-none reservation of initial moving tokens, claimed one entity at a time. */
    static final class InitialMovingReservation {
        private final State owner;
        private final int requested;
        /**
         * Entities bound to this reservation's tokens; cleared on commit or cancel.
         */
        private final Set<UUID> claimed = new LinkedHashSet<>();
        /**
         * Reserved tokens not yet bound to an entity; counts down from requested on each
         * successful claim.
         */
        private int remaining;
        private boolean committed;
        private boolean canceled;

        private InitialMovingReservation(State owner, int requested) {
            this.owner = owner;
            this.requested = requested;
            this.remaining = requested;
        }

        boolean claim(SculptDebrisEntity entity) { return owner.claim(this, entity); }
        boolean ready() { return owner.ready(this); }
        void commitVerified() { owner.commitVerified(this); }
        void cancel() { owner.cancel(this); }
    }

    private static final class State {
        /**
         * Insertion-ordered registry of tracked entities by UUID; weak values let unloaded
         * entities be collected, and cleanup then drops their entries and tokens.
         */
        private final LinkedHashMap<UUID, WeakReference<SculptDebrisEntity>> tracked = new LinkedHashMap<>();
        private final SculptDetachedMovingTokens<UUID> tokens = new SculptDetachedMovingTokens<>(MAX_MOVING);

        /**
         * Returns false when the entity has no payload or the tracking limit is hit, both of which
         * quarantine it and drop its tokens, or when the drain's cleanup has since untracked it.
         */
        boolean register(SculptDebrisEntity entity) {
            cleanup();
            UUID id = entity.getUUID();
            if (entity.getVolumetricPayload() == null) {
                tokens.remove(id);
                entity.quarantineUnbudgetedVolumetricWake();
                return false;
            }
            if (!tracked.containsKey(id) && tracked.size() >= MAX_TRACKED) {
                // Tracking limit reached: quarantine instead of tracking.
                entity.quarantineUnbudgetedVolumetricWake();
                tokens.remove(id);
                return false;
            }
            tracked.put(id, new WeakReference<>(entity));
            if (entity.isVolumetricWakePending()) tokens.markPending(id);
            // A running entity that cannot get a token is told to defer its wake and is queued
            // behind existing pending entries.
            if (entity.isVolumetricMotionRunning() && !tokens.admitMoving(id)) {
                entity.deferVolumetricWakeForBudget();
                tokens.release(id);
                tokens.markPending(id);
            }
            drain();
            return trackedEntity(id) == entity && !entity.isRemoved();
        }

        boolean ensureMoving(SculptDebrisEntity entity) {
            if (!register(entity) || !entity.isVolumetricMotionRunning()) {
                return false;
            }
            UUID id = entity.getUUID();
            if (tokens.isMoving(id)) {
                return true;
            }
            if (!tokens.admitMoving(id)) {
                entity.deferVolumetricWakeForBudget();
                tokens.release(id);
                tokens.markPending(id);
                return false;
            }
            return true;
        }

        /**
         * Unlike ensureMoving, never queues: tryAdmitImmediate refuses while any entity is
         * pending, so a new entity cannot jump the queue.
         */
        boolean ensureInitialMoving(SculptDebrisEntity entity) {
            if (!register(entity)) return false;
            UUID id = entity.getUUID();
            return tokens.isMoving(id) || tokens.tryAdmitImmediate(id);
        }

        /**
         * Cleanup and drain first free dead slots and hand them to pending entities, because
         * tryReserve refuses while anything is pending.
         */
        InitialMovingReservation tryReserveInitial(int desired) {
            cleanup();
            drain();
            return tokens.tryReserve(desired) ? new InitialMovingReservation(this, desired) : null;
        }

        boolean claim(InitialMovingReservation reservation, SculptDebrisEntity entity) {
            if (reservation == null || reservation.owner != this || reservation.canceled
                    || reservation.committed || reservation.remaining <= 0 || entity == null
                    || entity.isRemoved() || !entity.isVolumetric() || !register(entity)) {
                return false;
            }
            UUID id = entity.getUUID();
            // An entity already holding a token fails claimReserved, leaving the reserved token
            // for another entity.
            if (reservation.claimed.contains(id) || !tokens.claimReserved(id)) return false;
            reservation.claimed.add(id);
            reservation.remaining--;
            return true;
        }

        /**
         * Ready only when all requested tokens are bound and every claimed entity is still
         * tracked, not removed, volumetric and moving.
         */
        boolean ready(InitialMovingReservation reservation) {
            if (reservation == null || reservation.owner != this || reservation.canceled
                    || reservation.committed || reservation.remaining != 0
                    || reservation.claimed.size() != reservation.requested) {
                return false;
            }
            for (UUID id : reservation.claimed) {
                SculptDebrisEntity entity = trackedEntity(id);
                if (entity == null || entity.isRemoved() || !entity.isVolumetric()
                        || !tokens.isMoving(id)) {
                    return false;
                }
            }
            return true;
        }

        void commitVerified(InitialMovingReservation reservation) {
            if (reservation == null || reservation.owner != this || reservation.canceled
                    || reservation.committed) {
                return;
            }
            // Claimed entities keep their moving tokens; after commit, claim and ready return
            // false and cancel does nothing.
            reservation.committed = true;
            reservation.claimed.clear();
        }

        void cancel(InitialMovingReservation reservation) {
            if (reservation == null || reservation.owner != this || reservation.canceled
                    || reservation.committed) {
                return;
            }
            reservation.canceled = true;
            // remove also drops any pending entry, so canceled entities neither hold a token nor
            // wait for one.
            for (UUID id : reservation.claimed) tokens.remove(id);
            reservation.claimed.clear();
            if (reservation.remaining > 0) {
                tokens.releaseReserved(reservation.remaining);
                reservation.remaining = 0;
            }
            // Freed slots go straight to the oldest pending entities.
            drain();
        }

        private SculptDebrisEntity trackedEntity(UUID id) {
            WeakReference<SculptDebrisEntity> ref = tracked.get(id);
            return ref == null ? null : ref.get();
        }

        int requestWake(AABB bounds) {
            cleanup();
            int shedMarked = 0;
            for (Map.Entry<UUID, WeakReference<SculptDebrisEntity>> entry : tracked.entrySet()) {
                SculptDebrisEntity entity = entry.getValue().get();
                if (entity == null || !entity.canRequestVolumetricWake()) continue;
                if (entity.getBoundingBox().intersects(bounds)) {
                    // Counted only when the entity had no token; markPending below ignores moving
                    // keys.
                    if (!tokens.isMoving(entry.getKey())) shedMarked++;
                    tokens.markPending(entry.getKey());
                    entity.markVolumetricWakePending();
                }
            }
            drain();
            return shedMarked;
        }

        void release(UUID id) {
            tokens.release(id);
            drain();
        }

        void unregister(UUID id) {
            tracked.remove(id);
            tokens.remove(id);
            drain();
        }

        private void drain() {
            cleanup();
            // pollPending returns null once capacity is full or the queue is empty; otherwise it
            // has already given the polled key a token, which each branch below keeps or takes
            // back.
            for (UUID id; (id = tokens.pollPending()) != null; ) {
                WeakReference<SculptDebrisEntity> ref = tracked.get(id);
                SculptDebrisEntity entity = ref == null ? null : ref.get();
                if (entity == null || !entity.canQueueVolumetricWake()) {
                    tokens.rejectPolled(id);
                    continue;
                }
                // A successful wake keeps the token just granted by pollPending.
                if (entity.wakeVolumetricWithBudgetToken()) {
                    continue;
                }
                if (entity.isVolumetricWakePending()) {
                    tokens.deferPolled(id);
                    // Without the stop, a lone deferred entity could be polled again at once in
                    // this same loop.
                    break; // Keep FIFO order: stop rather than let later entries pass.
                }
                tokens.rejectPolled(id);
            }
        }

        /**
         * Runs at the start of most operations so that tokens held by collected, removed or
         * no-longer-volumetric entities are freed.
         */
        private void cleanup() {
            Iterator<Map.Entry<UUID, WeakReference<SculptDebrisEntity>>> it = tracked.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, WeakReference<SculptDebrisEntity>> entry = it.next();
                SculptDebrisEntity entity = entry.getValue().get();
                if (entity == null || entity.isRemoved() || !entity.isVolumetric()) {
                    it.remove();
                    tokens.remove(entry.getKey());
                }
            }
        }
    }
}
