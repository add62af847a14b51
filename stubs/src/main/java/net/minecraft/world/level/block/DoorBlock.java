// Stand-in for Minecraft's DoorBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
}
