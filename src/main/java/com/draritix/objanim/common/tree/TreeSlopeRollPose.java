/*
 * Stores one rolling plan in a CompoundTag under fixed keys and rebuilds the tree's position, roll
 * angle and end age from them for any age and partial tick. put checks and normalises its input,
 * caps the distance at MAX_DISTANCE, scales angle and duration to match, clears old keys and
 * writes new ones with READY last. Readers that depend on a full pose first check present and then
 * re-clamp each stored value, so out-of-range or non-finite tag contents fall back to bounded
 * values. Translation, angle and endpoint correction all use the same quadraticProgress value, so
 * they stay in step; the tag is the only shared state.
 */
package com.draritix.objanim.common.tree;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/** NBT pose data for one deterministic rolling animation. */
final class TreeSlopeRollPose {
  /**
   * Cap on stored translation length, applied in put and again on read in baseTargetPresent.
   */
  static final double MAX_DISTANCE = 8.0;

  /**
   * present does not check ENDPOINT_CORRECTION_Y; a missing correction reads as zero.
   */
  private static final String READY = "TreeSlopeRollReady";
  private static final String START_AGE = "TreeSlopeRollStartAge";
  private static final String DURATION = "TreeSlopeRollDuration";
  private static final String START_X = "TreeSlopeRollStartX";
  private static final String START_Y = "TreeSlopeRollStartY";
  private static final String START_Z = "TreeSlopeRollStartZ";
  private static final String TARGET_X = "TreeSlopeRollTargetX";
  private static final String TARGET_Y = "TreeSlopeRollTargetY";
  private static final String TARGET_Z = "TreeSlopeRollTargetZ";
  private static final String ENDPOINT_CORRECTION_Y = "TreeSlopeRollEndpointCorrectionY";
  private static final String AXIS_X = "TreeSlopeRollAxisX";
  private static final String AXIS_Y = "TreeSlopeRollAxisY";
  private static final String AXIS_Z = "TreeSlopeRollAxisZ";
  private static final String ANGLE = "TreeSlopeRollAngle";
  private static final String CENTER_X = "TreeSlopeRollCenterX";
  private static final String CENTER_Y = "TreeSlopeRollCenterY";
  private static final String CENTER_Z = "TreeSlopeRollCenterZ";
  /**
   * Threshold on squared lengths and on the angle, below which a value counts as zero.
   */
  private static final double EPSILON = 1.0E-12;

  private TreeSlopeRollPose() {}

  static boolean put(
      CompoundTag data,
      TreeSlopeRollPlanner.Plan plan,
      Vec3 localAxis,
      Vec3 localCenter,
      Vec3 start,
      int startAge) {
    // Same as the full overload with no vertical correction.
    return put(data, plan, localAxis, localCenter, start, startAge, 0.0D);
  }

  /** Also persists a vertical endpoint correction, bounded to 1/16 block. */
  static boolean put(
      CompoundTag data,
      TreeSlopeRollPlanner.Plan plan,
      Vec3 localAxis,
      Vec3 localCenter,
      Vec3 start,
      int startAge,
      double endpointCorrectionY) {
    // On any rejection it returns false without touching data, so an earlier pose stays in the
    // tag.
    if (data == null
        || plan == null
        || !plan.rolls()
        || !finite(localAxis)
        || !finite(localCenter)
        || !finite(start)
        || !Double.isFinite(endpointCorrectionY)
        || Math.abs(endpointCorrectionY) > 1.0D / 16.0D) {
      return false;
    }

    double axisLengthSquared = localAxis.lengthSqr();
    if (axisLengthSquared <= EPSILON || !Double.isFinite(axisLengthSquared)) {
      return false;
    }
    Vec3 axis = localAxis.scale(1.0D / Math.sqrt(axisLengthSquared));

    double rawDistance = plan.translationDistance();
    // Worked example: plan distance 20 becomes 8, fraction 0.4, angle × 0.4. A 40-tick source
    // becomes ceil(40 × √0.4) = ceil(25.3) = 26 ticks, because under constant acceleration
    // distance grows with time squared. A NaN or negative distance clamps to 0 and is rejected
    // below.
    double distance = clamp(rawDistance, 0.0D, MAX_DISTANCE);
    double distanceFraction =
        rawDistance > EPSILON ? Math.min(1.0D, distance / rawDistance) : 0.0D;
    double angle =
        clamp(
            plan.rollAngle() * distanceFraction,
            -TreeSlopeRollPlanner.MAX_ROLL_ANGLE,
            TreeSlopeRollPlanner.MAX_ROLL_ANGLE);
    int sourceDuration = Math.max(1, Math.min(TreeSlopeRollPlanner.MAX_DURATION_TICKS, plan.durationTicks()));
    int duration =
        Math.max(1, Math.min(TreeSlopeRollPlanner.MAX_DURATION_TICKS, (int) Math.ceil(sourceDuration * Math.sqrt(distanceFraction))));
    // A non-finite downhill becomes zero so the length test below rejects it.
    Vec3 downhill = finite(plan.downhillUnit()) ? plan.downhillUnit() : Vec3.ZERO;
    double downhillLengthSquared = downhill.lengthSqr();
    if (distance <= 0.0D
        || Math.abs(angle) <= EPSILON
        || downhillLengthSquared <= EPSILON
        || !Double.isFinite(downhillLengthSquared)) {
      return false;
    }
    downhill = downhill.scale(1.0D / Math.sqrt(downhillLengthSquared));
    Vec3 target = start.add(downhill.scale(distance));
    if (!finite(target)) {
      return false;
    }

    // Clearing first removes stale keys from an older pose; READY is written last, after every key
    // present checks.
    clear(data);
    // A negative start age is stored as 0, matching the clamp on read.
    data.putInt(START_AGE, Math.max(0, startAge));
    data.putInt(DURATION, duration);
    putVec(data, START_X, START_Y, START_Z, start);
    putVec(data, TARGET_X, TARGET_Y, TARGET_Z, target);
    data.putDouble(ENDPOINT_CORRECTION_Y, endpointCorrectionY);
    putVec(data, AXIS_X, AXIS_Y, AXIS_Z, axis);
    data.putDouble(ANGLE, angle);
    putVec(data, CENTER_X, CENTER_Y, CENTER_Z, localCenter);
    data.putBoolean(READY, true);
    return true;
  }

