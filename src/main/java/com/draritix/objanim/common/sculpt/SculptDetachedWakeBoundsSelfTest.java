/*
 * Self-tests for SculptDetachedWakeBounds.compute, run from main and stopping at the first
 * AssertionError. They check that a large but compact set of positions still yields a box, that a
 * wide spread yields null, and that null entries are ignored.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class SculptDetachedWakeBoundsSelfTest {
    private SculptDetachedWakeBoundsSelfTest() {}

    public static void main(String[] args) {
        compactExplosionAboveOldCountCapStillWakes();
        oversizedSpreadFailsClosedEarly();
        nullEntriesDoNotExpandTheQuery();
        System.out.println("SculptDetachedWakeBoundsSelfTest OK");
    }

    /**
     * 400 positions on a 20 by 20 layer at y = 64. The expected box reaches two blocks beyond the
     * block extents: X runs from 0 - 2 = -2 to 20 + 2 = 22, and Y from 64 - 2 = 62 to 65 + 2 = 67.
     */
    private static void compactExplosionAboveOldCountCapStillWakes() {
        List<BlockPos> affected = new ArrayList<>();
        for (int z = 0; z < 20; z++)
            for (int x = 0; x < 20; x++) affected.add(new BlockPos(x, 64, z));
        check(affected.size() > 256, "regression fixture did not cross old count cap");

        AABB bounds = SculptDetachedWakeBounds.compute(affected);
        check(bounds != null, "compact >256-block explosion was incorrectly rejected");
        check(bounds.minX == -2.0D && bounds.maxX == 22.0D
                && bounds.minY == 62.0D && bounds.maxY == 67.0D
                && bounds.minZ == -2.0D && bounds.maxZ == 22.0D,
                "compact explosion produced the wrong wake envelope");
    }

    private static void oversizedSpreadFailsClosedEarly() {
        // Two positions 64 blocks apart on X must give null instead of a box.
        AABB bounds = SculptDetachedWakeBounds.compute(List.of(
                BlockPos.ZERO, new BlockPos(64, 0, 0)));
        check(bounds == null, "wake query exceeded the hard axis cap");
    }

    private static void nullEntriesDoNotExpandTheQuery() {
        List<BlockPos> affected = new ArrayList<>();
        affected.add(null);
        affected.add(new BlockPos(4, 5, 6));
        AABB bounds = SculptDetachedWakeBounds.compute(affected);
        // Only (4,5,6) counts, giving X from 4 - 2 = 2 to 5 + 2 = 7.
        check(bounds != null && bounds.minX == 2.0D && bounds.maxX == 7.0D,
                "null event entries corrupted the wake envelope");
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
