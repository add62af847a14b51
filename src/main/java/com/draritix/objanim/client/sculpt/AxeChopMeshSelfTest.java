/*
 * Runs a standalone series of checks against AxeChopMeshBuilder, started from main. Each check
 * builds synthetic geometry with the helpers below: a planar strip, unit cubes, a 128-side
 * cylinder, or rectangular aperture loops. It feeds that geometry to buildExternal,
 * cutMiddleSectionForTest or buildNotchCapsForTest, then asserts properties of the returned
 * triangles through require, which throws AssertionError on the first failure. Closure is checked
 * by quantizing vertices with PointKey, splitting every triangle edge at each vertex that lies on
 * it, and counting how often each resulting piece occurs.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.client.tree.BakedModelMeshExtractor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

/**
 * Regression checks for the bounded mesh cut. Rather than comparing exact
 * output, the assertions validate the required invariants:
 * exact bark coordinates, finite UVs/normals, no removed-aperture geometry,
 * atomic two-incidence on the closed cube+kerf boundary, manifold shared kerf UVs, true
 * disconnected-loop isolation, local high-resolution growth, and seam-stable apex.
 */
public final class AxeChopMeshSelfTest {
    /**
     * Tolerance for position and UV comparisons and for the open-interval test in interior. It
     * equals the 1/100000 quantization step used by PointKey.of.
     */
    private static final float EPS = 1.0e-5f;

    private AxeChopMeshSelfTest() {}

    /**
     * Checks run in this order and the first failing require aborts the run, so the OK line prints
     * only if every check passed.
     */
    public static void main(String[] args) {
        preservesBarkAttributesAtExactClipEdges();
        boundsMeshGrowthAndReusesRevisionKey();
        keepsIndependentKerfLoopsSeparateWithValidUvs();
        buildsClosedIntegratedKerfWithSharedUvs();
        keepsDisconnectedMeshLoopsIndependent();
        limitsHighResolutionCylinderGrowthToLocalCut();
        keepsApexStableAcrossCollinearTessellation();
        System.out.println("AxeChopMeshSelfTest: OK");
    }

    /**
     * Cuts a planar quad on x = 1 made of two triangles, with UV = (z, y) and normal +X. Every
     * surviving corner must stay on x = 1, keep its own (z, y) as UV, and lie outside the wedge.
     */
    private static void preservesBarkAttributesAtExactClipEdges() {
        float[] p1 = p(1f, 0.4f, 0f), p2 = p(1f, 0.4f, 1f);
        float[] p3 = p(1f, 0.6f, 1f), p4 = p(1f, 0.6f, 0f);
        float[] normal = {1f, 0f, 0f};
        List<BakedModelMeshExtractor.Tri> source = List.of(
            tri(p1, uv(p1), normal, p2, uv(p2), normal, p3, uv(p3), normal),
            tri(p1, uv(p1), normal, p3, uv(p3), normal, p4, uv(p4), normal));
        // 28 degrees in radians, passed as the angle argument. Its tangent (about 0.532) sets the
        // wedge slope tested below.
        float height = (float) Math.toRadians(28.0d);
        List<BakedModelMeshExtractor.Tri> clipped = AxeChopMeshBuilder.cutMiddleSectionForTest(
            source, Direction.EAST, height, 0.5f, 0.5f);
        require(!clipped.isEmpty(), "clipping retained the bark outside the notch");
        // With two source triangles, at most twelve triangles may come back.
        require(clipped.size() <= source.size() * 6,
            "three-plane subtraction has bounded triangle growth");
        float tangent = (float) Math.tan(height);
        for (BakedModelMeshExtractor.Tri triangle : clipped) {
            for (int i = 0; i < 3; i++) {
                float[] p = position(triangle, i);
                float[] uv = texture(triangle, i);
                require(Math.abs(p[0] - 1f) <= EPS,
                    "bark position is never displaced");
                require(Math.abs(uv[0] - p[2]) <= EPS && Math.abs(uv[1] - p[1]) <= EPS,
                    "cut-edge UV uses the exact geometric interpolation parameter");
                // Coordinates relative to (0.5, *, 0.5), the last two arguments above. Worked
                // case: a corner at x = 1, z = 0.5 gives relX = 0.5 and relZ = 0, and 0 >= 0.5 *
                // 0.532 fails, so it counts as inside the aperture. A corner at z = 0 gives 0.5 >=
                // 0.266 and passes.
                float relX = p[0] - 0.5f;
                float relZ = p[2] - 0.5f;
                require(relX <= EPS || Math.abs(relZ) >= relX * tangent - EPS,
                    "no retained vertex lies inside the removed aperture");
            }
        }
    }

