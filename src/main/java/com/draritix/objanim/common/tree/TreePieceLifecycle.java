/*
 * Stores the motion state of a felled tree piece as keys in its CompoundTag and moves that state
 * between hinge fall, waiting for support, landing, slope roll and settled. The transition methods
 * write the phase byte together with matching tool-ready, needs-landing, contact-planned and
 * impact flags. The readers clamp or default whatever they find, and their angles are fed to
 * TreeHingeMotion to time and pose the fall. The impact break budget is held between 0 and 2 and
 * is spent one break at a time. A saved root piece left resting at zero angle against its own
 * stump can be recognised and rebuilt as a fresh hinge fall. Small stamp helpers decide when a
 * client moving pose can be reused, published or interpolated.
 */
package com.draritix.objanim.common.tree;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * All members are static and work on a CompoundTag owned by the caller, changing it in place. Most
 * mutators simply return when given null.
 */
final class TreePieceLifecycle {
    private static final String NBT_FROM_Y = "FromY";
    private static final String NBT_TOP_Y = "TopY";
    private static final String NBT_FALL_AROUND_X = "FallAroundX";
    private static final String NBT_FALL_PIVOT_X = "FallPivotX";
    private static final String NBT_FALL_PIVOT_Y = "FallPivotY";
    private static final String NBT_FALL_PIVOT_Z = "FallPivotZ";
    /**
     * These keys are package-visible so other code in this package can read or write the same
     * entries; the private keys are only touched here.
     */
    static final String NBT_FALL_TARGET_ANGLE = "TreeFallTargetAngle";
    static final String NBT_FALL_START_ANGLE = "TreeFallStartAngle";
    static final String NBT_GRAVITY_TARGET_ANGLE = "TreeGravityTargetAngle";
    static final String NBT_HINGE_INITIAL_ANGULAR_SPEED = "TreeHingeInitialAngularSpeed";
    static final String NBT_HINGE_CONTACT_PLANNED = "TreeHingeContactPlanned";
    static final String NBT_IMPACT_RESOLVED = "TreeImpactResolved";
    static final String NBT_IMPACT_BREAK_BUDGET = "TreeImpactBreakBudget";
    static final String NBT_PORTABLE_DROP = "TreePortableDrop";
    static final String NBT_FREE_RIGID_MOTION = "TreeFreeRigidMotion";
    static final String NBT_RELEASE_AFTER_HINGE = "TreeReleaseAfterHinge";
    static final String NBT_PORTABLE_HARVEST_UNITS = "TreePortableHarvestUnits";
    static final String NBT_PORTABLE_CENTER_X = "TreePortableCenterX";
    static final String NBT_PORTABLE_CENTER_Y = "TreePortableCenterY";
    static final String NBT_PORTABLE_CENTER_Z = "TreePortableCenterZ";
    static final String NBT_PORTABLE_SINCE = "TreePortableSince";
    static final String NBT_NEEDS_LANDING = "TreeNeedsLanding";
    static final String NBT_TOOL_READY = "TreeToolReady";
    static final String NBT_MOTION_PHASE = "TreeMotionPhase";
    static final String NBT_SLOPE_ROLL_RESOLVED = "TreeSlopeRollResolved";
    static final String NBT_SLOPE_ROLL_RETRY_AT = "TreeSlopeRollRetryAt";
    static final String NBT_ZERO_ANGLE_ROOT_RECOVERED = "TreeZeroAngleRootRecoveryV1";
    private static final String NBT_PORTABLE_POSE_READY = "TreePortablePoseReady";
    private static final String NBT_PORTABLE_ROOT_OFFSET_X = "TreePortableRootOffsetX";
    private static final String NBT_PORTABLE_ROOT_OFFSET_Y = "TreePortableRootOffsetY";
    private static final String NBT_PORTABLE_ROOT_OFFSET_Z = "TreePortableRootOffsetZ";
    private static final String NBT_PORTABLE_BASE_ANGLE = "TreePortableBaseFallAngle";
    private static final String NBT_CONTACT_VALID = "TreeContactValid";
    private static final String NBT_CONTACT_COMPONENT = "TreeContactComponent";
    private static final String NBT_CONTACT_X = "TreeContactX";
    private static final String NBT_CONTACT_Y = "TreeContactY";
    private static final String NBT_CONTACT_Z = "TreeContactZ";
    private static final String NBT_CONTACT_NORMAL_X = "TreeContactNormalX";
    private static final String NBT_CONTACT_NORMAL_Y = "TreeContactNormalY";
    private static final String NBT_CONTACT_NORMAL_Z = "TreeContactNormalZ";
    private static final String NBT_HINGE_RETRY_AT = "TreeHingeContactRetryAt";
    /**
     * Tolerance for the zero-angle recovery tests, used both for angles in radians and for the
     * FromY against RingY comparison.
     */
    private static final double ZERO_ANGLE_RECOVERY_EPSILON = 1.0E-5;
    /**
     * The largest absolute Y component a contact normal may have and still count as a sideways
     * contact against the stump.
     */
    private static final double HORIZONTAL_STUMP_NORMAL_Y = 0.15D;
    /**
     * Phase values stored as a byte under TreeMotionPhase. HINGE_FALL is written by
     * beginHingeFall, markHingeContactPlanned and the recovery rearm. WAIT_SUPPORT is written by
     * beginLanding, waitForHingeSupport, beginPostImpactHinge and waitForSlopeRollSupport. LANDING
     * comes from markLandingPlanned, SETTLED from markSettled, and SLOPE_ROLL from
     * markSlopeRollPlanned.
     */
    static final byte PHASE_HINGE_FALL = 0;
    static final byte PHASE_WAIT_SUPPORT = 1;
    static final byte PHASE_LANDING = 2;
    static final byte PHASE_SETTLED = 3;
    static final byte PHASE_SLOPE_ROLL = 4;

    private TreePieceLifecycle() {
    }

    /**
     * Needs at least one pose source plus a ready section and a built pose. For example,
     * fallback=true, sectionReady=true, poseBuilt=false gives false.
     */
    static boolean shouldPublishClientMovingPose(boolean synchronizedRigidPose, boolean fallbackCurrentPose, boolean sectionReady, boolean poseBuilt) {
        return (synchronizedRigidPose || fallbackCurrentPose) && sectionReady && poseBuilt;
    }

