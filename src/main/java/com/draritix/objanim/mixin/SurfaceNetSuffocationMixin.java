/*
 * Replaces the suffocation test for block states that surface-net collision takes over. When
 * shouldReplaceCollision accepts the state and a real level and position are given, the state
 * suffocates only if the shape built by SurfaceNetTerrainCollision at that position is a full
 * block. A null shape means no suffocation. Other states, null arguments and the empty getter all
 * fall through to vanilla.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.sculpt.SurfaceNetTerrainCollision;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class SurfaceNetSuffocationMixin {
    @Inject(
            method = "isSuffocating(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void objanim$surfaceNetSuffocation(BlockGetter level, BlockPos pos,
            CallbackInfoReturnable<Boolean> cir) {
        BlockState self = (BlockState) (Object) this;
        if (!SurfaceNetTerrainCollision.shouldReplaceCollision(self)) {
            return;
        }
        if (level == null || pos == null) {
            return;
        }
        // The empty getter is left to vanilla as well.
        if (level instanceof EmptyBlockGetter) {
            return;
        }
        VoxelShape cap = SurfaceNetTerrainCollision.buildCollision(level, pos);
        // A partial shape such as a slope gives false, so an entity overlapping it is not treated
        // as suffocating.
        cir.setReturnValue(cap != null && Block.isShapeFullBlock(cap));
    }
}
