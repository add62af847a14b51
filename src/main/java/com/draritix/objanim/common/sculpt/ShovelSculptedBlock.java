/*
 * Supplies a sculpted block whose look and shape come from its ShovelSculptedBlockEntity. It is
 * fully opaque to light and is drawn by the block entity's renderer instead of a block model. Its
 * outline is a snow layer for snow overlays and a full cube otherwise. Collision is settled by a
 * fixed order of checks, and only the last one, the built sculpt shape, is cached on the block
 * entity. Scheduled ticks and replacement rules are delegated to other sculpt helpers.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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

public class ShovelSculptedBlock extends Block implements EntityBlock {

    public ShovelSculptedBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // Fifteen is the highest light-blocking value, so no light passes through the cell.
        return 15;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShovelSculptedBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the block model, so the block entity renderer draws
        // everything seen here.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Runs only when a tick has been scheduled for this position; all work happens in the
        // retirement helper.
        SurfaceZeroCarrierRetirement.onScheduledTick(level, pos, state);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        BlockEntity be = level.getBlockEntity(pos);
        // Snow overlays outline like the snow they replaced, so targeting matches what the player
        // sees.
        if (be instanceof ShovelSculptedBlockEntity shovelBE && shovelBE.isSnowOverlay()) {
            BlockState original = shovelBE.getSnowOriginalState();
            // A missing or non-snow stored state falls back to the default snow state, so the snow
            // shape lookup always has a snow state to read.
            if (original == null || !original.is(Blocks.SNOW)) {
                original = Blocks.SNOW.defaultBlockState();
            }
            return original.getShape(level, pos, ctx);
        }
        return Shapes.block();
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The exact-collision check runs before the conservative fallback, so when both apply the
        // cell has no vanilla collision at all.
        if (ctx instanceof EntityCollisionContext entityContext
                && SurfaceNetPlayerCollision.useExactSculptCollision(
                        entityContext.getEntity(), level, pos)) {
            return Shapes.empty();
        }
        if (ctx instanceof EntityCollisionContext fallbackContext
                && SurfaceNetPlayerCollision.useConservativeSculptFallback(
                        fallbackContext.getEntity(), level, pos)) {
            return Shapes.block();
        }
        // Any other block entity, or none, ends at the full cube below.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof ShovelSculptedBlockEntity shovelBE) {
            // Players collide with the full cell while a volume sculpt is active.
            if (ctx instanceof EntityCollisionContext playerContext
                    && playerContext.getEntity() instanceof Player
                    && shovelBE.getSculptVolume().isActive()) {
                return Shapes.block();
            }

            // Snow overlays collide like the original snow layer unless collision is visual-only.
            if (shovelBE.isSnowOverlay()) {
                if (SnowSculptedBlock.usesVisualOnlyCollision()) {
                    return Shapes.empty();
                }
                BlockState original = shovelBE.getSnowOriginalState();
                if (original == null || !original.is(Blocks.SNOW)) {
                    original = Blocks.SNOW.defaultBlockState();
                }
                return original.getCollisionShape(level, pos, ctx);
            }

            // Cache the built collision shape on the BlockEntity.
            VoxelShape cached = shovelBE.getCachedCollisionShape();
            // Player-volume and snow-overlay results are returned before this point, so they are
            // never written to the cache.
            if (cached != null) return cached;
            VoxelShape result = buildCollisionShape(shovelBE);
            shovelBE.setCachedCollisionShape(result);
            return result;
        }
        return Shapes.block();
    }

    /**
     * Picks the volume shell when a volume sculpt is active and the top heightfield otherwise, so
     * the cached shape matches the sculpt mode in force when it was built.
     */
    private VoxelShape buildCollisionShape(ShovelSculptedBlockEntity be) {
        // Volume sculpts use their closed shell; surface sculpts use a top heightfield.
        if (be.getSculptVolume().isActive()) {
            return SculptCollisionPolicy.buildVolumeCollision(be.getSculptVolume());
        }

        // The displacement getter is passed as a method reference, so the policy reads
        // displacements from the block entity while it builds.
        return SculptCollisionPolicy.buildSurfaceTopHeightfieldCollision(
                be::getDisplacements, be.getGridSize());
    }

    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Whether a placement may overwrite this block is decided entirely by the placement
        // finalizer.
        return SurfaceCarrierPlacementFinalizer.canBeReplaced(state, context);
    }
}