    /**
     * Doubles and floats are kept as raw bits, so the record's equals is bit-exact. All NaNs
     * collapse to one canonical pattern and compare equal, while 0.0 and -0.0 compare different.
     */
    record ClientMovingPoseStamp(long dataEpoch, long collisionRevision, int age, long xBits, long yBits, long zBits, int angleXBits, int angleYBits, int angleZBits, boolean synchronizedRigidPose, boolean physical) {
    }

    static ClientMovingPoseStamp clientMovingPoseStamp(long dataEpoch, long collisionRevision, int age, double x, double y, double z, float angleX, float angleY, float angleZ, boolean synchronizedRigidPose, boolean physical) {
        return new ClientMovingPoseStamp(dataEpoch, collisionRevision, age, Double.doubleToLongBits(x), Double.doubleToLongBits(y), Double.doubleToLongBits(z), Float.floatToIntBits(angleX), Float.floatToIntBits(angleY), Float.floatToIntBits(angleZ), synchronizedRigidPose, physical);
    }

    /**
     * With no earlier stamp, such as on the first frame, the pose is never reused. Any changed
     * epoch, revision, age, coordinate or angle bit forces a rebuild.
     */
    static boolean reuseClientMovingPose(@Nullable ClientMovingPoseStamp previous, ClientMovingPoseStamp current, boolean movingHandlePresent) {
        return movingHandlePresent && previous != null && previous.equals(current);
    }

    /**
     * Uses the same bit-exact stamping, so any change to from, top, collision revision or position
     * makes two stamps unequal.
     */
    record SettledAxePoseStamp(int fromBits, int topBits, long collisionRevision, long xBits, long yBits, long zBits) {
    }

    static SettledAxePoseStamp settledAxePoseStamp(float from, float top, long collisionRevision, double x, double y, double z) {
        return new SettledAxePoseStamp(Float.floatToIntBits(from), Float.floatToIntBits(top), collisionRevision, Double.doubleToLongBits(x), Double.doubleToLongBits(y), Double.doubleToLongBits(z));
    }

    /**
     * A pose-state sync drops the cached portable pose only for a settled piece whose portable
     * pose is already marked ready; any false input keeps the pose.
     */
    static boolean shouldInvalidateSettledPortablePoseOnSync(boolean poseStateSync, boolean settled, boolean portablePoseReady) {
        return poseStateSync && settled && portablePoseReady;
    }

    /**
     * While moving and primed, interpolates along the shorter arc between the previous and cached
     * angles, with partialTick clamped to 0..1. Example: previous 3.0, cached -3.0. The raw
     * difference is -6.0, which atan2 wraps to about 0.283, so at partialTick 0.5 the result is
     * about 3.142. The result is not wrapped back into -π..π. A settled or unprimed piece uses the
     * synchronized angle directly.
     */
    static double portableRenderAngle(boolean settled, boolean clientPosePrimed, float previousAngle, float cachedCurrentAngle, float synchronizedAngle, float partialTick) {
        if (!settled && clientPosePrimed) {
            double alpha = Math.max(0.0D, Math.min(1.0D, partialTick));
            double delta = Math.atan2(Math.sin(cachedCurrentAngle - previousAngle), Math.cos(cachedCurrentAngle - previousAngle));
            return previousAngle + delta * alpha;
        } else {
            return synchronizedAngle;
        }
    }

    /**
     * The tag types matter here: FromY or TopY stored as anything other than a float does not
     * count.
     */
    static boolean isPortablePieceDescriptor(@Nullable CompoundTag data) {
        return data != null && (data.contains("IncludedTreeComponents", Tag.TAG_INT_ARRAY) || data.contains("FromY", Tag.TAG_FLOAT) || data.contains("TopY", Tag.TAG_FLOAT));
    }

    /**
     * Returns zero when no landing is needed, and negative settle ticks are raised to zero.
     */
    static int landingSettleTicks(@Nullable CompoundTag data, int settleTicks) {
        return needsLanding(data) ? Math.max(0, settleTicks) : 0;
    }

    /**
     * An explicit byte flag takes precedence. Without it, a tag holding an IncludedTreeComponents
     * int array is treated as needing landing.
     */
    static boolean needsLanding(@Nullable CompoundTag data) {
        if (data == null) {
            return false;
        } else if (data.contains("TreeNeedsLanding", Tag.TAG_BYTE)) {
            return data.getBoolean("TreeNeedsLanding");
        } else {
            return data.contains("IncludedTreeComponents", Tag.TAG_INT_ARRAY);
        }
    }

