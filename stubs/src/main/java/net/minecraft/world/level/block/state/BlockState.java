// Stand-in for Minecraft's BlockState (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state;

public class BlockState extends BlockBehaviour.BlockStateBase {
}
