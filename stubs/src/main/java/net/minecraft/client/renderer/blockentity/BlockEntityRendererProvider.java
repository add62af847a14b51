// Stand-in for Minecraft's BlockEntityRendererProvider (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRendererProvider<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    public static class Context {
    }
}
