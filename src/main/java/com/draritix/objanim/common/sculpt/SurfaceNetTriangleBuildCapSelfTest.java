/*
 * Checks the triangle build cap by running four limit and attempt pairs through the cap probe and
 * comparing its retained count and overflow flag with expected values. Any mismatch throws an
 * AssertionError; otherwise a success line is printed.
 */
package com.draritix.objanim.common.sculpt;

/**
 * Pure-Java check of the triangle build cap: retained count and overflow flag for given limits and attempts.
 */
public final class SurfaceNetTriangleBuildCapSelfTest {
    private SurfaceNetTriangleBuildCapSelfTest() {
    }

    public static void main(final String[] args) {
        // The expected values keep the retained count at the limit and set the overflow flag only
        // when attempts exceed that limit.
        requireProbe(0, 0, 0, false);
        requireProbe(0, 1, 0, true);
        requireProbe(2, 2, 2, false);
        requireProbe(2, 3, 2, true);
        System.out.println("SurfaceNetTriangleBuildCapSelfTest: OK");
    }

    private static void requireProbe(
            final int limit, final int candidateAttempts, final int retained, final boolean overflowed) {
        final SurfaceNetCollisionCache.TriangleBuildCapProbe probe =
                SurfaceNetCollisionCache.exactTriangleBuildCapForTest(limit, candidateAttempts);
        // A correct count with a wrong flag still fails.
        if (probe.retained() != retained || probe.overflowed() != overflowed) {
            throw new AssertionError("limit=" + limit + " attempts=" + candidateAttempts
                    + " expected retained=" + retained + " overflow=" + overflowed
                    + " actual=" + probe);
        }
    }
}
