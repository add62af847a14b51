/*
 * Runs standalone checks of SurfaceExcavationTargets.physicalSolidSideOwner and
 * physicalSupportOwner against small supports packed into 27-bit masks around one fixed anchor.
 * main runs each scenario in turn. Every scenario builds a mask with bits, queries the lookups
 * with a hit point, an outward face and a liveness predicate, and checks the owner it expects with
 * require. The first unmet expectation throws AssertionError, so the OK line prints only when all
 * eight scenarios pass.
 */
package com.draritix.objanim.common.sculpt;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Verifies the physical support owner selection for surface hits against small packed supports
 * around a fixed anchor.
 */
public final class SurfaceNetBaselineSupportOwnerSelfTest {
    /**
     * Minimum corner of every test support. bits measures member offsets from it, so members must
     * lie between (10,20,30) and (12,22,32).
     */
    private static final long ANCHOR = BlockPos.asLong(10, 20, 30);

    private SurfaceNetBaselineSupportOwnerSelfTest() {
    }

    public static void main(final String[] args) {
        verifyCardinalSideStillWins();
        verifyUnusableCardinalFallsBackIntoSupport();
        verifyOutwardHalfSpaceIsNeverSelected();
        verifyNearestMemberWins();
        verifyUnusableCardinalFallsThroughToRemainingSupport();
        verifySelectionStaysInsideTheSupport();
        verifyEmptyAndRejectedInputsStayClosed();
        verifyDeterministicAcrossRepeatedCalls();
        System.out.println("SurfaceNetBaselineSupportOwnerSelfTest: OK");
    }

    private static void verifyCardinalSideStillWins() {
        // The hit (11.0, 20.5, 30.5) sits on the east face of (10,20,30), which is in the mask, so
        // both lookups are expected to name that cell; the always-true predicate lets the support
        // lookup agree with the strict one.
        final int mask = bits(pos(10, 20, 30), pos(10, 20, 31), pos(10, 21, 30),
                pos(10, 21, 31), pos(11, 20, 30));
        final BlockPos strict = SurfaceExcavationTargets.physicalSolidSideOwner(
                11.0d, 20.5d, 30.5d, Direction.EAST, ANCHOR, mask);
        require(pos(10, 20, 30).equals(strict),
                "strict cardinal owner changed for a plain axis-aligned wall");
        final BlockPos fallback = SurfaceExcavationTargets.physicalSupportOwner(
                11.0d, 20.5d, 30.5d, Direction.EAST, ANCHOR, mask, candidate -> true);
        require(strict.equals(fallback), "support owner did not defer to the live cardinal cell");
    }

    private static void verifyUnusableCardinalFallsBackIntoSupport() {
        final int mask = bits(pos(10, 20, 30), pos(10, 20, 31));
        // The cell under this UP hit at (11.4, 21.0, 30.5) is (11,20,30), which is not in the
        // mask, so the strict lookup must return null first; either member is then accepted from
        // the support lookup.
        final BlockPos strict = SurfaceExcavationTargets.physicalSolidSideOwner(
                11.4d, 21.0d, 30.5d, Direction.UP, ANCHOR, mask);
        require(strict == null, "test setup no longer reproduces the unusable cardinal cell");
        final BlockPos fallback = SurfaceExcavationTargets.physicalSupportOwner(
                11.4d, 21.0d, 30.5d, Direction.UP, ANCHOR, mask, candidate -> true);
        require(pos(10, 20, 30).equals(fallback) || pos(10, 20, 31).equals(fallback),
                "an unusable cardinal cell still resolved no owner at all");
    }

    private static void verifyOutwardHalfSpaceIsNeverSelected() {
        // With an UP face at y 20.0, the only member (10,21,30) lies on the outward side; the DOWN
        // case below mirrors this with the member under the plane y 21.0.
        final int aboveOnly = bits(pos(10, 21, 30));
        require(SurfaceExcavationTargets.physicalSupportOwner(10.5d, 20.0d, 30.5d,
                Direction.UP, ANCHOR, aboveOnly, candidate -> true) == null,
                "a member in the outward half space became a mutation target");
        final int belowOnly = bits(pos(10, 20, 30));
        require(SurfaceExcavationTargets.physicalSupportOwner(10.5d, 21.0d, 30.5d,
                Direction.DOWN, ANCHOR, belowOnly, candidate -> true) == null,
                "an inverted face selected a member in front of the hit");
    }

    private static void verifyNearestMemberWins() {
        // The center of (11,20,30) is 0.5 below the hit, against about 1.12 for (10,20,30), so the
        // nearer member is expected.
        final int mask = bits(pos(10, 20, 30), pos(11, 20, 30));
        final BlockPos owner = SurfaceExcavationTargets.physicalSupportOwner(
                11.5d, 21.0d, 30.5d, Direction.UP, ANCHOR, mask, candidate -> true);
        require(pos(11, 20, 30).equals(owner), "the farther support member outranked the nearer one");
    }

