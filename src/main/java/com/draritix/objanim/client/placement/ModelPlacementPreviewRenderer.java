/*
 * Draws a see-through ghost of the model the player is about to place, reading position, rotation,
 * scale and model path from ModelPlacementInputHandler every frame. onRenderLevel filters for one
 * render stage and the input handler's state, then renderGhostModel moves the pose to the preview
 * point and picks a path by the model string. OBJ paths go through the model cache with a load on
 * miss. Anything else is looked up as a block or item id and drawn through a buffer wrapper that
 * halves vertex alpha. All drawing happens inside one push/pop of the event's pose stack.
 */
package com.draritix.objanim.client.placement;

import com.draritix.objanim.common.ModelCacheManager;
import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.rendering.ForwardingVertexConsumer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.logging.Logger;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders the model preview ghost in the game.
 * Shows a translucent preview of the selected model at the target position.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public class ModelPlacementPreviewRenderer {
    private static final Logger LOGGER = Logger.getLogger(ModelPlacementPreviewRenderer.class.getName());

    // How transparent the ghost preview is
    private static final float GHOST_ALPHA = 0.5f;

    /**
     * Render the ghost model preview after translucent blocks
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so this gate keeps the ghost to a single draw per frame,
        // after translucent world geometry.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        boolean previewActive = ModelPlacementInputHandler.isPreviewActive();
        if (!previewActive) return;

        Vec3 previewPos = ModelPlacementInputHandler.getPreviewPosition();
        String modelPath = ModelPlacementInputHandler.getSelectedModelPath();

        // A null position or an empty path draws nothing, which also keeps ResourceLocation.parse
        // from ever seeing an empty id.
        if (previewPos == null || modelPath == null || modelPath.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null) return;

        PoseStack poseStack = event.getPoseStack();
        // The client's shared immediate buffer source is used, which is why renderGhostModel
        // flushes it itself with endBatch.
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        Camera camera = event.getCamera();

        renderGhostModel(poseStack, bufferSource, camera, previewPos, modelPath, mc);
    }

    /**
     * Render a translucent ghost of the model at the given position
     */
    private static void renderGhostModel(PoseStack pose, MultiBufferSource.BufferSource buffers,
                                          Camera camera, Vec3 pos, String modelPath, Minecraft mc) {

        // The finally block pops even when a render call throws, so the stack stays balanced for
        // later stages.
        pose.pushPose();
        try {
            // Translate to world position
            Vec3 camPos = camera.getPosition();
            // The stage's pose is camera-relative, so the offset is world minus camera; preview
            // (10.5, 64, 3) with camera (10, 65.62, 2) gives (0.5, -1.62, 1).
            pose.translate(pos.x - camPos.x, pos.y - camPos.y, pos.z - camPos.z);

            // Apply preview rotation
            float rotationY = ModelPlacementInputHandler.getPreviewRotationY();
            // Rotation comes before scale, so both act about the preview point rather than about a
            // shifted origin.
            pose.mulPose(Axis.YP.rotationDegrees(rotationY));

            // Apply scale
            float scale = ModelPlacementInputHandler.getPreviewScale();
            pose.scale(scale, scale, scale);

            // Check if this is an OBJ model or vanilla block/item
            if (isOBJModelPath(modelPath)) {
                renderOBJGhost(modelPath, pose, buffers, mc);
            } else {
                renderVanillaGhost(modelPath, pose, buffers, mc);
            }

            // End the batch to flush render types before popping pose
            buffers.endBatch();
        } finally {
            pose.popPose();
        }
    }

    /**
     * Registry ids such as minecraft:stone contain neither marker and take the vanilla route;
     * objanim:models/chair.obj takes the OBJ route.
     */
    private static boolean isOBJModelPath(String path) {
        // OBJ models live under models/ or end in .obj; anything else is treated as a registry id
        return path.contains("models/") || path.contains(".obj");
    }

    /**
     * Render OBJ model as ghost
     */
    private static void renderOBJGhost(String modelPath, PoseStack pose, MultiBufferSource buffers,
                                        Minecraft mc) {
        // Get model from cache
        OBJModel model = ModelCacheManager.get(modelPath);

        // On a cache miss the model is loaded and cached only if non-null. A parse or load
        // exception returns with nothing drawn, and a null result simply draws nothing, so the
        // load is tried again next frame.
        if (model == null) {
            // Try to load it
            try {
                ResourceLocation rl = ResourceLocation.parse(modelPath);
                model = OBJLoader.loadWithMTLOrFallback(rl);
                if (model != null) {
                    ModelCacheManager.put(modelPath, model);
                }
            } catch (Exception e) {
                LOGGER.fine("Failed to load OBJ model for preview: " + modelPath);
                return;
            }
        }

        if (model != null) {
            try {
                OBJModel.Bounds b = model.getOverallBounds();
                if (b != null && b.isValid()) {
                    float eps = 0.0001f;
                    // Bounds count as unit-sized when every axis lies within 0 to 1 with a 0.0001
                    // tolerance; a model spanning -0.5 to 0.5 on X fails this.
                    boolean unit = b.minX >= -eps && b.maxX <= 1.0f + eps &&
                            b.minY >= -eps && b.maxY <= 1.0f + eps &&
                            b.minZ >= -eps && b.maxZ <= 1.0f + eps;
                    if (!unit) {
                        // Only non-unit models are shifted by half a block on every axis;
                        // unit-sized ones draw from the pivot unchanged.
                        pose.translate(0.5, 0.5, 0.5);
                    }
                }
            } catch (Exception ignored) {
                // A failure while reading bounds takes the same half-block shift as a non-unit
                // model.
                pose.translate(0.5, 0.5, 0.5);
            }

            // The render mode is set on the model object before ensureOptimized and render, on
            // every frame the ghost is shown.
            model.setRenderMode(OBJModel.RenderMode.TRANSLUCENT);
            model.ensureOptimized();

            // Full brightness makes the ghost's look independent of the light level at the preview
            // spot.
            int ghostLight = LightTexture.FULL_BRIGHT;

            // Render all parts and materials with ghost effect
            model.render(pose, buffers, ghostLight, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Render vanilla block/item as ghost
     */
    private static void renderVanillaGhost(String texturePath, PoseStack pose,
                                            MultiBufferSource buffers, Minecraft mc) {
        ResourceLocation rl;
        try {
            rl = ResourceLocation.parse(texturePath);
        } catch (Exception e) {
            // An id that cannot be parsed draws nothing, without logging.
            return;
        }

        // Wrapping here means block, door and item ghosts all pass through the alpha wrapper; the
        // OBJ path does not use it.
        buffers = ghostBuffers(buffers);

        // Try as block first
        Block block = BuiltInRegistries.BLOCK.get(rl);
        // A defaulted block registry hands back air for unknown ids, so comparing the key with air
        // sends both unknown ids and air itself on to the item lookup.
        if (block != null && !BuiltInRegistries.BLOCK.getKey(block).equals(ResourceLocation.withDefaultNamespace("air"))) {
            if (block instanceof DoorBlock) {
                renderDoorGhost(block.defaultBlockState(), pose, buffers, mc);
            } else {
                renderBlockGhost(block.defaultBlockState(), pose, buffers, mc);
            }
            return;
        }

        // Try as item
        Item item = BuiltInRegistries.ITEM.get(rl);
        // The same air check applies to items, so an id unknown to both registries draws nothing.
        if (item != null && !BuiltInRegistries.ITEM.getKey(item).equals(ResourceLocation.withDefaultNamespace("air"))) {
            ItemStack stack = new ItemStack(item);
            renderItemGhost(stack, pose, buffers, mc);
        }
    }

    /**
     * Wrap a buffer source so block-sheet geometry draws translucent at GHOST_ALPHA
     */
    private static MultiBufferSource ghostBuffers(MultiBufferSource buffers) {
        return type -> {
            // Solid and cutout sheet geometry is swapped to the translucent cull sheet so the
            // reduced alpha actually blends; every other render type passes through as is.
            RenderType ghostType = (type == Sheets.solidBlockSheet() || type == Sheets.cutoutBlockSheet())
                    ? Sheets.translucentCullBlockSheet() : type;
            return new ForwardingVertexConsumer(buffers.getBuffer(ghostType)) {
                @Override
                public VertexConsumer setColor(int r, int g, int b, int a) {
                    // Alpha is scaled and truncated, so an opaque 255 becomes 127.
                    return super.setColor(r, g, b, (int) (a * GHOST_ALPHA));
                }
            };
        };
    }

    /**
     * Render a two-tall door ghost preview
     */
    private static void renderDoorGhost(BlockState baseState, PoseStack pose,
                                        MultiBufferSource buffers, Minecraft mc) {
        // Both halves come from the block's default state, so the door ghost uses its default
        // facing and hinge.
        BlockRenderDispatcher blockRenderer = mc.getBlockRenderer();
        int ghostLight = LightTexture.FULL_BRIGHT;

        try {
            // Lower half
            BlockState lowerState = baseState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
            // Upper half
            BlockState upperState = baseState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);

            pose.pushPose();
            // The -0.5 shift on X and Z centres the block footprint on the preview point, matching
            // renderBlockGhost.
            pose.translate(-0.5, 0, -0.5);
            blockRenderer.renderSingleBlock(lowerState, pose, buffers, ghostLight, OverlayTexture.NO_OVERLAY);
            pose.popPose();

            pose.pushPose();
            // The upper half sits one block above the lower half, giving the full two-block
            // height.
            pose.translate(-0.5, 1, -0.5);
            blockRenderer.renderSingleBlock(upperState, pose, buffers, ghostLight, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        } catch (Exception e) {
            // Fallback - just render single block
            renderBlockGhost(baseState, pose, buffers, mc);
        }
    }

    /**
     * Render a block as ghost preview
     */
    private static void renderBlockGhost(net.minecraft.world.level.block.state.BlockState state,
                                          PoseStack pose, MultiBufferSource buffers, Minecraft mc) {
        // No push/pop here, so the translate below persists until the pop in renderGhostModel
        // restores the pose.
        BlockRenderDispatcher blockRenderer = mc.getBlockRenderer();

        // Block centered at 0,0,0
        pose.translate(-0.5, 0, -0.5);

        // Full brightness
        int ghostLight = LightTexture.FULL_BRIGHT;

        // Drawn at full brightness with no overlay, like the other ghost paths.
        blockRenderer.renderSingleBlock(state, pose, buffers, ghostLight, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Render an item as ghost preview (using item model)
     */
    private static void renderItemGhost(ItemStack stack, PoseStack pose,
                                         MultiBufferSource buffers, Minecraft mc) {
        ItemRenderer itemRenderer = mc.getItemRenderer();

        // Check if it's a block item
        if (stack.getItem() instanceof BlockItem blockItem) {
            // Block items reuse the block path, so they get the same centring and translucent
            // sheets as blocks.
            renderBlockGhost(blockItem.getBlock().defaultBlockState(), pose, buffers, mc);
            return;
        }

        // Render as 3d item
        pose.scale(2.0f, 2.0f, 2.0f);

        int ghostLight = LightTexture.FULL_BRIGHT;
        // Items use the GROUND display context with a fixed seed of 0.
        itemRenderer.renderStatic(stack, ItemDisplayContext.GROUND, ghostLight,
                OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
    }
}
