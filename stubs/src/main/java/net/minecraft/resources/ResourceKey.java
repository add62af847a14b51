// Stand-in for Minecraft's ResourceKey (Minecraft is not served here): only what objanim calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
