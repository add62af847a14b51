// Stand-in for Minecraft's Tiers (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    WOOD, STONE, IRON, DIAMOND, GOLD, NETHERITE;
}
