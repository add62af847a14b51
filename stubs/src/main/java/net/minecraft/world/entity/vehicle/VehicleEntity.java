// Stand-in for Minecraft's VehicleEntity (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.vehicle;

public abstract class VehicleEntity extends net.minecraft.world.entity.Entity {
}
