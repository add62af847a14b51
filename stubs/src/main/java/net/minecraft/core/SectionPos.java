// Stand-in for Minecraft's SectionPos (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
}
