// Stand-in for Minecraft's NonNullList (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public class NonNullList<E> {
}
