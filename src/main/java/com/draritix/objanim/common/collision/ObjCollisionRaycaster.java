/*
 * Intersects line segments with collision instances. Each segment is first tested against the
 * instance's world box, then moved into the instance's local space, where the mesh's binary BVH is
 * walked near-first to find the closest accepted triangle. Filtered variants keep only triangles
 * of one authored component, one canonical component of a section, or one stump canonical
 * component. The visibility queries step through triangles in turn, aiming rays at each owned
 * triangle, and report where to resume once their visit or ray budget runs out. Per-thread scratch
 * buffers back every call, and nested calls here touch disjoint fields of them.
 */
package com.draritix.objanim.common.collision;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Ray-vs-mesh intersection using the explicit binary BVH. */
public final class ObjCollisionRaycaster {
    /**
     * A segment component smaller than this counts as parallel to that axis's slab, so the box
     * test checks the origin against the slab instead of dividing by a near-zero value.
     */
    private static final double DIRECTION_EPSILON = 1.0E-12D;
    /**
     * Used to reject near-zero determinants and degenerate normals, and as slack on the
     * barycentric and t bounds so hits exactly on an edge or endpoint are kept.
     */
    private static final double TRIANGLE_EPSILON = 1.0E-10D;
    /**
     * One scratch set per thread, so concurrent raycasts on different threads never share stacks
     * or buffers.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private ObjCollisionRaycaster() {}

    /**
     * t is the fraction along the segment from start to end, so position equals from + (to - from)
     * * t. The triangle is -1 for proxy-box hits.
     */
    public record Hit(ObjCollisionInstance instance,
                      double t,
                      Vec3 position,
                      Vec3 localPosition,
                      Vec3 normal,
                      int triangle) {}

    /**
     * nextTriangle is the index a follow-up call should pass as startTriangle. complete is true
     * when a visible hit was found or every triangle was visited. triangleVisits and bvhRays
     * report how much of each budget was used.
     */
    public record VisibleComponentQuery(
            Hit hit,
            boolean complete,
            int nextTriangle,
            int triangleVisits,
            int bvhRays
    ) {}

    /**
     * With exactMesh false, or when the mesh is missing or empty, the hit is the entry point on
     * the world bounding box rather than on a triangle.
     */
    public static Hit raycast(ObjCollisionInstance instance, Vec3 from, Vec3 to, boolean exactMesh) {
        return raycast(instance, from, to, exactMesh, -1, null, -1, -1);
    }

    /**
     * Finds the nearest triangle that belongs to one authored component. The
     * normal whole-object traversal is reused, but triangles outside the target
     * component are skipped.
     */
    public static Hit raycastComponent(ObjCollisionInstance instance,
                                       Vec3 from,
                                       Vec3 to,
                                       int component) {
        // A negative component means no filter in the shared raycast, so it is rejected here
        // instead of falling back to an unfiltered cast.
        return component < 0 ? null : raycast(instance, from, to, true, component, null, -1, -1);
    }

    /**
     * Finds the nearest triangle whose canonical component within the given
     * section matches the requested one.
     */
    public static Hit raycastCanonicalComponent(ObjCollisionInstance instance,
                                                Vec3 from,
                                                Vec3 to,
                                                FelledTrunkCollisionMesh.Section section,
                                                int canonicalComponent) {
        return section == null || canonicalComponent < 0 ? null
                : raycast(instance, from, to, true, -1, section, canonicalComponent, -1);
    }

    /**
     * Finds the nearest triangle whose stump canonical component matches the
     * requested one.
     */
    public static Hit raycastStumpComponent(ObjCollisionInstance instance,
                                            Vec3 from,
                                            Vec3 to,
                                            int canonicalComponent) {
        return canonicalComponent < 0 ? null
                : raycast(instance, from, to, true, -1, null, -1, canonicalComponent);
    }

