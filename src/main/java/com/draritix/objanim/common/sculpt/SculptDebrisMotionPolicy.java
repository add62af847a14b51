/*
 * Decides how sculpt debris bodies move when the fallback path is needed. It chooses which
 * preparation outcomes and start-pose probe results send a body to the fallback, pushes a
 * penetrating start pose out, classifies the support under a target pose, and integrates and
 * checks one tick of fallback motion. Callers supply probes, contact results and a
 * TranslationClipper. The clipper writes into a reusable ClipResult, which stepLoadedFallback
 * resets before each call and then checks axis by axis. In depenetrateStart and
 * stepLoadedFallback, a probe or clipper exception or a non-finite value ends in null, so a failed
 * attempt differs from an unchanged or sleeping body.
 */
package com.draritix.objanim.common.sculpt;

/** Shared admission, exact-support and collision-budget rules for sculpt debris. */
final class SculptDebrisMotionPolicy {
    /**
     * legacyExpired compares with >=, so a body aged exactly 200 ticks is already expired.
     */
    static final int LEGACY_MAX_AGE_TICKS = 200;
    static final int MAX_UNRESOLVED_ACTIVE_TICKS = 4;
    static final int UNRESOLVED_WAKE_BACKOFF_TICKS = 20;
    static final int MAX_FALLBACK_COLLISION_SHAPES = 4096;
    static final int MAX_FALLBACK_SUPPORT_COLLISION_SHAPES = 4096;
    /**
     * With the 0.0625 step cap, 12 steps reach exactly the 0.75 distance cap; depenetrateStart
     * probes up to 13 times because the last probe can only confirm a clear pose.
     */
    static final int MAX_START_DEPENETRATION_STEPS = 12;
    static final double MAX_START_DEPENETRATION_DISTANCE = 0.75;
    static final double MAX_START_DEPENETRATION_STEP = 0.0625;
    /**
     * Tolerance for treating a length, a distance or a clipped component as zero.
     */
    private static final double MOTION_EPSILON = 1.0e-9;
    /** Small seam left between accepted translation and the clipped contact. */
    private static final double FALLBACK_CONTACT_CLEARANCE = 0.0001;

    private SculptDebrisMotionPolicy() {
    }

    enum Preparation { READY, UNLOADED, COMPLEX }

    /**
     * Only COMPLEX preparation permits the loaded fallback; READY and UNLOADED both return false.
     */
    static boolean mayUseLoadedFallback(Preparation preparation) {
        return preparation == Preparation.COMPLEX;
    }

    /**
     * A start pose that is blocked or could not be decided needs the fallback; any other status,
     * including null, does not.
     */
    static boolean startPoseNeedsFallback(SculptDebrisContinuousSweep.PoseStatus status) {
        return status == SculptDebrisContinuousSweep.PoseStatus.HIT
                || status == SculptDebrisContinuousSweep.PoseStatus.UNRESOLVED;
    }

    /** Whether a legacy body has reached its maximum age. */
    static boolean legacyExpired(int ageTicks) {
        return ageTicks >= LEGACY_MAX_AGE_TICKS;
    }

