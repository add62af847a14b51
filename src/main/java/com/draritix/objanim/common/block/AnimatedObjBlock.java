package com.draritix.objanim.common.block;

import com.draritix.objanim.common.collision.EntityMoveCollisionCoordinator;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A block drawn from an animated OBJ model; its block entity holds model, texture and keyframes. */
public class AnimatedObjBlock extends Block implements EntityBlock {
    public AnimatedObjBlock(BlockBehaviour.Properties props) { super(props); }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnimatedObjBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        BlockEntity be = level.getBlockEntity(pos);
        // A block without collision still keeps an outline, so it can be targeted and broken.
        if (be instanceof AnimatedObjBlockEntity blockEntity
                && blockEntity.getCollisionProfile() == ObjCollisionProfile.DISABLED) {
            ObjCollisionInstance instance = blockEntity.getObjCollisionInstance();
            if (instance == null) return Shapes.block();
            return Shapes.create(instance.worldBounds.move(-pos.getX(), -pos.getY(), -pos.getZ()));
        }
        return getCollisionShape(state, level, pos, ctx);
    }

    /**
     * The coarse proxy is the model's collision bounds. It is dropped for a mover whose joint OBJ
     * snapshot already clips against this block's triangles.
     */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                        CollisionContext ctx) {
        BlockEntity be = level.getBlockEntity(pos);
        // A missing or foreign block entity falls back to a full cube.
        if (!(be instanceof AnimatedObjBlockEntity blockEntity)) return Shapes.block();
        if (blockEntity.getCollisionProfile() == ObjCollisionProfile.DISABLED) return Shapes.empty();
        ObjCollisionInstance instance = blockEntity.getObjCollisionInstance();
        // Without detailed geometry the block keeps the vanilla cube.
        if (instance == null) return Shapes.block();
        if (ctx instanceof EntityCollisionContext entityContext
                && EntityMoveCollisionCoordinator.maySuppressObjProxy(entityContext.getEntity(), blockEntity)) {
            return Shapes.empty();
        }
        return Shapes.create(instance.worldBounds.move(-pos.getX(), -pos.getY(), -pos.getZ()));
    }
}
