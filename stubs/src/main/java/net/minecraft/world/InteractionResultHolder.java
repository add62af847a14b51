// Stand-in for Minecraft's InteractionResultHolder (Minecraft is not served here): only what objanim calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
