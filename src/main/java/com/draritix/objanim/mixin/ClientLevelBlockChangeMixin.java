package com.draritix.objanim.mixin;

import com.draritix.objanim.client.render.HoneyBlockRenderer;
import com.draritix.objanim.client.render.SlimeBlockRenderer;
import com.draritix.objanim.client.sculpt.SmoothTerrainHelper;
import com.draritix.objanim.client.sculpt.SmoothTerrainManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into ClientLevel to detect real block changes.
 * Triggers smooth terrain remeshing when blocks are placed/destroyed.
 *
 * <p>Both setServerVerifiedBlockState and setBlock are hooked at HEAD to
 * capture the old state and at RETURN to report the change.
 */
@Mixin(ClientLevel.class)
public class ClientLevelBlockChangeMixin {

    /** Per-thread stash of the old state for the setServerVerifiedBlockState path. */
    @Unique
    private final ThreadLocal<BlockState> objanim$oldStateBeforeServerVerify = new ThreadLocal<>();

    /**
     * Kept separate from the server-verify stash so the two hook pairs never read or clear each
     * other's old state.
     */
    @Unique
    private final ThreadLocal<BlockState> objanim$oldStateBeforeSetBlock = new ThreadLocal<>();

    /**
     * Capture old block state before server-verified block state update runs.
     */
    @Inject(method = "setServerVerifiedBlockState", at = @At("HEAD"))
    private void objanim$captureOldState(BlockPos pos, BlockState state, int flags, CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        // The old state must be read here, because at RETURN only the new state is visible.
        objanim$oldStateBeforeServerVerify.set(level.getBlockState(pos));
    }

    /**
     * After the server-verified block state update completes, fire the listener
     * if the block state actually changed.
     */
    @Inject(method = "setServerVerifiedBlockState", at = @At("RETURN"))
    private void objanim$onBlockChange(BlockPos pos, BlockState state, int flags, CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        BlockState oldState = objanim$oldStateBeforeServerVerify.get();
        // Cleared right after reading so a later call on this thread cannot pick up a stale value.
        objanim$oldStateBeforeServerVerify.remove();
        // A pending local prediction defers the server state, so nothing is reported until it is applied.
        if (level.getBlockState(pos) != state) return;
        // Fallback when no HEAD value exists. If the current state equals the new one, notify
        // returns early.
        if (oldState == null) oldState = level.getBlockState(pos);
        objanim$notifyBlockChange(level, pos, oldState, state);
    }

    /**
     * Capture old block state before any locally initiated block change.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"))
    private void objanim$captureOldStateBeforeSetBlock(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        ClientLevel level = (ClientLevel) (Object) this;
        objanim$oldStateBeforeSetBlock.set(level.getBlockState(pos));
    }

    /**
     * Notify listeners when a local setBlock succeeded; failed calls are ignored.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("RETURN"))
    private void objanim$onSetBlock(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        BlockState oldState = objanim$oldStateBeforeSetBlock.get();
        // Cleared before the success check, so a failed setBlock also leaves no stale value.
        objanim$oldStateBeforeSetBlock.remove();
        // A false return means the block was not changed, so nothing is reported.
        if (!cir.getReturnValueZ()) {
            return;
        }
        ClientLevel level = (ClientLevel) (Object) this;
        if (oldState == null) oldState = level.getBlockState(pos);
        objanim$notifyBlockChange(level, pos, oldState, state);
    }

    /**
     * Shared by both paths. It notifies the slime and honey renderers, then updates smooth terrain
     * for the current client level.
     */
    @Unique
    private static void objanim$notifyBlockChange(
            ClientLevel level,
            BlockPos pos,
            BlockState oldState,
            BlockState state
    ) {
        // Reference comparison: the same BlockState instance means nothing changed.
        if (oldState == state) return;

        // Slime and honey renderer notifications
        SlimeBlockRenderer.notifyBlockChange(level, pos, oldState, state);
        HoneyBlockRenderer.notifyBlockChange(level, pos, oldState, state);

        // A change involving a smoothable block remeshes it. Otherwise only a change in canOcclude
        // refreshes the surrounding material halo.
        if (level == Minecraft.getInstance().level && SmoothTerrainManager.isSurfaceNetsMode()) {
            if (SmoothTerrainHelper.shouldHideOriginalBlock(state)
                    || SmoothTerrainHelper.shouldHideOriginalBlock(oldState)) {
                SmoothTerrainManager.get().onBlockChanged(level, pos, oldState, state);
            } else if (oldState.canOcclude() != state.canOcclude()) {
                SmoothTerrainManager.get().onMaterialHaloChanged(level, pos);
            }
        }
    }
}
