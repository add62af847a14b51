// Stand-in for Minecraft's DimensionType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.dimension;

public record DimensionType() {
}
