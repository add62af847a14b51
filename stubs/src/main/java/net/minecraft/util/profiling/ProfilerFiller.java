// Stand-in for Minecraft's ProfilerFiller (Minecraft is not served here): only what objanim calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
