/*
 * Keeps the client from predicting vanilla block breaking on blocks that axe chopping or surface
 * sculpting handle. HEAD hooks on startDestroyBlock and continueDestroyBlock ask AxeChopHandler,
 * then ContinuousSurfaceSculptHandler's attack ownership, then a pickaxe or shovel terrain test.
 * If any answers yes, they clear the destroy state and return true, skipping vanilla. RETURN hooks
 * apply a broader test, covering chopped blocks and axe tree candidates, and wipe whatever
 * progress vanilla built up.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.sculpt.AxeChopHandler;
import com.draritix.objanim.client.sculpt.ContinuousSurfaceSculptHandler;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.sculpt.SurfaceExcavationTargets;
import com.draritix.objanim.common.tree.BlockNameHelper;
import com.draritix.objanim.network.AxeChopPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Не даёт клиенту предсказывать ванильное разрушение блоков, которые обрабатывают рубка топором
 * и скульптинг поверхности: сбрасывает прогресс разрушения и его отображение.
 */
@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {
    /**
     * Client destroy-state fields of MultiPlayerGameMode, reset together in
     * objanim$clearDestroyPrediction.
     */
    @Shadow private boolean isDestroying;
    @Shadow private float destroyProgress;
    @Shadow private int destroyDelay;

    @Inject(method = "continueDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void objanim$handleCustomContinueBeforePrediction(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        // tryHandleBeforeVanilla is called first, and the short-circuiting || means the later
        // checks are evaluated only when it returns false.
        if (AxeChopHandler.tryHandleBeforeVanilla(Minecraft.getInstance().level, pos, face)
                || ContinuousSurfaceSculptHandler.ownsCurrentAttack()
                || objanim$isProtectedSculptTerrain(pos)) {
            objanim$clearDestroyPrediction(pos);
            // Setting a return value on this cancellable callback cancels the vanilla body, and
            // true is returned to the caller.
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "startDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void objanim$handleCustomStartBeforePrediction(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        if (AxeChopHandler.tryHandleBeforeVanilla(Minecraft.getInstance().level, pos, face)
                || ContinuousSurfaceSculptHandler.ownsCurrentAttack()
                || objanim$isProtectedSculptTerrain(pos)) {
            objanim$clearDestroyPrediction(pos);
            cir.setReturnValue(true);
        }
    }

    /**
     * Reached only when the HEAD hook did not cancel, so vanilla has already updated its progress
     * fields.
     */
    @Inject(method = "continueDestroyBlock", at = @At("RETURN"))
    private void objanim$onContinueDestroyBlock(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        if (shouldBlockVanillaBreaking(pos)) {
            objanim$clearDestroyPrediction(pos);
        }
    }

    @Inject(method = "startDestroyBlock", at = @At("RETURN"))
    private void objanim$onStartDestroyBlock(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        if (shouldBlockVanillaBreaking(pos)) {
            objanim$clearDestroyPrediction(pos);
        }
    }

    private void objanim$clearDestroyPrediction(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        // stopDestroyBlock is called only while vanilla considers itself destroying; the three
        // fields are then forced to zero regardless.
        if (isDestroying) {
            ((MultiPlayerGameMode) (Object) this).stopDestroyBlock();
        }
        isDestroying = false;
        destroyProgress = 0f;
        destroyDelay = 0;
        if (mc.level != null && mc.player != null && pos != null) {
            // Progress −1 under the player's id removes this player's crack overlay at pos.
            mc.level.destroyBlockProgress(mc.player.getId(), pos, -1);
        }
    }

    private static boolean shouldBlockVanillaBreaking(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or player, nothing is blocked.
        if (mc.level == null || mc.player == null) return false;
        BlockState state = mc.level.getBlockState(pos);
        Block block = state.getBlock();
        // Sculpt carrier blocks and axe-chopped blocks are blocked regardless of the held item.
        if (SurfaceExcavationTargets.isSculptCarrierState(state)) return true;
        if (block == ModRegistries.AXE_CHOPPED_BLOCK.get()) return true;
        ItemStack held = mc.player.getMainHandItem();
        if (held.is(ItemTags.PICKAXES) && SurfaceExcavationTargets.canTarget(
                mc.level, pos, SurfaceExcavationTargets.ToolFamily.PICKAXE)) return true;
        if (held.is(ItemTags.SHOVELS) && SurfaceExcavationTargets.canTarget(
                mc.level, pos, SurfaceExcavationTargets.ToolFamily.SHOVEL)) return true;
        // && binds tighter than ||, so the axe case is true when the block is a vrrw tree part
        // that AxeChopHandler suppresses, or a tree candidate, or choppable.
        if (held.is(ItemTags.AXES) && (VrrwTreeCompat.isTreePart(state)
                && AxeChopHandler.shouldSuppressVanillaForVrrwTreePart(mc.level, pos)
                || BlockNameHelper.isTreeCandidate(state) || AxeChopPacket.isChoppable(state))) return true;
        return false;
    }

    /**
     * Narrower than shouldBlockVanillaBreaking: there are no axe or chopped-block checks, and the
     * tool branches return the canTarget result directly.
     */
    private static boolean objanim$isProtectedSculptTerrain(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || pos == null) {
            return false;
        }
        if (SurfaceExcavationTargets.isSculptCarrierState(mc.level.getBlockState(pos))) {
            return true;
        }

        ItemStack held = mc.player.getMainHandItem();
        // The pickaxe tag is tested first, so an item in both tags is checked only as a pickaxe.
        if (held.is(ItemTags.PICKAXES)) {
            return SurfaceExcavationTargets.canTarget(mc.level, pos, SurfaceExcavationTargets.ToolFamily.PICKAXE);
        }
        if (held.is(ItemTags.SHOVELS)) {
            return SurfaceExcavationTargets.canTarget(mc.level, pos, SurfaceExcavationTargets.ToolFamily.SHOVEL);
        }
        return false;
    }
}
