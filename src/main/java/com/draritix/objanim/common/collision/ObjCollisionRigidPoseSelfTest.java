/*
 * Checks that the rigid poses built by ObjCollisionInstance (the transformed and felledTrunk
 * placements, plus the derived Euler and axis-angle rotations) map points exactly like a
 * hand-built reference made from the rotateX, rotateY, rotateZ and rodrigues helpers. main runs
 * six independent checks in a fixed sequence. Each check builds a fresh mesh, poses it, and
 * compares the results through close and require. The first mismatch throws IllegalStateException,
 * which stops main before the OK line and before any later check. Besides point mapping, the
 * checks cover the inverse mapping, the world bounds, the raycast hits, the component exclusion
 * masks and the world translations from ObjCollisionPoseRebase.
 */
package com.draritix.objanim.common.collision;

import net.minecraft.world.phys.Vec3;

/**
 * Self-test for the rigid pose mapping shared by collision and rendering.
 * The test mesh holds two non-collinear triangles.
 */
public final class ObjCollisionRigidPoseSelfTest {
    private static final double EPSILON = 1.0e-9;

    private ObjCollisionRigidPoseSelfTest() {
    }

    /** Executes the complete static contract and exits with its exception on failure. */
    public static void main(String[] args) {
        // The checks share no state, so their order only decides which failure is reported first.
        pivotIsInvariantAndOrderMatchesRenderer();
        arbitraryAxisMatchesRodriguesRendererPose();
        inverseAndBoundsUseTheSamePose();
        componentFiltersSurviveDerivedPose();
        felledSectionPoseMatchesRendererAndExactRay();
        splitComRebasePreservesParentAndChildWorldPose();
        System.out.println("ObjCollisionRigidPoseSelfTest: OK");
    }

    /**
     * Builds the reference world point by hand in the reverse order of construction: the rotation
     * added last (tumble) acts first on the point, then the slope, then the tree yaw about the
     * pivot, then the fall, then the scale and translation.
     */
    private static void felledSectionPoseMatchesRendererAndExactRay() {
        ObjCollisionMesh mesh = mesh();
        double cutY = 3.25;
        Vec3 pivot = new Vec3(0.35, 4.5, -0.2);
        Vec3 worldPivot = new Vec3(-7.25, 11.75, 2.125);
        double scale = 1.37;
        double treeYaw = 0.61;
        double fallYaw = -1.13;
        double tilt = 1.02;
        Vec3 slopeCenter = new Vec3(-0.1, 5.8, 0.3);
        Vec3 slopeAxis = new Vec3(0.31, 0.76, -0.49).normalize();
        double slopeAngle = 0.43;
        Vec3 pieceCenter = new Vec3(0.24, 6.1, -0.35);
        double tumbleX = -0.29;
        double tumbleY = 0.34;
        double tumbleZ = 0.17;
        // The trunk offset (-pivot.x, cutY - pivot.y, -pivot.z) turns a section-local point back
        // into its offset from the pivot. For example, section y 0.95 plus 3.25 - 4.5 gives -0.3,
        // which equals canonical 4.20 - 4.5. The rotation centers are likewise moved down by cutY
        // so they stay in section coordinates.
        ObjCollisionInstance posed = ObjCollisionInstance.felledTrunk(
                        mesh, worldPivot.x, worldPivot.y, worldPivot.z, scale, fallYaw, tilt,
                        true, -pivot.x, cutY - pivot.y, -pivot.z, treeYaw)
                .withLocalAxisAngleRotation(slopeCenter.x, slopeCenter.y - cutY,
                        slopeCenter.z, slopeAxis.x, slopeAxis.y,
                        slopeAxis.z, slopeAngle)
                .withLocalEulerRotation(pieceCenter.x, pieceCenter.y - cutY,
                        pieceCenter.z, tumbleX, tumbleY, tumbleZ);

        Vec3 canonical = new Vec3(0.82, 4.20, -0.61);
        // Section coordinates are canonical coordinates lowered by the cut height, so (0.82, 4.20,
        // -0.61) with cutY 3.25 becomes (0.82, 0.95, -0.61).
        Vec3 sectionLocal = new Vec3(canonical.x, canonical.y - cutY, canonical.z);
        Vec3 tumbled = pieceCenter.add(rotateX(rotateY(rotateZ(
                canonical.subtract(pieceCenter), tumbleZ), tumbleY), tumbleX));
        Vec3 sloped = slopeCenter.add(rodrigues(
                tumbled.subtract(slopeCenter), slopeAxis, slopeAngle));
        Vec3 treeVector = rotateY(sloped.subtract(pivot), treeYaw);
        // Un-yawing by fallYaw, tilting about X and yawing back is a tilt about a horizontal axis
        // turned by fallYaw, not about the world X axis.
        Vec3 fallen = rotateY(rotateX(rotateY(treeVector, -fallYaw), tilt),
                fallYaw);
        Vec3 expected = worldPivot.add(fallen.scale(scale));
        close(posed.localPointToWorld(sectionLocal), expected,
                "section cut shift + tree/fall yaw + slope/tumble must match renderer order");
        // The same expected point must map back to the section coordinates, which shows the
        // inverse uses every stage of the forward pose.
        close(posed.worldPointToLocal(expected), sectionLocal,
                "the complete felled render pose must invert to the same section coordinates");

        // These three local points are the first mesh triangle, so the ray below targets real
        // geometry and not just the bounds.
        Vec3 a = posed.localPointToWorld(new Vec3(-1.0, -0.5, -0.75));
        Vec3 b = posed.localPointToWorld(new Vec3(1.25, -0.5, -0.75));
        Vec3 c = posed.localPointToWorld(new Vec3(-1.0, 1.5, -0.75));
        Vec3 triangleCenter = a.add(b).add(c).scale(1.0 / 3.0);
        Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
        // The segment starts 2 units in front of the triangle center along the normal and ends 2
        // units behind it, so it crosses the triangle plane exactly at the center.
        ObjCollisionRaycaster.Hit hit = ObjCollisionRaycaster.raycast(
                posed, triangleCenter.add(normal.scale(2.0)),
                triangleCenter.subtract(normal.scale(2.0)), true);
        // The null check must come before hit.position(), or a miss would surface as a
        // NullPointerException instead of the test message.
        require(hit != null, "an exact bark ray must survive the complete felled pose");
        close(hit.position(), triangleCenter,
                "the exact bark ray must hit the rendered transformed triangle");
    }

