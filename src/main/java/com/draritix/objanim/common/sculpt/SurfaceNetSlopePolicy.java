package com.draritix.objanim.common.sculpt;

/**
 * Pure terrain grade rules for surface-net movement.
 *
 * <p>These helpers take plain numbers only, so the rules can be checked without a world or an entity.</p>
 */
final class SurfaceNetSlopePolicy {
    /** Slope angle at which walking turns into climbing. */
    static final double CLIMB_START_DEGREES = 70.0D;
    /**
     * About 2.747. Every runnable cutoff lies between this grade and the mastered one, so a
     * negative grade is always runnable.
     */
    static final double CLIMB_START_GRADE = Math.tan(Math.toRadians(CLIMB_START_DEGREES));
    /** Steepest slope that full climbing mastery can still run on. */
    static final double MASTERED_RUN_DEGREES = 74.0D;
    /**
     * About 3.487. The two grades differ by about 0.740.
     */
    private static final double MASTERED_RUN_GRADE =
            Math.tan(Math.toRadians(MASTERED_RUN_DEGREES));
    /** The same cutoff expressed as the Y component of the support normal. */
    static final double MIN_MASTERED_RUN_NORMAL_Y =
            Math.cos(Math.toRadians(MASTERED_RUN_DEGREES));
    /**
     * A support tangent may explain up to 1.75 times its own predicted change, plus a
     * distance-based floor.
     */
    private static final double CONTINUITY_PREDICTION_FACTOR = 1.75D;
    /** Largest rising lip accepted on a runnable grade without a continuous sheet or an active grip. */
    static final double QUANTISED_ENTRY_EDGE = 0.14D;
    /** Downhill grade at which the eased uphill grade is reset to zero. */
    static final double CONFIRMED_DIRECTION_CHANGE_GRADE = 0.2D;
    /** Slide acceleration per unit of grade above the runnable grade. */
    private static final double STANDING_SLIDE_PER_GRADE = 0.05D;
    /** Upper bound of the slide acceleration. */
    private static final double STANDING_SLIDE_MAX_ACCEL = 0.055D;
    /** Share of the slide acceleration that full balance removes. */
    private static final double STANDING_SLIDE_BALANCE_RELIEF = 0.65D;
    /** Terminal slide speed as a multiple of the slide acceleration. */
    private static final double STANDING_SLIDE_TERMINAL_FACTOR = 5.00D;
    /** Grade breakpoints of the uphill speed curve. */
    private static final double UPHILL_FLAT_GRADE = 0.12D;
    private static final double UPHILL_GENTLE_GRADE = 1.20D;
    private static final double UPHILL_CONTROL_GRADE = 3.00D;
    private static final double UPHILL_STEEP_GRADE = 5.50D;
    private static final double UPHILL_GRADE_RISE_EASING = 0.50D;
    private static final double UPHILL_GRADE_RELEASE_EASING = 0.65D;
    private static final double UPHILL_GRADE_IDLE_EPSILON = 0.004D;
    /** Share of the uphill braking that is added again when stamina is empty. */
    private static final double UPHILL_FATIGUE_WEIGHT = 0.45D;
    /** Share of the skill relief that remains at zero stamina. */
    private static final double UPHILL_RELIEF_STAMINA_FLOOR = 0.55D;
    /** Lowest uphill speed scale after relief and fatigue. */
    static final double UPHILL_MIN_SPEED_SCALE = 0.40D;

    private SurfaceNetSlopePolicy() {
    }

    /**
     * Climbing dominates the mastery mix. Climbing 0.5 and balance 1.0 give 0.41 + 0.18 = 0.59, so
     * the cutoff is 2.747 + 0.740 * 0.59, about 3.184.
     */
    static double runnableGrade(double climbingRatio, double balanceRatio) {
        double mastery = clamp(climbingRatio * 0.82D + balanceRatio * 0.18D, 0.0D, 1.0D);
        return lerp(CLIMB_START_GRADE, MASTERED_RUN_GRADE, mastery);
    }

    static boolean isRunnable(double grade, double climbingRatio, double balanceRatio) {
        // The 1e-9 slack lets a grade equal to the cutoff pass despite rounding in the tangent.
        return Math.max(0.0D, grade) <= runnableGrade(climbingRatio, balanceRatio) + 1.0E-9D;
    }

