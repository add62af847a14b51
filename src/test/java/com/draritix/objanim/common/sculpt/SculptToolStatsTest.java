/*
 * Checks that a shovel or pickaxe brush's impact matches the tier table: a diamond shovel gets
 * tier 3, an iron axe, which is not a pickaxe, looked up by its id gets pickaxe tier 2, and an
 * empty hand gets tier 0.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The brush of a pickaxe or shovel follows the tier of the held vanilla tool. */
class SculptToolStatsTest {
    @Test
    void aNamedToolGivesItsTierAndAnotherToolItsTierByName() {
        // Registries must be bootstrapped before items and the registry lookup are used.
        Bootstrap.bootStrap();
        assertEquals(SculptToolStats.shovelImpactForTier(3), SculptToolStats.shovelImpact(new ItemStack(Items.DIAMOND_SHOVEL)));
        ItemStack ironAxe = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("iron_axe")));
        assertEquals(SculptToolStats.pickaxeImpactForTier(2), SculptToolStats.pickaxeImpact(ironAxe));
        assertEquals(SculptToolStats.pickaxeImpactForTier(0), SculptToolStats.pickaxeImpact(ItemStack.EMPTY));
    }
}
