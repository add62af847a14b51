// Stand-in for Minecraft's DispenserBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public abstract class DispenserBlock extends BaseEntityBlock {
    protected DispenserBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