    // Recognises a saved whole-tree root piece that settled against its own stump without ever tilting.
    static boolean isPersistedOwnStumpZeroAngleRoot(@Nullable CompoundTag data) {
        // The recovered marker written by the rearm makes this test fail for the rearmed copy, so
        // a piece matches at most once. A piece marked for release after the hinge is also
        // excluded.
        if (data == null || data.contains("TreeZeroAngleRootRecoveryV1") || data.contains("TreeReleaseAfterHinge")) {
            return false;
        }
        // typedBoolean also demands a byte tag, so a missing VrrwTree or VrrwProcedural key fails,
        // just like a wrong value. Wood must be a non-blank string, variant an int and scale a
        // float.
        if (!typedBoolean(data, "VrrwTree", true)
                || !typedBoolean(data, "VrrwProcedural", false)
                || !data.contains("VrrwWood", Tag.TAG_STRING) || data.getString("VrrwWood").isBlank()
                || !data.contains("VrrwVariant", Tag.TAG_INT) || !data.contains("VrrwScale", Tag.TAG_FLOAT)) {
            return false;
        }
        // The state must show a landed, free-rigid, non-portable piece that is not yet tool-ready,
        // sits in phase LANDING, has a valid contact and has a break budget of exactly 0. The
        // piece must also have no TopY, IncludedTreeComponents or TreeComponentIntervals.
        if (!typedBoolean(data, "TreeToolReady", false)
                || !data.contains("TreeMotionPhase", Tag.TAG_BYTE) || data.getByte("TreeMotionPhase") != PHASE_LANDING
                || !typedBoolean(data, "TreeFreeRigidMotion", true)
                || !typedBoolean(data, "TreePortableDrop", false)
                || !typedBoolean(data, NBT_NEEDS_LANDING, true)
                || !typedBoolean(data, NBT_PORTABLE_POSE_READY, true)
                || !typedBoolean(data, NBT_HINGE_CONTACT_PLANNED, true)
                || !typedBoolean(data, NBT_IMPACT_RESOLVED, true)
                || !data.contains(NBT_IMPACT_BREAK_BUDGET, Tag.TAG_INT) || data.getInt(NBT_IMPACT_BREAK_BUDGET) != 0
                || !typedBoolean(data, NBT_CONTACT_VALID, true)
                || data.contains("TopY") || data.contains("IncludedTreeComponents")
                || data.contains("TreeComponentIntervals")) {
            return false;
        }
        // RemovedTreeComponents must be present and empty, no active notch may be set, the root
        // component must be non-negative and the mesh signature non-zero.
        if (!data.contains("RemovedTreeComponents", Tag.TAG_LONG_ARRAY)
                || data.getLongArray("RemovedTreeComponents").length != 0
                || data.contains("TreeActiveNotch") || !data.contains("FromY", Tag.TAG_FLOAT) || !data.contains("RingY", Tag.TAG_FLOAT)
                || !data.contains("TreeRootComponent", Tag.TAG_INT) || data.getInt("TreeRootComponent") < 0
                || !data.contains("TreeMeshSignature", Tag.TAG_LONG) || data.getLong("TreeMeshSignature") == 0L) {
            return false;
        }
        // Every pose and contact value must be present with its exact tag type (float, double,
        // int) before it is read, because getFloat and getDouble return zero for missing keys
        // and that would pass the zero-angle tests.
        if (!data.contains(NBT_FALL_TARGET_ANGLE, Tag.TAG_FLOAT) || !data.contains(NBT_FALL_START_ANGLE, Tag.TAG_FLOAT)
                || !data.contains(NBT_GRAVITY_TARGET_ANGLE, Tag.TAG_FLOAT)
                || !data.contains(NBT_PORTABLE_BASE_ANGLE, Tag.TAG_FLOAT) || !data.contains(NBT_CONTACT_COMPONENT, Tag.TAG_INT)
                || !data.contains(NBT_CONTACT_X, Tag.TAG_DOUBLE) || !data.contains(NBT_CONTACT_Y, Tag.TAG_DOUBLE)
                || !data.contains(NBT_CONTACT_Z, Tag.TAG_DOUBLE)
                || !data.contains(NBT_CONTACT_NORMAL_X, Tag.TAG_DOUBLE) || !data.contains(NBT_CONTACT_NORMAL_Y, Tag.TAG_DOUBLE)
                || !data.contains(NBT_CONTACT_NORMAL_Z, Tag.TAG_DOUBLE)
                || !data.contains(NBT_PORTABLE_ROOT_OFFSET_X, Tag.TAG_DOUBLE) || !data.contains(NBT_PORTABLE_ROOT_OFFSET_Y, Tag.TAG_DOUBLE)
                || !data.contains(NBT_PORTABLE_ROOT_OFFSET_Z, Tag.TAG_DOUBLE)) {
            return false;
        }
        // Final numeric tests. FromY must equal RingY within 1e-5. The start, target and base
        // angles must all be within 1e-5 of zero. The gravity target must be at least 0.25 rad,
        // and the rearm later uses it as the new fall target. Scale must be at least 0.01. The
        // contact must lie on the root component, and its normal must be nearly horizontal with a
        // horizontal part of length 0.5 or more. Example: normal (0.9, 0.1, 0) passes, while (0.3,
        // 0.1, 0.3) fails because 0.18 < 0.25.
        float from = data.getFloat("FromY");
        float ring = data.getFloat("RingY");
        float start = data.getFloat(NBT_FALL_START_ANGLE);
        float target = data.getFloat(NBT_FALL_TARGET_ANGLE);
        float gravity = data.getFloat(NBT_GRAVITY_TARGET_ANGLE);
        float base = data.getFloat(NBT_PORTABLE_BASE_ANGLE);
        float scale = data.getFloat("VrrwScale");
        double normalX = data.getDouble(NBT_CONTACT_NORMAL_X);
        double normalY = data.getDouble(NBT_CONTACT_NORMAL_Y);
        double normalZ = data.getDouble(NBT_CONTACT_NORMAL_Z);
        double rootOffsetX = data.getDouble(NBT_PORTABLE_ROOT_OFFSET_X);
        double rootOffsetY = data.getDouble(NBT_PORTABLE_ROOT_OFFSET_Y);
        double rootOffsetZ = data.getDouble(NBT_PORTABLE_ROOT_OFFSET_Z);
        return Float.isFinite(from) && Float.isFinite(ring) && Math.abs(from - ring) <= ZERO_ANGLE_RECOVERY_EPSILON
                && Float.isFinite(start) && Math.abs(start) <= ZERO_ANGLE_RECOVERY_EPSILON
                && Float.isFinite(target) && Math.abs(target) <= ZERO_ANGLE_RECOVERY_EPSILON
                && Float.isFinite(base) && Math.abs(base) <= ZERO_ANGLE_RECOVERY_EPSILON
                && Float.isFinite(gravity) && gravity >= 0.25F
                && Float.isFinite(scale) && scale >= 0.01F
                && data.getInt(NBT_CONTACT_COMPONENT) == data.getInt("TreeRootComponent")
                && Double.isFinite(normalX) && Double.isFinite(normalY) && Double.isFinite(normalZ)
                && Math.abs(normalY) <= HORIZONTAL_STUMP_NORMAL_Y
                && normalX * normalX + normalZ * normalZ >= 0.25D
                && Double.isFinite(rootOffsetX) && Double.isFinite(rootOffsetY) && Double.isFinite(rootOffsetZ);
    }

    /**
     * Returns the contact Y minus RingY scaled by VrrwScale. Example: contact Y 70.5, ring 1.5,
     * scale 2 gives 67.5. Returns NaN when a key is missing, a value is not finite, or the scale
     * is below 0.01.
     */
    static double persistedOwnStumpRootY(@Nullable CompoundTag data) {
        if (data == null || !data.contains(NBT_CONTACT_Y, Tag.TAG_DOUBLE)
                || !data.contains("RingY", Tag.TAG_FLOAT) || !data.contains("VrrwScale", Tag.TAG_FLOAT)) {
            return Double.NaN;
        }
        double contactY = data.getDouble(NBT_CONTACT_Y);
        float ring = data.getFloat("RingY");
        float scale = data.getFloat("VrrwScale");
        return Double.isFinite(contactY) && Float.isFinite(ring) && Float.isFinite(scale) && scale >= 0.01F
                ? contactY - (double)ring * scale
                : Double.NaN;
    }

