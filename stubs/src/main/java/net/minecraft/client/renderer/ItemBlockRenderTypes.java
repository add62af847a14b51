// Stand-in for Minecraft's ItemBlockRenderTypes (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> BLOCK_TYPES = new HashMap<>();

    public static void setRenderLayer(Block block, RenderType type) { BLOCK_TYPES.put(block, type); }
}
