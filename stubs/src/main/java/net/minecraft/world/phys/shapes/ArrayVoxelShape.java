// Stand-in for Minecraft's ArrayVoxelShape (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

public class ArrayVoxelShape extends VoxelShape {
}
