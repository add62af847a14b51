/*
 * Runs seven groups of checks on TreeSlopeRollPlanner, one after another from main. Each check
 * goes through require, which throws IllegalStateException at the first broken expectation, so the
 * OK line prints only when every check passes. The groups cover: no roll for flat, downward or
 * non-finite input; the geometry of the downhill frame; hard caps on distance, duration and angle;
 * how rolling resistance and inertial span change acceleration; mass independence; truncation; and
 * the shared NONE plan for corrupt requests.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.Vec3;

/** Physical invariants for {@link TreeSlopeRollPlanner}. */
public final class TreeSlopeRollPlannerSelfTest {
  /**
   * Absolute tolerance used by close, not relative, so it suits values of order one.
   */
  private static final double EPSILON = 1.0E-9;

  private TreeSlopeRollPlannerSelfTest() {}

  public static void main(String[] args) {
    // The groups share no state, but a failure in any group stops the later ones from running.
    flatAndInvalidContactsDoNothing();
    downhillFrameIsOrthonormalAndDeterministic();
    planIsHardBoundedAndNoSlip();
    frictionAndInertiaBehavePhysically();
    gravityMotionIsMassIndependent();
    obstacleTruncationKeepsOneRigidTimeline();
    hostileInputsNeverEscapeAsNan();
    System.out.println("TreeSlopeRollPlannerSelfTest: OK");
  }

  private static void flatAndInvalidContactsDoNothing() {
    // An upward unit normal (0, 1, 0) has no downhill tangent, so no roll is expected.
    require(
        !plan(new Vec3(0.0, 1.0, 0.0), 0.04, 8.0).rolls(), "flat support cannot invent a roll");
    require(
        !plan(new Vec3(0.0, -1.0, 0.0), 0.04, 8.0).rolls(), "a downward face is not terrain support");
    // The second argument is the mass, as the zero-mass case below shows; only the normal is
    // corrupt here.
    require(
        !TreeSlopeRollPlanner.plan(new Vec3(Double.NaN, 1.0, 0.0), 8.0, Vec3.ZERO, 0.5, 5.0, 0.04, 8.0)
            .rolls(),
        "invalid normals fail closed");
    require(
        !TreeSlopeRollPlanner.plan(new Vec3(0.6, 0.8, 0.0), 0.0, Vec3.ZERO, 0.5, 5.0, 0.04, 8.0).rolls(),
        "zero-mass debris is not planned as a heavy tree");
    // Uses the Request form, which takes an extra contact-point vector; everything else matches a
    // valid rolling slope.
    require(
        !TreeSlopeRollPlanner.plan(
                new TreeSlopeRollPlanner.Request(
                    new Vec3(0.6, 0.8, 0.0), 8.0, Vec3.ZERO, new Vec3(Double.NaN, 0.0, 0.0), 0.5,
                    5.0, 0.04, 8.0))
            .rolls(),
        "an explicitly supplied corrupt contact point fails closed");
  }

  private static void downhillFrameIsOrthonormalAndDeterministic() {
    // Normal (0.6, 0.8, 0) tilts acos(0.8) ≈ 36.9 degrees from vertical. Two separate calls must
    // compare equal, not just close.
    TreeSlopeRollPlanner.Plan first = plan(new Vec3(0.6, 0.8, 0.0), 0.04, 8.0);
    TreeSlopeRollPlanner.Plan same = plan(new Vec3(0.6, 0.8, 0.0), 0.04, 8.0);
    require(first.equals(same), "identical contact data must produce bit-stable plans");
    require(first.rolls(), "a low-friction 36.9 degree slope should roll");
    close(first.downhillUnit().length(), 1.0, "downhill unit length");
    close(first.rollAxis().length(), 1.0, "roll-axis unit length");
    // Downhill must be perpendicular to the normal, which means tangent to the surface. For this
    // normal the only descending unit tangent in the x-y plane is (0.8, -0.6, 0).
    close(first.downhillUnit().dot(new Vec3(0.6, 0.8, 0.0)), 0.0, "downhill is tangent to support");
    close(first.rollAxis().dot(first.downhillUnit()), 0.0, "roll axis is perpendicular to travel");
    require(first.downhillUnit().y < 0.0, "the planned direction must lose height rather than climb");
    // With travel in the x-y plane, the roll axis must be essentially (0, 0, -1).
    require(first.rollAxis().z < -0.999, "positive roll uses the right-hand axis that advances downhill");
  }

  private static void planIsHardBoundedAndNoSlip() {
    // Steeper normal (0.8, 0.6, 0), zero resistance and a distance cap of one million are chosen
    // to push every bound.
    TreeSlopeRollPlanner.Plan plan =
        TreeSlopeRollPlanner.plan(
            new Vec3(0.8, 0.6, 0.0), 90.0, new Vec3(2.0, 5.0, -1.0), 0.35, 4.0, 0.0, 1_000_000.0);
    require(plan.rolls(), "steep valid support should produce a plan");
    require(plan.translationDistance() <= 64.0, "hostile maximum distance is hard-capped");
    require(plan.durationTicks() > 0 && plan.durationTicks() <= 100, "duration is hard-capped");
    require(plan.rollAngle() <= 37.699111844077514, "one plan cannot spin forever");
    // No-slip rule: angle equals distance divided by radius. For example, 3.0 over a radius of 0.6
    // gives 5 radians.
    close(
        plan.rollAngle(),
        plan.translationDistance() / plan.rollingRadius(),
        "translation and rotation obey no-slip kinematics");
    // Speed is a·T and distance is ½·a·T² with T counted in ticks, so acceleration is in distance
    // per tick squared.
    close(
        plan.peakSpeed(),
        plan.acceleration() * plan.durationTicks(),
        "reported acceleration and final speed share the quantised duration");
    close(
        plan.translationDistance(),
        0.5 * plan.acceleration() * plan.durationTicks() * plan.durationTicks(),
        "reported constant-acceleration trajectory reaches the exact distance");
  }

