/*
 * Exercises SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto, which fills the missing vertices
 * of a four-vertex boundary quad in place, and throws an AssertionError at the first broken
 * expectation. Each test builds a Fixture whose vertex arrays sit at the corner cells given by
 * cellOrigins, with only the vertices flagged in presentMask filled in. It then calls repair and
 * inspects those same arrays. Most checks compare raw float bits rather than values, so any change
 * in arithmetic order inside the synthesis is caught. The last test reads project sources as text,
 * so it needs the working directory to be the project root.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Direction;

/**
 * Runs as a plain main program; the private constructor prevents instantiation.
 */
public final class SurfaceNetBoundaryQuadSynthesisSelfTest {
    /**
     * Despite the name, these are present-vertex masks where bit i means vertex i is real, and
     * index k holds the mask with k+1 vertices missing. 11 sets bits 0, 1 and 3 (vertex 2
     * missing), 10 sets bits 1 and 3 (vertices 0 and 2 missing), and 1 keeps only vertex 0.
     */
    private static final int[] MISSING_MASKS = {11, 10, 1};

    private SurfaceNetBoundaryQuadSynthesisSelfTest() {
    }

    /**
     * Tests share no state and each builds fresh fixtures, so the order only decides which failure
     * is reported first. Reaching the print means every check passed.
     */
    public static void main(String[] args) throws Exception {
        testMissingVertexMatrixAtSectionBoundaries();
        testSingleRealAdmission();
        testCanonicalRawBits();
        testStrictNormalThreshold();
        testRepresentationWidths();
        testSectionTranslationParity();
        testBothFaceSignsAndWinding();
        testBitExactRepeatability();
        testConsumersShareOnlyCanonicalImplementation();
        System.out.println("SurfaceNetBoundaryQuadSynthesisSelfTest: OK");
    }

    /**
     * Places the quad on both section faces (all coordinates 16, then all 0) for each axis. The
     * one-real-vertex admission flag is passed only when three vertices are missing, so one- and
     * two-missing quads must repair without it.
     */
    private static void testMissingVertexMatrixAtSectionBoundaries() {
        for (Direction.Axis axis : Direction.Axis.values()) {
            for (int missing = 1; missing <= 3; missing++) {
                Fixture positive = fixture(axis, 16.0f, 16.0f, 16.0f, MISSING_MASKS[missing - 1]);
                requireRepair(positive, missing == 3, axis + " positive boundary missing=" + missing);
                Fixture negative = fixture(axis, 0.0f, 0.0f, 0.0f, MISSING_MASKS[missing - 1]);
                requireRepair(negative, missing == 3, axis + " negative boundary missing=" + missing);
            }
        }
    }

    private static void testSingleRealAdmission() {
        // Mask 1 leaves three vertices missing, so repair must refuse unless the admission flag is
        // set; a zero mask must fail even when it is allowed.
        Fixture denied = fixture(Direction.Axis.X, 4.0f, 5.0f, 6.0f, 1);
        require(!repair(denied, false),
                "three-missing quad must remain fail-closed without local sculpt admission");

        Fixture admitted = fixture(Direction.Axis.X, 4.0f, 5.0f, 6.0f, 1);
        require(repair(admitted, true),
                "locally admitted one-real-vertex repair must not leave a hole");
        require(areaSquared(admitted.vertices) > 1.0e-8f,
                "one-real-vertex repair must be non-degenerate");

        Fixture empty = fixture(Direction.Axis.X, 4.0f, 5.0f, 6.0f, 0);
        require(!repair(empty, true), "zero-real-vertex quad has no authoritative seed");
    }

