/*
 * Declares every block, item, entity type, block entity type and recipe serializer of the mod
 * under the objanim namespace, using five deferred registers. Class initialisation runs the field
 * initialisers in source order and then the static block, which fills the per-variant item maps
 * and adds the later entries. Each registration stores a supplier, and the supplier only builds
 * its object when the game fires the event for that registry. register(modBus) must attach the
 * registers before those events fire. A holder's get() can only be used after its registry has
 * been filled, which is why block items and block entity types read their block inside their
 * suppliers.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.block.AnimatedObjBlock;
import com.draritix.objanim.common.block.AnimatedObjBlockEntity;
import com.draritix.objanim.common.block.CutStumpBlock;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.combat.GrappleItem;
import com.draritix.objanim.common.combat.PiercingBoltEntity;
import com.draritix.objanim.common.combat.PiercingBoltItem;
import com.draritix.objanim.common.combat.SpearItem;
import com.draritix.objanim.common.explosion.DustParticleEntity;
import com.draritix.objanim.common.explosion.FractalDebrisEntity;
import com.draritix.objanim.common.fluid.RealisticWaterBlock;
import com.draritix.objanim.common.fluid.RealisticWaterBlockEntity;
import com.draritix.objanim.common.placement.PlacedModelEntity;
import com.draritix.objanim.common.recipe.SurfaceMaterialBlockRecipe;
import com.draritix.objanim.common.recipe.SurfaceMaterialBundleItem;
import com.draritix.objanim.common.recipe.SurfaceMaterialBundleRecipe;
import com.draritix.objanim.common.sculpt.AxeChoppedBlock;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.sculpt.SculptDebrisEntity;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.SculptedBlockEntity;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;
import com.draritix.objanim.common.sculpt.SnowSculptedBlock;
import com.draritix.objanim.common.sculpt.SurfaceMaterialFragmentItem;
import com.draritix.objanim.common.shockwave.ShockwaveChargeEntity;
import com.draritix.objanim.common.shockwave.ShockwaveChargeItem;
import com.draritix.objanim.common.slime.KickedSlimeEntity;
import com.draritix.objanim.common.snow.SnowSplashEntity;
import com.draritix.objanim.common.snow.SurfaceSnowballEntity;
import com.draritix.objanim.common.tablecloth.FallingTableclothEntity;
import com.draritix.objanim.common.tablecloth.TableclothBlock;
import com.draritix.objanim.common.tablecloth.TableclothBlockEntity;
import com.draritix.objanim.common.tablecloth.TableclothItem;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.common.tree.HarvestItem;
import com.draritix.objanim.common.tree.TreeWood;
import com.draritix.objanim.common.water.WaterBlobEntity;
import com.draritix.objanim.common.water.WaterBlobSourceBlock;
import com.draritix.objanim.common.water.WaterSource2Block;
import com.draritix.objanim.common.water.WaterSource2BlockEntity;
import com.draritix.objanim.workbench.item.ModelEditorItem;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All of the mod's registry objects.
 */
public final class ModRegistries {
    /**
     * Only static state lives here, so no instances are created.
     */
    private ModRegistries() {}

