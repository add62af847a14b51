// Stand-in for Minecraft's RandomSource (Minecraft is not served here): only what objanim calls.
package net.minecraft.util;

public interface RandomSource {
}
