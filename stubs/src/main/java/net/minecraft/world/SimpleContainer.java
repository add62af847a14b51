// Stand-in for Minecraft's SimpleContainer (Minecraft is not served here): only what objanim calls.
package net.minecraft.world;

public class SimpleContainer implements Container {
}
