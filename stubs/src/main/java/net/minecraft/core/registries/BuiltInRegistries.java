// Stand-in for Minecraft's BuiltInRegistries (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
