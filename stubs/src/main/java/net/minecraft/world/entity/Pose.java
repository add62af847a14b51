// Stand-in for Minecraft's Pose (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING;
}
