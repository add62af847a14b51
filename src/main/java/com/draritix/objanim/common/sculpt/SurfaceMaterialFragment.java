/*
 * Builds and validates material fragment stacks: a single registry item whose material is recorded
 * as the source block's registry id string in custom data, with an optional partial mass. create
 * writes the canonical form. inspectCanonical parses a stack back, rebuilds the canonical stack
 * through create, and returns a Data record only if every component matches exactly.
 * hasCanonicalBlockItem guards both directions, so a stored id always resolves to a block whose
 * item places that same block.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.ModRegistries;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Canonical material-id/source-fragment manifest. The logical material id is not stored on a
 * separate {@link Item}; it is derived from the source {@link Block} kept in the stack's custom data.
 */
public final class SurfaceMaterialFragment {
    private static final String NBT_SOURCE_BLOCK = "SourceBlock";
    private static final String NBT_PARTIAL_MASS = "PartialMassUnits";

    private SurfaceMaterialFragment() {
    }

    /**
     * Count must be 1..64 and partial mass must be in [0, FRAGMENT_MASS_UNITS); a nonzero partial
     * mass also forces count 1, so count 2 with partial 5 returns EMPTY.
     */
    public static ItemStack create(BlockState sourceState, int count, int partialMassUnits) {
        if (sourceState == null
                || !hasCanonicalBlockItem(sourceState.getBlock())
                || count <= 0 || count > 64
                || partialMassUnits < 0 || partialMassUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS
                || partialMassUnits > 0 && count != 1) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(ModRegistries.SURFACE_MATERIAL_FRAGMENT.get(), count);
        CompoundTag tag = new CompoundTag();
        tag.putString(NBT_SOURCE_BLOCK, BuiltInRegistries.BLOCK.getKey(sourceState.getBlock()).toString());
        // A partial mass of 0 means full mass and writes no key, so a full fragment and a partial
        // one never share the same tag shape.
        if (partialMassUnits > 0) {
            tag.putInt(NBT_PARTIAL_MASS, partialMassUnits);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The translated name becomes part of the component set that inspectCanonical compares, so
        // a renamed stack no longer counts as canonical.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable("item.objanim.surface_material_fragment.named", sourceState.getBlock().getName()));
        return stack;
    }

    public static Optional<Data> inspectCanonical(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(ModRegistries.SURFACE_MATERIAL_FRAGMENT.get())) {
            return Optional.empty();
        }
        // Partial stacks report a max stack size of 1 through SurfaceMaterialFragmentItem, so this
        // also limits how large a partial stack can be.
        if (stack.getCount() <= 0 || stack.getCount() > stack.getMaxStackSize()) return Optional.empty();
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return Optional.empty();
        CompoundTag tag = customData.copyTag();
        if (!tag.contains(NBT_SOURCE_BLOCK, Tag.TAG_STRING)) return Optional.empty();
        ResourceLocation sourceId = ResourceLocation.tryParse(tag.getString(NBT_SOURCE_BLOCK));
        if (sourceId == null) return Optional.empty();
        Block source = BuiltInRegistries.BLOCK.getOptional(sourceId).orElse(null);
        if (!hasCanonicalBlockItem(source)) return Optional.empty();

        int partialMassUnits = 0;
        // A key with the wrong type is rejected rather than read as zero; an explicit 0 is
        // rejected as well, because create leaves the key out for full mass.
        if (tag.contains(NBT_PARTIAL_MASS)) {
            if (!tag.contains(NBT_PARTIAL_MASS, Tag.TAG_INT)) return Optional.empty();
            partialMassUnits = tag.getInt(NBT_PARTIAL_MASS);
            if (partialMassUnits <= 0 || partialMassUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS
                    || stack.getCount() != 1) {
                return Optional.empty();
            }
        }
        // A structurally valid tag/name is not enough: the fragment is canonical only if every item
        // component also equals the recipe-owned stack. This rejects leftover or extra components
        // without breaking compact full-mass bundles.
        ItemStack canonical = create(source.defaultBlockState(), 1, partialMassUnits);
        // The rebuilt stack has count 1, but isSameItemSameComponents ignores count, so a stack of
        // 40 full fragments still matches.
        if (canonical.isEmpty() || !ItemStack.isSameItemSameComponents(stack, canonical)) {
            return Optional.empty();
        }
        // Full fragments report FRAGMENT_MASS_UNITS per item, while a partial fragment reports its
        // own payload, which is always below that value.
        int unitsPerItem = partialMassUnits > 0 ? partialMassUnits : SculptVolumeField.FRAGMENT_MASS_UNITS;
        return Optional.of(new Data(sourceId, source, unitsPerItem, partialMassUnits > 0));
    }

    /**
     * Checks only the item type; custom data is not validated here.
     */
    public static boolean isFragmentItem(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(ModRegistries.SURFACE_MATERIAL_FRAGMENT.get());
    }

    /**
     * True when the block's item is a plain BlockItem (not a SolidBucketItem) that places exactly this
     * block, so the block can be reconstructed from the fragment's source id.
     */
    public static boolean hasCanonicalBlockItem(Block source) {
        if (source == null || source.asItem() == Items.AIR) return false;
        if (!(source.asItem() instanceof BlockItem blockItem)) return false;
        if (blockItem instanceof SolidBucketItem) return false;
        // Rejects a block whose item places a different block, since the stored id would then not
        // round-trip.
        return blockItem.getBlock() == source;
    }

    /** True when the stack's custom data carries an integer partial-mass payload. */
    static boolean carriesPartialPayload(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().contains(NBT_PARTIAL_MASS, Tag.TAG_INT);
    }

    public record Data(ResourceLocation sourceId, Block sourceBlock, int massUnitsPerItem, boolean partial) {
        /**
         * Units per item may equal FRAGMENT_MASS_UNITS for full fragments but must be at least 1.
         */
        public Data {
            if (sourceId == null || sourceBlock == null
                    || massUnitsPerItem <= 0 || massUnitsPerItem > SculptVolumeField.FRAGMENT_MASS_UNITS) {
                throw new IllegalArgumentException("Invalid material-fragment data");
            }
        }
    }
}
