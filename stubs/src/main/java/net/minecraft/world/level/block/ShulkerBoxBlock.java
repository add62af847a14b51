// Stand-in for Minecraft's ShulkerBoxBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public abstract class ShulkerBoxBlock extends BaseEntityBlock {
    protected ShulkerBoxBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
