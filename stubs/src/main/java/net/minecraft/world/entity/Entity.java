// Stand-in for Minecraft's Entity (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION; }
    public net.minecraft.world.phys.Vec3 position() { return net.minecraft.world.phys.Vec3.ZERO; }
}
