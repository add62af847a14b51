// Stand-in for Minecraft's BlockItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class BlockItem extends Item {
}
