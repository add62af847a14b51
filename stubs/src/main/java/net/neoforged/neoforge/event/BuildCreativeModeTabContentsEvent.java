// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;

/** The filling of one creative tab; the stand-in has no creative screen, so what is accepted is not kept. */
public class BuildCreativeModeTabContentsEvent extends net.neoforged.bus.api.Event {
    private final ResourceKey<CreativeModeTab> tabKey;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return this.tabKey; }
    public void accept(ItemLike item) {
    }
}
