/*
 * Intercepts the start of item rendering for non-empty stacks once the model system is ready.
 * Items whose id is not blocked, or that have no resolved OBJ model, go on to the vanilla
 * renderer. Blocked items in the GUI are cancelled with nothing drawn. For the rest, a baked
 * animation frame is applied to the model, a transform for the display context is pushed, the
 * model is drawn through the VBO cache or directly, and the vanilla render is cancelled.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.render.OBJModelVboCache;
import com.draritix.objanim.common.CustomModelResolver;
import com.draritix.objanim.common.ModelApplySystem;
import com.draritix.objanim.common.OBJModel;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {

    private static final Logger LOGGER = LogManager.getLogger("ItemRendererMixin");
    @Unique private static boolean objanim$loggedOnce = false;
    @Unique private static final java.util.Set<String> objanim$loggedItems = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Cached item-id String per Item instance, so the id isn't rebuilt on every render.
     */
    @Unique private static final Map<Item, String> objanim$itemIdCache = new java.util.concurrent.ConcurrentHashMap<>();

    @Inject(method = "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
            at = @At("HEAD"), cancellable = true)
    private void objanim$onRenderItem(ItemStack itemStack, ItemDisplayContext displayContext,
                                       boolean leftHand, PoseStack poseStack,
                                       MultiBufferSource buffer, int combinedLight,
                                       int combinedOverlay, BakedModel model, CallbackInfo ci) {
        try {
            // Before the system is ready, or for an empty stack, the vanilla render runs
            // untouched.
            if (!ModelApplySystem.isReady() || itemStack.isEmpty()) return;

            // Falls back to the item's toString() when the registry returns no key.
            String itemId = objanim$itemIdCache.computeIfAbsent(itemStack.getItem(), it -> {
                ResourceLocation rl = BuiltInRegistries.ITEM.getKey(it);
                return rl != null ? rl.toString() : it.toString();
            });
            if (!ModelApplySystem.shouldBlockModel(itemId)) return;

            // Blocked items are not drawn in the GUI at all.
            if (displayContext == ItemDisplayContext.GUI) {
                ci.cancel(); return;
            }

            OBJModel objModel = CustomModelResolver.resolveItemOBJModel(itemStack);
            // Nothing has been cancelled yet, so a missing OBJ model leaves the vanilla model to
            // be drawn.
            if (objModel == null) return;
            // The frame is applied before the pose push, so both drawing paths below use it.
            objanim$applyItemAnimation(objModel, itemId);

            poseStack.pushPose();
            objanim$applyDisplayTransform(poseStack, displayContext, leftHand);
            // Cached drawing is tried first; objModel.render through the buffer source runs only
            // when the cache returns false.
            if (!OBJModelVboCache.renderCached(objModel, poseStack, combinedLight, combinedOverlay, null)) {
                objModel.render(poseStack, buffer, combinedLight, combinedOverlay);
            }
            poseStack.popPose();
            ci.cancel();

        } catch (Exception e) {
            LOGGER.error("[ItemRendererMixin] ❌ Error in item render mixin", e);
        }
    }

    @Unique
    private void objanim$applyDisplayTransform(PoseStack poseStack, ItemDisplayContext context, boolean leftHand) {
        // Each translate runs before its scale, so offsets are in unscaled units: GROUND lifts by
        // 0.25 and then shrinks to a quarter. In the hand contexts, leftHand mirrors X with a
        // scale of -1.
        switch (context) {
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> {
                poseStack.translate(0.5, 0.5, 0.5);
                poseStack.scale(0.4f, 0.4f, 0.4f);
                if (leftHand) poseStack.scale(-1, 1, 1);
            }
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> {
                poseStack.scale(0.5f, 0.5f, 0.5f);
                if (leftHand) poseStack.scale(-1, 1, 1);
            }
            case GUI -> { poseStack.translate(8, 8, 0); poseStack.scale(16, -16, 16); }
            case GROUND -> { poseStack.translate(0, 0.25, 0); poseStack.scale(0.25f, 0.25f, 0.25f); }
            case FIXED -> poseStack.scale(0.5f, 0.5f, 0.5f);
            case HEAD -> { poseStack.translate(0, 0.25, 0); poseStack.scale(0.625f, 0.625f, 0.625f); }
            // Contexts not listed, such as NONE, get half scale, the same as FIXED.
            default -> poseStack.scale(0.5f, 0.5f, 0.5f);
        }
    }

    @Unique
    private void objanim$applyItemAnimation(OBJModel model, String itemId) {
        // Every exception is swallowed here, so a failed lookup leaves the item drawn without an
        // applied frame.
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.level == null) return;

            long gameTime = mc.level.getGameTime();
            // Passed with gameTime to frameAt, which picks the frame to apply.
            float partialTicks = mc.getTimer().getGameTimeDeltaPartialTick(true);

            // Try the full id with ':' replaced by '_', then the bare item name,
            // each first with the "_idle" suffix and then without it.
            String normalizedItemId = itemId.replace(":", "_");
            com.draritix.objanim.common.AnimationBaker.BakedAnimation bakedAnim =
                com.draritix.objanim.common.AnimationBaker.getItemAnimation(normalizedItemId + "_idle");
            if (bakedAnim == null) {
                bakedAnim = com.draritix.objanim.common.AnimationBaker.getItemAnimation(normalizedItemId);
            }
            if (bakedAnim == null && itemId.contains(":")) {
                String itemName = itemId.substring(itemId.indexOf(':') + 1);
                bakedAnim = com.draritix.objanim.common.AnimationBaker.getItemAnimation(itemName + "_idle");
                if (bakedAnim == null) {
                    bakedAnim = com.draritix.objanim.common.AnimationBaker.getItemAnimation(itemName);
                }
            }

            if (bakedAnim != null && objanim$loggedItems.add("ANIM_FOUND:" + itemId)) {
                LOGGER.debug("[ItemRendererMixin] 🎬 Found animation for item: {} ({} frames)",
                        itemId, bakedAnim.frames.size());
            }

            // An animation with an empty frame list is skipped, so frameAt is never called on it.
            if (bakedAnim != null && !bakedAnim.frames.isEmpty()) {
                com.draritix.objanim.common.AnimationBaker.applyBakedFrame(model, bakedAnim,
                        bakedAnim.frameAt(gameTime, partialTicks));
            }
        } catch (Exception ignored) {}
    }
}