    enum PersistedRecoveryProbeState {
        MATCH,
        PROVEN_NO_MATCH,
        WAIT_FOR_LOAD
    }

    /**
     * A match always wins. Without one, an unavailable candidate means waiting, for example
     * (false, true) gives WAIT_FOR_LOAD, and only (false, false) proves there is no match.
     */
    static PersistedRecoveryProbeState persistedRecoveryProbeState(boolean matchingStump, boolean unavailableCandidate) {
        if (matchingStump) {
            return PersistedRecoveryProbeState.MATCH;
        }
        return unavailableCandidate ? PersistedRecoveryProbeState.WAIT_FOR_LOAD
                : PersistedRecoveryProbeState.PROVEN_NO_MATCH;
    }

    /**
     * Fails on a missing key or a non-byte tag whatever the expected value, so typedBoolean(data,
     * k, false) is stricter than !getBoolean(k).
     */
    private static boolean typedBoolean(CompoundTag data, String key, boolean expected) {
        return data.contains(key, Tag.TAG_BYTE) && data.getBoolean(key) == expected;
    }

    // Returns a copy reset to a fresh hinge fall, or null when the data is not such a stuck root.
    @Nullable
    static CompoundTag rearmPersistedOwnStumpZeroAngleRoot(@Nullable CompoundTag source) {
        // Every edit below goes to the copy, so the caller's tag keeps its top-level entries
        // unchanged.
        if (!isPersistedOwnStumpZeroAngleRoot(source)) {
            return null;
        }
        CompoundTag recovered = source.copy();
        // The gravity target, which the check guarantees is at least 0.25, becomes the new fall
        // target further down.
        float gravity = recovered.getFloat(NBT_GRAVITY_TARGET_ANGLE);
        // This marker makes isPersistedOwnStumpZeroAngleRoot reject the result, which stops the
        // piece from being rearmed again.
        recovered.putBoolean(NBT_ZERO_ANGLE_ROOT_RECOVERED, true);
        // Drops the free-rigid and release flags, the portable pose, root offsets and base angle,
        // the hinge retry time and all contact data, so contact has to be found again during the
        // new fall.
        recovered.remove(NBT_FREE_RIGID_MOTION);
        recovered.remove(NBT_RELEASE_AFTER_HINGE);
        recovered.remove(NBT_PORTABLE_POSE_READY);
        recovered.remove(NBT_PORTABLE_ROOT_OFFSET_X);
        recovered.remove(NBT_PORTABLE_ROOT_OFFSET_Y);
        recovered.remove(NBT_PORTABLE_ROOT_OFFSET_Z);
        recovered.remove(NBT_PORTABLE_BASE_ANGLE);
        recovered.remove(NBT_HINGE_RETRY_AT);
        recovered.remove(NBT_CONTACT_VALID);
        recovered.remove(NBT_CONTACT_COMPONENT);
        recovered.remove(NBT_CONTACT_X);
        recovered.remove(NBT_CONTACT_Y);
        recovered.remove(NBT_CONTACT_Z);
        recovered.remove(NBT_CONTACT_NORMAL_X);
        recovered.remove(NBT_CONTACT_NORMAL_Y);
        recovered.remove(NBT_CONTACT_NORMAL_Z);
        // Sets the same flags as beginHingeFall, but the start angle is forced to 0, the target
        // comes from gravity, and the budget is reset to 2 instead of keeping the stored 0.
        recovered.putBoolean(NBT_NEEDS_LANDING, false);
        recovered.putBoolean(NBT_TOOL_READY, false);
        recovered.putByte(NBT_MOTION_PHASE, PHASE_HINGE_FALL);
        recovered.putFloat(NBT_FALL_START_ANGLE, 0.0F);
        recovered.putFloat(NBT_FALL_TARGET_ANGLE, gravity);
        recovered.putBoolean(NBT_HINGE_CONTACT_PLANNED, false);
        recovered.putBoolean(NBT_IMPACT_RESOLVED, false);
        recovered.putInt(NBT_IMPACT_BREAK_BUDGET, 2);
        clearSlopeRoll(recovered);
        return recovered;
    }

    /**
     * The stored data must pass the zero-angle root check. The caller's piece must be
     * non-procedural, with the same wood, variant, root component and a non-zero equal mesh
     * signature. Scale must agree within 1e-4, and the current ring must lie between 0 and the
     * stored ring plus 0.03125. Example: with a stored ring of 1.0, a current ring of 1.03 passes
     * and 1.04 fails. A null wood returns false.
     */
    static boolean matchesPersistedRecoveryStump(CompoundTag data, String wood, int variant,
            boolean procedural, float scale, float currentRing, int rootComponent, long meshSignature) {
        if (!isPersistedOwnStumpZeroAngleRoot(data) || procedural || wood == null
                || !wood.equals(data.getString("VrrwWood"))
                || variant != data.getInt("VrrwVariant")
                || rootComponent != data.getInt("TreeRootComponent")
                || meshSignature == 0L || meshSignature != data.getLong("TreeMeshSignature")) {
            return false;
        }
        float expectedScale = data.contains("VrrwScale", Tag.TAG_FLOAT) ? data.getFloat("VrrwScale") : 1.0F;
        float originalRing = data.getFloat("RingY");
        return Float.isFinite(scale) && Float.isFinite(expectedScale)
                && Math.abs(scale - expectedScale) <= 1.0E-4F
                && Float.isFinite(currentRing) && currentRing >= 0.0F
                && currentRing <= originalRing + 0.03125F;
    }

    /**
     * Resets the piece to the start of a hinge fall. An existing int budget is kept and only a
     * missing one becomes 2. The gravity target is copied from the clamped fall target, or π/2
     * when none is stored, and any carried angular speed is dropped so the fall starts from rest.
     */
    static void beginHingeFall(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.putBoolean(NBT_NEEDS_LANDING, false);
        data.putBoolean(NBT_TOOL_READY, false);
        data.putByte(NBT_MOTION_PHASE, PHASE_HINGE_FALL);
        data.putBoolean(NBT_HINGE_CONTACT_PLANNED, false);
        data.putBoolean(NBT_IMPACT_RESOLVED, false);
        clearSlopeRoll(data);
        if (!data.contains(NBT_IMPACT_BREAK_BUDGET, Tag.TAG_INT)) {
            data.putInt(NBT_IMPACT_BREAK_BUDGET, 2);
        }
        float gravity = fallTargetAngle(data);
        data.putFloat(NBT_FALL_START_ANGLE, 0.0F);
        data.putFloat(NBT_GRAVITY_TARGET_ANGLE, gravity);
        data.remove(NBT_HINGE_INITIAL_ANGULAR_SPEED);
    }

