package com.draritix.objanim.common.block;

import com.draritix.objanim.common.collision.EntityMoveCollisionCoordinator;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.common.tree.TreeDecay;
import com.draritix.objanim.common.tree.TreeHarvest;
import com.draritix.objanim.common.tree.TreePieceMass;
import com.draritix.objanim.common.tree.TreePieceSweepCollisionContext;
import com.draritix.objanim.common.tree.TreeWood;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** What is left of a felled tree: a column up to the ring, or the stump of a VRRW tree model. */
public class CutStumpBlock extends Block implements EntityBlock {
    /** Outcome of one shovel harvest; DEFERRED leaves the stump for a later try. */
    public enum ShovelHarvestResult { COLLECTED, STALE, INVALID_TOOL, DEFERRED }

    public CutStumpBlock(BlockBehaviour.Properties props) { super(props); }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CutStumpBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The outline keeps the stump's form whatever the collision setting, so it stays selectable.
        return level.getBlockEntity(pos) instanceof CutStumpBlockEntity stump ? column(stump) : Shapes.block();
    }

    /** The stump's column: a full-width box, or the cross of a VRRW tree, up to its ring. */
    private static VoxelShape column(CutStumpBlockEntity stump) {
        // The column reaches the ring, at least one pixel and at most the block.
        float top = Float.isFinite(stump.getRingY()) ? Math.max(0.0625f, Math.min(1.0f, stump.getRingY())) : 1.0f;
        if (!stump.isVrrwTree()) return Shapes.box(0, 0, 0, 1, top, 1);
        return Shapes.or(Block.box(4.0d, 0.0d, 2.0d, 12.0d, top * 16.0d, 14.0d),
                Block.box(2.0d, 0.0d, 4.0d, 14.0d, top * 16.0d, 12.0d));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                        CollisionContext ctx) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof CutStumpBlockEntity stump)) return Shapes.block();
        if (!stump.isVrrwTree()) return column(stump);
        boolean authored = !stump.isVrrwProcedural();
        boolean physical = CollisionSettings.treeMode() == CollisionSettings.TreeMode.OBJ_BVH
                && level instanceof Level realLevel
                && ObjCollisionSpatialIndex.isPhysicalRegistered(realLevel, ObjCollisionProvider.cutStumpOwner(pos));
        if (suppressesTreePieceSweepProxy(ctx, pos, authored, physical)) return Shapes.empty();
        if (ctx instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.getEntity();
            if (CollisionSettings.treeMode() == CollisionSettings.TreeMode.OFF) return Shapes.empty();
            // The mover's joint OBJ snapshot holds this stump's triangles, so the cube would only
            // double the contact.
            if (EntityMoveCollisionCoordinator.maySuppressObjExternalProxy(entity,
                    ObjCollisionProvider.CUT_STUMP_PROVIDER, pos)) return Shapes.empty();
        }
        return column(stump);
    }

    /**
     * A tree-piece sweep drops the stump safety cube when it excludes this very stump, or when
     * the stump is an authored model whose exact mesh is physically registered and swept itself.
     */
    public static boolean suppressesTreePieceSweepProxy(CollisionContext context, BlockPos pos,
                                                        boolean authoredStump, boolean physicalMesh) {
        if (TreePieceSweepCollisionContext.excludesCutStumpProxyAt(context, pos)) return true;
        return TreePieceSweepCollisionContext.isTreePieceSweep(context) && authoredStump && physicalMesh;
    }

    /** Rots the stump once its lifetime since the cut is over; an early tick waits for the rest. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof CutStumpBlockEntity stump)) return;
        if (TreeDecay.isRotten(level.getGameTime(), stump.getCutStartGameTime(), TreeDecay.STUMP_TICKS)) {
            level.removeBlock(pos, false);
        } else if (stump.getCutStartGameTime() > 0L) {
            stump.ensureDecayScheduled();
        }
    }

    public static boolean isShovel(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(ItemTags.SHOVELS);
    }

    /**
     * Digs the whole stump out: its remaining wood becomes log, bark and wood-piece drops. The
     * stump is paid once; if the drops are refused, the claim is released and the stump restored.
     */
    public static ShovelHarvestResult harvestWithShovel(ServerLevel level, BlockPos root,
                                                        CutStumpBlockEntity stump, LivingEntity worker) {
        if (worker == null || !isShovel(worker.getMainHandItem())) return ShovelHarvestResult.INVALID_TOOL;
        if (level == null || root == null || stump == null || stump.isRemoved()
                || level.getBlockEntity(root) != stump) return ShovelHarvestResult.STALE;
        String modelPath = VrrwTreeCompat.objModelPath(stump.getVrrwWoodType(), stump.getVrrwVariantId(), false);
        ObjCollisionMesh source = modelPath == null ? null
                : ObjCollisionMeshCache.getOrLoad(modelPath, ObjCollisionProfile.TREE_TRUNK_STATIC);
        if (source == null || source.isEmpty() || !stump.canMeasureVrrwHarvestAgainst(
                source.rootComponent(), source.componentGeometrySignature())) {
            return ShovelHarvestResult.DEFERRED;
        }
        if (!stump.claimFinalHarvest()) return ShovelHarvestResult.STALE;
        CompoundTag snapshot = new CompoundTag();
        stump.saveAdditional(snapshot, level.registryAccess());
        float volume = TreePieceMass.sectionVolume(snapshot, source.minY, stump.getRingY());
        List<ItemStack> stacks = TreeHarvest.toStacks(
                TreeWood.fromName(stump.getVrrwWoodType()), volume, level.getRandom());
        BlockState state = level.getBlockState(root);
        if (!level.removeBlock(root, false)) {
            stump.releaseFinalHarvestClaim();
            return ShovelHarvestResult.DEFERRED;
        }
        TreeHarvest.DropTransaction drops = TreeHarvest.beginDrop(level, Vec3.atCenterOf(root), stacks);
        if (drops != null && drops.remainsValid()) {
            drops.commit();
            return ShovelHarvestResult.COLLECTED;
        }
        if (drops != null) drops.rollback();
        stump.releaseFinalHarvestClaim();
        if (level.setBlock(root, state, Block.UPDATE_ALL)
                && level.getBlockEntity(root) instanceof CutStumpBlockEntity restored) {
            restored.restoreAfterFailedHarvest(snapshot, level.registryAccess());
        }
        return ShovelHarvestResult.DEFERRED;
    }
}
