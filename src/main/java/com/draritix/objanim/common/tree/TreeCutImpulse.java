/*
 * Plans the linear and angular velocity given to a box-shaped piece when a cut applies an impulse
 * at a hit point, treating each body as a uniform solid box. computePair pushes the separated body
 * against the outward normal and, when the remainder is FREE, pushes the remainder with an equal
 * and opposite impulse. It picks one shared magnitude small enough that neither body exceeds
 * MAX_LINEAR_SPEED or MAX_ANGULAR_SPEED. compute is a single-body variant that clamps mass and
 * does not use those per-body impulse limits. Invalid or non-finite input yields zero velocities
 * rather than an exception, and every Result caps its vectors when built.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.Vec3;

/** Velocity planner for a voxel piece freed by a tree cut. */
public final class TreeCutImpulse {
    /**
     * Cap on the length of every Result's linear velocity; computePair also starts its impulse
     * magnitude at this value.
     */
    public static final double MAX_LINEAR_SPEED = 0.18;
    /**
     * Cap on the length of every Result's angular velocity, also used by maximumImpulse to lower
     * the shared impulse.
     */
    public static final double MAX_ANGULAR_SPEED = 0.20;
    public enum RemainderConstraint {
        /**
         * The remainder receives the opposite impulse, and its own speed limits also bound the
         * shared magnitude.
         */
        FREE,
        /** The remainder stays at rest and imposes no impulse limit. */
        SUPPORTED
    }

    private static final double CUT_IMPULSE = MAX_LINEAR_SPEED;
    /**
     * Only compute clamps mass into this range; prepare keeps the given mass, so computePair uses
     * it unclamped.
     */
    private static final double MIN_MASS = 0.05;
    private static final double MAX_MASS = 1_000_000.0;
    /**
     * Both paths clamp each half extent into this range before building offsets and inertia.
     */
    private static final double MIN_HALF_EXTENT = 1.0 / 64.0;
    private static final double MAX_HALF_EXTENT = 64.0;
    /**
     * safeUnit treats a vector whose largest component, or whose rescaled length, is at or below
     * this as having no direction.
     */
    private static final double MIN_NORMAL_LENGTH = 1.0e-12;
    /**
     * Floor on each inertia axis, applied only in compute, so its divisions never hit zero.
     */
    private static final double MIN_INERTIA = 1.0e-9;

    private TreeCutImpulse() {}

    /** A solid box described by a local hit point, its local centre, its mass and its half extents. */
    public record Body(Vec3 localHit, Vec3 localCenter, double mass, Vec3 halfExtents) {}

    /**
     * Computes the newly separated piece and optional retained remainder from one shared impulse.
     * {@code outwardNormal} points away from the voxel that the ray hit.
     */
    public static PairPlan computePair(Vec3 outwardNormal, Body separated, Body remainder,
                                       RemainderConstraint remainderConstraint) {
        // A null constraint gives no motion to either body.
        if (remainderConstraint == null) return PairPlan.ZERO;
        Vec3 unitNormal = finite(outwardNormal) ? safeUnit(outwardNormal) : null;
        PreparedBody newPiece = prepare(separated);
        if (unitNormal == null || newPiece == null) return PairPlan.ZERO;

        PreparedBody prepared = null;
        if (remainderConstraint == RemainderConstraint.FREE) {
            prepared = prepare(remainder);
            if (prepared == null) return PairPlan.ZERO;
        }
        // The two impulses share one magnitude and point opposite ways, so momentum given to the
        // pair sums to zero.
        Vec3 separatedUnit = unitNormal.scale(-1.0);
        double impulseMagnitude = MAX_LINEAR_SPEED;
        // The magnitude starts at MAX_LINEAR_SPEED and drops to the smallest per-body limit; if
        // the new piece allows 0.0667 and the remainder 0.18, both receive 0.0667.
        double separatedLimit = maximumImpulse(newPiece, separatedUnit);
        impulseMagnitude = Math.min(impulseMagnitude, separatedLimit);
        if (prepared != null) {
            impulseMagnitude = Math.min(impulseMagnitude, maximumImpulse(prepared, unitNormal));
        }
        // Math.min passes a NaN through, so this check catches it as well as a zero limit.
        if (!Double.isFinite(impulseMagnitude) || impulseMagnitude <= 0.0) return PairPlan.ZERO;

        Result separatedResult = resultForImpulse(newPiece, separatedUnit.scale(impulseMagnitude));
        Result remainderResult = prepared == null
                ? Result.ZERO : resultForImpulse(prepared, unitNormal.scale(impulseMagnitude));
        return new PairPlan(separatedResult, remainderResult);
    }

    /** Newly computed velocities for a separated child and one optional retained remainder child. */
    public record PairPlan(Result separated, Result remainder) {
        public static final PairPlan ZERO = new PairPlan(Result.ZERO, Result.ZERO);

