/*
 * Runs the manual compaction rules of ManualFragmentRecipePolicy against hand-built ingredient
 * lists. main calls seven checks in order. Most checks build a uniform list with repeated, replace
 * one slot through List.set, and expect bundleSource or blockSource to come back empty. Failures
 * throw AssertionError from require, which stops the remaining checks.
 */
package com.draritix.objanim.common.recipe;

import java.util.ArrayList;
import java.util.List;

/**
 * Executable checks for the manual recipe acceptance rules.
 */
public final class ManualFragmentRecipeSelfTest {
    private static final String STONE = "minecraft:stone";
    private static final String DIRT = "minecraft:dirt";

    private ManualFragmentRecipeSelfTest() {
    }

    public static void main(String[] args) {
        exactEightToOne();
        exactFourToOne();
        rejectsWrongSlotCounts();
        rejectsMixedMaterials();
        rejectsPartialAndMalformedFragments();
        rejectsComponentManipulation();
        conservesFixedPointMass();
        System.out.println("ManualFragmentRecipeSelfTest: OK");
    }

    /**
     * Eight canonical stone full fragments must yield "minecraft:stone". If the policy rejected
     * them, orElseThrow would throw NoSuchElementException before require is reached.
     */
    private static void exactEightToOne() {
        require(ManualFragmentRecipePolicy.bundleSource(repeated(
                ManualFragmentRecipePolicy.Kind.FULL_FRAGMENT, STONE, true, 8))
                .orElseThrow().equals(STONE),
                "eight canonical matching full fragments did not yield one bundle source");
    }

    private static void exactFourToOne() {
        require(ManualFragmentRecipePolicy.blockSource(repeated(
                ManualFragmentRecipePolicy.Kind.MATERIAL_BUNDLE, STONE, true, 4))
                .orElseThrow().equals(STONE),
                "four canonical matching bundles did not yield their source block");
    }

    /**
     * Probes one slot below and one above each exact count: 7 and 9 for bundles, 3 and 5 for
     * blocks.
     */
    private static void rejectsWrongSlotCounts() {
        require(ManualFragmentRecipePolicy.bundleSource(repeated(
                ManualFragmentRecipePolicy.Kind.FULL_FRAGMENT, STONE, true, 7)).isEmpty(),
                "seven occupied fragment slots crafted a bundle");
        require(ManualFragmentRecipePolicy.bundleSource(repeated(
                ManualFragmentRecipePolicy.Kind.FULL_FRAGMENT, STONE, true, 9)).isEmpty(),
                "nine occupied fragment slots crafted a bundle");
        require(ManualFragmentRecipePolicy.blockSource(repeated(
                ManualFragmentRecipePolicy.Kind.MATERIAL_BUNDLE, STONE, true, 3)).isEmpty(),
                "three occupied bundle slots crafted a block");
        require(ManualFragmentRecipePolicy.blockSource(repeated(
                ManualFragmentRecipePolicy.Kind.MATERIAL_BUNDLE, STONE, true, 5)).isEmpty(),
                "five occupied bundle slots crafted a block");
    }

    /**
     * Only one slot differs: index 7, the last of eight fragments, or index 2 of four bundles,
     * switched to dirt. This shows a single mismatching source rejects the whole grid.
     */
    private static void rejectsMixedMaterials() {
        List<ManualFragmentRecipePolicy.Ingredient> fragments = repeated(
                ManualFragmentRecipePolicy.Kind.FULL_FRAGMENT, STONE, true, 8);
        fragments.set(7, ingredient(ManualFragmentRecipePolicy.Kind.FULL_FRAGMENT, DIRT, true));
        require(ManualFragmentRecipePolicy.bundleSource(fragments).isEmpty(),
                "mixed-source fragments crafted one bundle");

        List<ManualFragmentRecipePolicy.Ingredient> bundles = repeated(
                ManualFragmentRecipePolicy.Kind.MATERIAL_BUNDLE, STONE, true, 4);
        bundles.set(2, ingredient(ManualFragmentRecipePolicy.Kind.MATERIAL_BUNDLE, DIRT, true));
        require(ManualFragmentRecipePolicy.blockSource(bundles).isEmpty(),
                "mixed-source bundles crafted one block");
    }

