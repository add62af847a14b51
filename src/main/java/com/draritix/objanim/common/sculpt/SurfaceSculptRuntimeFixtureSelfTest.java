/*
 * Runs a fixed sculpt scenario as a standalone check that throws on the first mismatch. A 9×9×9
 * fixture density is installed into a field, and topology analysis confirms its body is anchored.
 * A production fine mesh is built around block (8,8,8) and a ray cast into it to find the aim
 * point. The field is carved there with the level‑6 digging brush. Topology is analysed again to
 * confirm that exactly the 60‑node body broke free and that mass was conserved. The same field
 * instance is carved and then re‑read, so the steps in main must run in this order.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Has no instance state; every helper is static and communicates only through arguments and return
 * values.
 */
public final class SurfaceSculptRuntimeFixtureSelfTest {
    /**
     * World block coordinate used on all three axes as the sculpted block; the mesh is built in
     * world space and shifted by this offset into field‑local coordinates.
     */
    private static final int ORACLE_SOURCE = 8;
    /**
     * Half‑width of the distance band in which ray hits count as tied with the nearest one.
     */
    private static final double RAY_TIER_EPSILON = 1.0e-4D;

    private SurfaceSculptRuntimeFixtureSelfTest() {
    }

    /**
     * Stops at the first failed require with an IllegalStateException, so the OK line prints only
     * when every check passes.
     */
    public static void main(String[] args) {
        byte[] density = SurfaceSculptRuntimeFixtureApi.detachedNeckDensity();
        // 729 is 9×9×9, one byte per lattice node spanning local coordinates 0..8 on each axis.
        require(density.length == 729, "fixture density size changed");
        require(SculptVolumeField.densityMassUnits(density) == 8128,
                "fixture initial mass changed");
        SculptVolumeField before = field(density);
        require(before.hasVisibleSolid(), "fixture has no visible ISO body");
        // A single seed at the centre node (4,4,4) must reach the scaffold, giving one anchored
        // component and nothing detached.
        SculptDetachedTopology.Result supported = topology(before, bodySeed());
        require(!supported.failClosed()
                        && supported.detached().isEmpty()
                        && supported.anchoredComponents() == 1,
                "pre-bite neck is not structurally anchored");

        MeshHit meshHit = canonicalMeshHit(before);
        // Scales the base impact by the level‑6 digging strength and radius multipliers; the
        // result's radius and strength become the carve radius and depth.
        SculptToolStats.Impact runtimeImpact = SculptToolStats.effectiveImpact(
                new SculptToolStats.Impact(
                        0.27F,
                        0.3735472F,
                        4),
                SurfaceNetSkillStats.diggingStrengthMultiplier(6),
                SurfaceNetSkillStats.diggingRadiusMultiplier(6));
        float radius = runtimeImpact.radius();
        float depth = runtimeImpact.strength();
        // Converts the world‑space hit into the field's local frame by removing the (8,8,8) block
        // offset.
        Vec3 localHit = meshHit.position().subtract(
                ORACLE_SOURCE,
                ORACLE_SOURCE,
                ORACLE_SOURCE);
        // Worked example: the ray starts at world z 11.75 and must stop at local z ≈ 0.3875, that
        // is, world z 8.3875, so the hit distance is about 3.3625; SOUTH is the +Z face, matching
        // the normal.
        Vec3 expectedHit = new Vec3(1.0D / 8.0D, 0.5D, 0.3874998092651367D);
        Vec3 expectedNormal = new Vec3(0.0D, 0.0D, 1.0D);
        require(localHit.distanceToSqr(expectedHit) <= 1.0e-18D
                        && meshHit.normal().distanceToSqr(expectedNormal) <= 1.0e-18D
                        && meshHit.face() == Direction.SOUTH,
                "canonical production-mesh hit changed: " + meshHit);
        // Compares raw float bits rather than values, so even a one‑ulp drift in the brush
        // derivation fails.
        require(Float.floatToRawIntBits(radius)
                        == Float.floatToRawIntBits(
                        SurfaceSculptRuntimeFixtureApi.EXPECTED_RUNTIME_RADIUS)
                        && Float.floatToRawIntBits(depth)
                        == Float.floatToRawIntBits(
                        SurfaceSculptRuntimeFixtureApi.EXPECTED_RUNTIME_DEPTH),
                "DIGGING L6 fixture brush changed: " + radius + "/" + depth);
        // Checked before carving so that a precision failure in far‑away aim translation is
        // reported on its own.
        verifyTranslatedAimBits();
        // Carves along the mesh normal at the hit. The checks below read the same `before`
        // instance and so see the field as this call left it.
        SculptVolumeField.Change bite = before.carve(
                (float) localHit.x,
                (float) localHit.y,
                (float) localHit.z,
                (float) meshHit.normal().x,
                (float) meshHit.normal().y,
                (float) meshHit.normal().z,
                radius,
                depth,
                true);
        // 561 removed units plus the 7567 expected remaining must equal the initial 8128, which
        // the last check below re‑verifies.
        require(bite.changed() && bite.removedMassUnits() == 561,
                "canonical neck bite mass changed: " + bite);
        require(before.remainingMassUnits() == 7567,
                "canonical detached mass changed: " + before.remainingMassUnits());
        // Nodes (0..3, 4, 3) form the neck; each must fall below 128, the level this test treats
        // as solid.
        for (int x = 0; x <= 3; x++) {
            require(before.getUnsigned(x, 4, 3) < 128,
                    "neck node survived at x=" + x);
        }
        // The box x 4..6, y 2..6, z 2..5 holds 3×5×4 = 60 nodes, so requiring 60 solid nodes means
        // none of the body was eroded.
        int bodyNodes = 0;
        for (int z = 2; z <= 5; z++) {
            for (int y = 2; y <= 6; y++) {
                for (int x = 4; x <= 6; x++) {
                    if (before.getUnsigned(x, y, z) >= 128) {
                        bodyNodes++;
                    }
                }
            }
        }
        require(bodyNodes == 60,
                "canonical bite damaged the detached body: " + bodyNodes);

        // Seeding around the bite region lets the analysis discover the component the bite cut
        // off.
        SculptDetachedTopology.Result detached = topology(before, biteSeeds(bite));
        require(!detached.failClosed()
                        && detached.detached().size() == 1
                        && detached.detached().getFirst().nodeCount() == 60
                        && detached.anchoredComponents() == 0,
                "post-bite body did not become exactly one detached component");
        require(bite.removedMassUnits() + before.remainingMassUnits() == 8128,
                "fixture scalar mass was not conserved across the final bite");
        System.out.println("SurfaceSculptRuntimeFixtureSelfTest OK");
    }

