/*
 * Checks SurfaceNetCollisionCache's test entry points on single triangles, each given as nine
 * floats for three xyz vertices. sweep returns the time of impact as a fraction of the movement
 * vector. These tests read 0.0 as blocked at the start and any result above 1.0 as unobstructed
 * motion. The scenarios cover face hits, tunnelling, winding order, resting contact, edge and
 * vertex contact, and corner separation, followed by a static overlap check.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geometric self-test for the {@link AABB} + {@link Vec3} triangle sweep and overlap entry points
 * of {@link SurfaceNetCollisionCache}.
 */
public final class SurfaceNetAabbTriangleSweepSelfTest {
    private static final float[] FLOOR = {
            -2f, 0f, -2f,   3f, 0f, -2f,   -2f, 0f, 3f
    };
    private static final float[] FLOOR_REVERSED = {
            -2f, 0f, 3f,   3f, 0f, -2f,   -2f, 0f, -2f
    };
    private static final float[] CEILING = {
            -2f, 2f, -2f,   -2f, 2f, 3f,   3f, 2f, -2f
    };
    /**
     * Vertical wall in the plane x = 2, which spans y and z from -2 to 3.
     */
    private static final float[] WALL_X = {
            2f, -2f, -2f,   2f, 3f, -2f,   2f, -2f, 3f
    };
    /**
     * Two vertices lie on x = 1, so the triangle touches the unit box's +X face only along an edge
     * at z = 0.5.
     */
    private static final float[] FINITE_EDGE_TOUCH = {
            1f, 0f, 0.5f,   1f, 1f, 0.5f,   2f, 0.5f, 0.5f
    };
    /**
     * Only the first vertex lies on x = 1, so contact with the unit box is a single point.
     */
    private static final float[] FINITE_VERTEX_TOUCH = {
            1f, 0.5f, 0.5f,   2f, 0f, 0.5f,   2f, 1f, 0.5f
    };
    /**
     * The triangle sits in the plane x = 2 and spans z from -1 to 0, so it meets the unit box's z
     * = 0 face at the start, well away from the future hit on x.
     */
    private static final float[] DISTANT_WITH_UNRELATED_START_BOUNDARY = {
            2f, 0f, 0f,   2f, 1f, 0f,   2f, 0.5f, -1f
    };
    /**
     * Lies in the plane z = 0 with every x at least 1, so it meets the unit box only at the corner
     * (1, 1, 0).
     */
    private static final float[] MIXED_CORNER_OPENING = {
            1f, 1f, 0f,   3f, 2f, 0f,   2f, -2f, 0f
    };

    private SurfaceNetAabbTriangleSweepSelfTest() {
    }

    public static void main(String[] args) {
        fallsOntoFloorContinuously();
        hitsCeilingWithWholeHeadAabb();
        highSpeedWallSweepCannotTunnel();
        windingDoesNotChangeCollision();
        contactAllowsTangentAndOutwardMotion();
        contactRejectsInwardMotion();
        finiteEdgeAndVertexContactUseFullSatNormal();
        distantHitIgnoresUnrelatedStartBoundaryAxes();
        mixedCornerContactSeparatesImmediately();
        staticSatFindsContainedTriangleAndRejectsSeparation();
        System.out.println("SurfaceNetAabbTriangleSweepSelfTest: OK");
    }

    private static void fallsOntoFloorContinuously() {
        AABB box = new AABB(0.2, 1.0, 0.2, 0.8, 2.8, 0.8); // feet one block above floor
        // The bottom at y 1.0 reaches the floor at y 0 after 1.0 of the 2.0 drop, so 1.0 / 2.0 =
        // 0.5.
        requireNear(sweep(box, new Vec3(0.0, -2.0, 0.0), FLOOR), 0.5, "feet crossed floor");
    }

    private static void hitsCeilingWithWholeHeadAabb() {
        AABB box = new AABB(0.2, -0.8, 0.2, 0.8, 1.0, 0.8); // head one block below ceiling
        // The top at y 1.0 reaches the ceiling at y 2 after 1.0 of the 2.0 rise, which gives 0.5.
        requireNear(sweep(box, new Vec3(0.0, 2.0, 0.0), CEILING), 0.5, "head crossed ceiling");
    }

    private static void highSpeedWallSweepCannotTunnel() {
        // Starting one block before the wall and moving eight blocks must still collide at the
        // first eighth of the motion.
        AABB box = new AABB(0.0, 0.2, 0.2, 1.0, 1.8, 0.8);
        // The gap from maxX 1.0 to the wall at x 2 is 1.0 out of 8.0, so 1.0 / 8.0 = 0.125.
        requireNear(sweep(box, new Vec3(8.0, 0.0, 0.0), WALL_X), 0.125, "high-speed body crossed wall");
    }

