// Stand-in for Minecraft's AbstractWindCharge (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.projectile.windcharge;

public abstract class AbstractWindCharge extends net.minecraft.world.entity.projectile.Projectile {
}