    /** Bounded visibility query for one component. */
    public static VisibleComponentQuery queryVisibleComponent(ObjCollisionInstance instance,
                                                              Vec3 from,
                                                              int component,
                                                              int startTriangle,
                                                              int maxTriangleVisits,
                                                              int maxRays) {
        return queryVisibleComponent(instance, from, component, null, false, false,
                startTriangle, maxTriangleVisits, maxRays);
    }

    /** Bounded visibility query for a canonical component of a section. */
    public static VisibleComponentQuery queryVisibleCanonicalComponent(
            ObjCollisionInstance instance, Vec3 from, FelledTrunkCollisionMesh.Section section,
            int canonicalComponent, int startTriangle, int maxTriangleVisits, int maxRays) {
        return queryVisibleComponent(instance, from, canonicalComponent, section, false, false,
                startTriangle, maxTriangleVisits, maxRays);
    }

    /** Bounded visibility query for one stump component. */
    public static VisibleComponentQuery queryVisibleStumpComponent(
            ObjCollisionInstance instance, Vec3 from, int canonicalComponent,
            int startTriangle, int maxTriangleVisits, int maxRays) {
        return queryVisibleComponent(instance, from, canonicalComponent, null, true, false,
                startTriangle, maxTriangleVisits, maxRays);
    }

    /** Bounded visibility query over any owned triangle. */
    public static VisibleComponentQuery queryVisibleOwnedSurface(
            ObjCollisionInstance instance, Vec3 from, int startTriangle, int maxTriangleVisits,
            int maxRays) {
        return queryVisibleComponent(instance, from, -1, null, false, true, startTriangle,
                maxTriangleVisits, maxRays);
    }