    /**
     * Checks that subtracting each source block from the exact aim point yields the same local
     * float bits whether the source is at the origin or near the world's coordinate limits.
     */
    private static void verifyTranslatedAimBits() {
        BlockPos[] sources = new BlockPos[]{
                BlockPos.ZERO,
                new BlockPos(720, 73, 1320),
                new BlockPos(-720, -32, -1320),
                new BlockPos(29_999_999, 319, -29_999_999)
        };
        for (BlockPos source : sources) {
            Vec3 aim = SurfaceSculptRuntimeFixtureApi.exactAimPoint(source);
            // The subtraction happens in double before the narrowing cast, so large coordinates
            // cancel exactly before any float rounding.
            float localX = (float) (aim.x - source.getX());
            float localY = (float) (aim.y - source.getY());
            float localZ = (float) (aim.z - source.getZ());
            require(Float.floatToRawIntBits(localX)
                            == Float.floatToRawIntBits(0.125F)
                            && Float.floatToRawIntBits(localY)
                            == Float.floatToRawIntBits(0.5F)
                            && Float.floatToRawIntBits(localZ)
                            == Float.floatToRawIntBits(0.3874998F),
                    "translated fixture aim lost local float bits at "
                            + source + ": " + localX + "/" + localY + "/" + localZ);
        }
    }

