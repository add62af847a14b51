// Stand-in for Minecraft's EntityBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