    /**
     * A rotation about a different center, or a different cut with a matching offset, differs from
     * the source pose only by a translation. A world-pivot correction alone can therefore realign
     * both the retained parent and the detached child with the source.
     */
    private static void splitComRebasePreservesParentAndChildWorldPose() {
        ObjCollisionMesh mesh = mesh();
        double sourceCut = 1.25;
        Vec3 sourceCenter = new Vec3(0.10, 4.80, -0.15);
        Vec3 worldPivot = new Vec3(13.0, -2.5, 7.75);
        ObjCollisionInstance source = splitPose(
                mesh, sourceCut, sourceCenter, worldPivot);

        double childCut = 4.0;
        Vec3 childCenter = new Vec3(0.72, 6.40, -0.44);
        // The provisional child uses the uncorrected pivot only to measure how far its vertices
        // drift from the source. The corrected pose is then rebuilt with the same cut and center.
        ObjCollisionInstance childProvisional = splitPose(
                mesh, childCut, childCenter, worldPivot);
        Vec3 childCorrection = ObjCollisionPoseRebase.worldTranslation(
                source, sourceCut, childProvisional, childCut, childCenter);
        ObjCollisionInstance child = splitPose(
                mesh, childCut, childCenter,
                worldPivot.add(childCorrection));

        Vec3 parentCenter = new Vec3(-0.35, 2.70, 0.51);
        ObjCollisionInstance parentProvisional = splitPose(
                mesh, sourceCut, parentCenter, worldPivot);
        Vec3 parentCorrection = ObjCollisionPoseRebase.worldTranslation(
                source, sourceCut, parentProvisional, sourceCut, parentCenter);
        ObjCollisionInstance parent = splitPose(
                mesh, sourceCut, parentCenter,
                worldPivot.add(parentCorrection));

        Vec3[] probes = {new Vec3(-0.8, 2.0, -0.5), new Vec3(0.65, 4.4, 0.35),
                new Vec3(0.20, 6.8, -0.1)};
        // Each probe is expressed in the frame of the pose being tested: y minus sourceCut for the
        // source and the parent, y minus childCut for the child. All three must land on the same
        // world point.
        for (Vec3 canonical : probes) {
            Vec3 expected = source.localPointToWorld(
                    new Vec3(canonical.x, canonical.y - sourceCut, canonical.z));
            close(parent.localPointToWorld(
                            new Vec3(canonical.x, canonical.y - sourceCut, canonical.z)),
                    expected,
                    "retained parent COM rebase must not move any canonical vertex");
            close(child.localPointToWorld(
                            new Vec3(canonical.x, canonical.y - childCut, canonical.z)),
                    expected,
                    "detached child COM/section rebase must not move any canonical vertex");
        }
    }