    /**
     * Puts the piece in WAIT_SUPPORT with needs-landing set, marks contact planned and impact
     * resolved, and zeroes the budget. Slope-roll state is left as it was.
     */
    static void beginLanding(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.putBoolean(NBT_NEEDS_LANDING, true);
        data.putBoolean(NBT_TOOL_READY, false);
        data.putByte(NBT_MOTION_PHASE, PHASE_WAIT_SUPPORT);
        data.putBoolean(NBT_HINGE_CONTACT_PLANNED, true);
        data.putBoolean(NBT_IMPACT_RESOLVED, true);
        data.putInt(NBT_IMPACT_BREAK_BUDGET, 0);
        data.remove(NBT_HINGE_INITIAL_ANGULAR_SPEED);
    }

    /**
     * Built on beginLanding, so it also zeroes the budget. Clearing the release flag and setting
     * the free-rigid flag makes usesFreeRigidMotion true.
     */
    static void beginFreeRigidMotion(CompoundTag data) {
        if (data == null) {
            return;
        }
        beginLanding(data);
        data.remove(NBT_RELEASE_AFTER_HINGE);
        data.putBoolean(NBT_FREE_RIGID_MOTION, true);
    }

    /**
     * The budget has to be read before beginFreeRigidMotion, which zeroes it through beginLanding,
     * and then written back. Example: a budget of 1 is still 1 afterwards, now with free rigid
     * motion set.
     */
    static void beginFreeRigidMotionAfterHinge(CompoundTag data) {
        if (data == null) {
            return;
        }
        int remaining = remainingImpactBreakBudget(data);
        beginFreeRigidMotion(data);
        data.putInt(NBT_IMPACT_BREAK_BUDGET, remaining);
    }

    /**
     * The same as the transfer variant with publishing assumed, so a break is consumed whenever
     * budget remains.
     */
    static boolean consumeImpactBreakBudget(CompoundTag data) {
        return consumeImpactBreakBudgetForTransfer(data, true);
    }

    /**
     * Nothing is spent when the transfer will not publish. Otherwise the clamped budget is
     * decremented and true means a break was granted. Example: a stored 5 reads as 2 and is
     * written back as 1. A missing key reads as 0 and returns false.
     */
    static boolean consumeImpactBreakBudgetForTransfer(CompoundTag data, boolean transferWillPublish) {
        if (!transferWillPublish) {
            return false;
        }
        int remaining = remainingImpactBreakBudget(data);
        if (remaining <= 0) {
            return false;
        }
        data.putInt(NBT_IMPACT_BREAK_BUDGET, remaining - 1);
        return true;
    }

    /**
     * A missing or non-int entry counts as 0. Other values are clamped to 0..2.
     */
    static int remainingImpactBreakBudget(@Nullable CompoundTag data) {
        return data != null && data.contains(NBT_IMPACT_BREAK_BUDGET, Tag.TAG_INT)
                ? Math.max(0, Math.min(2, data.getInt(NBT_IMPACT_BREAK_BUDGET)))
                : 0;
    }

    /**
     * Either the explicit flag is set, or the piece is a portable drop that is neither released
     * after the hinge nor explicitly settled. A portable piece therefore stays in rigid motion
     * until markSettled.
     */
    static boolean usesFreeRigidMotion(@Nullable CompoundTag data) {
        return data != null && (data.getBoolean(NBT_FREE_RIGID_MOTION)
                || isPortableDrop(data) && !shouldReleaseAfterHinge(data) && !isExplicitlySettled(data));
    }

    /**
     * Both keys must exist as bytes: tool-ready must be true and the phase must be SETTLED.
     */
    private static boolean isExplicitlySettled(CompoundTag data) {
        return data.contains(NBT_TOOL_READY, Tag.TAG_BYTE) && data.getBoolean(NBT_TOOL_READY)
                && data.contains(NBT_MOTION_PHASE, Tag.TAG_BYTE) && data.getByte(NBT_MOTION_PHASE) == PHASE_SETTLED;
    }

    /**
     * markSettled also matters for portable drops, because isExplicitlySettled then turns off
     * their implicit free rigid motion.
     */
    static void finishFreeRigidMotion(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.remove(NBT_FREE_RIGID_MOTION);
        markSettled(data);
    }

    static void releaseAfterHinge(CompoundTag data) {
        if (data != null) {
            data.putBoolean(NBT_RELEASE_AFTER_HINGE, true);
        }
    }

    /**
     * A missing key reads as false.
     */
    static boolean shouldReleaseAfterHinge(@Nullable CompoundTag data) {
        return data != null && data.getBoolean(NBT_RELEASE_AFTER_HINGE);
    }

    /**
     * Copies RingY into FromY so the separated root starts at its ring. Exact rigid motion also
     * marks it for release after the hinge. Returns the new FromY, or 0 for null.
     */
    static float finalizeSeparatedRootDescriptor(CompoundTag data, boolean exactRigidMotion) {
        if (data == null) {
            return 0.0F;
        }
        float from = data.getFloat("RingY");
        data.putFloat("FromY", from);
        if (exactRigidMotion) {
            releaseAfterHinge(data);
        }
        return from;
    }

    /**
     * Portable drops are refused and report false. Any other piece switches to landing and reports
     * true.
     */
    static boolean beginRemainingSupportLanding(CompoundTag data) {
        if (data == null || isPortableDrop(data)) {
            return false;
        }
        beginLanding(data);
        return true;
    }

    /**
     * Keeps a non-portable split at rest. It clears the motion flags, marks contact and impact
     * resolved with no budget, and settles the piece so tools can act on it. Portable drops are
     * refused.
     */
    static boolean retainSupportedSplitAtRest(CompoundTag data) {
        if (data == null || isPortableDrop(data)) {
            return false;
        }
        data.remove(NBT_FREE_RIGID_MOTION);
        data.remove(NBT_RELEASE_AFTER_HINGE);
        data.putBoolean(NBT_NEEDS_LANDING, false);
        data.putBoolean(NBT_HINGE_CONTACT_PLANNED, true);
        data.putBoolean(NBT_IMPACT_RESOLVED, true);
        data.putInt(NBT_IMPACT_BREAK_BUDGET, 0);
        markSettled(data);
        return true;
    }

