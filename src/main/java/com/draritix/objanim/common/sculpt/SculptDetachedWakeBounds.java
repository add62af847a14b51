package com.draritix.objanim.common.sculpt;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Wake query box for a block event: the changed cells widened by SUPPORT_MARGIN. There is no cap on
 * the number of positions, but a spread of MAX_AXIS_SPAN blocks or more on any axis gives null
 * instead of an oversized query.
 */
final class SculptDetachedWakeBounds {
    static final int MAX_AXIS_SPAN = 64;
    private static final double SUPPORT_MARGIN = 2.0D;

    private SculptDetachedWakeBounds() {
    }

    /** Null entries are skipped; null when no position is left or an axis spans 64 blocks. */
    static AABB compute(List<BlockPos> positions) {
        if (positions == null) return null;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : positions) {
            if (pos == null) continue;
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        if (minX == Integer.MAX_VALUE) return null;
        if ((long) maxX - minX >= MAX_AXIS_SPAN || (long) maxY - minY >= MAX_AXIS_SPAN
                || (long) maxZ - minZ >= MAX_AXIS_SPAN) {
            return null;
        }
        return new AABB(minX, minY, minZ, maxX + 1.0D, maxY + 1.0D, maxZ + 1.0D).inflate(SUPPORT_MARGIN);
    }
}
