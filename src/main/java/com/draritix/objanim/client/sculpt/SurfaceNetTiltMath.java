/*
 * Fits a tilt normal to sampled surface heights and moves normals smoothly over time.
 * fitStandingPlane solves a least-squares plane of height over X and Z. It scores the fit from
 * residual, curvature, sample count and XZ spread, then writes a normal blended toward up by that
 * score, plus the statistics, into slots named by the index constants. advanceNormal limits
 * rotation per step with a deadband, interpolateNormal slerps between two normals by a partial
 * tick, and clampNormalFromUp caps tilt away from up. Degenerate input falls back to the up vector
 * (0, 1, 0), and every result goes into a caller-owned array.
 */
package com.draritix.objanim.client.sculpt;

final class SurfaceNetTiltMath {
    /**
     * Slot indices in the out array; RESULT_SIZE is the minimum length fitStandingPlane accepts.
     */
    static final int NORMAL_X = 0;
    static final int NORMAL_Y = 1;
    static final int NORMAL_Z = 2;
    static final int CONFIDENCE = 3;
    static final int RMS_RESIDUAL = 4;
    static final int CURVATURE = 5;
    static final int RESULT_SIZE = 6;

    // Bands mapping RMS residual and curvature from full to zero confidence.
    private static final double RESIDUAL_FULL_CONFIDENCE = 0.018;
    private static final double RESIDUAL_ZERO_CONFIDENCE = 0.105;
    private static final double CURVATURE_FULL_CONFIDENCE = 0.025;
    private static final double CURVATURE_ZERO_CONFIDENCE = 0.180;
    /**
     * Lengths, variances and sines at or below this are treated as zero.
     */
    private static final double SOLVE_EPSILON = 1.0e-12;

    private SurfaceNetTiltMath() {}

