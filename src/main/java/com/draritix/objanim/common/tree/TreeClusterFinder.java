package com.draritix.objanim.common.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Flood-fills a tree: collects the contiguous trunk column from the anchor upward, then floods the branch blobs
 * horizontally attached to that column. Operates on block naming heuristics only.
 */
public final class TreeClusterFinder {
    private TreeClusterFinder() {}

    /**
     * The anchor is never listed in pieces. Pieces are copied from a HashSet, so their order
     * carries no meaning.
     */
    public static final class Cluster {
        /** Base anchor of the tree; not included in the pieces. */
        public final BlockPos anchor;
        public final List<BlockPos> pieces;

        public Cluster(BlockPos anchor, List<BlockPos> pieces) {
            this.anchor = anchor;
            this.pieces = pieces;
        }
    }

    /**
     * Find tree starting from a block that is trunk or branch.
     * If the starting block is a branch next to a trunk, that horizontal trunk neighbour becomes the anchor.
     */
    public static Cluster find(Level level, BlockPos start) {
        BlockState startState = level.getBlockState(start);
        BlockPos anchor = start;

        if (BlockNameHelper.isBranch(startState)) {
            // Only horizontal neighbours are tried, in north, south, east, west order, and the
            // first trunk wins. If none is a trunk, the start stays the anchor.
            for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                BlockPos n = start.relative(d);
                if (BlockNameHelper.isTrunk(level.getBlockState(n))) {
                    anchor = n;
                    break;
                }
            }
        }

        ArrayList<BlockPos> trunk = new ArrayList<>();
        BlockPos cur = anchor;
        // The 256-block cap bounds the upward scan. A taller column is cut off at 256 blocks.
        for (int i = 0; i < 256; i++) {
            BlockState s = level.getBlockState(cur);
            if (!BlockNameHelper.isTrunk(s)) {
                break;
            }
            trunk.add(cur);
            cur = cur.above();
        }

        HashSet<BlockPos> out = new HashSet<>();
        // The anchor is skipped as a piece, but the branches beside it are still flooded.
        for (int i = 0; i < trunk.size(); i++) {
            BlockPos tp = trunk.get(i);
            if (!tp.equals(anchor)) {
                out.add(tp);
            }
            for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                BlockPos np = tp.relative(d);
                if (BlockNameHelper.isBranch(level.getBlockState(np))) {
                    collectBranchBlob(level, np, out);
                }
            }
        }

        return new Cluster(anchor, new ArrayList<>(out));
    }

    /**
     * The flood spreads only horizontally, so a branch block joined only above or below is not
     * reached. The shared set also serves as the visited set, which ends the flood and keeps blobs
     * touching two trunk blocks from being collected twice.
     */
    private static void collectBranchBlob(Level level, BlockPos start, Set<BlockPos> out) {
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(start);
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            if (out.contains(p)) {
                continue;
            }
            BlockState s = level.getBlockState(p);
            if (!BlockNameHelper.isBranch(s)) {
                continue;
            }
            out.add(p);
            for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                q.add(p.relative(d));
            }
        }
    }
}
