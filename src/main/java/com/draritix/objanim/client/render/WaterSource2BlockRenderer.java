/*
 * Draws an active water source block's stream by passing its level, position and flow direction to
 * WaterStreamRenderer.renderStream. Inactive blocks, or blocks with no level, draw nothing.
 * Culling is loosened so a stream reaching beyond the block stays visible.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.water.WaterSource2BlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class WaterSource2BlockRenderer implements BlockEntityRenderer<WaterSource2BlockEntity> {

    public WaterSource2BlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(WaterSource2BlockEntity blockEntity, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {
        if (!blockEntity.isActive()) return;

        Level level = blockEntity.getLevel();
        if (level == null) return;

        WaterStreamRenderer.renderStream(
                level, blockEntity.getBlockPos(),
                blockEntity.getFlowDirection(),
                poseStack, bufferSource, packedLight, partialTick
        );
    }

    /**
     * Keeps drawing when the block itself is off screen, since the stream can reach past it.
     */
    @Override
    public boolean shouldRenderOffScreen(WaterSource2BlockEntity blockEntity) {
        return true;
    }

    @Override
    public int getViewDistance() {
        // Distance in blocks within which the renderer is used.
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(WaterSource2BlockEntity blockEntity) {
        // Culling uses the block entity's computed bounds instead of the single block space.
        return blockEntity.calculateRenderBounds();
    }
}
