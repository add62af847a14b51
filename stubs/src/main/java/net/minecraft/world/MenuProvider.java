// Stand-in for Minecraft's MenuProvider (Minecraft is not served here): only what objanim calls.
package net.minecraft.world;

public interface MenuProvider {
}