    /**
     * Whether the feet may release their ground grip: there was ground contact, the foot gap lies within the given
     * range and the supporting grade is runnable.
     *
     * @param footGap foot separation, or NaN when none is available
     * @param minimumGap lower bound of the accepted gap
     * @param maximumGap upper bound of the accepted gap
     * @param supportGrade measured grade of the supporting sheet
     * @param runnableGradeValue current runnable grade cutoff
     */
    static boolean shouldReleaseGroundGrip(boolean previousGroundContact, double footGap,
                                           double minimumGap, double maximumGap,
                                           double supportGrade, double runnableGradeValue) {
        // A NaN gap, an inverted range or a negative grade all fail. So does a missing previous
        // contact. The bounds carry the same 1e-9 slack as the other grade checks.
        return previousGroundContact
                && Double.isFinite(footGap) && Double.isFinite(minimumGap) && Double.isFinite(maximumGap)
                && minimumGap <= maximumGap && footGap >= minimumGap - 1.0E-9D
                && footGap <= maximumGap + 1.0E-9D
                && Double.isFinite(supportGrade) && supportGrade >= 0.0D
                && Double.isFinite(runnableGradeValue) && runnableGradeValue >= 0.0D
                && supportGrade <= runnableGradeValue + 1.0E-9D;
    }

    /** A positive support change no larger than the allowed step. */
    static boolean isShortTransition(double supportDelta, double allowedStep) {
        // A zero or negative delta is never short. A negative allowed step counts as zero.
        return supportDelta > 0.0D && supportDelta <= Math.max(0.0D, allowedStep) + 1.0E-9D;
    }

    /**
     * Follows a rise within the allowed step when the measured grade is runnable, or when a short transition is
     * already in progress.
     */
    static boolean shouldFollowAscent(double supportDelta, double measuredGrade, double runnableGradeValue,
                                      double allowedStep, boolean shortTransitionContinues) {
        // The step bound is checked before the grade. A continuing short transition can waive the
        // grade limit, but never the step limit.
        if (supportDelta <= 0.0D || supportDelta > Math.max(0.0D, allowedStep) + 1.0E-9D) {
            return false;
        }
        double local = Math.max(0.0D, measuredGrade);
        return local <= Math.max(0.0D, runnableGradeValue) + 1.0E-9D || shortTransitionContinues;
    }

    /**
     * Lowest box height that follows the sheet rise from start to target, raised to any finite ceiling sample.
     * Returns NaN when the box or either sheet height is unknown.
     */
    static double walkingSupportCeiling(double boxMinY, double startSheetY, double startCeilingY,
                                        double targetSheetY, double targetCeilingY) {
        // Descents add nothing. Box 64.0 with sheets 64.0 to 64.3 gives 64.3. Ceiling samples can
        // only raise this value.
        if (!Double.isFinite(boxMinY) || !Double.isFinite(startSheetY) || !Double.isFinite(targetSheetY)) {
            return Double.NaN;
        }
        double ceiling = boxMinY + Math.max(0.0D, targetSheetY - startSheetY);
        if (Double.isFinite(startCeilingY)) {
            ceiling = Math.max(ceiling, startCeilingY);
        }
        if (Double.isFinite(targetCeilingY)) {
            ceiling = Math.max(ceiling, targetCeilingY);
        }
        return ceiling;
    }

    /**
     * Slide acceleration on a foothold steeper than the runnable grade. Balance, clamped to [0, 1], reduces part of
     * it.
     */
    static double steepSlopeSlideAcceleration(double grade, double runnableGrade, double stableBalance) {
        // A NaN grade yields no slide rather than a NaN acceleration.
        if (!Double.isFinite(grade) || !Double.isFinite(runnableGrade)) {
            return 0.0D;
        }
        double excess = grade - runnableGrade;
        if (excess <= 0.0D) {
            return 0.0D;
        }
        // The cap of 0.055 is reached at an excess grade of 1.1. For example, grade 3.5 against a
        // cutoff of 2.75 gives 0.75 * 0.05 = 0.0375.
        double amount =
                Math.min(STANDING_SLIDE_MAX_ACCEL, excess * STANDING_SLIDE_PER_GRADE);
        double balance = clamp(stableBalance, 0.0D, 1.0D);
        // Full balance keeps 35 percent, so 0.0375 becomes about 0.0131. A negative balance gives
        // no relief.
        return amount * (1.0D - balance * STANDING_SLIDE_BALANCE_RELIEF);
    }

    /** Terminal slide speed derived from the slide acceleration. */
    static double steepSlopeSlideTerminalSpeed(double acceleration) {
        // The largest terminal speed is 0.055 * 5 = 0.275.
        return Math.max(0.0D, acceleration) * STANDING_SLIDE_TERMINAL_FACTOR;
    }

