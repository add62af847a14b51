// Stand-in for Minecraft's ShovelItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class ShovelItem extends DiggerItem {
}
