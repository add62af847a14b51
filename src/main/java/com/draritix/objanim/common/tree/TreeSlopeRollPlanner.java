/*
 * Turns a body resting on a slope into a constant-acceleration downhill roll. plan validates the
 * request and derives the downhill direction and roll axis from the contact normal. It then weighs
 * gravity's lever about the contact against rolling resistance and turns the resulting
 * acceleration into a distance, a whole-tick duration and a roll angle. Every rejected or
 * degenerate case returns Plan.NONE. truncate rescales an existing plan to a fraction of its
 * distance, keeping its direction, axis and roll sign. Both methods recompute acceleration from
 * the distance and the whole tick count, so d = a·t²/2 holds exactly.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.Vec3;

/**
 * Plans a downhill roll for a stopped root volume resting on a slope.
 *
 * <p>Gravity accelerates the root at 0.08 blocks/tick&sup2;. Angular acceleration comes from the
 * lever between the contact point and the supplied centre of mass, reduced by the configured
 * rolling resistance; rolls below the translation floor are dropped.</p>
 */
public final class TreeSlopeRollPlanner {
    public static final double GRAVITY = 0.08d;
    /**
     * Caps the duration and also bounds the distance reachable from rest.
     */
    public static final int MAX_DURATION_TICKS = 100;
    /**
     * Caps total rotation: the distance never exceeds this times the support radius.
     */
    public static final double MAX_ROLL_ANGLE = 37.69911184307752d;
    /**
     * The requested maximum distance is clamped to this, not rejected.
     */
    public static final double HARD_MAX_DISTANCE = 64.0d;

    /**
     * Normals whose vertical part is below this are too steep to rest on, so no roll is planned.
     */
    private static final double MIN_UPWARD_NORMAL = 0.10d;
    /**
     * Slopes whose sine is below this count as flat.
     */
    private static final double MIN_SLOPE_SINE = 0.015d;
    private static final double MIN_DIMENSION = 1.0d / 64.0d;
    private static final double MAX_EFFECTIVE_RADIUS = 32.0d;
    private static final double MAX_EFFECTIVE_LENGTH = 256.0d;
    private static final double MAX_ROLLING_RESISTANCE = 4.0d;
    /**
     * Distances shorter than this produce no plan.
     */
    private static final double MIN_TRANSLATION = 1.0d / 128.0d;
    private static final double EPSILON = 1.0e-12d;
    private static final Vec3 DOWN = new Vec3(0.0d, -1.0d, 0.0d);

    private TreeSlopeRollPlanner() {}

    /**
     * contactPoint may be null, in which case plan infers it from the centre of mass.
     */
    public record Request(
            Vec3 contactNormal,
            double mass,
            Vec3 centerOfMass,
            Vec3 contactPoint,
            double effectiveRadius,
            double effectiveLength,
            double rollingResistance,
            double maximumDistance) {}

    /**
     * Immutable distance and kinematic plan.
     *
     * <p>{@code rollAngle} is signed about {@code rollAxis}.</p>
     */
    public record Plan(
            Vec3 downhillUnit,
            double translationDistance,
            Vec3 rollAxis,
            double rollAngle,
            int durationTicks,
            double acceleration,
            double peakSpeed,
            double rollingRadius) {
        /**
         * Zero vectors and zero duration, so rolls() is false.
         */
        public static final Plan NONE = new Plan(Vec3.ZERO, 0.0d, Vec3.ZERO, 0.0d, 0, 0.0d, 0.0d, 0.0d);

        public boolean rolls() {
            return durationTicks > 0 && translationDistance > 0.0d;
        }
    }

    public static Plan plan(Vec3 contactNormal, double mass, Vec3 centerOfMass,
                            double effectiveRadius, double effectiveLength,
                            double rollingResistance, double maximumDistance) {
        // Passes a null contact point, so the contact is inferred one radius below the centre of
        // mass.
        return plan(new Request(contactNormal, mass, centerOfMass, null, effectiveRadius,
                effectiveLength, rollingResistance, maximumDistance));
    }

