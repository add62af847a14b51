// Stand-in for Minecraft's PowderSnowBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Snow that entities sink into: it has no collision box here. */
public class PowderSnowBlock extends Block {
    public PowderSnowBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** No entity here wears what lets it walk on powder snow. */
    public static boolean canEntityWalkOnPowderSnow(Entity entity) { return false; }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }
}
