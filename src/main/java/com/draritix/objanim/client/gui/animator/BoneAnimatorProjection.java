/*
 * Projects a posed OBJ model into GUI panel coordinates so the Bone Animator can pick vertices
 * with the cursor and map cursor drags back into model space. update builds a camera matrix that
 * matches applyCamera and combines it with the model's global transform into a rig matrix and its
 * inverse. It then builds per-part matrices and transforms every vertex occurrence of the
 * snapshot, optionally skinned by bone weights, into screen x, y and depth. A coarse depth raster
 * over 4-pixel cells then marks the occurrences lying on the nearest surface, treating larger
 * depth as nearer. All matrices and arrays are preallocated and reused, so results hold only until
 * the next update.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.animation.runtime.PartPose;
import com.draritix.objanim.common.animation.runtime.PoseBuffer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Reusable model-to-panel projection for Bone Animator GUI interaction. */
public final class BoneAnimatorProjection {
    public enum SelectionOp { REPLACE, ADD, REMOVE }
    public record Camera(int centerX, int centerY, float z, float scale,
                         float pitchDegrees, float yawDegrees, float anchorX, float anchorY,
                         float anchorZ, boolean imported, int viewportX, int viewportY,
                         int viewportWidth, int viewportHeight) {
        /**
         * A non-finite or non-positive scale becomes 1, and viewport sizes below 1 become 1.
         */
        public Camera {
            if (!Float.isFinite(scale) || scale <= 0.0F) {
                scale = 1.0F;
            }
            viewportWidth = Math.max(1, viewportWidth);
            viewportHeight = Math.max(1, viewportHeight);
        }
    }

    private final Matrix4f cameraMatrix = new Matrix4f();
    private final Matrix4f globalMatrix = new Matrix4f();
    private final Matrix4f rigMatrix = new Matrix4f();
    private final Matrix4f inverseRigMatrix = new Matrix4f();
    /**
     * One matrix per snapshot part, selected for each occurrence through occurrencePartIndex.
     */
    private final Matrix4f[] partMatrices;
    private final Vector3f point = new Vector3f();
    private final Vector3f origin = new Vector3f();
    private final Vector3f deltaPoint = new Vector3f();
    private final float[] skinned = new float[3];
    /**
     * Scratch transform of nine floats: rotation in degrees at 0-2, translation at 3-5 and scale
     * at 6-8, as read by writeGlobal and writePart.
     */
    private final float[] animated = new float[9];
    /**
     * Per-cell nearest depth, grown only when a larger viewport needs more cells and otherwise
     * reused.
     */
    private float[] nearestDepth = new float[0];
    private Camera camera;
    private boolean valid;
    private boolean surfaceProjected;
    private boolean visibilityComplete;
    private int lastProjectedOccurrences;
    private int lastRasterCellVisits;
    private static final int DEPTH_CELL = 4;
    private static final float TRIANGLE_EPSILON = 0.00001F;
    private static final float DEPTH_TOLERANCE_PIXELS = 1.5F;
    // Safety bound so a malformed triangle cannot turn the raster pass into an unbounded loop.
    private static final int MAX_RASTER_CELL_VISITS = 4_000_000;
    private final BoneAnimatorVertexSnapshot snapshot;
    private final float[] screenX;
    private final float[] screenY;
    private final float[] depth;
    private final boolean[] surface;
    private final boolean[] visible;
    private final boolean[] vertexVisible;
    private final float[][] partBaseTransforms;
    private final float[][] partPivots;