    static double degreesForGrade(double grade) {
        return Math.toDegrees(Math.atan(Math.max(0.0D, grade)));
    }

    static double scaledComponent(double component, double scale) {
        return component * scale;
    }

    /**
     * Probe distance in the movement direction: the requested distance plus a margin beyond the face derived from
     * the footprint width.
     */
    static double directedProbeDistance(double width, double commandedRunDistance) {
        // The margin is 60 percent of the width, bounded to 0.22..0.42. A width of 0.6 gives 0.36,
        // and widths of 0.7 or more give 0.42.
        double instabilityMargin = clamp(Math.max(0.0D, width) * 0.6D, 0.22D, 0.42D);
        return Math.max(0.0D, commandedRunDistance) + instabilityMargin;
    }

    /** Step probe offset along one axis, widened more for short horizontal distances. */
    static double stepProbeAxisOffset(double axis, double sampleToFootprintDistance) {
        // The distance guard keeps the 0.85 / distance term from dividing by a near-zero value.
        if (!Double.isFinite(axis) || !Double.isFinite(sampleToFootprintDistance)
                || sampleToFootprintDistance <= 1.0E-5D) {
            return 0.0D;
        }
        // At a distance of 0.85 the offset doubles. At 0.1 it grows by a factor of 9.5.
        return axis * (1.0D + 0.85D / sampleToFootprintDistance);
    }

    /** Piecewise smooth uphill speed curve over the grade breakpoints. */
    static double uphillBaseSpeedScale(double grade) {
        double positiveGrade = Math.max(0.0D, grade);
        // Inner breakpoints meet at 0.62 (grade 1.2) and 0.52 (grade 3.0). Just past 0.12 the
        // scale starts at 0.98. Beyond 5.5 it is a flat 0.42.
        if (positiveGrade <= UPHILL_FLAT_GRADE) {
            return 1.0D;
        }
        if (positiveGrade <= UPHILL_GENTLE_GRADE) {
            // The divisor 1.08 equals UPHILL_GENTLE_GRADE minus UPHILL_FLAT_GRADE and must follow
            // either breakpoint.
            double progress = (positiveGrade - UPHILL_FLAT_GRADE) / 1.08D;
            return lerp(0.98D, 0.62D, smoothStep(progress));
        }
        if (positiveGrade <= UPHILL_CONTROL_GRADE) {
            double progress = (positiveGrade - UPHILL_GENTLE_GRADE) / (UPHILL_CONTROL_GRADE - UPHILL_GENTLE_GRADE);
            return lerp(0.62D, 0.52D, smoothStep(progress));
        }
        if (positiveGrade <= UPHILL_STEEP_GRADE) {
            double progress = (positiveGrade - UPHILL_CONTROL_GRADE) / (UPHILL_STEEP_GRADE - UPHILL_CONTROL_GRADE);
            return lerp(0.52D, 0.45D, smoothStep(progress));
        }
        return 0.42D;
    }

    /**
     * Uphill speed scale: climbing and balance relieve part of the base braking, low stamina adds fatigue.
     */
    static double uphillSpeedScale(double grade, double endurance, double balance, double staminaRatio) {
        double base = uphillBaseSpeedScale(grade);
        double configuredDeficit = Math.max(0.0D, 1.0D - base);
        // Only grades up to 0.12 give a zero deficit, and their scale stays exactly 1.
        if (configuredDeficit <= 0.0D) {
            return 1.0D;
        }
        double stamina = clamp(staminaRatio, 0.0D, 1.0D);
        // Relief is capped at 0.45 of the deficit and shrinks to 55 percent of itself at zero
        // stamina.
        double energyRelief =
                clamp(endurance * 0.30D + balance * 0.15D, 0.0D, 0.45D)
                        * (UPHILL_RELIEF_STAMINA_FLOOR + (1.0D - UPHILL_RELIEF_STAMINA_FLOOR) * stamina);

        // Fatigue grows with the braking depth and the missing stamina.
        double fatigue = configuredDeficit * (1.0D - stamina) * UPHILL_FATIGUE_WEIGHT;
        // Grade 3.0 gives base 0.52 and deficit 0.48. Full skills at full stamina give 0.52 +
        // 0.216 = 0.736. At zero stamina they give 0.52 + 0.119 - 0.216, about 0.423, which stays
        // above the 0.40 floor.
        return clamp(base + configuredDeficit * energyRelief - fatigue, UPHILL_MIN_SPEED_SCALE, 1.0D);
    }

