// Stand-in for Minecraft's ParticleOptions (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
