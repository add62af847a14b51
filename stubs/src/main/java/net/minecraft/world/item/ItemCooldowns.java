// Stand-in for Minecraft's ItemCooldowns (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

/** Item cooldowns only pace a client's use, which the stand-in has not: they are not kept. */
public class ItemCooldowns {
    public void addCooldown(Item item, int ticks) {
    }
}