    /**
     * Pushes a penetrating start pose out along the reported collision normal in bounded steps.
     * Returns null when the pose cannot be cleared.
     */
    static SculptDebrisRigidMotion.State depenetrateStart(SculptDebrisRigidMotion.State state,
                                                          SculptDebrisRigidMotion.Body body,
                                                          SculptDebrisContinuousSweep.PoseProbe probe) {
        // A sleeping body is not pushed out; it returns null like the missing-input cases.
        if (state == null || body == null || probe == null || state.sleeping) return null;
        // The push direction comes from the probe itself, so a probe that cannot report a normal
        // makes depenetration impossible.
        if (!(probe instanceof SculptDebrisContinuousSweep.CollisionNormalProvider normals)) return null;
        double x = state.x;
        double y = state.y;
        double z = state.z;
        double moved = 0.0D;
        // Each iteration probes the current pose and, while it is still HIT, pushes once; still
        // being blocked at i == 12 gives up, so at most 12 pushes are made.
        for (int i = 0; i <= MAX_START_DEPENETRATION_STEPS; i++) {
            SculptDebrisContinuousSweep.PoseStatus status;
            try {
                status = probe.probe(x, y, z, state.angleX, state.angleY, state.angleZ, body);
            } catch (RuntimeException ignored) {
                return null;
            }
            if (status == SculptDebrisContinuousSweep.PoseStatus.CLEAR) {
                // A pose clear on the very first probe returns the same state instance, not a new
                // one.
                if (moved <= MOTION_EPSILON) return state;
                // The cleared coordinates are passed as both current and previous position, which
                // leaves no position-difference velocity; spin is damped once and stable ticks
                // restart at zero.
                return new SculptDebrisRigidMotion.State(x, y, z, x, y, z,
                        state.angleX, state.angleY, state.angleZ,
                        state.angularX * SculptDebrisRigidMotion.ANGULAR_DAMPING,
                        state.angularY * SculptDebrisRigidMotion.ANGULAR_DAMPING,
                        state.angularZ * SculptDebrisRigidMotion.ANGULAR_DAMPING, 0, false);
            }
            // UNRESOLVED or any other non-HIT status stops at once, as does a HIT without a usable
            // normal.
            if (status != SculptDebrisContinuousSweep.PoseStatus.HIT
                    || i == MAX_START_DEPENETRATION_STEPS || !normals.hasCollisionNormal()) {
                return null;
            }
            double nx = normals.collisionNormalX();
            double ny = normals.collisionNormalY();
            double nz = normals.collisionNormalZ();
            double depth = normals.collisionPenetrationDepth();
            // The normal is normalized here, so the probe may report it at any nonzero length.
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (!finite(length) || length < MOTION_EPSILON || !finite(depth) || depth < 0.0D) return null;
            // Each push covers the penetration plus the contact clearance, capped per step and by
            // the distance left. For example, depth 0.03 moves 0.0301 and depth 0.2 moves 0.0625;
            // after 11 full steps only 0.0625 of the 0.75 budget remains.
            double allowed = Math.min(MAX_START_DEPENETRATION_DISTANCE - moved,
                    Math.min(MAX_START_DEPENETRATION_STEP, depth + FALLBACK_CONTACT_CLEARANCE));
            // An exhausted distance budget ends the attempt.
            if (allowed <= MOTION_EPSILON) return null;
            x += nx / length * allowed;
            y += ny / length * allowed;
            z += nz / length * allowed;
            moved += allowed;
        }
        return null;
    }

    /** Exact support classification of a target pose. */
    enum ExactSupport {
        SUPPORTED,
        UNSUPPORTED,
        UNRESOLVED
    }

    /**
     * Supported only when the target pose is clear and the downward contact hit a
     * sufficiently upward-facing surface.
     */
    static ExactSupport classifyExactSupport(SculptDebrisContinuousSweep.PoseStatus targetPose,
                                             SculptDebrisRigidMotion.Contact downwardContact) {
        // A blocked target pose counts as definitely unsupported, not unknown.
        if (targetPose == SculptDebrisContinuousSweep.PoseStatus.HIT) {
            return ExactSupport.UNSUPPORTED;
        }
        // Any non-CLEAR status other than HIT, a missing downward contact, or a contact the sweep
        // could not decide leaves support unknown.
        if (targetPose != SculptDebrisContinuousSweep.PoseStatus.CLEAR
                || downwardContact == null || downwardContact.unresolved()) {
            return ExactSupport.UNRESOLVED;
        }
        // A contact with normalY 1.0, such as a flat floor, supports the body; normalY 0.0, like a
        // wall, or a miss, does not.
        return downwardContact.hit() && downwardContact.normalY() > 0.45D
                ? ExactSupport.SUPPORTED : ExactSupport.UNSUPPORTED;
    }

    /**
     * Collapses the three-way classification so that UNSUPPORTED and UNRESOLVED both read as
     * false.
     */
    static boolean exactSupport(SculptDebrisContinuousSweep.PoseStatus targetPose,
                                SculptDebrisRigidMotion.Contact downwardContact) {
        return classifyExactSupport(targetPose, downwardContact) == ExactSupport.SUPPORTED;
    }

    /**
     * Stores the clipped move unless support is unknown, or an unsupported body asked to move
     * but was clipped to almost nothing; those cases are left unresolved.
     */
    static void resolveWithExactSupport(double requestedX, double requestedY, double requestedZ,
                                        double clippedX, double clippedY, double clippedZ,
                                        ExactSupport support, ClipResult output) {
        // With no output there is nowhere to write, so nothing happens.
        if (output == null) return;
        // Squared lengths are compared with 0.00012, which corresponds to a length of roughly
        // 0.011.
        double requestedSq = requestedX * requestedX + requestedY * requestedY + requestedZ * requestedZ;
        double clippedSq = clippedX * clippedX + clippedY * clippedY + clippedZ * clippedZ;
        // Resolution is withheld when support is null, or when a non-supported body asked for more
        // than the threshold and was clipped to at most it. For example, an unsupported request of
        // (0, -0.08, 0) clipped to (0, -0.005, 0) has squared lengths 0.0064 and 0.000025 and is
        // left unresolved, while a supported body keeps any clip.
        if (support != null
                && (support == ExactSupport.SUPPORTED || !(requestedSq > 0.00012D) || !(clippedSq <= 0.00012D))) {
            // Only SUPPORTED marks the result supported; UNSUPPORTED or UNRESOLVED support that
            // passes the gate stores the clip with supported false.
            output.resolve(clippedX, clippedY, clippedZ, support == ExactSupport.SUPPORTED);
            return;
        }
        output.unresolved();
    }

