/*
 * Decides whether projected floor contacts can hold a body's centre of mass. evaluateEndpoint
 * shifts every contact by one vertical correction that seats the lowest supported contact on its
 * terrain, and rejects shifts larger than about 1/16. It gathers the contacts lying within a small
 * gap of the terrain into a SupportPatch and passes it, with the equally shifted centre of mass,
 * to evaluate. evaluate grows the patch's axis and diagonal extents by a clamped contact radius
 * and compares the smallest inward distance with a height-dependent margin. It returns a Decision
 * with a torque axis and an instability. The records turn bad values into an empty patch, a
 * fallback axis or an unstable endpoint.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.Vec3;

/**
 * Authoritative centre-of-mass support test for the projected floor-contact patch.
 */
final class TreeSupportStability {
    /** Puts a valid endpoint contact cleanly on the intended side of the terrain surface. */
    static final double ENDPOINT_CONTACT_GAP = 1.0D / 32.0D;
    /**
     * Largest vertical shift an endpoint may apply in either direction; a correction beyond it
     * plus the penetration epsilon makes the endpoint unstable.
     */
    static final double MAX_ENDPOINT_VERTICAL_CORRECTION = 1.0D / 16.0D;
    /**
     * Slack for floating-point error when clearances are compared with zero, with the contact gap
     * and with the correction limit.
     */
    private static final double ENDPOINT_PENETRATION_EPSILON = 0.000001D;
    private static final double MIN_CONTACT_RADIUS = 0.06D;
    private static final double MAX_CONTACT_RADIUS = 0.35D;
    /**
     * Clamp range for the required margin, which otherwise grows as one tenth of the centre of
     * mass's height above the support.
     */
    private static final double MIN_MARGIN = 0.025D;
    private static final double MAX_MARGIN = 0.65D;
    private static final double HEIGHT_MARGIN_RATIO = 0.1D;
    /**
     * 1/sqrt(2), which turns an x+z or x-z span into a perpendicular distance.
     */
    private static final double INVERSE_ROOT_TWO = 0.70710678118654752440D;
    private static final long GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;

    private TreeSupportStability() {}

    /** Horizontal contact footprint with axis and diagonal (x+z, x-z) extents and the highest support height. */
    record SupportPatch(double minX, double maxX, double minZ, double maxZ,
            double minSum, double maxSum, double minDifference,
            double maxDifference, double supportY, int contacts) {
        static final SupportPatch NONE = new SupportPatch(
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0);

        /** Derives the diagonal extents from the axis-aligned box. */
        SupportPatch(double minX, double maxX, double minZ, double maxZ,
                double supportY, int contacts) {
            // For a box the diagonal extents come from its corners: minSum uses (minX, minZ), and
            // minDifference uses (minX, maxZ).
            this(minX, maxX, minZ, maxZ, minX + minZ, maxX + maxZ,
                    minX - maxZ, maxX - minZ, supportY, contacts);
        }

        /**
         * Any non-finite value, inverted range or non-positive count collapses the patch to all
         * zeros with zero contacts, which equals NONE; valid counts are capped at 64.
         */
        SupportPatch {
            if (contacts <= 0 || !Double.isFinite(minX) || !Double.isFinite(maxX)
                    || !Double.isFinite(minZ) || !Double.isFinite(maxZ)
                    || !Double.isFinite(minSum) || !Double.isFinite(maxSum)
                    || !Double.isFinite(minDifference) || !Double.isFinite(maxDifference)
                    || !Double.isFinite(supportY) || maxX < minX || maxZ < minZ
                    || maxSum < minSum || maxDifference < minDifference) {
                minX = maxX = minZ = maxZ = minSum = maxSum = 0.0D;
                minDifference = maxDifference = supportY = 0.0D;
                contacts = 0;
            } else contacts = Math.min(64, contacts);
        }

        boolean present() {
            return this.contacts > 0;
        }

        /**
         * Returns the union of both footprints with the higher support height; an absent side
         * yields the other unchanged, and the summed contact count is capped at 64.
         */
        SupportPatch merge(SupportPatch other) {
            if (other == null || !other.present()) return this;
            if (!present()) return other;
            return new SupportPatch(
                    Math.min(this.minX, other.minX), Math.max(this.maxX, other.maxX),
                    Math.min(this.minZ, other.minZ), Math.max(this.maxZ, other.maxZ),
                    Math.min(this.minSum, other.minSum), Math.max(this.maxSum, other.maxSum),
                    Math.min(this.minDifference, other.minDifference),
                    Math.max(this.maxDifference, other.maxDifference),
                    Math.max(this.supportY, other.supportY),
                    Math.min(64, this.contacts + other.contacts));
        }
    }

