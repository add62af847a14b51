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
        AABB cells = positions == null ? null : SculptDetachedMovingBudget.eventBounds(positions);
        if (cells == null || cells.getXsize() > MAX_AXIS_SPAN || cells.getYsize() > MAX_AXIS_SPAN
                || cells.getZsize() > MAX_AXIS_SPAN) {
            return null;
        }
        return cells.inflate(SUPPORT_MARGIN);
    }
}
