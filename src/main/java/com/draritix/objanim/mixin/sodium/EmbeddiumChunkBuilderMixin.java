/*
 * Hooks Embeddium's chunk meshing task so that blocks handled by the smooth-terrain code are not
 * drawn as their ordinary block models. Every getRenderShape call inside execute is sent through
 * objanim$hideSmoothedBlocks. That method returns INVISIBLE for blocks the surface-nets helper
 * hides, or for sculpted blocks when smooth terrain is on outside surface-nets mode, and otherwise
 * returns the block's own shape. When execute returns, the Sodium shading compatibility state is
 * cleared. Static counters and a timestamp shared by every task feed a throttled log line.
 */
package com.draritix.objanim.mixin.sodium;

import com.draritix.objanim.client.sculpt.SmoothTerrainHelper;
import com.draritix.objanim.client.sculpt.SmoothTerrainManager;
import com.draritix.objanim.client.sculpt.SodiumShadingCompat;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Embeddium's chunk builder mixin — targets Embeddium's own class name.
 * Hides original blocks for surface nets blocks.
 * Package: org.embeddedt.embeddium.impl.render.chunk.compile.tasks
 */
@Pseudo // won't fail if Embeddium class is missing
@Mixin(targets = "org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderMeshingTask")
public class EmbeddiumChunkBuilderMixin {
    /**
     * Running totals over all meshing tasks; they are atomic so that increments from concurrent
     * calls are not lost.
     */
    private static final AtomicInteger EMBEDDIUM_HIDDEN = new AtomicInteger(0);
    private static final AtomicInteger EMBEDDIUM_RENDERED = new AtomicInteger(0);
    /**
     * Time in milliseconds of the last log line. The hidden branch logs only when more than 5000
     * ms have passed since then.
     */
    private static long embeddiumLastLog = 0;
    private static boolean embeddiumMixinActive = false;
    private static final Logger LOGGER = Logger.getLogger("EmbeddiumChunkBuilderMixin");

    /**
     * require = 0 lets the mixin apply without error when no matching call is found in execute.
     */
    @Redirect(method = "execute",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/level/block/state/BlockState;getRenderShape()Lnet/minecraft/world/level/block/RenderShape;"),
              require = 0)
    private RenderShape objanim$hideSmoothedBlocks(BlockState state) {
        embeddiumMixinActive = true;

        // In surface-nets mode the helper decides for each block. Blocks it keeps are counted as
        // rendered and fall through to their real shape.
        if (SmoothTerrainManager.isSurfaceNetsMode()) {
            if (SmoothTerrainHelper.shouldHideOriginalBlock(state)) {
                EMBEDDIUM_HIDDEN.incrementAndGet();
                long now = System.currentTimeMillis();
                // For example, with the last log at 10000 ms, a hide at 14000 ms writes nothing,
                // while one at 15001 ms logs and resets the timer.
                if (now - embeddiumLastLog > 5000) {
                    embeddiumLastLog = now;
                    LOGGER.info("[EmbeddiumChunkBuilderMixin] ACTIVE! Hidden=" +
                        EMBEDDIUM_HIDDEN.get() + " Rendered=" + EMBEDDIUM_RENDERED.get());
                }
                return RenderShape.INVISIBLE;
            } else {
                EMBEDDIUM_RENDERED.incrementAndGet();
            }
        } else if (SmoothTerrainManager.enabled &&
                   (state.getBlock() instanceof SculptedBlock || state.getBlock() instanceof ShovelSculptedBlock)) {
            // Outside surface-nets mode, with smooth terrain enabled, every axe- or
            // shovel-sculpted block is hidden without asking the helper.
            return RenderShape.INVISIBLE;
        }

        // Default path: the same value the unredirected call would have produced.
        return state.getRenderShape();
    }

    /**
     * Runs when execute returns normally, so each meshing task ends with the shading compatibility
     * state cleared.
     */
    @Inject(method = "execute", at = @At("RETURN"), require = 0, remap = false)
    private void objanim$clearSodiumShadingState(CallbackInfoReturnable<?> cir) {
        SodiumShadingCompat.clear();
    }
}
