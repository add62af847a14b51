/*
 * Partly chopped block whose shapes come from its AxeChoppedBlockEntity. An ordinary chopped block
 * gets a notch: full slabs below and above a band centred on the hit height, with a core inset by
 * the current depth on all four sides inside the band. A block flagged as a VRRW tree uses a root
 * shape obtained from its entity instead. For entities, its collision is empty when tree mode is
 * OFF or when the collision coordinator allows suppression. When a tree block is replaced on the
 * server, its collision segments and persisted standing-tree record are removed. Drawing is left
 * to the block entity renderer.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.collision.EntityMoveCollisionCoordinator;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.config.CollisionSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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

/** Partly chopped block: notched collision shape, or delegated VRRW tree collision. */
public class AxeChoppedBlock extends Block implements EntityBlock {
    /**
     * Two full-height boxes in sixteenths, 8 wide by 12 deep and 12 wide by 8 deep, whose union
     * gives a plus-shaped footprint. It is passed to the entity whenever a tree's root shape is
     * requested.
     */
    private static final VoxelShape VRRW_ROOT_COLLISION = Shapes.or(
            Block.box(4.0d, 0.0d, 2.0d, 12.0d, 16.0d, 14.0d),
            Block.box(2.0d, 0.0d, 4.0d, 14.0d, 16.0d, 12.0d));

    public AxeChoppedBlock(BlockBehaviour.Properties props) { super(props); }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AxeChoppedBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The outline follows the collision shape, so targeting also sees the notch. A tree keeps
        // its root outline whatever tree mode or suppression does to its collision.
        if (level.getBlockEntity(pos) instanceof AxeChoppedBlockEntity axeBE && axeBE.isVrrwTree()) {
            // For trees the outline skips the tree-mode and suppression checks, so targeting still
            // works when collision is emptied.
            return axeBE.getVrrwRootCollisionShape(VRRW_ROOT_COLLISION);
        }
        return getCollisionShape(state, level, pos, ctx);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                        CollisionContext ctx) {
        BlockEntity be = level.getBlockEntity(pos);
        // Without a matching block entity, for example before it is loaded, the block acts as a
        // full cube.
        if (!(be instanceof AxeChoppedBlockEntity axeBE)) return Shapes.block();
        if (axeBE.isVrrwTree()) {
            // Only entity contexts consult tree mode and suppression. Any other context gets the
            // root shape.
            if (ctx instanceof EntityCollisionContext entityContext) {
                var mode = CollisionSettings.treeMode();
                if (mode == CollisionSettings.TreeMode.OFF) return Shapes.empty();
                // OBJ_BVH asks about the standing_tree provider, and every other mode that is not
                // OFF asks about the proxy provider.
                String provider = mode == CollisionSettings.TreeMode.OBJ_BVH
                        ? "vrrw_trees_and_landscape:standing_tree"
                        : "vrrw_trees_and_landscape:standing_tree_proxy";
                if (EntityMoveCollisionCoordinator.maySuppressObjExternalProxy(
                        entityContext.getEntity(), provider, pos)) return Shapes.empty();
            }
            return axeBE.getVrrwRootCollisionShape(VRRW_ROOT_COLLISION);
        }
        float d = axeBE.getCurrentDepth();
        // A depth below 0.01 is treated as unnotched.
        if (d < 0.01f) return Shapes.block();
        float hitY = axeBE.getHitY();
        float startY = hitY + AxeChoppedBlockEntity.RING_HALF_HEIGHT;
        float endY = hitY - AxeChoppedBlockEntity.RING_HALF_HEIGHT;
        VoxelShape bottom = Shapes.box(0, 0, 0, 1, endY, 1);
        VoxelShape top = Shapes.box(0, startY, 0, 1, 1, 1);
        // Coordinates are in block units from 0 to 1. For example, with d = 0.25 the core spans
        // 0.25 to 0.75 on x and z inside the band.
        VoxelShape middle = Shapes.box(d, endY, d, 1 - d, startY, 1 - d);
        return Shapes.or(bottom, top, middle);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Cleanup runs only when the block actually changes to a different block and only on the
        // server side.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof AxeChoppedBlockEntity chopped
                && chopped.isVrrwTree()) {
            var tree = new VrrwTreeCompat.TreeInfo(pos, chopped.getVrrwWoodType(),
                    chopped.getVrrwVariantId(), chopped.isVrrwProcedural(), true,
                    chopped.getVrrwScale(), chopped.getVrrwTreeYawRad());
            VrrwTreeCompat.removeCollisionSegments(level, tree, chopped.getOriginalState());
            ObjCollisionProvider.removePersistedStandingTree(level, pos);
        }
        // The entity's tree data is read before this call, because super.onRemove removes the
        // block entity of an entity block that is being replaced.
        super.onRemove(state, level, pos, newState, moved);
    }

}
