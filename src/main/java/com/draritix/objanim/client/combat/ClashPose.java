package com.draritix.objanim.client.combat;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Per-frame arm adjustment that makes the local player's weapon visibly "commit" to a blade clash
 * the instant the key is pressed, without waiting for the server to acknowledge.
 *
 * <p>A committed clash plays a fixed-duration thrust that fades out; a held guard raises the arms
 * and keeps them up until released.
 */
public final class ClashPose {

    private ClashPose() {}

    /** Length of the committed clash thrust. */
    private static final long POSE_DURATION_MILLIS = 420L;

    /** Length of a deliberate guard raise before it is held. */
    private static final long GUARD_RAISE_MILLIS = 140L;

    /** Time the current gesture ends. */
    private static long poseUntilMillis = 0L;

    /** Whether the local player is currently in a held guard stance. */
    private static boolean guardHeld = false;
    /**
     * Set only on the first onGuardHeld of a hold, so the 200 ms re-assertions from ClashInput
     * never restart the raise.
     */
    private static long guardStartMillis = 0L;

    /** Whether the current timed gesture is a guard release fade rather than a clash thrust. */
    private static boolean releasing = false;

    /** Begin the committed clash thrust. */
    public static void onLocalCommit() {
        // Overwrites any release fade still in progress.
        releasing = false;
        poseUntilMillis = System.currentTimeMillis() + POSE_DURATION_MILLIS;
    }

    /** Begin a held guard stance. */
    public static void onGuardHeld() {
        if (!guardHeld) {
            guardHeld = true;
            guardStartMillis = System.currentTimeMillis();
        }
    }

    /** Drop the guard stance. */
    public static void onGuardReleased() {
        guardHeld = false;
        // Lower briskly rather than snapping, so a released guard reads as deliberate.
        releasing = true;
        poseUntilMillis = System.currentTimeMillis() + GUARD_RAISE_MILLIS;
    }

    /**
     * Current pose strength in [0,1]: a fast attack-then-decay for a committed thrust, or a held
     * plateau (with a short raise) for a guard that is still being held.
     */
    private static float strength() {
        long now = System.currentTimeMillis();
        if (guardHeld) {
            long held = now - guardStartMillis;
            // Linear raise; for example, held 70 ms gives 0.5.
            return held >= GUARD_RAISE_MILLIS ? 1f : (held / (float) GUARD_RAISE_MILLIS);
        }
        long t = poseUntilMillis - now;
        if (t <= 0L) {
            return 0f;
        }
        if (releasing) {
            return t / (float) GUARD_RAISE_MILLIS;
        }
        // r > 0.75 covers the first 105 ms, where strength climbs from 0 to 1. It then falls from
        // 1 to 0 over the remaining 315 ms. Both branches give 1 at r = 0.75.
        float r = t / (float) POSE_DURATION_MILLIS; // 1 at commit down to 0 when done.
        // Snap to full early, then ease out: strike, hold, release.
        return r > 0.75f ? (1f - r) * 4f : r / 0.75f;
    }

    /**
     * Apply the gesture to the local player's arm parts.
     */
    public static void apply(ModelPart rightArm, ModelPart leftArm, LivingEntity entity) {
        // Local player only.
        if (!(entity instanceof Player player) || !player.isLocalPlayer()) {
            return;
        }
        float s = strength();
        // At zero strength the arms are left exactly as the model posed them. Otherwise the
        // offsets are added on top of that pose.
        if (s <= 0f) {
            return;
        }

        boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        ModelPart weapon = rightHanded ? rightArm : leftArm;
        ModelPart brace = rightHanded ? leftArm : rightArm;
        // Only yaw and roll are mirrored; pitch is the same for either arm.
        float out = rightHanded ? 1.0f : -1.0f; // mirror the sweep for left-handed players

        // Weapon arm thrusts forward and sweeps across the body — a parry, not a chop.
        weapon.xRot += -1.35f * s;
        weapon.yRot += -0.55f * out * s;
        weapon.zRot += 0.35f * out * s;

        // Off-hand braces into the guard stance.
        brace.xRot += -1.05f * s;
        brace.yRot += 0.42f * out * s;
        brace.zRot += -0.28f * out * s;
    }
}
