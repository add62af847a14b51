// Stand-in for Minecraft's ResourceLocation (Minecraft is not served here): only what objanim calls.
package net.minecraft.resources;

public class ResourceLocation {
}
