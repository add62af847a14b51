// Stand-in for Minecraft's RenderLayerParent (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<T extends net.minecraft.world.entity.Entity, M extends net.minecraft.client.model.EntityModel<T>> {
    M getModel();
}
