// Stand-in for Minecraft's ChestBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public abstract class ChestBlock extends BaseEntityBlock {
    protected ChestBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
