/*
 * Tests check the client's mod bus registrations against the mod's registries. A single static mod
 * bus gets ClientModBus once, after TestHost.bind, before any test runs. tab posts a creative-tab
 * contents event for one tab and returns the items it accepted, in order. The first test compares
 * exact, ordered item lists for three vanilla tabs. The second checks that the renderer maps cover
 * exactly the registered entity and block-entity types, and that every provider builds a renderer.
 */
package com.draritix.objanim.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod bus registrations of the client: creative tab contents and the entity and block-entity renderers. */
class RegistrationJobTest {
    /**
     * Static so the static BeforeAll hook can register on it; both tests share the registration.
     */
    private static final IEventBus MOD_BUS = BusBuilder.builder().build();

    @BeforeAll
    static void bind() {
        TestHost.bind();
        MOD_BUS.register(ClientModBus.class);
    }

    /**
     * Returns items in acceptance order, so the list comparisons below also check their order.
     */
    private static List<Item> tab(net.minecraft.resources.ResourceKey<net.minecraft.world.item.CreativeModeTab> key) {
        return MOD_BUS.post(new BuildCreativeModeTabContentsEvent(key)).getAccepted();
    }

    @Test
    void theCreativeTabsGetTheModsItems() {
        // The tablecloth items must appear in the same order as the registry holds them.
        assertEquals(ModRegistries.TABLECLOTH_ITEMS.values().stream().map(DeferredHolder::get).toList(),
                tab(CreativeModeTabs.COLORED_BLOCKS));
        assertEquals(List.of(ModRegistries.WATER_BLOB_SOURCE_ITEM.get(), ModRegistries.WATER_SOURCE2_ITEM.get(),
                ModRegistries.REALISTIC_WATER_ITEM.get()), tab(CreativeModeTabs.REDSTONE_BLOCKS));
        assertEquals(List.of(ModRegistries.SPEAR_ITEM.get(), ModRegistries.SHOCKWAVE_CHARGE_ITEM.get(),
                ModRegistries.PIERCING_BOLT_ITEM.get(), ModRegistries.GRAPPLE_ITEM.get()), tab(CreativeModeTabs.COMBAT));
    }

    @Test
    void everyRegisteredEntityAndBlockEntityGetsARendererThatBuilds() {
        EntityRenderersEvent.RegisterRenderers event = MOD_BUS.post(new EntityRenderersEvent.RegisterRenderers());
        // Set comparison ignores order, but any missing or extra type fails in either direction.
        assertEquals(ModRegistries.ENTITIES.getEntries().stream().map(DeferredHolder::get).collect(Collectors.toSet()),
                Set.copyOf(event.getEntityRenderers().keySet()));
        assertEquals(ModRegistries.BLOCK_ENTITIES.getEntries().stream().map(DeferredHolder::get).collect(Collectors.toSet()),
                Set.copyOf(event.getBlockEntityRenderers().keySet()));
        // Building each renderer with a fresh context catches providers that throw or return null.
        for (EntityRendererProvider<?> provider : event.getEntityRenderers().values()) {
            assertNotNull(provider.create(new EntityRendererProvider.Context()));
        }
        for (BlockEntityRendererProvider<?> provider : event.getBlockEntityRenderers().values()) {
            assertNotNull(provider.create(new BlockEntityRendererProvider.Context()));
        }
    }
}
