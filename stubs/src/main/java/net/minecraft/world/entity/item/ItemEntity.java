// Stand-in for Minecraft's ItemEntity (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
