// Stand-in for Minecraft's HolderLookup (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public interface HolderLookup {
    public interface Provider {
    }
}
