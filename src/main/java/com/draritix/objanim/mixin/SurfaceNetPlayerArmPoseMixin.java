/*
 * Overrides humanoid model limb rotations for players after vanilla setupAnim has posed them. A
 * player recovering from a downhill fall gets exactly one of three poses and nothing else: a
 * stumble, a downed rest with slight breathing, or a rise from a tucked, arm-shielding crouch to
 * standing. Otherwise ClashPose adjusts the arms first. If a climb grip is active, the arms and
 * legs are then overwritten by a wall-climb cycle scaled by how steep the contact normal is, or by
 * a crawl cycle when there is no steep normal.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.combat.ClashPose;
import com.draritix.objanim.common.sculpt.SurfaceNetClimbGripState;
import com.draritix.objanim.common.sculpt.SurfaceNetDownhillFallState;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class SurfaceNetPlayerArmPoseMixin<T extends LivingEntity> {
    @Shadow @Final public ModelPart head;
    @Shadow @Final public ModelPart body;
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;
    @Shadow @Final public ModelPart rightLeg;
    @Shadow @Final public ModelPart leftLeg;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void objanim$surfaceNetClimbAndRecoveryPose(T entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Non-player humanoids keep the vanilla pose.
        if (!(entity instanceof Player player)) {
            return;
        }
        if (SurfaceNetDownhillFallState.isRecovering(player)) {
            float progress = Mth.clamp(SurfaceNetDownhillFallState.recoveryProgress(player), 0f, 1f);
            if (SurfaceNetDownhillFallState.isStumbling(player)) {
                // ageInTicks carries the partial tick as its fraction past tickCount; clamping
                // gives 0..1 for interpolating the stumble.
                float partial = Mth.clamp(ageInTicks - player.tickCount, 0f, 1f);
                float stumble = Mth.clamp(
                        SurfaceNetDownhillFallState.stumbleProgress(player, partial), 0f, 1f);
                // recover stays 0 until stumble reaches 0.34, then eases to 1 at stumble 1.0;
                // stumble 0.67 gives t = 0.5 and recover 0.5.
                float recover = smoothStep((stumble - 0.34f) / 0.66f);
                // flail is 0 at both ends of the stumble and peaks at stumble 0.5, where sin(pi/2)
                // = 1; recover damps it by up to 45%.
                float flail = Mth.sin(stumble * (float) Math.PI) * (1f - recover * 0.45f);
                body.xRot = 0.1f + recover * 0.22f;
                head.xRot = Mth.lerp(recover, head.xRot - flail * 0.18f, -0.1f);
                rightArm.xRot = -0.2f - flail * 0.72f - recover * 0.4f;
                leftArm.xRot = 0.12f + flail * 0.48f - recover * 0.52f;
                rightArm.zRot = 0.28f + flail * 0.35f;
                leftArm.zRot = -0.24f - flail * 0.3f;
                rightLeg.xRot = 0.42f * (1f - recover);
                leftLeg.xRot = -0.58f * (1f - recover);
                rightLeg.zRot = 0.08f * recover;
                leftLeg.zRot = -0.12f * recover;
                return;
            }
            if (SurfaceNetDownhillFallState.isDowned(player)) {
                // Slow breathing sway of ±0.03 rad added to the head, the right arm and the right
                // leg.
                float breathe = Mth.sin(ageInTicks * 0.09f) * 0.03f;
                body.xRot = 0.04f;
                head.xRot = Mth.clamp(head.xRot, -0.1f, 0.25f) - 0.15f + breathe;
                rightArm.xRot = -0.42f + breathe;
                leftArm.xRot = -0.34f - breathe;
                rightArm.zRot = 0.55f;
                leftArm.zRot = -0.48f;
                rightLeg.xRot = 0.08f + breathe;
                leftLeg.xRot = -0.05f;
                rightLeg.zRot = 0.1f;
                leftLeg.zRot = -0.15f;
                return;
            }
            // Shield ramps over progress 0.10–0.55 and stand over 0.50–1.00. At progress 0.75,
            // stand is smoothStep(0.5) = 0.5 and tuck is 0.5. At progress 1, tuck is 0, so the
            // body, arms and legs return to zero rotation.
            float shield = smoothStep((progress - 0.10f) / 0.45f);
            float stand = smoothStep((progress - 0.50f) / 0.50f);
            float tuck = 1f - stand;
            body.xRot = 0.30f * tuck;
            rightArm.xRot = Mth.lerp(stand, -1.35f + shield * 1.05f, 0f);
            leftArm.xRot = Mth.lerp(stand, -1.15f + shield * 0.90f, 0f);
            rightArm.zRot = (0.42f - shield * 0.20f) * tuck;
            leftArm.zRot = (-0.38f + shield * 0.18f) * tuck;
            rightLeg.xRot = (0.30f - shield * 0.55f) * tuck;
            leftLeg.xRot = (0.12f - shield * 0.20f) * tuck;
            rightLeg.zRot = 0.08f * tuck;
            leftLeg.zRot = -0.08f * tuck;
            return;
        }
        // Applied before the climb check, so the clash arms stay when no grip is active; an active
        // grip overwrites both arm rotations.
        ClashPose.apply(rightArm, leftArm, entity);
        if (!SurfaceNetClimbGripState.isActive(player)) {
            return;
        }
        Vec3 steepNormal = SurfaceNetClimbGripState.steepContactNormal(player);
        boolean steepContact = steepNormal != null;
        // Cycle speed grows with walking swing, from 0.38 at rest to 0.60 at full limbSwingAmount.
        float climbRate = 0.38f + Mth.clamp(limbSwingAmount, 0f, 1f) * 0.22f;
        float phase = ageInTicks * climbRate;
        float arm = Mth.sin(phase) * 0.34f;
        if (steepContact) {
            float verticalWall = steepNormal == null
                    ? 1f
                    : (float) Math.abs(steepNormal.normalize().y);
            // acos of |y| is the angle between the normal and the vertical axis: 0 for flat ground
            // and about 1.57 rad for a vertical wall.
            float steepRad = (float) Math.acos(Mth.clamp(verticalWall, 0f, 1f));
            // prone ramps over 0.42–1.44 rad and vertical over 1.0–1.5 rad. A vertical wall at
            // 1.57 rad gives both 1. A 45° slope at 0.785 rad gives prone about 0.29 and vertical
            // 0.
            float prone = smoothStep((steepRad - 0.42f) / 1.02f);
            float vertical = smoothStep((steepRad - 1.0f) / 0.5f);
            float verticalRate = climbRate + vertical * 0.16f;
            float verticalPhase = ageInTicks * verticalRate;
            float climb = Mth.sin(verticalPhase)
                    * (0.22f + prone * 0.22f + vertical * 0.10f);
            float stagger = Mth.cos(verticalPhase)
                    * (0.08f + vertical * 0.07f);
            float kick = Mth.sin(verticalPhase + 1.6f)
                    * (0.10f + prone * 0.14f);
            float facePose = 0.12f + prone * 0.20f + vertical * 0.10f;
            // Math.max keeps any stronger forward lean that is already set.
            body.xRot = Math.max(body.xRot, facePose);
            // Both arms reach overhead near -2.1 rad; climb and stagger are added to one arm and
            // subtracted from the other, so the hands alternate.
            rightArm.xRot = -2.10f - prone * 0.4f - vertical * 0.24f
                    + climb + stagger;
            leftArm.xRot = -2.10f - prone * 0.4f - vertical * 0.24f
                    - climb - stagger;
            rightArm.zRot = 0.22f + prone * 0.12f + vertical * 0.22f;
            leftArm.zRot = -0.22f - prone * 0.12f - vertical * 0.22f;
            float legBase = -0.08f - vertical * 0.10f;
            rightLeg.xRot = legBase + kick;
            leftLeg.xRot = legBase - kick;
            rightLeg.zRot = 0.12f + prone * 0.10f;
            leftLeg.zRot = -0.12f - prone * 0.10f;
        } else {
            // Crawl cycle with no steep contact: arms forward at about -1.95 rad, with small
            // opposing shuffles and leg kicks.
            float shuffle = Mth.cos(phase) * 0.10f;
            float crawlKick = Mth.sin(phase + 1.4f) * 0.16f;
            body.xRot = Math.max(body.xRot, 0.05f);
            head.xRot = Mth.clamp(head.xRot - 0.35f, -0.55f, 0.30f);
            rightArm.xRot = -1.95f + arm * 0.12f + shuffle;
            leftArm.xRot = -1.95f - arm * 0.12f - shuffle;
            rightArm.zRot = 0.12f;
            leftArm.zRot = -0.12f;
            rightLeg.xRot = 0.10f + crawlKick;
            leftLeg.xRot = 0.10f - crawlKick;
            rightLeg.zRot = 0.05f;
            leftLeg.zRot = -0.05f;
        }
    }

    /**
     * Clamped cubic ease, 3x² − 2x³: 0 for t ≤ 0, 1 for t ≥ 1, 0.5 at t = 0.5, and flat at both
     * ends so pose blends start and stop smoothly.
     */
    private static float smoothStep(float t) {
        float x = Mth.clamp(t, 0f, 1f);
        return x * x * (3f - 2f * x);
    }
}
