// Stand-in for Minecraft's Holder (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public interface Holder<T> {
}
