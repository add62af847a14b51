/*
 * Runs after other Detonate handlers and, when the server-side config allows explosion debris,
 * hands the explosion's affected block list, center and radius to FractalDebrisBatchSpawner. The
 * static helpers enqueue debris for a single block. testExplodeBlock uses them to simulate a
 * radius-3 blast on one block and then removes that block.
 */
package com.draritix.objanim.common.explosion;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Enqueues fractal debris for the blocks an <em>explosion</em> destroys.
 */
@EventBusSubscriber(modid = "objanim")
public final class ExplosionEventHandler {

    /**
     * Explosions with a radius below 1.0 produce no debris.
     */
    private static final float MIN_EXPLOSION_POWER = 1.0F;

    private ExplosionEventHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();

        // Debris is only enqueued on the server, which owns the batches.
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        FractalDebrisConfigManager config = FractalDebrisConfigManager.getInstance();
        if (!config.isEnabledOnExplosion()
                || config.getMaxTotalFragments() <= 0) {
            return;
        }

        Explosion explosion = event.getExplosion();
        // The explosion radius is what is passed on as power; NaN and infinite values are rejected
        // below.
        float power = explosion.radius();
        if (!Float.isFinite(power) || power < MIN_EXPLOSION_POWER) {
            return;
        }

        List<BlockPos> affectedBlocks = event.getAffectedBlocks();
        // Nothing is enqueued when the explosion affects no blocks.
        if (affectedBlocks.isEmpty()) {
            return;
        }

        FractalDebrisBatchSpawner.enqueueExplosion(
                serverLevel,
                explosion.center(),
                power,
                affectedBlocks);
    }

    /**
     * Bypasses every config check and sends a single block to the per-block explosion enqueue.
     */
    public static void spawnFractalDebris(ServerLevel level, BlockPos pos,
            BlockState state, Vec3 explosionCenter, float power) {
        FractalDebrisBatchSpawner.enqueueExplosion(
                level,
                pos,
                state,
                explosionCenter,
                power);
    }

    /**
     * Air is ignored; debris is enqueued while the state is still readable, before the block is
     * replaced.
     */
    public static void testExplodeBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return;
        }

        Vec3 center = Vec3.atCenterOf(pos);
        spawnFractalDebris(level, pos, state, center, 3.0F);
        // UPDATE_ALL notifies neighbours and clients of the removal.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