    /**
     * Two notches differing only in their float field (0.501 vs 0.504) must yield the identical
     * ChopMesh, and a notch with other field values must yield a different one. Every output
     * triangle must be finite, non-degenerate and inside the unit cube.
     */
    private static void boundsMeshGrowthAndReusesRevisionKey() {
        List<BakedModelMeshExtractor.Tri> cube = cube();
        AxeChopMeshBuilder.NotchData first = new AxeChopMeshBuilder.NotchData(
            Direction.EAST, 0.501f, 4, 0.2f);
        AxeChopMeshBuilder.NotchData sameQuantizedCut =
            new AxeChopMeshBuilder.NotchData(Direction.EAST, 0.504f, 4, 0.2f);
        AxeChopMeshBuilder.ChopMesh chopped = AxeChopMeshBuilder.buildExternal(
            "selftest:cube", cube, List.of(first), 0.2f, 0.3f, 0.5f, 0.4f);
        AxeChopMeshBuilder.ChopMesh reused = AxeChopMeshBuilder.buildExternal(
            "selftest:cube", cube, List.of(sameQuantizedCut),
            0.2f, 0.3f, 0.5f, 0.4f);
        // Reference equality, not equals: this passes only if the second call, with the same id
        // string and trailing arguments, returns the very object from the first.
        require(chopped == reused,
            "one quantized persisted cut state reuses one mesh");
        // Twelve cube triangles allow at most 192 output triangles.
        require(chopped.tris.size() <= cube.size() * 16,
            "cut mesh growth remains bounded per source triangle");
        for (BakedModelMeshExtractor.Tri triangle : chopped.tris) {
            require(finite(triangle.p1) && finite(triangle.p2) && finite(triangle.p3),
                "cut positions are finite");
            require(finite(triangle.uv1) && finite(triangle.uv2) && finite(triangle.uv3),
                "cut UVs are finite");
            require(triangle.n1 != null && triangle.n2 != null && triangle.n3 != null
                    && finite(triangle.n1) && finite(triangle.n2) && finite(triangle.n3),
                "horizontal and angular clipping preserve finite vertex normals");
            // areaSquared is the squared cross-product length, four times the squared area, so
            // this rejects triangles with area below 5e-7.
            require(areaSquared(triangle.p1, triangle.p2, triangle.p3) > 1.0e-12f,
                "cut mesh contains no degenerate triangles");
            require(inUnitBounds(triangle.p1) && inUnitBounds(triangle.p2)
                    && inUnitBounds(triangle.p3),
                "cube cut never generates geometry outside its source bounds");
        }

        // Same id, geometry and trailing arguments as the first call; only the notch's 4 and 0.2
        // become 5 and 0.25.
        AxeChopMeshBuilder.ChopMesh different = AxeChopMeshBuilder.buildExternal(
            "selftest:cube", cube,
            List.of(new AxeChopMeshBuilder.NotchData(Direction.EAST, 0.501f, 5, 0.25f)),
            0.2f, 0.3f, 0.5f, 0.4f);
        require(different != chopped,
            "a changed notch revision produces a new cached mesh");
    }

