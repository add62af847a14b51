// Stand-in for Minecraft's CollisionContext (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.FluidState;

public interface CollisionContext {
    boolean isDescending();
    boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue);
    boolean isHoldingItem(Item item);
    boolean canStandOnFluid(FluidState fluid, FluidState flowingFluid);

    /**
     * Each call builds a new context, while Minecraft returns one shared empty instance.
     */
    static CollisionContext empty() { return new EntityCollisionContext(null); }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }
}
