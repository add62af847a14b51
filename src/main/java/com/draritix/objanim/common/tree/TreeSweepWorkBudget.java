/*
 * Rations sweep work per server level through three independent FIFO credit gates: primary sweeps,
 * response sweeps and dense candidate pages. Callers size a request with the pose-credit helpers,
 * then reserve it through that level's gate. reserve validates the request and the entity, creates
 * the gate on first use, and admits by game time and entity UUID. One static lock serialises every
 * map and gate access, since CreditGate has no synchronisation of its own. Credits are never
 * handed back; they reset when a gate sees a new game tick.
 */
package com.draritix.objanim.common.tree;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Tick-local, FIFO reservation of tree sweep work per server level.
 *
 * <p>The game tick is used as lazy lease time. Primary and response sweeps share neither storage
 * nor capacity.
 */
final class TreeSweepWorkBudget {
    /**
     * Caps the owners queued in one gate; new owners beyond it are refused without being queued.
     */
    static final int MAX_WAITING = 256;
    /**
     * A queued owner whose last attempt is more than this many ticks old is dropped once it
     * reaches the head.
     */
    static final int LEASE_TICKS = 3;
    static final int MAX_PRIMARY_POSE_SEGMENT_CREDITS = 3072;
    static final int MAX_RESPONSE_POSE_SEGMENT_CREDITS = 3072;
    /**
     * The sum of both pose caps, 6144, is also the largest value exactPoseSegmentCredits returns
     * (192 × 16 × 2).
     */
    static final int MAX_POSE_SEGMENT_CREDITS =
            MAX_PRIMARY_POSE_SEGMENT_CREDITS + MAX_RESPONSE_POSE_SEGMENT_CREDITS;
    static final int MAX_PRIMARY_SEGMENT_CREDITS_PER_TICK = 8192;
    static final int MAX_RESPONSE_SEGMENT_CREDITS_PER_TICK = 2048;
    /**
     * The combined per-tick budget across both gates is 10240.
     */
    static final int MAX_SEGMENT_CREDITS_PER_TICK =
            MAX_PRIMARY_SEGMENT_CREDITS_PER_TICK + MAX_RESPONSE_SEGMENT_CREDITS_PER_TICK;
    static final int MAX_DENSE_CANDIDATE_VISITS_PER_BODY_TICK = 256;
    static final int MAX_EXACT_BVH_RAYS_PER_BODY_TICK = 3072;
    static final int MAX_MOVING_RIGID_CANDIDATES = TreeMovingBudget.MAX_ACTIVE;
    static final int MAX_MOVING_PEER_EXACT_BVH_RAYS_PER_BODY_TICK = 24576;
    static final int MAX_MOVING_PEER_HANDLE_VISITS_PER_BODY_TICK = 528;
    /**
     * Upper bound on the page count returned by denseCandidatePageCapacity.
     */
    static final int MAX_DENSE_CANDIDATES_PER_PAGE = 16;

    /**
     * Guards all three maps and the gates inside them; WeakHashMap is itself unsynchronised.
     */
    private static final Object LOCK = new Object();
    /**
     * Weak keys let a level's gate go once that level is no longer strongly reachable elsewhere.
     */
    private static final Map<ServerLevel, CreditGate<UUID>> PRIMARY_BY_LEVEL = new WeakHashMap<>();
    private static final Map<ServerLevel, CreditGate<UUID>> RESPONSE_BY_LEVEL = new WeakHashMap<>();
    private static final Map<ServerLevel, CreditGate<UUID>> DENSE_PAGE_BY_LEVEL =
            new WeakHashMap<>();

    private TreeSweepWorkBudget() {
    }

    /**
     * Requests the full per-pose primary maximum of 3072 credits.
     */
    static boolean tryReserve(FallingBlockClusterEntity entity) {
        return tryReservePrimary(entity, MAX_PRIMARY_POSE_SEGMENT_CREDITS);
    }

    static boolean tryReserve(FallingBlockClusterEntity entity, int segmentCredits) {
        return tryReservePrimary(entity, segmentCredits);
    }

    static boolean tryReservePrimary(
            FallingBlockClusterEntity entity,
            int segmentCredits) {
        return reserve(
                PRIMARY_BY_LEVEL,
                MAX_PRIMARY_SEGMENT_CREDITS_PER_TICK,
                MAX_PRIMARY_POSE_SEGMENT_CREDITS,
                entity,
                segmentCredits);
    }

