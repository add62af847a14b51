// Stand-in for Minecraft's VoxelShape (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
