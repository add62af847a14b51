// Stand-in for Minecraft's EntityCollisionContext (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.FluidState;

/** The collision context of an entity (or of none). */
public class EntityCollisionContext implements CollisionContext {
    private final Entity entity;

    public EntityCollisionContext(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return this.entity; }
    @Override public boolean isDescending() { return this.entity != null && this.entity.isShiftKeyDown(); }

    /** Whether the entity's feet are at or above the top of the shape at pos. */
    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue) {
        return this.entity == null ? defaultValue : this.entity.getY() > pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - 1.0E-5;
    }

    @Override
    public boolean isHoldingItem(Item item) {
        return this.entity instanceof LivingEntity living && living.getMainHandItem().is(item);
    }

    @Override public boolean canStandOnFluid(FluidState fluid, FluidState flowingFluid) { return false; }
}