    public static Plan plan(Request request) {
        // Zero rolling resistance is allowed; a zero or negative mass, a dimension under
        // MIN_DIMENSION, or any non-finite field rejects the request.
        if (request == null || !finite(request.contactNormal()) || !finite(request.centerOfMass())
                || request.mass() <= EPSILON || !Double.isFinite(request.mass())
                || request.effectiveRadius() < MIN_DIMENSION
                || !Double.isFinite(request.effectiveRadius())
                || request.effectiveLength() < MIN_DIMENSION
                || !Double.isFinite(request.effectiveLength())
                || request.maximumDistance() <= 0.0d || !Double.isFinite(request.maximumDistance())
                || request.rollingResistance() < 0.0d || !Double.isFinite(request.rollingResistance())) {
            return Plan.NONE;
        }
        double normalLengthSquared = request.contactNormal().lengthSqr();
        if (normalLengthSquared <= EPSILON || !Double.isFinite(normalLengthSquared)) return Plan.NONE;
        Vec3 normal = request.contactNormal().scale(1.0d / Math.sqrt(normalLengthSquared));
        // The small allowance above 1 tolerates rounding after normalization.
        if (normal.y < MIN_UPWARD_NORMAL || normal.y > 1.000000001d) return Plan.NONE;
        // Project gravity onto the contact plane to get the downhill direction.
        Vec3 downhillTangent = DOWN.subtract(normal.scale(DOWN.dot(normal)));
        // For a unit normal this length is the sine of the slope. Example: a normal with y = 0.8
        // gives √(1 − 0.64) = 0.6.
        double slopeSine = downhillTangent.length();
        if (slopeSine < MIN_SLOPE_SINE || !Double.isFinite(slopeSine)) return Plan.NONE;
        Vec3 downhill = downhillTangent.scale(1.0d / slopeSine);
        // normal × downhill is perpendicular to both; turning positively about it moves a body
        // resting on its contact downhill.
        Vec3 rollAxis = normal.cross(downhill);
        double axisLengthSquared = rollAxis.lengthSqr();
        if (axisLengthSquared <= EPSILON || !Double.isFinite(axisLengthSquared)) return Plan.NONE;
        rollAxis = rollAxis.scale(1.0d / Math.sqrt(axisLengthSquared));

        // Oversized values are clamped after validation instead of rejected.
        double radius = clamp(request.effectiveRadius(), MIN_DIMENSION, MAX_EFFECTIVE_RADIUS);
        double length = clamp(request.effectiveLength(), MIN_DIMENSION, MAX_EFFECTIVE_LENGTH);
        double maximumDistance = clamp(request.maximumDistance(), 0.0d, HARD_MAX_DISTANCE);
        double resistance = clamp(request.rollingResistance(), 0.0d, MAX_ROLLING_RESISTANCE);

        Vec3 contactPoint = request.contactPoint();
        if (contactPoint != null && !finite(contactPoint)) return Plan.NONE;
        // Without an explicit contact point, assume contact one radius below the centre of mass
        // along the surface normal.
        if (contactPoint == null) contactPoint = request.centerOfMass().subtract(normal.scale(radius));
        Vec3 contactToCom = request.centerOfMass().subtract(contactPoint);
        if (!finite(contactToCom)) return Plan.NONE;
        // Bound the lever by the larger of 2.5 radii and half the length.
        double maximumLever = Math.max(radius * 2.5d, length * 0.5d);
        // The support radius is the centre of mass's height above the contact, measured along the
        // normal.
        double rawSupportRadius = Math.abs(contactToCom.dot(normal));
        // Gravity torque per unit mass and g about the axis through the contact. A negative value,
        // with the centre of mass on the uphill side, is clamped to 0 below and then yields no
        // plan.
        double rawGravityLever = contactToCom.cross(DOWN).dot(rollAxis);
        if (!Double.isFinite(rawSupportRadius) || !Double.isFinite(rawGravityLever)) return Plan.NONE;
        // maximumLever is never below 2.5 radii, so the upper bound is 2.5 radii. Example: radius
        // 0.5 keeps the support radius in [0.125, 1.25].
        double supportRadius = clamp(rawSupportRadius, radius * 0.25d, Math.min(maximumLever, radius * 2.5d));
        double gravityLever = clamp(rawGravityLever, 0.0d, maximumLever);
        // Resistance scales with the normal's vertical part and the support radius. Example:
        // resistance 0.2, normal y 0.8 and support 0.5 subtract 0.08 from the gravity lever.
        double netLever = gravityLever - resistance * normal.y * supportRadius;
        if (netLever <= EPSILON) return Plan.NONE;

        // Uniform cylinder inertia per mass, shifted to the contact by the parallel-axis term.
        double inertiaPerMass = (length * length + 3.0d * radius * radius) / 12.0d
                + supportRadius * supportRadius;
        if (inertiaPerMass <= EPSILON || !Double.isFinite(inertiaPerMass)) return Plan.NONE;
        // Angular acceleration is g times the net lever over inertia per mass; multiplying by the
        // support radius gives the contact-free linear acceleration.
        double angularAcceleration = GRAVITY * netLever / inertiaPerMass;
        double linearAcceleration = angularAcceleration * supportRadius;
        if (linearAcceleration <= EPSILON || !Double.isFinite(linearAcceleration)) return Plan.NONE;

        // Cap the distance so the total roll angle stays within MAX_ROLL_ANGLE.
        double distanceCap = Math.min(maximumDistance, MAX_ROLL_ANGLE * supportRadius);
        // Distance covered from rest in MAX_DURATION_TICKS at this acceleration, 5000·a.
        double reachableInBudget = 0.5d * linearAcceleration * MAX_DURATION_TICKS * MAX_DURATION_TICKS;
        double distance = Math.min(distanceCap, reachableInBudget);
        if (distance < MIN_TRANSLATION || !Double.isFinite(distance)) return Plan.NONE;

        // Example: distance 2 at acceleration 0.01 gives √400 = 20 ticks, a planned acceleration
        // of 2·2/400 = 0.01 and a peak speed of 0.2.
        double continuousTicks = Math.sqrt(2.0d * distance / linearAcceleration);
        int durationTicks = Math.max(1, Math.min(MAX_DURATION_TICKS, (int) Math.ceil(continuousTicks)));
        // Rounding the ticks up lowers the acceleration just enough to cover the distance exactly
        // in whole ticks.
        double plannedAcceleration = 2.0d * distance / ((double) durationTicks * durationTicks);
        double peakSpeed = plannedAcceleration * durationTicks;
        // Rolling without slipping: angle equals distance over the support radius.
        double rollAngle = distance / supportRadius;
        if (!Double.isFinite(plannedAcceleration) || !Double.isFinite(peakSpeed)
                || !Double.isFinite(rollAngle)) return Plan.NONE;

        return new Plan(downhill, distance, rollAxis, rollAngle, durationTicks,
                plannedAcceleration, peakSpeed, supportRadius);
    }

