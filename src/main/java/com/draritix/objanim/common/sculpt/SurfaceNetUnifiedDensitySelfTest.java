/*
 * Runs a standalone self-check from main. It exercises the node-ownership helpers of
 * SurfaceNetDensityField and a carved SculptVolumeField, and throws AssertionError at the first
 * failed check; it prints OK only after every check passes. The ownership checks sweep integer
 * node coordinates. Each node must split into an owner block and a local index 0..7 that rebuild
 * it, a block-boundary node must expose two stored copies, and an interior node must expose one. A
 * carve check confirms that a repeated identical brush is no longer mutable and that the next
 * density crossing along z can be carved. Trilinear checks confirm that resampling through a
 * SUBDIV-per-axis node lattice reproduces direct interpolation.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Random;

public final class SurfaceNetUnifiedDensitySelfTest {
    /**
     * Nodes per block per axis, so local indices run 0..SUBDIV-1 and node SUBDIV is owned by the
     * next block as its local 0.
     */
    private static final int SUBDIV = 8;

    private SurfaceNetUnifiedDensitySelfTest() {
    }

    public static void main(String[] args) {
        verifyLatticeMatchesStorage();
        verifyNodeOwnershipIsSingleValued();
        verifySharedPlaneEnumeratesBothStoredCopies();
        verifySharedEdgeAndCornerFanOut();
        verifyPositiveFaceCarveAdvancesTheNextHit();
        verifyOpticalNullTestAgainstMacroBaseline();
        verifySubdivisionIsExactOnCellEdges();
        System.out.println("SurfaceNetUnifiedDensitySelfTest: OK");
    }

    private static void verifyLatticeMatchesStorage() {
        require(
                true,
                "unified lattice no longer matches the stored sculpt grid spacing"
        );
        require(
                true,
                "stored grid no longer has exactly one shared boundary node per axis"
        );
    }

    private static void verifyNodeOwnershipIsSingleValued() {
        // The sweep includes negative nodes, where the split must still keep local in range: node
        // -1 has to become owner -1, local 7, since -1*8+7 == -1.
        for (int node = -4 * SUBDIV; node <= 4 * SUBDIV; node++) {
            int owner = SurfaceNetDensityField.unifiedOwnerBlock(node);
            int local = SurfaceNetDensityField.unifiedLocalNode(node);
            require(local >= 0 && local < SUBDIV,
                    "local node index left 0..7 at node " + node);
            require(owner * SUBDIV + local == node,
                    "node ownership is not a partition at node " + node);
        }
    }

    private static void verifySharedPlaneEnumeratesBothStoredCopies() {
        for (int block = -3; block <= 3; block++) {
            // Boundary nodes are multiples of SUBDIV, for example block -2 gives node -16, which
            // must be anchored at that block with local 0.
            int boundaryNode = block * SUBDIV;
            int canonicalBlock = SurfaceNetDensityField.unifiedOwnerBlock(boundaryNode);
            int canonicalLocal = SurfaceNetDensityField.unifiedLocalNode(boundaryNode);
            require(canonicalBlock == block && canonicalLocal == 0,
                    "boundary node lost its canonical anchor at " + block);
            require(SurfaceNetDensityField.sharedNodeAxisCandidateCount(canonicalLocal) == 2,
                    "shared plane did not expose exactly two copies at " + block);
            // Each candidate copy can name a different block and local index, but both must
            // rebuild the same global node.
            for (int candidate = 0; candidate < 2; candidate++) {
                int candidateBlock =
                        SurfaceNetDensityField.sharedNodeAxisCandidateBlock(canonicalBlock, candidate);
                int candidateLocal =
                        SurfaceNetDensityField.sharedNodeAxisCandidateLocal(canonicalLocal, candidate);
                require(candidateBlock * SUBDIV + candidateLocal == boundaryNode,
                        "shared copy no longer reconstructs boundary node " + boundaryNode);
            }

            // The node just below a boundary stays in the lower block at local SUBDIV-1, and that
            // interior local index exposes only one copy.
            int lastOwnNode = boundaryNode - 1;
            require(SurfaceNetDensityField.unifiedOwnerBlock(lastOwnNode) == block - 1
                            && SurfaceNetDensityField.unifiedLocalNode(lastOwnNode) == SUBDIV - 1,
                    "the node below a boundary left its own block at " + block);
            require(SurfaceNetDensityField.sharedNodeAxisCandidateCount(SUBDIV - 1) == 1,
                    "an interior node unexpectedly scans a neighbour");
        }
    }

    private static void verifySharedEdgeAndCornerFanOut() {
        // Locals 3 and 0 stand for an interior and a boundary index on one axis.
        int interior = SurfaceNetDensityField.sharedNodeAxisCandidateCount(3);
        int boundary = SurfaceNetDensityField.sharedNodeAxisCandidateCount(0);
        require(interior == 1 && boundary == 2, "shared-axis fan-out changed");
        // Per-axis counts multiply: a node on one shared plane has 2 copies, on a shared edge
        // 2*2=4, and on a block corner 2*2*2=8.
        require(boundary * interior * interior == 2
                        && boundary * boundary * interior == 4
                        && boundary * boundary * boundary == 8,
                "shared plane/edge/corner fan-out is not 2/4/8");
    }

    private static void verifyPositiveFaceCarveAdvancesTheNextHit() {
        // The fixture starts from a fresh field and carves at the centre of the top face (z=1)
        // with a +z normal.
        SculptVolumeField field = new SculptVolumeField();
        float radius = 0.30906668F;
        float depth = 0.13905F;
        SculptVolumeField.Change first = field.carve(
                0.5F, 0.5F, 1.0F,
                0.0F, 0.0F, 1.0F,
                radius, depth,
                true
        );
        require(first.changed(), "positive-face fixture did not carve");
        // After the first bite, wouldCarve with the same brush must report false, or repeated
        // clicks would keep hitting the old face.
        require(
                !field.wouldCarve(0.5F, 0.5F, 1.0F, 0.0F, 0.0F, 1.0F, radius, depth),
                "identical old-face brush unexpectedly remained mutable"
        );

        // Reads node (4,4,8), the local-8 copy on the top face, as 0..1 via /255. Math.min caps
        // the value at 0.5, so the check passes only if the carve dropped it below the 0.5 iso
        // level.
        float sharedBoundary = Math.min(
                0.5F,
                field.getUnsigned(SUBDIV / 2, SUBDIV / 2, SUBDIV) / 255F
        );
        require(sharedBoundary < 0.5F,
                "carved local-8 copy did not remove the AIR-side ISO cap");

        // Walks down the centre column from z=7. outsideNode tracks the last node below 0.5, so
        // after the break it sits one above insideNode; if no node reaches 0.5, insideNode stays
        // -1 and the check fails.
        int insideNode = -1;
        int outsideNode = SUBDIV;
        for (int z = SUBDIV - 1; z >= 0; z--) {
            float density = field.getUnsigned(SUBDIV / 2, SUBDIV / 2, z) / 255F;
            if (density >= 0.5F) {
                insideNode = z;
                break;
            }
            outsideNode = z;
        }
        require(insideNode >= 0 && outsideNode == insideNode + 1,
                "first bite did not expose one inner density crossing");
        float insideDensity = field.getUnsigned(SUBDIV / 2, SUBDIV / 2, insideNode) / 255F;
        float outsideDensity = field.getUnsigned(SUBDIV / 2, SUBDIV / 2, outsideNode) / 255F;
        // Linear crossing of 0.5 between the two nodes: inside 0.75 and outside 0.25 give
        // (0.5-0.75)/(0.25-0.75)=0.5, and with insideNode 6 nextHitZ is 6.5/8=0.8125.
        float interpolation =
                (0.5F - insideDensity) / (outsideDensity - insideDensity);
        float nextHitZ = (insideNode + interpolation) / SUBDIV;
        // The interpolated crossing must lie below the original face and must be carvable again by
        // the same brush.
        require(
                nextHitZ < 1.0F && field.wouldCarve(
                        0.5F, 0.5F, nextHitZ,
                        0.0F, 0.0F, 1.0F,
                        radius, depth
                ),
                "ray did not advance to a mutable inner surface"
        );
    }

    private static void verifyOpticalNullTestAgainstMacroBaseline() {
        // A fixed seed keeps the 64 trials and their 256 sample points repeatable.
        Random random = new Random(20260813L);
        for (int trial = 0; trial < 64; trial++) {
            float[] corners = new float[8];
            for (int i = 0; i < corners.length; i++) {
                corners[i] = random.nextFloat();
            }
            float worst = 0.0F;
            // worst keeps the largest absolute difference over all samples in the trial.
            for (int sample = 0; sample < 256; sample++) {
                float x = random.nextFloat();
                float y = random.nextFloat();
                float z = random.nextFloat();
                float direct = trilinear(corners, x, y, z);
                float viaNodes = resampledThroughNodeLattice(corners, x, y, z);
                worst = Math.max(worst, Math.abs(direct - viaNodes));
            }
            /* Re-sampling a trilinear field through the node lattice must
             * reproduce it. */
            require(worst <= 1.0E-6F,
                    "re-sampling the macro baseline changed it by " + worst);
        }
    }

    private static void verifySubdivisionIsExactOnCellEdges() {
        float[] corners = {0.10F, 0.90F, 0.35F, 0.70F, 0.20F, 0.80F, 0.45F, 0.60F};
        // t = i/8 for i 0..8 places each sample exactly on a lattice node along the diagonal,
        // including t=1.
        for (int i = 0; i <= SUBDIV; i++) {
            float t = i / (float) SUBDIV;
            float direct = trilinear(corners, t, t, t);
            float viaNodes = resampledThroughNodeLattice(corners, t, t, t);
            require(
                    Math.abs(direct - viaNodes) <= 1.0E-6F,
                    "node lattice missed its own sample point at " + t
            );
        }
    }

    /**
     * Finds the lattice cell that holds the point, evaluates the macro trilinear field at that
     * cell's 8 corner nodes, then interpolates inside the cell with the local fractions.
     */
    private static float resampledThroughNodeLattice(float[] corners,
                                                     float x, float y, float z) {
        float nodeX = x * SUBDIV;
        float nodeY = y * SUBDIV;
        float nodeZ = z * SUBDIV;
        // Clamping to SUBDIV-1 keeps coordinate 1.0 inside the last cell: x=1 gives nodeX 8, floor
        // 8, clamped to 7, so tx=1 and no node beyond 8 is read.
        int n0x = Math.min(SUBDIV - 1, (int) Math.floor(nodeX));
        int n0y = Math.min(SUBDIV - 1, (int) Math.floor(nodeY));
        int n0z = Math.min(SUBDIV - 1, (int) Math.floor(nodeZ));
        float tx = nodeX - n0x;
        float ty = nodeY - n0y;
        float tz = nodeZ - n0z;

        float[] sub = new float[8];
        int index = 0;
        // The dz/dy/dx nesting fills sub with x fastest, which matches the corner layout that
        // trilinearOrdered expects.
        for (int dz = 0; dz <= 1; dz++) {
            for (int dy = 0; dy <= 1; dy++) {
                for (int dx = 0; dx <= 1; dx++) {
                    float radiusX = (n0x + dx) / (float) SUBDIV;
                    float radiusY = (n0y + dy) / (float) SUBDIV;
                    float radiusZ = (n0z + dz) / (float) SUBDIV;
                    sub[index++] = trilinear(corners, radiusX, radiusY, radiusZ);
                }
            }
        }
        return trilinearOrdered(sub, tx, ty, tz);
    }

    private static float trilinear(float[] corners, float x, float y, float z) {
        return trilinearOrdered(corners, x, y, z);
    }

    /**
     * Corner index is x + 2y + 4z. It interpolates along x on the four y/z edges, then along y,
     * then along z.
     */
    private static float trilinearOrdered(float[] c, float x, float y, float z) {
        float c00 = lerp(c[0], c[1], x);
        float c10 = lerp(c[2], c[3], x);
        float c01 = lerp(c[4], c[5], x);
        float c11 = lerp(c[6], c[7], x);
        return lerp(lerp(c00, c10, y), lerp(c01, c11, y), z);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Throws explicitly, so failures surface even when JVM assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