    static boolean tryReserveResponse(
            FallingBlockClusterEntity entity,
            int segmentCredits) {
        return reserve(
                RESPONSE_BY_LEVEL,
                MAX_RESPONSE_SEGMENT_CREDITS_PER_TICK,
                MAX_RESPONSE_POSE_SEGMENT_CREDITS,
                entity,
                segmentCredits);
    }

    /**
     * A per-tick capacity of 8 with one credit per request admits at most eight dense pages per
     * level per tick.
     */
    static boolean tryReserveDensePage(FallingBlockClusterEntity entity) {
        return reserve(
                DENSE_PAGE_BY_LEVEL,
                8,
                1,
                entity,
                1);
    }

    /** Largest whole number of pose pages representable by the exact-ray credit. */
    static int denseCandidatePageCapacity(int remainingExactRays, int poseSegments) {
        // For example, 3072 remaining rays at 256 segments per pose gives 12 pages, while at 128
        // segments the quotient of 24 is clipped to 16. Segment counts above the primary pose cap
        // return 0.
        if (remainingExactRays <= 0
                || poseSegments <= 0
                || poseSegments > MAX_PRIMARY_POSE_SEGMENT_CREDITS) {
            return 0;
        }

        return Math.min(
                MAX_DENSE_CANDIDATES_PER_PAGE,
                remainingExactRays / poseSegments);
    }