    /**
     * Meshes the fine coverage around the source block with the production mesher and returns the
     * nearest ray hit. It fails if the nearest hit is tied with triangles whose face or normal
     * differ.
     */
    private static MeshHit canonicalMeshHit(SculptVolumeField field) {
        // Marks only block (8,8,8) as a fine source, so the coverage cores are derived from that
        // one block.
        SculptFineCoverage coverage = SculptFineCoverage.build(0, 0, 0,
                (sx, sy, sz) -> sx == ORACLE_SOURCE
                        && sy == ORACLE_SOURCE
                        && sz == ORACLE_SOURCE);
        // Vertex transitions are computed from the macro lattice alone, while the emitted surface
        // uses the blended meshedDensity below.
        SculptVolumeMesher.CellVertexTransform transition =
                coverage.transition((sx, sy, sz) -> macroLatticeDensity(field, sx, sy, sz));
        ArrayList<OracleTriangle> triangles = new ArrayList<>();
        SculptVolumeMesher.DensitySampler density =
                (sx, sy, sz) -> meshedDensity(field, sx, sy, sz);
        for (int i = 0; i < coverage.coreCount(); i++) {
            // Anchor is packed as 4-bit x, z, y (low to high).
            int packed = coverage.coreAnchor(i);
            // Example: packed 0x9A7 unpacks to x = 7, z = 10, y = 9.
            int x = packed & 0xF;
            int z = (packed >>> 4) & 0xF;
            int y = (packed >>> 8) & 0xF;
            // Each emitted quad is split into triangles (v0,v1,v2) and (v0,v2,v3), both tagged
            // with the quad's face.
            SculptVolumeMesher.emitBlock(x, y, z, density, transition,
                    (v0, v1, v2, v3, face) -> {
                        addTriangle(triangles, v0, v1, v2, face);
                        addTriangle(triangles, v0, v2, v3, face);
                    });
        }

        // Starts at local (0.125, 0.5, 3.75) relative to the source block and travels toward −Z,
        // into the block's south side.
        Vec3 origin = new Vec3(8.125D, 8.5D, 11.75D);
        Vec3 direction = new Vec3(0.0D, 0.0D, -1.0D);
        OracleTriangle winner = null;
        double best = Double.POSITIVE_INFINITY;
        for (OracleTriangle triangle : triangles) {
            // A negative distance is treated as a miss; 6.0 is the maximum ray length passed to
            // the intersector.
            double distance = SurfaceNetCollisionCache.intersectTriangleRayForTest(
                    triangle.vertices(), origin, direction, 6.0D);
            if (distance >= 0.0D && distance < best) {
                best = distance;
                winner = triangle;
            }
        }
        require(winner != null && Double.isFinite(best),
                "canonical fixture ray did not hit the production fine mesh");
        // Every triangle hit at (nearly) the winning distance must agree on face and normal.
        int tierMembers = 0;
        // Repeats the intersection so every triangle within ±RAY_TIER_EPSILON of the nearest
        // distance, the winner included, is counted and checked.
        for (OracleTriangle triangle : triangles) {
            double distance = SurfaceNetCollisionCache.intersectTriangleRayForTest(
                    triangle.vertices(), origin, direction, 6.0D);
            if (distance >= best - RAY_TIER_EPSILON
                    && distance <= best + RAY_TIER_EPSILON) {
                tierMembers++;
                require(triangle.face() == winner.face()
                                && triangle.normal().dot(winner.normal()) > 0.999999D,
                        "canonical fixture ray lands on an ambiguous normal tier: "
                                + winner + "/" + triangle);
            }
        }
        // tierMembers is at least 1 here, because the winner lies in its own tier.
        return new MeshHit(origin.add(direction.scale(best)), winner.normal(),
                winner.face(), best, tierMembers);
    }

