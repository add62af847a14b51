// Stand-in for Minecraft's BlockTags (Minecraft is not served here): only what objanim calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> LEAVES = bind("leaves");
    public static final TagKey<Block> LOGS = bind("logs");
    public static final TagKey<Block> MINEABLE_WITH_AXE = bind("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = bind("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = bind("mineable/shovel");
    public static final TagKey<Block> PLANKS = bind("planks");
    public static final TagKey<Block> SNOW_LAYER_CANNOT_SURVIVE_ON = bind("snow_layer_cannot_survive_on");

    /** A tag of any namespace, as mods name their own. */
    public static TagKey<Block> create(ResourceLocation name) {
        return TagKey.create(Registries.BLOCK, name);
    }

    private static TagKey<Block> bind(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