    private static void testCanonicalRawBits() {
        // Pins the exact output bits of one fixture per missing count, each on a different axis,
        // with cells outside 0..16 such as -2 and -1.
        Fixture oneMissing = fixture(Direction.Axis.X, 3.0f, -2.0f, 16.0f, MISSING_MASKS[0]);
        Fixture twoMissing = fixture(Direction.Axis.Y, -1.0f, 16.0f, 5.0f, MISSING_MASKS[1]);
        Fixture threeMissing = fixture(Direction.Axis.Z, 16.0f, 4.0f, 0.0f, MISSING_MASKS[2]);
        require(repair(oneMissing, false)
                        && repair(twoMissing, false)
                        && repair(threeMissing, true),
                "canonical raw-bit fixtures did not repair");

        // Hashes cover only components 0..5 of each vertex, in vertex order.
        long[] actual = {
                rawBitHash(oneMissing.vertices),
                rawBitHash(twoMissing.vertices),
                rawBitHash(threeMissing.vertices)
        };
        long[] expected = {
                961390772242868390L,
                6158715098910827085L,
                3534660924883759736L
        };
        // On mismatch the message reports all three actual hashes as hexadecimal long literals.
        if (actual[0] != expected[0] || actual[1] != expected[1] || actual[2] != expected[2]) {
            throw new AssertionError("canonical raw bits changed: actual={0x"
                    + Long.toHexString(actual[0]) + "L,0x"
                    + Long.toHexString(actual[1]) + "L,0x"
                    + Long.toHexString(actual[2]) + "L}");
        }
    }

    private static void testStrictNormalThreshold() {
        // Mask 10 leaves vertices 0 and 2 to be synthesized; vertex 0 is the one inspected below.
        int mask = 10;
        Fixture exact = fixture(Direction.Axis.Y, 2.0f, 3.0f, 4.0f, mask);
        // The present normals have length exactly 0.01 along X, while the face normal given to
        // repair points along Y, so the result shows which source the synthesized normal came
        // from.
        setPresentNormals(exact, 0.01f, 0.0f, 0.0f);
        require(repair(exact, false, 0.0f, 1.0f, 0.0f),
                "exact-threshold fixture did not repair");
        // At length 0.01 the present normal is kept and rescaled, so (0.01, 0, 0) becomes
        // components 3 and 4 equal to 1 and 0.
        require(Float.floatToRawIntBits(exact.vertices[0][3]) == Float.floatToRawIntBits(1.0f)
                        && Float.floatToRawIntBits(exact.vertices[0][4]) == Float.floatToRawIntBits(0.0f),
                "normalLen == 0.01 must normalize; renderer contract is strict < 0.01");

        Fixture below = fixture(Direction.Axis.Y, 2.0f, 3.0f, 4.0f, mask);
        setPresentNormals(below, 0.009f, 0.0f, 0.0f);
        require(repair(below, false, 0.0f, 1.0f, 0.0f),
                "below-threshold fixture did not repair");
        // At 0.009 the present normals are rejected and vertex 0 takes the passed face normal (0,
        // 1, 0), so component 3 is 0 and component 4 is 1.
        require(Float.floatToRawIntBits(below.vertices[0][3]) == Float.floatToRawIntBits(0.0f)
                        && Float.floatToRawIntBits(below.vertices[0][4]) == Float.floatToRawIntBits(1.0f),
                "normalLen < 0.01 must use the oriented face normal");
    }

    private static void testRepresentationWidths() {
        // Mask 1 keeps only vertex 0, so both widths need the admission flag.
        int mask = 1;
        Fixture six = fixture(Direction.Axis.Z, 16.0f, -1.0f, 0.0f, mask, 6);
        Fixture thirteen = fixture(Direction.Axis.Z, 16.0f, -1.0f, 0.0f, mask, 13);
        // The tail values 100.0, 100.25, … 101.5 are written into all four vertices, missing ones
        // included, and saved as raw bits for the later comparison.
        int[] tailBits = new int[7];
        for (int i = 0; i < tailBits.length; i++) {
            tailBits[i] = Float.floatToRawIntBits(100.0f + i * 0.25f);
            for (float[] vertex : thirteen.vertices) {
                vertex[6 + i] = Float.intBitsToFloat(tailBits[i]);
            }
        }
        require(repair(six, true) && repair(thirteen, true),
                "six/thirteen-component parity fixtures did not repair");
        // The first six components must match bitwise across widths, showing that the extra
        // components do not feed the synthesis, and every tail component must be left untouched.
        for (int vertex = 0; vertex < 4; vertex++) {
            for (int component = 0; component < 6; component++) {
                require(Float.floatToRawIntBits(six.vertices[vertex][component])
                                == Float.floatToRawIntBits(thirteen.vertices[vertex][component]),
                        "float[6]/float[13] parity drift at " + vertex + "/" + component);
            }
            for (int tail = 0; tail < tailBits.length; tail++) {
                require(Float.floatToRawIntBits(thirteen.vertices[vertex][6 + tail]) == tailBits[tail],
                        "synthesis modified renderer-only tail component " + tail);
            }
        }
    }