    /**
     * Least-squares fit of height over (X, Z) with equal sample weights. Writes a
     * confidence-scaled upward normal, the confidence, RMS residual and curvature into {@code out}.
     */
    static boolean fitStandingPlane(double[] xs, double[] heights, double[] zs,
                                    int sampleCount, double[] out) {
        // Resetting first means that even on a false return, a non-null out holds an upright
        // normal with zeroed statistics; on a too-short array, setUp fills only the slots that
        // fit.
        setUp(out);
        if (xs == null || heights == null || zs == null || out == null || out.length < RESULT_SIZE) {
            return false;
        }
        // Bounded by sampleCount and by the shortest array; a negative sampleCount becomes 0,
        // which leads to the valid < 3 rejection.
        int count = Math.max(0, Math.min(sampleCount, Math.min(xs.length,
                Math.min(heights.length, zs.length))));
        double sumX = 0.0;
        double sumY = 0.0;
        double sumZ = 0.0;
        int valid = 0;
        for (int i = 0; i < count; i++) {
            // Samples with any non-finite coordinate are skipped in all three passes, so they add
            // neither weight nor count.
            if (!finiteSample(xs[i], heights[i], zs[i])) continue;
            sumX += xs[i];
            sumY += heights[i];
            sumZ += zs[i];
            valid++;
        }
        // A plane needs at least three usable points.
        if (valid < 3) return false;

        double meanX = sumX / valid;
        double meanY = sumY / valid;
        double meanZ = sumZ / valid;
        // Centred second moments that form the 2x2 normal equations for the two slopes.
        double cxx = 0.0;
        double cxz = 0.0;
        double czz = 0.0;
        double cxy = 0.0;
        double czy = 0.0;
        for (int i = 0; i < count; i++) {
            if (!finiteSample(xs[i], heights[i], zs[i])) continue;
            double dx = xs[i] - meanX;
            double dy = heights[i] - meanY;
            double dz = zs[i] - meanZ;
            cxx += dx * dx;
            cxz += dx * dz;
            czz += dz * dz;
            cxy += dx * dy;
            czy += dz * dy;
        }
        // This determinant is zero when the points lie on a line in XZ. The cut-off is relative to
        // the square of the largest variance, so rejection does not depend on the units of the
        // spread.
        double determinant = cxx * czz - cxz * cxz;
        double covarianceScale = Math.max(cxx, czz);
        if (!Double.isFinite(determinant)
                || covarianceScale <= SOLVE_EPSILON
                || determinant <= 1.0e-12 * Math.max(1.0, covarianceScale * covarianceScale)) {
            return false;
        }

        // Cramer's rule. For corners (x, z, h) = (0,0,0), (1,0,0.5), (0,1,0), (1,1,0.5): cxx = czz
        // = 1, cxz = 0, cxy = 0.5 and czy = 0, so slopeX = 0.5 and slopeZ = 0.
        double slopeX = (cxy * czz - czy * cxz) / determinant;
        double slopeZ = (czy * cxx - cxy * cxz) / determinant;
        if (!Double.isFinite(slopeX) || !Double.isFinite(slopeZ)) return false;

        double residualSqr = 0.0;
        for (int i = 0; i < count; i++) {
            if (!finiteSample(xs[i], heights[i], zs[i])) continue;
            double predicted = meanY + slopeX * (xs[i] - meanX) + slopeZ * (zs[i] - meanZ);
            double residual = heights[i] - predicted;
            residualSqr += residual * residual;
        }
        double rmsResidual = Math.sqrt(residualSqr / valid);
        // Curvature reads the heights array by position, not by X and Z, so it depends on the
        // center-then-opposite-pairs sample order.
        double curvature = cardinalCurvature(heights, count);

        double residualConfidence = inverseSmoothBand(rmsResidual,
                RESIDUAL_FULL_CONFIDENCE, RESIDUAL_ZERO_CONFIDENCE);
        // Without a full cross stencil, curvature contributes a fixed moderate confidence.
        double curvatureConfidence = Double.isFinite(curvature)
                ? inverseSmoothBand(curvature, CURVATURE_FULL_CONFIDENCE, CURVATURE_ZERO_CONFIDENCE)
                : 0.70;
        // Three valid samples give 1/3, four give 2/3, and five or more give full confidence.
        double countConfidence = clamp01((valid - 2.0) / 3.0);
        // det / (cxx * czz) equals 1 minus the squared XZ correlation: it is 1 for spread that is
        // uncorrelated in X and Z and near 0 for nearly collinear points.
        double coverage = cxx > SOLVE_EPSILON && czz > SOLVE_EPSILON
                ? clamp01(determinant / (cxx * czz)) : 0.0;
        // Coverage at or below 0.05 gives 0, at or above 0.5 gives 1, and between them a smooth
        // ramp.
        double coverageConfidence = smoothStep(clamp01((coverage - 0.05) / 0.45));
        // The worse of the residual and curvature scores is scaled by the count and coverage
        // scores, so any one weak factor lowers the result.
        double confidence = clamp01(Math.min(residualConfidence, curvatureConfidence)
                * countConfidence * coverageConfidence);

        // Normal of h = slopeX * x + slopeZ * z is (-slopeX, 1, -slopeZ) normalised; with slopeX =
        // 0.5 and slopeZ = 0 this gives about (-0.447, 0.894, 0).
        double invLength = 1.0 / Math.sqrt(slopeX * slopeX + 1.0 + slopeZ * slopeZ);
        double nx = -slopeX * invLength;
        double ny = invLength;
        double nz = -slopeZ * invLength;
        // Blend toward upright by confidence so low-confidence fits stay upright.
        double visualX = nx * confidence;
        // This is a straight-line blend that writeNormalized then renormalises, not an angular
        // one; confidence 0 gives exactly (0, 1, 0).
        double visualY = 1.0 + (ny - 1.0) * confidence;
        double visualZ = nz * confidence;
        writeNormalized(visualX, visualY, visualZ, out);
        out[CONFIDENCE] = confidence;
        out[RMS_RESIDUAL] = rmsResidual;
        // A NaN curvature is reported as 0 so callers never read NaN from this slot.
        out[CURVATURE] = Double.isFinite(curvature) ? curvature : 0.0;
        return true;
    }

