/*
 * Finds the first moment a box-shaped body collides while its position and three angles move
 * linearly between two poses, using a caller's probe that rates single poses as CLEAR, HIT or
 * UNRESOLVED. sweep probes the start pose and asks requiredSubsteps how finely the interval must
 * be sampled. It then walks evenly spaced fractions until the first HIT, bisects between the last
 * clear fraction and that hit, and hands the bracket to contactAt to build the contact and its
 * normal. Every probe call goes through safeProbe, so a probe that throws or returns null makes
 * the sweep UNRESOLVED rather than CLEAR.
 */
package com.draritix.objanim.common.sculpt;

/** Conservative time-of-impact sweep over a six-DOF pose interval. */
public final class SculptDebrisContinuousSweep {
    /**
     * Sweeps that need more samples than this are reported UNRESOLVED instead of being sampled
     * more coarsely.
     */
    public static final int MAX_SUBSTEPS = 48;
    /**
     * Upper bound on the body's combined linear and rotational travel between two samples; it also
     * caps the offset of the side probes in contactAt.
     */
    private static final double MAX_LINEAR_SUBSTEP = 0.125d;
    /**
     * Six halvings shrink the bracket around the impact to 1/64 of one substep, which is 1/512 of
     * the sweep when there are 8 substeps.
     */
    private static final int BISECTION_STEPS = 6;

    /**
     * UNRESOLVED means the probe could not decide, and at any stage of the sweep it turns into an
     * unresolved contact.
     */
    public enum PoseStatus { CLEAR, HIT, UNRESOLVED }

    /**
     * Receives a position, three angles and the body; the angles are the raw interpolated values
     * and are not wrapped into any range.
     */
    @FunctionalInterface
    public interface PoseProbe {
        PoseStatus probe(double x, double y, double z, double ax, double ay, double az,
                SculptDebrisRigidMotion.Body body);
    }

    /** Optional contact normal reported by a probe for its last hit. */
    public interface CollisionNormalProvider {
        boolean hasCollisionNormal();

        double collisionNormalX();

        double collisionNormalY();

        double collisionNormalZ();

        /**
         * Defaults to NaN for providers that report no depth.
         */
        default double collisionPenetrationDepth() {
            return Double.NaN;
        }
    }

    private SculptDebrisContinuousSweep() {
    }