    /**
     * Repairs the same quad on the far and near side of a section seam and requires results that
     * differ only by an exact 16-unit shift on the seam axis.
     */
    private static void testSectionTranslationParity() {
        for (Direction.Axis axis : Direction.Axis.values()) {
            int coordinate = axisIndex(axis);
            float[] leftCell = {2.0f, 2.0f, 2.0f};
            float[] rightCell = {2.0f, 2.0f, 2.0f};
            leftCell[coordinate] = 16.0f;
            rightCell[coordinate] = 0.0f;
            // Example for X: the left cell (16,2,2) centres on (16.5,1.5,1.5), so vertex 0 is
            // (16.75,1.5,1.5); the right cell (0,2,2) gives (0.75,1.5,1.5), and 0.75 + 16 equals
            // 16.75 exactly.
            Fixture left = translationFixture(axis, leftCell[0], leftCell[1], leftCell[2]);
            Fixture right = translationFixture(axis, rightCell[0], rightCell[1], rightCell[2]);
            require(repair(left, false) && repair(right, false),
                    axis + " seam fixture did not repair");
            // The positive seam shifts only right by +16 and the negative seam shifts only left by
            // -16. Every other component, including the normals, must match unchanged.
            requireTranslatedBits(left.vertices, 0.0f, right.vertices, 16.0f,
                    coordinate, axis + " positive section seam");
            requireTranslatedBits(left.vertices, -16.0f, right.vertices, 0.0f,
                    coordinate, axis + " negative section seam");
        }
    }

    /**
     * Repairs the same one-real-vertex fixture once with the outward normal and once with its
     * negation, then checks that the caller's corner order faces the normal it passed.
     */
    private static void testBothFaceSignsAndWinding() {
        for (Direction.Axis axis : Direction.Axis.values()) {
            Fixture positive = binaryFixture(axis, 8.0f, 8.0f, 8.0f, 1);
            Fixture negative = binaryFixture(axis, 8.0f, 8.0f, 8.0f, 1);
            float[] normal = faceNormal(axis);
            require(repair(positive, true, normal[0], normal[1], normal[2])
                            && repair(negative, true, -normal[0], -normal[1], -normal[2]),
                    axis + " signed repair failed");
            // With cellOrigins' corners, order 0,1,2,3 turns toward +X and +Z but toward -Y. For
            // Y, v0→v1 is -x and v1→v2 is -z, and their cross product is (0,-1,0), hence the
            // swapped orders for Y.
            int[] positiveOrder = axis == Direction.Axis.Y
                    ? new int[] {0, 3, 2, 1} : new int[] {0, 1, 2, 3};
            int[] negativeOrder = axis == Direction.Axis.Y
                    ? new int[] {0, 1, 2, 3} : new int[] {0, 3, 2, 1};
            float positiveDot = orientedAreaDot(positive.vertices, positiveOrder,
                    normal[0], normal[1], normal[2]);
            float negativeDot = orientedAreaDot(negative.vertices, negativeOrder,
                    -normal[0], -normal[1], -normal[2]);
            // Both signed areas must be clearly positive, so a near-flat or flipped quad fails.
            require(positiveDot > 1.0e-8f && negativeDot > 1.0e-8f,
                    axis + " positive/negative caller winding no longer faces outward: "
                            + positiveDot + "/" + negativeDot);
        }
    }

