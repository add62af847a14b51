// Stand-in for Minecraft's ArmorMaterial (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public record ArmorMaterial() {
}