    public static SculptDebrisRigidMotion.Contact sweep(double x0, double y0, double z0,
            double x1, double y1, double z1, double ax0, double ay0, double az0,
            double ax1, double ay1, double az1, SculptDebrisRigidMotion.Body body,
            PoseProbe probe) {
        if (body == null || probe == null) return SculptDebrisRigidMotion.Contact.UNRESOLVED;
        PoseStatus status0 = safeProbe(probe, x0, y0, z0, ax0, ay0, az0, body);
        if (status0 == PoseStatus.UNRESOLVED)
            return SculptDebrisRigidMotion.Contact.UNRESOLVED;
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        // Wraps each angle change into [-π, π] so the body turns the short way; a delta of 6.0 rad
        // becomes about -0.283 rad, which also keeps the substep count down.
        double dax = shortestAngle(ax1 - ax0);
        double day = shortestAngle(ay1 - ay0);
        double daz = shortestAngle(az1 - az0);
        int steps = requiredSubsteps(dx, dy, dz, dax, day, daz, body);
        // Both a -1 from requiredSubsteps and a count above MAX_SUBSTEPS give up. This check runs
        // before the start-HIT case, so a start pose that already overlaps but needs too many
        // steps is still UNRESOLVED.
        if (steps <= 0 || steps > MAX_SUBSTEPS)
            return SculptDebrisRigidMotion.Contact.UNRESOLVED;
        // The body already overlaps at the start, so the contact is reported at fraction 0 without
        // any search.
        if (status0 == PoseStatus.HIT)
            return contactAt(probe, 0.0d, 0.0d, x0, y0, z0, dx, dy, dz,
                    ax0, ay0, az0, dax, day, daz, body);
        // Fraction of the last sample known to be CLEAR; it starts at 0 because the start pose
        // probed CLEAR.
        double lastClear = 0.0d;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / (double) steps;
            PoseStatus status = sample(probe, t, x0, y0, z0, dx, dy, dz, ax0, ay0, az0, dax, day, daz, body);
            if (status == PoseStatus.UNRESOLVED)
                return SculptDebrisRigidMotion.Contact.UNRESOLVED;
            if (status == PoseStatus.HIT) {
                double clear = lastClear;
                double hit = t;
                // Bisection moves clear only onto CLEAR poses and hit only onto HIT poses, so the
                // bracket keeps one free end and one blocked end.
                for (int k = 0; k < BISECTION_STEPS; k++) {
                    double mid = (clear + hit) * 0.5d;
                    PoseStatus midStatus = sample(probe, mid, x0, y0, z0, dx, dy, dz,
                            ax0, ay0, az0, dax, day, daz, body);
                    if (midStatus == PoseStatus.UNRESOLVED)
                        return SculptDebrisRigidMotion.Contact.UNRESOLVED;
                    if (midStatus == PoseStatus.HIT) hit = mid;
                    else clear = mid;
                }
                // The contact's fraction is the clear end of the bracket, while contactAt builds
                // the normal at the hit end.
                return contactAt(probe, clear, hit, x0, y0, z0, dx, dy, dz,
                        ax0, ay0, az0, dax, day, daz, body);
            }
            lastClear = t;
        }
        // Every sample up to and including t = 1, the end pose, was CLEAR.
        return SculptDebrisRigidMotion.Contact.CLEAR;
    }

    /**
     * Bounds the sampling by a conservative travel distance: the linear distance plus the
     * bounding-sphere radius of the half extents times the summed absolute rotation. With half
     * extents of 0.5 the radius is about 0.866. Moving 1 block while turning 0.5 rad gives 1 +
     * 0.433 = 1.433, and 1.433 / min(0.125, 0.5) rounds up to 12 steps; with no rotation it is 8.
     */
    static int requiredSubsteps(double dx, double dy, double dz, double dax, double day, double daz,
            SculptDebrisRigidMotion.Body body) {
        double linear = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double angularRadians = Math.abs(dax) + Math.abs(day) + Math.abs(daz);
        double radius = Math.sqrt(body.halfX() * body.halfX()
                + body.halfY() * body.halfY() + body.halfZ() * body.halfZ());
        double effective = linear + radius * angularRadians;
        double smallestHalfExtent = Math.min(body.halfX(), Math.min(body.halfY(), body.halfZ()));
        // The step never exceeds the thinnest half extent, so the body moves at most half its
        // thinnest thickness between two samples.
        double maxStep = Math.min(MAX_LINEAR_SUBSTEP, smallestHalfExtent);
        // Returns -1 when a half extent is non-positive or non-finite or the motion is non-finite;
        // zero motion still yields one step through Math.max.
        if (!Double.isFinite(effective) || !Double.isFinite(maxStep) || maxStep <= 0.0d) return -1;
        return Math.max(1, (int) Math.ceil(effective / maxStep));
    }

    private static PoseStatus sample(PoseProbe probe, double t, double x0, double y0, double z0,
            double dx, double dy, double dz, double ax0, double ay0, double az0,
            double dax, double day, double daz, SculptDebrisRigidMotion.Body body) {
        // Interpolates the position and each angle linearly at fraction t, without re-wrapping the
        // angles.
        return safeProbe(probe, x0 + dx * t, y0 + dy * t, z0 + dz * t,
                ax0 + dax * t, ay0 + day * t, az0 + daz * t, body);
    }

    /**
     * Turns a null result or a RuntimeException from the probe into UNRESOLVED.
     */
    private static PoseStatus safeProbe(PoseProbe probe, double x, double y, double z,
            double ax, double ay, double az, SculptDebrisRigidMotion.Body body) {
        try {
            PoseStatus status = probe.probe(x, y, z, ax, ay, az, body);
            return status == null ? PoseStatus.UNRESOLVED : status;
        } catch (RuntimeException ignored) {
            return PoseStatus.UNRESOLVED;
        }
    }

    private static SculptDebrisRigidMotion.Contact contactAt(PoseProbe probe,
            double clearFraction, double hitFraction, double x0, double y0, double z0,
            double dx, double dy, double dz, double ax0, double ay0, double az0,
            double dax, double day, double daz, SculptDebrisRigidMotion.Body body) {
        // The pose is rebuilt at the hit fraction, which is 0 when the start pose already
        // overlapped.
        double x = x0 + dx * hitFraction;
        double y = y0 + dy * hitFraction;
        double z = z0 + dz * hitFraction;
        double ax = ax0 + dax * hitFraction;
        double ay = ay0 + day * hitFraction;
        double az = az0 + daz * hitFraction;
        // Re-probe the hit pose so a provider's normal belongs to this exact pose.
        PoseStatus hitStatus = safeProbe(probe, x, y, z, ax, ay, az, body);
        if (hitStatus == PoseStatus.UNRESOLVED) return SculptDebrisRigidMotion.Contact.UNRESOLVED;
        // A provider's normal is used only when the re-probe says HIT and the provider has a
        // normal; it is returned as reported, without normalizing.
        if (hitStatus == PoseStatus.HIT
                && probe instanceof CollisionNormalProvider provider
                && provider.hasCollisionNormal()) {
            double normalX = provider.collisionNormalX();
            double normalY = provider.collisionNormalY();
            double normalZ = provider.collisionNormalZ();
            // This is the squared length, so zero, near-zero or non-finite normals fall through to
            // the estimate below.
            double length = normalX * normalX + normalY * normalY + normalZ * normalZ;
            if (Double.isFinite(length) && length > 1.0e-12d) {
                return new SculptDebrisRigidMotion.Contact(true, clearFraction,
                        normalX, normalY, normalZ);
            }
        }
        // Estimate the normal from which side of the hit pose is occupied; when that
        // is inconclusive, oppose the dominant axis of motion.
        double boundarySpan = Math.min(body.halfX(), Math.min(body.halfY(), body.halfZ()));
        // Offset for the side probes is a quarter of the thinnest half extent, clamped to [0.001,
        // 0.125]: half extents of 0.5 give 0.125, and 0.02 gives 0.005.
        double correction = Math.min(MAX_LINEAR_SUBSTEP,
                Math.max(1.0e-3d, boundarySpan * 0.25d));
        PoseStatus xPlus = safeProbe(probe, x + correction, y, z, ax, ay, az, body);
        PoseStatus xMinus = safeProbe(probe, x - correction, y, z, ax, ay, az, body);
        PoseStatus yPlus = safeProbe(probe, x, y + correction, z, ax, ay, az, body);
        PoseStatus yMinus = safeProbe(probe, x, y - correction, z, ax, ay, az, body);
        PoseStatus zPlus = safeProbe(probe, x, y, z + correction, ax, ay, az, body);
        PoseStatus zMinus = safeProbe(probe, x, y, z - correction, ax, ay, az, body);
        // If any side probe is undecided, the whole contact is UNRESOLVED rather than a guessed
        // normal.
        if (xPlus == PoseStatus.UNRESOLVED || xMinus == PoseStatus.UNRESOLVED
                || yPlus == PoseStatus.UNRESOLVED || yMinus == PoseStatus.UNRESOLVED
                || zPlus == PoseStatus.UNRESOLVED || zMinus == PoseStatus.UNRESOLVED)
            return SculptDebrisRigidMotion.Contact.UNRESOLVED;
        // An axis points toward its clear side only when exactly one of its two offsets hits; if
        // both or neither hit it stays 0. Each component is therefore -1, 0 or 1, and the vector
        // is not unit length when several axes qualify.
        double outwardX = xMinus == PoseStatus.HIT && xPlus == PoseStatus.CLEAR ? 1.0d
                : xPlus == PoseStatus.HIT && xMinus == PoseStatus.CLEAR ? -1.0d : 0.0d;
        double outwardY = yMinus == PoseStatus.HIT && yPlus == PoseStatus.CLEAR ? 1.0d
                : yPlus == PoseStatus.HIT && yMinus == PoseStatus.CLEAR ? -1.0d : 0.0d;
        double outwardZ = zMinus == PoseStatus.HIT && zPlus == PoseStatus.CLEAR ? 1.0d
                : zPlus == PoseStatus.HIT && zMinus == PoseStatus.CLEAR ? -1.0d : 0.0d;
        if (outwardX == 0.0d && outwardY == 0.0d && outwardZ == 0.0d) {
            // Ties go to Y, then X, then Z, and the chosen axis points against the motion: dx =
            // 0.3, dy = -0.3 gives +Y. When no motion component exceeds 1e-9, the normal falls
            // back to +X.
            if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) && Math.abs(dy) > 1.0e-9d) outwardY = dy <= 0.0d ? 1.0d : -1.0d;
            else if (Math.abs(dx) >= Math.abs(dz) && Math.abs(dx) > 1.0e-9d) outwardX = dx <= 0.0d ? 1.0d : -1.0d;
            else if (Math.abs(dz) > 1.0e-9d) outwardZ = dz <= 0.0d ? 1.0d : -1.0d;
            else outwardX = 1.0d;
        }
        return new SculptDebrisRigidMotion.Contact(true, clearFraction, outwardX, outwardY, outwardZ);
    }

    private static double shortestAngle(double value) {
        // atan2 of the sine and cosine gives the equivalent angle in [-π, π].
        return Math.atan2(Math.sin(value), Math.cos(value));
    }
}
