// Stand-in for Minecraft's MapColor (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.material;

public class MapColor {
}