    /**
     * Every per-occurrence, per-vertex and per-part array is sized once from the snapshot counts.
     */
    public BoneAnimatorProjection(BoneAnimatorVertexSnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("vertex snapshot is missing");
        }
        this.snapshot = snapshot;
        this.screenX = new float[snapshot.occurrenceCount()];
        this.screenY = new float[snapshot.occurrenceCount()];
        this.depth = new float[snapshot.occurrenceCount()];
        this.surface = new boolean[snapshot.occurrenceCount()];
        this.visible = new boolean[snapshot.occurrenceCount()];
        this.vertexVisible = new boolean[snapshot.vertexCount()];
        this.partMatrices = new Matrix4f[snapshot.partCount()];
        this.partBaseTransforms = new float[snapshot.partCount()][9];
        this.partPivots = new float[snapshot.partCount()][3];
        for (int i = 0; i < partMatrices.length; i++) {
            partMatrices[i] = new Matrix4f();
        }
    }

    /** GUI pose matching the transform built into {@code cameraMatrix}. */
    public static void applyCamera(PoseStack pose, Camera camera) {
        // The steps must match writeCamera one for one, or picked points will not line up with the
        // drawn mesh.
        pose.translate(camera.centerX(), camera.centerY(), camera.z());
        pose.scale(camera.scale(), camera.scale(), camera.scale());
        pose.mulPose(Axis.XP.rotationDegrees(camera.pitchDegrees()));
        pose.mulPose(Axis.YP.rotationDegrees(camera.yawDegrees()));
        // Y is mirrored twice, which leaves it unchanged.
        pose.scale(1.0F, -1.0F, 1.0F);
        pose.scale(1.0F, -1.0F, 1.0F);
        pose.translate(-camera.anchorX(), -camera.anchorY(), -camera.anchorZ());
        if (camera.imported()) {
            // Imported models are mirrored on X and Z.
            pose.scale(-1.0F, 1.0F, -1.0F);
        }
    }

    /**
     * Rebuilds every projected occurrence from the current transform stack.
     */
    public void update(OBJModel model, PartPose partPose, PoseBuffer bonePose, Camera camera) {
        update(model, partPose, bonePose, camera, true);
    }

    /** With {@code needSurface} false only the rig matrices are rebuilt; vertex projection and depth work are skipped. */
    public void update(OBJModel model, PartPose partPose, PoseBuffer bonePose,
                       Camera camera, boolean needSurface) {
        this.camera = camera;
        // All flags and counters are reset before the validity check, so a call with a null model
        // or camera leaves every query reporting nothing.
        this.valid = model != null && camera != null;
        this.surfaceProjected = false;
        this.visibilityComplete = false;
        this.lastProjectedOccurrences = 0;
        this.lastRasterCellVisits = 0;
        if (!this.valid) return;

        writeCamera(cameraMatrix.identity(), camera);
        writeGlobal(globalMatrix.identity(), model, partPose, animated);
        // A rig-local point passes through the model's global transform first and then the camera.
        rigMatrix.set(cameraMatrix).mul(globalMatrix);
        // The inverse is used by unprojectRigDelta to turn cursor deltas into rig space.
        inverseRigMatrix.set(rigMatrix).invert();
        // The screen arrays keep their previous values, but surfaceProjected stays false, so
        // visibility queries and picking report nothing.
        if (!needSurface) return;
        for (int i = 0; i < snapshot.partCount(); i++) {
            String partName = snapshot.part(i);
            // The model supplies each part's base transform and pivot, and writePart then layers
            // the animated values on top.
            model.writePartTransform(partName, partBaseTransforms[i]);
            model.writeResolvedPartPivot(partName, partPivots[i]);
            writePart(partMatrices[i].set(rigMatrix), partBaseTransforms[i], partPivots[i],
                    partName, partPose, animated);
        }
        for (int occurrence = 0; occurrence < snapshot.occurrenceCount(); occurrence++) {
            int sourceVertex = snapshot.occurrenceSourceVertex(occurrence);
            float x = snapshot.sourceX(sourceVertex);
            float y = snapshot.sourceY(sourceVertex);
            float z = snapshot.sourceZ(sourceVertex);
            // Skinning is applied in source space, before the part matrix.
            if (bonePose != null && bonePose.hasWeights()) {
                bonePose.transformPositionInto(skinned, x, y, z);
                x = skinned[0];
                y = skinned[1];
                z = skinned[2];
            }
            Matrix4f transform = partMatrices[snapshot.occurrencePartIndex(occurrence)];
            point.set(x, y, z);
            transform.transformPosition(point);
            screenX[occurrence] = point.x;
            screenY[occurrence] = point.y;
            depth[occurrence] = point.z;
        }
        this.surfaceProjected = true;
        this.lastProjectedOccurrences = snapshot.occurrenceCount();
        updateVisibility();
    }

    public boolean valid() { return valid; }
    public boolean visibilityComplete() { return valid && surfaceProjected && visibilityComplete; }
    public int lastProjectedOccurrences() { return lastProjectedOccurrences; }
    public int lastRasterCellVisits() { return lastRasterCellVisits; }
    public int occurrenceCount() { return snapshot.occurrenceCount(); }
    public int vertexForOccurrence(int occurrence) { return snapshot.occurrenceVertex(occurrence); }
    public float screenX(int occurrence) { return screenX[occurrence]; }
    public float screenY(int occurrence) { return screenY[occurrence]; }
    public float depth(int occurrence) { return depth[occurrence]; }
    public boolean visible(int occurrence) { return valid && surfaceProjected && visible[occurrence]; }
    public boolean vertexVisible(int vertex) { return valid && surfaceProjected && vertexVisible[vertex]; }

    /**
     * Returns the vertex, not the occurrence, of the nearest visible occurrence within the radius,
     * with the boundary included. Equal distances go to the greater depth: two hits at distance 3
     * with depths 10 and 12 return the one at 12. Returns -1 when nothing qualifies or the
     * visibility pass did not finish.
     */
    public int pickVertex(float x, float y, float radius) {
        if (!valid || !surfaceProjected || !visibilityComplete || radius <= 0.0F) {
            return -1;
        }
        float radiusSquared = radius * radius;
        float bestDistance = radiusSquared;
        float bestDepth = Float.NEGATIVE_INFINITY;
        int best = -1;
        for (int occurrence = 0; occurrence < snapshot.occurrenceCount(); occurrence++) {
            if (!visible[occurrence]) {
                continue;
            }
            float dx = x - screenX[occurrence];
            float dy = y - screenY[occurrence];
            float distance = dx * dx + dy * dy;
            if (distance < bestDistance
                    || (distance == bestDistance && depth[occurrence] > bestDepth)) {
                bestDistance = distance;
                bestDepth = depth[occurrence];
                best = snapshot.occurrenceVertex(occurrence);
            }
        }
        return best;
    }

    /** Projects a rig-local position into shared scene space using the cached stack. */
    public void projectRigPoint(float[] out, float x, float y, float z) {
        if (out == null || out.length < 3) {
            throw new IllegalArgumentException("output xyz is required");
        }
        point.set(x, y, z);
        rigMatrix.transformPosition(point);
        out[0] = point.x;
        out[1] = point.y;
        out[2] = point.z;
    }

    /** Converts a panel-space cursor delta back through the cached rig stack. */
    public void unprojectRigDelta(float[] out, float dx, float dy) {
        if (out == null || out.length < 3) {
            throw new IllegalArgumentException("output xyz is required");
        }
        // Both points go through the inverse and are then subtracted, so the translation cancels.
        // The delta has zero screen depth, so the movement stays in the screen plane.
        origin.set(0.0F, 0.0F, 0.0F);
        deltaPoint.set(dx, dy, 0.0F);
        inverseRigMatrix.transformPosition(origin);
        inverseRigMatrix.transformPosition(deltaPoint);
        out[0] = deltaPoint.x - origin.x;
        out[1] = deltaPoint.y - origin.y;
        out[2] = deltaPoint.z - origin.z;
    }

    private void updateVisibility() {
        Arrays.fill(surface, false);
        Arrays.fill(visible, false);
        Arrays.fill(vertexVisible, false);
        // Ceiling division: a 435 px viewport gives 109 columns.
        int columns = Math.max(1, (camera.viewportWidth() + DEPTH_CELL - 1) / DEPTH_CELL);
        int rows = Math.max(1, (camera.viewportHeight() + DEPTH_CELL - 1) / DEPTH_CELL);
        int cells = columns * rows;
        if (nearestDepth.length < cells) {
            nearestDepth = new float[cells];
        }
        // Only the cells of the current grid are reset, because the array may be larger than
        // needed.
        Arrays.fill(nearestDepth, 0, cells, Float.NEGATIVE_INFINITY);
        int visits = 0;
        boolean complete = true;

        // One raster pass gives the nearest surface depth for every cell.
        for (int triangle = 0; triangle < snapshot.triangleCount(); triangle++) {
            int a = snapshot.triangleOccurrence(triangle, 0);
            int b = snapshot.triangleOccurrence(triangle, 1);
            int c = snapshot.triangleOccurrence(triangle, 2);
            // Signed doubled area. Triangles that are degenerate or seen edge-on are skipped, and
            // their corners are not marked as surface unless another triangle uses them.
            float area = edge(screenX[a], screenY[a], screenX[b], screenY[b], screenX[c], screenY[c]);
            if (Math.abs(area) <= TRIANGLE_EPSILON) {
                continue;
            }
            surface[a] = surface[b] = surface[c] = true;
            // Each corner seeds its own cell, so triangles too small to cover any cell centre
            // still record a depth.
            updateVertexCell(a, columns, rows);
            updateVertexCell(b, columns, rows);
            updateVertexCell(c, columns, rows);
            // The bounding box is clamped into the grid, so triangles partly off screen only
            // sample cells inside it.
            int minX = cellX(Math.min(screenX[a], Math.min(screenX[b], screenX[c])), columns);
            int maxX = cellX(Math.max(screenX[a], Math.max(screenX[b], screenX[c])), columns);
            int minY = cellY(Math.min(screenY[a], Math.min(screenY[b], screenY[c])), rows);
            int maxY = cellY(Math.max(screenY[a], Math.max(screenY[b], screenY[c])), rows);
            if (minX > maxX || minY > maxY) {
                continue;
            }
            for (int y = minY; y <= maxY && complete; y++) {
                float sampleY = camera.viewportY() + y * DEPTH_CELL + DEPTH_CELL * 0.5F;
                for (int x = minX; x <= maxX; x++) {
                    // The count runs across all triangles. Once the limit is hit, both loops stop
                    // and the pass is marked incomplete.
                    if (visits++ >= MAX_RASTER_CELL_VISITS) {
                        complete = false;
                        break;
                    }
                    float sampleX = camera.viewportX() + x * DEPTH_CELL + DEPTH_CELL * 0.5F;
                    // Barycentric weights come from edge functions divided by the area. The area's
                    // sign cancels, so the triangle's winding does not matter, and wc follows from
                    // the weights summing to one.
                    float wa = edge(screenX[b], screenY[b], screenX[c], screenY[c], sampleX, sampleY) / area;
                    float wb = edge(screenX[c], screenY[c], screenX[a], screenY[a], sampleX, sampleY) / area;
                    float wc = 1.0F - wa - wb;
                    // Retain a useful outside margin for thin projected bars and points.
                    if (wa < -0.08F || wb < -0.08F || wc < -0.08F) {
                        continue;
                    }
                    // Interpolated depth at the cell centre. Each cell keeps the largest value,
                    // which is the nearest surface.
                    float z = wa * depth[a] + wb * depth[b] + wc * depth[c];
                    int cell = y * columns + x;
                    if (z > nearestDepth[cell]) {
                        nearestDepth[cell] = z;
                    }
                }
            }
            if (!complete) {
                break;
            }
        }
        this.visibilityComplete = complete;
        this.lastRasterCellVisits = visits;
        if (!complete) {
            // A partially raster-tested mesh remains entirely hidden.
            return;
        }

        // Visible when no surface is measurably in front. A small bias keeps edge and
        // coincident vertices visible despite rounding.
        float tolerance = Math.max(
                DEPTH_TOLERANCE_PIXELS,
                camera.scale()
                        * 0.0025F);
        for (int occurrence = 0; occurrence < snapshot.occurrenceCount(); occurrence++) {
            if (!surface[occurrence]) continue;
            int cell = cellFor(occurrence, columns, rows);
            // An occurrence is visible unless it lies more than the tolerance behind its cell's
            // nearest depth. Off-viewport occurrences (cell -1) stay hidden. A vertex counts as
            // visible if any of its occurrences is. For example, at scale 1000 the tolerance is
            // 2.5.
            if (cell >= 0 && !(depth[occurrence] + tolerance < nearestDepth[cell])) {
                visible[occurrence] = true;
                vertexVisible[snapshot.occurrenceVertex(occurrence)] = true;
            }
        }
    }

    private void updateVertexCell(int occurrence, int columns, int rows) {
        int cell = cellFor(occurrence, columns, rows);
        if (cell >= 0 && depth[occurrence] > nearestDepth[cell]) {
            nearestDepth[cell] = depth[occurrence];
        }
    }

    /**
     * Clamps into the grid, unlike cellFor, which rejects points outside the viewport.
     */
    private int cellX(float screen, int columns) {
        int result = (int) Math.floor((screen - camera.viewportX()) / DEPTH_CELL);
        return Math.max(0, Math.min(columns - 1, result));
    }

    private int cellY(float screen, int rows) {
        int result = (int) Math.floor((screen - camera.viewportY()) / DEPTH_CELL);
        return Math.max(0, Math.min(rows - 1, result));
    }

    /**
     * Two-dimensional cross product of a→b and a→p: the sign tells which side of the edge p lies
     * on, and for p as the third corner the magnitude is twice the triangle area.
     */
    private static float edge(float ax, float ay, float bx, float by, float px, float py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    private int cellFor(int occurrence, int columns, int rows) {
        int localX = (int) Math.floor(screenX[occurrence]) - camera.viewportX();
        int localY = (int) Math.floor(screenY[occurrence]) - camera.viewportY();
        if (localX < 0 || localY < 0 || localX >= camera.viewportWidth() || localY >= camera.viewportHeight()) {
            return -1;
        }
        int x = Math.min(columns - 1, localX / DEPTH_CELL);
        int y = Math.min(rows - 1, localY / DEPTH_CELL);
        return y * columns + x;
    }

    /**
     * JOML post-multiplies, so the first call applies last to a point, matching the order of the
     * PoseStack calls.
     */
    private static Matrix4f writeCamera(Matrix4f matrix, Camera camera) {
        matrix.translate(camera.centerX(), camera.centerY(), camera.z())
                .scale(camera.scale())
                .rotateX((float) Math.toRadians(camera.pitchDegrees()))
                .rotateY((float) Math.toRadians(camera.yawDegrees()))
                .scale(1.0F, -1.0F, 1.0F)
                .scale(1.0F, -1.0F, 1.0F)
                .translate(-camera.anchorX(), -camera.anchorY(), -camera.anchorZ());
        if (camera.imported()) {
            matrix.scale(-1.0F, 1.0F, -1.0F);
        }
        return matrix;
    }

    private static Matrix4f writeGlobal(Matrix4f matrix, OBJModel model, PartPose partPose, float[] animated) {
        // Without a part pose the animated values are set to identity, leaving only the model's
        // own offset, rotation and scale.
        boolean hasAnimated = partPose != null;
        if (hasAnimated) {
            partPose.writeGlobal(animated);
        } else {
            identity(animated);
        }
        // Translation is offset plus the animated value, rotations apply about X, then Y, then Z,
        // and scales multiply.
        return matrix.translate(model.getOffsetX() + animated[3],
                        model.getOffsetY() + animated[4], model.getOffsetZ() + animated[5])
                .rotateX((float) Math.toRadians(model.getRotationX() + animated[0]))
                .rotateY((float) Math.toRadians(model.getRotationY() + animated[1]))
                .rotateZ((float) Math.toRadians(model.getRotationZ() + animated[2]))
                .scale(model.getScaleX() * animated[6], model.getScaleY() * animated[7],
                        model.getScaleZ() * animated[8]);
    }

    private static Matrix4f writePart(Matrix4f matrix, float[] transform, float[] pivot,
                                      String part, PartPose partPose, float[] animated) {
        // When writePart returns false, the scratch buffer is reset so values from an earlier part
        // are not reused.
        boolean hasAnimated = partPose != null && partPose.writePart(part, animated);
        if (!hasAnimated) {
            identity(animated);
        }
        float pivotX = pivot[0];
        float pivotY = pivot[1];
        float pivotZ = pivot[2];
        float offsetX = transform[3] + animated[3];
        float offsetY = transform[4] + animated[4];
        float offsetZ = transform[5] + animated[5];
        // Rotation and scale happen about the pivot: move to the pivot plus offset, rotate and
        // scale, then move back by the pivot alone.
        return matrix.translate(pivotX + offsetX, pivotY + offsetY, pivotZ + offsetZ)
                .rotateX((float) Math.toRadians(transform[0] + animated[0]))
                .rotateY((float) Math.toRadians(transform[1] + animated[1]))
                .rotateZ((float) Math.toRadians(transform[2] + animated[2]))
                .scale(transform[6] * animated[6], transform[7] * animated[7],
                        transform[8] * animated[8])
                .translate(-pivotX, -pivotY, -pivotZ);
    }

    /**
     * Zero rotation and translation with unit scale.
     */
    private static void identity(float[] values) {
        Arrays.fill(values, 0.0F);
        values[6] = values[7] = values[8] = 1.0F;
    }
}
