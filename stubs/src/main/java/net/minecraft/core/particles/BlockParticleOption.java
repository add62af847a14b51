// Stand-in for Minecraft's BlockParticleOption (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
