// Stand-in for Minecraft's FluidTags (Minecraft is not served here): only what objanim calls.
package net.minecraft.tags;

public class FluidTags {
}
