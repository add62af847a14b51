// Stand-in for Minecraft's BlockInWorld (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.pattern;

public class BlockInWorld {
}