    /**
     * The kerf, slope, scale 1.21, fall yaw -0.92, tilt 1.08 and tree yaw 0.57 are fixed, so the
     * only differences between split poses come from the cut height, the tumble center and the
     * world pivot.
     */
    private static ObjCollisionInstance splitPose(
            ObjCollisionMesh mesh, double cutY, Vec3 center, Vec3 worldPivot) {
        Vec3 kerf = new Vec3(0.28, 3.6, -0.31);
        Vec3 slopeCenter = new Vec3(-0.20, 4.15, 0.37);
        Vec3 slopeAxis = new Vec3(0.41, 0.67, -0.33).normalize();
        return ObjCollisionInstance.felledTrunk(
                        mesh, worldPivot.x, worldPivot.y, worldPivot.z,
                        1.21, -0.92, 1.08, true,
                        -kerf.x, cutY - kerf.y, -kerf.z, 0.57)
                .withLocalAxisAngleRotation(
                        slopeCenter.x, slopeCenter.y - cutY, slopeCenter.z,
                        slopeAxis.x, slopeAxis.y, slopeAxis.z, 0.39)
                .withLocalEulerRotation(
                        center.x, center.y - cutY, center.z,
                        -0.31, 0.26, 0.18);
    }

    /**
     * The pivot must stay fixed, a general point must follow the Rodrigues rotation about the
     * normalized axis before the base pose applies, and a NaN axis component must leave the base
     * mapping unchanged.
     */
    private static void arbitraryAxisMatchesRodriguesRendererPose() {
        ObjCollisionInstance base = ObjCollisionInstance.transformed(
                mesh(), -4.0, 3.5, 8.25, 1.15, 27.0, -11.0, 6.0,
                ObjCollisionInstance.CoordinateSpace.MODEL_ORIGIN);
        Vec3 pivot = new Vec3(-0.15, 0.75, 0.40);
        Vec3 axis = new Vec3(0.37, -0.21, 0.83).normalize();
        double angle = 1.17;
        ObjCollisionInstance posed = base.withLocalAxisAngleRotation(
                pivot.x, pivot.y, pivot.z, axis.x, axis.y, axis.z, angle);
        close(posed.localPointToWorld(pivot), base.localPointToWorld(pivot),
                "axis-angle pose must keep its exact local pivot invariant");
        Vec3 point = new Vec3(0.90, -0.20, -0.55);
        Vec3 localExpected = pivot.add(rodrigues(point.subtract(pivot), axis, angle));
        close(posed.localPointToWorld(point), base.localPointToWorld(localExpected),
                "collision axis-angle must match the renderer quaternion");

        ObjCollisionInstance invalidAxis = base.withLocalAxisAngleRotation(
                pivot.x, pivot.y, pivot.z, Double.NaN, 0.0, 0.0, angle);
        close(invalidAxis.localPointToWorld(point), base.localPointToWorld(point),
                "an invalid axis must fail to the unchanged finite pose");
    }

    /**
     * The reference applies Z first, then Y, then X to the offset from the pivot. This matches
     * pushing X, Y, Z rotations in that order, because the rotation pushed last acts first on the
     * point.
     */
    private static void pivotIsInvariantAndOrderMatchesRenderer() {
        ObjCollisionMesh mesh = mesh();
        ObjCollisionInstance base = ObjCollisionInstance.transformed(
                mesh, 5.25, -2.0, 11.5, 1.7, 31.0, -17.0, 9.0,
                ObjCollisionInstance.CoordinateSpace.MODEL_ORIGIN);
        Vec3 pivot = new Vec3(0.35, 0.60, -0.20);
        double x = 0.37;
        double y = -0.52;
        double z = 0.21;
        ObjCollisionInstance posed = base.withLocalEulerRotation(
                pivot.x, pivot.y, pivot.z, x, y, z);
        close(posed.localPointToWorld(pivot), base.localPointToWorld(pivot),
                "local COM/pivot must remain bit-stable in world space");

        Vec3 point = new Vec3(1.10, -0.40, 0.75);
        Vec3 localExpected = pivot.add(rotateX(rotateY(rotateZ(
                point.subtract(pivot), z), y), x));
        close(posed.localPointToWorld(point), base.localPointToWorld(localExpected),
                "collision order must equal PoseStack X then Y then Z");
    }

