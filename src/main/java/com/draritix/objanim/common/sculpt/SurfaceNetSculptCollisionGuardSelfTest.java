/*
 * Runs a standalone check of the sculpt collision guard: it carves SculptVolumeField instances,
 * feeds their active flag into the guard's authority choice, and plans scan bounds for a
 * player-sized box with given movements. Each test states its expected outcome through check,
 * which throws on the first failure, so the success line prints only when every case passes. The
 * tests share no state, because each builds its own field or box. They cover when exact volume
 * authority is chosen, which blocks a planned sweep must or must not cover, and that unloaded,
 * unbounded, oversized or non-finite input gives no permissive result.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SurfaceNetSculptCollisionGuardSelfTest {
    private SurfaceNetSculptCollisionGuardSelfTest() {}

    /**
     * Order matters only for reporting: the first failing test throws AssertionError and the
     * remaining ones never run.
     */
    public static void main(String[] args) {
        testOpenTunnelSelectsExactVolumeAuthority();
        testEmptyActiveCavityStillSelectsExactAuthority();
        testOrdinarySmoothSurfaceKeepsAnalyticalWalking();
        testSweepIncludesOnlyContactFeetBodyHeadAndDestination();
        testExactOwnerSweepIncludesFineRingAndStepHeadroom();
        testExactOwnerSweepIncludesFineVertexReachAcrossSectionBoundary();
        testVolumeAuthorityDistinguishesClearAndIndeterminate();
        testUnloadedAndOversizedQueriesFailClosed();
        System.out.println("SurfaceNetSculptCollisionGuardSelfTest: OK");
    }

    private static void testOpenTunnelSelectsExactVolumeAuthority() {
        SculptVolumeField field = new SculptVolumeField();
        field.carve(0f, 0.5f, 0.5f, -1f, 0f, 0f, 0.23f, 0.30f, true);
        field.carve(1f, 0.5f, 0.5f, 1f, 0f, 0f, 0.23f, 0.30f, true);
        // Eight cells along x at y=4, z=4 must all be non-solid, so the two opposite carves
        // together must leave a continuous open passage through that row.
        for (int x = 0; x < 8; x++) {
            check(!field.isCollisionCellSolid(x, 4, 4),
                    "positive tunnel contract is not physically open at cell " + x);
        }
        // The assertion messages in the fail-closed test tie the first flag to a bounded request
        // and the second to a loaded chunk; with both true, the active carved field is expected to
        // select exact authority.
        check(SurfaceNetSculptCollisionGuard.useExactVolumeAuthority(
                        true, true, field.isActive()),
                "loaded active hollow volume did not select Vanilla 3-D authority");
    }

    private static void testOrdinarySmoothSurfaceKeepsAnalyticalWalking() {
        SculptVolumeField untouched = new SculptVolumeField();
        // A freshly built field with no carves must report inactive, which is the case where
        // analytical walking must be kept.
        check(!untouched.isActive(), "new field unexpectedly active");
        check(!SurfaceNetSculptCollisionGuard.useExactVolumeAuthority(
                        true, true, untouched.isActive()),
                "ordinary smooth SurfaceNet slope lost analytical walking assistance");
    }

    private static void testEmptyActiveCavityStillSelectsExactAuthority() {
        SculptVolumeField cavityCarrier = new SculptVolumeField();
        cavityCarrier.carve(0f, 0.5f, 0.5f, -1f, 0f, 0f, 0.23f, 0.30f, true);
        cavityCarrier.carve(1f, 0.5f, 0.5f, 1f, 0f, 0f, 0.23f, 0.30f, true);
        // Cell (4,4,4) must be open while corner cell (0,0,0) stays solid, so the carves hollow a
        // cavity without removing the surrounding shell, and the field must still count as active.
        check(cavityCarrier.isActive(), "carved cavity lost active volume ownership");
        check(!cavityCarrier.isCollisionCellSolid(4, 4, 4),
                "selected cavity cell still has collision");
        check(cavityCarrier.isCollisionCellSolid(0, 0, 0), "cavity test removed the carrier shell");
        check(SurfaceNetSculptCollisionGuard.useExactVolumeAuthority(
                        true, true, cavityCarrier.isActive()),
                "empty active cavity lost exact volume authority");
    }

    private static void testSweepIncludesOnlyContactFeetBodyHeadAndDestination() {
        // The box is 0.6 wide, centred on x=0, z=0, with its feet at y=64 and its top at 65.8, so
        // it occupies blocks y=64 and y=65.
        AABB standingPlayer = new AABB(-0.3, 64.0, -0.3, 0.3, 65.8, 0.3);
        SurfaceNetSculptCollisionGuard.ScanBounds bounds =
                SurfaceNetSculptCollisionGuard.planSweep(standingPlayer,
                        new Vec3(1.25, 0.0, 0.0));
        check(bounds != null, "normal player move exceeded bounded scan");
        // Block y=63 lies directly under the feet at y=64 and must be scanned, while downward
        // reach must stop short of y=61, three blocks below.
        check(bounds.contains(0, 63, 0), "immediate underfoot carrier was omitted");
        check(!bounds.contains(0, 61, 0),
                "unrelated active SculptVolume three blocks below disabled smooth slopes");
        check(bounds.contains(0, 64, 0), "body carrier was omitted");
        check(bounds.contains(0, 65, 0), "head carrier was omitted");
        // Moving 1.25 along x stretches the right edge from 0.3 to 1.55, which lies in block x=1.
        check(bounds.contains(1, 64, 0), "horizontal destination carrier was omitted");
        // blockCount is a long and must stay within the 4096-block budget for a normal sweep.
        check(bounds.blockCount() <= 4096L, "normal sweep exceeded hard block budget");
    }

    private static void testExactOwnerSweepIncludesFineRingAndStepHeadroom() {
        // The box straddles x=16 from 15.7 to 16.3; with a 0.75 move its right edge reaches 17.05,
        // and 0.6 is passed as the third argument.
        AABB standingPlayer = new AABB(15.7, 64.0, -0.3, 16.3, 65.8, 0.3);
        SurfaceNetSculptCollisionGuard.ScanBounds owners =
                SurfaceNetSculptCollisionGuard.planExactOwnerSweep(standingPlayer,
                        new Vec3(0.75, 0.0, 0.0), 0.6);
        check(owners != null, "normal exact owner route exceeded bounded scan");
        // The box starts in block 15 and ends in block 17 after the move, so requiring blocks 14
        // and 18 means the route must extend at least one block past the swept box on each side
        // along x.
        check(owners.contains(14, 64, 0),
                "negative FineCoverage transition owner ring was omitted");
        check(owners.contains(18, 64, 0),
                "destination FineCoverage transition owner ring was omitted");
        // The box top is 65.8, and adding the 0.6 third argument gives 66.4, inside block 66,
        // which the step-up corridor must cover.
        check(owners.contains(16, 66, 0), "step-up head corridor was omitted");
        check(!owners.contains(16, 61, 0), "unrelated deep owner entered the exact route");
        check(owners.blockCount() <= 4096L, "exact owner route exceeded hard block budget");
    }

    private static void testUnloadedAndOversizedQueriesFailClosed() {
        // A false second flag (unloaded chunk) or a false first flag (unbounded request) must deny
        // exact authority even when the field is active.
        check(!SurfaceNetSculptCollisionGuard.useExactVolumeAuthority(true, false, true),
                "missing chunk selected permissive exact-volume bypass");
        check(!SurfaceNetSculptCollisionGuard.useExactVolumeAuthority(false, true, true),
                "unbounded request selected exact-volume bypass");
        AABB standingPlayer = new AABB(-0.3, 64.0, -0.3, 0.3, 65.8, 0.3);
        // A 9-block horizontal move must make planSweep return null instead of a large box,
        // whereas the 1.25 move in the sweep test returns bounds.
        check(SurfaceNetSculptCollisionGuard.planSweep(standingPlayer,
                        new Vec3(9.0, 0.0, 0.0)) == null,
                "oversized packet movement was scanned");
        // NaN movement must also give null, so callers never receive bounds built from non-finite
        // coordinates.
        check(SurfaceNetSculptCollisionGuard.planSweep(standingPlayer,
                        new Vec3(Double.NaN, 0.0, 0.0)) == null,
                "non-finite movement was scanned");
    }

    private static void testVolumeAuthorityDistinguishesClearAndIndeterminate() {
        // Both leading flags true with no active owner gives CLEAR and with an active owner gives
        // ACTIVE, while a false leading flag gives INDETERMINATE, so missing data is never read as
        // clear.
        check(SurfaceNetSculptCollisionGuard.classifyVolumeAuthority(true, true, false)
                        == SurfaceNetSculptCollisionGuard.SweepVolumeState.CLEAR,
                "loaded owner-free sweep was not proven clear");
        check(SurfaceNetSculptCollisionGuard.classifyVolumeAuthority(true, true, true)
                        == SurfaceNetSculptCollisionGuard.SweepVolumeState.ACTIVE,
                "loaded active sweep lost volume authority");
        check(SurfaceNetSculptCollisionGuard.classifyVolumeAuthority(true, false, false)
                        == SurfaceNetSculptCollisionGuard.SweepVolumeState.INDETERMINATE,
                "unloaded sweep was conflated with clear");
        check(SurfaceNetSculptCollisionGuard.classifyVolumeAuthority(false, true, false)
                        == SurfaceNetSculptCollisionGuard.SweepVolumeState.INDETERMINATE,
                "unbounded sweep was conflated with clear");
    }

    private static void testExactOwnerSweepIncludesFineVertexReachAcrossSectionBoundary() {
        // With zero movement and a zero third argument, a box ending at 15.99 sits in block 15
        // beside the x=16 section boundary, yet block 17, two blocks past it, must be included.
        SurfaceNetSculptCollisionGuard.ScanBounds positive =
                SurfaceNetSculptCollisionGuard.planExactOwnerSweep(
                        new AABB(15.40, 64.0, 0.20, 15.99, 65.8, 0.80),
                        Vec3.ZERO, 0.00);
        check(positive != null && positive.contains(17, 64, 0),
                "positive 1/8 fine-vertex reach across section boundary was omitted");

        SurfaceNetSculptCollisionGuard.ScanBounds negative =
                SurfaceNetSculptCollisionGuard.planExactOwnerSweep(
                        new AABB(16.01, 64.0, 0.20, 16.60, 65.8, 0.80),
                        Vec3.ZERO, 0.00);
        // In the mirror case, a box starting at 16.01 lies in block 16, and block 14, two blocks
        // below it across the boundary, must be included.
        check(negative != null && negative.contains(14, 64, 0),
                "negative 1/8 fine-vertex reach across section boundary was omitted");
    }

    /**
     * Throws AssertionError directly rather than using the assert statement, so checks run even
     * when JVM assertions are disabled.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