    private static void verifyUnusableCardinalFallsThroughToRemainingSupport() {
        // Confirms the strict lookup still returns (10,20,30), then rejects exactly that cell in
        // the predicate and expects (10,20,31) instead of null.
        final int mask = bits(pos(10, 20, 30), pos(10, 20, 31));
        final BlockPos cardinal = SurfaceExcavationTargets.physicalSolidSideOwner(
                11.0d, 20.5d, 30.5d, Direction.EAST, ANCHOR, mask);
        require(pos(10, 20, 30).equals(cardinal), "test setup no longer produces a live cardinal cell");
        require(pos(10, 20, 31).equals(SurfaceExcavationTargets.physicalSupportOwner(
                11.0d, 20.5d, 30.5d, Direction.EAST, ANCHOR, mask,
                candidate -> !pos(10, 20, 30).equals(candidate))),
                "an unusable cardinal cell killed the ray instead of using the rest of the support");
    }

    private static void verifySelectionStaysInsideTheSupport() {
        // Same geometry as the nearest-member case, but the predicate rejects (11,20,30); the
        // answer must be the remaining member (10,20,30), not a cell outside the mask.
        final int mask = bits(pos(10, 20, 30), pos(11, 20, 30));
        final BlockPos owner = SurfaceExcavationTargets.physicalSupportOwner(
                11.5d, 21.0d, 30.5d, Direction.UP, ANCHOR, mask,
                candidate -> !pos(11, 20, 30).equals(candidate));
        require(pos(10, 20, 30).equals(owner),
                "selection left the physical support when the nearest member was unusable");
    }

    private static void verifyEmptyAndRejectedInputsStayClosed() {
        // Each call breaks one input (null predicate, zero mask, null face, NaN coordinate,
        // predicate rejecting everything) of a query that otherwise has a member under the hit,
        // and each must return null.
        final int mask = bits(pos(10, 20, 30));
        require(SurfaceExcavationTargets.physicalSupportOwner(10.5d, 21.0d, 30.5d,
                Direction.UP, ANCHOR, mask, null) == null,
                "a missing liveness predicate did not fail closed");
        require(SurfaceExcavationTargets.physicalSupportOwner(10.5d, 21.0d, 30.5d,
                Direction.UP, ANCHOR, 0, candidate -> true) == null,
                "an empty support mask produced an owner");
        require(SurfaceExcavationTargets.physicalSupportOwner(10.5d, 21.0d, 30.5d,
                null, ANCHOR, mask, candidate -> true) == null,
                "a missing outward face produced an owner");
        require(SurfaceExcavationTargets.physicalSupportOwner(Double.NaN, 21.0d, 30.5d,
                Direction.UP, ANCHOR, mask, candidate -> true) == null,
                "a non-finite hit coordinate produced an owner");
        require(SurfaceExcavationTargets.physicalSupportOwner(10.5d, 21.0d, 30.5d,
                Direction.UP, ANCHOR, mask, candidate -> false) == null,
                "a fully rejecting predicate still produced an owner");
    }

    private static void verifyDeterministicAcrossRepeatedCalls() {
        // Sixteen identical queries go into a set; one non-null entry means every call returned
        // the same owner.
        final int mask = bits(pos(10, 20, 30), pos(10, 20, 31),
                pos(11, 20, 30), pos(11, 20, 31));
        final Set<BlockPos> seen = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            seen.add(SurfaceExcavationTargets.physicalSupportOwner(
                    10.5d, 21.0d, 30.5d, Direction.UP, ANCHOR, mask, candidate -> true));
        }
        require(seen.size() == 1 && !seen.contains(null),
                "repeated identical queries did not name one stable owner");
    }

    private static BlockPos pos(final int x, final int y, final int z) {
        return new BlockPos(x, y, z);
    }

    /** Packs members of the 3x3x3 support into a mask indexed x-major, z-middle, y-minor from the anchor. */
    private static int bits(final BlockPos... members) {
        final int anchorX = BlockPos.getX(ANCHOR);
        final int anchorY = BlockPos.getY(ANCHOR);
        final int anchorZ = BlockPos.getZ(ANCHOR);
        int mask = 0;
        for (final BlockPos member : members) {
            final int dx = member.getX() - anchorX;
            final int dy = member.getY() - anchorY;
            final int dz = member.getZ() - anchorZ;
            if (dx < 0 || dx > 2 || dy < 0 || dy > 2 || dz < 0 || dz > 2) {
                throw new AssertionError("Test member outside the 3x3x3 support: " + member);
            }
            // For example (11,20,31) has offsets dx 1, dz 1, dy 0, so it sets bit 1*9 + 1*3 + 0 =
            // 12; the highest index is 26, and a duplicate member sets the same bit again.
            mask |= 1 << (dx * 9 + dz * 3 + dy);
        }
        return mask;
    }

    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