    /**
     * In component mode each triangle costs two rays, a filtered one and an occlusion check, while
     * any-owned mode costs one. A ray budget below that, like an empty visit budget, returns an
     * incomplete result without doing any work.
     */
    private static VisibleComponentQuery queryVisibleComponent(
            ObjCollisionInstance instance, Vec3 from, int component,
            FelledTrunkCollisionMesh.Section section, boolean stump, boolean anyOwned,
            int startTriangle, int maxTriangleVisits, int maxRays) {
        if (instance == null || instance.mesh == null || instance.mesh.isEmpty() || from == null
                || (!anyOwned && component < 0)
                || maxTriangleVisits <= 0 || maxRays < (anyOwned ? 1 : 2)) {
            // The resume index is clamped to zero because no triangle count is known yet to wrap
            // it.
            return new VisibleComponentQuery(null, false, Math.max(0, startTriangle), 0, 0);
        }
        ObjCollisionMesh mesh = instance.mesh;
        int triangles = mesh.triangleCount();
        // A mesh with no triangles has nothing left to visit, so the query is complete.
        if (triangles <= 0) return new VisibleComponentQuery(null, true, 0, 0, 0);
        // Wraps the start index into range. For example, -1 with 10 triangles starts at 9, and 23
        // starts at 3.
        int start = Math.floorMod(startTriangle, triangles);
        int considered = 0, rays = 0;
        Scratch scratch = SCRATCH.get();
        // The diagonal of the world bounds sets how far each ray is pushed past its aim point, so
        // the segment spans the whole object.
        double diagonal = Math.sqrt(instance.worldBounds.getXsize() * instance.worldBounds.getXsize()
                + instance.worldBounds.getYsize() * instance.worldBounds.getYsize()
                + instance.worldBounds.getZsize() * instance.worldBounds.getZsize());
        // Each triangle is visited at most once per call, starting at start and wrapping around
        // the end of the index range.
        while (considered < triangles && considered < maxTriangleVisits) {
            int triangle = (start + considered) % triangles;
            ++considered;
            // The component id is taken the same way as the filter used by the ray below, so the
            // equality tests agree with what the filtered raycast accepts.
            int triangleComponent = section != null ? section.canonicalComponent(triangle)
                    : stump ? StumpCollisionMesh.canonicalComponent(mesh, triangle)
                            : mesh.componentForTriangle(triangle);
            // Skipped triangles still use up a visit, which bounds the loop even when few
            // triangles match.
            if ((!anyOwned && triangleComponent != component)
                    || !instance.representativeOwnedTrianglePoint(triangle, scratch.ownedPoint)) {
                continue;
            }
            Vec3 aim = instance.localPointToWorld(scratch.ownedPoint[0], scratch.ownedPoint[1],
                    scratch.ownedPoint[2]);
            Vec3 delta = aim.subtract(from);
            // When the aim point coincides with the eye, there is no direction to cast along.
            if (delta.lengthSqr() <= 1.0E-24D) continue;
            int requiredRays = anyOwned ? 1 : 2;
            // When the budget cannot cover this triangle, the resume index points back at it. For
            // example, from start 5 the third visit is triangle 7, considered is 3, and the query
            // returns nextTriangle (5 + 2) % n = 7 with two visits counted.
            if (rays + requiredRays > maxRays) {
                return new VisibleComponentQuery(null, false, (start + considered - 1) % triangles,
                        considered - 1, rays);
            }
            Vec3 direction = delta.normalize();
            // The end point lies beyond the aim point by at least 2, or by the bounds diagonal
            // plus 1, so the aimed-at triangle falls inside the segment rather than at its tip.
            Vec3 to = aim.add(direction.scale(Math.max(2.0D, diagonal + 1.0D)));
            // In any-owned mode the first unfiltered hit counts, even when it lands on a different
            // triangle than the one aimed at.
            if (anyOwned) {
                Hit hit = raycast(instance, from, to);
                ++rays;
                if (hit != null) {
                    return new VisibleComponentQuery(hit, true, (start + considered) % triangles,
                            considered, rays);
                }
                continue;
            }
            // This finds the nearest triangle of the target component along the line. A null
            // result means the line misses that component, so the occlusion ray is not cast.
            Hit target = section != null ? raycastCanonicalComponent(instance, from, to, section, component)
                    : stump ? raycastStumpComponent(instance, from, to, component)
                            : raycastComponent(instance, from, to, component);
            ++rays;
            if (target == null) continue;

            // Unfiltered ray up to just past the target hit: the target is visible
            // only if the first thing hit belongs to the same component.
            Hit occluded = raycast(instance, from,
                    target.position().add(direction.scale(0.0001D)));
            // The occlusion ray counts against the budget even when its result is rejected.
            ++rays;
            int occludedComponent = occluded == null ? -1
                    : section != null ? section.canonicalComponent(occluded.triangle())
                            : stump ? StumpCollisionMesh.canonicalComponent(mesh, occluded.triangle())
                                    : mesh.componentForTriangle(occluded.triangle());
            // The returned hit is the occlusion result, which is the first surface seen and
            // belongs to the target component.
            if (occluded != null && occludedComponent == component) {
                return new VisibleComponentQuery(occluded, true, (start + considered) % triangles,
                        considered, rays);
            }
        }
        // Running out of visits before seeing every triangle leaves the query incomplete, so the
        // caller can resume from nextTriangle.
        boolean exhausted = considered >= triangles;
        return new VisibleComponentQuery(null, exhausted, (start + considered) % triangles,
                considered, rays);
    }

