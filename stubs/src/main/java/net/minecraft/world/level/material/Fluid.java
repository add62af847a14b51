// Stand-in for Minecraft's Fluid (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
