package com.draritix.objanim.mixin;

import com.draritix.objanim.client.render.OBJModelVboCache;
import com.draritix.objanim.client.sculpt.SurfaceNetPlayerTilt;
import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.CustomModelResolver;
import com.draritix.objanim.common.ModelApplySystem;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.sculpt.SurfaceNetClimbGripState;
import com.draritix.objanim.common.sculpt.SurfaceNetDownhillFallState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 🧍 PlayerRendererMixin — Players render as OBJ models
 *
 * Intercepts player entity rendering and replaces vanilla model with .obj.
 * Also applies animation and renders held items and the name tag.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererMixin {

    private static final Logger LOGGER = LogManager.getLogger("PlayerRendererMixin");
    /**
     * One flag for all players and for both the warning and the debug log, so after the first
     * message of either kind neither is logged again.
     */
    @Unique
    private static boolean objanim$loggedOnce = false;

    /**
     * Runs at HEAD and may cancel. Vanilla rendering still happens whenever this returns without
     * calling ci.cancel(): when the system is not ready, the model is not blocked, no OBJ model
     * resolves, or an exception is thrown.
     */
    @Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true)
    private void objanim$onRenderPlayer(
            net.minecraft.client.player.AbstractClientPlayer player,
            float entityYaw,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            CallbackInfo ci) {

        boolean posePushed = false;
        try {
            if (!ModelApplySystem.isReady() || player == null) {
                return;
            }

            String playerUUID = player.getUUID().toString();

            // Check if model should be blocked (model-applier mode)
            if (!ModelApplySystem.shouldBlockModel(playerUUID)) {
                return;
            }

            // Resolve OBJ model for this player
            OBJModel objModel = CustomModelResolver.resolvePlayerOBJModel(playerUUID);
            if (objModel == null) {
                if (!objanim$loggedOnce) {
                    LOGGER.warn("[PlayerRendererMixin] \u26A0 No OBJ model for player: {}", playerUUID);
                    objanim$loggedOnce = true;
                }
                return;
            }

            if (!objanim$loggedOnce) {
                LOGGER.debug("[PlayerRendererMixin] \u2705 Rendering OBJ model for player: {}",
                        player.getName().getString());
                objanim$loggedOnce = true;
            }

            // Apply animation if available
            objanim$applyPlayerAnimation(objModel, player, partialTicks);

            // Push pose for model rendering:
            // tilt → yaw rotation → scale(1,-1,-1) → translate(0,-1.501,0)
            poseStack.pushPose();
            posePushed = true;

            // The tilt has to come before the body yaw rotation. The held-item transforms below
            // apply the same tilt-then-yaw order so the items follow the body.
            SurfaceNetPlayerTilt.applyBeforeNegativeBodyYaw(poseStack, player, partialTicks);

            // Apply entity yaw rotation (already translated to position by EntityRenderDispatcher)
            float bodyYaw = Mth.rotLerp(partialTicks, player.yBodyRotO, player.yBodyRot);
            poseStack.mulPose(Axis.YN.rotationDegrees(bodyYaw));

            // Flips Y and Z. In the flipped space the -1.501 translation moves the model origin
            // 1.501 blocks up in world space.
            poseStack.scale(1.0f, -1.0f, -1.0f);
            poseStack.translate(0.0D, -1.501D, 0.0D);

            // Render OBJ model — use VBO cache when available, fallback to legacy
            if (!com.draritix.objanim.client.render.OBJModelVboCache.renderCached(objModel, poseStack, packedLight)) {
                objModel.render(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
            }

            // Popped before the items and name tag, so they start again from the entity origin
            // without the flip and reapply tilt and yaw themselves.
            poseStack.popPose();
            posePushed = false;

            // Render held items
            objanim$renderPlayerItems(player, poseStack, buffer, packedLight, partialTicks);

            // Render name tag
            objanim$renderNameTag(player, poseStack, buffer, packedLight);

            // Cancel vanilla rendering
            ci.cancel();

        } catch (Exception e) {
            // The callback is not cancelled here, so vanilla draws the player. A pose pushed
            // before the failure is popped here.
            if (posePushed) {
                poseStack.popPose();
            }
            LOGGER.error("[PlayerRendererMixin] \u274C Error in player render", e);
        }
    }

    /**
     * Render held items on the player using vanilla item rendering.
     */
    @Unique
    private void objanim$renderPlayerItems(AbstractClientPlayer player,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, float partialTicks) {

        Minecraft mc = Minecraft.getInstance();
        ItemRenderer itemRenderer = mc.getItemRenderer();

        ItemStack mainHandItem = player.getMainHandItem();
        ItemStack offHandItem = player.getOffhandItem();

        float bodyYaw = Mth.rotLerp(partialTicks, player.yBodyRotO, player.yBodyRot);
        // Attack progress in the range 0 to 1; it is 0 when the player is not swinging.
        float armSwing = player.getAttackAnim(partialTicks);

        // Main hand item
        if (!mainHandItem.isEmpty()) {
            poseStack.pushPose();

            // Move with player render pose
            SurfaceNetPlayerTilt.applyBeforeNegativeBodyYaw(poseStack, player, partialTicks);
            poseStack.mulPose(Axis.YN.rotationDegrees(bodyYaw));
            // Main hand sits at +0.4 on X and the off hand at -0.4, both 0.8 up and 0.3 forward,
            // in the yaw-rotated but unflipped space.
            poseStack.translate(0.4, 0.8, -0.3);

            // Swing animation if attacking
            if (armSwing > 0) {
                // Rises from 0 to 1 at mid-swing and falls back to 0. For example, armSwing 0.5
                // gives a 45° pitch and a 10° roll.
                float swingProgress = (float) Math.sin(armSwing * Math.PI);
                poseStack.mulPose(Axis.XP.rotationDegrees(-swingProgress * 45));
                poseStack.mulPose(Axis.ZP.rotationDegrees(-swingProgress * 10));
            }

            // Render transform for item held in right hand
            poseStack.mulPose(Axis.XP.rotationDegrees(-90));
            poseStack.mulPose(Axis.YP.rotationDegrees(180));

            BakedModel model = itemRenderer.getModel(mainHandItem, player.level(), player, 0);
            itemRenderer.render(mainHandItem, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    false, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, model);

            poseStack.popPose();
        }

        // Off hand item
        if (!offHandItem.isEmpty()) {
            poseStack.pushPose();

            // Move with player render pose
            SurfaceNetPlayerTilt.applyBeforeNegativeBodyYaw(poseStack, player, partialTicks);
            poseStack.mulPose(Axis.YN.rotationDegrees(bodyYaw));
            poseStack.translate(-0.4, 0.8, -0.3);

            poseStack.mulPose(Axis.XP.rotationDegrees(-90));
            poseStack.mulPose(Axis.YP.rotationDegrees(180));

            BakedModel model = itemRenderer.getModel(offHandItem, player.level(), player, 0);
            // true marks the left hand so the item model is mirrored for it.
            itemRenderer.render(offHandItem, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    true, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, model);

            poseStack.popPose();
        }
    }

    /**
     * Render the player's name tag above their head.
     */
    @Unique
    private void objanim$renderNameTag(AbstractClientPlayer player,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Don't show name tag for local player in first-person
            if (player == mc.player && mc.options.getCameraType().isFirstPerson()) {
                return;
            }
            // Don't render for invisible or sneaking players
            if (player.isInvisible() || player.isDiscrete()) {
                return;
            }
            // Distance check — don't render beyond 64 blocks
            double distance = mc.getEntityRenderDispatcher().distanceToSqr(player);
            // Compares squared distance: 64 * 64 = 4096, which is 64 blocks without a square root.
            if (distance > 64 * 64) {
                return;
            }

            poseStack.pushPose();
            // Position above head (player height is ~1.8, nametag sits just above)
            poseStack.translate(0.0, player.getBbHeight() + 0.5, 0.0);
            // Billboard: always face camera
            poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
            // 0.025 shrinks font units to world size; the negative Y keeps the text upright.
            poseStack.scale(0.025F, -0.025F, 0.025F);

            Component name = player.getDisplayName();
            // Half the width, used to centre the text on the head.
            float textWidth = mc.font.width(name) / 2.0f;

            // Draw with semi-transparent background
            int bgColor = (int) (mc.options.getBackgroundOpacity(0.25F) * 255.0F) << 24;
            // -1 is opaque white text.
            mc.font.drawInBatch(name, -textWidth, 0.0f, -1, false,
                    poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL,
                    bgColor, packedLight);

            poseStack.popPose();
        } catch (Exception e) {
            // Silently ignore nametag rendering errors
        }
    }

    /**
     * Apply animation state to the OBJ model based on player's current activity.
     */
    @Unique
    private void objanim$applyPlayerAnimation(OBJModel model,
            AbstractClientPlayer player, float partialTicks) {

        try {
            // Determine current activity
            String activity = objanim$determinePlayerActivity(player);

            // Search for animation by player UUID key first
            String playerUUID = player.getUUID().toString();

            // Priority 1: exact player UUID + activity match
            AnimationBaker.BakedAnimation bakedAnim = AnimationBaker.getPlayerAnimation(playerUUID + "_" + activity);

            // Priority 2: player UUID + idle fallback
            if (bakedAnim == null)
                bakedAnim = AnimationBaker.getPlayerAnimation(playerUUID + "_idle");

            // Priority 3: standard keys
            if (bakedAnim == null)
                bakedAnim = AnimationBaker.getPlayerAnimation("player_" + activity);
            if (bakedAnim == null)
                bakedAnim = AnimationBaker.getPlayerAnimation(activity);
            if (bakedAnim == null)
                bakedAnim = AnimationBaker.getPlayerAnimation("player_idle");
            if (bakedAnim == null)
                bakedAnim = AnimationBaker.getPlayerAnimation("idle");

            if (bakedAnim != null && !objanim$loggedOnce) {
                LOGGER.debug("[PlayerRendererMixin] \uD83C\uDFAC Found animation for player: {} ({} frames, activity: {})",
                        player.getName().getString(), bakedAnim.frames.size(), activity);
            }

            // Skips an empty animation, which would otherwise divide by zero in frameAt.
            if (bakedAnim != null && !bakedAnim.frames.isEmpty()) {
                AnimationBaker.applyBakedFrame(model, bakedAnim,
                        bakedAnim.frameAt(player.level().getGameTime(), partialTicks));
            }

        } catch (Exception e) {
            // Silently ignore animation errors
        }
    }

    /**
     * Determine the player's current activity for animation selection.
     */
    @Unique
    private String objanim$determinePlayerActivity(AbstractClientPlayer player) {
        // Checks run in priority order and the first match wins, so surface states override
        // swimming, elytra and movement.
        if (SurfaceNetDownhillFallState.isRecovering(player)) {
            return "surface_recover";
        }
        if (player.isVisuallySwimming()) {
            return "swimming";
        }
        if (SurfaceNetClimbGripState.isSteepClimbing(player)) {
            return "surface_climb";
        }
        if (SurfaceNetClimbGripState.isActive(player)) {
            return "surface_crawl";
        }
        if (player.isFallFlying()) {
            return "elytra";
        }
        if (player.isSprinting()) {
            return "running";
        }
        if (player.isShiftKeyDown()) {
            return "sneaking";
        }
        // Walking means walkDist grew since the previous tick.
        if (player.walkDist > player.walkDistO) {
            return "walking";
        }
        // Partial tick 0 reads the swing at the start of the tick. Attacking is chosen only when
        // no movement state matched.
        if (player.getAttackAnim(0) > 0) {
            return "attacking";
        }
        return "idle";
    }
}
