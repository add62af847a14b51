// Stand-in for Minecraft's SolidBucketItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class SolidBucketItem extends BlockItem {
}
