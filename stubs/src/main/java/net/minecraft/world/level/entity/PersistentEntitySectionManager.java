// Stand-in for Minecraft's PersistentEntitySectionManager (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T extends EntityAccess> {

    private EntityPersistentStorage<T> permanentStorage;
    private final it.unimi.dsi.fastutil.longs.Long2ObjectMap<Object> chunkLoadStatuses = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();

    private boolean storeChunkSections(long chunkPos, java.util.function.Consumer<T> output) { return false; }
}