    /**
     * Eases the uphill grade toward the current one, faster on release than on rise. A confirmed downhill grade
     * resets it to zero.
     */
    static double easedUphillGrade(double previousVisualGrade, double targetGrade, double downwardGrade) {
        // Non-finite or negative inputs count as zero, so a NaN history restarts from flat.
        double previous = Double.isFinite(previousVisualGrade) ? Math.max(0.0D, previousVisualGrade) : 0.0D;
        double target = Double.isFinite(targetGrade) ? Math.max(0.0D, targetGrade) : 0.0D;
        double downward = Double.isFinite(downwardGrade) ? Math.max(0.0D, downwardGrade) : 0.0D;
        if (downward >= CONFIRMED_DIRECTION_CHANGE_GRADE) {
            return 0.0D;
        }
        double factor = target > previous ? UPHILL_GRADE_RISE_EASING : UPHILL_GRADE_RELEASE_EASING;
        // Rising from 1.0 toward 2.0 gives 1.5. Falling from 2.0 toward 0 gives 0.7.
        double eased = previous + (target - previous) * factor;
        // Snaps tiny residues to exactly zero so that idle ground does not keep a lingering grade.
        if (eased < UPHILL_GRADE_IDLE_EPSILON && target <= UPHILL_GRADE_IDLE_EPSILON) {
            return 0.0D;
        }
        return eased;
    }

    /**
     * Prefers the directed support when the endpoint shows no rise but the directed sample lies clearly above the
     * endpoint.
     */
    static boolean preferDirectedTransitionSupport(double endpointVerticalDelta, double endpointRetainedStart,
                                                   double directedVerticalChange) {
        return Double.isFinite(endpointVerticalDelta) && Double.isFinite(endpointRetainedStart)
                && Double.isFinite(directedVerticalChange)
                && endpointVerticalDelta <= 0.003D
                && directedVerticalChange > endpointRetainedStart + 0.025D;
    }

    /**
     * Whether a surface move whose vanilla result rose must be reclipped without a step. A validated walking route
     * permits a rise up to its planned support change plus the tolerance.
     */
    static boolean requiresNoStepReclip(boolean supportedSurfaceMove, boolean hasDirectedRoute,
                                        boolean locallyConfirmedExplicitJump, double directedVerticalDelta,
                                        double vanillaRise, double tolerance) {
        // A locally confirmed jump is never reclipped, whatever the rise.
        if (!supportedSurfaceMove || !Double.isFinite(vanillaRise) || locallyConfirmedExplicitJump) {
            return false;
        }
        double safeTolerance = Double.isFinite(tolerance) ? Math.max(0.0D, tolerance) : 0.0D;
        if (vanillaRise <= safeTolerance) {
            return false;
        }

        if (hasDirectedRoute && Double.isFinite(directedVerticalDelta)) {
            // A negative planned change counts as zero, so a descending route still allows a rise
            // up to the tolerance.
            return vanillaRise > Math.max(0.0D, directedVerticalDelta) + safeTolerance;
        }
        return true;
    }

    /**
     * Whether a rising lip on the surface may be traversed: always with an active grip in contact, on a continuous
     * sheet with a runnable grade, or for a small lip with a runnable grade. Moves off the surface or without a rise
     * are not gated.
     */
    static boolean mayTraverseRisingLip(boolean surface, double minimumRise, boolean heldPath,
                                        double heldMaximumRise, double runnableGradeValue,
                                        boolean wallClimbSupport, boolean wallClimbActing) {
        // A NaN rise is refused even off the surface, before the surface check.
        if (!Double.isFinite(minimumRise)) {
            return false;
        }
        // The 0.003 threshold must match requiresRisingLipTraversalGate, so that ungated moves are
        // exactly those passed here.
        if (!surface || minimumRise <= 0.003D) {
            return true;
        }
        if (wallClimbSupport && wallClimbActing) {
            return true;
        }
        if (heldPath && Double.isFinite(heldMaximumRise) && heldMaximumRise >= 0.0D
                && Double.isFinite(runnableGradeValue) && runnableGradeValue >= 0.0D
                && heldMaximumRise <= runnableGradeValue + 1.0E-9D) {
            return true;
        }
        // Unlike the continuous-sheet branch, this one does not require heldPath. It does require
        // the lip to be at most 0.14.
        return minimumRise <= QUANTISED_ENTRY_EDGE
                && Double.isFinite(heldMaximumRise) && heldMaximumRise >= 0.0D
                && Double.isFinite(runnableGradeValue) && runnableGradeValue >= 0.0D
                && heldMaximumRise <= runnableGradeValue + 1.0E-9D;
    }

