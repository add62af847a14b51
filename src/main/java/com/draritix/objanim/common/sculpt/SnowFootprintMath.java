/*
 * Conservative geometry for deciding which integer block cells a round or capsule-shaped footprint
 * touches in the horizontal XZ plane, plus a count of evenly spaced stamps along a path. The two
 * touched-block helpers give an inclusive floor range, widened slightly, that a caller can scan
 * and then filter with circleIntersectsBlock or capsuleIntersectsBlock. The capsule test first
 * clips its core segment against the unit square, then falls back to endpoint-to-square and
 * corner-to-segment distances. All methods are static and share only the epsilon constant.
 */
package com.draritix.objanim.common.sculpt;

public final class SnowFootprintMath {
    /**
     * Widens ranges and distance comparisons so that exact tangency counts as touching; it also
     * marks an axis delta as too small to divide by.
     */
    private static final double DISTANCE_EPSILON = 1.0e-12D;

    private SnowFootprintMath() {
    }

    /**
     * Floors by truncation: the cast rounds toward zero, so -2.5 truncates to -2, and since -2.5 <
     * -2 the result is -3, while -3.0 stays -3.
     */
    public static int fastFloor(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("finite coordinate required");
        }
        // Values at or beyond the int range saturate to the int limits before the cast.
        if (value <= -2147483648.0D) {
            return Integer.MIN_VALUE;
        }
        if (value >= 2147483647.0D) {
            return Integer.MAX_VALUE;
        }
        int truncated = (int) value;
        return value < (double) truncated ? truncated - 1 : truncated;
    }

    public static int minimumTouchedBlock(double center, double radius) {
        if (!Double.isFinite(center) || !Double.isFinite(radius) || radius < 0.0D) {
            throw new IllegalArgumentException("finite centre and non-negative radius required");
        }
        // Centre 5.5 with radius 0.5 gives floor(5.0 - 1e-12) = 4, so block 4, whose edge is
        // tangent at x = 5, is kept in the range.
        return fastFloor(center - radius - DISTANCE_EPSILON);
    }

    public static int maximumTouchedBlock(double center, double radius) {
        if (!Double.isFinite(center) || !Double.isFinite(radius) || radius < 0.0D) {
            throw new IllegalArgumentException("finite centre and non-negative radius required");
        }
        // Centre 4.5 with radius 0.5 gives floor(5.0 + 1e-12) = 5, so block 5, whose edge is
        // tangent at x = 5, is kept.
        return fastFloor(center + radius + DISTANCE_EPSILON);
    }

    /**
     * Conservative circle/square intersection in the XZ plane.
     *
     * <p>A small epsilon makes exact tangency count as touching.</p>
     */
    public static boolean circleIntersectsBlock(
            double centerX, double centerZ, double radius, int blockX, int blockZ) {
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ)
                || !Double.isFinite(radius) || radius < 0.0D) {
            // Bad input yields false here, whereas the range helpers throw.
            return false;
        }
        // Clamping the centre into the square gives its nearest point, so a centre inside the
        // block has distance zero.
        double nearestX = Math.max(blockX, Math.min(blockX + 1.0D, centerX));
        double nearestZ = Math.max(blockZ, Math.min(blockZ + 1.0D, centerZ));
        double dx = centerX - nearestX;
        double dz = centerZ - nearestZ;
        // The epsilon is added to the squared radius, so the tolerance is in squared units.
        return dx * dx + dz * dz <= radius * radius + DISTANCE_EPSILON;
    }

    /**
     * Conservative capsule/square intersection for one horizontal footprint.
     *
     * <p>The capsule's core segment runs {@code halfLength} to either side of
     * the centre along the normalised axis (the X axis when the given axis is
     * degenerate). A block is touched when the segment crosses it, or when
     * an endpoint or one of the block's corners lies within {@code radius}.</p>
     */
    public static boolean capsuleIntersectsBlock(
            double centerX, double centerZ, double axisX, double axisZ,
            double halfLength, double radius, int blockX, int blockZ) {
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ)
                || !Double.isFinite(axisX) || !Double.isFinite(axisZ)
                || !Double.isFinite(halfLength) || !Double.isFinite(radius)
                || halfLength < 0.0D || radius < 0.0D) {
            return false;
        }
        double directionX;
        double directionZ;
        double directionLengthSquared = axisX * axisX + axisZ * axisZ;
        // A squared length of 1e-24 means an axis length of 1e-12 or less, which is treated as no
        // direction.
        if (directionLengthSquared <= 1.0e-24D) {
            directionX = 1.0D;
            directionZ = 0.0D;
        } else {
            double inverse = 1.0D / Math.sqrt(directionLengthSquared);
            directionX = axisX * inverse;
            directionZ = axisZ * inverse;
        }
        // These are the segment endpoints; with halfLength 0 they coincide and the capsule acts as
        // a circle.
        double ax = centerX - directionX * halfLength;
        double az = centerZ - directionZ * halfLength;
        double bx = centerX + directionX * halfLength;
        double bz = centerZ + directionZ * halfLength;
        double minX = blockX;
        double maxX = blockX + 1.0D;
        double minZ = blockZ;
        double maxZ = blockZ + 1.0D;

        if (segmentIntersectsAabb(ax, az, bx, bz, minX, maxX, minZ, maxZ)) {
            return true;
        }
        // When the segment misses the square, the closest pair of points always involves an
        // endpoint or a square corner, so these six distances cover every near miss.
        double radiusSquared = radius * radius + DISTANCE_EPSILON;
        return pointAabbDistanceSquared(ax, az, minX, maxX, minZ, maxZ)
                <= radiusSquared
                || pointAabbDistanceSquared(bx, bz, minX, maxX, minZ, maxZ)
                <= radiusSquared
                || pointSegmentDistanceSquared(minX, minZ, ax, az, bx, bz)
                <= radiusSquared
                || pointSegmentDistanceSquared(minX, maxZ, ax, az, bx, bz)
                <= radiusSquared
                || pointSegmentDistanceSquared(maxX, minZ, ax, az, bx, bz)
                <= radiusSquared
                || pointSegmentDistanceSquared(maxX, maxZ, ax, az, bx, bz)
                <= radiusSquared;
    }

    /**
     * Slab clipping: the segment's parameter t starts as [0, 1], and each axis narrows it to where
     * the segment lies between that axis's bounds.
     */
    private static boolean segmentIntersectsAabb(
            double startX, double startZ, double endX, double endZ,
            double minX, double maxX, double minZ, double maxZ) {
        double deltaX = endX - startX;
        double deltaZ = endZ - startZ;
        double entry = 0.0D;
        double exit = 1.0D;

        // A segment parallel to this axis has no slab crossing, so it only has to start inside the
        // bounds.
        if (Math.abs(deltaX) <= DISTANCE_EPSILON) {
            if (startX < minX - DISTANCE_EPSILON || startX > maxX + DISTANCE_EPSILON) {
                return false;
            }
        } else {
            // Start x 0.5, end x 2.5, block [1, 2]: delta 2 gives times 0.25 and 0.75.
            double timeA = (minX - startX) / deltaX;
            double timeB = (maxX - startX) / deltaX;
            // For a negative delta the far edge is reached first, so the times are swapped.
            if (timeA > timeB) {
                double temporary = timeA;
                timeA = timeB;
                timeB = temporary;
            }
            entry = Math.max(entry, timeA);
            exit = Math.min(exit, timeB);
            if (entry > exit + DISTANCE_EPSILON) {
                return false;
            }
        }

        if (Math.abs(deltaZ) <= DISTANCE_EPSILON) {
            // Here the X interval is already non-empty, so only the Z position needs checking.
            return startZ >= minZ - DISTANCE_EPSILON && startZ <= maxZ + DISTANCE_EPSILON;
        }
        double timeA = (minZ - startZ) / deltaZ;
        double timeB = (maxZ - startZ) / deltaZ;
        if (timeA > timeB) {
            double temporary = timeA;
            timeA = timeB;
            timeB = temporary;
        }
        entry = Math.max(entry, timeA);
        exit = Math.min(exit, timeB);
        return entry <= exit + DISTANCE_EPSILON;
    }

    private static double pointAabbDistanceSquared(
            double x, double z, double minX, double maxX, double minZ, double maxZ) {
        double nearestX = Math.max(minX, Math.min(maxX, x));
        double nearestZ = Math.max(minZ, Math.min(maxZ, z));
        double dx = x - nearestX;
        double dz = z - nearestZ;
        return dx * dx + dz * dz;
    }

    private static double pointSegmentDistanceSquared(
            double x, double z, double startX, double startZ, double endX, double endZ) {
        double deltaX = endX - startX;
        double deltaZ = endZ - startZ;
        double lengthSquared = deltaX * deltaX + deltaZ * deltaZ;
        // A zero-length segment falls back to plain point distance and avoids dividing by zero.
        if (lengthSquared <= 1.0e-24D) {
            double dx = x - startX;
            double dz = z - startZ;
            return dx * dx + dz * dz;
        }
        // Projects the point onto the line; clamping to [0, 1] keeps the closest point on the
        // segment.
        double alongRatio = ((x - startX) * deltaX + (z - startZ) * deltaZ)
                / lengthSquared;
        alongRatio = Math.max(0.0D, Math.min(1.0D, alongRatio));
        double closestX = startX + deltaX * alongRatio;
        double closestZ = startZ + deltaZ * alongRatio;
        double dx = x - closestX;
        double dz = z - closestZ;
        return dx * dx + dz * dz;
    }

    public static int requiredStampCount(double travelDistance, double stepDistance) {
        if (!Double.isFinite(travelDistance) || travelDistance <= 0.0D
                || !Double.isFinite(stepDistance) || stepDistance <= 0.0D) {
            return 0;
        }
        // Travel 2.5 with step 1 gives 2 stamps; travel shorter than one step gives 0.
        double count = Math.floor(travelDistance / stepDistance);
        // Very long travel saturates at Integer.MAX_VALUE.
        return count >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
    }
}
