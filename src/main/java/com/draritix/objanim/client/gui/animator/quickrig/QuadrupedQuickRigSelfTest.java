/*
 * Runs a standalone self-check of the quadruped quick-rig pipeline. main calls five scenario tests
 * in order, and each one stops at its first failed expectation by throwing AssertionError through
 * require. If a path is given as the first argument, main then parses and audits that OBJ file,
 * and it prints the success line only if nothing threw. Test meshes are assembled from
 * axis-aligned boxes by the nested MeshBuilder, which converts them into a validated QuickRigMesh.
 * toObj serializes such a mesh back to OBJ text so the parser path is exercised too.
 */
package com.draritix.objanim.client.gui.animator.quickrig;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class QuadrupedQuickRigSelfTest {
    private QuadrupedQuickRigSelfTest() {
    }

    public static void main(String[] args) {
        testCompleteDeterministicDraft();
        testImportedCoordinateConventionAndObjIndices();
        testRelabelAndDefensiveCopies();
        testFailClosedInput();
        testComponentBudget();
        // The external audit runs only after every synthetic scenario has passed, so its output is
        // never mixed with a built-in failure.
        if (args.length > 0) {
            inspectExternalObj(Path.of(args[0]));
        }
        System.out.println("QuadrupedQuickRigSelfTest OK");
    }

    /**
     * A require failure raises AssertionError, which is an Error rather than an Exception, so it
     * escapes the catch below unwrapped; only I/O and other exceptions get wrapped with the path.
     */
    private static void inspectExternalObj(Path path) {
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            ObjQuickRigMeshReader.ParseResult parsed = ObjQuickRigMeshReader.parse(reader,
                    ObjQuickRigMeshReader.CoordinateTransform.IMPORTED_FILE_LOADER);
            require(parsed.success(), "external OBJ parses: " + parsed.message());
            QuadrupedQuickRigDetector.Result detected =
                    QuadrupedQuickRigDetector.detect(parsed.mesh());
            // Confidences are scaled by 100 and rounded to whole percentages; roles reports 0 when
            // detection produced no draft.
            System.out.println("External quick-rig: status=" + detected.status()
                    + ", confidence=" + Math.round(detected.confidence() * 100.0F) + "%"
                    + ", orientation=" + Math.round(detected.orientationConfidence() * 100.0F) + "%"
                    + ", up=" + detected.upDirection()
                    + ", components=" + detected.componentCount()
                    + ", candidates=" + detected.candidates().size()
                    + ", roles=" + (detected.draft() == null ? 0 : detected.draft().legs().size()));
            for (QuadrupedQuickRigDetector.Diagnostic diagnostic : detected.diagnostics()) {
                System.out.println("  " + diagnostic.severity() + " " + diagnostic.code()
                        + ": " + diagnostic.message());
            }
            // Diagnostics are printed before this check so a rejected file still shows why it was
            // rejected.
            require(detected.safeToApply(), "external OBJ yields a safe four-leg preview");
        } catch (Exception exception) {
            throw new AssertionError("external OBJ audit failed: " + path, exception);
        }
    }

    private static void testCompleteDeterministicDraft() {
        QuickRigMesh mesh = sheepLikeMesh();
        // The forward hint is +X because the head box and the front legs lie at positive x in
        // sheepLikeMesh.
        QuadrupedQuickRigDetector.Options options = QuadrupedQuickRigDetector.Options.defaults()
                .withForwardHint(new QuadrupedQuickRigDetector.Vec3(1.0F, 0.0F, 0.0F));
        QuadrupedQuickRigDetector.Result first = QuadrupedQuickRigDetector.detect(mesh, options);
        QuadrupedQuickRigDetector.Result second = QuadrupedQuickRigDetector.detect(mesh, options);

        require(first.status() == QuadrupedQuickRigDetector.Status.READY_FOR_REVIEW,
                "four separated legs produce a reviewable draft: " + first.diagnostics());
        require(first.safeToApply(), "complete high-confidence geometry enables Confirm");
        require(first.upDirection() == QuadrupedQuickRigDetector.UpDirection.POSITIVE_Y,
                "positive Y is detected as up");
        require(first.draft() != null && first.draft().complete(), "draft has four roles");
        require(first.draft().assignedVertexCount() == mesh.vertexCount(),
                "every referenced synthetic vertex receives one exclusive assignment");
        // The body box and head box each contribute 8 corners, giving 16. The 4 leg boxes add 32
        // more, so all 48 vertices are accounted for.
        require(first.draft().body().vertexIndices().length == 16,
                "body and head stay on the body bone");
        // Only the leg boxes reach y = 0; the body bottom sits at 1.30 and the head bottom at
        // 1.85.
        require(first.candidates().size() == 4,
                "only four ground-touching limbs qualify");
        for (QuadrupedQuickRigDetector.LegRole role : QuadrupedQuickRigDetector.LegRole.values()) {
            QuadrupedQuickRigDetector.BoneDraft bone = first.draft().legs().get(role);
            require(bone != null, "role present: " + role);
            require(bone.parentName().equals("body"), "leg is parented to body");
            require(bone.head().y() > bone.tail().y(), "bone head is hip/top, tail is hoof/bottom");
            boolean front = role == QuadrupedQuickRigDetector.LegRole.FRONT_LEFT
                    || role == QuadrupedQuickRigDetector.LegRole.FRONT_RIGHT;
            // Relational > binds tighter than ==, so this compares the role's front flag with
            // whether the hip lies at positive x.
            require(front == bone.head().x() > 0.0F, "forward hint classifies front/rear");
        }
        // Exact float equality is intended here: two runs on the same mesh and options must agree
        // bit for bit.
        require(first.confidence() == second.confidence(), "confidence is deterministic");
        require(first.draft().legs().keySet().equals(second.draft().legs().keySet()),
                "role set is deterministic");
        for (QuadrupedQuickRigDetector.LegRole role : first.draft().legs().keySet()) {
            require(Arrays.equals(first.draft().legs().get(role).vertexIndices(),
                    second.draft().legs().get(role).vertexIndices()),
                    "vertex assignment is deterministic for " + role);
        }
    }

    private static void testImportedCoordinateConventionAndObjIndices() {
        // With negative indices every face corner is written relative to the end of the vertex
        // list, which tests the parser's relative-index resolution.
        String obj = toObj(sheepLikeMesh(), true);
        ObjQuickRigMeshReader.ParseResult parsed = ObjQuickRigMeshReader.parse(new StringReader(obj),
                ObjQuickRigMeshReader.CoordinateTransform.IMPORTED_FILE_LOADER);
        require(parsed.success(), "bounded OBJ parser accepts negative indices: " + parsed.message());
        QuadrupedQuickRigDetector.Result detected = QuadrupedQuickRigDetector.detect(parsed.mesh(),
                QuadrupedQuickRigDetector.Options.defaults()
                        .withForwardHint(new QuadrupedQuickRigDetector.Vec3(-1.0F, 0.0F, 0.0F)));
        // The hint points along -X here, unlike the +X used on the untransformed mesh in the first
        // test.
        require(detected.safeToApply(), "imported-file coordinate transform remains detectable");
        require(detected.upDirection() == QuadrupedQuickRigDetector.UpDirection.NEGATIVE_Y,
                "OBJLoader imported-file Y flip is represented exactly");
        // Under negative-Y up the hips have smaller y than the hooves, so this mirrors the
        // head-above-tail check of the first test.
        require(detected.draft().legs().values().stream()
                        .allMatch(bone -> bone.head().y() < bone.tail().y()),
                "negative-Y up still puts bone heads at the hips");

        // The face has a non-numeric token and also refers to vertex 2 of a one-vertex file; the
        // expected status is MALFORMED rather than a partial mesh.
        ObjQuickRigMeshReader.ParseResult malformed = ObjQuickRigMeshReader.parse(
                new StringReader("v 0 0 0\nf 1 2 nope\n"),
                ObjQuickRigMeshReader.CoordinateTransform.IDENTITY);
        require(malformed.status() == ObjQuickRigMeshReader.Status.MALFORMED,
                "malformed face fails closed");
        // This is a comment line of 16,386 characters. The test expects the length bound to reject
        // it with TOO_COMPLEX even though it would otherwise be ignored as a comment.
        String oversized = "#" + "x".repeat(16385);
        ObjQuickRigMeshReader.ParseResult tooLong = ObjQuickRigMeshReader.parse(
                new StringReader(oversized), ObjQuickRigMeshReader.CoordinateTransform.IDENTITY);
        require(tooLong.status() == ObjQuickRigMeshReader.Status.TOO_COMPLEX,
                "oversized source line is bounded");
    }

    private static void testRelabelAndDefensiveCopies() {
        QuadrupedQuickRigDetector.Result result = QuadrupedQuickRigDetector.detect(sheepLikeMesh(),
                QuadrupedQuickRigDetector.Options.defaults()
                        .withForwardHint(new QuadrupedQuickRigDetector.Vec3(1.0F, 0.0F, 0.0F)));
        QuadrupedQuickRigDetector.RigDraft draft = result.draft();
        // The first front-left vertex index serves as a fingerprint to follow the leg's data
        // through each relabel.
        int originalFrontLeft = draft.legs().get(QuadrupedQuickRigDetector.LegRole.FRONT_LEFT)
                .vertexIndices()[0];
        QuadrupedQuickRigDetector.RigDraft frontBack = draft.swapFrontBack();
        require(frontBack.legs().get(QuadrupedQuickRigDetector.LegRole.REAR_LEFT).vertexIndices()[0]
                        == originalFrontLeft,
                "Swap Front/Back is a lossless role relabel");
        require(frontBack.legs().get(QuadrupedQuickRigDetector.LegRole.REAR_LEFT).name()
                        .equals("rear_left_leg"),
                "relabel also updates the generated bone name");
        // This swap is applied to the original draft, so the check only holds if swapFrontBack
        // returned a new draft and left draft unchanged.
        QuadrupedQuickRigDetector.RigDraft leftRight = draft.swapLeftRight();
        require(leftRight.legs().get(QuadrupedQuickRigDetector.LegRole.FRONT_RIGHT)
                        .vertexIndices()[0] == originalFrontLeft,
                "Swap Left/Right is a lossless role relabel");
        // Overwriting the returned array must not reach the draft, so vertexIndices has to hand
        // out a fresh copy on each call.
        int[] leaked = draft.legs().get(QuadrupedQuickRigDetector.LegRole.FRONT_LEFT)
                .vertexIndices();
        leaked[0] = -1;
        require(draft.legs().get(QuadrupedQuickRigDetector.LegRole.FRONT_LEFT)
                        .vertexIndices()[0] >= 0,
                "draft vertex arrays are defensive copies");
        // If clear succeeds, the AssertionError thrown next is not an
        // UnsupportedOperationException, so it escapes this catch and fails the run.
        try {
            draft.legs().clear();
            throw new AssertionError("leg map must be immutable");
        } catch (UnsupportedOperationException expected) {
            // expected: the leg map rejects modification
        }
    }

    private static void testFailClosedInput() {
        MeshBuilder oneBox = new MeshBuilder();
        // A single 0.6 by 2.0 by 0.6 box has one ground-touching part and no body, so it must
        // never be offered for auto-apply.
        oneBox.box(-0.30F, 0.0F, -0.30F, 0.30F, 2.0F, 0.30F);
        QuadrupedQuickRigDetector.Result notQuadruped = QuadrupedQuickRigDetector.detect(oneBox.build());
        require(!notQuadruped.safeToApply(), "one limb can never auto-apply as a quadruped");

        try {
            // MAX_VERTICES * 3 + 3 floats make MAX_VERTICES + 1 vertices, one past the cap.
            // QuickRigMesh.of checks the count before any content, so the all-zero coordinates
            // never matter.
            QuickRigMesh.of(new float[QuickRigMesh.MAX_VERTICES * 3 + 3], new int[]{0, 1, 2});
            throw new AssertionError("vertex cap must reject input");
        } catch (IllegalArgumentException expected) {
            require(expected.getMessage().contains("vertex limit"), "vertex cap diagnosis");
        }
        try {
            // The second vertex has a NaN x while everything else is valid, so only the finiteness
            // check can reject it.
            QuickRigMesh.of(new float[]{0F, 0F, 0F, Float.NaN, 0F, 0F, 0F, 1F, 0F}, new int[]{0, 1, 2});
            throw new AssertionError("non-finite input must be rejected");
        } catch (IllegalArgumentException expected) {
            require(expected.getMessage().contains("non-finite"), "finite-coordinate contract");
        }
    }

    private static void testComponentBudget() {
        // 4097 triangles that share no vertices, each forming its own connected component, are
        // expected to exceed the detector's component budget.
        int count = 4097;
        // Each component takes nine floats (3 vertices × 3 coordinates). Unset entries stay 0, so
        // only the x values and the apex y of 1 are written.
        float[] vertices = new float[count * 9];
        int[] triangles = new int[count * 3];
        for (int component = 0; component < count; component++) {
            int vertex = component * 3;
            int p = vertex * 3;
            // Components are spaced 2 apart and each triangle is 1 wide. For component 2, x = 4,
            // its vertex indices are 6, 7 and 8, and p = 18.
            float x = component * 2.0F;
            vertices[p] = x;
            vertices[p + 3] = x + 0.5F;
            vertices[p + 4] = 1.0F;
            vertices[p + 6] = x + 1.0F;
            triangles[component * 3] = vertex;
            triangles[component * 3 + 1] = vertex + 1;
            triangles[component * 3 + 2] = vertex + 2;
        }
        QuadrupedQuickRigDetector.Result result = QuadrupedQuickRigDetector.detect(
                QuickRigMesh.of(vertices, triangles));
        require(result.status() == QuadrupedQuickRigDetector.Status.TOO_COMPLEX,
                "component bomb fails before classification");
    }

    private static QuickRigMesh sheepLikeMesh() {
        MeshBuilder mesh = new MeshBuilder();
        // The body spans x -2..2 and y 1.30..2.55, and the head sits past it at x 2..3. The four
        // 0.37-wide legs run from y 0 to 1.35, overlapping the body bottom by 0.05. Front and rear
        // legs are separated by x, and left and right by z ±0.48..0.82.
        mesh.box(-2.00F, 1.30F, -0.90F, 2.00F, 2.55F, 0.90F);
        mesh.box(2.00F, 1.85F, -0.58F, 3.00F, 3.35F, 0.58F);
        mesh.box(1.15F, 0.00F, -0.82F, 1.52F, 1.35F, -0.48F);
        mesh.box(1.15F, 0.00F, 0.48F, 1.52F, 1.35F, 0.82F);
        mesh.box(-1.52F, 0.00F, -0.82F, -1.15F, 1.35F, -0.48F);
        mesh.box(-1.52F, 0.00F, 0.48F, -1.15F, 1.35F, 0.82F);
        return mesh.build();
    }

    private static String toObj(QuickRigMesh mesh, boolean negativeIndices) {
        StringBuilder obj = new StringBuilder();
        for (int vertex = 0; vertex < mesh.vertexCount(); vertex++) {
            obj.append("v ").append(mesh.x(vertex)).append(' ').append(mesh.y(vertex))
                    .append(' ').append(mesh.z(vertex)).append('\n');
        }
        for (int triangle = 0; triangle < mesh.triangleCount(); triangle++) {
            obj.append("f");
            for (int corner = 0; corner < 3; corner++) {
                int index = mesh.triangleVertex(triangle, corner);
                // OBJ indices are 1-based. With the 48-vertex sheep, vertex 0 becomes 1 in
                // positive form or -48 in negative form, and vertex 47 becomes 48 or -1.
                int sourceIndex = negativeIndices ? index - mesh.vertexCount() : index + 1;
                obj.append(' ').append(sourceIndex);
            }
            obj.append('\n');
        }
        return obj.toString();
    }

    private static void require(boolean condition, String message) {
        // AssertionError is thrown whether or not the JVM runs with -ea, so these checks cannot be
        // switched off.
        if (!condition) throw new AssertionError(message);
    }

    private static final class MeshBuilder {
        private final List<Float> positions = new ArrayList<>();
        private final List<Integer> triangles = new ArrayList<>();

        private void box(float minX, float minY, float minZ,
                         float maxX, float maxY, float maxZ) {
            // base is the number of vertices already added, so this box's face indices land on its
            // own corners; the second box gets base 8.
            int base = positions.size() / 3;
            // Corners 0 to 3 lie at minZ, going around the min and max of x and y, and corners 4
            // to 7 repeat that order at maxZ.
            float[][] vertices = {
                {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ},
                {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}
            };
            for (float[] vertex : vertices) {
                positions.add(vertex[0]);
                positions.add(vertex[1]);
                positions.add(vertex[2]);
            }
            // The six box faces each use two triangles, giving 12 triangles per box, and all
            // indices stay within 0 to 7.
            int[][] faces = {
                {0,2,1},{0,3,2},{4,5,6},{4,6,7},{0,1,5},{0,5,4},
                {3,7,6},{3,6,2},{0,4,7},{0,7,3},{1,2,6},{1,6,5}
            };
            for (int[] face : faces) {
                triangles.add(base + face[0]);
                triangles.add(base + face[1]);
                triangles.add(base + face[2]);
            }
        }

        /**
         * Unboxes the accumulated lists into primitive arrays, which QuickRigMesh.of then
         * validates and copies.
         */
        private QuickRigMesh build() {
            float[] xyz = new float[positions.size()];
            for (int index = 0; index < xyz.length; index++) xyz[index] = positions.get(index);
            int[] indices = new int[triangles.size()];
            for (int index = 0; index < indices.length; index++) indices[index] = triangles.get(index);
            return QuickRigMesh.of(xyz, indices);
        }
    }
}
