/*
 * Exercises the test hooks of SurfaceNetCollisionCache for the machine collision snapshot: caller
 * buffer sizes, envelope and grid caps, exact float-to-double copying of one triangle with its
 * source cell, and the section build and copy caps. Each case compares a returned status code or
 * probe record with expected values and throws AssertionError at the first mismatch; main runs the
 * five groups in sequence and prints OK only if all pass.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.BlockPos;

/** Self-test of the public machine snapshot's envelope/count contract. */
public final class SurfaceNetMachineCollisionSnapshotSelfTest {
    /**
     * Local copies of the cache's status codes that must stay equal to what the hooks return; code
     * 2 is never checked here.
     */
    private static final int INVALID = 0;
    private static final int READY = 1;
    private static final int OVERFLOW = 3;

    private SurfaceNetMachineCollisionSnapshotSelfTest() {}

    public static void main(String[] args) {
        testCallerBufferContract();
        testEnvelopeCaps();
        testTriangleWideningAndPhysicalSource();
        testDenseSectionUsesLocalEnvelopeCap();
        testHardSectionOverflowIsGenerationBound();
        System.out.println("SurfaceNetMachineCollisionSnapshotSelfTest: OK");
    }


    /**
     * Worked sizes: 128 * 128 = 16384 triangles, so a 196608-double triangle buffer (12 per
     * triangle) and a 16384-entry source buffer, with 128 probes and 384 = 128 * 3 coordinates, is
     * READY. Going to 129 probes with a matching 387 coordinates is still INVALID, as are 2
     * coordinates for 1 probe or either output buffer one element short.
     */
    private static void testCallerBufferContract() {
        int triangles = 128 * 128;
        require(SurfaceNetCollisionCache.machineSnapshotBufferStatusForTest(
                128, 384, 128, triangles * 12, triangles) == READY,
                "documented caller buffers were rejected");
        require(SurfaceNetCollisionCache.machineSnapshotBufferStatusForTest(
                129, 387, 129, triangles * 12, triangles) == INVALID,
                "probe hard cap was not enforced");
        require(SurfaceNetCollisionCache.machineSnapshotBufferStatusForTest(
                1, 2, 1, triangles * 12, triangles) == INVALID,
                "short probe coordinate buffer was accepted");
        require(SurfaceNetCollisionCache.machineSnapshotBufferStatusForTest(
                0, 0, 0, triangles * 12 - 1, triangles) == INVALID
                && SurfaceNetCollisionCache.machineSnapshotBufferStatusForTest(
                0, 0, 0, triangles * 12, triangles - 1) == INVALID,
                "short triangle/source buffers were accepted");
    }
    /**
     * Cases sit on the volume boundary: 32 * 4 * 32 = 4096 blocks is READY, a single 33-long axis
     * overflows even at volume 33, and 17 * 17 * 17 = 4913 overflows on volume alone. NaN, or a
     * minimum y of -65 against the -64..320 range passed in, gives INVALID rather than OVERFLOW.
     */
    private static void testEnvelopeCaps() {
        require(SurfaceNetCollisionCache.machineSnapshotEnvelopeStatusForTest(
                0.0, 0.0, 0.0, 32.0, 4.0, 32.0, -64, 320) == READY,
                "maximum 4096-block envelope was rejected");
        require(SurfaceNetCollisionCache.machineSnapshotEnvelopeStatusForTest(
                0.0, 0.0, 0.0, 33.0, 1.0, 1.0, -64, 320) == OVERFLOW,
                "33-block axis escaped the hard cap");
        require(SurfaceNetCollisionCache.machineSnapshotEnvelopeStatusForTest(
                0.0, 0.0, 0.0, 17.0, 17.0, 17.0, -64, 320) == OVERFLOW,
                "4097+ block volume escaped the hard cap");
        require(SurfaceNetCollisionCache.machineSnapshotEnvelopeStatusForTest(
                Double.NaN, 0.0, 0.0, 1.0, 1.0, 1.0, -64, 320) == INVALID
                && SurfaceNetCollisionCache.machineSnapshotEnvelopeStatusForTest(
                0.0, -65.0, 0.0, 1.0, 1.0, 1.0, -64, 320) == INVALID,
                "non-finite/out-of-build envelope was accepted");
        // Grid boundaries: 4 * 2 * 4 = 32 sections is READY and 4 * 3 * 4 = 48 overflows; a 1 by 1
        // strip is READY at 19 and overflows at 20.
        require(SurfaceNetCollisionCache.machineSnapshotGridStatusForTest(4, 2, 4) == READY
                && SurfaceNetCollisionCache.machineSnapshotGridStatusForTest(4, 3, 4) == OVERFLOW,
                "32-section hard cap changed");
        require(SurfaceNetCollisionCache.machineSnapshotGridStatusForTest(1, 1, 19) == READY
                && SurfaceNetCollisionCache.machineSnapshotGridStatusForTest(1, 1, 20) == OVERFLOW,
                "64 loaded source-chunk hard cap changed");
    }

