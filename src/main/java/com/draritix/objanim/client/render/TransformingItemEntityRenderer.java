package com.draritix.objanim.client.render;

import com.draritix.objanim.client.ItemDisplayAPI;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Custom ItemEntityRenderer that applies transforms to items on the ground.
 * This provides proper support for transforms when items are dropped/thrown.
 */
public class TransformingItemEntityRenderer extends ItemEntityRenderer {
    
    public TransformingItemEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }
    
    @Override
    public void render(ItemEntity entity, float entityYaw, float partialTicks, 
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Apply transforms to the item's PoseStack before vanilla renders it
        try {
            // Empty stacks are skipped, and any failure while transforming is swallowed so vanilla
            // rendering still runs.
            if (entity != null && !entity.getItem().isEmpty()) {
                // Transforms go onto the stack before super.render, so vanilla's own translation,
                // bobbing and spin are built on top of them.
                ItemDisplayAPI.applyForGround(entity.getItem(), poseStack);
            }
        } catch (Throwable ignored) {}
        
        // Call vanilla render with our modified PoseStack
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
