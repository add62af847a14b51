/*
 * Reads three source files as plain text and enforces structural rules on them through substring
 * presence, absence, counts and positions. These rules cover the screen's vertex selection, its
 * back/escape path, button enabling, bone projection reuse, OBJModel part transforms and the
 * projection's raster budget. method() cuts one method's text by searching from its signature to
 * the next expected signature, so several checks depend on declaration order in the screen source.
 * The first unmet rule throws IllegalStateException with a prefixed message, and the OK line is
 * printed only when all of them hold.
 */
package com.draritix.objanim.client.gui.animator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Text contract for the Bone Animator's bounded, persistence-failsafe interaction paths. */
public final class BoneAnimatorSourceContractSelfTest {
    private BoneAnimatorSourceContractSelfTest() {}

    public static void main(String[] args) throws IOException {
        // With no argument the working directory is used, and either a project root or the source
        // root itself is accepted because src/main/java is appended only when that folder exists.
        Path supplied = args.length == 0 ? Path.of("").toAbsolutePath() : Path.of(args[0]).toAbsolutePath();
        Path root = Files.isDirectory(supplied.resolve("src/main/java"))
                ? supplied.resolve("src/main/java") : supplied;
        String screen = read(root.resolve("com/draritix/objanim/client/gui/BoneAnimatorScreen.java"));
        String model = read(root.resolve("com/draritix/objanim/common/OBJModel.java"));
        String projection = read(root.resolve("com/draritix/objanim/client/gui/animator/BoneAnimatorProjection.java"));

        require(!screen.contains("vertexKeyCache") && !screen.contains("getVerticesForPart("),
                "per-frame identity/copy vertex path returned");
        require(screen.contains("BoneAnimatorVertexSnapshot.capture(this.model)")
                        && screen.contains("private final Set<Integer> selectedVertices"),
                "stable indexed vertex snapshot is not the selection authority");
        // The selection operation must be chosen once from the Control key state and stored in a
        // field. Each vertex is then applied with that stored value, so releasing Control during a
        // drag does not change the operation.
        require(screen.contains("this.vertexSelectionOp = hasControlDown() ? SelectionOp.REMOVE")
                        && screen.contains("this.applyVertexSelection(vertex, this.vertexSelectionOp)"),
                "selection operation is not frozen on mouse-down");
        // The notice must stay in the return path, and neither save call may appear there. The
        // whole screen source must also be free of Ã, Â and U+FFFD, which typically appear when
        // UTF-8 text such as the Ä in the notice has been mis-decoded.
        String finish = method(screen, "private void finishAndReturn()", "private void rebuildBoneList()");
        require(finish.contains("this.minecraft.setScreen(this.parent)")
                        && finish.contains("Änderungen werden nur mit Apply/Save gespeichert")
                        && !finish.contains("saveAll()") && !finish.contains("savePositionToMainScreen()")
                        && !screen.contains("Ã") && !screen.contains("Â") && !screen.contains("\uFFFD"),
                "Back/ESC can still be trapped by synchronous persistence");
        require(!screen.contains("case \"SC\"") && !screen.contains("new float[7]"),
                "non-persisted structural scale control returned");
        require(screen.contains("boolean canPaint = this.weightPaintMode && paintBone != null")
                        && screen.contains("this.clearWeightPaintButton.active = canPaint")
                        && screen.contains("this.autoWeightButton.active = this.vertexSnapshot != null")
                        && screen.contains("this.skeleton.getBoneCount() > 0")
                        && screen.contains("this.deleteBoneButton.active = hasSelectedBone")
                        && screen.contains("this.setParentButton.active = hasSelectedBone")
                        && screen.contains("boolean canEdit = !this.boneSettingsMode")
                        && screen.contains("this.refreshKeyframeButtonState()")
                        && screen.contains("this.currentAnimation.hasKeyframeAt(this.selectedBone, this.currentFrame)"),
                "weight/auto-weight controls ignore their actual prerequisites");
        // Exactly two occurrences are required, so adding or removing a bone creation path that
        // uses this naming call breaks the check.
        require(count(screen, "this.skeleton.nextAvailableBoneName(\"Bone_\")") == 2
                        && screen.contains("boolean canAddBone = this.skeleton.canAddBone()")
                        && screen.contains("QuadrupedQuickRigApplier.canFitBoneLimit"),
                "bone naming/capacity guards are not shared by all editor creation paths");
        String init = method(screen, "protected void init()", "private void registerTooltips()");
        // Positions are offsets within the init slice. For example, a refresh at offset 50 before
        // construction of the remove button at offset 200 fails, while a missing refresh (index
        // -1) passes.
        int addKeyframeConstructed = init.indexOf("this.addKeyframeButton =");
        int removeKeyframeConstructed = init.indexOf("this.removeKeyframeButton =");
        int earlyStateRefresh = init.indexOf("this.updateButtonVisibility()");
        require(addKeyframeConstructed >= 0 && removeKeyframeConstructed > addKeyframeConstructed
                        && (earlyStateRefresh < 0 || earlyStateRefresh > removeKeyframeConstructed),
                "button state refresh can dereference keyframe controls before construction");
        // Each end marker is the method that follows in the screen source, so reordering those
        // methods makes method() fail with a missing boundary.
        String autoWeight = method(screen, "private void autoWeightAll()", "private void ensureVertexSnapshot()");
        String assign = method(screen, "private void assignSelectedVerticesToBone()",
                "private void createBoneFromSelectedVertices()");
        String applyValue = method(screen, "private void applyValue(", "private BoneKeyframe getOrCreateKeyframe(");
        String paintWeight = method(screen, "private void paintWeightAt(", "private float getBoneScale()");
        String playback = method(screen, "private void updatePlaybackFromSession()",
                "private Evaluation evaluateBonePreview()");
        require(autoWeight.contains("this.updateButtonVisibility()") && assign.contains("this.updateButtonVisibility()")
                        && applyValue.contains("this.refreshKeyframeButtonState()")
                        && playback.contains("this.refreshKeyframeButtonState()")
                        && paintWeight.contains("!bone.getAllVertexWeights().isEmpty()"),
                "weight mutation leaves Clear Weight in a stale disabled state");

        String preview = method(screen, "private void renderModelPreview(",
                "private void renderLiveInset(");
        // The preview must pose parts, pass null to the projection update the same way the
        // self-test does, and gate surface work on showing vertices or weight painting.
        require(preview.contains("applyPartPose")
                        && preview.contains("this.projection.update(this.model, null")
                        && preview.contains("boolean needSurface")
                        && preview.contains("this.showVertices || this.weightPaintMode"),
                "render/projection authority or tools-off surface gate diverged");
        require(screen.contains("Camera insetCamera")
                        && screen.contains("this.viewPitch, this.viewYaw"),
                "inset does not share the main view orientation");
        String renderBones = method(screen, "private void renderSkeleton(", "private void drawOctahedralBone(");
        String hitBones = method(screen, "private String findBoneAtScreen(", "private float pointToLineDistance(");
        require(renderBones.contains("projectBonePointInto") && hitBones.contains("projectBonePointInto")
                        && screen.contains("bone.transformVertexInto(projected"),
                "render/hit bone endpoints do not share deformed projection");
        // Checks that the bone render and hit paths reuse preallocated projection arrays instead
        // of creating new ones on each call.
        require(!screen.contains("private float[] projectPoint(")
                        && screen.contains("boneShapeProjection = new float[6][3]")
                        && !hitBones.contains("new float[3]") && !renderBones.contains("new float[3]"),
                "bone render/hit hot path allocates projection arrays");

        // Both part-transform overloads must translate by the negated centre, and neither may
        // translate by the negated pivot. The message ties the pivot form to cancelling a pure
        // offset.
        require(count(model, "pose.translate(-cx, -cy, -cz);") == 2
                        && !model.contains("pose.translate(-px, -py, -pz)"),
                "one OBJ part-transform overload still cancels pure offset");
        require(model.contains("captureTriangleGeometry(int maxTriangles, int maxSourceVertices)")
                        && model.contains("sourceVertices.size() >= maxSourceVertices"),
                "bounded source topology capture is missing");
        require(projection.contains("if (!needSurface) return;")
                        && projection.contains("MAX_RASTER_CELL_VISITS")
                        && projection.contains("visibilityComplete = complete")
                        && projection.contains("if (!complete)"),
                "projection lost its tools-off or fail-closed raster budget");
        System.out.println("BoneAnimatorSourceContractSelfTest OK");
    }

    /**
     * The end marker is searched only after the start marker. A missing start or end fails
     * immediately, and the returned slice includes the start signature but not the end one.
     */
    private static String method(String source, String startMarker, String endMarker) {
        int start = source.indexOf(startMarker);
        int end = start < 0 ? -1 : source.indexOf(endMarker, start + startMarker.length());
        require(start >= 0 && end > start, "missing source method boundary: " + startMarker);
        return source.substring(start, end);
    }

    private static String read(Path path) throws IOException {
        require(Files.isRegularFile(path), "missing source " + path);
        // Windows line endings are normalised so that the text being matched is the same whatever
        // line endings the checkout uses.
        return Files.readString(path).replace("\r\n", "\n");
    }

    private static int count(String value, String needle) {
        int count = 0;
        // Matches are counted without overlap because the search resumes after each match, so "aa"
        // occurs twice in "aaaa".
        for (int at = 0; (at = value.indexOf(needle, at)) >= 0; at += needle.length()) count++;
        return count;
    }

    private static void require(boolean value, String message) {
        // The message is prefixed so that a failure here can be told apart from the AssertionError
        // thrown by the projection self-test.
        if (!value) throw new IllegalStateException("Bone Animator source contract failed: " + message);
    }
}
