/*
 * Casts a world-space ray against a detached payload's density field. trace moves the ray into the
 * payload's local sampling frame and steps along it in sixteenth-block increments until a sample
 * reaches the ISO density. It then bisects between the last outside distance and the first inside
 * distance. The result is a Hit with the distance, the sample count and both local and world
 * points, or null when an input is non-finite, the reach is non-positive, or nothing solid lies
 * within the capped reach.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.BlockPos;

/**
 * Bounded ray march against the density field of a detached payload.
 */
final class SculptDebrisDensityRaycast {
    /**
     * A sample counts as solid when its density is at least this value; non-finite densities count
     * as empty.
     */
    private static final float ISO = 128.0f / 255.0f;
    static final double STEP = 1.0d / 16.0d;
    static final double MAX_REACH = 6.0d;
    /**
     * 96 steps of STEP exactly cover MAX_REACH, so this cap never cuts a full-length march short.
     */
    static final int MAX_STEPS = 96;
    /**
     * Four halvings narrow a 1/16-block bracket to 1/256 block.
     */
    private static final int REFINE_STEPS = 4;

    private SculptDebrisDensityRaycast() {
    }

    @FunctionalInterface
    interface Sampler { float sample(double x, double y, double z); }

    record Hit(double distance, int samples, double localX, double localY, double localZ,
            double worldX, double worldY, double worldZ) {
        Hit {
            // The sample limit is 1 start sample plus MAX_STEPS march samples plus REFINE_STEPS
            // refinements, the most that trace can take.
            if (!SculptDebrisDensityRaycast.finite(distance) || distance < 0.0d ||
                    samples <= 0 || samples > MAX_STEPS + REFINE_STEPS + 1 ||
                    !SculptDebrisDensityRaycast.finite(localX) || !SculptDebrisDensityRaycast.finite(localY) ||
                    !SculptDebrisDensityRaycast.finite(localZ) || !SculptDebrisDensityRaycast.finite(worldX) ||
                    !SculptDebrisDensityRaycast.finite(worldY) || !SculptDebrisDensityRaycast.finite(worldZ))
                throw new IllegalArgumentException("Invalid detached density hit");
        }
        /** The world block whose permissions should be checked for this hit. */
        BlockPos permissionBlock() { return BlockPos.containing(worldX, worldY, worldZ); }
    }

    /** Marches a world-space ray through the rotated payload; returns null when nothing is hit. */
    static Hit trace(Sampler sampler, double centerX, double centerY, double centerZ,
            double bodyX, double bodyY, double bodyZ, double angleX, double angleY, double angleZ,
            double originX, double originY, double originZ,
            double directionX, double directionY, double directionZ, double reach) {
        if (sampler == null || !SculptDebrisDensityRaycast.finite(centerX) ||
                !SculptDebrisDensityRaycast.finite(centerY) || !SculptDebrisDensityRaycast.finite(centerZ) ||
                !SculptDebrisDensityRaycast.finite(bodyX) || !SculptDebrisDensityRaycast.finite(bodyY) ||
                !SculptDebrisDensityRaycast.finite(bodyZ) || !SculptDebrisDensityRaycast.finite(angleX) ||
                !SculptDebrisDensityRaycast.finite(angleY) || !SculptDebrisDensityRaycast.finite(angleZ) ||
                !SculptDebrisDensityRaycast.finite(originX) ||
                !SculptDebrisDensityRaycast.finite(originY) || !SculptDebrisDensityRaycast.finite(originZ) ||
                !SculptDebrisDensityRaycast.finite(directionX) || !SculptDebrisDensityRaycast.finite(directionY) ||
                !SculptDebrisDensityRaycast.finite(directionZ) || !SculptDebrisDensityRaycast.finite(reach) || reach <= 0.0d)
            return null;
        double directionLength = Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        if (!SculptDebrisDensityRaycast.finite(directionLength) || directionLength < 1.0e-9d) return null;
        // The caller's reach is honored only up to MAX_REACH, and the direction is normalized so
        // distances are measured in blocks along the ray.
        double maxReach = Math.min(MAX_REACH, reach);
        double scale = 1.0d / directionLength;
        directionX *= scale;
        directionY *= scale;
        directionZ *= scale;

        // The origin's offset from the body position and the direction go through the same matrix,
        // anchored at center, so the march runs in the sampler's coordinates; the world hit point
        // below reuses the same distance along the normalized world ray.
        double[] r = new double[9];
        SculptDebrisRotation.matrix(angleX, angleY, angleZ, r);
        double localDx = originX - bodyX;
        double localDy = originY - bodyY;
        double localDz = originZ - bodyZ;
        double baseX = centerX + r[0] * localDx + r[3] * localDy + r[6] * localDz;
        double baseY = centerY + r[1] * localDx + r[4] * localDy + r[7] * localDz;
        double baseZ = centerZ + r[2] * localDx + r[5] * localDy + r[8] * localDz;
        double dirX = r[0] * directionX + r[3] * directionY + r[6] * directionZ;
        double dirY = r[1] * directionX + r[4] * directionY + r[7] * directionZ;
        double dirZ = r[2] * directionX + r[5] * directionY + r[8] * directionZ;
        // Reach 2.5 gives 40 segments; reach 2.51 gives 41, with the last one clamped to 2.51 by
        // the min below.
        int segments = Math.min(MAX_STEPS, Math.max(1, (int) Math.ceil(maxReach / STEP)));
        int samples = 0;
        double lastOutside = 0.0d;
        // A ray that starts inside the solid hits at distance 0 with one sample and reports the
        // world origin itself.
        if (inside(sampler, baseX, baseY, baseZ))
            return hit(0.0d, 1, baseX, baseY, baseZ, originX, originY, originZ);
        samples = 1;
        for (int i = 1; i <= segments; i++) {
            double distance = Math.min(maxReach, i * STEP);
            double x = baseX + dirX * distance;
            double y = baseY + dirY * distance;
            double z = baseZ + dirZ * distance;
            boolean inside = inside(sampler, x, y, z);
            samples++;
            if (inside) {
                // Bisection moves high only onto inside samples, so the reported distance is one
                // that tested solid.
                double low = lastOutside;
                double high = distance;
                for (int j = 0; j < REFINE_STEPS; j++) {
                    double mid = (low + high) * 0.5d;
                    if (inside(sampler, baseX + dirX * mid, baseY + dirY * mid, baseZ + dirZ * mid)) high = mid;
                    else low = mid;
                    samples++;
                }
                double hitLocalX = baseX + dirX * high;
                double hitLocalY = baseY + dirY * high;
                double hitLocalZ = baseZ + dirZ * high;
                // The world point comes from the original normalized world ray at the refined
                // distance, not from transforming the local point back.
                return hit(high, samples, hitLocalX, hitLocalY, hitLocalZ,
                        originX + directionX * high, originY + directionY * high, originZ + directionZ * high);
            }
            lastOutside = distance;
            // Ends the march once the clamped reach itself has been sampled.
            if (distance >= maxReach) break;
        }
        return null;
    }

    private static Hit hit(double distance, int samples, double lx, double ly, double lz,
            double wx, double wy, double wz) {
        return new Hit(distance, samples, lx, ly, lz, wx, wy, wz);
    }

    private static boolean inside(Sampler sampler, double localX, double localY, double localZ) {
        float density = sampler.sample(localX, localY, localZ);
        return Float.isFinite(density) && density >= ISO;
    }

    private static boolean finite(double value) { return Double.isFinite(value); }
}
