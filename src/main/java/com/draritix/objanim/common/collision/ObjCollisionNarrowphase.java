/*
 * Sweeps a player box along a movement vector against a model's triangle BVH and returns the
 * earliest blocking contact as a Hit holding a fraction of the movement and a world normal. sweep
 * moves the box centre and the movement into model-local space and takes the box's half extents
 * and three basis rows there. It builds a local AABB around the start and end positions and walks
 * the tree with an explicit stack. Each leaf triangle goes to testTriangle, which checks thirteen
 * SAT axes through axis and edgeAxes and narrows a shared enter/exit interval. All working state
 * sits in a per-thread Scratch, and hitTime carries the best time across triangles.
 */
package com.draritix.objanim.common.collision;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Przesuwany test AABB gracza przez drzewo BVH modelu, liczony w przestrzeni lokalnej modelu.
 *
 * <p>Dla każdego trójkąta wykonywany jest przesuwany test SAT między przekształconym pudełkiem gracza a nieruchomym
 * trójkątem. Testowane są osie pudełka, normalna trójkąta oraz iloczyny krawędzi trójkąta z osiami pudełka. Gdy pudełko
 * już na starcie przenika trójkąt, płytkie wejście (do 0,03 w jednostkach świata) przy ruchu w głąb ściany jest
 * zwracane jako kolizja w czasie 0; głębsze przenikanie jest ignorowane.</p>
 *
 * <p>Normalna zwróconej kolizji jest zorientowana przeciwnie do kierunku ruchu.</p>
 */
