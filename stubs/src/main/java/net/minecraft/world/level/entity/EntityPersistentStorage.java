// Stand-in for Minecraft's EntityPersistentStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.entity;

public interface EntityPersistentStorage<T> {
    void flush(boolean synchronize);
}
