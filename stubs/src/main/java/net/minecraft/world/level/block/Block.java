// Stand-in for Minecraft's Block (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements net.minecraft.world.level.ItemLike {
}
