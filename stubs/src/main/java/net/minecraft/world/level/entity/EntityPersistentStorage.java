// Stand-in for Minecraft's EntityPersistentStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.entity;

public interface EntityPersistentStorage<T> {
    void flush(boolean synchronize);

    /** Stores the entities of one chunk, replacing what was stored for it. */
    void storeEntities(net.minecraft.world.level.ChunkPos pos, java.util.List<T> entities);
}
