// Stand-in for Minecraft's PersistentEntitySectionManager (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.entity;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongFunction;

import net.minecraft.world.level.ChunkPos;

/** Every chunk's entities are loaded; storing a chunk hands its saved entities to the permanent storage. */
public class PersistentEntitySectionManager<T extends EntityAccess> {

    protected final EntityPersistentStorage<T> permanentStorage;
    protected final it.unimi.dsi.fastutil.longs.Long2ObjectMap<Object> chunkLoadStatuses = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    private final LongFunction<List<T>> entitiesInChunk;

    public PersistentEntitySectionManager(LongFunction<List<T>> entitiesInChunk, EntityPersistentStorage<T> permanentStorage) {
        this.entitiesInChunk = entitiesInChunk;
        this.permanentStorage = permanentStorage;
    }

    protected boolean storeChunkSections(long chunkPos, Consumer<T> output) {
        List<T> entities = this.entitiesInChunk.apply(chunkPos);
        this.permanentStorage.storeEntities(new ChunkPos(chunkPos), entities);
        entities.forEach(output);
        return true;
    }
}
