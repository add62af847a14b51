// Stand-in for Minecraft's EntityType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    public static class Builder<T extends Entity> {
    }
}
