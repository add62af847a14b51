// Stand-in for Minecraft's EntityRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
}
