// Stand-in for Minecraft's BitSetDiscreteVoxelShape (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

public class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
}
