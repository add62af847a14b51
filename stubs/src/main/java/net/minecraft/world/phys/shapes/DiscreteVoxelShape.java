// Stand-in for Minecraft's DiscreteVoxelShape (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

public abstract class DiscreteVoxelShape {
}