    /** Stability verdict with a normalised horizontal torque axis and an instability in [0, 1]. */
    record Decision(boolean stable, Vec3 worldTorqueAxis, double instability) {
        /**
         * Non-finite or near-zero axes fall back to +X, NaN or infinite instability becomes 1, and
         * a stable verdict always reports 0.
         */
        Decision {
            worldTorqueAxis = finite(worldTorqueAxis) && worldTorqueAxis.lengthSqr() > 1.0E-12D
                    ? worldTorqueAxis.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
            instability = Double.isFinite(instability)
                    ? Math.max(0.0D, Math.min(1.0D, instability)) : 1.0D;
            if (stable) instability = 0.0D;
        }
    }

    /**
     * One endpoint decision: the vertical correction together with the seated support patch
     * it was evaluated with.
     */
    record EndpointDecision(boolean stable, double correctionY, SupportPatch supportPatch) {
        private static final EndpointDecision UNSTABLE =
                new EndpointDecision(false, 0.0D, SupportPatch.NONE);

        /**
         * A correction outside the limit or a missing patch forces an unstable result with zero
         * correction and NONE, whatever value of stable was passed.
         */
        EndpointDecision {
            if (!Double.isFinite(correctionY)
                    || Math.abs(correctionY) > MAX_ENDPOINT_VERTICAL_CORRECTION
                            + ENDPOINT_PENETRATION_EPSILON
                    || supportPatch == null || !supportPatch.present()) {
                stable = false;
                correctionY = 0.0D;
                supportPatch = SupportPatch.NONE;
            }
        }
    }

