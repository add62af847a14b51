// Stand-in for Minecraft's FenceGateBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
    public FenceGateBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
