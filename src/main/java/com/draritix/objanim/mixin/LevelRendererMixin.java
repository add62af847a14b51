/*
 * Changes vanilla level rendering for the mod's terrain and tool handling. Break progress on
 * blocks the mod handles is removed and not drawn. In surface-nets mode, hit outlines of sculpted
 * or hidden blocks are suppressed. Section rebuilds that would run synchronously go to the async
 * path when the section may hold smoothable blocks. The shadowed destroyingBlocks map and
 * removeProgress method let the progress hook clear entries that vanilla stored.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.sculpt.SmoothChunkMeshBuilder;
import com.draritix.objanim.client.sculpt.SmoothTerrainHelper;
import com.draritix.objanim.client.sculpt.SmoothTerrainManager;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.SurfaceExcavationTargets;
import com.draritix.objanim.common.tree.BlockNameHelper;
import com.draritix.objanim.network.AxeChopPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class LevelRendererMixin {

    /**
     * 目标方块由本模组自行处理时，移除已有的破坏进度并取消原版裂纹渲染。
     */
    @Inject(method = "destroyBlockProgress", at = @At("HEAD"), cancellable = true)
    private void objanim$onDestroyBlockProgress(int breakerId, BlockPos pos, int progress, CallbackInfo ci) {
        // Progress outside 0–9 passes to the vanilla handler, so clearing calls still remove
        // cracks; only in-range updates on handled blocks are intercepted.
        if (!shouldSkipDestroyProgress(pos) || progress < 0 || progress >= 10) {
            return;
        }

        // Dropping this breaker's existing entry and its render data keeps a crack from an earlier
        // stage from staying visible after the cancel.
        BlockDestructionProgress existing = this.destroyingBlocks.remove(breakerId);
        if (existing != null) {
            this.removeProgress(existing);
        }
        ci.cancel();
    }

    /**
     * 斧砍方块 (AXE_CHOPPED_BLOCK) 总是跳过；否则按手持的镐、铲或斧判断目标是否可被对应方式处理。
     */
    private static boolean shouldSkipDestroyProgress(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or player nothing is skipped, and vanilla progress renders as usual.
        if (mc.level == null || mc.player == null) {
            return false;
        }

        BlockState state = mc.level.getBlockState(pos);
        Block block = state.getBlock();
        if (block == ModRegistries.AXE_CHOPPED_BLOCK.get()) {
            return true;
        }

        // Only the main hand is checked. Each tool test needs both the item kind and a target its
        // family accepts, so a pickaxe on a block that canTarget rejects falls through to the
        // later checks.
        ItemStack heldItem = mc.player.getMainHandItem();
        
        if (heldItem.getItem() instanceof PickaxeItem && SurfaceExcavationTargets.canTarget(
                mc.level, pos, SurfaceExcavationTargets.ToolFamily.PICKAXE)) {
            return true;
        }
        if (heldItem.getItem() instanceof ShovelItem && SurfaceExcavationTargets.canTarget(
                mc.level, pos, SurfaceExcavationTargets.ToolFamily.SHOVEL)) {
            return true;
        }
        if (heldItem.is(ItemTags.AXES) && (BlockNameHelper.isTreeCandidate(state)
                || AxeChopPacket.isChoppable(state))) {
            return true;
        }
        
        return false;
    }

    /**
     * Shadowed from LevelRenderer: the map holds current break progress keyed by breaker id, and
     * the empty body of removeProgress is replaced at runtime by the target's method.
     */
    @Shadow @org.spongepowered.asm.mixin.Final private Int2ObjectMap<BlockDestructionProgress> destroyingBlocks;
    @Shadow private void removeProgress(BlockDestructionProgress progress) {}

    @Inject(method = "renderHitOutline", at = @At("HEAD"), cancellable = true)
    private void objanim$skipSurfaceNetSculptHitOutline(PoseStack poseStack, VertexConsumer consumer,
                                                        Entity entity, double camX, double camY, double camZ,
                                                        BlockPos pos, BlockState state, CallbackInfo ci) {
        // Outside surface-nets smooth terrain, the vanilla outline always draws.
        if (!SmoothTerrainManager.enabled || !SmoothTerrainManager.isSurfaceNetsMode()) {
            return;
        }
        Block block = state.getBlock();
        if (block == ModRegistries.SCULPTED_BLOCK.get()
                || block == ModRegistries.SHOVEL_SCULPTED_BLOCK.get()
                || SmoothTerrainHelper.shouldHideOriginalBlock(state)) {
            ci.cancel();
        }
    }

    @Redirect(method = "compileSections",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;rebuildSectionSync(Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;Lnet/minecraft/client/renderer/chunk/RenderRegionCache;)V"))
    private void objanim$asyncSmoothSectionRebuild(SectionRenderDispatcher dispatcher,
            SectionRenderDispatcher.RenderSection section, RenderRegionCache cache) {
        // A Throwable while checking or starting the async rebuild is ignored, and the section
        // then falls through to the synchronous rebuild, as sections without smoothable blocks
        // also do.
        try {
            Minecraft mc = Minecraft.getInstance();
            if (SmoothTerrainManager.enabled
                    && SmoothTerrainManager.isSurfaceNetsMode()
                    && mc.level != null
                    && SmoothChunkMeshBuilder.sectionMayHaveSmoothableBlocks(mc.level, SectionPos.of(section.getOrigin()))) {
                section.rebuildSectionAsync(dispatcher, cache);
                return;
            }
        } catch (Throwable ignored) {
        }
        dispatcher.rebuildSectionSync(section, cache);
    }
}
