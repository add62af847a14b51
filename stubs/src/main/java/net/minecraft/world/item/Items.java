// Stand-in for Minecraft's Items (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * The vanilla items objanim names. Every vanilla block that has an item in the game gets its block item here,
 * and each tier gets an axe and a sword, so that tools and harvests can be tried.
 */
public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item GRANITE = block(Blocks.GRANITE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item JUNGLE_LOG = block(Blocks.JUNGLE_LOG);
    public static final Item ACACIA_LOG = block(Blocks.ACACIA_LOG);
    public static final Item CHERRY_LOG = block(Blocks.CHERRY_LOG);
    public static final Item DARK_OAK_LOG = block(Blocks.DARK_OAK_LOG);
    public static final Item MANGROVE_LOG = block(Blocks.MANGROVE_LOG);
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)) {
        @Override
        public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return ability == ItemAbilities.SHIELD_BLOCK; }

        @Override
        public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) { return 72000; }
    });
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new ShovelItem(Tiers.WOOD, tool(Tiers.WOOD)));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new PickaxeItem(Tiers.WOOD, tool(Tiers.WOOD)));
    public static final Item STONE_SHOVEL = register("stone_shovel", new ShovelItem(Tiers.STONE, tool(Tiers.STONE)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new PickaxeItem(Tiers.STONE, tool(Tiers.STONE)));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", new ShovelItem(Tiers.GOLD, tool(Tiers.GOLD)));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new PickaxeItem(Tiers.GOLD, tool(Tiers.GOLD)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(Tiers.IRON, tool(Tiers.IRON)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, tool(Tiers.IRON)));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new ShovelItem(Tiers.DIAMOND, tool(Tiers.DIAMOND)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND, tool(Tiers.DIAMOND)));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new ShovelItem(Tiers.NETHERITE, tool(Tiers.NETHERITE)));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE, tool(Tiers.NETHERITE)));

    static {
        for (Block block : List.of(Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM, Blocks.FARMLAND, Blocks.MOSS_BLOCK,
                Blocks.BEDROCK, Blocks.IRON_DOOR, Blocks.IRON_TRAPDOOR, Blocks.SNOW, Blocks.SNOW_BLOCK, Blocks.SLIME_BLOCK,
                Blocks.HONEY_BLOCK, Blocks.WHITE_CONCRETE, Blocks.COMMAND_BLOCK, Blocks.CHAIN_COMMAND_BLOCK,
                Blocks.REPEATING_COMMAND_BLOCK, Blocks.STRUCTURE_BLOCK, Blocks.JIGSAW, Blocks.BARRIER, Blocks.LIGHT)) {
            // Each is a plain BlockItem here, while Minecraft uses GameMasterBlockItem for the
            // command, structure and jigsaw blocks and DoubleHighBlockItem for the iron door.
            block(block);
        }
        List<Item> axes = new ArrayList<>();
        List<Item> swords = new ArrayList<>();
        String[] names = {"wooden", "stone", "golden", "iron", "diamond", "netherite"};
        Tiers[] tiers = {Tiers.WOOD, Tiers.STONE, Tiers.GOLD, Tiers.IRON, Tiers.DIAMOND, Tiers.NETHERITE};
        for (int i = 0; i < tiers.length; i++) {
            axes.add(register(names[i] + "_axe", new AxeItem(tiers[i], tool(tiers[i]))));
            // Swords are plain TieredItem here, not SwordItem as in Minecraft.
            swords.add(register(names[i] + "_sword", new TieredItem(tiers[i], tool(tiers[i]))));
        }
        Map<TagKey<Item>, List<Holder<Item>>> tags = new LinkedHashMap<>();
        tags.put(ItemTags.AXES, holders(axes));
        tags.put(ItemTags.SWORDS, holders(swords));
        tags.put(ItemTags.PICKAXES, holders(List.of(WOODEN_PICKAXE, STONE_PICKAXE, GOLDEN_PICKAXE, IRON_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE)));
        tags.put(ItemTags.SHOVELS, holders(List.of(WOODEN_SHOVEL, STONE_SHOVEL, GOLDEN_SHOVEL, IRON_SHOVEL, DIAMOND_SHOVEL, NETHERITE_SHOVEL)));
        // Tags are bound in code here; Minecraft loads them from data packs.
        BuiltInRegistries.ITEM.bindTags(tags);
    }

    /**
     * Only the tier's durability is set; Minecraft's tools also get attack damage and attack speed
     * attributes in their properties.
     */
    private static Item.Properties tool(Tier tier) { return new Item.Properties().durability(tier.getUses()); }

    private static List<Holder<Item>> holders(List<Item> items) {
        List<Holder<Item>> holders = new ArrayList<>();
        for (Item item : items) holders.add(BuiltInRegistries.ITEM.wrapAsHolder(item));
        return holders;
    }

    private static Item block(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }

    private static <T extends Item> T register(String path, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path), item);
    }
}
