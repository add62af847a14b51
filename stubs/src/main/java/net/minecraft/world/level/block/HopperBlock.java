// Stand-in for Minecraft's HopperBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public abstract class HopperBlock extends BaseEntityBlock {
    protected HopperBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
