// Stand-in for Minecraft's FluidState (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.material;

public class FluidState {
}
