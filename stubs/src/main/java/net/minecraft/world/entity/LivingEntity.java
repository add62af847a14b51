// Stand-in for Minecraft's LivingEntity (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
}