    /**
     * The cells at 16, -1 and 32 put coordinates past the section on both sides. Two separately
     * built fixtures must repair to identical bits.
     */
    private static void testBitExactRepeatability() {
        for (Direction.Axis axis : Direction.Axis.values()) {
            for (int presentMask : MISSING_MASKS) {
                Fixture first = fixture(axis, 16.0f, -1.0f, 32.0f, presentMask);
                Fixture second = fixture(axis, 16.0f, -1.0f, 32.0f, presentMask);
                // Only mask 1 has a single set bit, so only that case turns on the admission flag.
                boolean allowSingle = Integer.bitCount(presentMask) == 1;
                require(repair(first, allowSingle) && repair(second, allowSingle),
                        "repeat fixture did not repair for " + axis
                                + " mask=" + presentMask);
                for (int vertex = 0; vertex < 4; vertex++) {
                    for (int component = 0; component < 6; component++) {
                        int left = Float.floatToRawIntBits(first.vertices[vertex][component]);
                        int right = Float.floatToRawIntBits(second.vertices[vertex][component]);
                        require(left == right,
                                "float drift for " + axis + " mask=" + presentMask
                                        + " vertex=" + vertex + " component=" + component);
                    }
                }
            }
        }
    }

    /**
     * Checks the consumer sources as text. Renames, reformatting or a line break inside a searched
     * string break these counts even when behaviour is unchanged.
     */
    private static void testConsumersShareOnlyCanonicalImplementation() throws Exception {
        // This is a relative path, resolved against the process working directory.
        Path root = Path.of("src/main/java/com/draritix/objanim");
        String synthesis = Files.readString(root.resolve("common/sculpt/SurfaceNetBoundaryQuadSynthesis.java"));
        String renderer = Files.readString(root.resolve("client/sculpt/SmoothChunkMeshBuilder.java"));
        String raycast = Files.readString(root.resolve("client/sculpt/SurfaceNetsRaycast.java"));
        String collision = Files.readString(root.resolve("common/sculpt/SurfaceNetCollisionCache.java"));
        // The count is of exact, non-overlapping matches of this text, including the opening
        // parenthesis.
        String call = "SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto(";
        require(occurrences(renderer, call) == 3,
                "renderer must route X/Y/Z boundary quads through the shared repair");
        require(occurrences(raycast, call) == 3,
                "legacy raycast must route X/Y/Z boundary quads through the shared repair");
        require(occurrences(collision, call) == 1,
                "collision must route its axis-generic boundary quad through the shared repair");
        require(!renderer.contains("synthesizeBoundaryVertex(")
                        && !raycast.contains("synthesizeRaycastVertex(")
                        && !collision.contains("synthesizeVertexInto("),
                "a consumer retained an independent floating-point repair formula");
        // Any occurrence of this text fails, even one inside a comment.
        require(!synthesis.contains("new float["),
                "canonical synthesis introduced a hot-path vertex allocation");
        require(synthesis.contains("case X ->") && synthesis.contains("case Y ->")
                        && synthesis.contains("case Z ->"),
                "canonical synthesis no longer derives all three edge-axis cell layouts");
        // Both strings must appear verbatim, including the exact bound literals -1.5f and 17.5f.
        require(renderer.contains("boundarySynthesisTargetsInRendererBounds(")
                        && renderer.contains("cellX >= -1.5f && cellX < 17.5f"),
                "renderer no longer preserves its bounded one-cell closure repair");
        // The collision source must add only the local offset lx to the synthesized vertex and
        // must call translateMacroVertexToWorld separately, so synthesis runs in section-local
        // coordinates as in the fixtures here.
        require(collision.contains("vertices[offset] = lx + vertex[0];")
                        && collision.contains("cellX, cellY, cellZ,")
                        && collision.contains("translateMacroVertexToWorld(v0")
                        && !collision.contains("vertices[offset] = baseX + lx + vertex[0];"),
                "collision must synthesize section-locally before its one world translation");
        // The admission condition must remain tied to missing == 3 and to a sculpt-influence
        // lookup near the source cell.
        require(collision.contains("boolean sculptPatchFill = missing == 3 && sculptedNearby")
                        && collision.contains("sculptInfluenceNearSurfaceCell(level, sourceX"),
                "collision widened one-real-vertex admission beyond the visible local patch");
    }

