// Stand-in for Minecraft's PowderSnowBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class PowderSnowBlock extends Block {
}
