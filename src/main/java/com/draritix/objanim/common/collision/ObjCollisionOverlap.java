/*
 * Decides whether a world box overlaps any non-excluded triangle of a model's collision mesh.
 * intersects moves the box centre into local space and keeps the half extents divided by scale and
 * the basis rows. It encloses the resulting oriented box in a local AABB and walks the BVH
 * depth-first with a per-thread stack. It returns true at the first triangle that
 * triangleIntersects accepts. That test tries the three box axes, the triangle normal and nine
 * edge-axis cross products through separated, and any separating axis rejects the triangle. Unlike
 * the sweep, it tracks no time, only a yes or no.
 */
package com.draritix.objanim.common.collision;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;

/**
 * Statyczny test nakładania pudełka świata na siatkę kolizji modelu przez drzewo BVH.
 *
 * <p>W przestrzeni lokalnej modelu pudełko świata staje się OBB. Jego obwiednia AABB wybiera kandydatów z drzewa, a
 * każdy trójkąt jest sprawdzany testem SAT na 13 osiach. Styk w granicach małej tolerancji liczy się jako
 * nakładanie.</p>
 */
public final class ObjCollisionOverlap {
    /**
     * Squared length below which an axis is ignored. An edge parallel to a box axis gives such a
     * zero cross product.
     */
    private static final double AXIS_EPSILON_SQR = 1.0e-16D;
    /**
     * Gap, per unit of axis length, that still counts as touching, so faces that just meet count
     * as overlapping.
     */
    private static final double CONTACT_EPSILON = 1.0e-9D;
    /**
     * One Scratch per thread avoids allocation. Each call overwrites it.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private ObjCollisionOverlap() { }

    public static boolean intersects(final ObjCollisionInstance instance, final AABB worldBox) {
        // Missing inputs, an empty mesh or tree, or a box outside the instance's world bounds give
        // false before any scratch work.
        if (instance == null || worldBox == null || instance.mesh == null
                || instance.mesh.isEmpty()
                || instance.mesh.nodeLeft.length == 0
                || !worldBox.intersects(instance.worldBounds)) {
            return false;
        }

        final Scratch s = SCRATCH.get();
        // Only the stack needs clearing, since every other field is rewritten below before use.
        s.reset();
        instance.worldPointToLocal(
                (worldBox.minX + worldBox.maxX) * 0.5D,
                (worldBox.minY + worldBox.maxY) * 0.5D,
                (worldBox.minZ + worldBox.maxZ) * 0.5D,
                s.center);
        // Half extents are converted from world to local units. A 1.8-tall box at scale 0.5 gets a
        // local half height of 1.8.
        final double inverseScale = 1.0D / instance.scale;
        s.half[0] = (worldBox.maxX - worldBox.minX) * 0.5D * inverseScale;
        s.half[1] = (worldBox.maxY - worldBox.minY) * 0.5D * inverseScale;
        s.half[2] = (worldBox.maxZ - worldBox.minZ) * 0.5D * inverseScale;
        // The rows m0*, m1* and m2* are the box's edge directions in local space and drive every
        // projection in separated.
        s.basis[0] = instance.m00;
        s.basis[1] = instance.m01;
        s.basis[2] = instance.m02;
        s.basis[3] = instance.m10;
        s.basis[4] = instance.m11;
        s.basis[5] = instance.m12;
        s.basis[6] = instance.m20;
        s.basis[7] = instance.m21;
        s.basis[8] = instance.m22;
        // Local half widths of the AABB around the oriented box. Each sums the absolute components
        // of the basis times the half extents, so an identity basis gives exactly half[0..2].
        final double radiusX = Math.abs(s.basis[0]) * s.half[0]
                + Math.abs(s.basis[3]) * s.half[1] + Math.abs(s.basis[6]) * s.half[2];
        final double radiusY = Math.abs(s.basis[1]) * s.half[0]
                + Math.abs(s.basis[4]) * s.half[1] + Math.abs(s.basis[7]) * s.half[2];
        final double radiusZ = Math.abs(s.basis[2]) * s.half[0]
                + Math.abs(s.basis[5]) * s.half[1] + Math.abs(s.basis[8]) * s.half[2];
        s.queryMinX = s.center[0] - radiusX;
        s.queryMinY = s.center[1] - radiusY;
        s.queryMinZ = s.center[2] - radiusZ;
        s.queryMaxX = s.center[0] + radiusX;
        s.queryMaxY = s.center[1] + radiusY;
        s.queryMaxZ = s.center[2] + radiusZ;

        final ObjCollisionMesh mesh = instance.mesh;
        // The walk starts at root 0. The early return above guarantees the tree has nodes.
        s.push(0);
        while (s.stackSize > 0) {
            final int node = s.stack[--s.stackSize];
            // Nodes whose bounds miss the query box are skipped with their whole subtree.
            if (mesh.nodeMinX[node] > s.queryMaxX || mesh.nodeMaxX[node] < s.queryMinX
                    || mesh.nodeMinY[node] > s.queryMaxY || mesh.nodeMaxY[node] < s.queryMinY
                    || mesh.nodeMinZ[node] > s.queryMaxZ || mesh.nodeMaxZ[node] < s.queryMinZ) {
                continue;
            }
            final int left = mesh.nodeLeft[node];
            // A negative nodeLeft marks a leaf whose triangles start at triangleOrder[-left-1],
            // with nodeRightOrCount as the count. For example, left = -1 starts at 0.
            if (left < 0) {
                final int first = -left - 1;
                final int count = mesh.nodeRightOrCount[node];
                for (int ordered = first; ordered < first + count; ordered++) {
                    final int triangle = mesh.triangleOrder[ordered];
                    // Excluded triangles are never tested, and the first overlapping one ends the
                    // search.
                    if (!instance.excludesTriangle(triangle)
                            && triangleIntersects(mesh, triangle, s)) {
                        return true;
                    }
                }
            } else {
                // Lewe dziecko trafia na szczyt stosu i jest odwiedzane jako pierwsze.
                s.push(mesh.nodeRightOrCount[node]);
                s.push(left);
            }
        }
        // The stack emptied without any triangle overlapping.
        return false;
    }

    /**
     * Full SAT test of one triangle, read as nine doubles A, B and C at triangle*9. It returns
     * false at the first separating axis, with the three box axes tried first.
     */
    private static boolean triangleIntersects(final ObjCollisionMesh mesh,
                                              final int triangle,
                                              final Scratch s) {
        final int base = triangle * 9;
        final double ax = mesh.triangles[base];
        final double ay = mesh.triangles[base + 1];
        final double az = mesh.triangles[base + 2];
        final double bx = mesh.triangles[base + 3];
        final double by = mesh.triangles[base + 4];
        final double bz = mesh.triangles[base + 5];
        final double cx = mesh.triangles[base + 6];
        final double cy = mesh.triangles[base + 7];
        final double cz = mesh.triangles[base + 8];

        if (separated(ax, ay, az, bx, by, bz, cx, cy, cz,
                s.basis[0], s.basis[1], s.basis[2], s)) {
            return false;
        }
        if (separated(ax, ay, az, bx, by, bz, cx, cy, cz,
                s.basis[3], s.basis[4], s.basis[5], s)) {
            return false;
        }
        if (separated(ax, ay, az, bx, by, bz, cx, cy, cz,
                s.basis[6], s.basis[7], s.basis[8], s)) {
            return false;
        }

        final double e0x = bx - ax;
        final double e0y = by - ay;
        final double e0z = bz - az;
        final double e1x = cx - bx;
        final double e1y = cy - by;
        final double e1z = cz - bz;
        final double e2x = ax - cx;
        final double e2y = ay - cy;
        final double e2z = az - cz;
        // Unnormalised face normal e0 × (C−A). separated scales its tolerance by the normal's
        // length.
        final double nx = e0y * (cz - az) - e0z * (cy - ay);
        final double ny = e0z * (cx - ax) - e0x * (cz - az);
        final double nz = e0x * (cy - ay) - e0y * (cx - ax);
        if (separated(ax, ay, az, bx, by, bz, cx, cy, cz, nx, ny, nz, s)) {
            return false;
        }
        // Short-circuit: the nine edge axes are only reached when no earlier axis separates.
        return edgeAxesIntersect(ax, ay, az, bx, by, bz, cx, cy, cz, e0x, e0y, e0z, s)
                && edgeAxesIntersect(ax, ay, az, bx, by, bz, cx, cy, cz, e1x, e1y, e1z, s)
                && edgeAxesIntersect(ax, ay, az, bx, by, bz, cx, cy, cz, e2x, e2y, e2z, s);
    }