  /**
   * Removing READY alone would already make present false; the rest are removed so no stale values
   * linger.
   */
  static void clear(@Nullable CompoundTag data) {
    if (data == null) {
      return;
    }
    data.remove(READY);
    data.remove(START_AGE);
    data.remove(DURATION);
    data.remove(START_X);
    data.remove(START_Y);
    data.remove(START_Z);
    data.remove(TARGET_X);
    data.remove(TARGET_Y);
    data.remove(TARGET_Z);
    data.remove(ENDPOINT_CORRECTION_Y);
    data.remove(AXIS_X);
    data.remove(AXIS_Y);
    data.remove(AXIS_Z);
    data.remove(ANGLE);
    data.remove(CENTER_X);
    data.remove(CENTER_Y);
    data.remove(CENTER_Z);
  }

  static boolean present(@Nullable CompoundTag data) {
    // Every key must exist with its exact tag type; a READY flag alone is not enough.
    return data != null
        && data.getBoolean(READY)
        && data.contains(START_AGE, Tag.TAG_INT)
        && data.contains(DURATION, Tag.TAG_INT)
        && hasVec(data, START_X, START_Y, START_Z)
        && hasVec(data, TARGET_X, TARGET_Y, TARGET_Z)
        && hasVec(data, AXIS_X, AXIS_Y, AXIS_Z)
        && data.contains(ANGLE, Tag.TAG_DOUBLE)
        && hasVec(data, CENTER_X, CENTER_Y, CENTER_Z);
  }

  /** Age at which the roll ends, saturating at {@link Integer#MAX_VALUE}. */
  static int endAge(@Nullable CompoundTag data, int fallback) {
    // Without a pose it returns the fallback, floored at 0. For example, start Integer.MAX_VALUE −
    // 5 with duration 10 saturates instead of overflowing to a negative age.
    if (!present(data)) {
      return Math.max(0, fallback);
    }
    int start = Math.max(0, data.getInt(START_AGE));
    int duration = Math.max(1, Math.min(TreeSlopeRollPlanner.MAX_DURATION_TICKS, data.getInt(DURATION)));
    return start > Integer.MAX_VALUE - duration ? Integer.MAX_VALUE : start + duration;
  }

  static double progress(@Nullable CompoundTag data, int age, float partialTick) {
    if (!present(data)) {
      return 0.0D;
    }
    return progressPresent(data, age, partialTick);
  }

  private static double progressPresent(CompoundTag data, int age, float partialTick) {
    int start = Math.max(0, data.getInt(START_AGE));
    int duration = Math.max(1, Math.min(TreeSlopeRollPlanner.MAX_DURATION_TICKS, data.getInt(DURATION)));
    // raw is not clamped here: ages before the start give negative values and ages after the end
    // give values above 1. For example, start 100, duration 20, age 110, partial tick 0.5 gives
    // raw 0.525.
    double raw = (Math.max(0, age) + Math.max(0.0F, partialTick) - start) / duration;
    return TreeRigidMotionPlanner.quadraticProgress(raw);
  }

  static Vec3 position(@Nullable CompoundTag data, int age, float partialTick) {
    if (!present(data)) {
      return Vec3.ZERO;
    }
    Vec3 start = start(data);
    Vec3 target = baseTargetPresent(data, start);
    double progress = progressPresent(data, age, partialTick);
    // The correction grows with progress, so at progress 1 the position equals target().
    return new Vec3(
        lerp(start.x, target.x, progress),
        lerp(start.y, target.y, progress) + endpointCorrectionY(data) * progress,
        lerp(start.z, target.z, progress));
  }

