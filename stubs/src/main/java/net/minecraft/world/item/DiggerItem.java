// Stand-in for Minecraft's DiggerItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
}
