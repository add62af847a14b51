/*
 * Replaces the vanilla player render with an OBJ model whenever one can be resolved for that
 * player. On each player render event the model is looked up first as a transient model, then as
 * the registry's per-player model, then as an entity-type replacement; when one is found the
 * vanilla render is cancelled and the model is drawn under a body-yaw-aligned pose. A transient
 * model also drives animation: the player's state picks an activity, which is checked against
 * baked part animations and bone animations before the runtime prepares a pose, drawn through the
 * VBO cache or else as immediate geometry. blockedPlayers records which players currently have
 * their render replaced.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.client.render.OBJModelVboCache;
import com.draritix.objanim.client.sculpt.SurfaceNetPlayerTilt;
import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.CentralModelRegistry;
import com.draritix.objanim.common.ModelReplacementRegistry;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.animation.runtime.AnimationRuntime;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.sculpt.SurfaceNetClimbGripState;
import com.draritix.objanim.common.sculpt.SurfaceNetDownhillFallState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.logging.Logger;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Blocks vanilla player model rendering and replaces it with OBJ models.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "objanim")
public class PlayerModelBlocker {
    
    private static final Logger LOGGER = Logger.getLogger(PlayerModelBlocker.class.getName());
    private static final String LOG_PREFIX = "[PlayerBlocker]";
    
    /**
     * Used as a concurrent set of player UUIDs, the value always being true. Entries are added on
     * each replaced render and dropped when a render resolves no model, through forgetPlayer or
     * removePlayerModel, or all at once by clearPlayerCache.
     */
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Boolean> blockedPlayers =
        new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Intercept player model rendering before it happens.
     * Priority HIGHEST to run before other handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        
        try {
            // A transient model takes precedence: when present, its model is used even if the
            // registry holds another one for the player.
            CentralModelRegistry.TransientPlayerModel transientModel =
                CentralModelRegistry.getTransientPlayerModel(player.getUUID());
            OBJModel playerModel = transientModel == null
                ? CentralModelRegistry.getModelForPlayer(player)
                : transientModel.model();
            
            // Also check for entity replacement model
            if (playerModel == null) {
                // The lookup is by entity type, which every player shares, so a player replacement
                // applies to every player lacking a transient or per-player model.
                var replacement = ModelReplacementRegistry.getInstance()
                .getEntityReplacement(player.getType());
            if (replacement != null) {
                    playerModel = replacement.getModel();
                }
            }
            
            // If an exception is thrown before this point, the event is never cancelled and
            // vanilla rendering proceeds. Drawing errors are caught inside renderOBJPlayerModel,
            // so once cancelled the event stays cancelled even when drawing fails.
            if (playerModel != null) {
                // Block vanilla player rendering
                event.setCanceled(true);
                
                // Mark as blocked
                blockedPlayers.put(player.getUUID(), true);
                
                // Render the OBJ model instead
                renderOBJPlayerModel(player, playerModel, transientModel, event.getPoseStack(),
                                   event.getMultiBufferSource(), event.getPackedLight(),
                                   event.getPartialTick());
                
                LOGGER.fine(LOG_PREFIX + " ✅ Blocked vanilla player model for: " + player.getName().getString());
            } else {
                // Not blocked and no custom model
                if (blockedPlayers.containsKey(player.getUUID())) {
                    // Removal happens only on a render that resolves no model, so the restore
                    // message is logged once per player rather than every frame.
                    blockedPlayers.remove(player.getUUID());
                    LOGGER.fine(LOG_PREFIX + " ↩️ Restored vanilla player model for: " + player.getName().getString());
                }
            }
        } catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + " ❌ Failed to block player model: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Render a custom OBJ model for a player, animated when a transient model is set.
     */
    private static void renderOBJPlayerModel(Player player, OBJModel model,
                                             CentralModelRegistry.TransientPlayerModel transientModel,
                                             PoseStack poseStack,
                                             MultiBufferSource bufferSource, int light,
                                             float standingPartialTicks) {
        // posePushed makes the finally block pop only when the push succeeded, keeping the pose
        // stack balanced on every exit path.
        boolean posePushed = false;
        try {
            poseStack.pushPose();
            posePushed = true;
            
            // Apply player-specific transformations
            // Use yBodyRot for body rotation (more stable than look direction)
            float bodyYaw = player.yBodyRot;
            // Multiplied in before the yaw rotation and the scale, so the tilt is the outer
            // transform around the rotated model.
            SurfaceNetPlayerTilt.applyBeforePositiveBodyYaw180(
                poseStack, player, 1.0F, standingPartialTicks);
            // With yBodyRot 90 this rotates -90 + 180 = 90 degrees about +Y; with 0 it rotates
            // 180.
            poseStack.mulPose(Axis.YP.rotationDegrees(-bodyYaw + 180.0F));
            
            // Scale for player (standard Minecraft player is ~1.8 blocks tall)
            float scale = 1.0F;
            // A scale of 1 leaves the OBJ coordinates unchanged, one model unit per block.
            poseStack.scale(scale, scale, scale);
            
            // Without a transient model the static model is drawn; otherwise the animated path is used.
            if (transientModel == null) {
                model.render(poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            } else {
                String requestedActivity = determinePlayerActivity(player);
                String runtimeKey = transientModel.runtimeModelKey();
                // Both animation systems are probed for the requested activity, and selectActivity
                // receives whether each has it alongside the model's default animation.
                var requestedPart = AnimationBaker.getBakedAnimation(runtimeKey, requestedActivity);
                boolean requestedBone = BoneAnimationManager.getInstance()
                        .getAnimation(runtimeKey, requestedActivity) != null;
                String fallbackActivity = transientModel.defaultAnimation();
                String activity = AnimationRuntime.selectActivity(
                        requestedActivity, fallbackActivity, requestedPart != null, requestedBone);
                var partAnimation = requestedPart;
                if (partAnimation == null) {
                    // A null or blank default becomes "idle"; for example "dance" stays "dance"
                    // while "  " turns into "idle".
                    String partFallback = fallbackActivity == null || fallbackActivity.isBlank()
                            ? "idle" : fallbackActivity;
                    partAnimation = AnimationRuntime.resolvePartAnimation(runtimeKey, runtimeKey, partFallback);
                }
                var camera = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
                // With no camera entity the distance counts as 0, the nearest case; distanceToSqr
                // is squared, so a player 4 blocks away gives 16.
                float distanceSquared = camera == null
                        ? 0.0F : (float) player.distanceToSqr(camera);
                var prepared = AnimationRuntime.prepare(player, runtimeKey, activity,
                        partAnimation, player.level().getGameTime(),
                        standingPartialTicks, distanceSquared);
                // When the cached path reports false, the same prepared pose is drawn as immediate
                // geometry, so the animation state is computed once either way.
                if (!OBJModelVboCache.renderCached(model, poseStack, light,
                        OverlayTexture.NO_OVERLAY, null, prepared)) {
                    AnimationRuntime.renderGeometry(model, poseStack, bufferSource, light,
                            OverlayTexture.NO_OVERLAY, prepared);
                }
            }
            
        } catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + " ❌ Failed to render OBJ player model: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (posePushed) {
                poseStack.popPose();
            }
        }
    }
    
    /**
     * Determine the animation activity for a player based on their state.
     */
    private static String determinePlayerActivity(Player player) {
        // Use walk animation speed to determine if player is moving
        boolean isWalking = player.walkAnimation.speed() > 0.1F;
        // All flags are read up front; the checks below return the first activity that matches.
        boolean isSneaking = player.isCrouching();
        boolean isSprinting = player.isSprinting();
        boolean isSwimming = player.isVisuallySwimming();
        boolean isFlying = player.getAbilities().flying;

        // Surface states take precedence over ordinary movement; swimming wins over climb and crawl.
        if (SurfaceNetDownhillFallState.isRecovering(player)) {
            return "surface_recover";
        }
        if (isSwimming) {
            return "swim";
        }
        if (SurfaceNetClimbGripState.isSteepClimbing(player)) {
            return "surface_climb";
        }
        // Reached only when the grip is active but not steep, which gives a crawl rather than a
        // climb.
        if (SurfaceNetClimbGripState.isActive(player)) {
            return "surface_crawl";
        }

        // Priority: fly > sprint > sneak > walk > idle
        if (isFlying) {
            return "fly";
        }
        if (isSprinting) {
            return "sprint";
        }
        if (isSneaking) {
            return "sneak";
        }
        // The walk threshold is a speed above 0.1, so a walkAnimation speed of 0.05 still yields
        // idle.
        if (isWalking) {
            return "walk";
        }
        return "idle";
    }
    
    /**
     * Set a custom model for a specific player.
     */
    public static void setPlayerModel(Player player, String modelPath) {
        try {
            // Failures are only logged and nothing is rethrown, so the caller cannot tell whether
            // the model was set.
            CentralModelRegistry.setPlayerModel(player, modelPath);
            LOGGER.info(LOG_PREFIX + " ✅ Set custom model for player " + player.getName().getString() + ": " + modelPath);
        } catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + " ❌ Failed to set player model: " + e.getMessage());
        }
    }
    
    /**
     * Remove custom model for a player (restore vanilla).
     */
    public static void removePlayerModel(Player player) {
        try {
            CentralModelRegistry.removePlayerModel(player);
            // Dropping the tracking entry at once means the stats stop counting this player
            // without waiting for a render that resolves no model.
            forgetPlayer(player.getUUID());
            LOGGER.info(LOG_PREFIX + " ✅ Removed custom model for player: " + player.getName().getString());
        } catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + " ❌ Failed to remove player model: " + e.getMessage());
        }
    }
    
    /**
     * Get statistics about player blocking.
     */
    public static String getPlayerBlockingStats() {
        // Counts UUIDs currently marked; an entry stays until a render for that player resolves no
        // model or it is removed explicitly.
        int totalBlocked = blockedPlayers.size();
        return String.format("🎮 Players with OBJ models: %d", totalBlocked);
    }
    
    /**
     * Clear the player blocking cache.
     */
    public static void clearPlayerCache() {
        // This only resets tracking; the next render that finds a model marks that player again.
        blockedPlayers.clear();
        LOGGER.info(LOG_PREFIX + " ✅ Cleared player blocking cache");
    }

    /** Drops the blocking state for the given player; null is ignored. */
    public static void forgetPlayer(java.util.UUID playerId) {
        // ConcurrentHashMap rejects null keys, so this check keeps remove from throwing on a null
        // id.
        if (playerId != null) {
            blockedPlayers.remove(playerId);
        }
    }
}
