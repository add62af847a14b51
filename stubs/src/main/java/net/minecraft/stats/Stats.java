// Stand-in for Minecraft's Stats (Minecraft is not served here): only what objanim calls.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>("used");
}
