// Stand-in for Minecraft's ChestBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class ChestBlock extends BaseEntityBlock {
}
