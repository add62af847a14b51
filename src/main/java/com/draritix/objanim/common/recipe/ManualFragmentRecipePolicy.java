/*
 * Decides whether the occupied crafting slots form one manual compaction step and, if so, returns
 * the source block id they share. bundleSource and blockSource differ only in the slot count and
 * kind they demand: eight full fragments for a bundle, four material bundles for a block. Both
 * delegate to exactSource. Each Ingredient carries an already-classified kind, a source block id
 * and a canonical flag.
 */
package com.draritix.objanim.common.recipe;

import java.util.List;
import java.util.Optional;

/**
 * Slot-level manual crafting policy: exact-count, canonical-source and
 * material-homogeneity rules for the manual compaction recipes.
 */
final class ManualFragmentRecipePolicy {
    static final int FRAGMENTS_PER_BUNDLE = 8;
    static final int BUNDLES_PER_BLOCK = 4;
    static final long MASS_UNITS_PER_BUNDLE = 16384L;

    enum Kind {
        FULL_FRAGMENT,
        PARTIAL_FRAGMENT,
        MATERIAL_BUNDLE,
        OTHER
    }

    record Ingredient(Kind kind, String sourceBlockId, boolean canonical) {
    }

    private ManualFragmentRecipePolicy() {
    }

    static Optional<String> bundleSource(List<Ingredient> occupiedSlots) {
        return exactSource(occupiedSlots, FRAGMENTS_PER_BUNDLE, Kind.FULL_FRAGMENT);
    }

    static Optional<String> blockSource(List<Ingredient> occupiedSlots) {
        return exactSource(occupiedSlots, BUNDLES_PER_BLOCK, Kind.MATERIAL_BUNDLE);
    }

    /**
     * Empty results cover a null list, a wrong slot count, or any null, non-canonical, wrong-kind
     * or blank-source entry. They also cover any entry whose source differs from the first.
     * Otherwise the first entry's id is returned; with a positive expectedSlots it is never null
     * at the end.
     */
    private static Optional<String> exactSource(List<Ingredient> occupiedSlots, int expectedSlots,
                                                Kind expectedKind) {
        if (occupiedSlots == null || occupiedSlots.size() != expectedSlots) {
            return Optional.empty();
        }
        String source = null;
        for (Ingredient ingredient : occupiedSlots) {
            if (ingredient == null
                    || !ingredient.canonical()
                    || ingredient.kind() != expectedKind
                    || ingredient.sourceBlockId() == null
                    || ingredient.sourceBlockId().isBlank()) {
                return Optional.empty();
            }
            if (source == null) {
                source = ingredient.sourceBlockId();
            } else if (!source.equals(ingredient.sourceBlockId())) {
                return Optional.empty();
            }
        }
        return Optional.ofNullable(source);
    }
}