    /**
     * Only pauses the piece in WAIT_SUPPORT. Angles, budget and contact flags stay as they are.
     */
    static void waitForHingeSupport(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.putBoolean(NBT_TOOL_READY, false);
        data.putByte(NBT_MOTION_PHASE, PHASE_WAIT_SUPPORT);
    }

    /**
     * The contact angle is clamped to 0..π, and a non-finite value falls back to the gravity
     * target. Example: 4.0 becomes π. The start angle is left unchanged.
     */
    static void markHingeContactPlanned(CompoundTag data, float contactAngle) {
        if (data == null) {
            return;
        }
        float safe = Float.isFinite(contactAngle)
                ? (float)Math.max(0.0D, Math.min(Math.PI, contactAngle))
                : gravityTargetAngle(data);
        data.putFloat(NBT_FALL_TARGET_ANGLE, safe);
        data.putBoolean(NBT_HINGE_CONTACT_PLANNED, true);
        data.putBoolean(NBT_NEEDS_LANDING, false);
        data.putBoolean(NBT_TOOL_READY, false);
        data.putByte(NBT_MOTION_PHASE, PHASE_HINGE_FALL);
    }

    /**
     * Passes zero carried speed, so the stored initial angular speed is removed.
     */
    static void beginPostImpactHinge(CompoundTag data, float startAngle, int remainingBreakBudget) {
        beginPostImpactHinge(data, startAngle, remainingBreakBudget, 0.0D);
    }

    /**
     * The start angle is clamped to 0..π, with NaN becoming 0. The target is the larger of start
     * and gravity target, so it never lies behind the start. Example: start 1.2 with gravity 0.9
     * gives target 1.2. Impact counts as resolved only when the clamped budget is 0. Carried speed
     * is clamped to 0..0.35 and stored only when positive. The phase is WAIT_SUPPORT, not
     * HINGE_FALL.
     */
    static void beginPostImpactHinge(CompoundTag data, float startAngle, int remainingBreakBudget, double carriedAngularSpeed) {
        if (data == null) {
            return;
        }
        float safeStart = Float.isFinite(startAngle)
                ? (float)Math.max(0.0D, Math.min(Math.PI, startAngle))
                : 0.0F;
        data.putFloat(NBT_FALL_START_ANGLE, safeStart);
        data.putFloat(NBT_FALL_TARGET_ANGLE, Math.max(safeStart, gravityTargetAngle(data)));
        data.putBoolean(NBT_HINGE_CONTACT_PLANNED, false);
        data.putBoolean(NBT_NEEDS_LANDING, false);
        data.putBoolean(NBT_TOOL_READY, false);
        int budget = Math.max(0, Math.min(2, remainingBreakBudget));
        data.putBoolean(NBT_IMPACT_RESOLVED, budget == 0);
        data.putInt(NBT_IMPACT_BREAK_BUDGET, budget);
        data.putByte(NBT_MOTION_PHASE, PHASE_WAIT_SUPPORT);
        double carried = Double.isFinite(carriedAngularSpeed) ? Math.max(0.0D, Math.min(0.35D, carriedAngularSpeed)) : 0.0D;
        if (carried > 0.0D) {
            data.putDouble(NBT_HINGE_INITIAL_ANGULAR_SPEED, carried);
        } else {
            data.remove(NBT_HINGE_INITIAL_ANGULAR_SPEED);
        }
        clearSlopeRoll(data);
    }

    /**
     * Writes an explicit false for resolved instead of removing the key, and also drops the
     * pending retry time.
     */
    private static void clearSlopeRoll(CompoundTag data) {
        TreeSlopeRollPose.clear(data);
        data.remove(NBT_SLOPE_ROLL_RETRY_AT);
        data.putBoolean(NBT_SLOPE_ROLL_RESOLVED, false);
    }

    /**
     * A missing key reads as false.
     */
    static boolean slopeRollResolved(@Nullable CompoundTag data) {
        return data != null && data.getBoolean(NBT_SLOPE_ROLL_RESOLVED);
    }

    static void markSlopeRollResolved(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.putBoolean(NBT_SLOPE_ROLL_RESOLVED, true);
    }

    /**
     * A planned roll also counts as resolved, so slopeRollResolved returns true once the roll has
     * been planned.
     */
    static void markSlopeRollPlanned(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.putBoolean(NBT_SLOPE_ROLL_RESOLVED, true);
        data.putBoolean(NBT_TOOL_READY, false);
        data.putByte(NBT_MOTION_PHASE, PHASE_SLOPE_ROLL);
    }

    /**
     * Writes the same two values as waitForHingeSupport.
     */
    static void waitForSlopeRollSupport(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.putBoolean(NBT_TOOL_READY, false);
        data.putByte(NBT_MOTION_PHASE, PHASE_WAIT_SUPPORT);
    }

    static boolean hingeContactPlanned(@Nullable CompoundTag data) {
        return data != null && data.getBoolean(NBT_HINGE_CONTACT_PLANNED);
    }

    /**
     * Sets needs-landing together with phase LANDING. The contact and impact flags stay unchanged.
     */
    static void markLandingPlanned(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.putBoolean(NBT_NEEDS_LANDING, true);
        data.putBoolean(NBT_TOOL_READY, false);
        data.putByte(NBT_MOTION_PHASE, PHASE_LANDING);
    }

    /**
     * Only sets tool-ready and SETTLED. Free-rigid, release and landing flags are left for the
     * callers to clear.
     */
    static void markSettled(CompoundTag data) {
        if (data == null) {
            return;
        }
        data.putBoolean(NBT_TOOL_READY, true);
        data.putByte(NBT_MOTION_PHASE, PHASE_SETTLED);
    }

    /**
     * When the tool-ready byte exists, it must be true and the phase must read as SETTLED; a
     * missing phase reads as 0, which is HINGE_FALL. Without the byte, age decides. Example: with
     * legacySettledAge 40, age 40 is false and age 41 is true.
     */
    static boolean isToolReady(@Nullable CompoundTag data, int age, int legacySettledAge) {
        if (data != null && data.contains(NBT_TOOL_READY, Tag.TAG_BYTE)) {
            return data.getBoolean(NBT_TOOL_READY) && data.getByte(NBT_MOTION_PHASE) == PHASE_SETTLED;
        }
        return age > legacySettledAge;
    }

    /**
     * The piece must be tool-ready, not a portable drop and not in free rigid motion.
     */
    static boolean ownsHeavyToolRole(@Nullable CompoundTag data, int age, int legacySettledAge) {
        return isToolReady(data, age, legacySettledAge) && !isPortableDrop(data) && !usesFreeRigidMotion(data);
    }