    /**
     * Each filter is active only when set (componentFilter >= 0, canonicalSection non-null,
     * stumpCanonicalFilter >= 0), and a triangle must pass every active one.
     */
    private static Hit raycast(ObjCollisionInstance instance, Vec3 fromWorld, Vec3 toWorld,
                               boolean exactMesh, int componentFilter,
                               FelledTrunkCollisionMesh.Section canonicalSection,
                               int canonicalComponentFilter,
                               int stumpCanonicalFilter) {
        if (instance == null || fromWorld == null || toWorld == null) return null;
        double worldDx = toWorld.x - fromWorld.x;
        double worldDy = toWorld.y - fromWorld.y;
        double worldDz = toWorld.z - fromWorld.z;
        // A zero-length segment has no direction, so it cannot hit anything.
        if (worldDx * worldDx + worldDy * worldDy + worldDz * worldDz < 1.0E-24D) return null;

        // The world box test rejects misses cheaply before any local transform or BVH work. A
        // start point inside the box gives entry 0.
        double worldNear = rayAabb(fromWorld.x, fromWorld.y, fromWorld.z, worldDx, worldDy, worldDz,
                instance.worldBounds, 1.0D);
        if (!Double.isFinite(worldNear)) return null;
        // In proxy mode the hit sits at the box entry, so a segment starting inside the box hits
        // at its own start point.
        if (!exactMesh || instance.mesh == null || instance.mesh.isEmpty()) {
            Vec3 point = lerp(fromWorld, toWorld, worldNear);
            return new Hit(instance, worldNear, point, instance.worldPointToLocal(point),
                    proxyNormal(instance.worldBounds, point, worldDx, worldDy, worldDz), -1);
        }

        Scratch scratch = SCRATCH.get();
        // The t found in local space is later reused with lerp on the world endpoints, so both
        // spaces share one parameter along the segment.
        instance.worldPointToLocal(fromWorld.x, fromWorld.y, fromWorld.z, scratch.localFrom);
        instance.worldPointToLocal(toWorld.x, toWorld.y, toWorld.z, scratch.localTo);
        double dx = scratch.localTo[0] - scratch.localFrom[0];
        double dy = scratch.localTo[1] - scratch.localFrom[1];
        double dz = scratch.localTo[2] - scratch.localFrom[2];

        ObjCollisionMesh mesh = instance.mesh;
        // Each pop pushes at most two children, and a node is never pushed twice, so a stack as
        // long as the node count cannot overflow.
        scratch.ensureStack(mesh.nodeLeft.length);
        int stack = 0;
        double rootNear = nodeNear(mesh, 0, scratch.localFrom[0], scratch.localFrom[1],
                scratch.localFrom[2], dx, dy, dz, 1.0D);
        if (!Double.isFinite(rootNear)) return null;
        scratch.nodes[stack] = 0;
        scratch.near[stack++] = rootNear;

        // Starting just above 1 lets a hit at the very end of the segment still be accepted, and
        // it prunes any node entered beyond the segment.
        double best = 1.0D + 1.0E-10D;
        int bestTriangle = -1;
        double normalX = 0.0D, normalY = 0.0D, normalZ = 0.0D;
        while (stack > 0) {
            --stack;
            int node = scratch.nodes[stack];
            // A node whose box is entered after the current best hit cannot hold a closer
            // triangle.
            if (scratch.near[stack] > best) continue;
            int left = mesh.nodeLeft[node];
            // A negative left index marks a leaf. It encodes the first slot in triangleOrder as
            // -left - 1, and nodeRightOrCount then holds the triangle count. For example, left =
            // -5 means the leaf's triangles start at slot 4.
            if (left < 0) {
                int first = -left - 1;
                int count = mesh.nodeRightOrCount[node];
                for (int i = 0; i < count; i++) {
                    int triangle = mesh.triangleOrder[first + i];
                    if ((componentFilter >= 0 && mesh.componentForTriangle(triangle) != componentFilter)
                            || (canonicalSection != null
                                    && canonicalSection.canonicalComponent(triangle)
                                            != canonicalComponentFilter)
                            || (stumpCanonicalFilter >= 0
                                    && StumpCollisionMesh.canonicalComponent(mesh, triangle)
                                            != stumpCanonicalFilter)) continue;
                    if (instance.excludesTriangle(triangle)) continue;
                    // Passing best as an upper bound makes the triangle test discard any hit that
                    // is not closer.
                    double t = triangle(mesh, triangle, scratch.localFrom[0], scratch.localFrom[1],
                            scratch.localFrom[2], dx, dy, dz, best, scratch.triangleNormal);
                    // A geometric hit can still be rejected by the instance at its local point, in
                    // which case traversal continues looking for a farther triangle.
                    if (Double.isFinite(t) && t < best
                            && instance.acceptsTrianglePoint(triangle,
                                    scratch.localFrom[0] + dx * t,
                                    scratch.localFrom[1] + dy * t,
                                    scratch.localFrom[2] + dz * t)) {
                        best = t;
                        bestTriangle = triangle;
                        normalX = scratch.triangleNormal[0];
                        normalY = scratch.triangleNormal[1];
                        normalZ = scratch.triangleNormal[2];
                    }
                }
                continue;
            }
            int right = mesh.nodeRightOrCount[node];
            double leftNear = nodeNear(mesh, left, scratch.localFrom[0], scratch.localFrom[1],
                    scratch.localFrom[2], dx, dy, dz, best);
            double rightNear = nodeNear(mesh, right, scratch.localFrom[0], scratch.localFrom[1],
                    scratch.localFrom[2], dx, dy, dz, best);
            boolean hitLeft = Double.isFinite(leftNear);
            boolean hitRight = Double.isFinite(rightNear);
            // The farther child is pushed first so the nearer one is popped next, which finds
            // close hits early and tightens pruning. Ties visit the left child first.
            if (hitLeft && hitRight) {
                if (leftNear <= rightNear) {
                    scratch.nodes[stack] = right;
                    scratch.near[stack++] = rightNear;
                    scratch.nodes[stack] = left;
                    scratch.near[stack++] = leftNear;
                } else {
                    scratch.nodes[stack] = left;
                    scratch.near[stack++] = leftNear;
                    scratch.nodes[stack] = right;
                    scratch.near[stack++] = rightNear;
                }
            } else if (hitLeft) {
                scratch.nodes[stack] = left;
                scratch.near[stack++] = leftNear;
            } else if (hitRight) {
                scratch.nodes[stack] = right;
                scratch.near[stack++] = rightNear;
            }
        }
        if (bestTriangle < 0 || best < 0.0D || best > 1.0D) return null;
        Vec3 position = lerp(fromWorld, toWorld, best);
        Vec3 localPosition = new Vec3(scratch.localFrom[0] + dx * best,
                scratch.localFrom[1] + dy * best,
                scratch.localFrom[2] + dz * best);
        // The normal is moved to world space and flipped when needed so that it always faces
        // against the ray direction, whatever the triangle's winding.
        instance.localNormalToWorld(normalX, normalY, normalZ, scratch.worldNormal);
        Vec3 normal = new Vec3(scratch.worldNormal[0], scratch.worldNormal[1], scratch.worldNormal[2]);
        if (normal.x * worldDx + normal.y * worldDy + normal.z * worldDz > 0.0D) normal = normal.scale(-1.0D);
        return new Hit(instance, best, position, localPosition, normal, bestTriangle);
    }

