// Stand-in for Minecraft's DispenserBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class DispenserBlock extends BaseEntityBlock {
}
