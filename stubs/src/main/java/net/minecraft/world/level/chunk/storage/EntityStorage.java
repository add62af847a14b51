// Stand-in for Minecraft's EntityStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;

public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final SimpleRegionStorage simpleRegionStorage = new SimpleRegionStorage();

    public void flush(boolean synchronize) { }
}
