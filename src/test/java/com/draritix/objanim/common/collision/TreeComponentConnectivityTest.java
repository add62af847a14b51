/*
 * Builds a collision mesh from four axis-aligned boxes, each made of twelve triangles. It checks
 * that removing the branch component leaves the trunk attached and splits the crown and the loose
 * twig into detached groups.
 */
package com.draritix.objanim.common.collision;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

/** The branch split of a chopped authored tree rests on this: cutting a component detaches everything that only hung from it. */
class TreeComponentConnectivityTest {
    /** Trunk, a branch touching it, a crown touching only the branch, and a twig apart from all. */
    private static ObjCollisionMesh tree() {
        // Each row is min x, y, z then max x, y, z, and indices 0 to 3 follow this order. The
        // branch's x 0.4..3.0 overlaps the trunk's 0.5 edge within its height, and the crown's x
        // 2.9..4.0 overlaps only the branch. The twig at x -3..-2 touches nothing.
        float[][] boxes = {
                {-0.5F, 0.0F, -0.5F, 0.5F, 4.0F, 0.5F},
                {0.4F, 2.5F, -0.15F, 3.0F, 2.8F, 0.15F},
                {2.9F, 2.6F, -0.1F, 4.0F, 2.7F, 0.1F},
                {-3.0F, 6.0F, -0.1F, -2.0F, 6.2F, 0.1F}};
        // Twelve triangles of three corners, with three floats each, give 108 floats per box.
        float[] out = new float[boxes.length * 108];
        int i = 0;
        // Corners 0 to 3 lie at min z and 4 to 7 at max z; each pair of triangles closes one face
        // of the box.
        int[][] faces = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
                {3, 7, 6}, {3, 6, 2}, {0, 4, 7}, {0, 7, 3}, {1, 2, 6}, {1, 6, 5}};
        for (float[] b : boxes) {
            float[][] v = {{b[0], b[1], b[2]}, {b[3], b[1], b[2]}, {b[3], b[4], b[2]}, {b[0], b[4], b[2]},
                    {b[0], b[1], b[5]}, {b[3], b[1], b[5]}, {b[3], b[4], b[5]}, {b[0], b[4], b[5]}};
            for (int[] face : faces) {
                for (int corner : face) {
                    out[i++] = v[corner][0];
                    out[i++] = v[corner][1];
                    out[i++] = v[corner][2];
                }
            }
        }
        return new ObjCollisionMesh(out, true);
    }

    @Test
    void cuttingTheBranchDetachesItsCrownAndLeavesTheTrunk() {
        TreeComponentConnectivity.Graph graph = TreeComponentConnectivity.forMesh(tree());
        BitSet cut = new BitSet();
        cut.set(1);

        TreeComponentConnectivity.Separation after = graph.separate(cut);

        assertTrue(after.remainsAttached(0));
        assertFalse(after.remainsAttached(1), "a removed component is not attached");
        assertFalse(after.remainsAttached(2), "the crown lost its only path to the trunk");
        assertEquals(1, after.attachedCount());
        // The twig was never attached, so it forms its own group beside the crown; group 0 holds
        // only component 2.
        assertEquals(2, after.detachedGroups().size(), "crown and the loose twig are separate groups");
        assertArrayEquals(new int[] {2}, after.detachedGroups().get(0).components());
    }
}
