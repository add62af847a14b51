// Stand-in for Minecraft's RenderLayer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer<T extends net.minecraft.world.entity.Entity, M extends net.minecraft.client.model.EntityModel<T>> {
}