        public PairPlan {
            separated = separated == null ? Result.ZERO : separated;
            remainder = remainder == null ? Result.ZERO : remainder;
        }
    }

    /** Newly computed velocities only; previous stem/piece motion is not taken into account. */
    public static Result compute(Vec3 localHit, Vec3 outwardNormal,
                                 Vec3 localCenter, double mass, Vec3 halfExtents) {
        if (!finite(localHit) || !finite(outwardNormal) || !finite(localCenter)
                || !validHalfExtents(halfExtents) || !Double.isFinite(mass) || mass <= 0.0) {
            return Result.ZERO;
        }
        Vec3 unitNormal = safeUnit(outwardNormal);
        if (unitNormal == null) return Result.ZERO;

        double clampedMass = clamp(mass, MIN_MASS, MAX_MASS);
        double centreX = clamp(halfExtents.x, MIN_HALF_EXTENT, MAX_HALF_EXTENT);
        double centreY = clamp(halfExtents.y, MIN_HALF_EXTENT, MAX_HALF_EXTENT);
        double centreZ = clamp(halfExtents.z, MIN_HALF_EXTENT, MAX_HALF_EXTENT);

        // Speed is 0.18 for mass up to 1 and 0.18/m above; mass 2 moves at 0.09 with impulse 0.18,
        // mass 0.5 moves at 0.18 with impulse 0.09.
        Vec3 linear = unitNormal.scale(-Math.min(CUT_IMPULSE, CUT_IMPULSE / clampedMass));
        Vec3 appliedImpulse = linear.scale(clampedMass);
        // Each offset from the centre is held within twice the half extent, so a hit point far
        // outside the box cannot inflate the torque.
        Vec3 point = new Vec3(
                boundedDifference(localHit.x, localCenter.x, 2.0 * centreX),
                boundedDifference(localHit.y, localCenter.y, 2.0 * centreY),
                boundedDifference(localHit.z, localCenter.z, 2.0 * centreZ));
        Vec3 momentum = point.cross(appliedImpulse);

        // Solid-box moment about each centre axis from half extents b and c is m(b²+c²)/3; mass 1
        // with half extents 0.5 gives 1/6.
        double inertiaX = Math.max(MIN_INERTIA,
                clampedMass * (centreY * centreY + centreZ * centreZ) / 3.0);
        double inertiaY = Math.max(MIN_INERTIA,
                clampedMass * (centreX * centreX + centreZ * centreZ) / 3.0);
        double inertiaZ = Math.max(MIN_INERTIA,
                clampedMass * (centreX * centreX + centreY * centreY) / 3.0);
        Vec3 angular = new Vec3(momentum.x / inertiaX, momentum.y / inertiaY, momentum.z / inertiaZ);
        return new Result(linear, angular);
    }

    /** Newly computed velocities, bounded to the maximum linear and angular speeds. */
    public record Result(Vec3 linearVelocity, Vec3 angularVelocity) {
        public static final Result ZERO = new Result(Vec3.ZERO, Vec3.ZERO);

        public Result {
            // A null or non-finite vector becomes zero, and a longer one is scaled down to the
            // cap.
            linearVelocity = boundedVector(linearVelocity, MAX_LINEAR_SPEED);
            angularVelocity = boundedVector(angularVelocity, MAX_ANGULAR_SPEED);
        }
    }

    /**
     * Returns null for any invalid body, which computePair turns into a zero plan.
     */
    private static PreparedBody prepare(Body source) {
        if (source == null || !finite(source.localHit()) || !finite(source.localCenter())
                || !validHalfExtents(source.halfExtents()) || !Double.isFinite(source.mass())
                || source.mass() <= 0.0) {
            return null;
        }
        Vec3 extents = source.halfExtents();
        return new PreparedBody(source.localHit(), source.localCenter(), source.mass(),
                clamp(extents.x, MIN_HALF_EXTENT, MAX_HALF_EXTENT),
                clamp(extents.y, MIN_HALF_EXTENT, MAX_HALF_EXTENT),
                clamp(extents.z, MIN_HALF_EXTENT, MAX_HALF_EXTENT));
    }

    /**
     * Returns the largest impulse along the direction that keeps both speeds within their caps.
     * For mass 1, half extents 0.5, hit offset (0.5,0,0) and direction (0,0,-1), the angular speed
     * per unit impulse is 0.5·6 = 3, so the limit is min(0.18, 0.2/3) ≈ 0.0667.
     */
    private static double maximumImpulse(PreparedBody body, Vec3 directionUnit) {
        double linearLimit = body.mass * MAX_LINEAR_SPEED;
        Vec3 angularPerImpulse = angularVelocity(body, directionUnit);
        double angularCoefficient = angularPerImpulse.length();
        // An infinite coefficient comes from a non-positive inertia in safeDivide and forbids any
        // impulse.
        if (Double.isInfinite(angularCoefficient)) return 0.0;
        if (Double.isFinite(angularCoefficient) && angularCoefficient > 0.0) {
            linearLimit = Math.min(linearLimit, MAX_ANGULAR_SPEED / angularCoefficient);
        }
        return Math.max(0.0, linearLimit);
    }

