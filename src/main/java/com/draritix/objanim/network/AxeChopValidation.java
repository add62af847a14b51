/*
 * Pure geometric checks on a reported axe hit, with no shared state, so they can be called in any
 * order. finitePacket screens the raw packet numbers, reachableAndFacing tests the hit point
 * against the player's eye, look vector and reach, and customSurfaceOccludesBlock settles whether
 * a custom bark hit stands in front of a block hit. Bad or overflowing input fails closed: the
 * first two return false, while the third returns true and so hands the hit to the custom surface.
 */
package com.draritix.objanim.network;

import net.minecraft.world.phys.Vec3;

/**
 * Server-side geometry contract for an otherwise valid replicated axe hit.
 * Coordinates are accepted only when finite, inside the allowed reach, and
 * oriented within the swing hemisphere.
 */
final class AxeChopValidation {
    /**
     * A cosine threshold between the look vector and the eye-to-hit direction; 0.25 admits hits up
     * to about 75.5 degrees off the look axis.
     */
    static final double MIN_FACING_DOT = 0.25;

    private AxeChopValidation() {}

    static boolean finitePacket(float hitY, double hitX, double hitWorldY, double hitZ) {
        return Float.isFinite(hitY) && Double.isFinite(hitX)
            && Double.isFinite(hitWorldY) && Double.isFinite(hitZ);
    }

    static boolean reachableAndFacing(
            Vec3 eye, Vec3 look, Vec3 hit, double allowedReach) {
        if (!finite(eye) || !finite(look) || !finite(hit)
                || !Double.isFinite(allowedReach) || allowedReach < 0.0) {
            return false;
        }
        double dx = hit.x - eye.x;
        double dy = hit.y - eye.y;
        double dz = hit.z - eye.z;
        // Squared values are compared, so no root is taken. With the eye at z 10, a hit at z 14
        // and a reach of 4, the comparison is 16 <= 16 and the hit passes.
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        double reachSquared = allowedReach * allowedReach;
        // A finite reach can still overflow once squared, for example Double.MAX_VALUE gives
        // infinity, which is rejected here.
        if (!Double.isFinite(distanceSquared) || !Double.isFinite(reachSquared)
                || distanceSquared > reachSquared) {
            return false;
        }
        // A hit within 0.001 of the eye has no usable direction, so it is accepted without the
        // facing test.
        if (distanceSquared <= 1e-6) return true;
        double lookLengthSquared = look.lengthSqr();
        if (!Double.isFinite(lookLengthSquared) || lookLengthSquared <= 1e-12) {
            return false;
        }
        // Dividing by both vector lengths yields the cosine of the angle. A hit straight behind a
        // +Z look gives -1 and fails the threshold.
        double facing = (dx * look.x + dy * look.y + dz * look.z)
            / Math.sqrt(distanceSquared * lookLengthSquared);
        return Double.isFinite(facing) && facing >= MIN_FACING_DOT;
    }

    /**
     * Custom bark owns an exact eye-space distance tie with the block hit;
     * invalid geometry fails closed.
     */
    static boolean customSurfaceOccludesBlock(
            Vec3 eye, Vec3 customHit, Vec3 blockHit) {
        if (!finite(eye) || !finite(customHit) || !finite(blockHit)) return true;
        double customDistance = eye.distanceToSqr(customHit);
        double blockDistance = eye.distanceToSqr(blockHit);
        // The 1e-8 slack on squared distances hands exact or near ties to the custom surface.
        return !Double.isFinite(customDistance)
            || !Double.isFinite(blockDistance)
            || customDistance <= blockDistance + 1e-8;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
            && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
