package com.draritix.objanim.client.sculpt;

import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pure depth arbitration between a standing-tree hit, a felled-tree hit and
 * an ordinary block hit along the same ray.
 */
public final class AxeHitArbiter {
    public enum Winner {
        NONE,
        FELLED_TREE,
        STANDING_TREE
    }

    /**
     * Distances within 0.0001 blocks of each other count as level for the comparisons below.
     */
    private static final double DISTANCE_EPSILON = 1.0e-4d;

    private AxeHitArbiter() {
    }

    /**
     * Vanilla handling is suppressed for a VRRW tree part whose owner is not
     * resolved yet, or whose owner's mode is known and is not procedural.
     */
    public static boolean suppressVanillaForVrrwTreePart(boolean treePart, boolean ownerResolved,
                                                         boolean modeKnown, boolean procedural) {
        // A block that is not a tree part never has vanilla handling suppressed.
        if (!treePart) {
            return false;
        }
        if (!ownerResolved) {
            return true;
        }
        // An owner whose mode is still unknown leaves vanilla handling in place.
        return modeKnown && !procedural;
    }

    /**
     * @param felledDistance distance to the felled-tree hit, or infinity for no hit.
     * @param standingDistance distance to the standing-tree hit, or infinity for no hit.
     * @param blockDistance distance to the block hit, or infinity for no hit.
     * @param blockBelongsToStandingTree whether that block is part of the standing tree;
     *        such a block never occludes the standing tree or the felled tree.
     */
    public static Winner choose(double felledDistance, double standingDistance,
                                double blockDistance, boolean blockBelongsToStandingTree) {
        double felled = finiteDistance(felledDistance);
        double standing = finiteDistance(standingDistance);
        // A block that is part of the standing tree is treated as no block hit at all.
        double block = blockBelongsToStandingTree
                ? Double.POSITIVE_INFINITY
                : finiteDistance(blockDistance);

        // The standing tree wins ties with the felled tree; a block must be
        // strictly nearer (beyond the epsilon) to take the ray from either.
        if (standing < Double.POSITIVE_INFINITY
                && standing <= felled + DISTANCE_EPSILON
                && standing + DISTANCE_EPSILON < block) {
            return Winner.STANDING_TREE;
        }
        // The felled tree must be nearer than the standing tree by more than the epsilon. For
        // example, felled 2.0 against standing 2.00005 still goes to the standing tree.
        if (felled < Double.POSITIVE_INFINITY
                && felled + DISTANCE_EPSILON < standing
                && felled + DISTANCE_EPSILON < block) {
            return Winner.FELLED_TREE;
        }
        return Winner.NONE;
    }

    public static double blockDistance(HitResult hit, Vec3 eye, Vec3 lookDirection, double reach) {
        // A miss or an entity hit counts as no block at all.
        return hit != null && hit.getType() == HitResult.Type.BLOCK
                ? distanceAlongRay(eye, lookDirection, hit.getLocation(), reach)
                : Double.POSITIVE_INFINITY;
    }

    /**
     * Distance from the eye to the point projected onto the look ray. Points
     * behind the eye, beyond reach, or more than 0.25 blocks off the ray give
     * infinity.
     */
    public static double distanceAlongRay(Vec3 eye, Vec3 direction, Vec3 point, double reach) {
        if (!finite(eye) || !finite(direction) || !finite(point) || !Double.isFinite(reach) || reach <= 0d) {
            return Double.POSITIVE_INFINITY;
        }
        double directionLength = direction.lengthSqr();
        // The direction need not be unit length, since the projection divides by its length. A
        // zero-length direction has no ray.
        if (!Double.isFinite(directionLength) || directionLength <= 1.0e-12d) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = point.x - eye.x;
        double dy = point.y - eye.y;
        double dz = point.z - eye.z;
        double along = (dx * direction.x + dy * direction.y + dz * direction.z)
                / Math.sqrt(directionLength);
        if (!Double.isFinite(along) || along < 0d || along > reach + DISTANCE_EPSILON) {
            return Double.POSITIVE_INFINITY;
        }
        double distanceSq = dx * dx + dy * dy + dz * dz;
        // Rounding can push the difference slightly negative, so it is clamped at 0. The limit
        // 0.0625 is 0.25 squared.
        double lateralSq = Math.max(0d, distanceSq - along * along);
        return lateralSq <= 0.0625d ? along : Double.POSITIVE_INFINITY;
    }

    private static double finiteDistance(double distance) {
        // NaN, infinite and negative distances all count as no hit.
        return Double.isFinite(distance) && distance >= 0d ? distance : Double.POSITIVE_INFINITY;
    }

    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
