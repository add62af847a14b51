/*
 * Builds and caches a fixed-size collision solid for a mesh: an eight-sided prism wrapped around
 * one axis segment. The axis comes from the mesh's root component when it yields a usable segment,
 * and otherwise from a vertical line through the middle of the mesh's bounds. orientedAxis turns
 * the two endpoints into two unit vectors at right angles to the axis, build sweeps them round to
 * make the two rings of corners, and triangle packs each face into the flat float array. Results
 * are kept in a static concurrent map for the life of the class, so each source is built once.
 */
package com.draritix.objanim.common.collision;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Low-poly prism proxy built around a mesh's trunk axis.
 *
 * <p>This does not decimate the visual mesh. It only gives the server a convex trunk-scale solid with a
 * stable triangle count.
 */
final class TreeProxyCollisionMesh {
    /**
     * Each side adds four triangles, two for the wall and one for each cap, so the proxy always
     * has 32 triangles.
     */
    private static final int SIDES = 8;
    private static final double MIN_RADIUS = 0.10D;
    private static final double MAX_RADIUS = 1.25D;
    private static final double MIN_LENGTH = 0.25D;

    /**
     * Grows with each distinct source and is never cleared, so cachedMeshCount reports every mesh
     * built so far.
     */
    private static final ConcurrentMap<ObjCollisionMesh, ObjCollisionMesh> CACHE = new ConcurrentHashMap<>();

    private TreeProxyCollisionMesh() {
    }

    /**
     * A build that returns EMPTY is cached like any other result, so a mesh with no usable axis is
     * not retried.
     */
    static ObjCollisionMesh getOrBuild(ObjCollisionMesh source) {
        if (source == null || source.isEmpty()) {
            return ObjCollisionMesh.EMPTY;
        }
        return CACHE.computeIfAbsent(source, TreeProxyCollisionMesh::build);
    }

    static int cachedMeshCount() {
        return CACHE.size();
    }

    private static ObjCollisionMesh build(ObjCollisionMesh source) {
        ObjMeshComponents.Component root = source.components.root();
        Axis axis = root == null ? fallbackAxis(source) : componentAxis(source, root);
        if (axis == null) {
            return ObjCollisionMesh.EMPTY;
        }

        // 8 sides × 4 triangles × 9 floats (three xyz corners) = 288 entries, which the loop below
        // fills exactly.
        float[] triangles = new float[SIDES * 4 * 9];
        int cursor = 0;
        Vec[] ring0 = new Vec[SIDES];
        Vec[] ring1 = new Vec[SIDES];
        for (int i = 0; i < SIDES; i++) {
            double angle = i * (Math.PI * 2.0D / SIDES);
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            // u and v are unit vectors at right angles to the axis, so each offset has length
            // radius and the corners lie on a circle around each endpoint.
            double ox = axis.radius * (axis.ux * c + axis.vx * s);
            double oy = axis.radius * (axis.uy * c + axis.vy * s);
            double oz = axis.radius * (axis.uz * c + axis.vz * s);
            ring0[i] = new Vec(axis.ax + ox, axis.ay + oy, axis.az + oz);
            ring1[i] = new Vec(axis.bx + ox, axis.by + oy, axis.bz + oz);
        }

        Vec end0 = new Vec(axis.ax, axis.ay, axis.az);
        Vec end1 = new Vec(axis.bx, axis.by, axis.bz);
        for (int i = 0; i < SIDES; i++) {
            int next = (i + 1) % SIDES;
            cursor = triangle(triangles, cursor, ring0[i], ring1[i], ring1[next]);
            cursor = triangle(triangles, cursor, ring0[i], ring1[next], ring0[next]);
            // The near cap lists its corners in the opposite order from the far cap, so the two
            // caps wind opposite ways around the axis.
            cursor = triangle(triangles, cursor, end0, ring0[next], ring0[i]);
            cursor = triangle(triangles, cursor, end1, ring1[i], ring1[next]);
        }

        return new ObjCollisionMesh(triangles, false, false);
    }

