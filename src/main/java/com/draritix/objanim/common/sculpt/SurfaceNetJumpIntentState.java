/*
 * Tracks one jump record per player on the server, bounding later upward moves by the launch
 * velocity and gravity captured when the jump begins. `recordIntent` creates a pending record
 * while the player stands on something. `beginServerJump` must follow within three ticks to
 * activate it, and it also clears older boosts in `SurfaceNetExternalImpulseState`.
 * `authorizeUpward` then spends the arc's rise budget and noise allowance for the matching
 * sequence. All map access is synchronized on `PROOFS`.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class SurfaceNetJumpIntentState {
    /**
     * A pending intent can be activated only if at most 3 ticks have passed since it was recorded.
     */
    private static final long PENDING_MAX_AGE_TICKS = 3L;
    private static final long ACTIVE_NETWORK_GRACE_TICKS = 8L;
    private static final double ARC_INTEGRATION_BUDGET_TOLERANCE = 0.012D;
    private static final double SEQUENTIAL_NOISE_BUDGET = 0.0015D;
    private static final Map<Player, JumpProof> PROOFS = new WeakHashMap<>();

    private static final class JumpProof {
        private final Level level;
        private final long ownerSequence;
        /**
         * Tick at which the intent was recorded; `beginServerJump` measures the pending age from
         * it.
         */
        private long intentTick;
        /**
         * `Long.MIN_VALUE` means the intent is still pending; `beginServerJump` sets the
         * activation tick.
         */
        private long activeTick = Long.MIN_VALUE;
        private long activeMaxAgeTicks;
        private long lastAuthorizedTick = Long.MIN_VALUE;
        private double capturedInitialUp;
        private double capturedGravity;
        private double lastAuthorizedUp = Double.NaN;
        private double remainingUpBudget;
        private double remainingSequentialNoise;

        private JumpProof(Level level, long intentTick, long ownerSequence) {
            this.level = level;
            this.intentTick = intentTick;
            this.ownerSequence = ownerSequence;
        }
    }

    private SurfaceNetJumpIntentState() {
    }

    /**
     * The player must be on the ground or colliding below. An arc that is still active and within
     * its window is not replaced. Any other existing record, whether pending, expired or from
     * another level, gives way to a new record with a fresh sequence.
     */
    public static void recordIntent(Player player) {
        if (player == null || player.level() == null || player.level().isClientSide
                || (!player.onGround() && !player.verticalCollisionBelow)) {
            return;
        }
        synchronized (PROOFS) {
            JumpProof existing = PROOFS.get(player);
            long tick = player.level().getGameTime();
            if (existing != null && existing.level == player.level()
                    && existing.activeTick != Long.MIN_VALUE
                    && tick - existing.activeTick <= existing.activeMaxAgeTicks) {
                return;
            }
            PROOFS.put(player, new JumpProof(
                    player.level(), tick, SurfaceNetImpulseSequence.next()));
        }
    }

    /**
     * A sequence mismatch leaves the record untouched, since the packet may belong to an external
     * boost instead. A record from another level, a pending or expired arc, or a packet outside
     * the envelope removes the record.
     */
    public static boolean authorizeUpward(Player player,
                                          double receivedUp,
                                          double integrationTolerance,
                                          long ownerSequence) {
        if (player == null || player.level() == null || !Double.isFinite(receivedUp)
                || receivedUp <= 1.0E-7D) {
            return false;
        }
        synchronized (PROOFS) {
            JumpProof proof = PROOFS.get(player);
            if (proof == null || proof.level != player.level()) {
                PROOFS.remove(player);
                return false;
            }
            if (proof.ownerSequence != ownerSequence) {
                return false;
            }
            long tick = player.level().getGameTime();
            if (proof.activeTick == Long.MIN_VALUE
                    || tick - proof.activeTick < 0L
                    || tick - proof.activeTick > proof.activeMaxAgeTicks) {
                PROOFS.remove(player);
                return false;
            }
            if (!SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                    receivedUp, proof.capturedInitialUp, proof.lastAuthorizedUp,
                    proof.remainingUpBudget, integrationTolerance, proof.capturedGravity,
                    proof.remainingSequentialNoise)) {
                PROOFS.remove(player);
                return false;
            }
            // The first accepted packet of an arc costs no noise allowance; each later one
            // subtracts its excess over the previous packet.
            if (Double.isFinite(proof.lastAuthorizedUp)) {
                proof.remainingSequentialNoise -= SurfaceNetSlopePolicy
                        .serverImpulseSequentialExcess(receivedUp,
                                proof.lastAuthorizedUp, proof.capturedGravity);
            }
            proof.lastAuthorizedTick = tick;
            proof.lastAuthorizedUp = receivedUp;
            proof.remainingUpBudget -= receivedUp;
            return true;
        }
    }

    /**
     * Scores a received upward value against the player's active arc without spending anything. A
     * pending record returns NONE but is kept. The record is removed only if it belongs to another
     * level or is an active arc past its window.
     */
    public static SurfaceNetImpulseCandidate peekCandidate(Player player,
                                                           double receivedUp,
                                                           double integrationTolerance) {
        if (player == null || player.level() == null || !Double.isFinite(receivedUp)
                || receivedUp <= 1.0E-7D) {
            return SurfaceNetImpulseCandidate.NONE;
        }
        synchronized (PROOFS) {
            JumpProof proof = PROOFS.get(player);
            long tick = player.level().getGameTime();
            if (proof == null || proof.level != player.level()
                    || proof.activeTick == Long.MIN_VALUE
                    || tick - proof.activeTick < 0L
                    || tick - proof.activeTick > proof.activeMaxAgeTicks) {
                if (proof != null && (proof.level != player.level()
                        || (proof.activeTick != Long.MIN_VALUE
                        && tick - proof.activeTick > proof.activeMaxAgeTicks))) {
                    PROOFS.remove(player);
                }
                return SurfaceNetImpulseCandidate.NONE;
            }
            if (!SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                    receivedUp, proof.capturedInitialUp, proof.lastAuthorizedUp,
                    proof.remainingUpBudget, integrationTolerance, proof.capturedGravity,
                    proof.remainingSequentialNoise)) {
                return SurfaceNetImpulseCandidate.NONE;
            }
            double expected = SurfaceNetSlopePolicy.serverImpulseExpectedUp(
                    proof.capturedInitialUp, proof.lastAuthorizedUp, proof.capturedGravity);
            return new SurfaceNetImpulseCandidate(
                    proof.ownerSequence, Math.abs(receivedUp - expected));
        }
    }

    /**
     * Activates the jump arc for an intent recorded within the last few ticks,
     * capturing the launch velocity and gravity that bound later upward moves.
     */
    public static void beginServerJump(Player player) {
        if (player == null || player.level() == null || player.level().isClientSide) {
            return;
        }
        long activatedSequence;
        synchronized (PROOFS) {
            JumpProof proof = PROOFS.get(player);
            if (proof == null || proof.level != player.level()) {
                PROOFS.remove(player);
                return;
            }
            long tick = player.level().getGameTime();
            // For example, an intent recorded at tick 200 can activate at tick 203, but at tick
            // 204 its age of 4 exceeds the limit and the record is dropped.
            long age = tick - proof.intentTick;
            if (age < 0L || age > PENDING_MAX_AGE_TICKS) {
                PROOFS.remove(player);
                return;
            }
            proof.activeTick = tick;
            proof.lastAuthorizedTick = Long.MIN_VALUE;
            // The velocity read here is taken as the launch speed, so this must run after the jump
            // velocity has been applied to the player.
            proof.capturedInitialUp = player.getDeltaMovement().y;
            proof.capturedGravity = player.getGravity();
            proof.activeMaxAgeTicks = SurfaceNetSlopePolicy.serverImpulsePositiveSteps(
                    proof.capturedInitialUp, proof.capturedGravity)
                    + ACTIVE_NETWORK_GRACE_TICKS;
            proof.lastAuthorizedUp = Double.NaN;
            proof.remainingUpBudget = SurfaceNetSlopePolicy
                    .serverJumpArcUpBudget(proof.capturedInitialUp, proof.capturedGravity)
                    + ARC_INTEGRATION_BUDGET_TOLERANCE;
            proof.remainingSequentialNoise = SEQUENTIAL_NOISE_BUDGET;
            activatedSequence = proof.ownerSequence;
        }
        // Boost records whose sequence is lower than this jump's sequence, meaning they were
        // created before this jump's intent, are cleared once the lock is released.
        if (player instanceof ServerPlayer serverPlayer) {
            SurfaceNetExternalImpulseState.clearIfOlderThan(
                    serverPlayer, activatedSequence);
        }
    }

    /**
     * Removes the record whether it is pending or active.
     */
    public static void clearArc(Player player) {
        if (player != null) {
            synchronized (PROOFS) {
                PROOFS.remove(player);
            }
        }
    }

    /**
     * Removes only an activated arc; a pending intent survives.
     */
    public static void clearActiveArc(Player player) {
        if (player == null) {
            return;
        }
        synchronized (PROOFS) {
            JumpProof proof = PROOFS.get(player);
            if (proof != null && proof.activeTick != Long.MIN_VALUE) {
                PROOFS.remove(player);
            }
        }
    }

    /**
     * Removes an activated arc whose sequence is below `ownerSequence`; a pending intent is kept.
     */
    public static void clearActiveArcIfOlderThan(Player player, long ownerSequence) {
        if (player == null) {
            return;
        }
        synchronized (PROOFS) {
            JumpProof proof = PROOFS.get(player);
            if (proof != null && proof.activeTick != Long.MIN_VALUE
                    && proof.ownerSequence < ownerSequence) {
                PROOFS.remove(player);
            }
        }
    }
}
