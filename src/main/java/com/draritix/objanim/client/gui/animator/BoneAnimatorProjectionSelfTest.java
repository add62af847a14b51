/*
 * Runs six independent checks from main, each building a tiny OBJModel or skeleton and checking
 * what the projection code produces from it. Most checks capture a BoneAnimatorVertexSnapshot from
 * the model, build a BoneAnimatorProjection over it, call update with a Camera, and then assert
 * screen position, depth, visibility flags or work counters. The camera, triangleModel, point,
 * close and sameSign helpers are shared by the checks. Any failed requirement throws
 * AssertionError, so the first failure stops main before the OK line is printed.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.animation.runtime.PoseBuffer;
import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.bone.VertexWeightKey;

/** Pure-Java proof for model↔screen orientation, part pivots and front/back visibility. */
public final class BoneAnimatorProjectionSelfTest {
    private BoneAnimatorProjectionSelfTest() {}

    /**
     * The checks share no state, so their order matters only in that the first failure hides every
     * later check.
     */
    public static void main(String[] args) {
        purePartOffsetMovesProjectedGeometry();
        toolsOffSkipsSurfaceWork();
        mainAndInsetKeepTheSameOrientation();
        triangleSurfaceOccludesBackVerticesForBothWindings();
        animatedBoneEndpointMatchesMeshSkinning();
        rasterBudgetFailsClosed();
        System.out.println("BoneAnimatorProjectionSelfTest OK");
    }

    /**
     * The unit triangle's first vertex sits at the origin, so after the part transform it lands at
     * (2, -3, .5). With camera origin (100, 100) and scale 10 the assertions expect 100 + 2·10 =
     * 120, 100 + (-3)·10 = 70 and depth .5·10 = 5.
     */
    private static void purePartOffsetMovesProjectedGeometry() {
        OBJModel model = triangleModel("leg", 0f);
        model.setPartPivot("leg", 0f, 0f, 0f);
        // Only the last three arguments are non-zero and the pivot is the origin, so the part
        // receives a pure offset. If the transform cancelled that offset, the vertex would stay at
        // (100, 100) with depth 0.
        model.setPartTransform("leg", 0f, 0f, 0f, 2f, -3f, .5f);
        BoneAnimatorVertexSnapshot snapshot = BoneAnimatorVertexSnapshot.capture(model);
        BoneAnimatorProjection projection = new BoneAnimatorProjection(snapshot);
        projection.update(model, null, null, camera(100,100,10f,false,200,200));
        require(close(projection.screenX(0), 120f), "pure part X offset cancelled");
        require(close(projection.screenY(0), 70f), "pure part Y offset cancelled");
        require(close(projection.depth(0), 5f), "pure part Z offset cancelled");
    }

    /**
     * The extra false argument to update must skip all per-vertex projection and depth
     * rasterising, shown by both counters staying 0. The camera must still stay valid, so rig
     * point (1, 0, 0) projects to 40 + 1·5 = 45.
     */
    private static void toolsOffSkipsSurfaceWork() {
        OBJModel model = triangleModel("body", 0f);
        BoneAnimatorProjection projection = new BoneAnimatorProjection(BoneAnimatorVertexSnapshot.capture(model));
        projection.update(model, null, null, camera(40,40,5f,false,80,80), false);
        require(projection.valid(), "tools-off update lost the rig camera");
        require(projection.lastProjectedOccurrences() == 0 && projection.lastRasterCellVisits() == 0,
                "tools-off update paid vertex/depth raster cost");
        float[] projected = new float[3];
        projection.projectRigPoint(projected, 1f, 0f, 0f);
        require(close(projected[0], 45f), "tools-off rig projection is unavailable");
    }

    /**
     * The two cameras differ in origin, scale and viewport but pass the same 17 and -31 after the
     * scale. Projecting the rig origin, +Y and +Z through each camera checks that both axes point
     * the same way on screen, whatever their lengths.
     */
    private static void mainAndInsetKeepTheSameOrientation() {
        OBJModel model = triangleModel("body", 0f);
        BoneAnimatorVertexSnapshot snapshot = BoneAnimatorVertexSnapshot.capture(model);
        BoneAnimatorProjection main = new BoneAnimatorProjection(snapshot);
        BoneAnimatorProjection inset = new BoneAnimatorProjection(snapshot);
        main.update(model, null, null, new BoneAnimatorProjection.Camera(100,100,0f,8f,17f,-31f,0f,0f,0f,true,0,0,200,200));
        inset.update(model, null, null, new BoneAnimatorProjection.Camera(40,40,0f,3f,17f,-31f,0f,0f,0f,true,0,0,80,80));
        float[] mainOrigin = new float[3]; float[] mainUp = new float[3]; float[] mainForward = new float[3];
        float[] insetOrigin = new float[3]; float[] insetUp = new float[3]; float[] insetForward = new float[3];
        main.projectRigPoint(mainOrigin, 0f, 0f, 0f);
        main.projectRigPoint(mainUp, 0f, 1f, 0f);
        main.projectRigPoint(mainForward, 0f, 0f, 1f);
        inset.projectRigPoint(insetOrigin, 0f, 0f, 0f);
        inset.projectRigPoint(insetUp, 0f, 1f, 0f);
        inset.projectRigPoint(insetForward, 0f, 0f, 1f);
        require(sameSign(mainUp[1] - mainOrigin[1], insetUp[1] - insetOrigin[1]), "inset flips the model up axis");
        require(sameSign(mainForward[0] - mainOrigin[0], insetForward[0] - insetOrigin[0]), "inset flips the model forward axis");
    }

    private static void triangleSurfaceOccludesBackVerticesForBothWindings() {
        assertOcclusion(false);
        assertOcclusion(true);
    }

