// Stand-in for NeoForge's IClientItemExtensions (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    default boolean shouldBobAsEntity(ItemStack stack) { return true; }

    default boolean shouldSpreadAsEntity(ItemStack stack) { return true; }
}
