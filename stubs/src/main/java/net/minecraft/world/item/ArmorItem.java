// Stand-in for Minecraft's ArmorItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class ArmorItem extends Item {
}