    /**
     * Two rectangular loops on x = 1 sit at z in [-0.85, -0.35] and [0.35, 0.85], with an empty
     * gap around z = 0. Caps must give four faces per loop and no face spanning both loops.
     */
    private static void keepsIndependentKerfLoopsSeparateWithValidUvs() {
        List<float[]> upper = List.of(
            p(1f, 0.4f, -0.85f), p(1f, 0.6f, -0.85f),
            p(1f, 0.6f, -0.35f), p(1f, 0.4f, -0.35f));
        List<float[]> lower = List.of(
            p(1f, 0.4f, 0.35f), p(1f, 0.6f, 0.35f),
            p(1f, 0.6f, 0.85f), p(1f, 0.4f, 0.85f));
        List<BakedModelMeshExtractor.Tri> caps = AxeChopMeshBuilder.buildNotchCapsForTest(
            List.of(upper, lower), 0.5f, 0f, 0.3f, 0.5f, 0f, 0.9f);
        require(caps.size() == 8,
            "each four-edge aperture creates exactly four kerf faces");
        int upperTriangles = 0;
        int lowerTriangles = 0;
        for (BakedModelMeshExtractor.Tri triangle : caps) {
            float minZ = Math.min(triangle.p1[2], Math.min(triangle.p2[2], triangle.p3[2]));
            float maxZ = Math.max(triangle.p1[2], Math.max(triangle.p2[2], triangle.p3[2]));
            // The loops lie on opposite sides of z = 0, so a triangle belongs to one loop exactly
            // when all its z values share a sign. A triangle with minZ <= 0 <= maxZ would join
            // them.
            require(maxZ < 0f || minZ > 0f,
                "a kerf triangle never bridges disconnected aperture loops");
            if (maxZ < 0f) {
                upperTriangles++;
            } else {
                lowerTriangles++;
            }
            // uvAreaSquared is the squared 2-D cross product, so this rejects UV triangles with
            // area below 5e-7, such as three collinear UVs.
            require(uvAreaSquared(triangle.uv1, triangle.uv2, triangle.uv3) > 1.0e-12f,
                "every generated kerf face has a non-degenerate texture chart");
            require(areaSquared(triangle.p1, triangle.p2, triangle.p3) > 1.0e-12f,
                "every generated kerf face has real 3-D area");
        }
        require(upperTriangles == 4 && lowerTriangles == 4,
            "both disconnected apertures remain complete and balanced");
    }

    /**
     * Cuts the unit cube with one EAST notch and unit trailing bounds. It then collects the UVs of
     * triangles that reach into the cube and verifies that the whole mesh is closed.
     */
    private static void buildsClosedIntegratedKerfWithSharedUvs() {
        List<BakedModelMeshExtractor.Tri> cube = cube();
        AxeChopMeshBuilder.ChopMesh mesh = AxeChopMeshBuilder.buildExternal(
            "selftest:closed-local-kerf-v2", cube,
            List.of(new AxeChopMeshBuilder.NotchData(Direction.EAST, 0.5f, 4, 0.2f)),
            0f, 0f, 1f, 1f);
        require(mesh.tris.size() > cube.size(),
            "integrated cut emits a visible 3-D cavity");
        // rememberUv asserts as it goes, so this map only detects a second, differing UV at an
        // already seen quantized position; nothing reads it afterwards.
        Map<PointKey, float[]> kerfUvs = new HashMap<>();
        int interior = 0;
        for (BakedModelMeshExtractor.Tri triangle : mesh.tris) {
            // Only triangles with a vertex strictly inside the cube, more than EPS from all six
            // faces, count as kerf faces; untouched outer faces are skipped.
            if (!containsInteriorPoint(triangle)) {
                continue;
            }
            interior++;
            rememberUv(kerfUvs, triangle.p1, triangle.uv1);
            rememberUv(kerfUvs, triangle.p2, triangle.uv2);
            rememberUv(kerfUvs, triangle.p3, triangle.uv3);
        }
        assertAtomicallyClosed(mesh.tris);
        require(interior >= 4,
            "the collector-to-cap path emits a complete inward fan");
    }

