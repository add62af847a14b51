/*
 * Runs four checks on BoneAnimatorVertexSnapshot and OBJModel from main, throwing AssertionError
 * on the first failure and printing a success line otherwise. Each check builds a small OBJModel
 * by hand and compares the resulting counts and ids. Coordinate aliases must not merge topology,
 * and a point array passed to two triangles must keep one source id. Bounded geometry capture must
 * refuse too many source vertices, and an oversized triangle count must fail before any
 * extraction.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.client.gui.animator.quickrig.QuickRigMesh;
import com.draritix.objanim.common.OBJModel;

/** Dependency-free tests for source-topology capture/compression. */
public final class BoneAnimatorVertexSnapshotSelfTest {
  private BoneAnimatorVertexSnapshotSelfTest() { }

  public static void main(String[] args) {
    distinctSourceTopologySurvivesCoordinateAliases();
    sharedLoaderVertexKeepsOneSourceId();
    boundedCaptureStopsAtSourceLimit();
    oversizedModelFailsBeforeCapture();
    System.out.println("BoneAnimatorVertexSnapshotSelfTest OK");
  }

  private static void distinctSourceTopologySurvivesCoordinateAliases() {
    OBJModel model = new OBJModel();
    // a0 and b0 are separate arrays with equal coordinates, so they share a coordinate key but not
    // a source vertex.
    float[] a0 = point(0, 0, 0); float[] a1 = point(1, 0, 0);
    float[] a2 = point(0, 1, 0); float[] b0 = point(0, 0, 0);
    float[] b1 = point(-1, 0, 0); float[] b2 = point(0, -1, 0);
    model.addTriangle(a0, null, a1, null, a2, null, null, "body");
    model.addTriangle(b0, null, b1, null, b2, null, null, "leg");

    BoneAnimatorVertexSnapshot snapshot =
        BoneAnimatorVertexSnapshot.capture(model);
    // Six corners give six source vertices; the two origins collapse into one selection vertex,
    // which gives 5 selection vertices and 1 alias.
    require(snapshot.sourceVertexCount() == 6, "source identity was coordinate-deduplicated");
    require(snapshot.vertexCount() == 5
        && snapshot.aliasedSourceVertexCount() == 1,
        "persisted coordinate alias was not tracked separately");
    require(snapshot.triangleSourceVertex(0, 0)
        != snapshot.triangleSourceVertex(1, 0),
        "disconnected same-position corners share a topology id");
    QuickRigMesh topology = snapshot.quickRigMesh();
    // Every corner pair across the two triangles is compared, so any rig vertex shared between
    // them fails the check.
    for (int left = 0; left < 3; left++) {
      for (int right = 0; right < 3; right++) {
        require(topology.triangleVertex(0, left)
            != topology.triangleVertex(1, right),
            "QuickRig connectivity crossed a coordinate-only alias");
      }
    }
    // A second capture of the same model must produce the same key for selection vertex 0.
    BoneAnimatorVertexSnapshot again =
        BoneAnimatorVertexSnapshot.capture(model);
    require(snapshot.weightKey(0).equals(again.weightKey(0)),
        "selection ids are unstable");
  }

  private static void sharedLoaderVertexKeepsOneSourceId() {
    OBJModel model = new OBJModel();
    // The same array instance is passed to both triangles, so five source vertices are expected
    // rather than six.
    float[] shared = point(0, 0, 0);
    model.addTriangle(shared, null, point(1, 0, 0), null,
        point(0, 1, 0), null, null, "mesh");
    model.addTriangle(shared, null, point(0, -1, 0), null,
        point(-1, 0, 0), null, null, "mesh");
    BoneAnimatorVertexSnapshot snapshot =
        BoneAnimatorVertexSnapshot.capture(model);
    require(snapshot.sourceVertexCount() == 5,
        "shared OBJ index lost its source identity");
    require(snapshot.triangleSourceVertex(0, 0)
        == snapshot.triangleSourceVertex(1, 0),
        "shared OBJ index split into disconnected topology");
  }

  private static void oversizedModelFailsBeforeCapture() {
    boolean[] captured = { false };
    // The subclass reports 200001 triangles, one above the limit, and sets captured if its
    // extraction override runs.
    OBJModel model = new OBJModel() {
      @Override public int getTriangleCount() {
        return 200001;
      }

      @Override public OBJModel.TriangleGeometrySnapshot captureTriangleGeometry() {
        captured[0] = true;
        throw new AssertionError("oversized snapshot extraction must not run");
      }
    };
    try {
      BoneAnimatorVertexSnapshot.capture(model);
      throw new AssertionError("oversized model accepted");
    } catch (IllegalArgumentException expected) {
      // The message must name the triangle limit, and captured must still be false, which shows
      // capture failed on the count alone.
      require(expected.getMessage().contains("triangle limit"),
          "wrong preflight diagnosis");
      require(!captured[0], "oversized model allocated a geometry snapshot before rejection");
    }
  }

  private static void boundedCaptureStopsAtSourceLimit() {
    OBJModel model = new OBJModel();
    model.addTriangle(point(0, 0, 0), null, point(1, 0, 0), null,
        point(0, 1, 0), null, null, "first");
    model.addTriangle(point(2, 0, 0), null, point(3, 0, 0), null,
        point(2, 1, 0), null, null, "second");
    try {
      // Two triangles with six distinct points exceed the cap of four source vertices given as the
      // second argument.
      model.captureTriangleGeometry(2, 4);
      throw new AssertionError("bounded capture retained more source vertices than allowed");
    } catch (IllegalArgumentException expected) {
      require(expected.getMessage().contains("source vertex limit"),
          "bounded capture reported the wrong limit");
    }
  }

  private static float[] point(float x, float y, float z) {
    return new float[] { x, y, z };
  }

  private static void require(boolean value, String message) {
    if (!value) throw new AssertionError(message);
  }
}
