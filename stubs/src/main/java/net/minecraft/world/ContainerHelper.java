// Stand-in for Minecraft's ContainerHelper (Minecraft is not served here): only what objanim calls.
package net.minecraft.world;

public class ContainerHelper {
}
