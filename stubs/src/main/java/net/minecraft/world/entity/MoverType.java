// Stand-in for Minecraft's MoverType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER;
}