    /** The lip traversal gate applies only to a rise on the surface. */
    static boolean requiresRisingLipTraversalGate(boolean surface, double minimumRise) {
        return surface && Double.isFinite(minimumRise) && minimumRise > 0.003D;
    }

    /**
     * Distance from the centre of a horizontal AABB to its outline along the given direction.
     */
    static double directionalAabbRadius(double halfX, double halfZ, double directionX, double directionZ) {
        if (!Double.isFinite(halfX) || !Double.isFinite(halfZ)
                || !Double.isFinite(directionX) || !Double.isFinite(directionZ)
                || halfX < 0.0D || halfZ < 0.0D) {
            return 0.0D;
        }
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        if (length <= 1.0E-12D) {
            return 0.0D;
        }
        double x = Math.abs(directionX / length);
        double z = Math.abs(directionZ / length);
        // The axis whose direction component is zero yields infinity, so the other half-extent
        // wins. Direction (1, 1) with half-extents of 0.3 gives 0.3 / 0.7071, about 0.424.
        double distanceX = x > 1.0E-12D ? halfX / x : Double.POSITIVE_INFINITY;
        double distanceZ = z > 1.0E-12D ? halfZ / z : Double.POSITIVE_INFINITY;
        return Math.min(distanceX, distanceZ);
    }

    /** An upward server delta that is noticeable but within the grip speed plus the network tolerance. */
    static boolean isBoundedServerGripDelta(double delta, double maximumDifferential, double networkTolerance) {
        if (!Double.isFinite(delta) || !Double.isFinite(maximumDifferential)
                || !Double.isFinite(networkTolerance)) {
            return false;
        }
        // Deltas up to 0.015 are not counted as grip deltas. A non-positive grip speed accepts
        // none.
        return delta > 0.015D
                && maximumDifferential > 0.0D
                && delta <= maximumDifferential + Math.max(0.0D, networkTolerance);
    }

    /** Whether the support height lies within the contact tolerance of the target's lower edge. */
    static boolean isTargetFootSupport(double actualSupport, double cap, double tolerance) {
        if (!Double.isFinite(actualSupport) || !Double.isFinite(cap) || !Double.isFinite(tolerance)) {
            return false;
        }
        double safeTolerance = Math.max(0.0D, tolerance);
        // The band is symmetric, so support slightly above or below the lower edge both count.
        return Math.abs(cap - actualSupport) <= safeTolerance;
    }

    /**
     * An upward server impulse is explained when both it and the authoritative upward velocity are positive and it
     * does not exceed that velocity plus the tolerance.
     */
    static boolean isServerUpwardImpulseExplained(double originMotionY, double velocityChange,
                                                  double velocityTolerance) {
        if (!Double.isFinite(originMotionY) || !Double.isFinite(velocityChange)
                || !Double.isFinite(velocityTolerance)) {
            return false;
        }
        return originMotionY > 1.0E-7D
                && velocityChange > 1.0E-7D
                && originMotionY <= velocityChange + Math.max(0.0D, velocityTolerance);
    }

    /**
     * Checks an impulse packet against the captured initial speed and the remaining upward budget, and, when a
     * previous authorized speed exists, against the speed that physically follows from it.
     */
    static boolean isServerImpulsePacketWithinEnvelope(double receivedUp, double capturedInitialUp,
            double lastAuthorizedUp, double remainingUpBudget, double velocityTolerance,
            double gravity, double allowedSequentialNoise) {
        if (!Double.isFinite(receivedUp) || !Double.isFinite(capturedInitialUp)
                || !Double.isFinite(remainingUpBudget) || !Double.isFinite(velocityTolerance)
                || !Double.isFinite(gravity) || !Double.isFinite(allowedSequentialNoise)) {
            return false;
        }
        // Cheap envelope checks run first. The sequential check only runs when a previous speed is
        // known.
        if (receivedUp <= 1.0E-7D || capturedInitialUp <= 1.0E-7D
                || receivedUp > capturedInitialUp + Math.max(0.0D, velocityTolerance)
                || receivedUp > remainingUpBudget + 1.0E-9D) {
            return false;
        }
        if (!Double.isFinite(lastAuthorizedUp)) {
            // No previous packet: the envelope checks above are all that can be applied.
            return true;
        }

        double requiredExcess = serverImpulseSequentialExcess(receivedUp, lastAuthorizedUp, gravity);
        return requiredExcess <= Math.max(0.0D, allowedSequentialNoise) + 1.0E-9D;
    }