    /**
     * Coordinates near 3.0e7 have coarse float spacing, so any rounding on copy would show; the
     * packed BlockPos long must come back unchanged as the source cell.
     */
    private static void testTriangleWideningAndPhysicalSource() {
        float[] vertices = {
                3.0e7f, 72.125f, -3.0e7f,
                3.0e7f, 72.875f, -2.9999998e7f,
                2.9999998e7f, 72.25f, -3.0e7f
        };
        float[] normal = {0.25f, 0.5f, -0.75f};
        long source = BlockPos.asLong(-12_345, 71, 54_321);
        SurfaceNetCollisionCache.MachineTriangleCopyProbe copied =
                SurfaceNetCollisionCache.copyMachineTriangleForTest(vertices, normal, source);
        require(copied != null && copied.data().length == 12 && copied.sourceCell() == source,
                "physical source cell was lost or replaced by ownership");
        // Bit patterns are compared instead of ==, so a changed sign of zero or NaN payload also
        // fails; slots 0 to 8 are the three vertices in order.
        for (int i = 0; i < 9; i++) {
            require(Double.doubleToLongBits(copied.data()[i])
                            == Double.doubleToLongBits(vertices[i]),
                    "cached world vertex was not widened exactly at index " + i);
        }
        // Slots 9 to 11 hold the normal, completing the 12-double layout checked above.
        for (int i = 0; i < 3; i++) {
            require(Double.doubleToLongBits(copied.data()[9 + i])
                            == Double.doubleToLongBits(normal[i]),
                    "outward normal layout changed at index " + i);
        }
    }

    /**
     * 16385 is one above the 16384 copy cap but far below the 65536 build cap, so the section
     * itself must be accepted; with only 32 triangles in the envelope, all 32 are copied and no
     * overflow is flagged.
     */
    private static void testDenseSectionUsesLocalEnvelopeCap() {
        require(SurfaceNetCollisionCache.machineSectionBuildLimitForTest() == 65536,
                "reusable exact section build cap changed");
        require(SurfaceNetCollisionCache.machineSnapshotCopyLimitForTest() == 16384,
                "public machine envelope copy cap changed");

        SurfaceNetCollisionCache.MachineSectionEnvelopeProbe filtered =
                SurfaceNetCollisionCache.machineSectionEnvelopeCopyForTest(16385, 32);
        require(filtered.sectionTriangles() == 16385
                        && filtered.copiedTriangles() == 32
                        && !filtered.copyOverflowed(),
                "dense section was rejected before its small local envelope could be copied");

        // With all 16385 triangles in the envelope, exactly 16384 are copied and the overflow flag
        // is set.
        SurfaceNetCollisionCache.MachineSectionEnvelopeProbe tooManyLocal =
                SurfaceNetCollisionCache.machineSectionEnvelopeCopyForTest(16385, 16385);
        require(tooManyLocal.sectionTriangles() == 16385
                        && tooManyLocal.copiedTriangles() == 16384
                        && tooManyLocal.copyOverflowed(),
                "local envelope escaped the documented 16384-triangle output cap");
    }

    /**
     * Offering 65537 triangles against a 65536 cap must keep exactly 65536 and report overflow;
     * the generation check then requires an overflow record from generation 41 to match 41 but not
     * 42.
     */
    private static void testHardSectionOverflowIsGenerationBound() {
        int hardCap = SurfaceNetCollisionCache.machineSectionBuildLimitForTest();
        SurfaceNetCollisionCache.TriangleBuildCapProbe overflow =
                SurfaceNetCollisionCache.exactTriangleBuildCapForTest(hardCap, hardCap + 1);
        require(overflow.retained() == hardCap && overflow.overflowed(),
                "section larger than 65536 triangles did not fail before BVH materialization");
        require(SurfaceNetCollisionCache.exactBuildOverflowGenerationMatchesForTest(41L, 41L)
                        && !SurfaceNetCollisionCache.exactBuildOverflowGenerationMatchesForTest(41L, 42L),
                "exact overflow tombstone crossed a terrain generation");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