    /**
     * Appends a triangle with a unit normal from the cross product (b−a)×(c−a). The normal is
     * flipped if it points against the face's step vector, so the winding order does not affect
     * the stored normal.
     */
    private static void addTriangle(List<OracleTriangle> out, float[] a, float[] b,
                                    float[] c, Direction face) {
        double abx = b[0] - a[0];
        double aby = b[1] - a[1];
        double abz = b[2] - a[2];
        double acx = c[0] - a[0];
        double acy = c[1] - a[1];
        double acz = c[2] - a[2];
        double nx = aby * acz - abz * acy;
        double ny = abz * acx - abx * acz;
        double nz = abx * acy - aby * acx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Drops near‑degenerate triangles whose cross product is too short to normalise reliably.
        if (length < 1.0e-7D) {
            return;
        }
        nx /= length;
        ny /= length;
        nz /= length;
        // Orient the normal to point along the emitting face.
        if (nx * face.getStepX() + ny * face.getStepY()
                + nz * face.getStepZ() < 0.0D) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        out.add(new OracleTriangle(new double[]{
                a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]
        }, new Vec3(nx, ny, nz), face));
    }

    /**
     * Blends the fixed macro density with the live field. The active sample can only lower the
     * result, through min, and is consulted only for cells within one block of the source on every
     * axis.
     */
    private static float meshedDensity(SculptVolumeField field, double worldX,
                                       double worldY, double worldZ) {
        float baseline = macroDensityAt(field, worldX, worldY, worldZ);
        // Below 0.4999 the macro baseline is returned unchanged, without sampling the active
        // field.
        if (baseline < 0.4999F) {
            return baseline;
        }
        int cellX = (int) Math.floor(worldX);
        int cellY = (int) Math.floor(worldY);
        int cellZ = (int) Math.floor(worldZ);
        if (Math.abs(cellX - ORACLE_SOURCE) <= 1
                && Math.abs(cellY - ORACLE_SOURCE) <= 1
                && Math.abs(cellZ - ORACLE_SOURCE) <= 1) {
            // Field coordinates are local, so world x = 8.125 samples the field at 0.125.
            float active = field.sample(
                    (float) (worldX - ORACLE_SOURCE),
                    (float) (worldY - ORACLE_SOURCE),
                    (float) (worldZ - ORACLE_SOURCE));
            return Math.min(baseline, active);
        }
        return baseline;
    }

    /**
     * Trilinear interpolation of the eight surrounding macro lattice values; at integer
     * coordinates it returns c000 exactly.
     */
    private static float macroDensityAt(SculptVolumeField field, double worldX,
                                        double worldY, double worldZ) {
        int x = (int) Math.floor(worldX);
        int y = (int) Math.floor(worldY);
        int z = (int) Math.floor(worldZ);
        float tx = (float) (worldX - x);
        float ty = (float) (worldY - y);
        float tz = (float) (worldZ - z);
        // Suffixes read x, z, y rather than x, y, z: c110 is (x+1, y, z+1) and c001 is (x, y+1,
        // z).
        float c000 = macroLatticeDensity(field, x, y, z);
        float c100 = macroLatticeDensity(field, x + 1, y, z);
        float c110 = macroLatticeDensity(field, x + 1, y, z + 1);
        float c010 = macroLatticeDensity(field, x, y, z + 1);
        float c001 = macroLatticeDensity(field, x, y + 1, z);
        float c101 = macroLatticeDensity(field, x + 1, y + 1, z);
        float c111 = macroLatticeDensity(field, x + 1, y + 1, z + 1);
        float c011 = macroLatticeDensity(field, x, y + 1, z + 1);
        float c00 = lerp(c000, c100, tx);
        float c10 = lerp(c001, c101, tx);
        float c01 = lerp(c010, c110, tx);
        float c11 = lerp(c011, c111, tx);
        // Interpolates along x first, then y, then z.
        return lerp(lerp(c00, c10, ty), lerp(c01, c11, ty), tz);
    }

    /**
     * A lattice point is shared by the eight blocks around it; each block contributes the corner
     * that touches the point, and the average of the eight is returned. Example: point (8,8,8)
     * takes corner (1,1,1) of block (7,7,7) and corner (0,0,0) of block (8,8,8).
     */
    private static float macroLatticeDensity(SculptVolumeField field, int x, int y, int z) {
        float total = 0.0F;
        for (int dx = -1; dx <= 0; dx++) {
            for (int dy = -1; dy <= 0; dy++) {
                for (int dz = -1; dz <= 0; dz++) {
                    total += blockCornerDensity(field, x + dx, y + dy, z + dz,
                            -dx, -dy, -dz);
                }
            }
        }
        return total / 8.0F;
    }

    // The source block reads the active field; its neighbours form a fixed solid scaffold.
    private static float blockCornerDensity(SculptVolumeField field, int blockX,
                                            int blockY, int blockZ,
                                            int cornerX, int cornerY, int cornerZ) {
        // Block coordinates are made relative to the source block, so (0,0,0) is the sculpted
        // block itself.
        int x = blockX - ORACLE_SOURCE;
        int y = blockY - ORACLE_SOURCE;
        int z = blockZ - ORACLE_SOURCE;
        if (x == 0 && y == 0 && z == 0) {
            // Corner 0 or 1 maps to field index 0 or 8, the far edge of the 9‑node grid, and the
            // byte is scaled to 0..1.
            return field.getUnsigned(cornerX * 8,
                    cornerY * 8,
                    cornerZ * 8)
                    / 255.0F;
        }
        // The solid scaffold is the 3×3 wall behind the source (z = −1) and seven of the eight
        // same‑plane neighbours. The block directly below (0,−1,0) is left empty. Two further
        // blocks sit four blocks out along x.
        boolean northWall = z == -1 && x >= -1 && x <= 1 && y >= -1 && y <= 1;
        boolean samePlaneRing = z == 0 && x >= -1 && x <= 1 && y >= -1 && y <= 1
                && (x != 0 || y != 0) && (x != 0 || y != -1);
        boolean provenanceBlock = y == 0 && z == 0 && (x == -4 || x == 4);
        // Neighbour corners are binary, 0 or 1, so macro values only ever take multiples of 1/8.
        return !northWall && !samePlaneRing && !provenanceBlock ? 0.0F : 1.0F;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * One emitted triangle: nine vertex coordinates in a, b, c order, its oriented unit normal and
     * the emitting face.
     */
    private record OracleTriangle(double[] vertices, Vec3 normal, Direction face) {
    }

    /**
     * Hit point, its triangle's normal and face, ray distance, and how many triangles tied within
     * the epsilon band.
     */
    private record MeshHit(Vec3 position, Vec3 normal, Direction face,
                           double distance, int tierMembers) {
    }

    /**
     * Installs the fixture bytes into a fresh field through the leveling replacement path, keyed
     * to the field's current revision, and requires the replacement to report APPLIED.
     */
    private static SculptVolumeField field(byte[] density) {
        SculptVolumeField field = new SculptVolumeField();
        SculptVolumeField.DensityReplacement replacement =
                field.replaceDensityForLeveling(density, field.revision(), true);
        require(replacement.status()
                        == SculptVolumeField.DensityReplacementStatus.APPLIED,
                "could not install pure fixture density");
        return field;
    }

    /**
     * Analyses nodes in −1..9 on each axis. The planes x = 0, x = 8, y = 8 and z = 0 act as
     * unedited‑solid anchors, other out‑of‑range nodes are empty, and interior nodes carry the
     * field's density.
     */
    private static SculptDetachedTopology.Result topology(
            SculptVolumeField field,
            List<SculptDetachedTopology.Seed> seeds) {
        SculptDetachedTopology.Bounds bounds =
                new SculptDetachedTopology.Bounds(-1, -1, -1, 9, 9, 9);
        return SculptDetachedTopology.analyze(bounds, seeds, (x, y, z) -> {
            // The scaffold test runs before the range test, so boundary‑plane nodes inside 0..8
            // report as anchors rather than as field density.
            if (scaffoldBoundary(x, y, z)) {
                return SculptDetachedTopology.NodeSample.of(
                        SculptDetachedTopology.Kind.UNEDITED_SOLID);
            }
            if (x < 0 || x > 8 || y < 0 || y > 8 || z < 0 || z > 8) {
                return SculptDetachedTopology.NodeSample.of(
                        SculptDetachedTopology.Kind.EMPTY);
            }
            // Owner id is the node's linear index in the 9×9×9 grid; for example, (4,4,4) gives
            // (4×9+4)×9+4 = 364.
            return SculptDetachedTopology.NodeSample.active(
                    field.getUnsigned(x, y, z),
                    new SculptDetachedTopology.Ownership(
                            0, (z * 9 + y) * 9 + x));
        });
    }

    /**
     * Only four faces of the grid anchor; y = 0 and z = 8 do not.
     */
    private static boolean scaffoldBoundary(int x, int y, int z) {
        return x == 0 || x == 8 || y == 8 || z == 0;
    }

    private static List<SculptDetachedTopology.Seed> bodySeed() {
        return List.of(new SculptDetachedTopology.Seed(4, 4, 4));
    }

    /**
     * Seeds every node of the bite's bounding box grown by one in each direction; for example, a
     * 2×2×2 bite yields 4×4×4 = 64 seeds. List.copyOf returns an unmodifiable list.
     */
    private static List<SculptDetachedTopology.Seed> biteSeeds(SculptVolumeField.Change bite) {
        ArrayList<SculptDetachedTopology.Seed> seeds = new ArrayList<>();
        for (int z = bite.minZ() - 1; z <= bite.maxZ() + 1; z++) {
            for (int y = bite.minY() - 1; y <= bite.maxY() + 1; y++) {
                for (int x = bite.minX() - 1; x <= bite.maxX() + 1; x++) {
                    seeds.add(new SculptDetachedTopology.Seed(x, y, z));
                }
            }
        }
        return List.copyOf(seeds);
    }

    /**
     * A failure throws instead of returning, which aborts main at the first broken expectation.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
