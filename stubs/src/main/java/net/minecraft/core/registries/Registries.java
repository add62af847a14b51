// Stand-in for Minecraft's Registries (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.registries;

public class Registries {
}