    /** Mutable result reused by the translation clipper. */
    static final class ClipResult {
        double x;
        double y;
        double z;
        /**
         * Carries the exact support decision into the sleep counter of stepLoadedFallback.
         */
        boolean supported;
        /**
         * Set only by resolve; stepLoadedFallback rejects the clip while it is false.
         */
        boolean resolved;

        /**
         * Stores the approved per-axis displacement, not a position.
         */
        void resolve(double approvedX, double approvedY, double approvedZ, boolean exactSupport) {
            x = approvedX;
            y = approvedY;
            z = approvedZ;
            supported = exactSupport;
            resolved = true;
        }

        /**
         * Returns to the state stepLoadedFallback expects before each clipper call: zero move, not
         * supported, not resolved.
         */
        void unresolved() {
            x = y = z = 0.0D;
            supported = resolved = false;
        }
    }

    /** Clips a requested translation of the body at the given pose and writes the outcome to the output. */
    @FunctionalInterface
    interface TranslationClipper {
        /**
         * Receives the current pose and the already capped displacement and reports through
         * output; stepLoadedFallback accepts only components that keep the request's sign and do
         * not exceed it.
         */
        void clip(double x, double y, double z, double angleX, double angleY, double angleZ,
                  SculptDebrisRigidMotion.Body body, double dx, double dy, double dz, ClipResult output);
    }

    /**
     * Advances one local fallback body. Returns the state unchanged for missing inputs or a sleeping body,
     * and null for a non-finite move, a clipper failure or an unresolved or invalid clip.
     * {@code output} is reusable scratch storage.
     */
    static SculptDebrisRigidMotion.State stepLoadedFallback(SculptDebrisRigidMotion.State state,
                                                            SculptDebrisRigidMotion.Body body,
                                                            TranslationClipper clipper,
                                                            ClipResult output) {
        // Missing collaborators or a sleeping body return the input state itself, which is
        // distinct from the null failure result.
        if (state == null || body == null || clipper == null || output == null || state.sleeping) return state;

        // Velocity is the current position minus the previous one, damped, with gravity subtracted
        // from the vertical part before clipping.
        double proposedDx = (state.x - state.previousX) * SculptDebrisRigidMotion.LINEAR_DAMPING;
        double proposedDy = (state.y - state.previousY) * SculptDebrisRigidMotion.LINEAR_DAMPING - SculptDebrisRigidMotion.GRAVITY;
        double proposedDz = (state.z - state.previousZ) * SculptDebrisRigidMotion.LINEAR_DAMPING;
        double proposalDistance = Math.sqrt(proposedDx * proposedDx
                + proposedDy * proposedDy + proposedDz * proposedDz);
        // A NaN or infinite component makes the length non-finite, so one check covers all three
        // axes.
        if (!finite(proposalDistance)) return null;
        // An over-long proposal is scaled uniformly, so its direction is kept and only its length
        // drops to MAX_STEP_DISTANCE.
        if (proposalDistance > SculptDebrisRigidMotion.MAX_STEP_DISTANCE) {
            double scale = SculptDebrisRigidMotion.MAX_STEP_DISTANCE / proposalDistance;
            proposedDx *= scale;
            proposedDy *= scale;
            proposedDz *= scale;
        }

        // Reset first, so a clipper that returns without writing leaves resolved false and the
        // step fails.
        output.unresolved();
        try {
            clipper.clip(state.x, state.y, state.z, state.angleX, state.angleY, state.angleZ,
                    body, proposedDx, proposedDy, proposedDz, output);
        } catch (RuntimeException ignored) {
            // A clipper exception fails the step instead of propagating.
            return null;
        }
        // Every axis must keep the requested sign and stay within the request, up to the
        // tolerance; a clip that reverses or lengthens motion on any axis fails the whole step.
        if (!output.resolved || !validClippedComponent(proposedDx, output.x)
                || !validClippedComponent(proposedDy, output.y)
                || !validClippedComponent(proposedDz, output.z)) {
            return null;
        }

        // Trims tolerance-sized overshoot so that the target never passes the request or crosses
        // zero on any axis.
        double acceptedDx = clampToRequest(proposedDx, output.x);
        double acceptedDy = clampToRequest(proposedDy, output.y);
        double acceptedDz = clampToRequest(proposedDz, output.z);
        double targetX = state.x + acceptedDx;
        double targetY = state.y + acceptedDy;
        double targetZ = state.z + acceptedDz;
        // Spin is clamped per axis before damping; the stored angles are carried over unchanged,
        // so this step never rotates the body.
        double angularX = clamp(state.angularX, -SculptDebrisRigidMotion.MAX_ANGULAR_STEP,
                SculptDebrisRigidMotion.MAX_ANGULAR_STEP) * SculptDebrisRigidMotion.ANGULAR_DAMPING;
        double angularY = clamp(state.angularY, -SculptDebrisRigidMotion.MAX_ANGULAR_STEP,
                SculptDebrisRigidMotion.MAX_ANGULAR_STEP) * SculptDebrisRigidMotion.ANGULAR_DAMPING;
        double angularZ = clamp(state.angularZ, -SculptDebrisRigidMotion.MAX_ANGULAR_STEP,
                SculptDebrisRigidMotion.MAX_ANGULAR_STEP) * SculptDebrisRigidMotion.ANGULAR_DAMPING;
        double speedSq = acceptedDx * acceptedDx + acceptedDy * acceptedDy + acceptedDz * acceptedDz;
        double angularSq = angularX * angularX + angularY * angularY + angularZ * angularZ;
        // Stable ticks accumulate only while the clip reported exact support and both linear and
        // angular speed are under their sleep thresholds; any other tick resets the count to zero.
        int stableTicks = output.supported && speedSq <= SculptDebrisRigidMotion.SLEEP_SPEED_SQR
                && angularSq <= SculptDebrisRigidMotion.SLEEP_ANGULAR_SPEED_SQR
                ? state.stableTicks + 1 : 0;
        boolean sleeping = stableTicks >= SculptDebrisRigidMotion.SLEEP_TICKS;
        // On falling asleep the body still lands at this tick's target, but with zero recorded
        // velocity and spin, and the counter is pinned at SLEEP_TICKS.
        if (sleeping) {
            acceptedDx = acceptedDy = acceptedDz = 0.0D;
            angularX = angularY = angularZ = 0.0D;
            stableTicks = SculptDebrisRigidMotion.SLEEP_TICKS;
        }
        // The previous position is the target minus the accepted move, so the next tick's implied
        // velocity is exactly the move accepted now, or zero once asleep.
        return new SculptDebrisRigidMotion.State(targetX, targetY, targetZ,
                targetX - acceptedDx, targetY - acceptedDy, targetZ - acceptedDz,
                state.angleX, state.angleY, state.angleZ,
                angularX, angularY, angularZ, stableTicks, sleeping);
    }

