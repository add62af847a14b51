// Stand-in for Minecraft's ParticleTypes (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
