// Stand-in for Minecraft's BarrelBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class BarrelBlock extends BaseEntityBlock {
}
