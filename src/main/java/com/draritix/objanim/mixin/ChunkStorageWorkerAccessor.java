/*
 * Reads the IOWorker held in ChunkStorage's worker field, reached by casting a ChunkStorage to
 * this interface.
 */
package com.draritix.objanim.mixin;

import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the IOWorker behind a ChunkStorage.
 */
@Mixin(ChunkStorage.class)
public interface ChunkStorageWorkerAccessor {

    @Accessor("worker")
    IOWorker objanim$getWorker();
}
