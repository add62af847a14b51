/*
 * Checks TreeSlopeRollPose storage against fixed TreeSlopeRollPlanner.Plan fixtures, each check on
 * a fresh CompoundTag. It throws IllegalStateException at the first failed expectation, and the OK
 * line prints only when all five checks pass. The checks pin progress, angle, position and target
 * to one quadratic timeline. They expect tampered tag keys to be read back within bounds, and a
 * rejected put to publish nothing on an empty tag and to leave any earlier pose intact. They also
 * expect end ages to saturate and clear to remove the pose.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/** Storage, timeline and negative-malformed checks for one-off tree slope rolls. */
public final class TreeSlopeRollPoseSelfTest {
    /**
     * Tolerance shared by both close overloads; the Vec3 overload compares squared distance with
     * its square, so both allow a deviation of 1e-9.
     */
    private static final double EPSILON = 1.0E-9D;

    private TreeSlopeRollPoseSelfTest() {}

    public static void main(String[] args) {
        poseUsesOneQuadraticTimeline();
        endpointCorrectionUsesTheSameTimeline();
        hostilePersistedValuesStayBounded();
        invalidPlansDoNotPublishHalfState();
        replacementAndClearAreAtomic();
        System.out.println("TreeSlopeRollPoseSelfTest: OK");
    }

    private static void poseUsesOneQuadraticTimeline() {
        CompoundTag data = new CompoundTag();
        TreeSlopeRollPlanner.Plan plan = new TreeSlopeRollPlanner.Plan(
                new Vec3(0.6D, -0.8D, 0.0D),
                5.0D,
                new Vec3(0.0D, 0.0D, 1.0D),
                2.5D,
                20,
                0.01D,
                0.20D,
                2.0D);
        require(TreeSlopeRollPose.put(
                data, plan, new Vec3(0.0D, 0.0D, 4.0D),
                new Vec3(1.0D, 2.0D, 3.0D), new Vec3(10.0D, 20.0D, 30.0D), 40),
                "valid plan must publish atomically");
        // With start age 40 and duration 20, age 50 is half the duration, so the expected progress
        // 0.25 is 0.5 squared. The angle 0.625 is 2.5 times that progress. The target (13, 16, 30)
        // is the base (10, 20, 30) plus the direction (0.6, -0.8, 0) times 5. The half-way
        // position adds a quarter of that offset, (0.75, -1, 0).
        close(TreeSlopeRollPose.progress(data, 50, 0.0F), 0.25D,
                "half time is quarter distance under constant acceleration");
        close(TreeSlopeRollPose.angle(data, 50, 0.0F), 0.625D,
                "render/collision angle uses the same progress");
        Vec3 expectedTarget = new Vec3(13.0D, 16.0D, 30.0D);
        close(TreeSlopeRollPose.target(data), expectedTarget, "exact target");
        close(TreeSlopeRollPose.position(data, 50, 0.0F),
                new Vec3(10.75D, 19.0D, 30.0D), "exact accelerated translation");
        // The stored axis (0, 0, 4) is expected back at unit length.
        close(TreeSlopeRollPose.localAxis(data), new Vec3(0.0D, 0.0D, 1.0D),
                "axis normalisation");
    }

    private static void hostilePersistedValuesStayBounded() {
        CompoundTag data = new CompoundTag();
        TreeSlopeRollPlanner.Plan plan = new TreeSlopeRollPlanner.Plan(
                new Vec3(1.0D, 0.0D, 0.0D),
                4.0D,
                new Vec3(0.0D, 0.0D, 1.0D),
                1.0D,
                8,
                0.0D,
                0.0D,
                1.0D);
        require(TreeSlopeRollPose.put(data, plan, new Vec3(1.0D, 0.0D, 0.0D),
                Vec3.ZERO, Vec3.ZERO, 0),
                "fixture plan");
        // Overwrites stored keys directly after a valid put, so the reads below must bound values
        // that never passed through put.
        data.putDouble("TreeSlopeRollTargetX", 10_000.0D);
        data.putDouble("TreeSlopeRollEndpointCorrectionY", 10_000.0D);
        data.putDouble("TreeSlopeRollAngle", 10_000.0D);
        data.putInt("TreeSlopeRollDuration", Integer.MAX_VALUE);
        Vec3 hostileTarget = TreeSlopeRollPose.target(data);
        // Removing the largest allowed vertical correction of 1/16 before measuring leaves only
        // the translation, which must stay within eight blocks.
        Vec3 hostileBaseTarget = hostileTarget.subtract(0.0D, 0.0625D, 0.0D);
        require(hostileBaseTarget.length() <= 8.000000001D,
                "persisted roll translation must remain bounded to eight blocks");
        require(Math.abs(TreeSlopeRollPose.finalAngle(data)) <= 37.699111844077514D,
                "angle must remain hard bounded");
        require(TreeSlopeRollPose.endAge(data, 0) <= 100,
                "duration must remain hard bounded");
        // The plan direction is (1, 0, 0), so any vertical part of the target comes only from the
        // tampered correction.
        require(Math.abs(TreeSlopeRollPose.target(data).y) <= 0.062500001D,
                "persisted endpoint correction must remain bounded to one sixteenth");
    }

