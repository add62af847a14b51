// Stand-in for Minecraft's EntityModel (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> {
}
