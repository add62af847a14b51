// Stand-in for Minecraft's Biome (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.biome;

public final class Biome {
    public enum Precipitation { NONE, RAIN, SNOW; }
}
