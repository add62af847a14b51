/*
 * Hides vanilla rendering of blocks that the smooth terrain system draws in their place.
 * getRenderShape turns such blocks invisible; in surface-nets mode skipRendering and
 * getFaceOcclusionShape also stop them from drawing or hiding faces. Every hook returns early
 * unless SmoothTerrainManager.enabled is set, and the last two also need surface-nets mode.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.sculpt.SmoothTerrainHelper;
import com.draritix.objanim.client.sculpt.SmoothTerrainManager;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Internal default-block hiding only.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateMixin {

    /**
     * Injected at HEAD and cancellable, so once a value is set the vanilla method never runs.
     */
    @Inject(method = "getRenderShape", at = @At("HEAD"), cancellable = true)
    private void objanim$hideSmoothedBlocks(CallbackInfoReturnable<RenderShape> cir) {
        if (!SmoothTerrainManager.enabled) {
            return;
        }

        // At runtime the mixin's this is the BlockState itself, so the double cast is how its data
        // is reached.
        BlockState state = (BlockState) (Object) this;
        // In surface-nets mode SmoothTerrainHelper decides per state; otherwise any block of the
        // sculpted block classes is hidden.
        if (SmoothTerrainManager.isSurfaceNetsMode()) {
            if (SmoothTerrainHelper.shouldHideOriginalBlock(state)) {
                cir.setReturnValue(RenderShape.INVISIBLE);
            }
        } else if (state.getBlock() instanceof SculptedBlock
            || state.getBlock() instanceof ShovelSculptedBlock) {
            cir.setReturnValue(RenderShape.INVISIBLE);
        }
    }

    /**
     * Hidden smoothable blocks skip all their faces, while blocks beside a
     * hidden smoothable block always draw the face towards it.
     */
    @Inject(method = "skipRendering", at = @At("HEAD"), cancellable = true)
    private void objanim$noCullAgainstSmoothable(BlockState neighbor, Direction dir,
            CallbackInfoReturnable<Boolean> cir) {
        if (!SmoothTerrainManager.enabled || !SmoothTerrainManager.isSurfaceNetsMode()) {
            return;
        }
        BlockState self = (BlockState) (Object) this;

        // Checked before the neighbour, so when both sides are hidden the face is skipped rather
        // than forced to draw.
        if (SmoothTerrainHelper.shouldHideOriginalBlock(self)) {
            cir.setReturnValue(true);
        } else if (SmoothTerrainHelper.shouldHideOriginalBlock(neighbor)) {
            // Forcing false leaves a visible face where the neighbour's mesh no longer covers the
            // gap.
            cir.setReturnValue(false);
        }
    }

    /**
     * Smoothable blocks should not be part of their neighbors' material
     * occlusion faces.
     */
    @Inject(method = "getFaceOcclusionShape", at = @At("HEAD"), cancellable = true)
    private void objanim$emptyOcclusionForSmoothed(BlockGetter level, BlockPos pos, Direction dir,
            CallbackInfoReturnable<VoxelShape> cir) {
        if (!SmoothTerrainManager.enabled || !SmoothTerrainManager.isSurfaceNetsMode()) {
            return;
        }
        BlockState self = (BlockState) (Object) this;
        if (SmoothTerrainHelper.shouldHideOriginalBlock(self)) {
            // An empty shape means this block hides none of its neighbours' faces.
            cir.setReturnValue(Shapes.empty());
        }
    }
}
