// Stand-in for Minecraft's Biome (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    public enum Precipitation { NONE, RAIN, SNOW; }

    private Precipitation precipitation;

    public Biome(Precipitation precipitation) { this.precipitation = precipitation; }

    public Precipitation getPrecipitationAt(BlockPos pos) { return this.precipitation; }
    public void setPrecipitation(Precipitation precipitation) { this.precipitation = precipitation; }
}
