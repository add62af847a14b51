// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;

/** The filling of one creative tab; the stand-in has no creative screen, so what is accepted is kept for a host or test to see. */
public class BuildCreativeModeTabContentsEvent extends net.neoforged.bus.api.Event {
    private final ResourceKey<CreativeModeTab> tabKey;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return this.tabKey; }
    public void accept(ItemLike item) { this.accepted.add(item.asItem()); }

    private final java.util.List<net.minecraft.world.item.Item> accepted = new java.util.ArrayList<>();

    public java.util.List<net.minecraft.world.item.Item> getAccepted() { return this.accepted; }
}
