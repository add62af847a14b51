// Stand-in for Minecraft's BuiltInRegistries (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltInRegistries {
    /**
     * Each registry starts empty here, while Minecraft fills them in its bootstrap.
     */
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<net.minecraft.world.item.Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = create(Registries.FLUID, "empty");
    /**
     * Not defaulted here, so an unknown id gives null; Minecraft defaults this registry to pig.
     */
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, null);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER, null);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null);

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        return new MappedRegistry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
    }
}
