// Stand-in for Minecraft's BarrelBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public abstract class BarrelBlock extends BaseEntityBlock {
    protected BarrelBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