    /**
     * Crosses one edge with each box axis. It returns false if any of the three separates.
     */
    private static boolean edgeAxesIntersect(final double ax, final double ay, final double az,
                                             final double bx, final double by, final double bz,
                                             final double cx, final double cy, final double cz,
                                             final double ex, final double ey, final double ez,
                                             final Scratch s) {
        for (int axis = 0; axis < 3; axis++) {
            final int offset = axis * 3;
            final double ux = s.basis[offset];
            final double uy = s.basis[offset + 1];
            final double uz = s.basis[offset + 2];
            final double nx = ey * uz - ez * uy;
            final double ny = ez * ux - ex * uz;
            final double nz = ex * uy - ey * ux;
            if (separated(ax, ay, az, bx, by, bz, cx, cy, cz, nx, ny, nz, s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the triangle and box projections onto n are apart by more than the scaled
     * tolerance. A degenerate axis returns false, so it never rules out overlap.
     */
    private static boolean separated(final double ax, final double ay, final double az,
                                     final double bx, final double by, final double bz,
                                     final double cx, final double cy, final double cz,
                                     final double nx, final double ny, final double nz,
                                     final Scratch s) {
        final double lengthSquared = nx * nx + ny * ny + nz * nz;
        if (lengthSquared < AXIS_EPSILON_SQR) {
            return false;
        }
        final double projectionA = ax * nx + ay * ny + az * nz;
        final double projectionB = bx * nx + by * ny + bz * nz;
        final double projectionC = cx * nx + cy * ny + cz * nz;
        final double triangleMin = Math.min(projectionA, Math.min(projectionB, projectionC));
        final double triangleMax = Math.max(projectionA, Math.max(projectionB, projectionC));
        final double boxCenter = s.center[0] * nx + s.center[1] * ny + s.center[2] * nz;
        // Box projection radius: the half extents times the absolute dot of each basis row with n.
        final double boxRadius = s.half[0]
                * Math.abs(s.basis[0] * nx + s.basis[1] * ny + s.basis[2] * nz)
                + s.half[1] * Math.abs(s.basis[3] * nx + s.basis[4] * ny + s.basis[5] * nz)
                + s.half[2] * Math.abs(s.basis[6] * nx + s.basis[7] * ny + s.basis[8] * nz);
        // Projections are onto the unnormalised n, so the tolerance scales with its length. With
        // |n| = 2 the margin is 2e-9 in projected units, which is 1e-9 in distance.
        final double epsilon = CONTACT_EPSILON * Math.sqrt(lengthSquared);
        // Only a strict gap beyond the margin separates, so touching is treated as overlap.
        return triangleMax < boxCenter - boxRadius - epsilon
                || triangleMin > boxCenter + boxRadius + epsilon;
    }

    /**
     * Per-thread buffers for one query. The stack starts at 64 entries and grows by doubling.
     */
    private static final class Scratch {
        final double[] center = new double[3];
        final double[] basis = new double[9];
        final double[] half = new double[3];
        int[] stack = new int[64];
        int stackSize;
        double queryMinX;
        double queryMinY;
        double queryMinZ;
        double queryMaxX;
        double queryMaxY;
        double queryMaxZ;

        void reset() {
            this.stackSize = 0;
        }

        /**
         * Doubles capacity when full, copying the existing entries.
         */
        void push(final int node) {
            if (this.stackSize == this.stack.length) {
                this.stack = Arrays.copyOf(this.stack, this.stack.length << 1);
            }
            this.stack[this.stackSize++] = node;
        }
    }
}
