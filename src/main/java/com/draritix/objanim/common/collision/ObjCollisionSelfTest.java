/*
 * The run method builds the cube mesh, places it at block (3, 64, -2), and checks each expectation
 * through require, which throws on the first failed check; main prints OK only after run returns.
 */
package com.draritix.objanim.common.collision;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Self-test of the OBJ collision core on one unit cube placed at a block corner: the exact ray
 * hits the top face, misses beside it, and the box overlap test agrees with the mesh.
 */
public final class ObjCollisionSelfTest {
    private static final double EPSILON = 1.0e-6;

    private ObjCollisionSelfTest() {
    }

    public static void main(String[] args) {
        run();
        System.out.println("ObjCollisionSelfTest: OK");
    }

    public static void run() {
        // The cube's local coordinates span 0 to 1, and the bounds check expects placement to map
        // them onto y 64 to 65.
        ObjCollisionInstance cube = ObjCollisionInstance.blockCorner(new ObjCollisionMesh(cube(), false), 3, 64, -2);
        require(cube.worldBounds.minY == 64.0 && cube.worldBounds.maxY == 65.0,
                "block-corner placement spans exactly its block");
        // The ray runs from y 70 down to y 60 through x 3.5, z -1.5, the centre column of the
        // placed block, so it should stop at y 65.
        ObjCollisionRaycaster.Hit hit = ObjCollisionRaycaster.raycast(
                cube, new Vec3(3.5, 70.0, -1.5), new Vec3(3.5, 60.0, -1.5), true);
        require(hit != null && Math.abs(hit.position().y - 65.0) <= EPSILON,
                "a downward ray stops on the cube's top face");
        // Reached only with a non-null hit, because the previous require throws when hit is null.
        require(hit.normal().y > 0.99, "the top face normal points up");
        // At x 4.5 the ray lies outside the cube's x span of 3 to 4.
        require(ObjCollisionRaycaster.raycast(
                cube, new Vec3(4.5, 70.0, -1.5), new Vec3(4.5, 60.0, -1.5), true) == null,
                "a ray beside the cube misses it");
        // The box bottom at 64.9 sits 0.1 below the top face at 65, while the next box's bottom at
        // 65.1 sits 0.1 above it.
        require(ObjCollisionOverlap.intersects(cube, new AABB(3.2, 64.9, -1.8, 3.8, 66.0, -1.2)),
                "a box sinking into the top face overlaps the mesh");
        require(!ObjCollisionOverlap.intersects(cube, new AABB(3.2, 65.1, -1.8, 3.8, 66.0, -1.2)),
                "a box resting above the top face does not overlap");
    }

    /** Twelve outward-wound triangles of the unit cube. */
    private static float[] cube() {
        float[][] v = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
        int[][] faces = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
                {3, 7, 6}, {3, 6, 2}, {0, 4, 7}, {0, 7, 3}, {1, 2, 6}, {1, 6, 5}};
        // Each triangle stores 3 vertices of 3 floats, so 12 faces give 108 floats.
        float[] out = new float[faces.length * 9];
        int i = 0;
        for (int[] face : faces) {
            for (int vertex : face) {
                out[i++] = v[vertex][0];
                out[i++] = v[vertex][1];
                out[i++] = v[vertex][2];
            }
        }
        return out;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("OBJ collision self-test failed: " + message);
    }
}
