// Stand-in for Minecraft's BlockEntityTicker (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.entity;

public interface BlockEntityTicker<T extends BlockEntity> {
}