    /**
     * How far the received upward speed exceeds the speed that follows from the last authorized one after one tick
     * of gravity and drag.
     */
    static double serverImpulseSequentialExcess(double receivedUp, double lastAuthorizedUp, double gravity) {
        if (!Double.isFinite(receivedUp) || !Double.isFinite(lastAuthorizedUp) || !Double.isFinite(gravity)) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.max(0.0D, receivedUp - serverImpulseExpectedUp(
                receivedUp, lastAuthorizedUp, gravity));
    }

    /**
     * Expected upward speed for the next tick; the captured initial speed when no previous speed is known.
     */
    static double serverImpulseExpectedUp(double capturedInitialUp, double lastAuthorizedUp, double gravity) {
        if (!Double.isFinite(capturedInitialUp) || !Double.isFinite(gravity)) {
            return Double.NaN;
        }
        if (!Double.isFinite(lastAuthorizedUp)) {
            return capturedInitialUp;
        }
        // One tick subtracts gravity and then applies 2 percent drag. Starting from 0.42 with
        // gravity 0.08 gives 0.34 * 0.98 = 0.3332. Negative gravity counts as zero.
        return Math.max(0.0D, (lastAuthorizedUp - Math.max(0.0D, gravity)) * 0.98D);
    }

    /**
     * On a validated walking route, a rise is explained when it is negligible or stays within the planned positive
     * support change plus the tolerance.
     */
    static boolean isServerWalkingRiseExplained(boolean hasAuthoritySupport, double receivedUp,
                                                double maximumCarrierDelta, double velocityTolerance) {
        if (!hasAuthoritySupport || !Double.isFinite(receivedUp)
                || !Double.isFinite(maximumCarrierDelta) || !Double.isFinite(velocityTolerance)) {
            return false;
        }
        double safeTolerance = Math.max(0.0D, velocityTolerance);
        return receivedUp <= 1.0E-7D
                || maximumCarrierDelta > 1.0E-7D && receivedUp <= maximumCarrierDelta + safeTolerance;
    }

    /** Whether vanilla itself drives the vertical movement in any of these states. */
    static boolean isVanillaVerticalRoute(boolean hasVanillaLevitationAuthority, boolean autoSpinAttack,
                                          boolean inWallClimbContinuation, boolean inLava,
                                          boolean inPowderSnow) {
        return hasVanillaLevitationAuthority || autoSpinAttack
                || inWallClimbContinuation || inLava || inPowderSnow;
    }

    /**
     * Part of the requested upward grip that still fits into this tick's budget of grip speed plus tolerance.
     */
    static double acceptedServerGripUp(double requestedUp, double gripThisTick, double maxGrip, double tolerance) {
        if (!Double.isFinite(requestedUp) || !Double.isFinite(gripThisTick)
                || !Double.isFinite(maxGrip) || !Double.isFinite(tolerance) || maxGrip <= 0.0D) {
            return 0.0D;
        }
        double remaining = Math.max(0.0D, maxGrip + Math.max(0.0D, tolerance) - Math.max(0.0D, gripThisTick));
        return Math.min(Math.max(0.0D, requestedUp), remaining);
    }

    /**
     * Total upward distance of a jump arc from a positive initial velocity, with default gravity.
     */
    static double serverJumpArcUpBudget(double positiveOriginVerticalVelocity) {
        // Starting from 0.42, the sum is about 1.252 over 6 ticks.
        return serverJumpArcUpBudget(positiveOriginVerticalVelocity, 0.08D);
    }

    static double serverJumpArcUpBudget(double positiveOriginVerticalVelocity, double gravity) {
        if (!Double.isFinite(positiveOriginVerticalVelocity) || !Double.isFinite(gravity)
                || positiveOriginVerticalVelocity <= 0.0D) {
            return 0.0D;
        }
        double budget = 0.0D;
        double velocity = positiveOriginVerticalVelocity;
        // The step bound ends the sum when gravity is zero.
        for (int step = 0; step < 128 && velocity > 0.0D; ++step) {
            budget += velocity;
            // This must use the same recurrence as serverImpulseExpectedUp and
            // serverImpulsePositiveSteps, or the budgets and packet checks would disagree.
            velocity = (velocity - Math.max(0.0D, gravity)) * 0.98D;
        }
        return budget;
    }

