// Stand-in for Minecraft's RegistryAccess (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
