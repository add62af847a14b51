// Stand-in for Minecraft's BiomeColors (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    /** The plain water colour: no biome blending here. */
    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) { return 0x3F76E4; }
}
