// Stand-in for Minecraft's PathNavigation (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.ai.navigation;

public abstract class PathNavigation {
}
