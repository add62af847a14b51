// Stand-in for Minecraft's AABB (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys;

public class AABB {
}
