// Stand-in for Minecraft's Projectile (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
}
