// Stand-in for Minecraft's DataComponentType (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
