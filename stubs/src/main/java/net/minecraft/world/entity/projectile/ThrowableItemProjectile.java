// Stand-in for Minecraft's ThrowableItemProjectile (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableItemProjectile extends ThrowableProjectile {
}
