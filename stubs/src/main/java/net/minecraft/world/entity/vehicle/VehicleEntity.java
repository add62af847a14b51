// Stand-in for Minecraft's VehicleEntity (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends net.minecraft.world.entity.Entity {
    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
