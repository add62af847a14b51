/*
 * Renders a placed model entity by choosing a path from its model path string. Strings naming an
 * OBJ go through ModelCacheManager, which loads and caches the model on a miss; the model is then
 * drawn by OBJModelVboCache, or by the model itself when the VBO cache declines. Other strings are
 * looked up as a block first and then as an item. render pushes the entity's rotations and uniform
 * scale once and pops them in a finally block, so both paths draw inside the same transform and
 * the pose stack stays balanced on failure.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.ModelCacheManager;
import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.placement.PlacedModelEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Draws a placed model with its rotation and scale: an OBJ model, or the vanilla block or item its
 * model path names. Doors, gates and trapdoors show their open state.
 */
public class PlacedModelEntityRenderer extends EntityRenderer<PlacedModelEntity> {

    public PlacedModelEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(PlacedModelEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        String modelPath = entity.getModelPath();
        // With no path there is nothing to draw. Returning before pushPose keeps the push and pop
        // paired.
        if (modelPath == null || modelPath.isEmpty()) return;
        pose.pushPose();
        try {
            // The rotations are applied in the fixed order Y, X, Z and then the scale, all about
            // the entity origin. Changing the order changes where rotated models end up.
            pose.mulPose(Axis.YP.rotationDegrees(entity.getRotationY()));
            pose.mulPose(Axis.XP.rotationDegrees(entity.getRotationX()));
            pose.mulPose(Axis.ZP.rotationDegrees(entity.getRotationZ()));
            float scale = entity.getModelScale();
            pose.scale(scale, scale, scale);
            // OBJ models live under models/ or end in .obj; anything else is a registry id.
            if (modelPath.contains("models/") || modelPath.contains(".obj")) {
                renderObj(entity, modelPath, pose, buffers, packedLight);
            } else {
                renderVanilla(entity, modelPath, pose, buffers, packedLight);
            }
        } finally {
            pose.popPose();
        }
    }

    private static void renderObj(PlacedModelEntity entity, String modelPath, PoseStack pose,
                                  MultiBufferSource buffers, int packedLight) {
        OBJModel model = ModelCacheManager.get(modelPath);
        // On a cache miss the model is loaded once. A load that throws or returns null exits
        // without drawing and without caching, so the next frame tries again.
        if (model == null) {
            try {
                model = OBJLoader.loadWithMTLOrFallback(ResourceLocation.parse(modelPath));
            } catch (Exception e) {
                return;
            }
            if (model == null) return;
            ModelCacheManager.put(modelPath, model);
        }
        String texture = entity.getTexturePath();
        // The model is shared through the cache, so an entity's own texture holds for its draw
        // only and the model's texture is put back after it.
        ResourceLocation modelTexture = model.getOverrideTexture();
        // A model with several textures keeps its own materials. Only a single-texture model takes
        // the entity's texture.
        if (texture != null && !texture.isEmpty() && !model.hasMultipleTextures()) {
            ResourceLocation textureId = ResourceLocation.tryParse(texture);
            // tryParse gives null for an invalid id, and the model's current override then stays
            // in place.
            if (textureId != null) model.setOverrideTexture(textureId);
        }
        // Placed where the placement ghost showed it: models outside the 0..1 cube move by half a
        // block on each axis.
        OBJModel.Bounds b = model.getOverallBounds();
        // The 1e-4 tolerance lets a model lying exactly on the cube faces count as inside. For
        // example, maxY 1.00005 stays in place and 1.01 is shifted. Null or invalid bounds are
        // also shifted.
        if (b == null || !b.isValid() || b.minX < -1e-4f || b.maxX > 1.0001f
                || b.minY < -1e-4f || b.maxY > 1.0001f || b.minZ < -1e-4f || b.maxZ > 1.0001f) {
            pose.translate(0.5, 0.5, 0.5);
        }
        // The render mode and optimisation are applied to the shared cached model before every
        // draw.
        model.setRenderMode(OBJModel.RenderMode.CUTOUT_NOCULL);
        model.ensureOptimized();
        // The entity's texture string also goes to the VBO cache. When the cache reports that it
        // drew nothing, the model renders through the buffer source instead.
        if (!OBJModelVboCache.renderCached(model, pose, packedLight, OverlayTexture.NO_OVERLAY, texture)) {
            model.render(pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
        }
        // Puts back the override captured before the draw, whether or not this entity replaced it.
        model.setOverrideTexture(modelTexture);
    }

    private static void renderVanilla(PlacedModelEntity entity, String modelPath, PoseStack pose,
                                      MultiBufferSource buffers, int packedLight) {
        ResourceLocation id = ResourceLocation.tryParse(modelPath);
        // A path that is not a valid resource id draws nothing.
        if (id == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Unknown ids resolve to air in these registries, so air means not found.
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (block != null && block != Blocks.AIR) {
            BlockState state = block.defaultBlockState();
            // Only states with an OPEN property take the entity's open flag; other blocks draw in
            // their default state.
            if (state.hasProperty(BlockStateProperties.OPEN)) {
                state = state.setValue(BlockStateProperties.OPEN, entity.isOpen());
            }
            BlockRenderDispatcher blockRenderer = mc.getBlockRenderer();
            // A block model spans 0..1 from its corner, so shifting it by half a block in x and z
            // centres it on the entity.
            pose.translate(-0.5, 0, -0.5);
            // A door is two blocks tall. The lower half is drawn here, the pose then moves up one
            // block, and the shared call below draws the upper half.
            if (block instanceof DoorBlock) {
                blockRenderer.renderSingleBlock(state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                        DoubleBlockHalf.LOWER), pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
                pose.translate(0, 1, 0);
                state = state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
            }
            blockRenderer.renderSingleBlock(state, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return;
        // The item is lifted half a block and drawn with the GROUND display transform.
        pose.translate(0, 0.5, 0);
        // The entity id is passed as the render seed, next to the entity's level.
        mc.getItemRenderer().renderStatic(new ItemStack(item), ItemDisplayContext.GROUND, packedLight,
                OverlayTexture.NO_OVERLAY, pose, buffers, entity.level(), entity.getId());
    }

    @Override
    public ResourceLocation getTextureLocation(PlacedModelEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
