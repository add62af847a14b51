// Stand-in for Minecraft's ThrowableProjectile (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableProjectile extends Projectile {
}