    private static void windingDoesNotChangeCollision() {
        AABB box = new AABB(0.2, 1.0, 0.2, 0.8, 2.8, 0.8);
        double forward = sweep(box, new Vec3(0.0, -2.0, 0.0), FLOOR);
        double reversed = sweep(box, new Vec3(0.0, -2.0, 0.0), FLOOR_REVERSED);
        requireNear(forward, reversed, "triangle winding changed physical contact");
    }

    private static void contactAllowsTangentAndOutwardMotion() {
        AABB touching = new AABB(0.2, 0.0, 0.2, 0.8, 1.8, 0.8);
        // The box rests on the floor at y 0, so sliding along it or lifting off must not be
        // blocked.
        require(sweep(touching, new Vec3(1.0, 0.0, 0.0), FLOOR) > 1.0,
                "tangent motion stuck on floor contact");
        require(sweep(touching, new Vec3(0.0, 1.0, 0.0), FLOOR) > 1.0,
                "outward motion stuck on floor contact");
    }

    private static void contactRejectsInwardMotion() {
        AABB touching = new AABB(0.2, 0.0, 0.2, 0.8, 1.8, 0.8);
        requireNear(sweep(touching, new Vec3(0.0, -1.0, 0.0), FLOOR), 0.0,
                "inward contact motion entered floor");
    }

    private static void finiteEdgeAndVertexContactUseFullSatNormal() {
        AABB box = new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        for (float[] triangle : new float[][] {FINITE_EDGE_TOUCH, FINITE_VERTEX_TOUCH}) {
            // This +X normal has a deep plane separation, but the realized -X contact is only a
            // finite edge/vertex. The full SAT state must own +X and reject motion immediately.
            requireNear(sweep(box, new Vec3(1.0, 0.0, 0.0), triangle), 0.0,
                    "finite edge/vertex let inward motion cross despite deep face plane");
            require(sweep(box, new Vec3(-1.0, 0.0, 0.0), triangle) > 1.0,
                    "finite edge/vertex blocked outward motion");
            require(sweep(box, new Vec3(0.0, 0.25, 0.0), triangle) > 1.0,
                    "finite edge/vertex blocked tangent motion");
        }
    }

    private static void distantHitIgnoresUnrelatedStartBoundaryAxes() {
        AABB box = new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        Vec3 movement = new Vec3(2.0, 0.0, -0.2);
        // The gap from maxX 1 to x = 2 is 1 of 2.0 along x, which gives 0.5; the small -z motion
        // leaves the start contact on z = 0 and must not turn this into 0.
        requireNear(sweep(box, movement, DISTANT_WITH_UNRELATED_START_BOUNDARY), 0.5,
                "unrelated t=0 projection replaced a future hit with TOI zero");
        requireNear(sweep(box, movement, reversed(DISTANT_WITH_UNRELATED_START_BOUNDARY)), 0.5,
                "winding changed the distant future hit interval");
    }

    private static void mixedCornerContactSeparatesImmediately() {
        AABB box = new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        Vec3 movement = new Vec3(-0.5, 0.0, -1.0);
        // The motion closes on the plane along -z but opens along -x away from the corner, so the
        // test expects no hit.
        require(sweep(box, movement, MIXED_CORNER_OPENING) > 1.0,
                "mixed corner opening/closing axes falsely blocked separation");
        require(sweep(box, movement, reversed(MIXED_CORNER_OPENING)) > 1.0,
                "winding changed mixed-corner separation");
    }

    /**
     * Swaps the first and third vertices, which reverses the winding while keeping the same
     * triangle.
     */
    private static float[] reversed(float[] triangle) {
        return new float[] {
                triangle[6], triangle[7], triangle[8],
                triangle[3], triangle[4], triangle[5],
                triangle[0], triangle[1], triangle[2]
        };
    }

    private static void staticSatFindsContainedTriangleAndRejectsSeparation() {
        // Every vertex lies within [0.4, 0.6], which is strictly inside the unit box, so no
        // triangle edge crosses a box face.
        float[] tinyTriangle = {0.4f, 0.4f, 0.4f,   0.6f, 0.4f, 0.4f,   0.4f, 0.6f, 0.4f};
        require(SurfaceNetCollisionCache.exactTriangleOverlapForTest(
                        new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0), tinyTriangle),
                "triangle entirely inside AABB escaped static SAT");
        require(!SurfaceNetCollisionCache.exactTriangleOverlapForTest(
                        new AABB(2.0, 2.0, 2.0, 3.0, 3.0, 3.0), tinyTriangle),
                "separated triangle produced static overlap");
    }

    private static double sweep(AABB box, Vec3 movement, float[] triangle) {
        return SurfaceNetCollisionCache.exactTriangleSweepForTest(box, movement, triangle);
    }

    private static void requireNear(double actual, double expected, String message) {
        // Rejects NaN and infinite results, then compares within an absolute tolerance of 1e-6.
        require(Double.isFinite(actual) && Math.abs(actual - expected) <= 1.0e-6,
                message + ": expected=" + expected + " actual=" + actual);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
