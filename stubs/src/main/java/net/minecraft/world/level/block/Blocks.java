// Stand-in for Minecraft's Blocks (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** The vanilla blocks objanim names, registered under their ids, with the tags it asks about. */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().noLootTable().replaceable()));
    public static final Block STONE = register("stone", new Block(rock(1.5F)));
    public static final Block GRANITE = register("granite", new Block(rock(1.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(rock(2.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(soil(0.6F).mapColor(MapColor.GRASS).randomTicks()));
    public static final Block DIRT = register("dirt", new Block(soil(0.5F)));
    public static final Block PODZOL = register("podzol", new Block(soil(0.5F)));
    public static final Block MYCELIUM = register("mycelium", new Block(soil(0.6F).randomTicks()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(soil(0.6F).randomTicks()));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(soil(0.1F).mapColor(MapColor.GRASS)));
    public static final Block BEDROCK = register("bedrock", new Block(rock(-1.0F).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block WATER = register("water", liquid(Fluids.WATER, 0));
    public static final Block LAVA = register("lava", liquid(Fluids.LAVA, 15));
    /**
     * Logs are plain Blocks here, with no axis property, unlike the game's RotatedPillarBlock.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(wood()));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(wood()));
    public static final Block BIRCH_LOG = register("birch_log", new Block(wood()));
    public static final Block JUNGLE_LOG = register("jungle_log", new Block(wood()));
    public static final Block ACACIA_LOG = register("acacia_log", new Block(wood()));
    public static final Block CHERRY_LOG = register("cherry_log", new Block(wood()));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new Block(wood()));
    public static final Block MANGROVE_LOG = register("mangrove_log", new Block(wood()));
    /**
     * Plain Blocks: this fire neither spreads nor burns out nor ages, unlike the game's fire
     * blocks.
     */
    public static final Block FIRE = register("fire", new Block(flame(15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(flame(10)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(rock(5.0F).noOcclusion()));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(rock(5.0F).noOcclusion()));
    public static final Block SNOW = register("snow", new SnowLayerBlock(snow(0.1F)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(snow(0.2F)));
    public static final Block POWDER_SNOW = register("powder_snow", new PowderSnowBlock(snow(0.25F).dynamicShape()));
    /**
     * Slime only changes friction here; the game's slime block also bounces and slows entities
     * walking on it.
     */
    public static final Block SLIME_BLOCK = register("slime_block", new Block(Properties.of().friction(0.8F).noOcclusion()));
    public static final Block HONEY_BLOCK = register("honey_block", new Block(Properties.of().speedFactor(0.4F).noOcclusion()));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(rock(1.8F).mapColor(MapColor.SNOW)));
    /**
     * These have no block entity, unlike the game's command, structure and jigsaw blocks.
     */
    public static final Block COMMAND_BLOCK = register("command_block", new GameMaster(unbreakable()));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new GameMaster(unbreakable()));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new GameMaster(unbreakable()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new GameMaster(unbreakable()));
    public static final Block JIGSAW = register("jigsaw", new GameMaster(unbreakable()));
    public static final Block BARRIER = register("barrier", new Block(unbreakable().noOcclusion()));
    /**
     * Always light level 15 here; the game's light block takes its level from a property.
     */
    public static final Block LIGHT = register("light", new Block(unbreakable().noCollission().replaceable().lightLevel(state -> 15)));

    static {
        // Each tag holds only blocks defined here; the game's tags hold more, for instance wood
        // and stems among logs.
        Map<TagKey<Block>, List<Holder<Block>>> tags = new LinkedHashMap<>();
        List<Block> logs = List.of(OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, CHERRY_LOG, DARK_OAK_LOG, MANGROVE_LOG);
        tags.put(BlockTags.LOGS, holders(logs));
        tags.put(BlockTags.MINEABLE_WITH_AXE, holders(logs));
        tags.put(BlockTags.MINEABLE_WITH_PICKAXE, holders(List.of(STONE, GRANITE, COBBLESTONE, WHITE_CONCRETE, IRON_DOOR, IRON_TRAPDOOR)));
        tags.put(BlockTags.MINEABLE_WITH_SHOVEL, holders(List.of(GRASS_BLOCK, DIRT, PODZOL, MYCELIUM, FARMLAND, SNOW, SNOW_BLOCK, POWDER_SNOW)));
        tags.put(BlockTags.SNOW_LAYER_CANNOT_SURVIVE_ON, holders(List.of(BARRIER)));
        BuiltInRegistries.BLOCK.bindTags(tags);
    }

    private static Properties rock(float strength) {
        return Properties.of().strength(strength, 6.0F).mapColor(MapColor.STONE);
    }

    private static Properties soil(float strength) {
        return Properties.of().strength(strength).sound(SoundType.GRAVEL).mapColor(MapColor.DIRT);
    }

    private static Properties wood() {
        return Properties.of().strength(2.0F).sound(SoundType.WOOD).mapColor(MapColor.WOOD);
    }

    private static Properties snow(float strength) {
        return Properties.of().strength(strength).sound(SoundType.SNOW).mapColor(MapColor.SNOW);
    }

    private static Properties flame(int light) {
        return Properties.of().replaceable().noCollission().instabreak().noLootTable().lightLevel(state -> light);
    }

    private static Properties unbreakable() {
        return Properties.of().strength(-1.0F, 3600000.0F).noLootTable();
    }

    private static Block liquid(FlowingFluid fluid, int light) {
        Properties properties = Properties.of().replaceable().noCollission().strength(100.0F).noLootTable().liquid()
                .mapColor(fluid == Fluids.WATER ? MapColor.WATER : MapColor.NONE).lightLevel(state -> light);
        // A plain Block rather than a liquid block, so there is no level property and no flow, and
        // the fluid state is always a still source.
        return new Block(properties) {
            @Override
            protected FluidState getFluidState(BlockState state) { return fluid.getSource(false); }
        };
    }

    private static List<Holder<Block>> holders(List<Block> blocks) {
        List<Holder<Block>> holders = new ArrayList<>();
        for (Block block : blocks) holders.add(BuiltInRegistries.BLOCK.wrapAsHolder(block));
        return holders;
    }

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(path), block);
    }

    /** The operator-only blocks (command, structure and jigsaw blocks). */
    private static final class GameMaster extends Block implements GameMasterBlock {
        GameMaster(Properties properties) { super(properties); }
    }
}