    /**
     * Shared acceptance check: repair succeeds, the quad has area, real vertices are untouched and
     * nothing is NaN or infinite.
     */
    private static void requireRepair(Fixture fixture, boolean allowSingle, String label) {
        // Snapshot taken before repair, because repair writes into the same arrays.
        float[][] before = copy(fixture.vertices);
        require(repair(fixture, allowSingle), label + " did not repair");
        require(areaSquared(fixture.vertices) > 1.0e-8f,
                label + " produced a degenerate quad");
        for (int vertex = 0; vertex < 4; vertex++) {
            // Only vertices flagged in presentMask must survive bit for bit; the rest are expected
            // to change.
            if ((fixture.presentMask & (1 << vertex)) != 0) {
                for (int component = 0; component < 6; component++) {
                    require(Float.floatToRawIntBits(before[vertex][component])
                                    == Float.floatToRawIntBits(fixture.vertices[vertex][component]),
                            label + " modified real vertex " + vertex + "/" + component);
                }
            }
        }
        // Covers all four vertices, including the synthesized ones.
        for (float[] vertex : fixture.vertices) {
            for (int component = 0; component < 6; component++) {
                require(Float.isFinite(vertex[component]),
                        label + " produced non-finite component " + component);
            }
        }
    }

    /**
     * Uses the positive unit normal of the fixture axis as the outward face normal.
     */
    private static boolean repair(Fixture fixture, boolean allowSingle) {
        float[] normal = faceNormal(fixture.axis);
        return repair(fixture, allowSingle, normal[0], normal[1], normal[2]);
    }

    private static boolean repair(
            Fixture fixture,
            boolean allowSingle,
            float normalX,
            float normalY,
            float normalZ
    ) {
        // The four vertex arrays are passed by reference and written in place; the boolean result
        // reports whether the quad was completed.
        return SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto(
                fixture.axis,
                fixture.cellX,
                fixture.cellY,
                fixture.cellZ,
                normalX,
                normalY,
                normalZ,
                fixture.presentMask,
                allowSingle,
                fixture.vertices[0],
                fixture.vertices[1],
                fixture.vertices[2],
                fixture.vertices[3]
        );
    }

    private static Fixture fixture(
            Direction.Axis axis,
            float cellX,
            float cellY,
            float cellZ,
            int presentMask
    ) {
        // Six components hold position (0..2) and normal (3..5).
        return fixture(axis, cellX, cellY, cellZ, presentMask, 6);
    }

    private static Fixture fixture(
            Direction.Axis axis,
            float cellX,
            float cellY,
            float cellZ,
            int presentMask,
            int components
    ) {
        // Missing vertices stay all zero, and components past 5 stay zero in every vertex.
        float[][] vertices = new float[4][components];
        float[][] origins = cellOrigins(axis, cellX, cellY, cellZ);
        float[] normal = faceNormal(axis);
        for (int i = 0; i < 4; i++) {
            if ((presentMask & (1 << i)) != 0) {
                // The offsets grow with i, so present vertices never coincide. For example, axis X
                // at cell (16,16,16) puts vertex 0 at (16.18, 16.29, 16.41).
                vertices[i][0] = origins[i][0] + 0.18f + i * 0.03125f;
                vertices[i][1] = origins[i][1] + 0.29f + i * 0.015625f;
                vertices[i][2] = origins[i][2] + 0.41f - i * 0.0234375f;
                vertices[i][3] = normal[0];
                vertices[i][4] = normal[1];
                vertices[i][5] = normal[2];
            }
        }
        return new Fixture(axis, cellX, cellY, cellZ, presentMask, vertices);
    }

    /**
     * Same layout as fixture but with offsets built from powers of two (0.25, 0.375, 0.5, 0.03125,
     * 0.015625), so every position is exactly representable.
     */
    private static Fixture binaryFixture(
            Direction.Axis axis,
            float cellX,
            float cellY,
            float cellZ,
            int presentMask
    ) {
        float[][] vertices = new float[4][6];
        float[][] origins = cellOrigins(axis, cellX, cellY, cellZ);
        float[] normal = faceNormal(axis);
        for (int i = 0; i < 4; i++) {
            if ((presentMask & (1 << i)) != 0) {
                vertices[i][0] = origins[i][0] + 0.25f + i * 0.03125f;
                vertices[i][1] = origins[i][1] + 0.375f + i * 0.015625f;
                vertices[i][2] = origins[i][2] + 0.5f - i * 0.03125f;
                vertices[i][3] = normal[0];
                vertices[i][4] = normal[1];
                vertices[i][5] = normal[2];
            }
        }
        return new Fixture(axis, cellX, cellY, cellZ, presentMask, vertices);
    }