    /**
     * Two unit cubes at z in [-0.6, 0.4] and [0.6, 1.6] leave an empty gap between z = 0.4 and z =
     * 0.6. After cutting, no triangle may reach from below that gap to above it.
     */
    private static void keepsDisconnectedMeshLoopsIndependent() {
        ArrayList<BakedModelMeshExtractor.Tri> source = new ArrayList<>();
        source.addAll(cubeAt(-0.6f));
        source.addAll(cubeAt(0.6f));
        AxeChopMeshBuilder.ChopMesh mesh = AxeChopMeshBuilder.buildExternal(
            "selftest:two-real-loops-v2", source,
            List.of(new AxeChopMeshBuilder.NotchData(Direction.EAST, 0.5f, 8, 0.3f)),
            0f, 0f, 1f, 1f);
        for (BakedModelMeshExtractor.Tri triangle : mesh.tris) {
            float minZ = Math.min(triangle.p1[2], Math.min(triangle.p2[2], triangle.p3[2]));
            float maxZ = Math.max(triangle.p1[2], Math.max(triangle.p2[2], triangle.p3[2]));
            // The gap bounds are widened by 1e-5, so vertices lying on a cube face at 0.4 or 0.6
            // do not count as crossing.
            require(!(minZ < 0.4f - 1.0e-5f && maxZ > 0.6f + 1.0e-5f),
                "real disconnected mesh apertures never receive a bridging triangle");
        }
    }

    /**
     * A 128-side cylinder has 512 source triangles, four per side. The cut must add some triangles
     * but at most 160, so growth cannot scale with the full ring.
     */
    private static void limitsHighResolutionCylinderGrowthToLocalCut() {
        List<BakedModelMeshExtractor.Tri> source = cylinder(128);
        AxeChopMeshBuilder.ChopMesh mesh = AxeChopMeshBuilder.buildExternal(
            "selftest:local-cylinder-128-v2", source,
            List.of(new AxeChopMeshBuilder.NotchData(Direction.EAST, 0.5f, 1, 0.05f)),
            0f, 0f, 1f, 1f);
        require(mesh.tris.size() > source.size(),
            "small cylinder kerf still has real depth");
        require(mesh.tris.size() <= source.size() + 160,
            "18-degree kerf growth is proportional to local sides, not a full 128-side ring");
    }

    /**
     * The same rectangle is given once with four corners and once with each edge split at its
     * midpoint, eight corners in all with the same shape. Both cap sets must share the same
     * smallest-x vertex, so extra collinear vertices cannot shift the apex.
     */
    private static void keepsApexStableAcrossCollinearTessellation() {
        List<float[]> coarse = List.of(
            p(1f, 0.4f, -0.4f), p(1f, 0.6f, -0.4f),
            p(1f, 0.6f, 0.4f), p(1f, 0.4f, 0.4f));
        List<float[]> subdivided = List.of(
            p(1f, 0.4f, -0.4f), p(1f, 0.5f, -0.4f), p(1f, 0.6f, -0.4f),
            p(1f, 0.6f, 0f), p(1f, 0.6f, 0.4f), p(1f, 0.5f, 0.4f),
            p(1f, 0.4f, 0.4f), p(1f, 0.4f, 0f));
        Vec apexA = inwardApex(AxeChopMeshBuilder.buildNotchCapsForTest(
            List.of(coarse), 0.5f, 0f, 0.3f, 0.5f, 0f, 0.9f));
        Vec apexB = inwardApex(AxeChopMeshBuilder.buildNotchCapsForTest(
            List.of(subdivided), 0.5f, 0f, 0.3f, 0.5f, 0f, 0.9f));
        // An empty cap list makes its apex null, which fails this check without a
        // NullPointerException because the null tests come first.
        require(apexA != null && apexB != null && apexA.distanceSquared(apexB) < 1.0e-12,
            "collinear edge subdivision cannot move the physical kerf apex");
    }

    private static List<BakedModelMeshExtractor.Tri> cube() {
        return cubeAt(0f);
    }

    /**
     * Builds a box with x and y in [0, 1] and z in [z0f, z0f + 1] from six quads, each split into
     * two triangles. Each face's normal comes from its corner order through quad.
     */
    private static List<BakedModelMeshExtractor.Tri> cubeAt(float z0f) {
        ArrayList<BakedModelMeshExtractor.Tri> out = new ArrayList<>(12);
        float z0 = z0f, z1 = z0f + 1f;
        quad(out, p(0f, 0f, z0), p(1f, 0f, z0), p(1f, 1f, z0), p(0f, 1f, z0));
        quad(out, p(1f, 0f, z1), p(0f, 0f, z1), p(0f, 1f, z1), p(1f, 1f, z1));
        quad(out, p(0f, 0f, z1), p(0f, 0f, z0), p(0f, 1f, z0), p(0f, 1f, z1));
        quad(out, p(1f, 0f, z0), p(1f, 0f, z1), p(1f, 1f, z1), p(1f, 1f, z0));
        quad(out, p(0f, 1f, z0), p(1f, 1f, z0), p(1f, 1f, z1), p(0f, 1f, z1));
        quad(out, p(0f, 0f, z1), p(1f, 0f, z1), p(1f, 0f, z0), p(0f, 0f, z0));
        return out;
    }