    /**
     * Uniformly snaps the projected contacts into the terrain plane, outlaws only genuine sampled
     * penetration, then evaluates stability at the same corrected centre of mass.
     */
    static EndpointDecision evaluateEndpoint(Vec3[] contactPoints, double[] supportYs,
            Vec3 centreOfMass, double authoredContactRadius, long deterministicSeed) {
        if (contactPoints == null || supportYs == null || contactPoints.length == 0
                || contactPoints.length != supportYs.length
                || !finite(centreOfMass)) return EndpointDecision.UNSTABLE;
        double minimumClearance = Double.POSITIVE_INFINITY;
        int supported = 0;
        for (int index = 0; index < contactPoints.length; index++) {
            Vec3 point = contactPoints[index];
            if (!finite(point)) return EndpointDecision.UNSTABLE;
            double supportY = supportYs[index];
            // A non-finite support height marks a contact with no sampled terrain, and both passes
            // skip it; a non-finite contact point fails the whole endpoint.
            if (!Double.isFinite(supportY)) continue;
            double clearance = point.y - supportY;
            if (!Double.isFinite(clearance)) return EndpointDecision.UNSTABLE;
            minimumClearance = Math.min(minimumClearance, clearance);
            supported++;
        }
        if (supported == 0 || !Double.isFinite(minimumClearance)) {
            return EndpointDecision.UNSTABLE;
        }
        // Shifting by minus the smallest clearance seats the lowest supported contact exactly on
        // its terrain. Clearances 0.03, 0.05 and 0.2 give a correction of -0.03, and a contact
        // 0.05 below ground gives +0.05.
        double correctionY = -minimumClearance;
        if (!Double.isFinite(correctionY)
                || Math.abs(correctionY) > MAX_ENDPOINT_VERTICAL_CORRECTION
                        + ENDPOINT_PENETRATION_EPSILON) {
            return EndpointDecision.UNSTABLE;
        }
        // The check above tolerates a small epsilon; clamping keeps the correction within the hard bound.
        correctionY = Math.max(-MAX_ENDPOINT_VERTICAL_CORRECTION,
                Math.min(MAX_ENDPOINT_VERTICAL_CORRECTION, correctionY));

        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        double minSum = Double.POSITIVE_INFINITY, maxSum = Double.NEGATIVE_INFINITY;
        double minDifference = Double.POSITIVE_INFINITY;
        double maxDifference = Double.NEGATIVE_INFINITY;
        double patchSupportY = Double.NEGATIVE_INFINITY;
        int contacts = 0;
        // The second pass uses the corrected heights, while the footprint keeps the original x and
        // z because the shift is vertical only. Continuing the example, the corrected clearances
        // 0, 0.02 and 0.17 against the 1/32 gap keep the first two contacts and drop the third.
        for (int index = 0; index < contactPoints.length; index++) {
            double supportY = supportYs[index];
            if (!Double.isFinite(supportY)) continue;
            Vec3 original = contactPoints[index];
            double correctedClearance = original.y + correctionY - supportY;
            if (!Double.isFinite(correctedClearance)
                    || correctedClearance < -ENDPOINT_PENETRATION_EPSILON) {
                return EndpointDecision.UNSTABLE;
            }
            // Contacts still floating above the gap do not join the support patch.
            if (correctedClearance > ENDPOINT_CONTACT_GAP + ENDPOINT_PENETRATION_EPSILON) {
                continue;
            }
            double sum = original.x + original.z;
            double difference = original.x - original.z;
            minX = Math.min(minX, original.x); maxX = Math.max(maxX, original.x);
            minZ = Math.min(minZ, original.z); maxZ = Math.max(maxZ, original.z);
            minSum = Math.min(minSum, sum); maxSum = Math.max(maxSum, sum);
            minDifference = Math.min(minDifference, difference);
            maxDifference = Math.max(maxDifference, difference);
            // The highest support among seated contacts becomes the base from which evaluate
            // measures height.
            patchSupportY = Math.max(patchSupportY, supportY);
            contacts++;
        }
        SupportPatch patch = contacts == 0
                ? SupportPatch.NONE
                : new SupportPatch(minX, maxX, minZ, maxZ, minSum, maxSum,
                        minDifference, maxDifference, patchSupportY, contacts);
        if (!patch.present()) return EndpointDecision.UNSTABLE;
        // The centre of mass moves by the same correction, so height and margins are measured in
        // the corrected pose.
        Vec3 correctedCentreOfMass = centreOfMass.add(0.0D, correctionY, 0.0D);
        Decision stability = evaluate(patch, correctedCentreOfMass,
                authoredContactRadius, deterministicSeed);
        return new EndpointDecision(stability.stable(), correctionY, patch);
    }

