// Stand-in for Minecraft's TrapDoorBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