    /**
     * Clamped to 0..π. Example: -0.3 becomes 0. A missing or non-finite value gives π/2.
     */
    static float fallTargetAngle(@Nullable CompoundTag data) {
        if (data != null && data.contains(NBT_FALL_TARGET_ANGLE, Tag.TAG_FLOAT)) {
            float value = data.getFloat(NBT_FALL_TARGET_ANGLE);
            if (Float.isFinite(value)) {
                return (float)Math.max(0.0D, Math.min(Math.PI, value));
            }
        }

        return (float)Math.PI / 2.0F;
    }

    /**
     * Falls back to the fall target, and through it to π/2.
     */
    static float gravityTargetAngle(@Nullable CompoundTag data) {
        if (data != null && data.contains(NBT_GRAVITY_TARGET_ANGLE, Tag.TAG_FLOAT)) {
            float value = data.getFloat(NBT_GRAVITY_TARGET_ANGLE);
            if (Float.isFinite(value)) {
                return (float)Math.max(0.0D, Math.min(Math.PI, value));
            }
        }
        return fallTargetAngle(data);
    }

    /**
     * A missing or non-finite value gives 0, meaning the piece starts upright.
     */
    static float fallStartAngle(@Nullable CompoundTag data) {
        if (data != null && data.contains(NBT_FALL_START_ANGLE, Tag.TAG_FLOAT)) {
            float value = data.getFloat(NBT_FALL_START_ANGLE);
            if (Float.isFinite(value)) {
                return (float)Math.max(0.0D, Math.min(Math.PI, value));
            }
        }
        return 0.0F;
    }

    /**
     * Negative age and partialTick are clamped to 0 and the duration is raised to at least 1
     * before the quadratic shaping. Example: age 10, partial 0.5, duration 20 gives a raw value of
     * 0.525.
     */
    static float fallAnimationProgress(int age, float partialTick, int duration) {
        double raw = ((double)Math.max(0, age) + (double)Math.max(0.0F, partialTick)) / (double)Math.max(1, duration);
        return (float)TreeRigidMotionPlanner.quadraticProgress(raw);
    }

    /**
     * Every angle and the carried speed go through the clamping readers, so stored values outside
     * their range cannot reach TreeHingeMotion.
     */
    static int hingeMotionTicks(@Nullable CompoundTag data, int baseDuration) {
        return TreeHingeMotion.duration(fallStartAngle(data), fallTargetAngle(data), gravityTargetAngle(data),
                baseDuration, hingeInitialAngularSpeed(data));
    }

    /**
     * Uses the same clamped inputs and tick as fallAnimationAngle, so progress and angle describe
     * the same moment.
     */
    static float fallAnimationProgress(@Nullable CompoundTag data, int age, float partialTick, int baseDuration) {
        double tick = (double)Math.max(0, age) + (double)Math.max(0.0F, partialTick);
        return (float)TreeHingeMotion.progressAt(fallStartAngle(data), fallTargetAngle(data),
                gravityTargetAngle(data), baseDuration, hingeInitialAngularSpeed(data), tick);
    }

    static float fallAnimationAngle(@Nullable CompoundTag data, int age, float partialTick, int baseDuration) {
        double tick = (double)Math.max(0, age) + (double)Math.max(0.0F, partialTick);
        return (float)TreeHingeMotion.angleAt(fallStartAngle(data), fallTargetAngle(data),
                gravityTargetAngle(data), baseDuration, hingeInitialAngularSpeed(data), tick);
    }

