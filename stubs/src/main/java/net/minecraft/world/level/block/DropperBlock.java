// Stand-in for Minecraft's DropperBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class DropperBlock extends DispenserBlock {
}
