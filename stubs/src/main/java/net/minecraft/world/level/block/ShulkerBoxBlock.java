// Stand-in for Minecraft's ShulkerBoxBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends BaseEntityBlock {
}