    /**
     * The axis is world X when falling around X or when data is null, otherwise world Z. It is
     * turned by Yaw and then by minus TreeYaw into the tree's local frame, and scaled by the final
     * angular speed. A speed at or near zero, or a non-finite result, gives the zero vector.
     */
    static Vec3 finalHingeLocalAngularVelocity(@Nullable CompoundTag data, int baseDuration) {
        double delta = finalHingeAngularSpeed(data, baseDuration);
        if (!Double.isFinite(delta) || Math.abs(delta) <= 1.0E-12D) return Vec3.ZERO;
        double fallYaw = data == null ? 0.0D : data.getFloat("Yaw");
        Vec3 worldAxis = rotateY(data == null || data.getBoolean(NBT_FALL_AROUND_X)
                ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 0.0D, 1.0D), fallYaw);
        Vec3 localAxis = rotateY(worldAxis, -treeYaw(data));
        return finite(localAxis) ? localAxis.scale(delta) : Vec3.ZERO;
    }

    static double finalHingeAngularSpeed(@Nullable CompoundTag data, int baseDuration) {
        return TreeHingeMotion.finalStep(fallStartAngle(data), fallTargetAngle(data),
                gravityTargetAngle(data), baseDuration, hingeInitialAngularSpeed(data));
    }

    /**
     * A non-double tag is ignored. The value is clamped to 0..0.35, the same range
     * beginPostImpactHinge stores.
     */
    private static double hingeInitialAngularSpeed(@Nullable CompoundTag data) {
        if (data != null && data.contains(NBT_HINGE_INITIAL_ANGULAR_SPEED, Tag.TAG_DOUBLE)) {
            double speed = data.getDouble(NBT_HINGE_INITIAL_ANGULAR_SPEED);
            return Double.isFinite(speed) ? Math.max(0.0D, Math.min(0.35D, speed)) : 0.0D;
        }
        return 0.0D;
    }

    /**
     * Passes no mass centre, so a portable piece records the zero vector as its centre.
     */
    static void classifyPortableDrop(CompoundTag data, float woodVolume) {
        classifyPortableDrop(data, woodVolume, null);
    }

    /**
     * TreePiecePickup decides portability from the wood volume. A portable piece stores its
     * harvest units and a local centre, with null or non-finite replaced by zero. Both branches
     * remove PortableSince, and a non-portable piece also loses its units and centre.
     */
    static void classifyPortableDrop(CompoundTag data, float woodVolume, @Nullable Vec3 localMassCenter) {
        if (data == null) {
            return;
        }
        boolean portable = TreePiecePickup.portable(woodVolume);
        data.putBoolean(NBT_PORTABLE_DROP, portable);
        if (portable) {
            data.putInt(NBT_PORTABLE_HARVEST_UNITS, TreeHarvest.toHarvestUnits(woodVolume));
            Vec3 center = finite(localMassCenter) ? localMassCenter : Vec3.ZERO;
            data.putDouble(NBT_PORTABLE_CENTER_X, center.x);
            data.putDouble(NBT_PORTABLE_CENTER_Y, center.y);
            data.putDouble(NBT_PORTABLE_CENTER_Z, center.z);
            data.remove(NBT_PORTABLE_SINCE);
        } else {
            data.remove(NBT_PORTABLE_HARVEST_UNITS);
            data.remove(NBT_PORTABLE_CENTER_X);
            data.remove(NBT_PORTABLE_CENTER_Y);
            data.remove(NBT_PORTABLE_CENTER_Z);
            data.remove(NBT_PORTABLE_SINCE);
        }
    }

    /**
     * All three coordinates must be stored as doubles. Otherwise, or when any coordinate is
     * non-finite, the zero vector is returned.
     */
    static Vec3 portableLocalCenter(@Nullable CompoundTag data) {
        if (data != null && data.contains(NBT_PORTABLE_CENTER_X, Tag.TAG_DOUBLE)
                && data.contains(NBT_PORTABLE_CENTER_Y, Tag.TAG_DOUBLE)
                && data.contains(NBT_PORTABLE_CENTER_Z, Tag.TAG_DOUBLE)) {
            Vec3 center = new Vec3(data.getDouble(NBT_PORTABLE_CENTER_X),
                    data.getDouble(NBT_PORTABLE_CENTER_Y), data.getDouble(NBT_PORTABLE_CENTER_Z));
            return finite(center) ? center : Vec3.ZERO;
        }
        return Vec3.ZERO;
    }

    /**
     * The flag alone is not enough. The tag must also pass isPortablePieceDescriptor, so it needs
     * FromY, TopY or IncludedTreeComponents.
     */
    static boolean isPortableDrop(@Nullable CompoundTag data) {
        return data != null && data.getBoolean(NBT_PORTABLE_DROP) && isPortablePieceDescriptor(data);
    }

    /**
     * Padding is the crown radius for the wood times scale, plus 0.5, kept at least 0.5 and capped
     * by maximumReach. Example: spruce at scale 2 gives 13.5, before the cap. Non-tree data gets
     * 0.5, and unknown woods use 8.
     */
    static double foliageCullingPadding(@Nullable CompoundTag data, double maximumReach) {
        if (data == null || !data.getBoolean("VrrwTree")) return 0.5D;
        float rawScale = data.contains("VrrwScale", Tag.TAG_FLOAT) ? data.getFloat("VrrwScale") : 1.0F;
        double scale = Float.isFinite(rawScale) ? Math.max(0.01D, rawScale) : 1.0D;
        double crownRadius = switch (data.getString("VrrwWood")) {
            case "jungle", "mangrove" -> 12.0D;
            case "birch", "acacia" -> 9.0D;
            case "dark_oak" -> 8.0D;
            case "spruce" -> 6.5D;
            default -> 8.0D;
        };
        return Math.min(maximumReach, Math.max(0.5D, crownRadius * scale + 0.5D));
    }

    /**
     * The lever runs from the fall pivot to the mass centre, turned by TreeYaw. The fall axis is
     * the horizontal perpendicular (z, -x), normalised. The target is the angle between the lever
     * and straight down. Example: lever (3, 4, 0) gives axis (0, 0, -1), Yaw π/2 and target
     * atan2(3, -4) ≈ 2.498. The method returns without change when the horizontal part is about
     * zero.
     */
    static void orientFallByGravity(CompoundTag data, @Nullable Vec3 localMassCenter) {
        if (data == null || !finite(localMassCenter)) return;
        Vec3 localLever = localMassCenter.subtract(fallPivot(data));
        Vec3 worldLever = rotateY(localLever, treeYaw(data));
        double axisX = worldLever.z;
        double axisZ = -worldLever.x;
        double lengthSquared = axisX * axisX + axisZ * axisZ;
        if (lengthSquared <= 1.0E-10D || !Double.isFinite(lengthSquared)) return;
        double inverseLength = 1.0D / Math.sqrt(lengthSquared);
        axisX *= inverseLength;
        axisZ *= inverseLength;
        data.putBoolean(NBT_FALL_AROUND_X, true);
        data.putFloat("Yaw", (float)Math.atan2(-axisZ, axisX));
        double horizontal = Math.sqrt(lengthSquared);
        double targetAngle = Math.atan2(horizontal, -worldLever.y);
        if (Double.isFinite(targetAngle)) {
            data.putFloat(NBT_FALL_TARGET_ANGLE, (float)Math.max(0.0D, Math.min(Math.PI, targetAngle)));
            data.putFloat(NBT_GRAVITY_TARGET_ANGLE, (float)Math.max(0.0D, Math.min(Math.PI, targetAngle)));
        }
    }

    /**
     * Needs all three float keys. A missing or non-finite pivot falls back to (0, RingY, 0).
     */
    static Vec3 fallPivot(@Nullable CompoundTag data) {
        double fallbackY = data == null ? 0.0D : data.getFloat("RingY");
        if (data != null && data.contains(NBT_FALL_PIVOT_X, Tag.TAG_FLOAT) && data.contains(NBT_FALL_PIVOT_Y, Tag.TAG_FLOAT)
                && data.contains(NBT_FALL_PIVOT_Z, Tag.TAG_FLOAT)) {
            Vec3 pivot = new Vec3(data.getFloat(NBT_FALL_PIVOT_X), data.getFloat(NBT_FALL_PIVOT_Y),
                    data.getFloat(NBT_FALL_PIVOT_Z));
            return finite(pivot) ? pivot : new Vec3(0.0D, fallbackY, 0.0D);
        }
        return new Vec3(0.0D, fallbackY, 0.0D);
    }

    /**
     * A non-finite yaw reads as 0, just like a missing one.
     */
    static float treeYaw(@Nullable CompoundTag data) {
        if (data != null && data.contains("TreeYaw")) {
            float value = data.getFloat("TreeYaw");
            return Float.isFinite(value) ? value : 0.0F;
        }
        return 0.0F;
    }

    /**
     * Rotates about the Y axis. Example: (1, 0, 0) turned by π/2 becomes (0, 0, -1).
     */
    private static Vec3 rotateY(Vec3 value, double radians) {
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return new Vec3(c * value.x + s * value.z, value.y, -s * value.x + c * value.z);
    }

    /**
     * Null counts as not finite, so callers can pass an optional vector straight in.
     */
    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
