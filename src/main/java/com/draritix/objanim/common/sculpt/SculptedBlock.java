/*
 * Server-side carrier block for pickaxe carving: it creates a SculptedBlockEntity, lets that
 * entity's renderer draw the carved shape, passes scheduled ticks to SurfaceZeroCarrierRetirement,
 * and asks SurfaceCarrierPlacementFinalizer whether placement may replace it. Its outline is
 * always a full cube. Its collision shape is chosen per query: empty where the exact player sweep
 * handles the cell, a full cube for the conservative fallback, for players against an active
 * volume and when no block entity is present, and otherwise a shape built from the block entity
 * and stored on it.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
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

/**
 * The pickaxe-carved carrier (objanim:sculpted_block). Its collision comes from its
 * SculptedBlockEntity; the block never treats itself as empty space for light.
 */
public class SculptedBlock extends Block implements EntityBlock {

    public SculptedBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // Full light opacity; together with the false skylight pass-through below, a carved cell
        // never lets light through, however much of it was cut away.
        return 15;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SculptedBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the carved shape.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        SurfaceZeroCarrierRetirement.onScheduledTick(level, pos, state);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Outline and selection use the full cube whatever the carving; only getCollisionShape
        // follows the carved geometry.
        return Shapes.block();
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The exact sweep owns this cell: no box at all.
        if (ctx instanceof EntityCollisionContext entityContext
                && SurfaceNetPlayerCollision.useExactSculptCollision(
                        entityContext.getEntity(), level, pos)) {
            // The exact test runs before the conservative fallback, so an entity that qualifies
            // for both gets no box at all.
            return Shapes.empty();
        }
        if (ctx instanceof EntityCollisionContext fallbackContext
                && SurfaceNetPlayerCollision.useConservativeSculptFallback(
                        fallbackContext.getEntity(), level, pos)) {
            return Shapes.block();
        }
        // Non-entity contexts and other entities that reach this point take the block entity's
        // shape.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof SculptedBlockEntity sculptedBE) {
            // Players get a full cube whenever the block entity holds an active volume sculpt;
            // other entities still collide with the detailed shape.
            if (ctx instanceof EntityCollisionContext playerContext
                    && playerContext.getEntity() instanceof Player
                    && sculptedBE.getSculptVolume().isActive()) {
                return Shapes.block();
            }
            // The first query builds the shape and stores it on the block entity; later queries
            // return the stored shape as long as getCachedCollisionShape gives it back non-null.
            VoxelShape cached = sculptedBE.getCachedCollisionShape();
            if (cached != null) return cached;
            VoxelShape result = buildCollisionShape(sculptedBE);
            sculptedBE.setCachedCollisionShape(result);
            return result;
        }
        // Without a SculptedBlockEntity at this position the cell collides as a full cube.
        return Shapes.block();
    }

    private VoxelShape buildCollisionShape(SculptedBlockEntity be) {
        // Volume sculpts use their closed shell; surface sculpts use a top heightfield.
        if (be.getSculptVolume().isActive()) {
            return SculptCollisionPolicy.buildVolumeCollision(be.getSculptVolume());
        }
        return SculptCollisionPolicy.buildSurfaceTopHeightfieldCollision(
                be::getDisplacements, be.getGridSize());
    }

    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Replacement follows the shared surface-carrier placement rule rather than the default
        // Block behaviour.
        return SurfaceCarrierPlacementFinalizer.canBeReplaced(state, context);
    }
}