    /**
     * Fixed mask 11 leaves only vertex 2 missing. The present vertices sit around the centre of
     * vertex 2's cell and share its third coordinate.
     */
    private static Fixture translationFixture(Direction.Axis axis, float cellX, float cellY, float cellZ) {
        int presentMask = 11;
        float[][] vertices = new float[4][6];
        float[][] origins = cellOrigins(axis, cellX, cellY, cellZ);
        float centerX = origins[2][0] + 0.5f;
        float centerY = origins[2][1] + 0.5f;
        float centerZ = origins[2][2] + 0.5f;
        float[][] offsets = {
                {0.25f, 0.0f, 0.0f},
                {0.0f, 0.25f, 0.0f},
                {0.0f, 0.0f, 0.0f},
                {-0.25f, -0.25f, 0.0f}
        };
        float[] normal = faceNormal(axis);
        // Vertex 2 is skipped and left zero for the synthesis to fill.
        for (int i : new int[] {0, 1, 3}) {
            vertices[i][0] = centerX + offsets[i][0];
            vertices[i][1] = centerY + offsets[i][1];
            vertices[i][2] = centerZ + offsets[i][2];
            vertices[i][3] = normal[0];
            vertices[i][4] = normal[1];
            vertices[i][5] = normal[2];
        }
        return new Fixture(axis, cellX, cellY, cellZ, presentMask, vertices);
    }

    /**
     * Overwrites normals only on present vertices, since missing ones are rebuilt by repair.
     */
    private static void setPresentNormals(Fixture fixture, float nx, float ny, float nz) {
        for (int i = 0; i < 4; i++) {
            if ((fixture.presentMask & (1 << i)) != 0) {
                fixture.vertices[i][3] = nx;
                fixture.vertices[i][4] = ny;
                fixture.vertices[i][5] = nz;
            }
        }
    }

    /**
     * Returns the four cells around an edge along the axis. Vertex 0 is the given cell, vertex 1
     * steps back one unit on the first perpendicular axis, vertex 2 on both, and vertex 3 on the
     * second. For X at (16,16,16) this gives (16,16,16), (16,15,16), (16,15,15) and (16,16,15).
     */
    private static float[][] cellOrigins(
            Direction.Axis axis,
            float cellX,
            float cellY,
            float cellZ
    ) {
        float[][] origins = {
                {cellX, cellY, cellZ},
                {cellX, cellY, cellZ},
                {cellX, cellY, cellZ},
                {cellX, cellY, cellZ}
        };
        switch (axis) {
            case X -> {
                origins[1][1] -= 1.0f;
                origins[2][1] -= 1.0f;
                origins[2][2] -= 1.0f;
                origins[3][2] -= 1.0f;
            }
            case Y -> {
                origins[1][0] -= 1.0f;
                origins[2][0] -= 1.0f;
                origins[2][2] -= 1.0f;
                origins[3][2] -= 1.0f;
            }
            case Z -> {
                origins[1][0] -= 1.0f;
                origins[2][0] -= 1.0f;
                origins[2][1] -= 1.0f;
                origins[3][1] -= 1.0f;
            }
        }
        return origins;
    }

    /**
     * Positive unit normal of the axis; callers negate it for the opposite face.
     */
    private static float[] faceNormal(Direction.Axis axis) {
        return switch (axis) {
            case X -> new float[] {1.0f, 0.0f, 0.0f};
            case Y -> new float[] {0.0f, 1.0f, 0.0f};
            case Z -> new float[] {0.0f, 0.0f, 1.0f};
        };
    }

    /**
     * Maps the axis to its position component index in a vertex array.
     */
    private static int axisIndex(Direction.Axis axis) {
        return switch (axis) {
            case X -> 0;
            case Y -> 1;
            case Z -> 2;
        };
    }

    /**
     * Adds each side's base only to the seam component before the bitwise comparison, so an exact
     * translation passes and any rounding difference fails.
     */
    private static void requireTranslatedBits(
            float[][] left,
            float leftBase,
            float[][] right,
            float rightBase,
            int translatedComponent,
            String label
    ) {
        for (int vertex = 0; vertex < 4; vertex++) {
            for (int component = 0; component < 6; component++) {
                float leftValue = left[vertex][component];
                float rightValue = right[vertex][component];
                if (component == translatedComponent) {
                    leftValue += leftBase;
                    rightValue += rightBase;
                }
                require(Float.floatToRawIntBits(leftValue)
                                == Float.floatToRawIntBits(rightValue),
                        label + " drift at " + vertex + "/" + component
                                + ": " + leftValue + " != " + rightValue);
            }
        }
    }

