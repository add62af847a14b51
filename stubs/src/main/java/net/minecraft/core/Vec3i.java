// Stand-in for Minecraft's Vec3i (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public class Vec3i {
}
