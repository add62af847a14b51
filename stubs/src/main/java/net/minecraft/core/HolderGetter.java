// Stand-in for Minecraft's HolderGetter (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public interface HolderGetter<T> {
}
