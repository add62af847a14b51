// Stand-in for Minecraft's EntityDataSerializer (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}