    /**
     * Each register collects name-and-supplier pairs and builds nothing until it is attached to
     * the bus and its registry event fires. A name must be unique within one register. The same
     * name can appear in different registers, as animated_obj_block does here for a block, an item
     * and a block entity type.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "objanim");
    /**
     * Entity types are registered under the same objanim namespace. The string passed to each
     * builder's build call repeats the registry name.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "objanim");
    /**
     * Items include plain items, block items and the generated per-wood and per-colour entries
     * added in the static block.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "objanim");
    /**
     * Block entity types list the blocks they may be attached to. A block entity of a given type
     * can only exist at a block named in its builder.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "objanim");
    /**
     * Recipe serializers for the two special crafting recipes declared further down.
     */
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "objanim");

    /**
     * The model editor uses default item properties, so it stacks to the usual maximum.
     */
    public static final DeferredHolder<Item, Item> MODEL_EDITOR_ITEM = ITEMS.register("model_editor",
            () -> new ModelEditorItem(new Item.Properties()));

    // Surface material fragment and bundle items; no block or block entity is
    // registered for them.
    public static final DeferredHolder<Item, Item> SURFACE_MATERIAL_FRAGMENT =
            ITEMS.register("surface_material_fragment",
                    () -> new SurfaceMaterialFragmentItem(new Item.Properties().stacksTo(64)));
    /**
     * stacksTo(64) equals the default maximum stack size, so the fragment and the bundle stack the
     * same as ordinary items.
     */
    public static final DeferredHolder<Item, Item> SURFACE_MATERIAL_BUNDLE =
            ITEMS.register("surface_material_bundle",
                    () -> new SurfaceMaterialBundleItem(new Item.Properties().stacksTo(64)));

    // The shockwave charge item; its projectile entity is registered below.
    public static final DeferredHolder<Item, Item> SHOCKWAVE_CHARGE_ITEM =
            ITEMS.register("shockwave_charge",
                    () -> new ShockwaveChargeItem(new Item.Properties().stacksTo(64)));

    // The grappling hook.
    public static final DeferredHolder<Item, Item> GRAPPLE_ITEM =
            ITEMS.register("grapple_hook", () -> new GrappleItem(new Item.Properties().durability(160)));

    // The melee spear, iron tier.
    public static final DeferredHolder<Item, Item> SPEAR_ITEM =
            ITEMS.register("spear", () -> new SpearItem(Tiers.IRON,
                    new Item.Properties().durability(320)
                            .attributes(SpearItem.createAttributes(Tiers.IRON))));

    // The piercing bolt item and its projectile entity.
    public static final DeferredHolder<Item, Item> PIERCING_BOLT_ITEM =
            ITEMS.register("piercing_bolt", () -> new PiercingBoltItem(new Item.Properties().stacksTo(16)));
    /**
     * The bolt has a 0.25 by 0.25 block hitbox. Its position is sent every 5 ticks, four times a
     * second at the normal 20 ticks per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PiercingBoltEntity>> PIERCING_BOLT_ENTITY =
            ENTITIES.register("piercing_bolt",
                    () -> EntityType.Builder.<PiercingBoltEntity>of(PiercingBoltEntity::new, MobCategory.MISC)
                            .sized(0.25F, 0.25F).clientTrackingRange(6).updateInterval(5)
                            .build("piercing_bolt"));

    /**
     * The charge uses the same small hitbox as the bolt, but it is tracked over a shorter range
     * and synced every 10 ticks, twice a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShockwaveChargeEntity>> SHOCKWAVE_CHARGE_ENTITY =
            ENTITIES.register("shockwave_charge",
                    () -> EntityType.Builder.<ShockwaveChargeEntity>of(ShockwaveChargeEntity::new, MobCategory.MISC)
                            .sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(10)
                            .build("shockwave_charge"));

    /**
     * SimpleCraftingRecipeSerializer is built from a recipe constructor. The raw casts on the
     * supplier result and on the returned holder let the field carry the concrete recipe type
     * instead of a wildcard. The compiler cannot check those casts, so the unchecked warning is
     * suppressed on the field.
     */
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<SurfaceMaterialBundleRecipe>>
            SURFACE_MATERIAL_BUNDLE_RECIPE =
                    (DeferredHolder) RECIPE_SERIALIZERS.register(
                            "crafting_special_surface_material_bundle",
                            () -> (RecipeSerializer) new SimpleCraftingRecipeSerializer<>(SurfaceMaterialBundleRecipe::new)
                    );

    /**
     * The same raw-cast pattern is used here. The block and bundle serializers differ only in
     * their id suffix and recipe constructor.
     */
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<SurfaceMaterialBlockRecipe>>
            SURFACE_MATERIAL_BLOCK_RECIPE =
                    (DeferredHolder) RECIPE_SERIALIZERS.register(
                            "crafting_special_surface_material_block",
                            () -> (RecipeSerializer) new SimpleCraftingRecipeSerializer<>(SurfaceMaterialBlockRecipe::new)
                    );

    /**
     * strength(1.5f) sets hardness and explosion resistance to the same value. dynamicShape stops
     * the game from caching the block's shape, so the shape is asked of the block each time.
     */
    public static final DeferredHolder<Block, AnimatedObjBlock> ANIMATED_OBJ_BLOCK =
            BLOCKS.register("animated_obj_block", () -> new AnimatedObjBlock(
                    BlockBehaviour.Properties.of().strength(1.5f).dynamicShape()));
    /**
     * The supplier calls ANIMATED_OBJ_BLOCK.get() only when the item is built. That relies on the
     * block registry being filled before the item registry; calling get() earlier would fail
     * because the holder is not yet bound.
     */
    public static final DeferredHolder<Item, Item> ANIMATED_OBJ_BLOCK_ITEM =
            ITEMS.register("animated_obj_block", () -> new BlockItem(ANIMATED_OBJ_BLOCK.get(), new Item.Properties()));
    /**
     * build(null) supplies no data-fixer type. The block entity is tied to ANIMATED_OBJ_BLOCK
     * alone, so it cannot sit on any other block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnimatedObjBlockEntity>> ANIMATED_OBJ_BE =
            BLOCK_ENTITIES.register("animated_obj_block", () -> BlockEntityType.Builder
                    .of(AnimatedObjBlockEntity::new, ANIMATED_OBJ_BLOCK.get()).build(null));

    // The cut stump block and its block entity.
    public static final DeferredHolder<Block, CutStumpBlock> CUT_STUMP_BLOCK =
            BLOCKS.register("cut_stump", () -> new CutStumpBlock(
                    BlockBehaviour.Properties.of().strength(1.5f).noOcclusion().dynamicShape().noLootTable()));
    /**
     * The stump block above uses noLootTable, so breaking it yields nothing from a loot table. Any
     * drops would have to come from the block's own code.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CutStumpBlockEntity>> CUT_STUMP_BE =
            BLOCK_ENTITIES.register("cut_stump", () -> BlockEntityType.Builder
                    .of(CutStumpBlockEntity::new, CUT_STUMP_BLOCK.get()).build(null));

    // The carved block and its block entity.
    public static final DeferredHolder<Block, SculptedBlock> SCULPTED_BLOCK =
            BLOCKS.register("sculpted_block", () -> new SculptedBlock(
                    BlockBehaviour.Properties.of().strength(1.5f).noOcclusion().dynamicShape().noLootTable()));
    /**
     * This type is bound only to SCULPTED_BLOCK. It is separate from the shovel and axe block
     * entity types that follow.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SculptedBlockEntity>> SCULPTED_BLOCK_BE =
            BLOCK_ENTITIES.register("sculpted_block", () -> BlockEntityType.Builder
                    .of(SculptedBlockEntity::new, SCULPTED_BLOCK.get()).build(null));

    // The falling block cluster entity, updated every tick.
    public static final DeferredHolder<EntityType<?>, EntityType<FallingBlockClusterEntity>> FALLING_BLOCK_CLUSTER =
            ENTITIES.register("falling_block_cluster",
                    () -> EntityType.Builder.<FallingBlockClusterEntity>of(FallingBlockClusterEntity::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build("falling_block_cluster"));

    // The small sculpt-debris entity, updated every tick.
    public static final DeferredHolder<EntityType<?>, EntityType<SculptDebrisEntity>> SCULPT_DEBRIS =
            ENTITIES.register("sculpt_debris",
                    () -> EntityType.Builder.<SculptDebrisEntity>of(SculptDebrisEntity::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f)
                            .clientTrackingRange(32)
                            .updateInterval(1)
                            .build("sculpt_debris"));

    // Shovel-carved block with low hardness.
    public static final DeferredHolder<Block, ShovelSculptedBlock> SHOVEL_SCULPTED_BLOCK =
            BLOCKS.register("shovel_sculpted_block", () -> new ShovelSculptedBlock(
                    BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().dynamicShape().noLootTable()));
    // Snow-carved block: random ticks, vanilla snow sounds and near-zero hardness.
    public static final DeferredHolder<Block, SnowSculptedBlock> SNOW_SCULPTED_BLOCK =
            BLOCKS.register("snow_sculpted_block", () -> new SnowSculptedBlock(
                    BlockBehaviour.Properties.of().strength(0.1f).noOcclusion().dynamicShape()
                            .randomTicks().noLootTable().sound(SoundType.SNOW)));

    // One BE type serves both shovel-carved blocks.
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShovelSculptedBlockEntity>> SHOVEL_SCULPTED_BE =
            BLOCK_ENTITIES.register("shovel_sculpted_block", () -> BlockEntityType.Builder
                    .of(ShovelSculptedBlockEntity::new, SHOVEL_SCULPTED_BLOCK.get(), SNOW_SCULPTED_BLOCK.get())
                    .build(null));

    // Axe-carved block and its block entity.
    public static final DeferredHolder<Block, AxeChoppedBlock> AXE_CHOPPED_BLOCK =
            BLOCKS.register("axe_chopped_block", () -> new AxeChoppedBlock(
                    BlockBehaviour.Properties.of().strength(1.5f).noOcclusion().dynamicShape()));
    /**
     * Unlike the other carved blocks, the axe-chopped block does not call noLootTable, so it keeps
     * the default loot table id derived from its registry name.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AxeChoppedBlockEntity>> AXE_CHOPPED_BE =
            BLOCK_ENTITIES.register("axe_chopped_block", () -> BlockEntityType.Builder
                    .of(AxeChoppedBlockEntity::new, AXE_CHOPPED_BLOCK.get()).build(null));

    // The thrown surface snowball, updated every tick with 64-block tracking.
    public static final DeferredHolder<EntityType<?>, EntityType<SurfaceSnowballEntity>> SURFACE_SNOWBALL =
            ENTITIES.register("surface_snowball",
                    () -> EntityType.Builder.<SurfaceSnowballEntity>of(SurfaceSnowballEntity::new, MobCategory.MISC)
                            .sized(0.26f, 0.26f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build("surface_snowball"));

    // The snowball splash entity, 48-block tracking.
    public static final DeferredHolder<EntityType<?>, EntityType<SnowSplashEntity>> SNOW_SPLASH =
            ENTITIES.register("snow_splash",
                    () -> EntityType.Builder.<SnowSplashEntity>of(SnowSplashEntity::new, MobCategory.MISC)
                            .sized(0.42f, 0.16f)
                            .clientTrackingRange(48)
                            .updateInterval(20)
                            .build("snow_splash"));

    // The tablecloth block, without collision, and its block entity.
    public static final DeferredHolder<Block, TableclothBlock> TABLECLOTH_BLOCK =
            BLOCKS.register("tablecloth", () -> new TableclothBlock(
                    BlockBehaviour.Properties.of().strength(0.1f).noOcclusion().noCollission()));
    /**
     * The tablecloth block has no collision and breaks almost instantly (strength 0.1). This block
     * entity type is valid only on that block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TableclothBlockEntity>> TABLECLOTH_BE =
            BLOCK_ENTITIES.register("tablecloth", () -> BlockEntityType.Builder
                    .of(TableclothBlockEntity::new, TABLECLOTH_BLOCK.get()).build(null));
    // The falling tablecloth entity, 64-block tracking.
    public static final DeferredHolder<EntityType<?>, EntityType<FallingTableclothEntity>> FALLING_TABLECLOTH =
            ENTITIES.register("falling_tablecloth",
                    () -> EntityType.Builder.<FallingTableclothEntity>of(FallingTableclothEntity::new, MobCategory.MISC)
                            .sized(2.0f, 0.5f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build("falling_tablecloth"));

    // Harvest items, one per wood variant of the TreeWood catalog.
    public static final Map<TreeWood, DeferredHolder<Item, Item>> BARK_ITEMS = new EnumMap<>(TreeWood.class);
    /**
     * Both wood maps are created here by their initialisers, before the static block runs. The
     * loop there fills them with one entry per TreeWood constant. EnumMap iterates in constant
     * declaration order.
     */
    public static final Map<TreeWood, DeferredHolder<Item, Item>> WOOD_PIECE_ITEMS = new EnumMap<>(TreeWood.class);
    // One tablecloth item per dye color.
    public static final Map<DyeColor, DeferredHolder<Item, TableclothItem>> TABLECLOTH_ITEMS;

    // Water blob entity, its source block and item.
    public static final DeferredHolder<EntityType<?>, EntityType<WaterBlobEntity>> WATER_BLOB;
    /**
     * The source block and its item are assigned in the static block. The item's supplier reads
     * this holder, so the block must be registered before the item is built.
     */
    public static final DeferredHolder<Block, WaterBlobSourceBlock> WATER_BLOB_SOURCE;
    /**
     * This is a plain BlockItem around WATER_BLOB_SOURCE with default properties.
     */
    public static final DeferredHolder<Item, BlockItem> WATER_BLOB_SOURCE_ITEM;

    // The kicked slime entity.
    public static final DeferredHolder<EntityType<?>, EntityType<KickedSlimeEntity>> KICKED_SLIME;

    // The placed model entity.
    public static final DeferredHolder<EntityType<?>, EntityType<PlacedModelEntity>> PLACED_MODEL;

    // Fractal debris entity, not saved with the world.
    public static final DeferredHolder<EntityType<?>, EntityType<FractalDebrisEntity>> FRACTAL_DEBRIS;

    // Explosion dust entity.
    public static final DeferredHolder<EntityType<?>, EntityType<DustParticleEntity>> DUST_PARTICLE;

    // Water source vessel block, block entity and item.
    public static final DeferredHolder<Block, WaterSource2Block> WATER_SOURCE2_BLOCK;
    /**
     * This holder is bound only to WATER_SOURCE2_BLOCK and is assigned after it in the static
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterSource2BlockEntity>> WATER_SOURCE2_BE;
    /**
     * This is the BlockItem for the vessel block, built from WATER_SOURCE2_BLOCK.get() at item
     * registration.
     */
    public static final DeferredHolder<Item, BlockItem> WATER_SOURCE2_ITEM;

    // The realistic water block: no collision, liquid and replaceable.
    public static final DeferredHolder<Block, RealisticWaterBlock> REALISTIC_WATER_BLOCK;
    // Block entity for the realistic water block.
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RealisticWaterBlockEntity>> REALISTIC_WATER_BE;
    // Item for the realistic water block.
    public static final DeferredHolder<Item, BlockItem> REALISTIC_WATER_ITEM;

    static {
        // Each TreeWood constant adds two item registrations. The ids are the constant's
        // serializedName followed by _bark and by _wood_pieces, so two constants sharing a
        // serializedName would register a name twice.
        for (TreeWood wood : TreeWood.values()) {
            String name = wood.serializedName();
            // The supplier does not use the loop variable, so every bark item is an identical
            // HarvestItem that differs only by its registry id.
            BARK_ITEMS.put(wood, ITEMS.register(name + "_bark", () -> new HarvestItem(new Item.Properties())));
            // Wood pieces follow the same pattern with their own suffix, so both maps end up with
            // the same set of keys.
            WOOD_PIECE_ITEMS.put(wood, ITEMS.register(name + "_wood_pieces", () -> new HarvestItem(new Item.Properties())));
        }
        // The field is final with no initialiser, so it must be assigned exactly once here, before
        // the loop writes into it.
        TABLECLOTH_ITEMS = new EnumMap<>(DyeColor.class);
        for (DyeColor color : DyeColor.values()) {
            // The lambda captures the loop's colour, so each supplier builds a TableclothItem for
            // its own colour. For example, DyeColor.RED gives the id red_tablecloth, and the 16
            // vanilla colours give 16 entries.
            TABLECLOTH_ITEMS.put(color, ITEMS.register(color.getName() + "_tablecloth",
                    () -> new TableclothItem(color, new Item.Properties())));
        }

        // The blob has a half-block cube hitbox and is synced every 2 ticks, ten times a second.
        WATER_BLOB = ENTITIES.register("water_blob",
                () -> EntityType.Builder.<WaterBlobEntity>of(WaterBlobEntity::new, MobCategory.MISC)
                        .sized(0.5f, 0.5f)
                        .clientTrackingRange(32)
                        .updateInterval(2)
                        .build("water_blob"));

        // The blob source block has hardness and resistance of 1.0. noOcclusion keeps it from
        // hiding the faces of neighbouring blocks.
        WATER_BLOB_SOURCE = BLOCKS.register("water_blob_source",
                () -> new WaterBlobSourceBlock(BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));
        // The item shares the block's name; this is allowed because items and blocks are separate
        // registers.
        WATER_BLOB_SOURCE_ITEM = ITEMS.register("water_blob_source",
                () -> new BlockItem(WATER_BLOB_SOURCE.get(), new Item.Properties()));

        // The kicked slime has a one-block cube hitbox and is synced every 2 ticks, like the water
        // blob.
        KICKED_SLIME = ENTITIES.register("kicked_slime",
                () -> EntityType.Builder.<KickedSlimeEntity>of(KickedSlimeEntity::new, MobCategory.MISC)
                        .sized(1.0f, 1.0f)
                        .clientTrackingRange(32)
                        .updateInterval(2)
                        .build("kicked_slime"));

        // The placed model has a one-block hitbox, the widest tracking range here, and is synced
        // once every 20 ticks.
        PLACED_MODEL = ENTITIES.register("placed_model",
                () -> EntityType.Builder.<PlacedModelEntity>of(PlacedModelEntity::new, MobCategory.MISC)
                        .sized(1.0f, 1.0f)
                        .clientTrackingRange(64)
                        .updateInterval(20)
                        .build("placed_model"));

        // 1-second updateInterval; the fragment is not saved with the world.
        FRACTAL_DEBRIS = ENTITIES.register("fractal_debris",
                () -> EntityType.Builder.<FractalDebrisEntity>of(FractalDebrisEntity::new, MobCategory.MISC).noSave()
                        .sized(0.25f, 0.25f)
                        .clientTrackingRange(8)
                        .updateInterval(20)
                        .build("fractal_debris"));

        // 2-tick updateInterval.
        DUST_PARTICLE = ENTITIES.register("dust_particle",
                () -> EntityType.Builder.<DustParticleEntity>of(DustParticleEntity::new, MobCategory.MISC)
                        .sized(0.1f, 0.05f)
                        .clientTrackingRange(32)
                        .updateInterval(2)
                        .build("dust_particle"));

        // The block is registered first, and the block entity type and item below call its get()
        // inside their suppliers. Those suppliers rely on the block registry being filled before
        // block entity types and items.
        WATER_SOURCE2_BLOCK = BLOCKS.register("water_source2",
                () -> new WaterSource2Block(BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));
        // This block entity type is bound only to the vessel block.
        WATER_SOURCE2_BE = BLOCK_ENTITIES.register("water_source2",
                () -> BlockEntityType.Builder.of(WaterSource2BlockEntity::new, WATER_SOURCE2_BLOCK.get()).build(null));
        // Default item properties, so the vessel item stacks like an ordinary block item.
        WATER_SOURCE2_ITEM = ITEMS.register("water_source2",
                () -> new BlockItem(WATER_SOURCE2_BLOCK.get(), new Item.Properties()));

        // With strength 0 the water block breaks instantly. liquid marks it as a liquid,
        // replaceable lets a placed block take its position, and noCollission lets entities pass
        // through it.
        REALISTIC_WATER_BLOCK = BLOCKS.register("realistic_water", () -> new RealisticWaterBlock(
                BlockBehaviour.Properties.of().strength(0.0f).noOcclusion().noCollission().liquid().replaceable()));
        // This block entity type is bound only to REALISTIC_WATER_BLOCK.
        REALISTIC_WATER_BE = BLOCK_ENTITIES.register("realistic_water",
                () -> BlockEntityType.Builder.of(RealisticWaterBlockEntity::new, REALISTIC_WATER_BLOCK.get()).build(null));
        // This item gives players a way to place the realistic water block directly.
        REALISTIC_WATER_ITEM = ITEMS.register("realistic_water",
                () -> new BlockItem(REALISTIC_WATER_BLOCK.get(), new Item.Properties()));
    }

    /**
     * Calling this static method triggers class initialisation first, so every entry above is
     * added before any register is attached. Each register must be attached before its registry
     * event fires, or its entries are never built.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
        // ModAttachments receives the same mod bus after the five registers.
        ModAttachments.register(modBus);
    }
}