final class ObjCollisionNarrowphase {
    /**
     * Tolerance for times and projected speeds. A speed along an axis below this is treated as
     * zero.
     */
    private static final double TIME_EPSILON = 1.0e-8;
    /**
     * Squared length below which an axis, such as an edge crossed with a parallel box axis, is
     * skipped as degenerate.
     */
    private static final double AXIS_EPSILON_SQR = 1.0e-16;
    /**
     * One Scratch per thread avoids allocating on each sweep. Every call overwrites the previous
     * call's contents on that thread.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private ObjCollisionNarrowphase() { }

    static Hit sweep(final ObjCollisionInstance instance, final AABB worldBox,
                     final Vec3 movement, final double bestTime) {
        // A null instance or a movement shorter than 1e-9 gives no hit.
        if (instance == null || movement.lengthSqr() < 1.0e-18) {
            return null;
        }
        // Coarse test: the box expanded over the whole move must meet the instance's world bounds,
        // or no triangle can be reached.
        final AABB swept = worldBox.expandTowards(movement);
        if (!swept.intersects(instance.worldBounds)) {
            return null;
        }

        final Scratch s = SCRATCH.get();
        // Seeding hitTime with bestTime means triangles only replace it with strictly earlier
        // contacts.
        s.reset(bestTime);
        s.instanceScale = instance.scale;

        // Środek pudełka gracza i wektor ruchu w przestrzeni lokalnej modelu.
        instance.worldPointToLocal(
                (worldBox.minX + worldBox.maxX) * 0.5D,
                (worldBox.minY + worldBox.maxY) * 0.5D,
                (worldBox.minZ + worldBox.maxZ) * 0.5D,
                s.center);
        instance.worldVectorToLocal(movement.x, movement.y, movement.z, s.velocity);

        // Dividing by scale turns world size into local units. A box 0.6 wide at scale 2 gets a
        // local half extent of 0.15.
        final double invScale = 1.0D / instance.scale;
        final double hx = (worldBox.maxX - worldBox.minX) * 0.5D * invScale;
        final double hy = (worldBox.maxY - worldBox.minY) * 0.5D * invScale;
        final double hz = (worldBox.maxZ - worldBox.minZ) * 0.5D * invScale;
        // The rows m0*, m1* and m2* serve as the box's three edge directions in local space, both
        // here and in every SAT projection.
        s.basis[0] = instance.m00;
        s.basis[1] = instance.m01;
        s.basis[2] = instance.m02;
        s.basis[3] = instance.m10;
        s.basis[4] = instance.m11;
        s.basis[5] = instance.m12;
        s.basis[6] = instance.m20;
        s.basis[7] = instance.m21;
        s.basis[8] = instance.m22;
        s.half[0] = hx;
        s.half[1] = hy;
        s.half[2] = hz;

        // Local X half width of the oriented box: each axis's X component, made absolute, times
        // its half extent. With an identity basis rx equals hx.
        final double rx = Math.abs(s.basis[0]) * hx + Math.abs(s.basis[3]) * hy
                + Math.abs(s.basis[6]) * hz;
        final double ry = Math.abs(s.basis[1]) * hx + Math.abs(s.basis[4]) * hy
                + Math.abs(s.basis[7]) * hz;
        final double rz = Math.abs(s.basis[2]) * hx + Math.abs(s.basis[5]) * hy
                + Math.abs(s.basis[8]) * hz;
        // The query box encloses the oriented box at its start and at centre plus velocity. It
        // therefore covers every triangle the sweep can reach.
        s.queryMinX = Math.min(s.center[0] - rx, s.center[0] + s.velocity[0] - rx);
        s.queryMinY = Math.min(s.center[1] - ry, s.center[1] + s.velocity[1] - ry);
        s.queryMinZ = Math.min(s.center[2] - rz, s.center[2] + s.velocity[2] - rz);
        s.queryMaxX = Math.max(s.center[0] + rx, s.center[0] + s.velocity[0] + rx);
        s.queryMaxY = Math.max(s.center[1] + ry, s.center[1] + s.velocity[1] + ry);
        s.queryMaxZ = Math.max(s.center[2] + rz, s.center[2] + s.velocity[2] + rz);

        final ObjCollisionMesh mesh = instance.mesh;
        // With an empty tree there is no root 0 to push.
        if (mesh.nodeLeft.length == 0) {
            return null;
        }
        s.push(0);
        while (s.stackSize > 0) {
            final int node = s.stack[--s.stackSize];
            if (mesh.nodeMinX[node] > s.queryMaxX || mesh.nodeMaxX[node] < s.queryMinX
                    || mesh.nodeMinY[node] > s.queryMaxY || mesh.nodeMaxY[node] < s.queryMinY
                    || mesh.nodeMinZ[node] > s.queryMaxZ || mesh.nodeMaxZ[node] < s.queryMinZ) {
                continue;
            }
            final int left = mesh.nodeLeft[node];
            // A negative nodeLeft marks a leaf whose first slot in triangleOrder is -left-1, with
            // nodeRightOrCount holding the count. For example, left = -5 means the triangles start
            // at index 4.
            if (left < 0) {
                final int first = -left - 1;
                final int count = mesh.nodeRightOrCount[node];
                for (int i = first; i < first + count; i++) {
                    final int triangle = mesh.triangleOrder[i];
                    if (!instance.excludesTriangle(triangle)) {
                        testTriangle(mesh, triangle, s);
                    }
                }
            } else {
                // Internal node: both children are pushed, so the right child, pushed last, is
                // popped first.
                s.push(left);
                s.push(mesh.nodeRightOrCount[node]);
            }
        }

        // If hitTime still equals the seed, no triangle improved on bestTime. Times past 1 lie
        // beyond this movement.
        if (s.hitTime >= bestTime || s.hitTime > 1.0D) {
            return null;
        }
        instance.localNormalToWorld(s.hitNormalX, s.hitNormalY, s.hitNormalZ, s.worldNormal);
        // Normalna ma wskazywać przeciwnie do kierunku ruchu.
        if (s.worldNormal[0] * movement.x + s.worldNormal[1] * movement.y
                + s.worldNormal[2] * movement.z > 0.0D) {
            s.worldNormal[0] = -s.worldNormal[0];
            s.worldNormal[1] = -s.worldNormal[1];
            s.worldNormal[2] = -s.worldNormal[2];
        }
        // The time is a fraction of movement in the range 0..1.
        return new Hit(s.hitTime,
                s.worldNormal[0], s.worldNormal[1], s.worldNormal[2]);
    }

    /**
     * Tests one triangle against the swept box and, if it blocks earlier than s.hitTime, stores
     * the new time and local normal. Triangles are stored as nine doubles each: A, B and C as xyz.
     */
    private static void testTriangle(final ObjCollisionMesh mesh, final int triangle,
                                     final Scratch s) {
        final int b = triangle * 9;
        final double ax = mesh.triangles[b];
        final double ay = mesh.triangles[b + 1];
        final double az = mesh.triangles[b + 2];
        final double bx = mesh.triangles[b + 3];
        final double by = mesh.triangles[b + 4];
        final double bz = mesh.triangles[b + 5];
        final double cx = mesh.triangles[b + 6];
        final double cy = mesh.triangles[b + 7];
        final double cz = mesh.triangles[b + 8];
        // Edges run A→B, B→C and C→A. edgeAxes crosses each one with the box axes.
        final double e0x = bx - ax;
        final double e0y = by - ay;
        final double e0z = bz - az;
        final double e1x = cx - bx;
        final double e1y = cy - by;
        final double e1z = cz - bz;
        final double e2x = ax - cx;
        final double e2y = ay - cy;
        final double e2z = az - cz;

        // enter starts at minus infinity so the first moving axis sets it. Capping exit at min(1,
        // hitTime) rejects this triangle as soon as its entry would come after the current best.
        s.enter = Double.NEGATIVE_INFINITY;
        s.exit = Math.min(1.0D, s.hitTime);
        s.enterNormalX = 0.0D;
        s.enterNormalY = 0.0D;
        s.enterNormalZ = 0.0D;

        // The box's own face axes come first.
        if (!axis(ax, ay, az, bx, by, bz, cx, cy, cz,
                s.basis[0], s.basis[1], s.basis[2], s)) { return; }
        if (!axis(ax, ay, az, bx, by, bz, cx, cy, cz,
                s.basis[3], s.basis[4], s.basis[5], s)) { return; }
        if (!axis(ax, ay, az, bx, by, bz, cx, cy, cz,
                s.basis[6], s.basis[7], s.basis[8], s)) { return; }

        // Unnormalised normal e0 × (C−A). axis normalises only the normal it records.
        final double nx = e0y * (cz - az) - e0z * (cy - ay);
        final double ny = e0z * (cx - ax) - e0x * (cz - az);
        final double nz = e0x * (cy - ay) - e0y * (cx - ax);
        if (!axis(ax, ay, az, bx, by, bz, cx, cy, cz, nx, ny, nz, s)) { return; }

        // Nine axes from each triangle edge crossed with each box axis.
        if (!edgeAxes(ax, ay, az, bx, by, bz, cx, cy, cz, e0x, e0y, e0z, s)) { return; }
        if (!edgeAxes(ax, ay, az, bx, by, bz, cx, cy, cz, e1x, e1y, e1z, s)) { return; }
        if (!edgeAxes(ax, ay, az, bx, by, bz, cx, cy, cz, e2x, e2y, e2z, s)) { return; }

        // Entering after the current best or after the end of the move cannot improve the result.
        if (s.enter > s.hitTime || s.enter > 1.0D) {
            return;
        }
        // enter below zero means the projections on all tested axes already overlap at t = 0, so
        // the box starts inside the triangle's SAT volume.
        if (s.enter < -TIME_EPSILON) {
            // Pudełko przenika trójkąt już na starcie ruchu; rozstrzygamy po normalnej trójkąta.
            final double faceLen = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A zero-area triangle has no face normal to decide by.
            if (faceLen < 1.0e-12D) {
                return;
            }
            final double fnx = nx / faceLen;
            final double fny = ny / faceLen;
            final double fnz = nz / faceLen;
            // Signed distance, in local units, of the box centre from the triangle's plane along
            // the unit normal.
            final double signedDistance = (s.center[0] - ax) * fnx
                    + (s.center[1] - ay) * fny + (s.center[2] - az) * fnz;
            // Promień pudełka rzutowany na normalną trójkąta.
            final double faceRadius = s.half[0] * Math.abs(s.basis[0] * fnx + s.basis[1] * fny + s.basis[2] * fnz)
                    + s.half[1] * Math.abs(s.basis[3] * fnx + s.basis[4] * fny + s.basis[5] * fnz)
                    + s.half[2] * Math.abs(s.basis[6] * fnx + s.basis[7] * fny + s.basis[8] * fnz);
            // Overlap depth in world units. With faceRadius 0.5, distance 0.49 and scale 2 this
            // gives 0.02, which is accepted. A distance of 0.4 gives 0.2, which is ignored.
            final double penetrationWorld = (faceRadius - Math.abs(signedDistance)) * s.instanceScale;
            // Tylko płytkie przenikanie (do 0,03 w jednostkach świata) liczy się jako kolizja.
            if (penetrationWorld < -1.0e-6D || penetrationWorld > 0.03D) {
                return;
            }
            // Strona płaszczyzny trójkąta, po której leży środek pudełka.
            final double side = signedDistance >= 0.0D ? 1.0D : -1.0D;
            // Ruch od ściany lub wzdłuż niej nie jest blokowany.
            final double intoFace = (s.velocity[0] * fnx + s.velocity[1] * fny
                    + s.velocity[2] * fnz) * side;
            if (intoFace >= -TIME_EPSILON) {
                return;
            }
            // A start-overlap block happens at time 0, with the normal pointing to the side where
            // the centre lies.
            s.hitTime = 0.0D;
            s.hitNormalX = fnx * side;
            s.hitNormalY = fny * side;
            s.hitNormalZ = fnz * side;
            return;
        }

        // axis signs the entering normal against the motion, so this product is −|v·n|/|n|. The
        // check only drops approaches slower than TIME_EPSILON along that axis.
        final double velocityAlongNormal = s.velocity[0] * s.enterNormalX
                + s.velocity[1] * s.enterNormalY + s.velocity[2] * s.enterNormalZ;
        if (velocityAlongNormal >= -TIME_EPSILON) {
            return;
        }
        // An entry between -TIME_EPSILON and 0 is clamped to 0.
        s.hitTime = Math.max(0.0D, s.enter);
        s.hitNormalX = s.enterNormalX;
        s.hitNormalY = s.enterNormalY;
        s.hitNormalZ = s.enterNormalZ;
    }