    /** Number of ticks with positive upward velocity in the same arc. */
    static int serverImpulsePositiveSteps(double positiveOriginVerticalVelocity, double gravity) {
        if (!Double.isFinite(positiveOriginVerticalVelocity) || !Double.isFinite(gravity)
                || positiveOriginVerticalVelocity <= 0.0D) {
            return 0;
        }
        int steps = 0;
        double velocity = positiveOriginVerticalVelocity;
        // Same recurrence and same 128-step bound as serverJumpArcUpBudget. Starting from 0.42
        // with gravity 0.08 gives 6 steps.
        while (steps < 128 && velocity > 0.0D) {
            ++steps;
            velocity = (velocity - Math.max(0.0D, gravity)) * 0.98D;
        }
        return steps;
    }

    /**
     * The support touches the target's feet when both conditions hold:
     *
     * 1. The horizontal footprints overlap with a positive area in X and Z, not just a shared face.
     * 2. The support top is within the contact tolerance of the target's lower edge.
     */
    static boolean isTargetFootBandContact(
            double minX, double maxX, double minZ, double maxZ, double targetMinY,
            double supportMinX, double supportMaxX, double supportMinZ, double supportMaxZ,
            double supportY, double tolerance) {
        if (!Double.isFinite(minX) || !Double.isFinite(maxX)
                || !Double.isFinite(minZ) || !Double.isFinite(maxZ)
                || !Double.isFinite(targetMinY) || !Double.isFinite(supportMinX)
                || !Double.isFinite(supportMaxX) || !Double.isFinite(supportMinZ)
                || !Double.isFinite(supportMaxZ) || !Double.isFinite(supportY)
                || !Double.isFinite(tolerance) || maxX <= minX || maxZ <= minZ
                || supportMaxX <= supportMinX || supportMaxZ <= supportMinZ) {
            return false;
        }
        // Boxes that only share a face have zero overlap and are rejected by the 1e-7 margin.
        double overlapX = Math.min(maxX, supportMaxX) - Math.max(minX, supportMinX);
        double overlapZ = Math.min(maxZ, supportMaxZ) - Math.max(minZ, supportMinZ);
        return overlapX > 1.0E-7D && overlapZ > 1.0E-7D
                && isTargetFootSupport(supportY, targetMinY, tolerance);
    }

    /**
     * Downhill speed multiplier: a capped terrain gain from the grade plus small skill bonuses, clamped to
     * [1, 2.55].
     */
    static double downhillSpeedMultiplier(double grade, double memory, double stamina, double balance) {
        // Grades up to 0.03 give no terrain gain. A grade of 1.03 gives 0.62 + 0.30 = 0.92.
        double effectiveGrade = Math.max(0.0D, grade - 0.03D);
        double terrainGain = Math.min(1.35D, effectiveGrade * 0.62D + Math.sqrt(effectiveGrade) * 0.30D);
        // Full skills add 0.36, so a capped terrain gain reaches 2.71 before the clamp to 2.55.
        return clamp(
                1.0D + terrainGain + clamp(memory, 0.0D, 1.0D) * 0.20D
                        + clamp(stamina, 0.0D, 1.0D) * 0.10D + clamp(balance, 0.0D, 1.0D) * 0.06D,
                1.0D, 2.55D);
    }

    /**
     * Sprint multiplier along the slope: uphill keeps only part of the sprint bonus, downhill slightly increases it.
     */
    static double directionalSprintMultiplier(double flatMultiplier, double uphillGrade, double downhillGrade) {
        double flat = Double.isFinite(flatMultiplier) ? Math.max(1.0D, flatMultiplier) : 1.0D;
        double uphill = Double.isFinite(uphillGrade) ? Math.max(0.0D, uphillGrade) : 0.0D;
        double downhill = Double.isFinite(downhillGrade) ? Math.max(0.0D, downhillGrade) : 0.0D;
        // Uphill is checked first and wins when both grades exceed 0.035.
        if (uphill > 0.035D) {
            // A flat multiplier of 1.3 on uphill grade 2.0 keeps 0.47 of the bonus, giving about
            // 1.141. Retention bottoms out at 0.32 from grade 4.0 onward.
            double retention = clamp(0.62D - uphill * 0.075D, 0.32D, 0.62D);
            return 1.0D + (flat - 1.0D) * retention;
        }
        if (downhill > 0.035D) {
            // The boost is capped at 22 percent extra, reached at a downhill grade of about 2.93.
            double retention = 1.0D + Math.min(0.22D, downhill * 0.075D);
            return 1.0D + (flat - 1.0D) * retention;
        }
        return flat;
    }

