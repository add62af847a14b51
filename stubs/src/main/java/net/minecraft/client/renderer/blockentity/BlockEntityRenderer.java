// Stand-in for Minecraft's BlockEntityRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity> {
}
