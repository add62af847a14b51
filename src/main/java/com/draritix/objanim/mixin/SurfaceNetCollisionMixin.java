/*
 * Intercepts the context-aware block collision shape query at its start and, in a fixed order of
 * checks, either returns an empty shape, returns a rebuilt terrain shape, or returns without
 * setting a value so the vanilla shape is used. Machine-covered cells and standing trees held by
 * the mover's snapshot are dropped first, then proxies of exact tree-piece sweeps, and then
 * terrain cells, which are emptied for an exact sweep, kept for a conservative fallback, or
 * rebuilt as surface shapes. Every return that sets no value leaves the vanilla method to run
 * unchanged.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.api.SurfaceNetDrillApi;
import com.draritix.objanim.common.collision.EntityMoveCollisionCoordinator;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;
import com.draritix.objanim.common.sculpt.SurfaceNetPlayerCollision;
import com.draritix.objanim.common.sculpt.SurfaceNetTerrainCollision;
import com.draritix.objanim.common.tree.TreePieceSweepCollisionContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Block collision with a context: SurfaceNet terrain, air and snow ramps get the surface shape,
 * and coarse proxies that an exact provider already represents for this query are dropped.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class SurfaceNetCollisionMixin {

    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"), cancellable = true)
    private void objanim$surfaceNetTerrainCollisionWithContext(BlockGetter level, BlockPos pos,
            CollisionContext context, CallbackInfoReturnable<net.minecraft.world.phys.shapes.VoxelShape> cir) {
        // Null arguments and the empty block getter leave the vanilla shape untouched.
        if (level == null || pos == null || level instanceof EmptyBlockGetter) return;
        BlockState state = (BlockState) (Object) this;
        // A context that is not an entity context gives a null mover, and every mover-specific
        // branch below is then skipped.
        Entity entity = context instanceof EntityCollisionContext entityContext ? entityContext.getEntity() : null;
        // A machine's collision snapshot already holds the surface cells it covers for this mover.
        if (SurfaceNetDrillApi.maySuppressMachineSurfaceCollisionProxy(level, pos, state, entity)) {
            cir.setReturnValue(Shapes.empty());
            return;
        }
        // A standing tree held by the mover's joint OBJ snapshot is clipped by its triangles.
        if (entity != null && VrrwTreeCompat.isTreePart(state) && level instanceof Level realLevel) {
            // Resolving a controller needs a real Level, hence the pattern match above; a null
            // result falls through to the next check.
            VrrwTreeCompat.TreeInfo tree = VrrwTreeCompat.resolveController(realLevel, pos);
            // Either the tree provider or its proxy provider holding this root is enough to drop
            // the block box.
            if (tree != null && (EntityMoveCollisionCoordinator.maySuppressObjExternalProxy(
                    entity, ObjCollisionProvider.VRRW_TREE_PROVIDER, tree.root())
                    || EntityMoveCollisionCoordinator.maySuppressObjExternalProxy(
                    entity, ObjCollisionProvider.VRRW_TREE_PROXY_PROVIDER, tree.root()))) {
                cir.setReturnValue(Shapes.empty());
                return;
            }
        }
        if (objanim$suppressExactTreeSweepProxy(level, pos, state, context)) {
            cir.setReturnValue(Shapes.empty());
            return;
        }
        // represented marks cells the terrain code can rebuild a shape for; visualSnow marks snow
        // whose block collision is suppressed.
        boolean represented = SurfaceNetTerrainCollision.shouldReplaceCollision(state)
                || SurfaceNetTerrainCollision.isAirRampBlock(level, pos, state)
                || SurfaceNetTerrainCollision.isSnowOverlayRampBlock(level, pos, state);
        boolean visualSnow = SurfaceNetTerrainCollision.shouldSuppressSnowCollision(level, pos, state);
        // With neither flag set the block is ordinary and keeps vanilla collision.
        if (!represented && !visualSnow) return;
        // The exact sweep clips this cell itself; the conservative fallback keeps the vanilla box.
        if (entity != null && SurfaceNetPlayerCollision.useExactSculptCollision(entity, level, pos)) {
            cir.setReturnValue(Shapes.empty());
            return;
        }
        // Returning without a value keeps the vanilla box for this mover.
        if (entity != null && SurfaceNetPlayerCollision.useConservativeSculptFallback(entity, level, pos)) return;
        // Reached only for suppressed snow the terrain code does not represent, which ends up with
        // no collision.
        if (!represented) {
            cir.setReturnValue(Shapes.empty());
            return;
        }
        // Outside the collision LOD the vanilla shape is kept rather than building a surface
        // shape.
        if (!SurfaceNetTerrainCollision.isEntityInCollisionLod(context)) return;
        // A mover using prepared walking collision gets a shape capped by its support ceiling;
        // other movers and entity-less queries get the plain terrain shape.
        cir.setReturnValue(entity != null && SurfaceNetPlayerCollision.usePreparedWalkingCollision(entity, pos)
                ? SurfaceNetTerrainCollision.buildWalkingCollision(level, pos,
                        SurfaceNetPlayerCollision.preparedWalkingSupportCeiling(entity))
                : SurfaceNetTerrainCollision.buildCollision(level, pos));
    }

    /**
     * A tree-piece sweep that carries its own exact SurfaceNet or standing-tree query skips the
     * block proxies those queries represent.
     */
    @Unique
    private static boolean objanim$suppressExactTreeSweepProxy(BlockGetter level, BlockPos pos, BlockState state,
            CollisionContext context) {
        // Contexts that are not tree-piece sweeps never suppress here.
        if (!TreePieceSweepCollisionContext.isTreePieceSweep(context)) return false;
        // The surface test here uses isPhysicalSurfaceSource where the main query uses
        // shouldReplaceCollision.
        if (TreePieceSweepCollisionContext.hasExactSurfaceNet(context)
                && (SurfaceNetDensityField.isPhysicalSurfaceSource(level, pos, state)
                || SurfaceNetTerrainCollision.isAirRampBlock(level, pos, state)
                || SurfaceNetTerrainCollision.isSnowOverlayRampBlock(level, pos, state))) {
            return true;
        }
        // A standing-tree block is dropped only when a standing tree instance exists for the
        // resolved root, not merely because the sweep asks for standing trees.
        if (TreePieceSweepCollisionContext.hasExactStandingTrees(context)
                && VrrwTreeCompat.isTreePart(state) && level instanceof Level realLevel) {
            VrrwTreeCompat.TreeInfo tree = VrrwTreeCompat.resolveController(realLevel, pos);
            return tree != null && ObjCollisionProvider.standingTreeInstance(realLevel, tree.root()) != null;
        }
        // Anything else continues through the main query's terrain checks.
        return false;
    }
}