    private static boolean reserve(
            Map<ServerLevel, CreditGate<UUID>> gates,
            int perTickMaximum,
            int perPoseMaximum,
            FallingBlockClusterEntity entity,
            int requestedCredits) {
        // Checked before the entity or the lock is touched, so a malformed request costs nothing.
        if (requestedCredits < 1 || requestedCredits > perPoseMaximum) {
            return false;
        }

        if (entity == null || entity.isRemoved() || entity.level().isClientSide()
                || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        // Gate creation and reservation share one lock, so two threads cannot build separate gates
        // for one level or interleave queue updates.
        synchronized (LOCK) {
            var gate = gates.computeIfAbsent(
                    level,
                    ignored -> new CreditGate<>(
                            perTickMaximum,
                            MAX_WAITING,
                            LEASE_TICKS));
            // Game time drives tick resets and lease ageing, and the UUID is the stable owner that
            // keeps its queue place across calls.
            return gate.tryReserve(
                    level.getGameTime(),
                    entity.getUUID(),
                    requestedCredits);
        }
    }

    /** Twice the primary pose credits, or 0 when the input is outside the accepted envelope. */
    static int exactPoseSegmentCredits(int bodySampleCount, int predictionSteps) {
        // An invalid input stays 0 instead of being doubled.
        int primary = primaryPoseSegmentCredits(
                bodySampleCount,
                predictionSteps);
        return primary == 0 ? 0 : primary * 2;
    }

    /** Samples times substeps, or 0 outside 1..192 samples and 1..16 substeps. */
    static int primaryPoseSegmentCredits(
            int bodySampleCount,
            int predictionSteps) {
        // For example, 24 samples over 8 steps cost 192 credits. The largest accepted input, 192 ×
        // 16, equals the 3072 primary pose cap, and the bounds keep the product far from int
        // overflow.
        if (bodySampleCount < 1
                || bodySampleCount > 192
                || predictionSteps < 1
                || predictionSteps
                        > 16) {
            return 0;
        }
        return bodySampleCount * predictionSteps;
    }

    /** Response poses are measured with the same envelope as primary poses. */
    static int responsePoseSegmentCredits(
            int bodySampleCount,
            int responseSubsteps) {
        return primaryPoseSegmentCredits(
                bodySampleCount,
                responseSubsteps);
    }

    /**
     * Fixed-capacity tick-local FIFO reservation gate. It is not thread-safe; callers must provide
     * their own external serialization.
     */
    static final class CreditGate<K> {
        private final int capacity;
        private final int maximumWaiting;
        private final int leaseTicks;
        /**
         * Holds owners waiting for admission in arrival order; only the head can be admitted.
         */
        private final ArrayDeque<Entry<K>> waiting = new ArrayDeque<>();
        /**
         * Maps each owner to its queued entry so a retry finds its existing place instead of
         * queuing twice; kept in step with waiting.
         */
        private final Map<K, Entry<K>> membership = new HashMap<>();
        /**
         * Records the credits granted to each owner in the current tick and is cleared by
         * beginTick.
         */
        private final Map<K, Integer> admittedThisTick = new HashMap<>();
        /**
         * Stays false until the first call, so the first tick seen is recorded without a reset.
         */
        private boolean observedTick;
        private long currentTick;
        /**
         * Counts credits granted this tick; only a tick change lowers it.
         */
        private int consumedCredits;

        CreditGate(int capacity, int maximumWaiting, int leaseTicks) {
            if (capacity <= 0) {
                throw new IllegalArgumentException("capacity");
            }
            if (maximumWaiting <= 0) {
                throw new IllegalArgumentException("maximumWaiting");
            }
            if (leaseTicks <= 0) {
                throw new IllegalArgumentException("leaseTicks");
            }
            this.capacity = capacity;
            this.maximumWaiting = maximumWaiting;
            this.leaseTicks = leaseTicks;
        }

        /**
         * Offers one reservation. A refused owner keeps its place in the FIFO queue while it keeps
         * retrying within the lease.
         */
        boolean tryReserve(long gameTick, K stableOwner, int requestedCredits) {
            if (stableOwner == null || requestedCredits <= 0 || requestedCredits > capacity) {
                return false;
            }

            // Must run before the duplicate check so that grants from an earlier tick are
            // forgotten.
            beginTick(gameTick);
            var admitted = admittedThisTick.get(stableOwner);
            if (admitted != null) {
                // Duplicate query callbacks within the game tick must not exhaust the envelope.
                return requestedCredits <= admitted;
            }
            // Runs before the caller's own entry is looked up, so a caller that is itself a stale
            // head is dropped and re-queued at the tail, losing its place.
            expireStaleHeads(gameTick);

            var entry = membership.get(stableOwner);
            if (entry == null) {
                // A full queue refuses newcomers outright; they hold no place and must offer
                // again.
                if (waiting.size() >= maximumWaiting) {
                    return false;
                }
                entry = new Entry<>(stableOwner, gameTick);
                membership.put(stableOwner, entry);
                waiting.addLast(entry);
            } else {
                // A later offer is the lazy heartbeat. Silent callers disappear automatically.
                entry.lastAttemptTick = gameTick;
            }

            // Admission is strictly first in, first out: a non-head owner waits even while credits
            // remain, and a head asking for more than is left blocks everyone behind it until a
            // later tick. For example, capacity 8192 with 6000 consumed leaves 2192, so a head
            // asking 3072 is refused.
            if (waiting.peekFirst() != entry
                    || requestedCredits > capacity - consumedCredits) {
                return false;
            }

            // Admission removes the owner from both queue and membership and records the grant, so
            // repeat calls this tick succeed without spending new credit.
            waiting.removeFirst();
            membership.remove(entry.owner);
            consumedCredits += requestedCredits;
            admittedThisTick.put(stableOwner, requestedCredits);
            return true;
        }

        /**
         * Resets per-tick accounting whenever the tick changes; the queue survives forward
         * changes, so waiting owners keep their places.
         */
        private void beginTick(long gameTick) {
            if (!observedTick) {
                observedTick = true;
                currentTick = gameTick;
                return;
            }
            if (gameTick == currentTick) {
                return;
            }

            // A tick earlier than the last one seen would make lease ages meaningless, so the
            // whole queue is discarded.
            if (gameTick < currentTick) {
                waiting.clear();
                membership.clear();
            }
            currentTick = gameTick;
            consumedCredits = 0;
            admittedThisTick.clear();
        }

        /**
         * Only the head is examined; stale entries further back stay until they reach the front.
         */
        private void expireStaleHeads(long gameTick) {
            while (!waiting.isEmpty()) {
                var head = waiting.peekFirst();
                // With a lease of 3, an owner last seen at tick 10 is kept at tick 13 (age 3) and
                // dropped at tick 14 (age 4). age is negative only when the subtraction overflows,
                // which also counts as stale.
                long age = gameTick - head.lastAttemptTick;
                boolean stale = gameTick > head.lastAttemptTick
                        && (age < 0L || age > leaseTicks);
                if (!stale) {
                    return;
                }
                waiting.removeFirst();
                membership.remove(head.owner);
            }
        }

        /**
         * Reports credits granted in the current tick.
         */
        int consumedCredits() {
            return consumedCredits;
        }

        int waitingCount() {
            return waiting.size();
        }

        /**
         * Queue node whose lastAttemptTick is rewritten on each retry and decides expiry.
         */
        private static final class Entry<K> {
            final K owner;
            long lastAttemptTick;

            Entry(K owner, long lastAttemptTick) {
                this.owner = owner;
                this.lastAttemptTick = lastAttemptTick;
            }
        }
    }
}