    private static void endpointCorrectionUsesTheSameTimeline() {
        CompoundTag data = new CompoundTag();
        TreeSlopeRollPlanner.Plan plan = new TreeSlopeRollPlanner.Plan(
                new Vec3(1.0D, 0.0D, 0.0D), 4.0D, new Vec3(0.0D, 0.0D, 1.0D),
                1.0D, 20, 0.0D, 0.0D, 1.0D);
        double correction = 0.04D;
        require(TreeSlopeRollPose.put(data, plan, new Vec3(0.0D, 0.0D, 1.0D),
                Vec3.ZERO, new Vec3(10.0D, 20.0D, 30.0D), 0, correction),
                "a validated endpoint correction must publish atomically");
        // Age 10 of a 20-tick timeline gives progress 0.25, so both the 4-block translation and
        // the 0.04 correction advance by a quarter: x is 10 + 1 and y is 20 + 0.01.
        close(TreeSlopeRollPose.position(data, 10, 0.0F),
                new Vec3(11.0D, 20.01D, 30.0D),
                "endpoint correction shares the quadratic translation timeline");
        close(TreeSlopeRollPose.target(data), new Vec3(14.0D, 20.04D, 30.0D),
                "the completed pose contains the exact bounded correction");
        Vec3 priorTarget = TreeSlopeRollPose.target(data);
        // 0.0635 lies just above the 1/16 (0.0625) limit, so put must return false and leave the
        // earlier pose in place.
        require(!TreeSlopeRollPose.put(data, plan, new Vec3(0.0D, 0.0D, 1.0D),
                Vec3.ZERO, Vec3.ZERO, 0, 0.0635D),
                "an oversized endpoint snap cannot be published");
        close(TreeSlopeRollPose.target(data), priorTarget,
                "a rejected endpoint correction cannot damage the prior pose");
    }

    private static void invalidPlansDoNotPublishHalfState() {
        CompoundTag data = new CompoundTag();
        // Plan.NONE is rejected on an empty tag, so present must report false afterwards.
        require(!TreeSlopeRollPose.put(data, TreeSlopeRollPlanner.Plan.NONE,
                Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, 0), "NONE must not publish");
        require(!TreeSlopeRollPose.present(data), "failed plan leaves no ready marker");
    }

    private static void replacementAndClearAreAtomic() {
        CompoundTag data = new CompoundTag();
        TreeSlopeRollPlanner.Plan plan = new TreeSlopeRollPlanner.Plan(
                new Vec3(1.0D, 0.0D, 0.0D), 2.0D, new Vec3(0.0D, 0.0D, 1.0D),
                2.0D, 10, 0.04D, 0.40D, 1.0D);
        // A start age of Integer.MAX_VALUE pushes the end age past the int range; the check below
        // expects endAge to stay at Integer.MAX_VALUE instead of wrapping negative.
        require(TreeSlopeRollPose.put(data, plan, new Vec3(0.0D, 0.0D, 1.0D),
                new Vec3(2.0D, 3.0D, 4.0D), new Vec3(5.0D, 6.0D, 7.0D),
                Integer.MAX_VALUE), "valid replacement fixture");
        Vec3 target = TreeSlopeRollPose.target(data);
        // This rejected replacement runs on a tag that already holds a pose, and the earlier
        // target must survive unchanged.
        require(!TreeSlopeRollPose.put(data, TreeSlopeRollPlanner.Plan.NONE,
                Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, 0), "an invalid replacement must be rejected");
        close(TreeSlopeRollPose.target(data), target,
                "a rejected replacement cannot damage the prior complete pose");
        require(TreeSlopeRollPose.endAge(data, 0) == Integer.MAX_VALUE,
                "hostile start ages must saturate rather than overflow");
        TreeSlopeRollPose.clear(data);
        require(!TreeSlopeRollPose.present(data), "clear removes the committed pose");
    }

    private static void close(double actual, double expected, String message) {
        require(Math.abs(actual - expected) <= EPSILON,
                message + " (expected=" + expected + ", actual=" + actual + ')');
    }

    /**
     * Compares squared distance with EPSILON squared, which avoids a square root and keeps the
     * same Euclidean tolerance.
     */
    private static void close(Vec3 actual, Vec3 expected, String message) {
        require(actual.distanceToSqr(expected) <= EPSILON * EPSILON,
                message + " (expected=" + expected + ", actual=" + actual + ')');
    }

    /**
     * Throws IllegalStateException, which stops the run whatever the JVM assertion settings are,
     * and prefixes the failed message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(
                "Tree slope-roll pose self-test failed: " + message);
    }
}
