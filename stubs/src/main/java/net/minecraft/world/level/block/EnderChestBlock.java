// Stand-in for Minecraft's EnderChestBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class EnderChestBlock extends BaseEntityBlock {
}
