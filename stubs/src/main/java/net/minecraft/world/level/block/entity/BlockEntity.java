// Stand-in for Minecraft's BlockEntity (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
