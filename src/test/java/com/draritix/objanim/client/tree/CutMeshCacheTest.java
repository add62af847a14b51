/*
 * Cuts a unit cube mesh and checks the pieces the cut produces by area, since the cube's 12
 * triangles total an area of 6. A single cut at a height yields lower and upper shells split at a
 * ring snapped to 1/32 block, plus top and bottom caps. A section between two heights keeps only
 * the sides between them and caps both ends. The cut is cached under its key and snapped height,
 * so a nearby height returns the same object.
 */
package com.draritix.objanim.client.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The cut mesh that stumps and felled trunks are drawn with: both halves closed by caps. */
class CutMeshCacheTest {
    /** The unit cube's twelve faces. */
    private static List<BakedModelMeshExtractor.Tri> cube() {
        // The eight corners of the unit cube.
        float[][] v = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
        // Each triple indexes three corners, so the twelve triangles come two per face.
        int[][] faces = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
                {3, 7, 6}, {3, 6, 2}, {0, 4, 7}, {0, 7, 3}, {1, 2, 6}, {1, 6, 5}};
        List<BakedModelMeshExtractor.Tri> out = new ArrayList<>();
        for (int[] f : faces) {
            // Every triangle gets the UVs (0,0), (1,0) and (1,1).
            out.add(new BakedModelMeshExtractor.Tri(v[f[0]], new float[] {0, 0}, v[f[1]], new float[] {1, 0},
                    v[f[2]], new float[] {1, 1}));
        }
        return out;
    }

    /**
     * Sums half the cross-product length of each triangle's two edges, which is each triangle's
     * area.
     */
    private static double area(List<BakedModelMeshExtractor.Tri> tris) {
        double sum = 0;
        for (BakedModelMeshExtractor.Tri t : tris) {
            double ux = t.p2[0] - t.p1[0], uy = t.p2[1] - t.p1[1], uz = t.p2[2] - t.p1[2];
            double vx = t.p3[0] - t.p1[0], vy = t.p3[1] - t.p1[1], vz = t.p3[2] - t.p1[2];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            sum += 0.5 * Math.sqrt(nx * nx + ny * ny + nz * nz);
        }
        return sum;
    }

    @Test
    void aCutSplitsTheSidesAtTheRingAndClosesBothHalves() {
        CutMeshCache.CutMesh cut = CutMeshCache.getExternal("test:cube", cube(), 0.4F, 0.5F, 0.5F, 0.25F, 0.25F);

        // 0.4 x 32 = 12.8, which lands on 13/32 = 0.40625.
        assertEquals(0.40625F, cut.ringY, "the ring snaps to 1/32 of a block");
        for (BakedModelMeshExtractor.Tri t : cut.lower) {
            assertTrue(t.p1[1] <= cut.ringY && t.p2[1] <= cut.ringY && t.p3[1] <= cut.ringY);
        }
        // Bottom face plus four sides up to the ring; top face plus four sides above it.
        assertEquals(1 + 4 * cut.ringY, area(cut.lower), 1.0e-5);
        assertEquals(1 + 4 * (1 - cut.ringY), area(cut.upper), 1.0e-5);
        assertEquals(1.0, area(cut.capTop), 1.0e-5, "the top cap covers the cross-section");
        assertEquals(1.0, area(cut.capBottom), 1.0e-5);
        for (BakedModelMeshExtractor.Tri t : cut.capTop) {
            // Each cap triangle's first u stays between 0.5 and 0.75.
            assertTrue(t.uv1[0] >= 0.5F && t.uv1[0] <= 0.75F, "cap texture stays in its region");
        }
        // 0.41 x 32 = 13.12 also lands on 13/32, so the same key returns the cached object.
        assertSame(cut, CutMeshCache.getExternal("test:cube", cube(), 0.41F, 0.5F, 0.5F, 0.25F, 0.25F),
                "a height within the same 1/32 reuses the cut");
    }

    @Test
    void aSectionKeepsTheBodyBetweenTwoCutsWithACapAtEachEnd() {
        CutMeshCache.CutMesh section = CutMeshCache.getExternalSectionExact("test:cube", cube(), 0.25F, 0.75F,
                0.0F, 0.0F, 1.0F, 1.0F);

        // The cuts are 0.5 apart, so the four sides give 2, with no top or bottom face.
        assertEquals(4 * 0.5, area(section.upper), 1.0e-5, "only the four sides between the cuts");
        assertEquals(1.0, area(section.capBottom), 1.0e-5);
        assertEquals(1.0, area(section.capTop), 1.0e-5);
    }
}