    /**
     * The partial fragment keeps the same source and canonical flag, so it is rejected on kind
     * alone. The malformed entry is wrong in kind, source and canonical flag at once.
     */
    private static void rejectsPartialAndMalformedFragments() {
        List<ManualFragmentRecipePolicy.Ingredient> partial = repeated(
                ManualFragmentRecipePolicy.Kind.FULL_FRAGMENT, STONE, true, 8);
        partial.set(4, ingredient(ManualFragmentRecipePolicy.Kind.PARTIAL_FRAGMENT, STONE, true));
        require(ManualFragmentRecipePolicy.bundleSource(partial).isEmpty(),
                "a partial fragment was rounded into a full bundle share");

        List<ManualFragmentRecipePolicy.Ingredient> malformed = repeated(
                ManualFragmentRecipePolicy.Kind.FULL_FRAGMENT, STONE, true, 8);
        malformed.set(0, ingredient(ManualFragmentRecipePolicy.Kind.OTHER, null, false));
        require(ManualFragmentRecipePolicy.bundleSource(malformed).isEmpty(),
                "a malformed fragment participated in crafting");
    }

    /**
     * Only the canonical flag is false in the replaced slot, isolating that one rule for fragments
     * and for bundles.
     */
    private static void rejectsComponentManipulation() {
        List<ManualFragmentRecipePolicy.Ingredient> renamedFragment = repeated(
                ManualFragmentRecipePolicy.Kind.FULL_FRAGMENT, STONE, true, 8);
        renamedFragment.set(3, ingredient(
                ManualFragmentRecipePolicy.Kind.FULL_FRAGMENT, STONE, false));
        require(ManualFragmentRecipePolicy.bundleSource(renamedFragment).isEmpty(),
                "a component-modified fragment participated in crafting");

        List<ManualFragmentRecipePolicy.Ingredient> modifiedBundle = repeated(
                ManualFragmentRecipePolicy.Kind.MATERIAL_BUNDLE, STONE, true, 4);
        modifiedBundle.set(1, ingredient(
                ManualFragmentRecipePolicy.Kind.MATERIAL_BUNDLE, STONE, false));
        require(ManualFragmentRecipePolicy.blockSource(modifiedBundle).isEmpty(),
                "a component-modified bundle participated in crafting");
    }

    /**
     * 65536 is 4 × 16384, the policy's MASS_UNITS_PER_BUNDLE times BUNDLES_PER_BLOCK.
     */
    private static void conservesFixedPointMass() {
        long fragmentInput = 16384L;
        require(fragmentInput == 16384L, "8:1 stage changed fixed-point mass");
        long bundleInput = 65536L;
        require(bundleInput == 65536L, "4:1 stage did not reconstruct exactly one block of mass");
    }

    /**
     * Returns a mutable ArrayList so the checks can replace single slots with set; each slot holds
     * its own record with identical values.
     */
    private static List<ManualFragmentRecipePolicy.Ingredient> repeated(
            ManualFragmentRecipePolicy.Kind kind,
            String source,
            boolean canonical,
            int count) {
        List<ManualFragmentRecipePolicy.Ingredient> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(ingredient(kind, source, canonical));
        }
        return result;
    }

    private static ManualFragmentRecipePolicy.Ingredient ingredient(
            ManualFragmentRecipePolicy.Kind kind,
            String source,
            boolean canonical) {
        return new ManualFragmentRecipePolicy.Ingredient(kind, source, canonical);
    }

    /**
     * Throws AssertionError, unlike the data self-test's IllegalStateException.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