    /**
     * Crosses one triangle edge with each of the three box axes and stops at the first axis that
     * separates.
     */
    private static boolean edgeAxes(final double ax, final double ay, final double az,
                                    final double bx, final double by, final double bz,
                                    final double cx, final double cy, final double cz,
                                    final double ex, final double ey, final double ez,
                                    final Scratch s) {
        for (int i = 0; i < 3; i++) {
            final int p = i * 3;
            final double ux = s.basis[p];
            final double uy = s.basis[p + 1];
            final double uz = s.basis[p + 2];
            final double nx = ey * uz - ez * uy;
            final double ny = ez * ux - ex * uz;
            final double nz = ex * uy - ey * ux;
            if (!axis(ax, ay, az, bx, by, bz, cx, cy, cz, nx, ny, nz, s)) { return false; }
        }
        return true;
    }

    /**
     * Projects the triangle and the box onto n and narrows [s.enter, s.exit] to the times when the
     * two projections overlap. Returns false once no overlap time is left, and true for a
     * degenerate axis, which adds no constraint.
     */
    private static boolean axis(final double ax, final double ay, final double az,
                                final double bx, final double by, final double bz,
                                final double cx, final double cy, final double cz,
                                final double nx, final double ny, final double nz,
                                final Scratch s) {
        final double lenSqr = nx * nx + ny * ny + nz * nz;
        if (lenSqr < AXIS_EPSILON_SQR) {
            return true;
        }
        final double pa = ax * nx + ay * ny + az * nz;
        final double pb = bx * nx + by * ny + bz * nz;
        final double pc = cx * nx + cy * ny + cz * nz;
        final double triMin = Math.min(pa, Math.min(pb, pc));
        final double triMax = Math.max(pa, Math.max(pb, pc));
        final double center = s.center[0] * nx + s.center[1] * ny + s.center[2] * nz;
        // Box projection radius: the half extents times the absolute dot of each basis row with n.
        final double radius = s.half[0]
                * Math.abs(s.basis[0] * nx + s.basis[1] * ny + s.basis[2] * nz)
                + s.half[1] * Math.abs(s.basis[3] * nx + s.basis[4] * ny + s.basis[5] * nz)
                + s.half[2] * Math.abs(s.basis[6] * nx + s.basis[7] * ny + s.basis[8] * nz);
        final double velocity = s.velocity[0] * nx + s.velocity[1] * ny + s.velocity[2] * nz;

        // With no relative speed along n, the overlap state never changes. The interval is left
        // untouched, and the axis separates only if the projections are apart now.
        if (Math.abs(velocity) < TIME_EPSILON) {
            return center + radius >= triMin - TIME_EPSILON
                    && center - radius <= triMax + TIME_EPSILON;
        }
        // t0 is when the box's leading side reaches triMin and t1 when its trailing side passes
        // triMax. With centre 0, radius 1, triangle [3,4] and velocity 4, t0 = 0.5 and t1 = 1.25.
        final double t0 = (triMin - (center + radius)) / velocity;
        final double t1 = (triMax - (center - radius)) / velocity;
        final double enter = Math.min(t0, t1);
        final double exit = Math.max(t0, t1);
        // The latest entry over all axes is the contact time. Its unit normal is signed to point
        // against the motion along that axis.
        if (enter > s.enter) {
            s.enter = enter;
            final double invLen = 1.0D / Math.sqrt(lenSqr);
            final double sign = velocity > 0.0D ? -invLen : invLen;
            s.enterNormalX = nx * sign;
            s.enterNormalY = ny * sign;
            s.enterNormalZ = nz * sign;
        }
        s.exit = Math.min(s.exit, exit);
        // Separated if the interval is empty or it closed before the move began.
        return s.enter <= s.exit + TIME_EPSILON && s.exit >= -TIME_EPSILON;
    }