    /**
     * Approximates a radius-0.5 cylinder about (0.5, *, 0.5) from y = 0 to y = 1. Each slice
     * contributes one side quad (two triangles) and one fan triangle per end cap, so there are
     * four triangles per side, matching the list capacity.
     */
    private static List<BakedModelMeshExtractor.Tri> cylinder(int sides) {
        ArrayList<BakedModelMeshExtractor.Tri> out = new ArrayList<>(sides * 4);
        float[] bottomCenter = p(0.5f, 0f, 0.5f), topCenter = p(0.5f, 1f, 0.5f);
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2.0d * i / sides;
            double a1 = Math.PI * 2.0d * (i + 1) / sides;
            float[] b0 = p(0.5f + 0.5f * (float) Math.cos(a0), 0f, 0.5f + 0.5f * (float) Math.sin(a0));
            float[] b1 = p(0.5f + 0.5f * (float) Math.cos(a1), 0f, 0.5f + 0.5f * (float) Math.sin(a1));
            float[] t0 = p(b0[0], 1f, b0[2]), t1 = p(b1[0], 1f, b1[2]);
            quad(out, b1, b0, t0, t1);
            addProjectedTri(out, bottomCenter, b0, b1);
            addProjectedTri(out, topCenter, t1, t0);
        }
        return out;
    }

    /**
     * Uses the face normal from a-b-c winding for all three corners, with UVs from projectedUv.
     */
    private static void addProjectedTri(List<BakedModelMeshExtractor.Tri> out,
        float[] a, float[] b, float[] c) {
        float[] normal = normal(a, b, c);
        out.add(tri(a, projectedUv(a, normal), normal,
            b, projectedUv(b, normal), normal,
            c, projectedUv(c, normal), normal));
    }

    /**
     * Splits a-b-c-d along diagonal a-c. Both halves take the normal of a, b, c, so it fits d only
     * when the quad is planar.
     */
    private static void quad(List<BakedModelMeshExtractor.Tri> out,
        float[] a, float[] b, float[] c, float[] d) {
        float[] normal = normal(a, b, c);
        out.add(tri(a, projectedUv(a, normal), normal,
            b, projectedUv(b, normal), normal,
            c, projectedUv(c, normal), normal));
        out.add(tri(a, projectedUv(a, normal), normal,
            c, projectedUv(c, normal), normal,
            d, projectedUv(d, normal), normal));
    }

    private static BakedModelMeshExtractor.Tri tri(float[] p1, float[] uv1, float[] n1,
            float[] p2, float[] uv2, float[] n2, float[] p3, float[] uv3, float[] n3) {
        return new BakedModelMeshExtractor.Tri(
            p1, uv1, n1, p2, uv2, n2, p3, uv3, n3);
    }

    private static float[] p(float x, float y, float z) { return new float[] {x, y, z}; }

    /**
     * UV is (z, y), the projection projectedUv picks for an X-dominant normal, which the clip
     * check compares against.
     */
    private static float[] uv(float[] p) { return new float[] {p[2], p[1]}; }

    /**
     * Drops the axis of the largest normal component: X gives (z, y), Y gives (x, z), otherwise
     * (x, y). Ties favour X, then Y.
     */
    private static float[] projectedUv(float[] p, float[] normal) {
        float x = Math.abs(normal[0]), y = Math.abs(normal[1]), z = Math.abs(normal[2]);
        if (x >= y && x >= z) return new float[] {p[2], p[1]};
        if (y >= z) return new float[] {p[0], p[2]};
        return new float[] {p[0], p[1]};
    }

    /**
     * Unit vector of (b - a) x (c - a). Collinear or repeated points give zero length and NaN
     * components.
     */
    private static float[] normal(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        float x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx;
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[] {x / l, y / l, z / l};
    }

    private static float[] position(BakedModelMeshExtractor.Tri t, int corner) {
        return corner == 0 ? t.p1 : corner == 1 ? t.p2 : t.p3;
    }

    private static float[] texture(BakedModelMeshExtractor.Tri t, int corner) {
        return corner == 0 ? t.uv1 : corner == 1 ? t.uv2 : t.uv3;
    }

    private static boolean finite(float[] v) {
        for (float f : v) if (!Float.isFinite(f)) return false;
        return true;
    }

    /**
     * Accepts points up to EPS outside [0, 1] on each axis.
     */
    private static boolean inUnitBounds(float[] p) {
        return p[0] >= -EPS && p[0] <= 1f + EPS
            && p[1] >= -EPS && p[1] <= 1f + EPS
            && p[2] >= -EPS && p[2] <= 1f + EPS;
    }

    private static float areaSquared(float[] a, float[] b, float[] c) {
        float abx = b[0] - a[0], aby = b[1] - a[1], abz = b[2] - a[2];
        float acx = c[0] - a[0], acy = c[1] - a[1], acz = c[2] - a[2];
        float x = aby * acz - abz * acy, y = abz * acx - abx * acz,
            z = abx * acy - aby * acx;
        return x * x + y * y + z * z;
    }

    private static float uvAreaSquared(float[] a, float[] b, float[] c) {
        float area = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
        return area * area;
    }

    private static boolean containsInteriorPoint(BakedModelMeshExtractor.Tri t) {
        return interior(t.p1) || interior(t.p2) || interior(t.p3);
    }

    /**
     * Open interval shrunk by EPS, so points on any cube face are not interior.
     */
    private static boolean interior(float[] p) {
        return p[0] > EPS && p[0] < 1f - EPS
            && p[1] > EPS && p[1] < 1f - EPS
            && p[2] > EPS && p[2] < 1f - EPS;
    }

    /**
     * Verifies closure even across T-junctions: each triangle edge is split at every mesh vertex
     * lying on it, and each resulting piece must occur exactly twice. Example: an edge from
     * (0,0,0) to (1,0,0) with a neighbour vertex at (0.5,0,0) yields pieces 0-0.5 and 0.5-1, and
     * the neighbour's edges must supply the second count for each.
     */
    private static void assertAtomicallyClosed(List<BakedModelMeshExtractor.Tri> tris) {
        ArrayList<Segment> segments = new ArrayList<>(tris.size() * 3);
        Map<PointKey, PointKey> points = new HashMap<>();
        for (BakedModelMeshExtractor.Tri tri : tris) {
            addSegment(segments, points, tri.p1, tri.p2);
            addSegment(segments, points, tri.p2, tri.p3);
            addSegment(segments, points, tri.p3, tri.p1);
        }
        // Snapshot of the distinct quantized vertices; each segment is tested against all of them.
        List<PointKey> shared = List.copyOf(points.keySet());
        Map<EdgeKey, Integer> incidence = new HashMap<>();
        for (Segment segment : segments) {
            ArrayList<PointOnEdge> split = new ArrayList<>();
            for (PointKey point : shared) {
                double t = segment.parameter(point);
                // NaN means the point is off this segment. The endpoints return 0 and 1, so they
                // are always in the split.
                if (Double.isFinite(t)) split.add(new PointOnEdge(point, t));
            }
            split.sort(Comparator.comparingDouble(PointOnEdge::parameter));
            for (int i = 0; i + 1 < split.size(); i++) {
                PointKey a = split.get(i).point, b = split.get(i + 1).point;
                // EdgeKey orders its endpoints, so pieces traversed in opposite directions add to
                // one count.
                if (!a.equals(b)) incidence.merge(new EdgeKey(a, b), 1, Integer::sum);
            }
        }
        for (Map.Entry<EdgeKey, Integer> edge : incidence.entrySet()) {
            require(edge.getValue() == 2, "closed cube plus kerf atomic edge "
                + edge.getKey() + " has multiplicity " + edge.getValue()
                + " instead of 2");
        }
    }

    private static void addSegment(List<Segment> segments, Map<PointKey, PointKey> points,
            float[] a, float[] b) {
        // Endpoints that round to the same key are still registered as points but produce no
        // segment.
        PointKey pa = PointKey.of(a), pb = PointKey.of(b);
        points.putIfAbsent(pa, pa);
        points.putIfAbsent(pb, pb);
        if (!pa.equals(pb)) segments.add(new Segment(pa, pb));
    }

    private static void rememberUv(Map<PointKey, float[]> values, float[] p, float[] uv) {
        PointKey key = PointKey.of(p);
        // The first UV seen at a quantized position wins; any later UV differing by more than 1e-6
        // fails the check.
        float[] previous = values.putIfAbsent(key, uv);
        if (previous != null) {
            require(Math.abs(previous[0] - uv[0]) <= 1.0e-6f
                && Math.abs(previous[1] - uv[1]) <= 1.0e-6f,
                "shared kerf positions keep one seam-stable UV chart");
        }
    }

    /**
     * Returns the cap vertex with the smallest x, keeping the first one found on ties, or null for
     * an empty list.
     */
    private static Vec inwardApex(List<BakedModelMeshExtractor.Tri> caps) {
        float[] best = null;
        for (BakedModelMeshExtractor.Tri t : caps) {
            float[][] points = {t.p1, t.p2, t.p3};
            for (float[] p : points) if (best == null || p[0] < best[0]) best = p;
        }
        return best == null ? null : new Vec(best[0], best[1], best[2]);
    }

    private record Vec(double x, double y, double z) {
        double distanceSquared(Vec o) {
            double dx = x - o.x, dy = y - o.y, dz = z - o.z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Rounds each coordinate times 100000 to a long, so positions closer than half a step share a
     * key. compareTo orders keys by x, then y, then z, for EdgeKey.
     */
    private record PointKey(long x, long y, long z) implements Comparable<PointKey> {
        private static PointKey of(float[] p) {
            return new PointKey(Math.round(p[0] * 100_000d),
                Math.round(p[1] * 100_000d), Math.round(p[2] * 100_000d));
        }
        @Override
        public int compareTo(PointKey other) {
            int c = Long.compare(x, other.x);
            if (c != 0) return c;
            c = Long.compare(y, other.y);
            return c != 0 ? c : Long.compare(z, other.z);
        }
    }

    private record EdgeKey(PointKey a, PointKey b) {
        /**
         * Swaps the endpoints into ascending order, so (a, b) and (b, a) build equal keys.
         */
        private EdgeKey {
            if (a.compareTo(b) > 0) {
                PointKey swap = a;
                a = b;
                b = swap;
            }
        }
    }

    private record PointOnEdge(PointKey point, double parameter) {}

    private record Segment(PointKey a, PointKey b) {
        /**
         * Projects p onto the line through a and b in quantized units. It returns t clamped to [0,
         * 1], or NaN for a zero-length segment, for t outside the range beyond 1e-8 slack, or for
         * a point too far off the line.
         */
        double parameter(PointKey p) {
            double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
            double px = p.x - a.x, py = p.y - a.y, pz = p.z - a.z;
            double lengthSquared = dx * dx + dy * dy + dz * dz;
            if (!(lengthSquared > 0.0d)) return Double.NaN;
            double t = (px * dx + py * dy + pz * dz) / lengthSquared;
            if (t < -1.0e-8d || t > 1.0d + 1.0e-8d) return Double.NaN;
            double cx = py * dz - pz * dy;
            double cy = pz * dx - px * dz;
            double cz = px * dy - py * dx;
            double distanceSquared = cx * cx + cy * cy + cz * cz;
            // The squared cross product equals the squared distance times lengthSquared, so this
            // accepts points within 2 quantized units of the line. Worked case: a segment 100000
            // units long has lengthSquared 1e10, and a point 1 unit off gives 1e10 <= 4e10, so it
            // is kept.
            return distanceSquared <= lengthSquared * 4.0d ? Math.max(0.0d, Math.min(1.0d, t)) : Double.NaN;
        }
    }

    /**
     * Throws AssertionError whether or not the JVM runs with assertions enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
