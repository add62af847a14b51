// Stand-in for Minecraft's DataComponentType (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.component;

/** The key of one kind of data an item stack may carry. */
public interface DataComponentType<T> {
}
