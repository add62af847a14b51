/*
 * Builds and checks bundle item stacks that record one source block by its registry id in custom
 * data and carry a translated name built from that block. create refuses blocks without a
 * canonical block item, counts outside 1 to 64, and blocks whose id does not resolve back to the
 * same block. inspectCanonical reads the id back and resolves the block. It then rebuilds a
 * one-item stack with create and accepts the checked stack only if it has the same item and the
 * same components, so any added or altered component, including a changed name, rejects it.
 */
package com.draritix.objanim.common.recipe;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.SurfaceMaterialFragment;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

/** Canonical whole-block-equivalent bundle for mass-preserving sculpted-surface recycling. */
public final class SurfaceMaterialBundle {
    /**
     * Custom-data key whose string value is the source block's registry id.
     */
    private static final String NBT_SOURCE_BLOCK = "SourceBlock";

    private SurfaceMaterialBundle() {}

    public static ItemStack create(Block source, int count) {
        // The upper bound is a fixed 64, independent of the item's own max stack size.
        if (!SurfaceMaterialFragment.hasCanonicalBlockItem(source)
                || count <= 0 || count > 64) return ItemStack.EMPTY;
        ResourceLocation sourceId = BuiltInRegistries.BLOCK.getKey(source);
        // Round trip: the key must resolve back to this exact block instance, otherwise no stack
        // is made.
        if (sourceId == null || BuiltInRegistries.BLOCK.getOptional(sourceId).orElse(null) != source) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(ModRegistries.SURFACE_MATERIAL_BUNDLE.get(), count);
        CompoundTag tag = new CompoundTag();
        tag.putString(NBT_SOURCE_BLOCK, sourceId.toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The name is part of the canonical components, so inspectCanonical compares it along with
        // the custom data.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable("item.objanim.surface_material_bundle.named", source.getName()));
        return stack;
    }

    /** Canonical-equality validation prevents lookalike/renamed/modified bundle stacks from becoming bridges. */
    public static Optional<Data> inspectCanonical(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(ModRegistries.SURFACE_MATERIAL_BUNDLE.get())
                || stack.getCount() <= 0 || stack.getCount() > stack.getMaxStackSize()) {
            return Optional.empty();
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return Optional.empty();
        // copyTag works on a copy, so the reads below never change the stack's stored data.
        CompoundTag tag = customData.copyTag();
        if (!tag.contains(NBT_SOURCE_BLOCK, Tag.TAG_STRING)) return Optional.empty();
        ResourceLocation sourceId = ResourceLocation.tryParse(tag.getString(NBT_SOURCE_BLOCK));
        if (sourceId == null) return Optional.empty();
        Block source = BuiltInRegistries.BLOCK.getOptional(sourceId).orElse(null);
        if (!SurfaceMaterialFragment.hasCanonicalBlockItem(source)) return Optional.empty();
        // isSameItemSameComponents ignores count, so a stack of 10 still matches this one-item
        // reference as long as its components are identical.
        ItemStack canonical = create(source, 1);
        if (canonical.isEmpty() || !ItemStack.isSameItemSameComponents(stack, canonical)) return Optional.empty();
        return Optional.of(new Data(sourceId, source));
    }

    /**
     * The compact constructor rejects a null id or block, so any Data returned by inspectCanonical
     * always carries both.
     */
    public record Data(ResourceLocation sourceId, Block sourceBlock) {
        public Data {
            if (sourceId == null || sourceBlock == null) {
                throw new IllegalArgumentException("Invalid surface-material bundle data");
            }
        }
    }
}
