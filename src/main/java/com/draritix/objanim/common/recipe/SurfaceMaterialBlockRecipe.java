/*
 * A custom shapeless crafting recipe that turns four canonical material bundles with the same
 * source into one item of that source block. matches and assemble each recompute matchingSource
 * from the grid. matchingSource accepts only exactly four occupied slots, each parsed by
 * SurfaceMaterialBundle.inspectCanonical, all sharing one sourceId. The serializer comes from
 * ModRegistries.
 */
package com.draritix.objanim.common.recipe;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.SurfaceMaterialFragment;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shapeless 4-to-1 reconstruction for canonical material bundles of a single
 * source block.
 */
public final class SurfaceMaterialBlockRecipe extends CustomRecipe {
    public SurfaceMaterialBlockRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return matchingSource(input).isPresent();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return matchingSource(input)
                .map(data -> {
                    // matches can be true while this yields ItemStack.EMPTY, when
                    // SurfaceMaterialFragment reports no canonical block item for the source
                    // block.
                    if (!SurfaceMaterialFragment.hasCanonicalBlockItem(data.sourceBlock())) {
                        return ItemStack.EMPTY;
                    }
                    return new ItemStack(data.sourceBlock().asItem(), 1);
                })
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Any grid with at least four cells accepts the recipe: 2×2 gives 4 and passes, while 1×3
     * gives 3 and fails.
     */
    public boolean canCraftInDimensions(int width, int height) {
        return width > 0 && height > 0 && width * height >= 4;
    }

    public RecipeSerializer<?> getSerializer() {
        return ModRegistries.SURFACE_MATERIAL_BLOCK_RECIPE.get();
    }

    /**
     * ingredientCount rejects grids without four stacks before any stack is parsed. The loop still
     * counts occupied slots itself and returns empty as soon as one stack fails inspectCanonical.
     */
    private static Optional<SurfaceMaterialBundle.Data> matchingSource(CraftingInput input) {
        if (input == null || input.ingredientCount() != 4) {
            return Optional.empty();
        }
        SurfaceMaterialBundle.Data first = null;
        int occupied = 0;
        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            Optional<SurfaceMaterialBundle.Data> parsed = SurfaceMaterialBundle.inspectCanonical(stack);
            if (parsed.isEmpty()) {
                return Optional.empty();
            }
            SurfaceMaterialBundle.Data data = parsed.get();
            if (first == null) {
                first = data;
            } else if (!first.sourceId().equals(data.sourceId())) {
                return Optional.empty();
            }
            occupied++;
        }
        return first != null && occupied == 4 ? Optional.of(first) : Optional.empty();
    }
}
