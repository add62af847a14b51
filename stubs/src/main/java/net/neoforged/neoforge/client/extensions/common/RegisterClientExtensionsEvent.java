// Stand-in for NeoForge's RegisterClientExtensionsEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;

/** Records the item extensions registered, so a host or test can look them up. */
public class RegisterClientExtensionsEvent extends net.neoforged.bus.api.Event {
    private final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) this.items.put(item, extensions);
    }
}
