/*
 * Turns server-side block breaks into queued fractal debris work for FractalDebrisBatchSpawner.
 * Before enqueueing, it filters out axe probes, cancelled breaks, client levels, disabled debris
 * settings and blocks without an enabled per-block config. Two static helpers let other code
 * enqueue debris directly: one takes a config from the caller, and the other looks the config up
 * and falls back to a default.
 */
package com.draritix.objanim.common.explosion;

import com.draritix.objanim.common.sculpt.BlockBreakInterceptor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Enqueues fractal debris for blocks broken on the server.
 *
 * <p>
 * The handler runs at the lowest priority so that other handlers can cancel
 * the break first; it only observes the break and never removes the block
 * itself.</p>
 */
@EventBusSubscriber(modid = "objanim")
public final class BlockBreakDebrisHandler {

    private BlockBreakDebrisHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Axe permission probes are not real breaks and never enqueue debris.
        if (BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(event)) {
            return;
        }

        // Because this handler runs at LOWEST priority, cancellations by earlier handlers are
        // already visible here.
        if (event.isCanceled()) {
            return;
        }

        // The event exposes a general level accessor, but enqueueing needs a ServerLevel, so
        // anything else is ignored.
        if (!(event.getLevel() instanceof Level level)
                || level.isClientSide()
                || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        FractalDebrisConfigManager configManager = FractalDebrisConfigManager.getInstance();
        // A non-positive total fragment cap disables debris even when break debris is turned on.
        if (!configManager.isEnabledOnBreak()
                || configManager.getMaxTotalFragments() <= 0) {
            return;
        }

        BlockState state = event.getState();
        FractalDebrisConfigManager.BlockDebrisConfig config =
                configManager.getBlockConfig(state);
        // Blocks with no config, or with a disabled one, leave no debris on a real break.
        if (config == null || !config.enabled) {
            return;
        }

        FractalDebrisBatchSpawner.enqueueBreak(
                serverLevel,
                event.getPos(),
                state,
                config);
    }

    /**
     * Skips every config and enabled check, so the caller decides whether debris is wanted.
     */
    public static void spawnDebrisForBlock(ServerLevel level,
                                           BlockPos pos,
                                           BlockState state,
                                           FractalDebrisConfigManager.BlockDebrisConfig config) {
        FractalDebrisBatchSpawner.enqueueBreak(level, pos, state, config);
    }

    /**
     * Checks the global switches, but a disabled per-block config still produces debris here.
     */
    public static void spawnDebris(ServerLevel level, BlockPos pos, BlockState state) {
        FractalDebrisConfigManager configManager = FractalDebrisConfigManager.getInstance();
        if (!configManager.isEnabledOnBreak()
                || configManager.getMaxTotalFragments() <= 0) {
            return;
        }

        FractalDebrisConfigManager.BlockDebrisConfig config =
                configManager.getBlockConfig(state);
        // Unlike the event path, a missing per-block config falls back to a freshly constructed
        // default config.
        if (config == null) {
            config = new FractalDebrisConfigManager.BlockDebrisConfig();
        }
        FractalDebrisBatchSpawner.enqueueBreak(level, pos, state, config);
    }
}