    /** Rotates current toward target by at most maxAngle; differences within deadband keep current. */
    static void advanceNormal(double currentX, double currentY, double currentZ,
                              double targetX, double targetY, double targetZ,
                              double maxAngle, double deadband, double[] out) {
        double currentLength = length(currentX, currentY, currentZ);
        // The negated comparison also catches a NaN length, so a NaN or zero vector is treated as
        // up.
        if (!(currentLength > SOLVE_EPSILON)) {
            currentX = 0.0;
            currentY = 1.0;
            currentZ = 0.0;
        } else {
            currentX /= currentLength;
            currentY /= currentLength;
            currentZ /= currentLength;
        }
        double targetLength = length(targetX, targetY, targetZ);
        if (!(targetLength > SOLVE_EPSILON)) {
            targetX = 0.0;
            targetY = 1.0;
            targetZ = 0.0;
        } else {
            targetX /= targetLength;
            targetY /= targetLength;
            targetZ /= targetLength;
        }

        // Clamping keeps rounding just past ±1 from sending acos to NaN.
        double dot = clamp(currentX * targetX + currentY * targetY + currentZ * targetZ, -1.0, 1.0);
        double angle = Math.acos(dot);
        // A negative deadband acts as 0; within the deadband, current is returned unchanged apart
        // from normalisation.
        if (!Double.isFinite(angle) || angle <= Math.max(0.0, deadband)) {
            writeNormalized(currentX, currentY, currentZ, out);
            return;
        }
        // A non-positive step limit means no movement at all.
        double boundedMax = Math.max(0.0, maxAngle);
        if (boundedMax <= 0.0) {
            writeNormalized(currentX, currentY, currentZ, out);
            return;
        }
        // The small tolerance lets a step that reaches the target land on it exactly, instead of
        // stopping through a slerp with a fraction a hair below 1.
        if (angle <= boundedMax + 1.0e-12) {
            writeNormalized(targetX, targetY, targetZ, out);
            return;
        }
        // The fraction makes the rotation exactly boundedMax; for example, angle 0.5 with maxAngle
        // 0.1 slerps with t = 0.2.
        slerp(currentX, currentY, currentZ, targetX, targetY, targetZ,
                boundedMax / angle, angle, out);
    }

    /** Slerps from previous to current by partialTick clamped to [0, 1]. */
    static void interpolateNormal(double previousX, double previousY, double previousZ,
                                  double currentX, double currentY, double currentZ,
                                  double partialTick, double[] out) {
        double previousLength = length(previousX, previousY, previousZ);
        double currentLength = length(currentX, currentY, currentZ);
        // If either vector is degenerate, out gets up and any slots past index 2 are zeroed by
        // setUp.
        if (!(previousLength > SOLVE_EPSILON) || !(currentLength > SOLVE_EPSILON)) {
            setUp(out);
            return;
        }
        previousX /= previousLength;
        previousY /= previousLength;
        previousZ /= previousLength;
        currentX /= currentLength;
        currentY /= currentLength;
        currentZ /= currentLength;
        // Clamping prevents extrapolation beyond either end; t = 0 gives previous and t = 1 gives
        // current.
        double t = clamp01(partialTick);
        double dot = clamp(previousX * currentX + previousY * currentY + previousZ * currentZ, -1.0, 1.0);
        double angle = Math.acos(dot);
        // Nearly identical normals skip the slerp and return current.
        if (!Double.isFinite(angle) || angle <= 1.0e-8) {
            writeNormalized(currentX, currentY, currentZ, out);
            return;
        }
        slerp(previousX, previousY, previousZ, currentX, currentY, currentZ, t, angle, out);
    }

    /**
     * Returns the angle in radians, from 0 to π, between two vectors of any length; a degenerate
     * vector gives 0.
     */
    static double angularDistance(double ax, double ay, double az,
                                  double bx, double by, double bz) {
        double aLength = length(ax, ay, az);
        double bLength = length(bx, by, bz);
        if (!(aLength > SOLVE_EPSILON) || !(bLength > SOLVE_EPSILON)) return 0.0;
        return Math.acos(clamp((ax * bx + ay * by + az * bz) / (aLength * bLength),
                -1.0, 1.0));
    }

    /**
     * Limits the normal's angle from world up to maxAngle while keeping its horizontal
     * direction; falls back to up when no direction is available.
     */
    static void clampNormalFromUp(double normalX, double normalY, double normalZ,
                                  double maxAngle, double[] out) {
        double normalLength = length(normalX, normalY, normalZ);
        if (normalLength <= SOLVE_EPSILON || !Double.isFinite(normalLength)) {
            setUp(out);
            return;
        }
        normalX /= normalLength;
        normalY /= normalLength;
        normalZ /= normalLength;
        // A non-finite maxAngle becomes 0, which keeps only an exactly upright normal and
        // otherwise returns up.
        double boundedMax = clamp(Double.isFinite(maxAngle) ? maxAngle : 0.0, 0.0, Math.PI);
        double angle = Math.acos(clamp(normalY, -1.0, 1.0));
        if (angle <= boundedMax + 1.0e-12) {
            writeNormalized(normalX, normalY, normalZ, out);
            return;
        }
        if (boundedMax <= 0.0) {
            setUp(out);
            return;
        }
        double horizontalLength = Math.sqrt(normalX * normalX + normalZ * normalZ);
        // The tilt exceeds the limit but there is no horizontal direction, meaning the normal
        // points straight down, so up is used.
        if (horizontalLength <= SOLVE_EPSILON) {
            setUp(out);
            return;
        }
        // Rebuilds the vector with height cos(max) and horizontal length sin(max), so its angle
        // from up is exactly max; for example, (1, 0, 0) with max π/4 becomes about (0.707, 0.707,
        // 0).
        double horizontalScale = Math.sin(boundedMax) / horizontalLength;
        writeNormalized(normalX * horizontalScale, Math.cos(boundedMax),
                normalZ * horizontalScale, out);
    }

