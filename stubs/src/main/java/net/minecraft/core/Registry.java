// Stand-in for Minecraft's Registry (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public interface Registry<T> extends Iterable<T> {
}