    /**
     * The front triangle spans ±12 at z = 1 and fully covers the ±1 back triangle at z = 0.
     * Swapping a and c reverses the front triangle's winding, so occlusion must not depend on face
     * orientation.
     */
    private static void assertOcclusion(boolean reverseFront) {
        OBJModel model = new OBJModel();
        float[] a = point(-12f,-12f,1f), b = point(12f,-12f,1f), c = point(0f,12f,1f);
        model.addTriangle(reverseFront ? c : a, null, b, null, reverseFront ? a : c, null, null, "front");
        model.addTriangle(point(-1f,-1f,0f), null, point(1f,-1f,0f), null, point(0f,1f,0f), null, null, "back");
        BoneAnimatorVertexSnapshot snapshot = BoneAnimatorVertexSnapshot.capture(model);
        BoneAnimatorProjection projection = new BoneAnimatorProjection(snapshot);
        projection.update(model, null, null, camera(64,64,4f,false,128,128));
        // This is required first because an over-budget raster hides every vertex, which would
        // make the zero count below pass without any real occlusion.
        require(projection.visibilityComplete(), "small occlusion raster exceeded its budget");
        int backVisible = 0;
        // Visibility is reported per occurrence, so each occurrence is mapped back to its source
        // vertex to read the z value that marks the back triangle.
        for (int occurrence = 0; occurrence < snapshot.occurrenceCount(); occurrence++) {
            int source = snapshot.occurrenceSourceVertex(occurrence);
            if (snapshot.sourceZ(source) == 0f && projection.visible(occurrence)) backVisible++;
        }
        require(backVisible == 0, "back vertices selectable through a covering "
                + (reverseFront ? "reversed" : "forward") + " triangle");
    }

    /**
     * Compares the editor's Bone.transformVertexInto with the runtime PoseBuffer path for the
     * bone's end point (0, 1, 0) after a 90° rotation.
     */
    private static void animatedBoneEndpointMatchesMeshSkinning() {
        Skeleton skeleton = new Skeleton("animated-endpoint");
        Bone leg = skeleton.createBone("leg", 0f, 0f, 0f, 0f, 1f, 0f);
        leg.setVertexWeight(VertexWeightKey.of(0f,1f,0f), 1f);
        skeleton.computeBindPose();
        leg.setRotation(0f, 0f, 90f);
        skeleton.updatePose();
        float[] editor = new float[3];
        float[] runtime = new float[3];
        leg.transformVertexInto(editor, 0f, 1f, 0f, 1f);
        PoseBuffer.capture(skeleton).transformPositionInto(runtime, 0f, 1f, 0f);
        require(close(editor[0], runtime[0]) && close(editor[1], runtime[1]) && close(editor[2], runtime[2]),
                "bone overlay endpoint diverges from mesh skinning");
        // This guards against a trivial match where neither path applied the rotation and both
        // returned the bind position.
        require(!close(editor[0], 0f) || !close(editor[1], 1f), "animated endpoint remained at bind pose");
    }

    /**
     * Five identical triangles each span 4 units, so at scale 2000 each covers about 8000 pixels
     * across a 4000×4000 viewport. That stack must exceed the raster cap.
     */
    private static void rasterBudgetFailsClosed() {
        OBJModel model = new OBJModel();
        float[] a = point(-1f,-1f,1f), b = point(3f,-1f,1f), c = point(-1f,3f,1f);
        for (int triangle = 0; triangle < 5; triangle++) model.addTriangle(a, null, b, null, c, null, null, "layer" + triangle);
        BoneAnimatorVertexSnapshot snapshot = BoneAnimatorVertexSnapshot.capture(model);
        BoneAnimatorProjection projection = new BoneAnimatorProjection(snapshot);
        projection.update(model, null, null, camera(2000,2000,2000f,false,4000,4000));
        require(!projection.visibilityComplete(), "raster hard cap was not reported");
        // When the budget is exceeded every occurrence must be hidden. A partially finished raster
        // would otherwise expose whichever vertices the triangles drawn first happened to leave
        // uncovered.
        for (int occurrence = 0; occurrence < projection.occurrenceCount(); occurrence++) {
            require(!projection.visible(occurrence), "partial raster exposed order-dependent input");
        }
    }

    /**
     * Builds a right triangle with unit legs in the XY plane at depth z, all assigned to the given
     * part name.
     */
    private static OBJModel triangleModel(String part, float z) {
        OBJModel model = new OBJModel();
        model.addTriangle(point(0f,0f,z), null, point(1f,0f,z), null, point(0f,1f,z), null, null, part);
        return model;
    }

    /**
     * Only origin, scale, the imported flag and viewport size vary. The two arguments after scale,
     * which the orientation check sets to 17 and -31, stay zero here.
     */
    private static BoneAnimatorProjection.Camera camera(int x, int y, float scale, boolean imported,
                                                        int width, int height) {
        return new BoneAnimatorProjection.Camera(x,y,0f,scale,0f,0f,0f,0f,0f,imported,0,0,width,height);
    }

    /**
     * Values at or below 1e-4 in magnitude count as a mismatch, so an axis that collapses to a
     * point on screen also fails the orientation check.
     */
    private static boolean sameSign(float left, float right) {
        return Math.abs(left) > .0001f && Math.abs(right) > .0001f
                && Math.signum(left) == Math.signum(right);
    }

    /**
     * Uses a fixed absolute tolerance of 1e-4, which is above float rounding for screen values
     * such as 120.
     */
    private static boolean close(float left, float right) {
        return Math.abs(left - right) < .0001f;
    }

    private static float[] point(float x, float y, float z) { return new float[] {x,y,z}; }

    /**
     * The error is thrown explicitly, so the checks fail even when Java assertions are disabled.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
}
