// Stand-in for Minecraft's EntityRendererProvider (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    public static class Context {
    }
}
