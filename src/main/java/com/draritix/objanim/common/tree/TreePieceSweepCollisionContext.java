/*
 * Marks block-collision queries made while a moving tree piece is swept through the world. Shape
 * code that receives any CollisionContext can detect such a sweep through the static helpers and
 * read its settings: exact surface-net shapes, exact standing-tree shapes, and which cut stump
 * root's proxy to ignore. Instances come only from the factories, which reuse shared contexts when
 * no stump is excluded.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TreePieceSweepCollisionContext implements CollisionContext {
    /** Shared sweep context with no excluded stump and no exact-shape flags. */
    public static final TreePieceSweepCollisionContext INSTANCE =
            new TreePieceSweepCollisionContext(null, false, false);

    private static final TreePieceSweepCollisionContext EXACT_SURFACE_NET =
            new TreePieceSweepCollisionContext(null, true, false);

    private static final TreePieceSweepCollisionContext EXACT_SURFACE_NET_AND_STANDING_TREES =
            new TreePieceSweepCollisionContext(null, true, true);

    /**
     * Root of the one cut stump whose proxy the sweep ignores, or null for none. It is stored via
     * immutable(), so later moves of a mutable position passed in do not shift it.
     */
    private final BlockPos excludedCutStumpRoot;
    private final boolean exactSurfaceNet;
    private final boolean exactStandingTrees;

    private TreePieceSweepCollisionContext(
            BlockPos excludedCutStumpRoot,
            boolean exactSurfaceNet,
            boolean exactStandingTrees) {
        this.excludedCutStumpRoot = excludedCutStumpRoot == null ? null : excludedCutStumpRoot.immutable();
        this.exactSurfaceNet = exactSurfaceNet;
        this.exactStandingTrees = exactStandingTrees;
    }

    /**
     * Sweep context that excludes only the cut stump proxy rooted at the given
     * position; both exact-shape flags stay off.
     */
    public static TreePieceSweepCollisionContext excludingCutStumpAt(BlockPos root) {
        // A null root gives the shared INSTANCE, which every helper treats as excluding nothing.
        return root == null ? INSTANCE : new TreePieceSweepCollisionContext(root, false, false);
    }

    /**
     * Controlled-sweep contexts. Without an excluded stump, the cached
     * combinations are reused; otherwise a new context is created.
     */
    public static TreePieceSweepCollisionContext exactSweep(
            BlockPos excludedCutStumpRoot,
            boolean exactSurfaceNet,
            boolean exactStandingTrees) {
        // Only three of the four flag pairs are cached. With no root, surface net off and standing
        // trees on falls through and allocates, as does every call with a root. The helpers read
        // fields rather than compare identity, so fresh and cached contexts behave alike.
        if (excludedCutStumpRoot == null) {
            if (exactSurfaceNet && exactStandingTrees) {
                return EXACT_SURFACE_NET_AND_STANDING_TREES;
            }
            if (exactSurfaceNet && !exactStandingTrees) {
                return EXACT_SURFACE_NET;
            }
            if (!exactSurfaceNet && !exactStandingTrees) {
                return INSTANCE;
            }
        }
        return new TreePieceSweepCollisionContext(excludedCutStumpRoot, exactSurfaceNet, exactStandingTrees);
    }

    /**
     * True for every context of this class, including INSTANCE with both flags off.
     */
    public static boolean isTreePieceSweep(CollisionContext context) {
        return context instanceof TreePieceSweepCollisionContext;
    }

    public static boolean hasExactSurfaceNet(CollisionContext context) {
        return context instanceof TreePieceSweepCollisionContext treeContext && treeContext.exactSurfaceNet;
    }

    public static boolean hasExactStandingTrees(CollisionContext context) {
        return context instanceof TreePieceSweepCollisionContext treeContext && treeContext.exactStandingTrees;
    }

    /**
     * Matches by BlockPos equality, so any position with the same coordinates counts. A null
     * stumpPos, or a context with no excluded root, gives false.
     */
    public static boolean excludesCutStumpProxyAt(CollisionContext context, BlockPos stumpPos) {
        return context instanceof TreePieceSweepCollisionContext treeContext
                && treeContext.excludedCutStumpRoot != null
                && treeContext.excludedCutStumpRoot.equals(stumpPos);
    }

    /**
     * No entity stands behind a sweep, so it holds no item, cannot stand on fluid and is not
     * descending. isAbove returns the caller's default rather than testing a position.
     */
    @Override public boolean isHoldingItem(Item item) { return false; }
    @Override public boolean canStandOnFluid(FluidState fluid, FluidState flowingFluid) { return false; }
    @Override public boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue) { return defaultValue; }
    @Override public boolean isDescending() { return false; }
}