  private static void frictionAndInertiaBehavePhysically() {
    Vec3 normal = new Vec3(0.6, 0.8, 0.0);
    // Same slope and cap; only rolling resistance changes, and 1.0 is expected to stop the roll
    // entirely.
    TreeSlopeRollPlanner.Plan slippery = plan(normal, 0.02, 12.0);
    TreeSlopeRollPlanner.Plan rough = plan(normal, 0.20, 12.0);
    require(slippery.rolls() && rough.rolls(), "both low and moderate rolling resistance remain mobile on this slope");
    require(slippery.acceleration() > rough.acceleration(), "higher rolling resistance must reduce acceleration");
    require(
        !plan(normal, 1.0, 12.0).rolls(),
        "resistance above available downhill torque must stop the roll");

    // Mass 20 and the fourth argument stay fixed; only the fifth, the inertial span, changes from
    // 1.5 to 18.0.
    TreeSlopeRollPlanner.Plan compact =
        TreeSlopeRollPlanner.plan(normal, 20.0, Vec3.ZERO, 0.60, 1.5, 0.04, 12.0);
    TreeSlopeRollPlanner.Plan longTree =
        TreeSlopeRollPlanner.plan(normal, 20.0, Vec3.ZERO, 0.60, 18.0, 0.04, 12.0);
    require(
        compact.acceleration() > longTree.acceleration(),
        "a longer inertial span must rotate more slowly around the same support");
  }

  private static void gravityMotionIsMassIndependent() {
    // Unit normal tilted 30 degrees. Masses 1 and 1000 must give plans that are equal, not merely
    // within EPSILON.
    Vec3 normal = new Vec3(0.5, Math.sqrt(0.75), 0.0);
    TreeSlopeRollPlanner.Plan light =
        TreeSlopeRollPlanner.plan(normal, 1.0, new Vec3(4.0, 8.0, 2.0), 0.70, 5.0, 0.03, 10.0);
    TreeSlopeRollPlanner.Plan heavy =
        TreeSlopeRollPlanner.plan(normal, 1000.0, new Vec3(4.0, 8.0, 2.0), 0.70, 5.0, 0.03, 10.0);
    require(
        light.equals(heavy),
        "gravity, normal force and rigid inertia all scale with mass and cancel exactly");
  }

  private static void obstacleTruncationKeepsOneRigidTimeline() {
    TreeSlopeRollPlanner.Plan full = plan(new Vec3(0.6, 0.8, 0.0), 0.02, 8.0);
    // Because distance is ½·a·T², quartering the distance need not quarter the duration; the test
    // only requires it not to grow.
    TreeSlopeRollPlanner.Plan clipped = TreeSlopeRollPlanner.truncate(full, 0.25);
    require(clipped.rolls(), "a material obstacle fraction must retain a bounded roll");
    close(
        clipped.translationDistance(),
        full.translationDistance() * 0.25,
        "obstacle fraction clips translation exactly");
    close(
        clipped.rollAngle(),
        clipped.translationDistance() / clipped.rollingRadius(),
        "clipped translation and axis angle remain no-slip");
    close(
        clipped.translationDistance(),
        0.5 * clipped.acceleration() * clipped.durationTicks() * clipped.durationTicks(),
        "clipped duration and acceleration reach the exact endpoint");
    require(
        clipped.durationTicks() <= full.durationTicks(),
        "a shortened route cannot take longer than the source plan");
    // A fraction of zero, or NaN, must yield no roll.
    require(
        !TreeSlopeRollPlanner.truncate(full, 0.0).rolls()
            && !TreeSlopeRollPlanner.truncate(full, Double.NaN).rolls(),
        "zero or corrupt obstacle fractions fail closed");
  }

  private static void hostileInputsNeverEscapeAsNan() {
    // Every argument except the normal is non-finite. The result must be the identical NONE
    // instance, compared with ==.
    TreeSlopeRollPlanner.Plan plan =
        TreeSlopeRollPlanner.plan(
            new TreeSlopeRollPlanner.Request(
                new Vec3(0.6, 0.8, 0.0),
                Double.POSITIVE_INFINITY,
                new Vec3(Double.NaN, 0.0, 0.0),
                new Vec3(Double.POSITIVE_INFINITY, 0.0, 0.0),
                Double.NaN,
                Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY));
    require(plan == TreeSlopeRollPlanner.Plan.NONE, "corrupt persisted inputs return the shared no-roll plan");
    require(
        finite(plan.translationDistance())
            && finite(plan.rollAngle())
            && finite(plan.acceleration())
            && finite(plan.peakSpeed()),
        "the no-roll plan itself contains only finite values");
  }

  /**
   * Fixes mass 40 and the other physical arguments, so callers vary only the normal, the
   * resistance and the distance cap.
   */
  private static TreeSlopeRollPlanner.Plan plan(
      Vec3 normal, double friction, double maximumDistance) {
    return TreeSlopeRollPlanner.plan(
        normal, 40.0, new Vec3(3.0, 5.0, -2.0), 0.6, 5.0, friction, maximumDistance);
  }

  private static boolean finite(double value) {
    return Double.isFinite(value);
  }

  /**
   * The failure message carries both values so a drift can be read directly.
   */
  private static void close(double actual, double expected, String message) {
    require(Math.abs(actual - expected) <= EPSILON, message + " (expected=" + expected + ", actual=" + actual + ")");
  }

  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException("Tree slope-roll self-test failed: " + message);
    }
  }
}
