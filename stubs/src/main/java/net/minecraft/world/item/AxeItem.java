// Stand-in for Minecraft's AxeItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
}
