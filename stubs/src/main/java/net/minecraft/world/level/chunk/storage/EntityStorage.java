// Stand-in for Minecraft's EntityStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntityPersistentStorage;

/** Entity chunks in region storage: {Position: [x, z], Entities: [the saved entities]}. */
public class EntityStorage implements EntityPersistentStorage<Entity> {
    protected final SimpleRegionStorage simpleRegionStorage;

    public EntityStorage(SimpleRegionStorage simpleRegionStorage) { this.simpleRegionStorage = simpleRegionStorage; }

    public void flush(boolean synchronize) { this.simpleRegionStorage.synchronize(synchronize).join(); }

    @Override
    public void storeEntities(ChunkPos pos, List<Entity> entities) {
        CompoundTag chunk = new CompoundTag();
        chunk.putIntArray("Position", new int[] {pos.x, pos.z});
        ListTag saved = new ListTag();
        for (Entity entity : entities) {
            CompoundTag tag = new CompoundTag();
            if (entity.save(tag)) saved.add(tag);
        }
        chunk.put("Entities", saved);
        this.simpleRegionStorage.write(pos, chunk).join();
    }
}