    /**
     * Contact time as a fraction of the movement, and the world normal turned to face against the
     * movement.
     */
    record Hit(
            double time,
            double normalX,
            double normalY,
            double normalZ
    ) { }

    /**
     * Per-thread working state for one sweep. The node stack starts at 64 entries and doubles when
     * full.
     */
    private static final class Scratch {
        final double[] center = new double[3];
        final double[] velocity = new double[3];
        final double[] basis = new double[9];
        final double[] half = new double[3];
        final double[] worldNormal = new double[3];
        int[] stack = new int[64];
        int stackSize;
        double queryMinX;
        double queryMinY;
        double queryMinZ;
        double queryMaxX;
        double queryMaxY;
        double queryMaxZ;
        double enter;
        double exit;
        double enterNormalX;
        double enterNormalY;
        double enterNormalZ;
        /**
         * Best contact time so far across all triangles of the current sweep. It starts at
         * bestTime.
         */
        double hitTime;
        double hitNormalX;
        double hitNormalY;
        double hitNormalZ;
        /**
         * Converts start-overlap depth from local to world units.
         */
        double instanceScale;

        /**
         * Clears the stack and the best hit. enter, exit and enterNormal are reset per triangle in
         * testTriangle instead.
         */
        void reset(final double bestTime) {
            this.stackSize = 0;
            this.hitTime = bestTime;
            this.hitNormalX = 0.0D;
            this.hitNormalY = 0.0D;
            this.hitNormalZ = 0.0D;
        }

        /**
         * Doubles capacity when full, so deep trees never overflow.
         */
        void push(final int value) {
            if (this.stackSize == this.stack.length) {
                this.stack = Arrays.copyOf(this.stack, this.stack.length << 1);
            }
            this.stack[this.stackSize++] = value;
        }
    }
}
