/*
 * Runs a fixed sequence of checks against TreeSupportStability from main, each building its own
 * support patches or endpoint samples and asserting whether evaluate or evaluateEndpoint reports a
 * stable pose. Every check goes through require, which throws IllegalStateException with a
 * prefixed message on the first false condition. A failure therefore stops the run before later
 * checks, and the OK line prints only when all ten pass. The checks share no state.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.Vec3;

public final class TreeSupportStabilitySelfTest {
    private TreeSupportStabilitySelfTest() {
    }

    public static void main(String[] args) {
        compatibilityEnvelopeRetainsExistingFlatLog();
        octagonalCornerUsesNormalizedMargin();
        diagonalFarContactsCannotFakeAStableRectangle();
        mergePreservesEveryDirectionalExtreme();
        longFloatingEndpointCannotSnapToTerrain();
        oneEndCannotBalanceALongPiece();
        uprightEndpointCannotSleepOnANarrowCap();
        shallowStableEndpointSnapsWithoutPenetration();
        endpointWithoutSupportFailsClosed();
        hostilePatchFailsClosed();
        System.out.println("TreeSupportStabilitySelfTest: OK");
    }

    private static void compatibilityEnvelopeRetainsExistingFlatLog() {
        // The six-argument constructor is the axis-only form: a first span of -2.5..2.5, a second
        // span collapsed to 0..0, floor height 0.0 and four contacts; the centre at the origin,
        // 0.2 up, lies inside it.
        var flat = new TreeSupportStability.SupportPatch(
                -2.5,
                2.5,
                0.0,
                0.0,
                0.0,
                4);
        require(TreeSupportStability.evaluate(
                flat,
                new Vec3(0.0, 0.2, 0.0),
                0.2,
                0x5B).stable(),
                "legacy axis envelope remains compatible for a low horizontal log");
    }

    private static void octagonalCornerUsesNormalizedMargin() {
        // As the merge check shows, arguments five and six are the sum bounds, seven and eight the
        // difference bounds, then floor height and contact count; here every span is -1..1.
        var diamond = new TreeSupportStability.SupportPatch(
                -1.0,
                1.0,
                -1.0,
                1.0,
                -1.0,
                1.0,
                -1.0,
                1.0,
                0.0,
                4);
        // These local values fix the threshold that the two centres straddle: margin minus radius
        // is 0.04.
        double margin = 0.10;
        double radius = 0.06;
        // stableDiagonal is 0.05 and unstableDiagonal 0.03, so the centres sit 0.01 either side of
        // the 0.04 threshold.
        double stableDiagonal = margin - radius + 0.01;
        double unstableDiagonal = margin - radius - 0.01;
        // stableSum is about 0.9293 and unstableSum about 0.9576; with x = z = sum/2, the
        // perpendicular gap to the x+z = 1 face is (1 - sum)/sqrt(2), giving 0.05 and 0.03.
        double stableSum = 1.0 - stableDiagonal * Math.sqrt(2.0);
        double unstableSum = 1.0 - unstableDiagonal * Math.sqrt(2.0);

        require(TreeSupportStability.evaluate(
                diamond,
                new Vec3(stableSum * 0.5, 1.0, stableSum * 0.5),
                radius,
                1L).stable(),
                "normalized diagonal clearance just above the world-space margin is stable");
        // Read as a raw x+z gap, the unstable centre would show about 0.042, above 0.04, so only
        // the normalised distance rejects it.
        require(!TreeSupportStability.evaluate(
                diamond,
                new Vec3(unstableSum * 0.5, 1.0, unstableSum * 0.5),
                radius,
                1L).stable(),
                "raw X+Z distance cannot overstate clearance by sqrt(2)");
    }

    private static void diagonalFarContactsCannotFakeAStableRectangle() {
        // Sum bounds -8..8 with a zero-width difference slab confine the contacts to one diagonal
        // line.
        var exact = new TreeSupportStability.SupportPatch(
                -4.0,
                4.0,
                -4.0,
                4.0,
                -8.0,
                8.0,
                0.0,
                0.0,
                0.0,
                2);
        var oldRectangle = new TreeSupportStability.SupportPatch(
                -4.0,
                4.0,
                -4.0,
                4.0,
                0.0,
                2);
        // Here x+z is 2, inside -8..8, but the difference of x and z is ±2 whichever way it is
        // taken, outside the zero-width slab.
        var centreOfMass = new Vec3(0.0, 5.0, 2.0);

        // The axis-only patch has spans of -4..4 and no diagonal limits, so the same centre reads
        // as stable.
        require(TreeSupportStability.evaluate(
                oldRectangle,
                centreOfMass,
                0.35,
                7L).stable(),
                "fixture demonstrates the former AABB false-stable result");
        require(!TreeSupportStability.evaluate(
                exact,
                centreOfMass,
                0.35,
                7L).stable(),
                "widely separated diagonal contacts cannot freeze a body outside their hull");
    }

    private static void mergePreservesEveryDirectionalExtreme() {
        // Each input is a single point in every slab, so a correct merge takes the lowest low and
        // highest high: sums -3 and 7, differences both -1.
        var first = new TreeSupportStability.SupportPatch(
                -2.0,
                -2.0,
                -1.0,
                -1.0,
                -3.0,
                -3.0,
                -1.0,
                -1.0,
                0.5,
                1);
        var second = new TreeSupportStability.SupportPatch(
                3.0,
                3.0,
                4.0,
                4.0,
                7.0,
                7.0,
                -1.0,
                -1.0,
                0.75,
                1);
        var merged = first.merge(second);

        require(merged.minSum() == -3.0
                        && merged.maxSum() == 7.0
                        && merged.minDifference() == -1.0
                        && merged.maxDifference() == -1.0,
                "secondary sweep merge preserves exact diagonal support slab");
        // Floor heights 0.5 and 0.75 keep the larger one; contact counts of 1 and 1 combine to 2.
        require(merged.supportY() == 0.75 && merged.contacts() == 2,
                "merge retains highest coincident floor and bounded contact count");
    }

    private static void longFloatingEndpointCannotSnapToTerrain() {
        // Both samples float 0.20 above a floor of 0.0, well over the one-sixteenth (0.0625) named
        // in the message.
        Vec3[] sample = {
                new Vec3(-5.0, 0.20, 0.0),
                new Vec3(5.0, 0.20, 0.0)
        };
        var decision = TreeSupportStability.evaluateEndpoint(
                sample,
                supports(0.0, 0.0),
                new Vec3(0.0, 0.60, 0.0),
                0.20,
                0x0B);
        require(!decision.stable(),
                "a long body more than one sixteenth above terrain remains dynamic");
    }

    private static void oneEndCannotBalanceALongPiece() {
        // Only the pair at x = -4 is 0.02 above the floor, while the pair at x = 4 is 0.5 up. The
        // expected count of 2 shows the high pair is excluded, leaving the centre at x = 0 four
        // units from the contact line.
        Vec3[] sample = {
                new Vec3(-4.0, 0.020, -0.08),
                new Vec3(-4.0, 0.020, 0.08),
                new Vec3(4.0, 0.500, -0.08),
                new Vec3(4.0, 0.500, 0.08)
        };
        var decision = TreeSupportStability.evaluateEndpoint(
                sample,
                supports(0.0, 0.0, 0.0, 0.0),
                new Vec3(0.0, 0.70, 0.0),
                0.16,
                0x0C);
        require(!decision.stable() && decision.supportPatch().contacts() == 2,
                "two coincident samples at one end cannot support a distant centre of mass");
    }

    private static void uprightEndpointCannotSleepOnANarrowCap() {
        // The footprint is only 0.16 by 0.16, slightly below the floor, with the centre of mass 7
        // units up.
        Vec3[] sample = {
                new Vec3(-0.08, -0.010, -0.08),
                new Vec3(-0.08, -0.010, 0.08),
                new Vec3(0.08, -0.010, -0.08),
                new Vec3(0.08, -0.010, 0.08)
        };
        var decision = TreeSupportStability.evaluateEndpoint(
                sample,
                supports(0.0, 0.0, 0.0, 0.0),
                new Vec3(0.0, 7.0, 0.0),
                0.06,
                0x0D);
        require(!decision.stable(),
                "a tall upright piece cannot persist on a physically tiny end patch");
    }

    private static void shallowStableEndpointSnapsWithoutPenetration() {
        // The samples sit 0.02 below the floor over a 4 by 0.3 footprint, with a low centre at
        // 0.20.
        Vec3[] sample = {
                new Vec3(-2.0, -0.020, -0.15),
                new Vec3(-2.0, -0.020, 0.15),
                new Vec3(2.0, -0.020, -0.15),
                new Vec3(2.0, -0.020, 0.15)
        };
        double[] supportY = supports(0.0, 0.0, 0.0, 0.0);
        var decision = TreeSupportStability.evaluateEndpoint(
                sample,
                supportY,
                new Vec3(0.0, 0.20, 0.0),
                0.12,
                0x0E);

        require(decision.stable(), "a broad, low endpoint remains a valid resting pose");
        // The correction must equal the deepest penetration, 0.02, to within 1e-12.
        require(Math.abs(decision.correctionY() - 0.020) <= 1.0e-12,
                "the bounded snap removes exactly the deepest penetration");
        // Each sample raised by the correction must reach its own floor height; the 1e-12 slack
        // absorbs rounding.
        for (int i = 0; i < sample.length; i++) {
            require(sample[i].y + decision.correctionY() >= supportY[i] - 1.0e-12,
                    "the published endpoint leaves no measured proxy below terrain");
        }
    }

    private static void endpointWithoutSupportFailsClosed() {
        // Negative infinity as the only floor height gives the single sample nothing to rest on.
        var decision = TreeSupportStability.evaluateEndpoint(
                new Vec3[]{new Vec3(0.0, 0.0, 0.0)},
                new double[]{Double.NEGATIVE_INFINITY},
                new Vec3(0.0, 1.0, 0.0),
                0.10,
                0x0F);
        require(!decision.stable() && !decision.supportPatch().present(),
                "an endpoint with no physical support cannot settle");
    }

    /**
     * Gathers varargs into the per-sample floor heights, matched to the sample array by index.
     */
    private static double[] supports(double... values) {
        return values;
    }

    private static void hostilePatchFailsClosed() {
        // The patch has NaN in its first bound and Integer.MAX_VALUE contacts; after construction
        // present() must be false.
        var hostile = new TreeSupportStability.SupportPatch(
                Double.NaN,
                1.0,
                -1.0,
                1.0,
                -1.0,
                1.0,
                -1.0,
                1.0,
                0.0,
                Integer.MAX_VALUE);
        require(!hostile.present(), "non-finite 8-DOP input canonicalizes to no support");
        // A NaN radius against an absent patch must still yield a finite instability value.
        var decision = TreeSupportStability.evaluate(
                hostile,
                Vec3.ZERO,
                Double.NaN,
                0x63L);
        require(!decision.stable() && Double.isFinite(decision.instability()),
                "corrupt support fails closed with finite deterministic output");
    }

    /**
     * Throws on the first false condition, which ends main before the OK line.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Tree support stability self-test failed: " + message);
        }
    }
}