    /** Derives a plan covering the given fraction of the source plan's distance. */
    public static Plan truncate(Plan source, double fraction) {
        // Only a rolling plan with finite vectors and a positive rolling radius can be truncated.
        if (source == null || !source.rolls() || !finite(source.downhillUnit())
                || !finite(source.rollAxis())
                || !Double.isFinite(fraction) || source.rollingRadius() <= EPSILON
                || !Double.isFinite(source.rollingRadius())) return Plan.NONE;
        double safeFraction = clamp(fraction, 0.0d, 1.0d);
        double distance = source.translationDistance() * safeFraction;
        if (distance < MIN_TRANSLATION || !Double.isFinite(distance)) return Plan.NONE;
        // The upper bound of 80 equals 2.5 times MAX_EFFECTIVE_RADIUS, the largest support radius
        // plan can produce.
        double radius = clamp(source.rollingRadius(), MIN_DIMENSION, MAX_EFFECTIVE_RADIUS * 2.5d);
        // Under constant acceleration distance grows with the square of time, so the duration
        // scales with the square root of the fraction.
        int duration = Math.max(1, Math.min(MAX_DURATION_TICKS,
                (int) Math.ceil(source.durationTicks() * Math.sqrt(safeFraction))));
        // The acceleration is recomputed from the new whole tick count so the shortened distance
        // is met exactly.
        double acceleration = 2.0d * distance / ((double) duration * duration);
        double peakSpeed = acceleration * duration;
        // Keeps the source's roll sign; a zero source angle counts as positive.
        double sign = source.rollAngle() < 0.0d ? -1.0d : 1.0d;
        double angle = sign * distance / radius;
        if (!Double.isFinite(acceleration) || !Double.isFinite(peakSpeed)
                || !Double.isFinite(angle) || Math.abs(angle) > 37.699111844077514d) return Plan.NONE;
        return new Plan(source.downhillUnit(), distance, source.rollAxis(), angle,
                duration, acceleration, peakSpeed, radius);
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