    /**
     * A request of 0.05 allows clipped values from -1e-9 to 0.05 + 1e-9, so -0.01 or 0.06 fails; a
     * near-zero request requires a near-zero clip.
     */
    private static boolean validClippedComponent(double requested, double clipped) {
        if (!finite(requested) || !finite(clipped)) return false;
        if (requested > MOTION_EPSILON) return clipped >= -MOTION_EPSILON && clipped <= requested + MOTION_EPSILON;
        if (requested < -MOTION_EPSILON) return clipped <= MOTION_EPSILON && clipped >= requested - MOTION_EPSILON;
        return Math.abs(clipped) <= MOTION_EPSILON;
    }

    /**
     * A request of 0.05 with clipped 0.0500000005 gives 0.05, and clipped -5e-10 gives 0; a zero
     * request always gives 0.
     */
    private static double clampToRequest(double requested, double clipped) {
        if (requested > 0.0D) return Math.max(0.0D, Math.min(requested, clipped));
        if (requested < 0.0D) return Math.min(0.0D, Math.max(requested, clipped));
        return 0.0D;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    /** Backs a clipped movement component off its contact by the clearance, never past zero. */
    static double retreatFromContact(double requested, double clipped) {
        // Non-finite input is returned as given.
        if (!finite(requested) || !finite(clipped)) return clipped;
        // Only a component the clip actually shortened is backed off. For example, a request of
        // 0.05 clipped to 0.02 becomes 0.0199, while a clip of 0.00005 stops at 0 rather than
        // reversing.
        if (requested > MOTION_EPSILON && clipped < requested - MOTION_EPSILON) {
            return Math.max(0.0D, clipped - FALLBACK_CONTACT_CLEARANCE);
        }
        if (requested < -MOTION_EPSILON && clipped > requested + MOTION_EPSILON) {
            return Math.min(0.0D, clipped + FALLBACK_CONTACT_CLEARANCE);
        }
        // An unshortened component, or a near-zero request, keeps its clipped value.
        return clipped;
    }
}
