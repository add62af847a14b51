// Stand-in for Minecraft's EntityAccess (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.entity;

public interface EntityAccess {
}