    public static Hit raycast(ObjCollisionInstance instance, Vec3 from, Vec3 to) {
        return raycast(instance, from, to, true);
    }

    /**
     * Instances come from the spatial index, are sorted by where the segment enters their boxes,
     * and are cast in that order. The loop stops once the next box entry lies beyond the best hit
     * found so far.
     */
    public static Hit raycast(Level level, Vec3 fromWorld, Vec3 toWorld, boolean exactMesh) {
        if (level == null) return null;
        Scratch scratch = SCRATCH.get();
        scratch.instances.clear();
        scratch.candidates.clear();
        // The slight inflation keeps an axis-aligned segment, whose box has zero thickness,
        // overlapping the instances it touches.
        AABB broadphase = new AABB(fromWorld, toWorld).inflate(1.0E-7D);
        ObjCollisionSpatialIndex.collectSelection(level, broadphase, scratch.instances);
        double dx = toWorld.x - fromWorld.x;
        double dy = toWorld.y - fromWorld.y;
        double dz = toWorld.z - fromWorld.z;
        for (ObjCollisionInstance instance : scratch.instances) {
            double near = rayAabb(fromWorld.x, fromWorld.y, fromWorld.z, dx, dy, dz,
                    instance.worldBounds, 1.0D);
            if (Double.isFinite(near)) scratch.candidates.add(new Candidate(instance, near));
        }
        scratch.candidates.sort(Comparator.comparingDouble(Candidate::near));
        Hit best = null;
        double bestT = 1.0D + 1.0E-10D;
        for (Candidate candidate : scratch.candidates) {
            // No hit inside an instance can come before its box entry, so every later candidate
            // can be skipped too.
            if (candidate.near() > bestT) break;
            Hit hit = raycast(candidate.instance(), fromWorld, toWorld, exactMesh);
            if (hit != null && hit.t() < bestT) {
                best = hit; bestT = hit.t();
            }
        }
        // Clearing here keeps the thread-local lists from holding instances between calls.
        scratch.instances.clear();
        scratch.candidates.clear();
        return best;
    }