  static Vec3 start(@Nullable CompoundTag data) {
    return readVec(data, START_X, START_Y, START_Z);
  }

  static Vec3 target(@Nullable CompoundTag data) {
    if (!present(data)) {
      return Vec3.ZERO;
    }
    Vec3 start = start(data);
    Vec3 target = baseTargetPresent(data, start);
    // Includes the endpoint correction, unlike baseTargetPresent.
    return target.add(0.0D, endpointCorrectionY(data), 0.0D);
  }

  private static Vec3 baseTargetPresent(CompoundTag data, Vec3 start) {
    Vec3 rawTarget = readVec(data, TARGET_X, TARGET_Y, TARGET_Z);
    Vec3 delta = rawTarget.subtract(start);
    double length = delta.length();
    if (!Double.isFinite(length)) {
      return start;
    }
    // The 1e-9 slack stops rounding from rescaling targets that put wrote at exactly MAX_DISTANCE.
    // A stored offset of length 10 is pulled back along its direction by 8/10. A non-finite length
    // falls back to start.
    return length <= MAX_DISTANCE + 1.0E-9D ? rawTarget : start.add(delta.scale(MAX_DISTANCE / length));
  }

  private static double endpointCorrectionY(@Nullable CompoundTag data) {
    if (data == null || !data.contains(ENDPOINT_CORRECTION_Y, Tag.TAG_DOUBLE)) {
      return 0.0D;
    }
    // A missing, non-finite or oversized correction reads as 0 or is clamped to the 1/16 bound,
    // the same limit put enforces.
    double correction = data.getDouble(ENDPOINT_CORRECTION_Y);
    if (!Double.isFinite(correction)) {
      return 0.0D;
    }
    return clamp(correction, -1.0D / 16.0D, 1.0D / 16.0D);
  }

  static Vec3 localAxis(@Nullable CompoundTag data) {
    Vec3 axis = readVec(data, AXIS_X, AXIS_Y, AXIS_Z);
    double lengthSquared = axis.lengthSqr();
    // A missing or near-zero axis falls back to the unit x axis, so callers always get a unit
    // vector.
    return lengthSquared > EPSILON && Double.isFinite(lengthSquared)
        ? axis.scale(1.0D / Math.sqrt(lengthSquared))
        : new Vec3(1.0D, 0.0D, 0.0D);
  }

  static Vec3 localCenter(@Nullable CompoundTag data) {
    // Returns zero when the keys are missing or hold non-finite values.
    return readVec(data, CENTER_X, CENTER_Y, CENTER_Z);
  }

  static double angle(@Nullable CompoundTag data, int age, float partialTick) {
    if (!present(data)) {
      return 0.0D;
    }
    double value = data.getDouble(ANGLE);
    value =
        Double.isFinite(value)
            ? clamp(
                value, -TreeSlopeRollPlanner.MAX_ROLL_ANGLE, TreeSlopeRollPlanner.MAX_ROLL_ANGLE)
            : 0.0D;
    // Scaled by the same progress as position, so the stored angle is reached exactly when the
    // translation reaches the target.
    return value * progressPresent(data, age, partialTick);
  }

  static double finalAngle(@Nullable CompoundTag data) {
    // Evaluates the angle at the end age. When no pose is present, both endAge and angle fall
    // back, and the result is 0.
    return angle(data, endAge(data, 0), 0.0F);
  }

  private static void putVec(CompoundTag data, String x, String y, String z, Vec3 value) {
    data.putDouble(x, value.x);
    data.putDouble(y, value.y);
    data.putDouble(z, value.z);
  }

  private static boolean hasVec(CompoundTag data, String x, String y, String z) {
    return data.contains(x, Tag.TAG_DOUBLE)
        && data.contains(y, Tag.TAG_DOUBLE)
        && data.contains(z, Tag.TAG_DOUBLE);
  }

  private static Vec3 readVec(@Nullable CompoundTag data, String x, String y, String z) {
    if (data == null || !hasVec(data, x, y, z)) {
      return Vec3.ZERO;
    }
    Vec3 value = new Vec3(data.getDouble(x), data.getDouble(y), data.getDouble(z));
    // Any non-finite component turns the whole vector into zero rather than a partial value.
    return finite(value) ? value : Vec3.ZERO;
  }

  private static double lerp(double from, double to, double progress) {
    return from + (to - from) * progress;
  }

  private static double clamp(double value, double minimum, double maximum) {
    // Non-finite input maps to 0 rather than to a bound. For example, NaN becomes 0, not the
    // minimum.
    if (!Double.isFinite(value)) {
      return 0.0D;
    }
    return Math.max(minimum, Math.min(maximum, value));
  }

  private static boolean finite(@Nullable Vec3 value) {
    return value != null
        && Double.isFinite(value.x)
        && Double.isFinite(value.y)
        && Double.isFinite(value.z);
  }
}
