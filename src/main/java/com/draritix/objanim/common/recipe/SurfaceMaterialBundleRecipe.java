/*
 * Crafting rule that turns exactly eight full-mass, non-partial fragments of one source block into
 * a single bundle. matches and assemble both run matchingSource, so the grid is checked again at
 * assembly, and a grid that fails there yields an empty stack. Any non-fragment item in the grid
 * blocks the recipe.
 */
package com.draritix.objanim.common.recipe;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.SculptVolumeField;
import com.draritix.objanim.common.sculpt.SurfaceMaterialFragment;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class SurfaceMaterialBundleRecipe extends CustomRecipe {
    public SurfaceMaterialBundleRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return matchingSource(input).isPresent();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return matchingSource(input).map(data -> SurfaceMaterialBundle.create(data.sourceBlock(), 1))
                .orElse(ItemStack.EMPTY);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // For example, a 3x3 grid gives 9 and is accepted, while a 2x2 grid gives 4 and can never
        // hold eight ingredients.
        return width > 0 && height > 0 && width * height >= 8;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return (RecipeSerializer<?>) ModRegistries.SURFACE_MATERIAL_BUNDLE_RECIPE.get();
    }

    private static Optional<SurfaceMaterialFragment.Data> matchingSource(CraftingInput input) {
        // ingredientCount is the number of non-empty slots, which rejects wrong counts before any
        // stack is parsed.
        if (input == null || input.ingredientCount() != 8) return Optional.empty();
        SurfaceMaterialFragment.Data first = null;
        int occupied = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            Optional<SurfaceMaterialFragment.Data> parsed =
                    SurfaceMaterialFragment.inspectCanonical(stack);
            // A single non-empty stack that is not a canonical fragment rejects the whole grid.
            if (parsed.isEmpty()) return Optional.empty();
            SurfaceMaterialFragment.Data data = parsed.get();
            // Only eight non-partial fragments of full mass from the same block form one bundle.
            if (data.partial() || data.massUnitsPerItem() != SculptVolumeField.FRAGMENT_MASS_UNITS) {
                return Optional.empty();
            }
            // The first fragment sets the reference source id, and every later fragment must have
            // that same id.
            if (first == null) first = data;
            else if (!first.sourceId().equals(data.sourceId())) return Optional.empty();
            occupied++;
        }
        // Besides the early count check, this requires eight fragments to have actually been
        // parsed in the scan.
        return first == null || occupied != 8 ? Optional.empty() : Optional.of(first);
    }
}
