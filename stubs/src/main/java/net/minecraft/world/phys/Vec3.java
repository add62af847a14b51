// Stand-in for Minecraft's Vec3 (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys;

public class Vec3 {
}
