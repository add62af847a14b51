// Stand-in for Minecraft's PickaxeItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
}