    private static Result resultForImpulse(PreparedBody body, Vec3 impulse) {
        // Linear velocity is impulse over mass; the Result constructor caps both vectors again.
        return new Result(impulse.scale(1.0 / body.mass), angularVelocity(body, impulse));
    }

    /**
     * Same box inertia as compute but with no floor, so a zero inertia is reported through
     * safeDivide instead of being hidden.
     */
    private static Vec3 angularVelocity(PreparedBody body, Vec3 impulse) {
        Vec3 point = new Vec3(
                boundedDifference(body.localHit().x, body.localCenter().x, 2.0 * body.halfX()),
                boundedDifference(body.localHit().y, body.localCenter().y, 2.0 * body.halfY()),
                boundedDifference(body.localHit().z, body.localCenter().z, 2.0 * body.halfZ()));
        Vec3 momentum = point.cross(impulse);
        double inertiaX = body.mass * ((body.halfY * body.halfY + body.halfZ * body.halfZ) / 3.0);
        double inertiaY = body.mass * ((body.halfX * body.halfX + body.halfZ * body.halfZ) / 3.0);
        double inertiaZ = body.mass * ((body.halfX * body.halfX + body.halfY * body.halfY) / 3.0);
        return new Vec3(safeDivide(momentum.x, inertiaX),
                safeDivide(momentum.y, inertiaY), safeDivide(momentum.z, inertiaZ));
    }

    private static double safeDivide(double numerator, double denominator) {
        // A zero numerator returns zero, avoiding 0/0 giving NaN when an inertia is also zero.
        if (numerator == 0.0 || Double.isInfinite(denominator)) return 0.0;
        if (denominator <= 0.0 || !Double.isFinite(denominator)) {
            // A non-positive or NaN denominator gives a signed infinity, which maximumImpulse
            // turns into a zero impulse.
            return Math.copySign(Double.POSITIVE_INFINITY, numerator);
        }
        return numerator / denominator;
    }

    private record PreparedBody(Vec3 localHit, Vec3 localCenter, double mass,
                                double halfX, double halfY, double halfZ) {}

    private static boolean validHalfExtents(Vec3 value) {
        return finite(value) && value.x > 0.0 && value.y > 0.0 && value.z > 0.0;
    }

    private static Vec3 safeUnit(Vec3 value) {
        // Normalise in a bounded space so finite extreme-but-nonzero components cannot overflow
        // during the squared-length calculation.  The predicate evaluates false for NaN/infinity.
        double scale = Math.max(Math.abs(value.x),
                Math.max(Math.abs(value.y), Math.abs(value.z)));
        // Dividing by the largest component first keeps squares at most 3; (3,4,0) scales to
        // (0.75,1,0), length 1.25, unit (0.6,0.8,0).
        if (!Double.isFinite(scale) || scale <= MIN_NORMAL_LENGTH) return null;
        double x = value.x / scale;
        double y = value.y / scale;
        double z = value.z / scale;
        double length = Math.sqrt(x * x + y * y + z * z);
        if (!Double.isFinite(length) || length <= MIN_NORMAL_LENGTH) return null;
        return new Vec3(x / length, y / length, z / length);
    }

    /** Converts the logical difference without overflowing for extreme finite coordinates. */
    private static double boundedDifference(double value, double centre, double limit) {
        double difference = value - centre;
        // With half extent 0.5 the limit is 1, so a difference of 3 becomes 1 and -3 becomes -1.
        if (Double.isFinite(difference)) return clamp(difference, -limit, limit);
        if (value == centre) return 0.0;
        // Only genuinely different finite coordinates in opposite directions overflow here.
        return value > centre ? limit : -limit;
    }

    private static Vec3 boundedVector(Vec3 value, double max) {
        if (!finite(value) || !Double.isFinite(max) || max <= 0.0) return Vec3.ZERO;
        double scale = Math.max(Math.abs(value.x),
                Math.max(Math.abs(value.y), Math.abs(value.z)));
        // A zero vector has no direction to scale, so it stays zero.
        if (!(scale > 0.0)) return Vec3.ZERO;
        double scaledX = value.x / scale;
        double scaledY = value.y / scale;
        double scaledZ = value.z / scale;
        double scaledLength = Math.sqrt(scaledX * scaledX + scaledY * scaledY
                + scaledZ * scaledZ);
        double length = scale * scaledLength;
        if (!Double.isFinite(length)) return Vec3.ZERO;
        // With max 0.18, (0.3,0.4,0) has length 0.5 and is scaled by 0.36 to (0.108,0.144,0).
        if (length <= max) return value;
        return value.scale(max / length);
    }

    /**
     * A null vector counts as not finite, so every caller rejects it.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
