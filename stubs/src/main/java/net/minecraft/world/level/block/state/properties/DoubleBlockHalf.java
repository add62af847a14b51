// Stand-in for Minecraft's DoubleBlockHalf (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER;
}
