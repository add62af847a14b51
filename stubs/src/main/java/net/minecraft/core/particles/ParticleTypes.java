// Stand-in for Minecraft's ParticleTypes (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.particles;

public class ParticleTypes {
    /**
     * None of these is registered in a particle type registry, unlike Minecraft's.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>() {};
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType();
    public static final SimpleParticleType CLOUD = new SimpleParticleType();
    public static final SimpleParticleType CRIT = new SimpleParticleType();
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType();
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType();
    public static final SimpleParticleType END_ROD = new SimpleParticleType();
    public static final SimpleParticleType FLASH = new SimpleParticleType();
    public static final SimpleParticleType SMALL_GUST = new SimpleParticleType();
}