    private static Axis componentAxis(ObjCollisionMesh source, ObjMeshComponents.Component component) {
        double ax = component.axisX();
        double ay = component.axisY();
        double az = component.axisZ();
        double axisLength = Math.sqrt(ax * ax + ay * ay + az * az);
        // A near-zero or non-finite direction cannot be normalised, so the bounds-based vertical
        // axis is used instead.
        if (axisLength <= 1.0e-12D || !Double.isFinite(axisLength)) {
            return fallbackAxis(source);
        }
        ax /= axisLength;
        ay /= axisLength;
        az /= axisLength;

        double min = component.projectionMin();
        double max = component.projectionMax();
        double length = max - min;
        if (length < MIN_LENGTH || !Double.isFinite(length)) {
            return fallbackAxis(source);
        }

        // Endpoints are the component centre moved along the unit axis by the smallest and largest
        // projection of its points.
        double bx0 = component.centerX() + ax * min;
        double by0 = component.centerY() + ay * min;
        double bz0 = component.centerZ() + az * min;
        double bx1 = component.centerX() + ax * max;
        double by1 = component.centerY() + ay * max;
        double bz1 = component.centerZ() + az * max;
        if (!finite(bx0, by0, bz0, bx1, by1, bz1)) {
            return fallbackAxis(source);
        }

        // Example: X span 0.6 and Z span 0.4 give a fence of 0.3; a mean squared radius of 0.25
        // gives 0.5, which is clamped down to 0.3. The fence is never below MIN_RADIUS.
        double radius = Math.sqrt(Math.max(0.0D, component.meanRadiusSquared()));
        double boundsFence = Math.max(MIN_RADIUS, 0.5D * Math.max(
            component.maxX() - component.minX(),
            component.maxZ() - component.minZ()
        ));
        radius = clamp(radius, MIN_RADIUS, Math.min(MAX_RADIUS, boundsFence));
        return orientedAxis(bx0, by0, bz0, bx1, by1, bz1, radius);
    }

    /**
     * Example: X span 2 and Z span 1 give horizontal = 0.25 × 3 = 0.75, the mean of the two
     * half-spans. A mesh shorter than MIN_LENGTH gets null and so an empty proxy.
     */
    private static Axis fallbackAxis(ObjCollisionMesh source) {
        double height = source.maxY - source.minY;
        if (height < MIN_LENGTH || !Double.isFinite(height)) {
            return null;
        }
        double x = 0.5D * ((double) source.minX + source.maxX);
        double z = 0.5D * ((double) source.minZ + source.maxZ);
        double horizontal = 0.25D * (source.maxX - source.minX + (source.maxZ - source.minZ));
        double radius = clamp(horizontal, MIN_RADIUS, MAX_RADIUS);
        return orientedAxis(x, source.minY, z, x, source.maxY, z, radius);
    }

    private static Axis orientedAxis(
        double ax, double ay, double az,
        double bx, double by, double bz,
        double radius
    ) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < MIN_LENGTH || !Double.isFinite(length)) {
            return null;
        }
        dx /= length;
        dy /= length;
        dz /= length;

        // The reference vector is world Y unless the axis is within about 26° of vertical (|dy| ≥
        // 0.9), where X is used so the cross product stays well away from zero.
        double rx = Math.abs(dy) < 0.90D ? 0.0D : 1.0D;
        double ry = Math.abs(dy) < 0.90D ? 1.0D : 0.0D;
        double rz = 0.0D;
        // u = d × r. With r = (0,1,0) this is (−dz, 0, dx).
        double ux = dy * rz - dz * ry;
        double uy = dz * rx - dx * rz;
        double uz = dx * ry - dy * rx;
        double uLength = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (uLength <= 1.0e-12D || !Double.isFinite(uLength)) {
            return null;
        }
        ux /= uLength;
        uy /= uLength;
        uz /= uLength;
        // v = d × u; both are unit and at right angles, so v is unit without normalising.
        double vx = dy * uz - dz * uy;
        double vy = dz * ux - dx * uz;
        double vz = dx * uy - dy * ux;
        return new Axis(ax, ay, az, bx, by, bz, radius, ux, uy, uz, vx, vy, vz);
    }

    /**
     * Returns the cursor moved on by nine, so calls can be chained to fill the array in order.
     */
    private static int triangle(float[] output, int cursor, Vec a, Vec b, Vec c) {
        output[cursor++] = (float) a.x;
        output[cursor++] = (float) a.y;
        output[cursor++] = (float) a.z;
        output[cursor++] = (float) b.x;
        output[cursor++] = (float) b.y;
        output[cursor++] = (float) b.z;
        output[cursor++] = (float) c.x;
        output[cursor++] = (float) c.y;
        output[cursor++] = (float) c.z;
        return cursor;
    }

    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        // A non-finite value falls back to min, and a max below min is raised to min, so the
        // result always lies in [min, max(min, max)].
        return Math.max(min, Math.min(Math.max(min, max), value));
    }

    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    private record Vec(double x, double y, double z) {
    }

    private record Axis(
        double ax, double ay, double az,
        double bx, double by, double bz,
        double radius,
        double ux, double uy, double uz,
        double vx, double vy, double vz
    ) {
    }
}
