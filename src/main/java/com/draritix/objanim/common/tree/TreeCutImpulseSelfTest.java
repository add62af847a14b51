/*
 * Exercises TreeCutImpulse as a standalone program: main runs each check in turn, and each check
 * builds cut inputs, calls compute or computePair, and asserts properties of the returned
 * velocities through require, close and bounded. require throws IllegalStateException on the first
 * failed condition, so later checks never run and the OK line prints only when every check passes.
 * close compares numbers within EPSILON, and bounded asserts the shared linear and angular speed
 * caps that several checks reuse.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.Vec3;

public final class TreeCutImpulseSelfTest {
    /**
     * Absolute tolerance used by close; a value within 1e-12 of the expected number counts as
     * equal.
     */
    private static final double EPSILON = 1.0e-12;

    private TreeCutImpulseSelfTest() {
    }

    /**
     * Any failing check throws out of main before the OK line is printed.
     */
    public static void main(String[] args) {
        linearVelocityOpposesOutwardNormal();
        offCenterHeavyHitProducesRigidSpin();
        centerHitHasNoSpin();
        largerMassRespondsLess();
        largerInertiaRespondsLess();
        asymmetricComRetainsValidFullBoxLever();
        freePairConservesLinearMomentumAndMassWeightsVelocity();
        freePairUsesEachBodiesOwnAngularImpulse();
        lightRemainderCapsTheSharedImpulse();
        subMinimumRealMassStillConservesMomentum();
        supportedRemainderHasExplicitZeroReaction();
        invalidFreePairFailsClosedAtomically();
        identicalInputsAreDeterministic();
        finiteHostileInputsStayHardBounded();
        invalidInputsFailClosed();
        System.out.println("TreeCutImpulseSelfTest: OK");
    }

    /**
     * The normal (3,0,4) has length 5, so a non-unit normal is also covered; a zero cross product
     * means the velocity is parallel to the normal, and the negative dot product means it points
     * the opposite way.
     */
    private static void linearVelocityOpposesOutwardNormal() {
        Vec3 outward = new Vec3(3.0, 0.0, 4.0);
        TreeCutImpulse.Result result = impulse(new Vec3(0.0, 1.0, 0.0), outward, Vec3.ZERO,
                8.0, new Vec3(1.0, 3.0, 1.0));

        require(result.linearVelocity().dot(outward) < 0.0,
                "the separated piece must move opposite the outward cut normal");
        // The released linear impulse is exactly normal: no invented lateral drift.
        close(result.linearVelocity().cross(outward).length(), 0.0,
                "normal impulse must not invent a tangential linear component");
        bounded(result);
    }

    /**
     * With the impulse J along -X, r x J = (0,2,0) x (-J,0,0) = (0,0,2J), so only the Z spin can
     * be nonzero and it must be positive.
     */
    private static void offCenterHeavyHitProducesRigidSpin() {
        // r = (0, 2, 0); normal = +X.  A heavy, off-centre hit must not end
        // up with exactly zero spin.
        TreeCutImpulse.Result result = impulse(new Vec3(0.0, 2.0, 0.0), new Vec3(1.0, 0.0, 0.0),
                Vec3.ZERO, 64.0, new Vec3(1.0, 3.0, 1.0));

        // The spin sign follows r x J.
        require(result.angularVelocity().z > 0.0,
                "an off-COM heavy cut must retain the sign of r cross J");
        require(result.angularVelocity().lengthSqr() > 0.0,
                "a heavy piece must not be re-armed with zero spin after an off-COM cut");
        // This lever has no X/Y component, so X and Y angular impulse remain exactly zero.
        close(result.angularVelocity().x, 0.0, "this planar lever has no X angular impulse");
        close(result.angularVelocity().y, 0.0, "this planar lever has no Y angular impulse");
        bounded(result);
    }

    /**
     * Hit and center are the same point, so the lever is zero and r x J vanishes whatever the
     * tilted normal is; exact equality with Vec3.ZERO is required, not a tolerance.
     */
    private static void centerHitHasNoSpin() {
        Vec3 center = new Vec3(4.0, -2.0, 7.0);
        TreeCutImpulse.Result result = impulse(center, new Vec3(-1.0, 0.25, 0.5), center,
                12.0, new Vec3(1.5, 4.0, 1.25));

        require(result.angularVelocity().equals(Vec3.ZERO),
                "a hit through the COM has no lever and may produce exactly zero spin");
        require(result.linearVelocity().lengthSqr() > 0.0,
                "a centered cut still receives its bounded separation velocity");
    }

    /**
     * Same hit, normal and box with mass 4 versus 64; because box inertia also scales with mass,
     * both linear and angular speed must drop for the heavier piece.
     */
    private static void largerMassRespondsLess() {
        Vec3 hit = new Vec3(0.0, 1.5, 0.0);
        Vec3 normal = new Vec3(1.0, 0.0, 0.0);
        Vec3 extents = new Vec3(1.0, 3.0, 1.0);

        TreeCutImpulse.Result light = impulse(hit, normal, Vec3.ZERO, 4.0, extents);
        TreeCutImpulse.Result heavy = impulse(hit, normal, Vec3.ZERO, 64.0, extents);
        require(light.linearVelocity().length() > heavy.linearVelocity().length(),
                "larger mass must receive less linear velocity from the same cut impulse");
        require(light.angularVelocity().length() > heavy.angularVelocity().length(),
                "larger mass must receive less angular velocity from the same torque impulse");
    }

    /**
     * Both use mass 16: Z inertia is 16*(0.75²+1²)/3 ≈ 8.33 for the compact box and 16*(4²+4²)/3 ≈
     * 170.7 for the broad one, so the same lever must spin the broad box less.
     */
    private static void largerInertiaRespondsLess() {
        Vec3 hit = new Vec3(0.0, 0.5, 0.0);
        Vec3 normal = new Vec3(1.0, 0.0, 0.0);
        TreeCutImpulse.Result compact = impulse(hit, normal, Vec3.ZERO,
                16.0, new Vec3(0.75, 1.0, 0.75));
        TreeCutImpulse.Result broad = impulse(hit, normal, Vec3.ZERO,
                16.0, new Vec3(4.0, 4.0, 4.0));

        require(compact.angularVelocity().length() > broad.angularVelocity().length(),
                "larger diagonal box inertia must reduce spin for the same r cross J");
    }

    /**
     * Center at y = -1.5 and hit at y = 2 give a lever of 3.5, longer than the Y half-extent of 2;
     * Z inertia is 10*(1²+2²)/3 = 50/3.
     */
    private static void asymmetricComRetainsValidFullBoxLever() {
        double mass = 10.0;
        Vec3 center = new Vec3(0.0, -1.5, 0.0);
        Vec3 hit = new Vec3(0.0, 2.0, 0.0);
        TreeCutImpulse.Result result = impulse(hit, new Vec3(1.0, 0.0, 0.0),
                center, mass, new Vec3(1.0, 2.0, 1.0));

        // The lever runs from the off-centre COM to the hit, longer than one half-extent.
        double inertiaZ = mass * 5.0 / 3.0;
        // Expected Z spin is 0.63 divided by that inertia: 0.63*3/50 = 0.0378.
        double expectedSpinZ = 0.63D / inertiaZ;
        close(result.angularVelocity().z, expectedSpinZ,
                "an off-centre COM may use more than one half-extent of valid AABB lever");
    }

    /**
     * Equal boxes with masses 8 and 24, both hit at their centers; momenta summing to zero and
     * speeds in the ratio 24/8 = 3 together show one impulse applied with opposite signs.
     */
    private static void freePairConservesLinearMomentumAndMassWeightsVelocity() {
        double separatedMass = 8.0;
        double remainderMass = 24.0;
        TreeCutImpulse.PairPlan pair = TreeCutImpulse.computePair(new Vec3(1.0, 0.0, 0.0),
                body(Vec3.ZERO, Vec3.ZERO, separatedMass, new Vec3(2.0, 2.0, 2.0)),
                body(Vec3.ZERO, Vec3.ZERO, remainderMass, new Vec3(2.0, 2.0, 2.0)),
                TreeCutImpulse.RemainderConstraint.FREE);

        // Velocity times mass recovers each side's linear impulse.
        Vec3 separatedMomentum = pair.separated().linearVelocity().scale(separatedMass);
        Vec3 remainderMomentum = pair.remainder().linearVelocity().scale(remainderMass);
        // The one complete separation gives the same magnitude to both reactions.
        close(separatedMomentum.add(remainderMomentum).length(), 0.0,
                "a free cut pair must retain exactly zero net linear impulse");
        close(pair.separated().linearVelocity().length()
                        / pair.remainder().linearVelocity().length(),
                remainderMass / separatedMass,
                "equal opposite impulse must produce the inverse-mass velocity ratio");
        require(pair.separated().linearVelocity().dot(pair.remainder().linearVelocity()) < 0.0,
                "the free remainder reaction must oppose the detached side");

        bounded(pair.separated());
        bounded(pair.remainder());
    }

    /**
     * Levers differ: the separated side has r = (0,1,0) and the remainder r = (0,-1,0); with
     * opposite impulses along X, both r x J come out with positive Z, which is why the last check
     * expects same-sign spin.
     */
    private static void freePairUsesEachBodiesOwnAngularImpulse() {
        double separatedMass = 20.0;
        double remainderMass = 40.0;
        Vec3 hit = new Vec3(0.0, 1.0, 0.0);
        Vec3 separatedCenter = Vec3.ZERO;
        Vec3 remainderCenter = new Vec3(0.0, 2.0, 0.0);
        Vec3 separatedExtents = new Vec3(2.0, 3.0, 2.0);
        Vec3 remainderExtents = new Vec3(3.0, 4.0, 3.0);
        TreeCutImpulse.PairPlan pair = TreeCutImpulse.computePair(new Vec3(1.0, 0.0, 0.0),
                body(hit, separatedCenter, separatedMass, separatedExtents),
                body(hit, remainderCenter, remainderMass, remainderExtents),
                TreeCutImpulse.RemainderConstraint.FREE);

        // Recover the shared impulse both bodies represent at their common hit.
        Vec3 separatedImpulse = pair.separated().linearVelocity().scale(separatedMass);
        Vec3 remainderImpulse = pair.remainder().linearVelocity().scale(remainderMass);
        // Z inertia of a solid box from its half-extents is m(hx²+hy²)/3, giving 20*(4+9)/3 =
        // 260/3 here and 40*(9+16)/3 = 1000/3 for the remainder.
        double separatedInertiaZ = separatedMass
                * (separatedExtents.x * separatedExtents.x
                + separatedExtents.y * separatedExtents.y) / 3.0D;
        double remainderInertiaZ = remainderMass
                * (remainderExtents.x * remainderExtents.x
                + remainderExtents.y * remainderExtents.y) / 3.0D;

        // Angular velocity times inertia recovers angular momentum, which must equal that body's
        // own lever crossed with its own recovered impulse.
        close(pair.separated().angularVelocity().z * separatedInertiaZ,
                hit.subtract(separatedCenter).cross(separatedImpulse).z,
                "detached angular momentum must use its own COM-to-hit lever");
        close(pair.remainder().angularVelocity().z * remainderInertiaZ,
                hit.subtract(remainderCenter).cross(remainderImpulse).z,
                "remainder angular momentum must use its own COM-to-hit lever");
        require(pair.separated().angularVelocity().z > 0.0
                        && pair.remainder().angularVelocity().z > 0.0,
                "opposite impulses on opposite COM levers may correctly spin both pieces alike");
    }

    /**
     * Remainder mass 0.05 at the 0.18 cap carries an impulse of 0.009, so conservation forces the
     * separated speed to 0.009/10 = 0.0009, well below what compute gives mass 10 alone.
     */
    private static void lightRemainderCapsTheSharedImpulse() {
        double separatedMass = 10.0;
        double remainderMass = 0.05;
        // The remainder reaches its 0.18 clamp first and the pair is scaled
        // by that common factor, which preserves opposite impulse.
        TreeCutImpulse.PairPlan pair = TreeCutImpulse.computePair(new Vec3(0.0, 0.0, 1.0),
                body(Vec3.ZERO, Vec3.ZERO, separatedMass, new Vec3(2.0, 2.0, 2.0)),
                body(Vec3.ZERO, Vec3.ZERO, remainderMass, new Vec3(2.0, 2.0, 2.0)),
                TreeCutImpulse.RemainderConstraint.FREE);

        close(pair.remainder().linearVelocity().length(), 0.18,
                "the lighter side must stop the shared impulse at its hard speed cap");
        close(pair.separated().linearVelocity().scale(separatedMass)
                        .add(pair.remainder().linearVelocity().scale(remainderMass)).length(),
                0.0,
                "a cap on either side may not create net momentum");

        // Baseline with the same normal, mass and box as the separated side, so the pair reduction
        // is measured against an unpaired release.
        TreeCutImpulse.Result unpaired = TreeCutImpulse.compute(Vec3.ZERO,
                new Vec3(0.0, 0.0, 1.0), Vec3.ZERO, separatedMass,
                new Vec3(2.0, 2.0, 2.0));
        require(pair.separated().linearVelocity().length()
                        < unpaired.linearVelocity().length(),
                "the pair plan must reduce both responses through one common impulse");
    }

    /**
     * Fragment mass 0.01 reaches the 0.18 cap first: impulse 0.0018 and trunk speed 0.0018/5 =
     * 0.00036; requiring the fragment speed to equal the cap exactly shows its real mass is used
     * unchanged.
     */
    private static void subMinimumRealMassStillConservesMomentum() {
        double fragmentMass = 0.01D;
        double trunkMass = 5.0D;
        TreeCutImpulse.PairPlan pair = TreeCutImpulse.computePair(new Vec3(1.0, 0.0, 0.0),
                body(Vec3.ZERO, Vec3.ZERO, fragmentMass, new Vec3(0.25D, 0.50D, 0.25D)),
                body(Vec3.ZERO, Vec3.ZERO, trunkMass, new Vec3(2.0D, 4.0D, 2.0D)),
                TreeCutImpulse.RemainderConstraint.FREE);

        close(pair.separated().linearVelocity().scale(fragmentMass)
                        .add(pair.remainder().linearVelocity().scale(trunkMass)).length(),
                0.0,
                "a real PCA fragment below the legacy safety mass must conserve momentum");
        close(pair.separated().linearVelocity().length(), 0.18D,
                "the actual fragment mass, not an artificial minimum mass, sets the shared cap");
    }

    /**
     * The remainder body is null, which SUPPORTED accepts, and its reaction must be the shared
     * Result.ZERO instance, checked by identity.
     */
    private static void supportedRemainderHasExplicitZeroReaction() {
        TreeCutImpulse.PairPlan pair = TreeCutImpulse.computePair(new Vec3(-1.0, 0.0, 0.0),
                body(new Vec3(0.0, 1.0, 0.0), Vec3.ZERO, 12.0, new Vec3(2.0, 3.0, 2.0)),
                null, TreeCutImpulse.RemainderConstraint.SUPPORTED);

        require(pair.separated().linearVelocity().lengthSqr() > 0.0,
                "external support may absorb the reaction without suppressing the detached impulse");
        require(pair.remainder() == TreeCutImpulse.Result.ZERO,
                "a supported remainder must expose an unambiguous zero rigid reaction");
        bounded(pair.separated());
    }

    /**
     * Each case must return the PairPlan.ZERO instance, so neither side moves when one input
     * fails: a missing remainder, a NaN remainder mass, or a zero normal.
     */
    private static void invalidFreePairFailsClosedAtomically() {
        TreeCutImpulse.Body valid = body(Vec3.ZERO, Vec3.ZERO, 4.0, new Vec3(1.0, 2.0, 1.0));
        require(TreeCutImpulse.computePair(new Vec3(1.0, 0.0, 0.0), valid, null,
                        TreeCutImpulse.RemainderConstraint.FREE) == TreeCutImpulse.PairPlan.ZERO,
                "a free pair with no remainder cannot release only one side");
        require(TreeCutImpulse.computePair(new Vec3(1.0, 0.0, 0.0), valid,
                        body(Vec3.ZERO, Vec3.ZERO, Double.NaN, new Vec3(1.0, 2.0, 1.0)),
                        TreeCutImpulse.RemainderConstraint.FREE)
                        == TreeCutImpulse.PairPlan.ZERO,
                "invalid mass on either free side must fail the transaction closed");
        require(TreeCutImpulse.computePair(Vec3.ZERO, valid, valid,
                        TreeCutImpulse.RemainderConstraint.FREE) == TreeCutImpulse.PairPlan.ZERO,
                "a pair cannot invent an equal-and-opposite direction from a zero normal");
    }

    /**
     * A nonzero lever, tilted unnormalized normal and off-origin center make this a full
     * calculation whose two runs must match exactly.
     */
    private static void identicalInputsAreDeterministic() {
        Vec3 hit = new Vec3(-0.75, 2.25, 0.5);
        Vec3 normal = new Vec3(0.3, -0.1, 0.9);
        Vec3 center = new Vec3(0.1, 1.0, -0.25);
        Vec3 extents = new Vec3(2.0, 5.0, 1.5);

        TreeCutImpulse.Result first = impulse(hit, normal, center, 31.5, extents);
        TreeCutImpulse.Result second = impulse(hit, normal, center, 31.5, extents);
        // Vec3 equality is bit-exact.
        require(first.equals(second),
                "the same exact local cut must reconstruct a bit-identical result");
    }

    /**
     * Extreme finite inputs: MAX_VALUE coordinates, a 1e-100 mass and a 1e-100 half-extent; only
     * finite output within the caps is required, not any particular value.
     */
    private static void finiteHostileInputsStayHardBounded() {
        TreeCutImpulse.Result result = impulse(
                new Vec3(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE),
                new Vec3(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE),
                new Vec3(-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE),
                1.0e-100,
                new Vec3(Double.MAX_VALUE, 1.0e-100, Double.MAX_VALUE));

        bounded(result);
        require(finite(result.linearVelocity()) && finite(result.angularVelocity()),
                "finite hostile values must be clamped without NaN or infinity");
    }

    /**
     * Every invalid case must return the Result.ZERO instance itself; a zero half-extent along Y
     * counts as degenerate just as an infinite one does.
     */
    private static void invalidInputsFailClosed() {
        Vec3 hit = new Vec3(0.0, 1.0, 0.0);
        Vec3 normal = new Vec3(1.0, 0.0, 0.0);
        Vec3 center = Vec3.ZERO;
        Vec3 extents = new Vec3(1.0, 2.0, 1.0);

        require(impulse(null, normal, center, 4.0, extents) == TreeCutImpulse.Result.ZERO,
                "null hits fail closed");
        require(impulse(hit, new Vec3(Double.NaN, 0.0, 0.0), center, 4.0, extents)
                        == TreeCutImpulse.Result.ZERO,
                "non-finite normals fail closed");
        require(impulse(hit, Vec3.ZERO, center, 4.0, extents) == TreeCutImpulse.Result.ZERO,
                "a zero normal cannot choose an impulse direction");
        require(impulse(hit, normal, center, Double.NaN, extents) == TreeCutImpulse.Result.ZERO,
                "non-finite mass fails closed");
        require(impulse(hit, normal, center, 0.0, extents) == TreeCutImpulse.Result.ZERO,
                "zero mass fails closed");
        require(impulse(hit, normal, center, 4.0, new Vec3(1.0, 0.0, 1.0))
                        == TreeCutImpulse.Result.ZERO,
                "degenerate AABB extents fail closed");
        require(impulse(hit, normal, center, 4.0, new Vec3(1.0, Double.POSITIVE_INFINITY, 1.0))
                        == TreeCutImpulse.Result.ZERO,
                "non-finite AABB extents fail closed");
    }

    /**
     * Keeps the argument order hit, normal, center, mass, halfExtents used throughout the checks.
     */
    private static TreeCutImpulse.Result impulse(Vec3 hit, Vec3 normal, Vec3 center,
                                                 double mass, Vec3 halfExtents) {
        return TreeCutImpulse.compute(hit, normal, center, mass, halfExtents);
    }

    /**
     * Argument order hit, center, mass, halfExtents matches the Body constructor.
     */
    private static TreeCutImpulse.Body body(Vec3 hit, Vec3 center, double mass,
                                            Vec3 halfExtents) {
        return new TreeCutImpulse.Body(hit, center, mass, halfExtents);
    }

    /**
     * Caps are 0.18 linear and 0.2 angular speed, each with about 1e-12 slack for rounding.
     */
    private static void bounded(TreeCutImpulse.Result result) {
        require(result.linearVelocity().length() <= 0.180000000001,
                "linear release speed escaped its hard cap");
        require(result.angularVelocity().length() <= 0.20000000000100002,
                "angular release speed escaped its hard cap");
    }

    /**
     * Null-safe; any NaN or infinite component makes the vector non-finite.
     */
    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Appends expected and actual values so a failure message shows both numbers.
     */
    private static void close(double actual, double expected, String message) {
        require(Math.abs(actual - expected) <= EPSILON,
                message + " (expected=" + expected + ", actual=" + actual + ")");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Tree cut-impulse self-test failed: " + message);
        }
    }
}