    private static double cardinalCurvature(double[] heights, int count) {
        // heights[0] is the center; heights[1..2] and heights[3..4] are opposite neighbour pairs.
        if (heights == null || count < 5 || heights.length < 5 || !Double.isFinite(heights[0])) {
            return Double.NaN;
        }
        // Second difference |h1 + h2 - 2h0| along each axis, keeping the larger; h0 = 0 with h1 =
        // h2 = 0.1 gives 0.2.
        double curvature = 0.0;
        boolean measured = false;
        if (Double.isFinite(heights[1]) && Double.isFinite(heights[2])) {
            curvature = Math.abs(heights[1] + heights[2] - 2.0 * heights[0]);
            measured = true;
        }
        if (Double.isFinite(heights[3]) && Double.isFinite(heights[4])) {
            curvature = Math.max(curvature, Math.abs(heights[3] + heights[4] - 2.0 * heights[0]));
            measured = true;
        }
        // NaN when neither pair is finite, which makes the caller fall back to the fixed curvature
        // confidence.
        return measured ? curvature : Double.NaN;
    }

    private static void slerp(double ax, double ay, double az,
                              double bx, double by, double bz,
                              double t, double angle, double[] out) {
        // When sin(angle) is near zero, the weights would divide by almost nothing, so a linear
        // blend is renormalised instead.
        double sinAngle = Math.sin(angle);
        if (Math.abs(sinAngle) <= 1.0e-8) {
            writeNormalized(ax + (bx - ax) * t, ay + (by - ay) * t,
                    az + (bz - az) * t, out);
            return;
        }
        double weightA = Math.sin((1.0 - t) * angle) / sinAngle;
        double weightB = Math.sin(t * angle) / sinAngle;
        writeNormalized(ax * weightA + bx * weightB,
                ay * weightA + by * weightB,
                az * weightA + bz * weightB, out);
    }

    /**
     * Writes up into the first three slots and zeros every later slot, and tolerates arrays
     * shorter than three.
     */
    private static void setUp(double[] out) {
        if (out == null || out.length == 0) return;
        out[0] = 0.0;
        if (out.length > 1) out[1] = 1.0;
        if (out.length > 2) out[2] = 0.0;
        for (int i = 3; i < out.length; i++) out[i] = 0.0;
    }

    /**
     * Touches only the first three slots, which is why fitStandingPlane writes its statistics
     * separately; a zero or non-finite length writes up.
     */
    private static void writeNormalized(double x, double y, double z, double[] out) {
        if (out == null || out.length < 3) return;
        double length = length(x, y, z);
        if (length <= SOLVE_EPSILON || !Double.isFinite(length)) {
            out[0] = 0.0;
            out[1] = 1.0;
            out[2] = 0.0;
            return;
        }
        out[0] = x / length;
        out[1] = y / length;
        out[2] = z / length;
    }

    private static boolean finiteSample(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /**
     * Gives 1 at or below full, 0 at or above zero, and a smooth fall between them; residual
     * 0.0615 sits midway in its band and gives 0.5. A band with zero <= full becomes a hard step,
     * and a non-finite value gives 0.
     */
    private static double inverseSmoothBand(double value, double full, double zero) {
        if (!Double.isFinite(value)) return 0.0;
        if (zero <= full) return value <= full ? 1.0 : 0.0;
        return 1.0 - smoothStep(clamp01((value - full) / (zero - full)));
    }

    /**
     * Hermite smoothstep 3x² - 2x³; for example, 0.25 maps to 0.15625.
     */
    private static double smoothStep(double value) {
        double x = clamp01(value);
        return x * x * (3.0 - 2.0 * x);
    }

    private static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0, 1.0);
    }

    /**
     * A NaN value passes through unchanged, because both Math.min and Math.max return NaN.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
