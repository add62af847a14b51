/*
 * Lets mob path navigation accept a target as a stable destination when the block under it is
 * surface-net terrain. At the head of isStableDestination, and only when the configured collision
 * mode is neither DISABLED nor VANILLA_VOXEL_SHAPE, it reads the block below the target. It forces
 * true when the density field reports that block as surface solid or the block is a SculptedBlock
 * or ShovelSculptedBlock. In every other case it returns without a value and vanilla's own check
 * decides; the hook never forces false.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionMode;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PathNavigation.class)
public abstract class SurfaceNetNavigationMixin {
    /**
     * The navigation's level, shadowed from PathNavigation and used to read the block under the
     * target.
     */
    @Shadow @Final protected Level level;

    @Inject(method = "isStableDestination(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true)
    private void objanim$stableOnSurfaceNet(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        SurfaceNetCollisionMode mode = SmoothTerrainConfigManager.getSurfaceNetCollisionMode();
        // Returning without setting a value hands the decision back to vanilla.
        if (mode == SurfaceNetCollisionMode.DISABLED
                || mode == SurfaceNetCollisionMode.VANILLA_VOXEL_SHAPE) {
            return;
        }
        if (level == null) {
            return;
        }
        BlockState below = level.getBlockState(pos.below());
        if (below == null) {
            return;
        }
        // Any one of the three tests is enough: a target at y=64 whose block at y=63 is a
        // ShovelSculptedBlock is accepted even if vanilla would reject it.
        if (SurfaceNetDensityField.isSurfaceSolid(below)
                || below.getBlock() instanceof SculptedBlock
                || below.getBlock() instanceof ShovelSculptedBlock) {
            cir.setReturnValue(true);
        }
    }
}
