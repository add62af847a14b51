// Stand-in for Minecraft's BlockEntityType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
    public static class Builder<T extends BlockEntity> {
    }
    public interface BlockEntitySupplier<T extends BlockEntity> { T create(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state); }
}
