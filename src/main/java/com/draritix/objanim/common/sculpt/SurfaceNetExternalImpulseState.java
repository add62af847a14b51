/*
 * Tracks short-lived server-side records of upward velocity boosts a player receives, so that
 * later upward moves can be checked against each boost's launch speed and gravity. A boost
 * recorded through `record` starts armed. Its first accepted upward packet in `consume` makes it
 * active, and each accepted packet spends part of its rise budget and its noise allowance. Each
 * player keeps a current record plus at most one earlier one, so that packets still belonging to
 * the older boost can be matched. All map access is synchronized on `PROOFS`. Authorizing a boost
 * also clears active jump arcs in `SurfaceNetJumpIntentState` whose sequence is older.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class SurfaceNetExternalImpulseState {
    /**
     * An armed record that has not been used expires once more than 16 ticks have passed since it
     * was created.
     */
    private static final long ARMED_MAX_AGE_TICKS = 16L;
    /**
     * Extra ticks an active record stays valid beyond the rising steps predicted from its captured
     * velocity and gravity.
     */
    private static final long ACTIVE_NETWORK_GRACE_TICKS = 8L;
    private static final double ARC_BUDGET_TOLERANCE = 0.012D;
    /**
     * Starting allowance for deviation between consecutive packets; each authorization after the
     * first subtracts its excess from it.
     */
    private static final double SEQUENTIAL_NOISE_BUDGET = 0.0015D;
    /**
     * Serves both as the lowest upward velocity that gets recorded and as the smallest rise that
     * `recordIfPositiveIncrease` treats as a new boost.
     */
    private static final double MINIMUM_RECORDED_INCREASE = 0.003D;
    /**
     * Weak keys let an entry disappear once its player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, ImpulseProof> PROOFS = new WeakHashMap<>();

    private static final class ImpulseProof {
        private final Level level;
        private final long ownerSequence;
        private final long createdTick;
        private final double capturedInitialUp;
        private final double capturedGravity;
        private final long activeMaxAgeTicks;
        /**
         * `Long.MIN_VALUE` marks an armed record; `consume` sets the tick of the first accepted
         * packet, and from then on expiry is measured from that tick.
         */
        private long activatedTick = Long.MIN_VALUE;
        private double remainingUpBudget;
        private double remainingSequentialNoise = SEQUENTIAL_NOISE_BUDGET;
        /**
         * Stays NaN until the first accepted packet, which is how `consume` tells the first packet
         * apart from later ones.
         */
        private double lastAuthorizedUp = Double.NaN;
        /**
         * Link to the record this one replaced; `record` clears the link's own `previous`, so a
         * chain never holds more than two records.
         */
        private ImpulseProof previous;

        private ImpulseProof(Level level, long createdTick, long ownerSequence,
                double capturedInitialUp, double capturedGravity, ImpulseProof previous) {
            this.level = level;
            this.createdTick = createdTick;
            this.ownerSequence = ownerSequence;
            this.capturedInitialUp = capturedInitialUp;
            this.capturedGravity = capturedGravity;
            // Active lifetime is the predicted number of rising steps plus the network grace.
            this.activeMaxAgeTicks = SurfaceNetSlopePolicy
                    .serverImpulsePositiveSteps(capturedInitialUp, capturedGravity) + ACTIVE_NETWORK_GRACE_TICKS;
            // Total upward distance all accepted packets together may spend, plus a fixed
            // tolerance.
            this.remainingUpBudget = SurfaceNetSlopePolicy
                    .serverJumpArcUpBudget(capturedInitialUp, capturedGravity) + ARC_BUDGET_TOLERANCE;
            this.previous = previous;
        }

        private boolean active() {
            return activatedTick != Long.MIN_VALUE;
        }
    }

    private SurfaceNetExternalImpulseState() {
    }

    /**
     * Records a boost only if the velocity after the boost is above 0.003 and at least 0.003
     * higher than `beforeY`; for example, 0.1 to 0.103 records, while 0.1 to 0.102 does not, and
     * the 1e-9 slack absorbs rounding at the boundary.
     */
    public static void recordIfPositiveIncrease(ServerPlayer player, double beforeY) {
        if (player == null || !Double.isFinite(beforeY)) {
            return;
        }
        double afterY = player.getDeltaMovement().y;
        if (Double.isFinite(afterY) && afterY > MINIMUM_RECORDED_INCREASE
                && afterY >= beforeY + MINIMUM_RECORDED_INCREASE - 1.0E-9D) {
            record(player);
        }
    }

    public static void record(ServerPlayer player) {
        // Only the server keeps records; a client-side level is ignored.
        if (player == null || player.level().isClientSide) {
            return;
        }
        double velocityUp = player.getDeltaMovement().y;
        double gravity = player.getGravity();
        if (!Double.isFinite(velocityUp) || !Double.isFinite(gravity)
                || velocityUp <= MINIMUM_RECORDED_INCREASE) {
            return;
        }
        synchronized (PROOFS) {
            long tick = player.level().getGameTime();
            ImpulseProof previous = PROOFS.get(player);
            // A stored record from another level, or one that has expired, is skipped in favour of
            // the first still-valid older record, if there is one.
            if (previous != null && (previous.level != player.level()
                    || expired(previous, tick))) {
                previous = firstValidPrevious(previous.previous, player.level(), tick);
            }
            // The kept older record loses its own link, so that `record` keeps the chain at two
            // records or fewer.
            if (previous != null) {
                previous.previous = null;
            }
            PROOFS.put(player, new ImpulseProof(player.level(), tick,
                    SurfaceNetImpulseSequence.next(), velocityUp, gravity, previous));
        }
    }

    /**
     * Scores `receivedUp` against the current record and its predecessor without consuming
     * anything. It returns the candidate with the smaller prediction error, and on a tie the lower
     * sequence. Expired records at the head of the chain are dropped along the way.
     */
    public static SurfaceNetImpulseCandidate peekCandidate(ServerPlayer player,
            double receivedUp,
            double integrationTolerance) {
        if (player == null || !Double.isFinite(receivedUp) || receivedUp <= 1.0E-7D) {
            return SurfaceNetImpulseCandidate.NONE;
        }
        synchronized (PROOFS) {
            ImpulseProof current = currentOrPromote(player);
            if (current == null) {
                return SurfaceNetImpulseCandidate.NONE;
            }
            long tick = player.level().getGameTime();
            SurfaceNetImpulseCandidate best = candidate(current, receivedUp, integrationTolerance, tick);
            SurfaceNetImpulseCandidate previous = candidate(current.previous, receivedUp, integrationTolerance, tick);
            return previous.isBetterThan(best) ? previous : best;
        }
    }

    /**
     * Consumes budget from whichever of the two records carries `ownerSequence`, normally the
     * sequence returned by `peekCandidate`. It returns false if no record matches or the matching
     * record has expired.
     */
    public static boolean authorizeUpward(ServerPlayer player,
            double receivedUp,
            double integrationTolerance,
            long ownerSequence) {
        if (player == null || !Double.isFinite(receivedUp) || receivedUp <= 1.0E-7D) {
            return false;
        }
        boolean authorized = false;
        long authorizedSequence = Long.MIN_VALUE;
        synchronized (PROOFS) {
            ImpulseProof current = currentOrPromote(player);
            long tick = player.level().getGameTime();
            if (current == null) {
                return false;
            }
            ImpulseProof previous = current.previous;
            ImpulseProof selected = current.ownerSequence == ownerSequence ? current
                    : previous != null && previous.ownerSequence == ownerSequence ? previous : null;
            if (selected == null || selected.level != player.level() || expired(selected, tick)) {
                return false;
            }
            // A rejected packet discards everything when it targeted the current record, but only
            // the older record when it targeted that one.
            if (!consume(selected, receivedUp, integrationTolerance, tick)) {
                if (selected == current) {
                    PROOFS.remove(player);
                } else {
                    current.previous = null;
                }
                return false;
            }
            // Once the current record accepts a packet, the older record is dropped, so later
            // packets can no longer fall back to it.
            if (selected == current) {
                current.previous = null;
            }
            authorized = true;
            authorizedSequence = selected.ownerSequence;
        }
        // Runs after this class's lock is released, so this path never holds both classes' locks
        // at once.
        if (authorized) {
            SurfaceNetJumpIntentState.clearActiveArcIfOlderThan(player, authorizedSequence);
        }
        return authorized;
    }

    /**
     * Returns NONE for a missing or expired record or a packet outside its envelope; otherwise the
     * error is the distance from the expected upward value.
     */
    private static SurfaceNetImpulseCandidate candidate(ImpulseProof proof,
            double receivedUp,
            double integrationTolerance,
            long tick) {
        if (proof != null && !expired(proof, tick)
                && SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                receivedUp, proof.capturedInitialUp, proof.lastAuthorizedUp,
                proof.remainingUpBudget, integrationTolerance, proof.capturedGravity,
                proof.remainingSequentialNoise)) {
            double expected = SurfaceNetSlopePolicy.serverImpulseExpectedUp(
                    proof.capturedInitialUp, proof.lastAuthorizedUp, proof.capturedGravity);
            return new SurfaceNetImpulseCandidate(
                    proof.ownerSequence, Math.abs(receivedUp - expected));
        }
        return SurfaceNetImpulseCandidate.NONE;
    }

    public static void clear(ServerPlayer player) {
        if (player != null) {
            synchronized (PROOFS) {
                PROOFS.remove(player);
            }
        }
    }

    /**
     * Removes the player's whole chain, including any older record, when the surviving current
     * record's sequence is below `ownerSequence`.
     */
    public static void clearIfOlderThan(ServerPlayer player, long ownerSequence) {
        if (player == null) {
            return;
        }
        synchronized (PROOFS) {
            ImpulseProof current = currentOrPromote(player);
            if (current != null && current.ownerSequence < ownerSequence) {
                PROOFS.remove(player);
            }
        }
    }

    /**
     * After a move that is not upward, an active current record ends the chain. An armed current
     * record is kept, and only an older record that is active or expired is detached.
     */
    public static void finishOnNonPositiveMove(ServerPlayer player) {
        if (player == null) {
            return;
        }
        synchronized (PROOFS) {
            ImpulseProof proof = currentOrPromote(player);
            if (proof == null) {
                return;
            }
            long tick = player.level().getGameTime();
            if (proof.active()) {
                PROOFS.remove(player);
            } else {
                ImpulseProof previous = proof.previous;
                if (previous != null && (previous.active() || expired(previous, tick))) {
                    proof.previous = null;
                }
            }
        }
    }

    /**
     * Checks the packet against the record's envelope, then spends it. The first accepted packet
     * activates the record; later packets also reduce the noise allowance by their excess over the
     * previous packet. Every accepted packet subtracts `receivedUp` from the rise budget.
     */
    private static boolean consume(ImpulseProof proof,
            double receivedUp,
            double integrationTolerance,
            long tick) {
        if (!SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(receivedUp,
                proof.capturedInitialUp, proof.lastAuthorizedUp, proof.remainingUpBudget,
                integrationTolerance, proof.capturedGravity, proof.remainingSequentialNoise)) {
            return false;
        }
        if (Double.isFinite(proof.lastAuthorizedUp)) {
            proof.remainingSequentialNoise -= SurfaceNetSlopePolicy.serverImpulseSequentialExcess(
                    receivedUp, proof.lastAuthorizedUp, proof.capturedGravity);
        } else {
            proof.activatedTick = tick;
        }
        proof.lastAuthorizedUp = receivedUp;
        proof.remainingUpBudget -= receivedUp;
        return true;
    }

    private static boolean expired(ImpulseProof proof, long tick) {
        // Age is counted from activation when active and from creation when armed; for example, an
        // armed record created at tick 100 is still valid at tick 116 but expired at tick 117.
        long origin = proof.active() ? proof.activatedTick : proof.createdTick;
        long maximumAge = proof.active() ? proof.activeMaxAgeTicks : ARMED_MAX_AGE_TICKS;
        long age = tick - origin;
        // A negative age, where the current tick is earlier than the origin, also counts as
        // expired.
        return age < 0L || age > maximumAge;
    }

    /**
     * Walks from the stored record back through older ones until it finds one in the player's
     * current level that has not expired. It then stores that record as current, or removes the
     * entry if none is left.
     */
    private static ImpulseProof currentOrPromote(ServerPlayer player) {
        long tick = player.level().getGameTime();
        ImpulseProof current = PROOFS.get(player);
        while (current != null && (current.level != player.level() || expired(current, tick))) {
            current = current.previous;
        }
        if (current == null) {
            PROOFS.remove(player);
        } else {
            PROOFS.put(player, current);
        }
        return current;
    }

    /**
     * Performs the same walk as `currentOrPromote`, but against a given level and without writing
     * to the map.
     */
    private static ImpulseProof firstValidPrevious(ImpulseProof proof, Level level, long tick) {
        ImpulseProof cursor = proof;
        while (cursor != null && (cursor.level != level || expired(cursor, tick))) {
            cursor = cursor.previous;
        }
        return cursor;
    }
}
