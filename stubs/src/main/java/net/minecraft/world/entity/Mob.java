// Stand-in for Minecraft's Mob (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
}
