/*
 * Registers client item extensions for the surface material fragment so its dropped item entity
 * neither bobs nor spreads, using one stateless extension instance.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Turns off bobbing and spreading for the dropped surface material fragment. */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SurfaceMaterialFragmentClientExtensions {
    /**
     * One stateless instance; both overrides ignore the stack and answer false.
     */
    private static final IClientItemExtensions QUIET_GROUND_FRAGMENT = new IClientItemExtensions() {
        @Override public boolean shouldBobAsEntity(ItemStack stack) { return false; }
        @Override public boolean shouldSpreadAsEntity(ItemStack stack) { return false; }
    };

    private SurfaceMaterialFragmentClientExtensions() {}

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        // Resolves the registry entry at event time, so the fragment item must already be
        // registered.
        event.registerItem(QUIET_GROUND_FRAGMENT, ModRegistries.SURFACE_MATERIAL_FRAGMENT.get());
    }
}
