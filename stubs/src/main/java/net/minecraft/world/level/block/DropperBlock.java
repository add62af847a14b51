// Stand-in for Minecraft's DropperBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public abstract class DropperBlock extends DispenserBlock {
    protected DropperBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
