// Stand-in for Minecraft's RenderShape (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL;
}
