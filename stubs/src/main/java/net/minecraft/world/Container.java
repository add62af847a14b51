// Stand-in for Minecraft's Container (Minecraft is not served here): only what objanim calls.
package net.minecraft.world;

public interface Container {
}
