// Stand-in for Minecraft's ItemAttributeModifiers (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.component;

public record ItemAttributeModifiers() {
}
