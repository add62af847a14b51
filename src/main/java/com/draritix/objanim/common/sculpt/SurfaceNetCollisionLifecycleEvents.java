/*
 * Routes game-bus events into collision cache upkeep. After each level tick, the queued position
 * invalidations for that level are flushed, and on server levels the committed air-neighbor queue
 * is flushed too. Chunk load and chunk unload both invalidate the cache for that chunk's
 * coordinates. Level unload clears the per-level collision cache and, on server levels, the
 * air-neighbor queue and zero-carrier retirement state.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class SurfaceNetCollisionLifecycleEvents {
    private SurfaceNetCollisionLifecycleEvents() {}

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // `flush` returns at once when nothing is pending, so most ticks do no locking here.
        SurfaceNetCollisionInvalidation.flush(event.getLevel());
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            SurfaceCommittedAirNeighborQueue.flush(serverLevel);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Load and unload share one path, because either change can alter the collision around the
        // chunk.
        invalidateChunkHalo(event);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        invalidateChunkHalo(event);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // The event exposes a level accessor, and cleanup runs only when it is a `Level`.
        if (event.getLevel() instanceof Level level) {
            SurfaceNetCollisionCache.clearForLevel(level);
            if (level instanceof ServerLevel serverLevel) {
                SurfaceCommittedAirNeighborQueue.clear(serverLevel);
                SurfaceZeroCarrierRetirement.clear(serverLevel);
            }
        }
    }

    private static void invalidateChunkHalo(ChunkEvent event) {
        if (event.getLevel() instanceof Level level) {
            ChunkPos pos = event.getChunk().getPos();
            SurfaceNetCollisionCache.invalidateChunk(level, pos.x, pos.z);
        }
    }
}
