/*
 * Exposes ChunkMap's save(ChunkAccess) through this interface, so a cast ChunkMap can save one
 * chunk and report save's result.
 */
package com.draritix.objanim.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Direct single-chunk save bridge.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapSaveInvoker {

    @Invoker("save")
    boolean objanim$saveLoadedChunk(ChunkAccess chunk);
}
