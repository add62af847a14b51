// Stand-in for Minecraft's EnderChestBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public abstract class EnderChestBlock extends BaseEntityBlock {
    protected EnderChestBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
