// Stand-in for Minecraft's SimpleParticleType (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.particles;

/** A particle kind that needs no options: it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