    /**
     * Tests whether the centre of mass lies far enough inside the contact footprint expanded by
     * the contact radius, with a margin growing with its height above the support.
     */
    static Decision evaluate(SupportPatch patch, Vec3 centreOfMass,
            double authoredContactRadius, long deterministicSeed) {
        // Without a patch or a finite centre of mass the result is unstable, with full instability
        // and a seed-derived axis.
        if (patch == null || !patch.present() || !finite(centreOfMass)) {
            return new Decision(false, seededHorizontalAxis(deterministicSeed), 1.0D);
        }
        double radius = Double.isFinite(authoredContactRadius)
                ? Math.max(MIN_CONTACT_RADIUS,
                        Math.min(MAX_CONTACT_RADIUS, authoredContactRadius))
                : MIN_CONTACT_RADIUS;
        double height = Math.max(0.0D, centreOfMass.y - patch.supportY());
        // A centre of mass 2 above the support requires 0.2; 0.1 above gives 0.01, raised to
        // 0.025; 10 above gives 1.0, capped at 0.65.
        double required = Math.max(MIN_MARGIN,
                Math.min(MAX_MARGIN, height * HEIGHT_MARGIN_RATIO));
        // Each of the eight values is the signed distance from the centre of mass to one edge of
        // the octagon formed by the axis and diagonal extents grown by the radius; a negative
        // value means the mass lies outside that edge.
        double left = centreOfMass.x - (patch.minX() - radius);
        double right = patch.maxX() + radius - centreOfMass.x;
        double north = centreOfMass.z - (patch.minZ() - radius);
        double south = patch.maxZ() + radius - centreOfMass.z;
        double centreSum = centreOfMass.x + centreOfMass.z;
        double centreDifference = centreOfMass.x - centreOfMass.z;
        // Diagonal extents are scaled by 1/sqrt(2) to Euclidean distance before the contact
        // radius is added.
        double sumLower = (centreSum - patch.minSum()) * INVERSE_ROOT_TWO + radius;
        double sumUpper = (patch.maxSum() - centreSum) * INVERSE_ROOT_TWO + radius;
        double differenceLower =
                (centreDifference - patch.minDifference()) * INVERSE_ROOT_TWO + radius;
        double differenceUpper =
                (patch.maxDifference() - centreDifference) * INVERSE_ROOT_TWO + radius;
        // Take one contact at the origin, radius 0.1 and the mass at (0.05, y, 0.05). Right and
        // south are 0.05, and sumUpper is -0.1 × 0.7071 + 0.1 ≈ 0.029. So available ≈ 0.029 meets
        // the 0.025 minimum margin, but the single contact still needs a height of at most 0.075.
        double available = Math.min(Math.min(Math.min(left, right), Math.min(north, south)),
                Math.min(Math.min(sumLower, sumUpper), Math.min(differenceLower, differenceUpper)));
        // A single contact only suffices when the centre of mass sits low relative to the radius.
        boolean enoughContacts = patch.contacts() >= 2 || height <= radius * 0.75D;
        boolean stable = enoughContacts && Double.isFinite(available) && available >= required;

        // The axis follows the centre-of-mass offset from the footprint centre; an exactly
        // centred mass takes the seeded horizontal axis.
        double centreX = (patch.minX() + patch.maxX()) * 0.5D;
        double centreZ = (patch.minZ() + patch.maxZ()) * 0.5D;
        // Offsets are measured from the axis-aligned box centre only; the diagonal extents and the
        // radius do not move it.
        double dx = centreOfMass.x - centreX;
        double dz = centreOfMass.z - centreZ;
        Vec3 axis;
        // (dz, 0, -dx) is the cross product of the offset (dx, 0, dz) with straight down, which is
        // the direction of gravity's torque about the footprint centre; Decision normalises it.
        if (dx * dx + dz * dz > 1.0E-10D) {
            // Horizontal axis perpendicular to the offset.
            axis = new Vec3(dz, 0.0D, -dx);
        } else axis = seededHorizontalAxis(deterministicSeed);

        // Instability is the relative shortfall of the margin, at least 0.25 when unstable. With
        // required 0.2, available 0.1 gives 0.5 and available 0.19 gives 0.25. A failure from too
        // few contacts with ample margin also gives 0.25.
        double deficit = stable ? 0.0D : required <= 1.0E-12D ? 1.0D
                : Math.max(0.0D, Math.min(1.0D, (required - available) / required));
        return new Decision(stable, axis, stable ? 0.0D : Math.max(0.25D, deficit));
    }

    /** Contact radius from the smallest local extent times the uniform scale, clamped. */
    static double contactRadius(double localExtentX, double localExtentY,
            double localExtentZ, double scale) {
        // The scale counts by its magnitude with a floor of 0.01, and a non-finite scale counts as
        // 1.
        double safeScale = Double.isFinite(scale) ? Math.max(0.01D, Math.abs(scale)) : 1.0D;
        double smallest = Math.min(Math.abs(localExtentX),
                Math.min(Math.abs(localExtentY), Math.abs(localExtentZ)));
        // Extents 1, 2 and 3 at scale 1 give 0.18; a smallest extent of 0.2 gives 0.036, which is
        // raised to 0.06.
        double authored = Double.isFinite(smallest) ? smallest * safeScale * 0.18D : 0.0D;
        return Math.max(MIN_CONTACT_RADIUS, Math.min(MAX_CONTACT_RADIUS, authored));
    }

    /**
     * Derives a unit horizontal vector from the seed. The top 53 bits of the mixed value form a
     * fraction in [0, 1), which is scaled to an angle in [0, 2π), so equal seeds give equal axes.
     */
    private static Vec3 seededHorizontalAxis(long seed) {
        long mixed = mix64(seed + GOLDEN_GAMMA);
        double angle = (mixed >>> 11) * (1.0D / (1L << 53)) * Math.PI * 2.0D;
        return new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
    }

    /**
     * Scrambles all 64 bits with three xor-shift steps and two multiplications; the
     * multiplications wrap on overflow.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