    /**
     * Splits the quad along the first-to-third diagonal in the given order and sums each
     * triangle's cross product dotted with the normal. The sum is twice the area projected on the
     * normal, positive when the order runs counterclockwise as seen from the normal side.
     */
    private static float orientedAreaDot(
            float[][] quad,
            int[] order,
            float nx,
            float ny,
            float nz
    ) {
        float[] a = quad[order[0]];
        float[] b = quad[order[1]];
        float[] c = quad[order[2]];
        float[] d = quad[order[3]];
        return triangleAreaDot(a, b, c, nx, ny, nz)
                + triangleAreaDot(a, c, d, nx, ny, nz);
    }

    /**
     * Cross product of edges a→b and a→c, projected on (nx, ny, nz).
     */
    private static float triangleAreaDot(
            float[] a,
            float[] b,
            float[] c,
            float nx,
            float ny,
            float nz
    ) {
        float abX = b[0] - a[0];
        float abY = b[1] - a[1];
        float abZ = b[2] - a[2];
        float acX = c[0] - a[0];
        float acY = c[1] - a[1];
        float acZ = c[2] - a[2];
        float crossX = abY * acZ - abZ * acY;
        float crossY = abZ * acX - abX * acZ;
        float crossZ = abX * acY - abY * acX;
        return crossX * nx + crossY * ny + crossZ * nz;
    }

    /**
     * A 64-bit FNV-1a loop over the raw bits of components 0..5, so tail components and the sign
     * of zero or NaN payloads are all distinguished by their bits.
     */
    private static long rawBitHash(float[][] vertices) {
        long hash = 0xcbf29ce484222325L;
        for (float[] vertex : vertices) {
            for (int component = 0; component < 6; component++) {
                // Widening as unsigned keeps a negative float's sign bit from spreading into the
                // upper 32 hash bits.
                hash ^= Integer.toUnsignedLong(Float.floatToRawIntBits(vertex[component]));
                hash *= 0x100000001b3L;
            }
        }
        return hash;
    }

    /**
     * Sums the squared cross-product lengths of the two fan triangles; each term is four times the
     * triangle's squared area. The 1e-8 threshold used by callers rejects collapsed quads.
     */
    private static float areaSquared(float[][] quad) {
        return triangleAreaSquared(quad[0], quad[1], quad[2])
                + triangleAreaSquared(quad[0], quad[2], quad[3]);
    }

    private static float triangleAreaSquared(float[] a, float[] b, float[] c) {
        float abX = b[0] - a[0];
        float abY = b[1] - a[1];
        float abZ = b[2] - a[2];
        float acX = c[0] - a[0];
        float acY = c[1] - a[1];
        float acZ = c[2] - a[2];
        float crossX = abY * acZ - abZ * acY;
        float crossY = abZ * acX - abX * acZ;
        float crossZ = abX * acY - abY * acX;
        return crossX * crossX + crossY * crossY + crossZ * crossZ;
    }

    /**
     * Clones each row, so the snapshot is unaffected when repair mutates the originals.
     */
    private static float[][] copy(float[][] source) {
        float[][] out = new float[source.length][];
        for (int i = 0; i < source.length; i++) {
            out[i] = source[i].clone();
        }
        return out;
    }

    /**
     * Counts non-overlapping matches by advancing past each hit. The needle must be non-empty,
     * since an empty one would never advance.
     */
    private static int occurrences(String text, String needle) {
        int count = 0;
        for (int from = 0; (from = text.indexOf(needle, from)) >= 0; from += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * Throws directly instead of using assert, so checks run even without the -ea flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Holds the inputs of one repair call; vertices is the same array repair writes into, so tests
     * read results back through it.
     */
    private record Fixture(
            Direction.Axis axis,
            float cellX,
            float cellY,
            float cellZ,
            int presentMask,
            float[][] vertices
    ) {
    }
}