    /**
     * Y component of the horizontal move projected onto the plane with the given normal:
     * -(n_x h_x + n_z h_z) / n_y. Returns zero when the normal is steeper than the minimum.
     */
    static double tangentYForNormalizedNormal(double normalX, double normalY, double normalZ, double moveX,
                                              double moveZ, double minimumVerticalNormal) {
        if (!Double.isFinite(normalY) || normalY < minimumVerticalNormal) {
            return 0.0D;
        }

        // The normal must be unit length. Normal (0.6, 0.8, 0) with move (1, 0) gives -0.75, so
        // the move descends.
        double dot = normalX * moveX + normalZ * moveZ;
        return -dot / Math.max(normalY, minimumVerticalNormal);
    }

    /** The continuity gate applies when the support change exceeds the minimum change. */
    static boolean requiresAscentContinuityGate(double supportDelta, double tolerance) {
        return Double.isFinite(supportDelta) && Double.isFinite(tolerance)
                && supportDelta > Math.max(0.0D, tolerance);
    }

    /**
     * Accepts a vertical support change only when the tangent of the start or target support, projected along the
     * movement, continues it in the same direction and explains its magnitude within a tolerance.
     */
    static boolean isContinuousSupportChange(double startNormalX, double startNormalY, double startNormalZ,
                                             double targetNormalX, double targetNormalY, double targetNormalZ,
                                             double moveX, double moveZ, double supportDelta,
                                             double minimumVerticalNormal) {
        if (!Double.isFinite(startNormalX) || !Double.isFinite(startNormalY)
                || !Double.isFinite(startNormalZ)
                || !Double.isFinite(targetNormalX) || !Double.isFinite(targetNormalY)
                || !Double.isFinite(targetNormalZ)
                || !Double.isFinite(moveX) || !Double.isFinite(moveZ)
                || !Double.isFinite(supportDelta) || !Double.isFinite(minimumVerticalNormal)
                || minimumVerticalNormal <= 0.0D) {
            return false;
        }

        // This matches the 0.003 rise threshold used by the lip gate.
        double quantizedFloor = 0.003D;
        if (Math.abs(supportDelta) <= quantizedFloor) {
            return true;
        }

        double movementSquare = moveX * moveX + moveZ * moveZ;
        if (movementSquare <= 1.0E-10D) {
            return false;
        }

        double signDelta = Math.signum(supportDelta);
        // A support steeper than the minimum normal stays at negative infinity, so it can never
        // explain the change.
        double startTangentDelta = Double.NEGATIVE_INFINITY;
        if (startNormalY >= minimumVerticalNormal) {
            startTangentDelta = tangentYForNormalizedNormal(
                    startNormalX, startNormalY, startNormalZ, moveX, moveZ,
                    minimumVerticalNormal) * signDelta;
        }

        double targetTangentDelta = Double.NEGATIVE_INFINITY;
        if (targetNormalY >= minimumVerticalNormal) {
            targetTangentDelta = tangentYForNormalizedNormal(
                    targetNormalX, targetNormalY, targetNormalZ, moveX, moveZ,
                    minimumVerticalNormal) * signDelta;
        }
        double predictedSupportDelta = Math.max(startTangentDelta, targetTangentDelta);

        // Neither support tangent continues the change far enough in its direction.
        double minimumMeaningfulChange = Math.min(0.03D, Math.abs(supportDelta) * 0.08D);
        if (predictedSupportDelta < minimumMeaningfulChange) {
            return false;
        }

        double horizontalDistance = Math.sqrt(movementSquare);
        double magnitudeToleranceFloor = Math.max(0.04D, horizontalDistance * 0.15D);
        // Delta 0.5 over a move of 0.25 with a predicted 0.3 allows 0.3 * 1.75 + 0.04 = 0.565, so
        // the change is accepted.
        double maximumExplainedChange =
                predictedSupportDelta * CONTINUITY_PREDICTION_FACTOR + magnitudeToleranceFloor;
        return Math.abs(supportDelta) <= maximumExplainedChange;
    }

    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    private static double smoothStep(double value) {
        double x = clamp(value, 0.0D, 1.0D);
        return x * x * (3.0D - 2.0D * x);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