    /**
     * Implements the Möller–Trumbore ray-triangle test on triangles stored as nine doubles each
     * (three xyz vertices). It returns NaN on a miss, otherwise the clamped t, and writes the unit
     * normal of e1 × e2 into normalOut.
     */
    private static double triangle(ObjCollisionMesh mesh, int index,
                                   double ox, double oy, double oz,
                                   double dx, double dy, double dz,
                                   double best, double[] normalOut) {
        int i = index * 9;
        double ax = mesh.triangles[i], ay = mesh.triangles[i + 1], az = mesh.triangles[i + 2];
        double e1x = mesh.triangles[i + 3] - ax;
        double e1y = mesh.triangles[i + 4] - ay;
        double e1z = mesh.triangles[i + 5] - az;
        double e2x = mesh.triangles[i + 6] - ax;
        double e2y = mesh.triangles[i + 7] - ay;
        double e2z = mesh.triangles[i + 8] - az;
        double px = dy * e2z - dz * e2y;
        double py = dz * e2x - dx * e2z;
        double pz = dx * e2y - dy * e2x;
        double determinant = e1x * px + e1y * py + e1z * pz;
        // A determinant near zero means the ray runs parallel to the triangle's plane.
        if (Math.abs(determinant) < TRIANGLE_EPSILON) return Double.NaN;
        double inverse = 1.0D / determinant;
        double tx = ox - ax, ty = oy - ay, tz = oz - az;
        double u = (tx * px + ty * py + tz * pz) * inverse;
        if (u < -TRIANGLE_EPSILON || u > 1.0D + TRIANGLE_EPSILON) return Double.NaN;
        double qx = ty * e1z - tz * e1y;
        double qy = tz * e1x - tx * e1z;
        double qz = tx * e1y - ty * e1x;
        double v = (dx * qx + dy * qy + dz * qz) * inverse;
        if (v < -TRIANGLE_EPSILON || u + v > 1.0D + TRIANGLE_EPSILON) return Double.NaN;
        double t = (e2x * qx + e2y * qy + e2z * qz) * inverse;
        // Rejects hits before the start, past the end, or not closer than best, each with the
        // epsilon slack.
        if (t < -TRIANGLE_EPSILON || t > 1.0D + TRIANGLE_EPSILON || t > best) return Double.NaN;
        double nx = e1y * e2z - e1z * e2y;
        double ny = e1z * e2x - e1x * e2z;
        double nz = e1x * e2y - e1y * e2x;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < TRIANGLE_EPSILON) return Double.NaN;
        normalOut[0] = nx / length; normalOut[1] = ny / length; normalOut[2] = nz / length;
        // Clamping pulls a t that was accepted within the slack back into [0, 1].
        return Math.max(0.0D, Math.min(1.0D, t));
    }

    private static double nodeNear(ObjCollisionMesh mesh, int node,
                                   double ox, double oy, double oz,
                                   double dx, double dy, double dz, double best) {
        return rayAabb(ox, oy, oz, dx, dy, dz,
                mesh.nodeMinX[node], mesh.nodeMinY[node], mesh.nodeMinZ[node],
                mesh.nodeMaxX[node], mesh.nodeMaxY[node], mesh.nodeMaxZ[node], best);
    }

    /**
     * Slab test that returns the entry fraction along the segment, or NaN when the box is missed
     * or entered after min(1, best). For example, ox = 0, dx = 10 and a box from x 2 to 4 give
     * slab bounds 0.2 and 0.4, so the entry is 0.2.
     */
    static double rayAabb(double ox, double oy, double oz, double dx, double dy, double dz,
                          AABB box, double best) {
        return rayAabb(ox, oy, oz, dx, dy, dz, box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ, best);
    }

    private static double rayAabb(double ox, double oy, double oz, double dx, double dy, double dz,
                                  double minX, double minY, double minZ,
                                  double maxX, double maxY, double maxZ, double best) {
        // near starts at 0, so a start point inside the box yields 0 instead of a negative entry.
        double near = 0.0D, far = Math.min(1.0D, best);
        // A parallel axis intersects only when the origin already lies within that slab.
        if (Math.abs(dx) < DIRECTION_EPSILON) {
            if (ox < minX || ox > maxX) return Double.NaN;
        } else {
            double a = (minX - ox) / dx, b = (maxX - ox) / dx;
            if (a > b) { double s = a; a = b; b = s; }
            near = Math.max(near, a); far = Math.min(far, b); if (near > far) return Double.NaN;
        }
        if (Math.abs(dy) < DIRECTION_EPSILON) {
            if (oy < minY || oy > maxY) return Double.NaN;
        } else {
            double a = (minY - oy) / dy, b = (maxY - oy) / dy;
            if (a > b) { double s = a; a = b; b = s; }
            near = Math.max(near, a); far = Math.min(far, b); if (near > far) return Double.NaN;
        }
        if (Math.abs(dz) < DIRECTION_EPSILON) {
            if (oz < minZ || oz > maxZ) return Double.NaN;
        } else {
            double a = (minZ - oz) / dz, b = (maxZ - oz) / dz;
            if (a > b) { double s = a; a = b; b = s; }
            near = Math.max(near, a); far = Math.min(far, b); if (near > far) return Double.NaN;
        }
        return near;
    }

    /**
     * The proxy normal is the axis of the box face nearest the hit point, flipped to oppose the
     * ray. For example, a point on maxX gives +x, which is flipped to -x when dx > 0.
     */
    private static Vec3 proxyNormal(AABB box, Vec3 point, double dx, double dy, double dz) {
        double[] distances = {Math.abs(point.x - box.minX), Math.abs(point.x - box.maxX),
                Math.abs(point.y - box.minY), Math.abs(point.y - box.maxY),
                Math.abs(point.z - box.minZ), Math.abs(point.z - box.maxZ)};
        int best = 0;
        for (int i = 1; i < distances.length; i++) if (distances[i] < distances[best]) best = i;
        Vec3 normal = switch (best) {
            case 0 -> new Vec3(-1.0D, 0.0D, 0.0D);
            case 1 -> new Vec3(1.0D, 0.0D, 0.0D);
            case 2 -> new Vec3(0.0D, -1.0D, 0.0D);
            case 3 -> new Vec3(0.0D, 1.0D, 0.0D);
            case 4 -> new Vec3(0.0D, 0.0D, -1.0D);
            default -> new Vec3(0.0D, 0.0D, 1.0D);
        };
        return normal.x * dx + normal.y * dy + normal.z * dz > 0.0D ? normal.scale(-1.0D) : normal;
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }

    private record Candidate(ObjCollisionInstance instance, double near) {}

    private static final class Scratch {
        final double[] localFrom = new double[3], localTo = new double[3],
                triangleNormal = new double[3], worldNormal = new double[3],
                ownedPoint = new double[3];
        int[] nodes = new int[64];
        double[] near = new double[64];
        final ArrayList<ObjCollisionInstance> instances = new ArrayList<>(16);
        final ArrayList<Candidate> candidates = new ArrayList<>(16);

        /**
         * Grows both stack arrays to a power of two at least nodeCount. For example, 100 gives
         * highestOneBit(99) = 64, doubled to 128, and 129 gives 256. Old contents are dropped,
         * which is fine because it runs before each traversal.
         */
        void ensureStack(int nodeCount) {
            if (nodes.length >= nodeCount) return;
            int target = Integer.highestOneBit(Math.max(64, nodeCount - 1)) << 1;
            nodes = new int[target]; near = new double[target];
        }
    }
}
