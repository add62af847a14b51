/*
 * Places a collision mesh in the world with an origin, a uniform scale and a row-major 3x3
 * rotation. It converts points, vectors and normals between mesh-local and world space. Static
 * factories turn block, entity, standing-tree and felled-trunk placements into those values, and
 * the two full constructors fold a local offset into the origin before deriving the world AABB and
 * a transform hash. The transform fields are final, so the with-methods build new instances. The
 * component filter is mutable: an exclusion bit set and a table of projection intervals are
 * replaced as whole arrays under the instance lock and summarized by an ownership signature.
 * Triangle filtering combines the mesh's physical-triangle flag, that bit set, and the intervals,
 * which are tested by projecting vertices onto each component's axis.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.common.tree.TreeComponentFragments;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ObjCollisionInstance {
    /**
     * Geometry in local coordinates; world queries map through origin, scale and the matrix before
     * comparing against these triangles.
     */
    public final ObjCollisionMesh mesh;
    /**
     * Non-null only for instances built by standingTreeSection or derived from one through
     * withLocalRotation; canonical queries delegate to it, otherwise they fall back to mesh.
     */
    private final FelledTrunkCollisionMesh.Section canonicalSection;
    /**
     * World position of local (0,0,0), with any local offset from the factory already folded in,
     * so every conversion uses the origin alone.
     */
    public final double originX;
    public final double originY;
    public final double originZ;
    /**
     * Uniform scale applied after rotation; it divides out again in the world-to-local
     * conversions.
     */
    public final double scale;
    /**
     * Computed once in the constructor; an instance's transform never changes, so the box never
     * goes stale.
     */
    public final AABB worldBounds;
    /**
     * Kept apart from the matrix so callers can recover the tree's own yaw after a fall or tilt
     * has been composed into m00..m22.
     */
    private final double treeYawRadians;
    /**
     * Hash of origin, scale and matrix only; it does not cover the mesh, the yaw field or the
     * component filter.
     */
    private final long transformSignature;

    /**
     * Selects how transformed() adjusts the placement: MODEL_ORIGIN and BLOCK_CORNER leave the
     * origin as given, ENTITY_BLOCK_CORNER shifts x and z by -0.5, and CENTERED_OBJ adds a
     * half-unit local offset on every axis.
     */
    public enum CoordinateSpace { MODEL_ORIGIN, BLOCK_CORNER, ENTITY_BLOCK_CORNER, CENTERED_OBJ }

    /**
     * One bit per excluded component id, 64 per word; the array is replaced, never modified in
     * place, so readers that copy the volatile reference see a consistent snapshot.
     */
    private volatile long[] excludedComponentWords = new long[0];
    /**
     * Flat triples of (component id, quantized from, quantized to), looked up by binary search on
     * the id; also replaced as a whole array.
     */
    private volatile int[] componentIntervals = new int[0];
    /**
     * Starts as the hash of the empty set and empty table; every mutator recomputes it right after
     * replacing an array, so comparing signatures detects filter changes.
     */
    private volatile long ownershipFilterSignature = ownershipSignature(excludedComponentWords, componentIntervals);
    /**
     * Rotation matrix in row-major order: world = origin + scale * M * local. The fields are
     * package-private so collision code in this package can transform without copying.
     */
    final double m00;
    final double m01;
    final double m02;
    final double m10;
    final double m11;
    final double m12;
    final double m20;
    final double m21;
    final double m22;

    /**
     * Euler-angle placement with no canonical section.
     */
    private ObjCollisionInstance(ObjCollisionMesh mesh, double originX, double originY, double originZ,
                                 double scale, double yawDegrees, double pitchDegrees, double rollDegrees,
                                 double localOffsetX, double localOffsetY, double localOffsetZ) {
        this(mesh, originX, originY, originZ, scale, yawDegrees, pitchDegrees, rollDegrees,
                localOffsetX, localOffsetY, localOffsetZ, null);
    }

    private ObjCollisionInstance(ObjCollisionMesh mesh, double originX, double originY, double originZ,
                                 double scale, double yawDegrees, double pitchDegrees, double rollDegrees,
                                 double localOffsetX, double localOffsetY, double localOffsetZ,
                                 FelledTrunkCollisionMesh.Section canonicalSection) {
        this.mesh = mesh;
        this.canonicalSection = canonicalSection;
        // A negative scale uses its magnitude, and zero or tiny values are raised to 0.0001, so
        // the 1/scale in the inverse conversions stays finite.
        this.scale = Math.max(0.0001, Math.abs(scale));

        double cy, sy;
        double cx, sx;
        double cz, sz;

        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double roll = Math.toRadians(rollDegrees);
        // A non-finite yaw is stored as 0, but the matrix below is still built from the raw angle.
        treeYawRadians = Double.isFinite(yaw) ? yaw : 0.0d;

        cy = Math.cos(yaw);
        sy = Math.sin(yaw);

        cx = Math.cos(pitch);
        sx = Math.sin(pitch);

        cz = Math.cos(roll);
        sz = Math.sin(roll);

        // Expands M = Ry(yaw) * Rx(pitch) * Rz(roll) for column vectors, so roll acts on a local
        // point first and yaw last; with all three at zero this is the identity.
        this.m00 = cy * cz + sy * sx * sz;
        this.m01 = -cy * sz + sy * sx * cz;
        this.m02 = sy * cx;
        this.m10 = cx * sz;
        this.m11 = cx * cz;
        this.m12 = -sx;
        this.m20 = -sy * cz + cy * sx * sz;
        this.m21 = sy * sz + cy * sx * cz;
        this.m22 = cy * cx;

        // The local offset is rotated and scaled like any local point and then added, so the
        // instance's origin is the point that the offset maps to.
        this.originX = originX + this.scale * (m00 * localOffsetX + m01 * localOffsetY + m02 * localOffsetZ);
        this.originY = originY + this.scale * (m10 * localOffsetX + m11 * localOffsetY + m12 * localOffsetZ);
        this.originZ = originZ + this.scale * (m20 * localOffsetX + m21 * localOffsetY + m22 * localOffsetZ);
        // These two must run after origin, scale and matrix are assigned, because both read those
        // fields.
        this.worldBounds = computeWorldBounds();
        this.transformSignature = computeTransformSignature();
    }

    /**
     * Transforms the mesh's local box centre as a point and widens its scaled half-extents by the
     * absolute matrix entries, giving the smallest axis-aligned box that holds the rotated box.
     */
    private AABB computeWorldBounds() {
        double centerX = (mesh.minX + mesh.maxX) * 0.5d;
        double centerY = (mesh.minY + mesh.maxY) * 0.5d;
        double centerZ = (mesh.minZ + mesh.maxZ) * 0.5d;
        double halfX = (mesh.maxX - mesh.minX) * 0.5d * scale;
        double halfY = (mesh.maxY - mesh.minY) * 0.5d * scale;
        double halfZ = (mesh.maxZ - mesh.minZ) * 0.5d * scale;

        double worldCenterX = originX + scale * (m00 * centerX + m01 * centerY + m02 * centerZ);
        double worldCenterY = originY + scale * (m10 * centerX + m11 * centerY + m12 * centerZ);
        double worldCenterZ = originZ + scale * (m20 * centerX + m21 * centerY + m22 * centerZ);

        // Example: a 90 degree yaw gives m00=0, m02=1, m20=-1, m22=0, so worldHalfX becomes halfZ
        // and worldHalfZ becomes halfX, swapping the footprint.
        double worldHalfX = Math.abs(m00) * halfX + Math.abs(m01) * halfY + Math.abs(m02) * halfZ;
        double worldHalfY = Math.abs(m10) * halfX + Math.abs(m11) * halfY + Math.abs(m12) * halfZ;
        double worldHalfZ = Math.abs(m20) * halfX + Math.abs(m21) * halfY + Math.abs(m22) * halfZ;

        return new AABB(
                worldCenterX - worldHalfX, worldCenterY - worldHalfY, worldCenterZ - worldHalfZ,
                worldCenterX + worldHalfX, worldCenterY + worldHalfY, worldCenterZ + worldHalfZ);
    }

    /**
     * Returns null for a null or empty mesh; otherwise this is a CENTERED_OBJ placement.
     */
    public static ObjCollisionInstance placed(ObjCollisionMesh mesh, double centerX, double y, double centerZ,
                                       double scale, double yawDegrees, double pitchDegrees, double rollDegrees) {
        if (mesh == null || mesh.isEmpty()) return null;
        return transformed(mesh, centerX, y, centerZ, scale, yawDegrees, pitchDegrees, rollDegrees,
                CoordinateSpace.CENTERED_OBJ);
    }

    /**
     * Shared entry for coordinate-space placements; a null or empty mesh yields null, and a null
     * space counts as MODEL_ORIGIN.
     */
    public static ObjCollisionInstance transformed(ObjCollisionMesh mesh, double originX, double originY, double originZ,
                                            double scale, double yawDegrees, double pitchDegrees, double rollDegrees,
                                            CoordinateSpace coordinateSpace) {
        if (mesh == null || mesh.isEmpty()) return null;
        CoordinateSpace safeSpace = coordinateSpace == null ? CoordinateSpace.MODEL_ORIGIN : coordinateSpace;
        double translatedX = originX;
        double translatedY = originY;
        double translatedZ = originZ;
        double localOffsetX = 0.0d;
        double localOffsetY = 0.0d;
        double localOffsetZ = 0.0d;
        // Entity positions are block centres, so subtracting 0.5 on x and z moves them to the
        // block's minimum corner while y stays as given.
        if (safeSpace == CoordinateSpace.ENTITY_BLOCK_CORNER) {
            translatedX -= 0.5d;
            translatedZ -= 0.5d;
        } else if (safeSpace == CoordinateSpace.CENTERED_OBJ) {
            // Example: scale 1, no rotation and origin (10, 64, 20) give a final origin of (10.5,
            // 64.5, 20.5); with rotation the half-unit offset turns with the mesh.
            localOffsetX = 0.5d;
            localOffsetY = 0.5d;
            localOffsetZ = 0.5d;
        }
        return new ObjCollisionInstance(mesh, translatedX, translatedY, translatedZ, scale,
                yawDegrees, pitchDegrees, rollDegrees, localOffsetX, localOffsetY, localOffsetZ);
    }

    /**
     * Uses the section's mesh scaled by height with yaw only, and keeps the section as the
     * canonical reference for the ownership queries.
     */
    public static ObjCollisionInstance standingTreeSection(FelledTrunkCollisionMesh.Section section,
            double rootX, double rootY, double rootZ, double height, double yawDegrees) {
        if (section == null || section.isEmpty()) return null;
        // With yaw-only rotation m11 is 1 and m10 and m12 are 0, so the local offset lifts the
        // origin by height * cutY; for example height 5 and cutY 0.4 put it 2 above rootY.
        return new ObjCollisionInstance(section.mesh(), rootX, rootY, rootZ, height,
                yawDegrees, 0.0d, 0.0d, 0.0d, section.cutY(), 0.0d, section);
    }

    /**
     * Null and empty meshes are rejected by transformed().
     */
    public static ObjCollisionInstance blockCorner(ObjCollisionMesh mesh, int blockX, int blockY, int blockZ) {
        return transformed(mesh, blockX, blockY, blockZ, 1.0d, 0.0d, 0.0d, 0.0d,
                CoordinateSpace.BLOCK_CORNER);
    }

    /**
     * Rotates a unit-block mesh about the block centre; both angles are in degrees, and non-finite
     * angles fall back to 0.
     */
    public static ObjCollisionInstance blockState(ObjCollisionMesh mesh, int blockX, int blockY, int blockZ,
                                           double rotationX, double rotationY) {
        if (mesh == null || mesh.isEmpty()) return null;
        double x = Double.isFinite(rotationX) ? rotationX : 0.0d;
        double y = Double.isFinite(rotationY) ? rotationY : 0.0d;
        // The origin is the block centre plus M * (-0.5, -0.5, -0.5), so local (0.5, 0.5, 0.5)
        // always lands on the centre. With no rotation the origin is exactly (blockX, blockY,
        // blockZ). Both angles are negated before the Euler conversion.
        return new ObjCollisionInstance(mesh, blockX + 0.5d, blockY + 0.5d, blockZ + 0.5d, 1.0d,
                -y, -x, 0.0d, -0.5d, -0.5d, -0.5d);
    }

    /**
     * Same as the next overload with a tree yaw of 0.
     */
    public static ObjCollisionInstance felledTrunk(ObjCollisionMesh mesh, double cutX, double cutY, double cutZ,
                                            double trunkHeight, double fallDirectionRadians,
                                            double tiltRadians, boolean maxTiltAroundX,
                                            double visualLiftOffset) {
        return felledTrunk(mesh, cutX, cutY, cutZ, trunkHeight, fallDirectionRadians, tiltRadians,
                maxTiltAroundX, visualLiftOffset, 0.0d);
    }

    /**
     * The visual lift becomes a local y offset, so it follows the trunk's tilt instead of staying
     * vertical.
     */
    public static ObjCollisionInstance felledTrunk(ObjCollisionMesh mesh, double cutX, double cutY, double cutZ,
                                            double trunkHeight, double fallDirectionRadians,
                                            double tiltRadians, boolean maxTiltAroundX,
                                            double visualLiftOffset, double treeYawRadians) {
        return felledTrunk(mesh, cutX, cutY, cutZ, trunkHeight, fallDirectionRadians, tiltRadians,
                maxTiltAroundX, 0.0d, visualLiftOffset, 0.0d, treeYawRadians);
    }

    /**
     * All angles here are radians, unlike the degree-based factories.
     */
    public static ObjCollisionInstance felledTrunk(ObjCollisionMesh mesh, double cutX, double cutY, double cutZ,
                                            double trunkHeight, double fallDirectionRadians,
                                            double tiltRadians, boolean maxTiltAroundX,
                                            double localX, double localY, double localZ,
                                            double treeYawRadians) {
        if (mesh == null || mesh.isEmpty()) return null;
        // maxTiltAroundX selects whether the tilt turns about local X or local Z.
        double[] tilt = maxTiltAroundX ? rotationX(tiltRadians) : rotationZ(tiltRadians);
        // Conjugating by the fall direction, Ry(d) * T * Ry(-d), turns the tilt axis by d around
        // vertical, so the trunk falls toward that heading.
        double[] fall = multiply(rotationY(fallDirectionRadians),
                multiply(tilt, rotationY(-fallDirectionRadians)));

        double safeTreeYaw = Double.isFinite(treeYawRadians) ? treeYawRadians : 0.0d;
        // Tree yaw sits rightmost, so it turns the mesh about its own vertical axis before the
        // fall is applied.
        double[] rotation = multiply(fall, rotationY(safeTreeYaw));
        return new ObjCollisionInstance(mesh, cutX, cutY, cutZ, trunkHeight,
                rotation, localX, localY, localZ, safeTreeYaw);
    }

    /**
     * Matrix-based placement without a canonical section.
     */
    private ObjCollisionInstance(ObjCollisionMesh mesh, double originX, double originY, double originZ,
                                 double scale, double[] rotation, double localOffsetX, double localOffsetY, double localOffsetZ,
                                 double treeYawRadians) {
        this(mesh, originX, originY, originZ, scale, rotation, localOffsetX, localOffsetY, localOffsetZ,
                treeYawRadians, null);
    }

    private ObjCollisionInstance(ObjCollisionMesh mesh, double originX, double originY, double originZ, double scale,
            double[] rotation, double localOffsetX, double localOffsetY, double localOffsetZ,
            double treeYawRadians, FelledTrunkCollisionMesh.Section canonicalSection) {
        this.mesh = mesh;
        this.canonicalSection = canonicalSection;
        this.scale = Math.max(0.0001, Math.abs(scale));
        this.treeYawRadians = Double.isFinite(treeYawRadians) ? treeYawRadians : 0.0d;
        // Expects at least nine row-major entries; the values are copied, so later changes to the
        // array do not affect this instance.
        this.m00 = rotation[0]; this.m01 = rotation[1]; this.m02 = rotation[2];
        this.m10 = rotation[3]; this.m11 = rotation[4]; this.m12 = rotation[5];
        this.m20 = rotation[6]; this.m21 = rotation[7]; this.m22 = rotation[8];
        this.originX = originX + this.scale * (m00 * localOffsetX + m01 * localOffsetY + m02 * localOffsetZ);
        this.originY = originY + this.scale * (m10 * localOffsetX + m11 * localOffsetY + m12 * localOffsetZ);
        this.originZ = originZ + this.scale * (m20 * localOffsetX + m21 * localOffsetY + m22 * localOffsetZ);
        this.worldBounds = computeWorldBounds();
        this.transformSignature = computeTransformSignature();
    }

    /**
     * Returns a copy of this instance rotated by a local Euler pose around a local pivot.
     * The pivot keeps its world position.
     */
    public ObjCollisionInstance withLocalEulerRotation(double pivotLocalX, double pivotLocalY,
            double pivotLocalZ, double xRadians, double yRadians, double zRadians) {
        // Non-finite angles collapse to 0, which turns that axis's factor into the identity.
        double safeX = Double.isFinite(xRadians) ? xRadians : 0.0d;
        double safeY = Double.isFinite(yRadians) ? yRadians : 0.0d;
        double safeZ = Double.isFinite(zRadians) ? zRadians : 0.0d;
        // Composition is Rx * Ry * Rz, so Z acts on a local point first.
        double[] composition = multiply(rotationX(safeX),
                multiply(rotationY(safeY), rotationZ(safeZ)));
        return withLocalRotation(pivotLocalX, pivotLocalY, pivotLocalZ, composition);
    }

    /**
     * Rotates about a local axis through a local pivot by the given angle in radians. The axis
     * need not be unit length.
     */
    public ObjCollisionInstance withLocalAxisAngleRotation(double pivotLocalX, double pivotLocalY,
            double pivotLocalZ, double axisX, double axisY, double axisZ, double angleRadians) {
        double lengthSquared = axisX * axisX + axisY * axisY + axisZ * axisZ;
        double angle = Double.isFinite(angleRadians) ? angleRadians : 0.0d;
        // A zero, NaN or infinite axis, or a near-zero angle, gives the identity; the method still
        // returns a new instance that carries the current component filter.
        if (lengthSquared <= 1.0e-20d || !Double.isFinite(lengthSquared)
                || Math.abs(angle) <= 1.0e-15d) {
            return withLocalRotation(pivotLocalX, pivotLocalY, pivotLocalZ, identityRotation());
        }
        // Normalizing the axis keeps the result a pure rotation, which the transpose-based
        // inverses rely on.
        double inverseLength = 1.0d / Math.sqrt(lengthSquared);
        double x = axisX * inverseLength;
        double y = axisY * inverseLength;
        double z = axisZ * inverseLength;
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        double oneMinusCosine = 1.0d - cosine;
        // Standard axis-angle (Rodrigues) rotation matrix in row-major order.
        double[] composition = new double[] {
                oneMinusCosine * x * x + cosine, oneMinusCosine * x * y - sine * z,
                oneMinusCosine * x * z + sine * y,
                oneMinusCosine * x * y + sine * z, oneMinusCosine * y * y + cosine,
                oneMinusCosine * y * z - sine * x,
                oneMinusCosine * x * z - sine * y, oneMinusCosine * y * z + sine * x,
                oneMinusCosine * z * z + cosine
        };
        return withLocalRotation(pivotLocalX, pivotLocalY, pivotLocalZ, composition);
    }

    /**
     * Shared by both local-rotation methods: the new matrix is M * C, and the origin is moved so
     * that the pivot keeps its world position.
     */
    private ObjCollisionInstance withLocalRotation(double pivotLocalX, double pivotLocalY,
            double pivotLocalZ, double[] composition) {
        double px = Double.isFinite(pivotLocalX) ? pivotLocalX : 0.0d;
        double py = Double.isFinite(pivotLocalY) ? pivotLocalY : 0.0d;
        double pz = Double.isFinite(pivotLocalZ) ? pivotLocalZ : 0.0d;
        double[] current = new double[] { m00,m01,m02,m10,m11,m12,m20,m21,m22 };
        double[] updated = multiply(current, composition);
        // C * p is the pivot after the local rotation, before the origin correction.
        double transformedPivotX = composition[0] * px + composition[1] * py
                + composition[2] * pz;
        double transformedPivotY = composition[3] * px + composition[4] * py
                + composition[5] * pz;
        double transformedPivotZ = composition[6] * px + composition[7] * py
                + composition[8] * pz;
        // Adds scale * M * (p - C p). Example: identity M, scale 1, pivot (0,1,0) and a 90 degree
        // turn about Z give C p = (-1,0,0), so the origin moves by (1,1,0); the pivot's world
        // point is then origin + (1,1,0) + (-1,0,0), the same as before.
        double correctedX = originX + scale * (m00 * (px - transformedPivotX)
                + m01 * (py - transformedPivotY) + m02 * (pz - transformedPivotZ));
        double correctedY = originY + scale * (m10 * (px - transformedPivotX)
                + m11 * (py - transformedPivotY) + m12 * (pz - transformedPivotZ));
        double correctedZ = originZ + scale * (m20 * (px - transformedPivotX)
                + m21 * (py - transformedPivotY) + m22 * (pz - transformedPivotZ));
        // Offsets of zero, because the correction is already in the origin; the canonical section
        // and tree yaw carry over.
        ObjCollisionInstance result = new ObjCollisionInstance(mesh, correctedX, correctedY,
                correctedZ, scale, updated, 0.0d, 0.0d, 0.0d, treeYawRadians, canonicalSection);
        // The lock matches the mutators, so the copied arrays and signature come from one filter
        // state; the result is not yet shared, so writing its fields directly is enough.
        synchronized (this) {
            result.excludedComponentWords = excludedComponentWords.clone();
            result.componentIntervals = componentIntervals.clone();
            result.ownershipFilterSignature = ownershipFilterSignature;
        }
        return result;
    }

    private static double[] identityRotation() {
        return new double[] { 1d,0d,0d,0d,1d,0d,0d,0d,1d };
    }

    public double treeYawRadians() {
        return treeYawRadians;
    }

    public FelledTrunkCollisionMesh.Section canonicalSection() {
        return canonicalSection;
    }

    /**
     * Without a section the visible mesh is its own canonical mesh.
     */
    public ObjCollisionMesh canonicalMesh() {
        return canonicalSection == null ? mesh : canonicalSection.canonicalMesh();
    }

    /**
     * Returns -1 when neither a section nor a mesh is present.
     */
    public int canonicalComponentForTriangle(int triangle) {
        return canonicalSection == null ? (mesh == null ? -1 : mesh.componentForTriangle(triangle))
                : canonicalSection.canonicalComponent(triangle);
    }

    /**
     * Without a section the visible local position is returned unchanged.
     */
    public Vec3 canonicalAxeLocalPosition(int triangle, Vec3 visibleLocal) {
        return canonicalSection == null ? visibleLocal
                : canonicalSection.canonicalAxeLocalPosition(triangle, visibleLocal);
    }

    /**
     * Combines the visible and canonical geometry signatures with the ownership signature. A
     * mesh-only instance still mixes its signature with a 23-bit rotation of itself, so the two
     * terms do not cancel under xor.
     */
    public long geometryRevisionSignature() {
        long visible = mesh == null ? 0L : mesh.componentGeometrySignature();
        long canonical = canonicalMesh() == null ? 0L : canonicalMesh().componentGeometrySignature();
        long hash = visible ^ Long.rotateLeft(canonical, 23) ^ ownershipFilterSignature;
        // Xor-shift and multiply steps spread the combined bits across the whole word.
        hash ^= hash >>> 33;
        hash *= 0xff51afd7ed558ccdL;
        hash ^= hash >>> 33;
        return hash;
    }

    /**
     * Doubles are compared by bit pattern, so NaN matches an identical NaN and 0.0 differs from
     * -0.0. The mesh and section are compared by reference.
     */
    boolean sameRegistration(ObjCollisionInstance other) {
        if (other == null || mesh != other.mesh || canonicalSection != other.canonicalSection
                || Double.doubleToLongBits(originX) != Double.doubleToLongBits(other.originX)
                || Double.doubleToLongBits(originY) != Double.doubleToLongBits(other.originY)
                || Double.doubleToLongBits(originZ) != Double.doubleToLongBits(other.originZ)
                || Double.doubleToLongBits(scale) != Double.doubleToLongBits(other.scale)
                || Double.doubleToLongBits(treeYawRadians)
                != Double.doubleToLongBits(other.treeYawRadians)
                || Double.doubleToLongBits(m00) != Double.doubleToLongBits(other.m00)
                || Double.doubleToLongBits(m01) != Double.doubleToLongBits(other.m01)
                || Double.doubleToLongBits(m02) != Double.doubleToLongBits(other.m02)
                || Double.doubleToLongBits(m10) != Double.doubleToLongBits(other.m10)
                || Double.doubleToLongBits(m11) != Double.doubleToLongBits(other.m11)
                || Double.doubleToLongBits(m12) != Double.doubleToLongBits(other.m12)
                || Double.doubleToLongBits(m20) != Double.doubleToLongBits(other.m20)
                || Double.doubleToLongBits(m21) != Double.doubleToLongBits(other.m21)
                || Double.doubleToLongBits(m22) != Double.doubleToLongBits(other.m22)) {
            return false;
        }
        // After the transform matches, the filter arrays must match by content.
        return Arrays.equals(excludedComponentWords, other.excludedComponentWords)
                && Arrays.equals(componentIntervals, other.componentIntervals);
    }

    /** Keeps this world transform while substituting the given mesh. */
    ObjCollisionInstance withMesh(ObjCollisionMesh replacement) {
        // The result carries the same transform, but it has no canonical section and starts with
        // an empty component filter.
        if (replacement == null || replacement.isEmpty()) return null;
        return new ObjCollisionInstance(replacement, originX, originY, originZ, scale,
                new double[] { m00,m01,m02,m10,m11,m12,m20,m21,m22 },
                0.0d, 0.0d, 0.0d, treeYawRadians);
    }

    /**
     * Adds components to the exclusion set without clearing earlier ones. Negative ids and ids at
     * or past the mesh's component count are skipped.
     */
    public synchronized void excludeComponents(int[] components) {
        if (components == null || components.length == 0 || mesh == null) return;
        int max = -1;
        for (int component : components) max = Math.max(max, component);
        if (max < 0) return;
        long[] current = excludedComponentWords;
        // Grows the copy to fit the largest requested id, so the loop can index any valid id
        // without bounds checks.
        long[] updated = Arrays.copyOf(current, Math.max(current.length, (max >>> 6) + 1));
        boolean changed = false;
        for (int component : components) {
            if (component < 0 || component >= mesh.componentCount()) continue;
            // Example: component 70 is word 1, bit 6.
            int word = component >>> 6;
            long mask = 1L << (component & 63);
            if ((updated[word] & mask) == 0L) {
                updated[word] |= mask;
                changed = true;
            }
        }
        // Publishes a new array and signature only when at least one bit was newly set; repeated
        // or invalid ids leave both untouched.
        if (changed) {
            excludedComponentWords = updated;
            ownershipFilterSignature = ownershipSignature(updated, componentIntervals);
        }
    }

    /**
     * Replaces the whole set with exactly the valid ids given. A null or empty input, or one
     * without a valid id, clears it.
     */
    public synchronized void setExcludedComponents(int[] exclusiveKeptComponents) {
        if (mesh == null || exclusiveKeptComponents == null || exclusiveKeptComponents.length == 0) {
            excludedComponentWords = new long[0];
            ownershipFilterSignature = ownershipSignature(excludedComponentWords, componentIntervals);
            return;
        }
        int max = -1;
        for (int component : exclusiveKeptComponents) {
            if (component >= 0 && component < mesh.componentCount()) max = Math.max(max, component);
        }
        if (max < 0) {
            excludedComponentWords = new long[0];
            ownershipFilterSignature = ownershipSignature(excludedComponentWords, componentIntervals);
            return;
        }
        // Sized to the largest valid id, so no trailing word is ever all zero from a higher
        // invalid id.
        long[] kept = new long[(max >>> 6) + 1];
        for (int component : exclusiveKeptComponents) {
            if (component >= 0 && component < mesh.componentCount())
                kept[component >>> 6] |= 1L << (component & 63);
        }
        excludedComponentWords = kept;
        ownershipFilterSignature = ownershipSignature(kept, componentIntervals);
    }

    /**
     * Stores the table produced by TreeComponentFragments.normalizeEncoded; intervalOffset expects
     * its triples sorted by component id.
     */
    public synchronized void setComponentIntervals(int[] encodedIntervals) {
        componentIntervals = TreeComponentFragments.normalizeEncoded(encodedIntervals);
        ownershipFilterSignature = ownershipSignature(excludedComponentWords, componentIntervals);
    }

    public long ownershipFilterSignature() {
        return ownershipFilterSignature;
    }

    public long transformSignature() {
        return transformSignature;
    }

    /**
     * Xor-then-multiply hashing over the raw bits of origin, scale and the nine matrix entries in
     * a fixed order.
     */
    private long computeTransformSignature() {
        long hash = 0xcbf29ce484222325L;
        hash = poseSignatureStep(hash, originX); hash = poseSignatureStep(hash, originY);
        hash = poseSignatureStep(hash, originZ); hash = poseSignatureStep(hash, scale);
        hash = poseSignatureStep(hash, m00); hash = poseSignatureStep(hash, m01);
        hash = poseSignatureStep(hash, m02); hash = poseSignatureStep(hash, m10);
        hash = poseSignatureStep(hash, m11); hash = poseSignatureStep(hash, m12);
        hash = poseSignatureStep(hash, m20); hash = poseSignatureStep(hash, m21);
        return poseSignatureStep(hash, m22);
    }

    private static long poseSignatureStep(long hash, double value) {
        hash ^= Double.doubleToLongBits(value);
        return hash * 0x100000001b3L;
    }

    /**
     * The same xor-multiply steps, first over the bit words and then over the interval ints. A
     * fixed constant is mixed in between the two loops, and each int is widened without sign
     * extension.
     */
    private static long ownershipSignature(long[] excludedWords, int[] intervals) {
        long hash = 0xcbf29ce484222325L;
        for (long word : excludedWords) {
            hash ^= word;
            hash *= 0x100000001b3L;
        }
        hash ^= 0x9e3779b97f4a7c15L;
        for (int value : intervals) {
            hash ^= Integer.toUnsignedLong(value);
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /**
     * A triangle is dropped when the mesh marks it non-physical, when its component's bit is set,
     * or when its whole projection lies outside that component's interval.
     */
    boolean excludesTriangle(int triangle) {
        if (!mesh.isPhysicalTriangle(triangle)) return true;
        int component = mesh.componentForTriangle(triangle);
        // Triangles without a component are never filtered by the set or the intervals.
        if (component < 0) return false;
        long[] current = excludedComponentWords;
        int word = component >>> 6;
        // Reads a single snapshot of the array, so a concurrent replacement cannot change its
        // length mid-check.
        if (word < current.length && (current[word] & (1L << (component & 63))) != 0L) return true;
        int[] intervals = componentIntervals;
        int offset = intervalOffset(intervals, component);
        ObjMeshComponents.Component summary = offset < 0 ? null : mesh.component(component);
        // No interval entry, no component summary, or a triangle index outside the
        // nine-floats-per-triangle array means the triangle is kept; long arithmetic avoids int
        // overflow in triangle * 9.
        if (summary == null || triangle < 0 || (long) triangle * 9L + 8L >= mesh.triangles.length) {
            return false;
        }
        // Stored ends are integers; dividing by QUANTIZATION returns them to projection units
        // along the component axis.
        double authoritativeFrom = intervals[offset + 1] / TreeComponentFragments.QUANTIZATION;
        double authoritativeTo = intervals[offset + 2] / TreeComponentFragments.QUANTIZATION;
        int base = triangle * 9;
        // Example: interval [2.0, 3.5] and vertex projections 1.2, 1.8, 1.9 give max 1.9 < 2.0, so
        // the triangle is excluded; a vertex at 2.1 would make it straddle the boundary and stay.
        double first = projection(summary, mesh.triangles[base], mesh.triangles[base + 1],
                mesh.triangles[base + 2]);
        double second = projection(summary, mesh.triangles[base + 3], mesh.triangles[base + 4],
                mesh.triangles[base + 5]);
        double third = projection(summary, mesh.triangles[base + 6], mesh.triangles[base + 7],
                mesh.triangles[base + 8]);
        double min = Math.min(first, Math.min(second, third));
        double max = Math.max(first, Math.max(second, third));
        // Reject only triangles entirely outside the component's interval, with a tiny epsilon
        // for boundary triangles.
        return max < authoritativeFrom - 1.0e-8d || min > authoritativeTo + 1.0e-8d;
    }

    /**
     * Point-level test: the triangle must survive excludesTriangle, and then the point's
     * projection must fall inside the interval, within the same epsilon.
     */
    boolean acceptsTrianglePoint(int triangle, double vertexX, double vertexY, double vertexZ) {
        if (excludesTriangle(triangle)) return false;
        int component = mesh.componentForTriangle(triangle);
        int[] intervals = componentIntervals;
        int offset = intervalOffset(intervals, component);
        // Without an interval every point on a kept triangle is accepted.
        if (offset < 0) return true;
        ObjMeshComponents.Component summary = mesh.component(component);
        if (summary == null) return false;
        double projected = projection(summary, vertexX, vertexY, vertexZ);
        double min = intervals[offset + 1] / TreeComponentFragments.QUANTIZATION;
        double max = intervals[offset + 2] / TreeComponentFragments.QUANTIZATION;
        return projected >= min - 1.0e-8d && projected <= max + 1.0e-8d;
    }

    /**
     * Fills output with a local point that acceptsTrianglePoint accepts and returns true. It
     * returns false for a short buffer, an excluded triangle or an invalid index.
     */
    boolean representativeOwnedTrianglePoint(int triangle, double[] output) {
        if (output == null || output.length < 3 || excludesTriangle(triangle)
                || triangle < 0 || (long) triangle * 9L + 8L >= mesh.triangles.length) return false;
        int base = triangle * 9;
        double ax = mesh.triangles[base], ay = mesh.triangles[base + 1], az = mesh.triangles[base + 2];
        double bx = mesh.triangles[base + 3], by = mesh.triangles[base + 4], bz = mesh.triangles[base + 5];
        double cx = mesh.triangles[base + 6], cy = mesh.triangles[base + 7], cz = mesh.triangles[base + 8];

        // Try the centroid, then each vertex, then a point along the triangle's projection span
        // nearest the interval's midpoint.
        double centerX = (ax + bx + cx) / 3.0d, centerY = (ay + by + cy) / 3.0d;
        // The centroid comes first because it is inside the triangle, where a vertex may sit on an
        // edge shared with a neighbour.
        double centerZ = (az + bz + cz) / 3.0d;
        if (acceptsTrianglePoint(triangle, centerX, centerY, centerZ)) {
            output[0] = centerX; output[1] = centerY; output[2] = centerZ; return true;
        }
        if (acceptsTrianglePoint(triangle, ax, ay, az)) {
            output[0] = ax; output[1] = ay; output[2] = az; return true;
        }
        if (acceptsTrianglePoint(triangle, bx, by, bz)) {
            output[0] = bx; output[1] = by; output[2] = bz; return true;
        }
        if (acceptsTrianglePoint(triangle, cx, cy, cz)) {
            output[0] = cx; output[1] = cy; output[2] = cz; return true;
        }

        // The fallback needs an interval; without one the earlier candidates are the only tries.
        int component = mesh.componentForTriangle(triangle);
        int[] intervals = componentIntervals;
        int interval = intervalOffset(intervals, component);
        ObjMeshComponents.Component summary = interval < 0 ? null : mesh.component(component);
        if (summary == null) return false;
        double ap = projection(summary, ax, ay, az), bp = projection(summary, bx, by, bz);
        double cp = projection(summary, cx, cy, cz);
        // Tracks the vertices with the lowest and highest projections; the search walks the
        // segment between them.
        double minimumProjection = ap; double minX = ax, minY = ay, minZ = az;
        double maximumProjection = ap; double maxX = ax, maxY = ay, maxZ = az;
        if (bp < minimumProjection) { minimumProjection = bp; minX = bx; minY = by; minZ = bz; }
        if (cp < minimumProjection) { minimumProjection = cp; minX = cx; minY = cy; minZ = cz; }
        if (bp > maximumProjection) { maximumProjection = bp; maxX = bx; maxY = by; maxZ = bz; }
        if (cp > maximumProjection) { maximumProjection = cp; maxX = cx; maxY = cy; maxZ = cz; }
        double span = maximumProjection - minimumProjection;
        // A flat span (or NaN) gives no direction to step along, so no point is found.
        if (!(span > 1.0e-12d)) return false;

        double min = intervals[interval + 1] / TreeComponentFragments.QUANTIZATION;
        double max = intervals[interval + 2] / TreeComponentFragments.QUANTIZATION;
        // Example: projections a=1.0, b=4.0, c=2.0 and interval [2.5, 3.5]: the midpoint 3.0 lies
        // within [1, 4], parameter = 2/3, and the point two-thirds of the way from a to b projects
        // to 3.0.
        double target = Math.max(minimumProjection, Math.min(maximumProjection, (min + max) * 0.5d));
        double parameter = (target - minimumProjection) / span;
        output[0] = minX + (maxX - minX) * parameter;
        output[1] = minY + (maxY - minY) * parameter;
        output[2] = minZ + (maxZ - minZ) * parameter;
        // The result is checked again, since the chosen point may still fall outside the interval
        // when the triangle and interval barely overlap.
        return acceptsTrianglePoint(triangle, output[0], output[1], output[2]);
    }

    /**
     * Returns a copy so callers cannot change the shared array behind the lock.
     */
    public int[] componentIntervals() {
        return componentIntervals.clone();
    }

    /**
     * Checks the bit set only; intervals and physical flags are not consulted.
     */
    public boolean excludesComponent(int component) {
        if (component < 0) return false;
        long[] current = excludedComponentWords;
        int word = component >>> 6;
        return word < current.length && (current[word] & (1L << (component & 63))) != 0L;
    }

    /**
     * Binary search over the triples by their first entry; it returns the triple's start index, or
     * -1 when the id is absent.
     */
    private static int intervalOffset(int[] encoded, int component) {
        int low = 0;
        int high = (encoded.length / 3) - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int offset = middle * 3;
            int value = encoded[offset];
            if (value < component) low = middle + 1;
            else if (value > component) high = middle - 1;
            else return offset;
        }
        return -1;
    }

    /**
     * Signed offset of the point from the component centre along the component's axis; interval
     * ends are compared in the same units.
     */
    private static double projection(ObjMeshComponents.Component component,
            double x, double y, double z) {
        return (x - component.centerX()) * component.axisX()
                + (y - component.centerY()) * component.axisY()
                + (z - component.centerZ()) * component.axisZ();
    }

    /**
     * Row-major rotation about Y; rotationX and rotationZ below follow the same layout.
     */
    private static double[] rotationY(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new double[] { cos,0d,sin, 0d,1d,0d, -sin,0d,cos };
    }

    private static double[] rotationX(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new double[] { 1d,0d,0d, 0d,cos,-sin, 0d,sin,cos };
    }

    private static double[] rotationZ(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new double[] { cos,-sin,0d, sin,cos,0d, 0d,0d,1d };
    }

    /**
     * Row-major 3x3 product a * b; applied to a column vector, b acts first.
     */
    private static double[] multiply(double[] a, double[] b) {
        double[] out = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                out[row * 3 + column] = a[row * 3] * b[column]
                        + a[row * 3 + 1] * b[3 + column]
                        + a[row * 3 + 2] * b[6 + column];
            }
        }
        return out;
    }

    /**
     * Placed as AnimatedObjBlockEntityRenderer draws it, at scale 1 with no rotation: a mesh in unit
     * block space from the block's minimum corner, any other with its origin at the block centre.
     */
    public static ObjCollisionInstance animatedBlock(ObjCollisionMesh mesh, int blockX, int blockY, int blockZ) {
        // A null mesh picks BLOCK_CORNER but still gets null from transformed().
        return transformed(mesh, blockX, blockY, blockZ, 1.0d, 0.0d, 0.0d, 0.0d,
                mesh == null || mesh.unitBlockSpace ? CoordinateSpace.BLOCK_CORNER : CoordinateSpace.CENTERED_OBJ);
    }

    /**
     * Inverts the transform: subtracts the origin, applies the transpose of M and divides by
     * scale. The transpose is the inverse because every matrix built here is a product of
     * rotations. Example: identity M, scale 2 and origin (10,0,0) map world (14,2,0) to local
     * (2,1,0).
     */
    void worldPointToLocal(double wx, double wy, double wz, double[] out) {
        double dx = wx - originX;
        double dy = wy - originY;
        double dz = wz - originZ;
        double inverseScale = 1.0d / scale;
        out[0] = (m00 * dx + m10 * dy + m20 * dz) * inverseScale;
        out[1] = (m01 * dx + m11 * dy + m21 * dz) * inverseScale;
        out[2] = (m02 * dx + m12 * dy + m22 * dz) * inverseScale;
    }

    /**
     * Allocating form of the conversion above; it writes into a fresh array.
     */
    public Vec3 worldPointToLocal(Vec3 worldPoint) {
        double[] transformed = new double[3];
        worldPointToLocal(worldPoint.x, worldPoint.y, worldPoint.z, transformed);
        return new Vec3(transformed[0], transformed[1], transformed[2]);
    }

    public Vec3 localPointToWorld(Vec3 localPoint) {
        return localPointToWorld(localPoint.x, localPoint.y, localPoint.z);
    }

    /**
     * Forward transform: origin plus scale times M applied to the local point.
     */
    public Vec3 localPointToWorld(double lx, double ly, double lz) {
        double wx = originX + scale * (m00 * lx + m01 * ly + m02 * lz);
        double wy = originY + scale * (m10 * lx + m11 * ly + m12 * lz);
        double wz = originZ + scale * (m20 * lx + m21 * ly + m22 * lz);
        return new Vec3(wx, wy, wz);
    }

    /** Lowest world-space point per horizontal grid cell over the instance's bounds. */
    public Vec3[] lowestWorldSupportSamples(int requestedGrid) {
        // A null or empty mesh yields an empty array.
        if (mesh == null || mesh.isEmpty()) return new Vec3[0];
        // The grid is clamped to 2..8 cells per side; a request of 1 gives 4 cells and a request
        // of 20 gives 64.
        int grid = Math.max(2, Math.min(8, requestedGrid));
        int cells = grid * grid;
        double[] sampleX = new double[cells];
        double[] sampleY = new double[cells];
        double[] sampleZ = new double[cells];
        // Infinity marks a cell with no sample yet, so the first point landing there always wins.
        Arrays.fill(sampleY, Double.POSITIVE_INFINITY);

        float[] t = mesh.triangles;
        // Each triangle takes nine floats; the i + 8 bound skips a trailing partial triangle.
        for (int i = 0; i + 8 < t.length; i += 9) {
            // Non-physical triangles do not count as support.
            if (!mesh.isPhysicalTriangle(i / 9)) continue;
            double lx0 = t[i], ly0 = t[i + 1], lz0 = t[i + 2];
            double lx1 = t[i + 3], ly1 = t[i + 4], lz1 = t[i + 5];
            double lx2 = t[i + 6], ly2 = t[i + 7], lz2 = t[i + 8];
            retainLowestSupport(lx0, ly0, lz0, grid, sampleX, sampleY, sampleZ);
            retainLowestSupport(lx1, ly1, lz1, grid, sampleX, sampleY, sampleZ);
            retainLowestSupport(lx2, ly2, lz2, grid, sampleX, sampleY, sampleZ);
            // Edge midpoints and the centroid are sampled along with the vertices, so large
            // triangles still reach cells that none of their vertices fall in.
            retainLowestSupport((lx0 + lx1) * 0.5d, (ly0 + ly1) * 0.5d,
                    (lz0 + lz1) * 0.5d, grid, sampleX, sampleY, sampleZ);
            retainLowestSupport((lx1 + lx2) * 0.5d, (ly1 + ly2) * 0.5d,
                    (lz1 + lz2) * 0.5d, grid, sampleX, sampleY, sampleZ);
            retainLowestSupport((lx2 + lx0) * 0.5d, (ly2 + ly0) * 0.5d,
                    (lz2 + lz0) * 0.5d, grid, sampleX, sampleY, sampleZ);
            retainLowestSupport((lx0 + lx1 + lx2) / 3.0d, (ly0 + ly1 + ly2) / 3.0d,
                    (lz0 + lz1 + lz2) / 3.0d, grid, sampleX, sampleY, sampleZ);
        }

        // Empty cells are left out, so the result can be shorter than grid * grid; entries are
        // ordered by z row, then x.
        int valid = 0;
        for (double y : sampleY) if (Double.isFinite(y)) valid++;
        Vec3[] result = new Vec3[valid];
        int write = 0;
        for (int i = 0; i < cells; i++) {
            if (Double.isFinite(sampleY[i])) {
                result[write++] = new Vec3(sampleX[i], sampleY[i], sampleZ[i]);
            }
        }
        return result;
    }

    /**
     * Transforms one local point to world space and keeps it when it is lower than the current
     * sample of its XZ cell.
     */
    private void retainLowestSupport(double lx, double ly, double lz, int grid,
                                     double[] sampleX, double[] sampleY, double[] sampleZ) {
        double wx = originX + scale * (m00 * lx + m01 * ly + m02 * lz);
        double wy = originY + scale * (m10 * lx + m11 * ly + m12 * lz);
        double wz = originZ + scale * (m20 * lx + m21 * ly + m22 * lz);
        // Each span is floored at 1e-9, so a bounds box with zero width on an axis cannot cause a
        // division by zero.
        double spanX = Math.max(1.0e-9d, worldBounds.maxX - worldBounds.minX);
        double spanZ = Math.max(1.0e-9d, worldBounds.maxZ - worldBounds.minZ);
        // Example: minX 0, span 4, grid 4 and wx 2.9 give floor(2.9) = 2; a point exactly at maxX
        // gives 4, which is clamped to cell 3.
        int cellX = Math.max(0, Math.min(grid - 1,
                (int) Math.floor((wx - worldBounds.minX) * grid / spanX)));
        int cellZ = Math.max(0, Math.min(grid - 1,
                (int) Math.floor((wz - worldBounds.minZ) * grid / spanZ)));
        int id = cellZ * grid + cellX;
        if (wy < sampleY[id]) {
            sampleX[id] = wx;
            sampleY[id] = wy;
            sampleZ[id] = wz;
        }
    }

    /**
     * Direction-only inverse: the transpose of M divided by scale, with no origin subtraction.
     */
    void worldVectorToLocal(double vx, double vy, double vz, double[] out) {
        double inverseScale = 1.0d / scale;
        out[0] = (m00 * vx + m10 * vy + m20 * vz) * inverseScale;
        out[1] = (m01 * vx + m11 * vy + m21 * vz) * inverseScale;
        out[2] = (m02 * vx + m12 * vy + m22 * vz) * inverseScale;
    }

    /**
     * A null vector returns zero. The result is normalized unless it is near zero, so only the
     * direction survives.
     */
    public Vec3 worldVectorToLocal(Vec3 worldVector) {
        if (worldVector == null) return Vec3.ZERO;
        double[] result = new double[3];
        worldVectorToLocal(worldVector.x, worldVector.y, worldVector.z, result);
        Vec3 vec = new Vec3(result[0], result[1], result[2]);
        return (vec.lengthSqr() > 1.0e-20d) ? vec.normalize() : vec;
    }

    /**
     * Rotates only and renormalizes. Uniform scale cannot change a normal's direction, so it is
     * left out, and the matrix needs no inverse-transpose.
     */
    void localNormalToWorld(double lx, double ly, double lz, double[] out) {
        double wx = m00 * lx + m01 * ly + m02 * lz;
        double wy = m10 * lx + m11 * ly + m12 * lz;
        double wz = m20 * lx + m21 * ly + m22 * lz;
        double invLen = 1.0d / Math.sqrt(wx * wx + wy * wy + wz * wz);
        out[0] = wx * invLen;
        out[1] = wy * invLen;
        out[2] = wz * invLen;
    }
}
