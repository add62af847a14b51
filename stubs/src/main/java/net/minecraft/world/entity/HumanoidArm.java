// Stand-in for Minecraft's HumanoidArm (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
}
