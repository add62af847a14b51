// Stand-in for Minecraft's EntityRendererProvider (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T> create(Context context);

    public static class Context {
    }
}
