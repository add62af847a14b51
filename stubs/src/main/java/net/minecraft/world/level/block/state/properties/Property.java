// Stand-in for Minecraft's Property (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
}
