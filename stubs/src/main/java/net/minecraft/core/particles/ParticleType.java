// Stand-in for Minecraft's ParticleType (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.particles;

/** A kind of particle; particles are never drawn here. */
public abstract class ParticleType<T extends ParticleOptions> {
}