    /**
     * The corners are the eight corners of the box around the mesh vertices: x from -1 to 1.25, y
     * from -0.5 to 1.5, z from -0.75 to 1. So the bounds must hold the whole rotated box, and the
     * 1e-9 inflation absorbs rounding.
     */
    private static void inverseAndBoundsUseTheSamePose() {
        ObjCollisionInstance posed = ObjCollisionInstance.transformed(
                        mesh(), -3.0, 8.0, 2.5, 0.8, -23.0, 14.0, 41.0,
                        ObjCollisionInstance.CoordinateSpace.MODEL_ORIGIN)
                .withLocalEulerRotation(0.2, 0.3, 0.1, -0.4, 0.7, -0.2);
        Vec3[] corners = {
                new Vec3(-1.0, -0.5, -0.75), new Vec3(1.25, -0.5, -0.75),
                new Vec3(-1.0, 1.5, -0.75), new Vec3(1.25, 1.5, -0.75),
                new Vec3(-1.0, -0.5, 1.0), new Vec3(1.25, -0.5, 1.0),
                new Vec3(-1.0, 1.5, 1.0), new Vec3(1.25, 1.5, 1.0)
        };
        for (Vec3 local : corners) {
            Vec3 world = posed.localPointToWorld(local);
            close(posed.worldPointToLocal(world), local,
                    "posed world/local inverse must round-trip");
            require(posed.worldBounds.inflate(1.0e-9).contains(world),
                    "the exact rigid-pose AABB must contain every transformed corner");
        }
    }

    /**
     * The identity base pose isolates the mask. Component 0 is excluded on the base before
     * deriving, so the derived instance must carry the mask over rather than start empty.
     */
    private static void componentFiltersSurviveDerivedPose() {
        ObjCollisionInstance base = ObjCollisionInstance.transformed(
                mesh(), 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0,
                ObjCollisionInstance.CoordinateSpace.MODEL_ORIGIN);
        base.excludeComponents(new int[]{0});
        ObjCollisionInstance posed = base.withLocalEulerRotation(
                0.0, 0.0, 0.0, 0.1, 0.2, 0.3);
        require(posed.excludesComponent(0),
                "a derived pose must retain its exact component ownership mask");
    }

    /**
     * Six vertices form two triangles. The first lies in the plane z = -0.75, and the second rises
     * from z -0.75 to 1, which gives the mesh depth along every axis.
     */
    private static ObjCollisionMesh mesh() {
        return new ObjCollisionMesh(new float[]{
                -1.0F, -0.5F, -0.75F,
                1.25F, -0.5F, -0.75F,
                -1.0F, 1.5F, -0.75F,
                1.25F, -0.5F, -0.75F,
                1.25F, 1.5F, 1.0F,
                -1.0F, 1.5F, 1.0F
        }, true, true);
    }

    /**
     * Right-handed rotation about X; for example, (0, 1, 0) turned by pi/2 gives (0, 0, 1).
     */
    private static Vec3 rotateX(Vec3 value, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(value.x, c * value.y - s * value.z,
                s * value.y + c * value.z);
    }

    /**
     * Right-handed rotation about Y; for example, (1, 0, 0) turned by pi/2 gives (0, 0, -1).
     */
    private static Vec3 rotateY(Vec3 value, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(c * value.x + s * value.z, value.y,
                -s * value.x + c * value.z);
    }

    /**
     * Right-handed rotation about Z; for example, (1, 0, 0) turned by pi/2 gives (0, 1, 0).
     */
    private static Vec3 rotateZ(Vec3 value, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(c * value.x - s * value.y, s * value.x + c * value.y,
                value.z);
    }

    /**
     * Computes v cos a + (k x v) sin a + k (k . v)(1 - cos a). This is only a rotation when the
     * axis k has unit length, which is why every caller normalizes it first.
     */
    private static Vec3 rodrigues(Vec3 value, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return value.scale(c)
                .add(axis.cross(value).scale(s))
                .add(axis.scale(axis.dot(value) * (1.0 - c)));
    }

    private static void close(Vec3 actual, Vec3 expected, String message) {
        // A squared distance of 1e-18 means a tolerance of 1e-9 in world units, matching the
        // bounds inflation.
        require(actual.distanceToSqr(expected) <= 1.0e-18,
                message + " (expected=" + expected + ", actual=" + actual + ")");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // The exception is thrown unchecked, so it ends main with a nonzero exit and a stack
            // trace.
            throw new IllegalStateException("OBJ rigid-pose self-test failed: " + message);
        }
    }
}
