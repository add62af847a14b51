/*
 * Clips one triangle of eight-float sculpt vertices against the occupancy 0.5 contour and keeps
 * only the part where occupancy is above it. The loop walks the three edges, and each edge that
 * crosses the contour adds an interpolated vertex. That vertex is pinned to its support height and
 * gets a renormalised normal. Inside vertices are copied across unchanged apart from
 * normalisation. The result is 0 vertices when all three are outside, 3 when two are outside or
 * none are, and 4 when exactly one is outside.
 */
package com.draritix.objanim.common.sculpt;

/** Sutherland-Hodgman clipping of compact snow-surface triangles against the occupancy
 *  contour.
 *
 *  <p>The clip boundary is occupancy 0.5. One triangle produces at most a four-vertex
 *  quadrilateral.</p> */
public final class SnowContourClipper {
    /**
     * Inside means strictly greater, so a vertex at exactly 0.5 counts as outside.
     */
    public static final float CONTOUR_OCCUPANCY = 0.5F;

    /**
     * Offsets within one vertex. STRIDE is the float count per vertex, so vertex i starts at i *
     * STRIDE.
     */
    public static final int U = 0, V = 1, HEIGHT = 2, SUPPORT = 3,
                            NORMAL_X = 4, NORMAL_Y = 5, NORMAL_Z = 6,
                            OCCUPANCY = 7, STRIDE = 8;
    public static final int INPUT_VERTEX_COUNT = 3;
    public static final int MAX_OUTPUT_VERTEX_COUNT = 4;

    private SnowContourClipper() {}

    /** Clip one triangle into a separate output buffer.
     *
     *  @param input three owned sculpt vertices, {@code STRIDE} floats each
     *  @param output four owned sculpt vertices, {@code STRIDE} floats each
     *  @return output vertex count: 0, 3, or 4 */
    public static int clipTriangle(float[] input, float[] output) {
        // Input and output must be separate arrays because output is written while input is still
        // being read. Any bad argument yields zero vertices.
        if (input == null || output == null || input == output
                || input.length < INPUT_VERTEX_COUNT * STRIDE
                || output.length < MAX_OUTPUT_VERTEX_COUNT * STRIDE) return 0;

        int outputCount = 0;
        // Starting from vertex 2 makes the first edge (2,0), so the edges visited are (2,0), (0,1)
        // and (1,2).
        int previous = 2;
        boolean previousInside = inside(input[previous * STRIDE + OCCUPANCY]);
        for (int current = 0; current < INPUT_VERTEX_COUNT; current++) {
            boolean currentInside = inside(input[current * STRIDE + OCCUPANCY]);
            // The crossing point goes out before the current inside vertex. With occupancies 0.2,
            // 0.8, 0.8, edge (2,0) emits a point, edge (0,1) emits a point and then vertex 1, and
            // edge (1,2) emits vertex 2, which gives four vertices.
            if (previousInside != currentInside) {
                interpolateContourVertex(input, previous, current, output, outputCount++);
            }
            if (currentInside) copyVertex(input, current, output, outputCount++);
            previous = current;
            previousInside = currentInside;
        }
        return outputCount;
    }

    /**
     * NaN or infinite occupancy counts as outside.
     */
    private static boolean inside(float occupancy) {
        return Float.isFinite(occupancy) && occupancy > CONTOUR_OCCUPANCY;
    }

    private static void copyVertex(float[] source, int sourceVertex,
                                   float[] target, int targetVertex) {
        int sourceOffset = sourceVertex * STRIDE;
        int targetOffset = targetVertex * STRIDE;
        System.arraycopy(source, sourceOffset, target, targetOffset, STRIDE);
        if (target[targetOffset + OCCUPANCY] == CONTOUR_OCCUPANCY) {
            // Vertices on the contour take their support height.
            target[targetOffset + HEIGHT] = target[targetOffset + SUPPORT];
        }
        normalize(target, targetOffset);
    }

    private static void interpolateContourVertex(float[] input, int fromVertex,
                                                 int toVertex, float[] output,
                                                 int outputVertex) {
        int from = fromVertex * STRIDE;
        int to = toVertex * STRIDE;
        int out = outputVertex * STRIDE;

        // Non-finite occupancy is read as zero, matching how inside treats it.
        float fromOccupancy = finiteOr(input[from + OCCUPANCY], 0.0F);
        float toOccupancy = finiteOr(input[to + OCCUPANCY], 0.0F);
        float denominator = toOccupancy - fromOccupancy;
        // t is where the edge reaches 0.5. From 0.2 to 0.8 it is 0.3 / 0.6 = 0.5, and from 0.2 to
        // 0.6 it is 0.3 / 0.4 = 0.75. Nearly equal occupancies use the midpoint.
        float t = Math.abs(denominator) > 1.0e-8F
                ? (CONTOUR_OCCUPANCY - fromOccupancy) / denominator
                : 0.5F;
        // Clamping keeps the new vertex on the segment even when rounding pushes t past an end.
        t = clamp01(t);

        output[out + U] = lerpFinite(input[from + U], input[to + U], t, 0.0F);
        output[out + V] = lerpFinite(input[from + V], input[to + V], t, 0.0F);
        output[out + SUPPORT] = lerpFinite(input[from + SUPPORT], input[to + SUPPORT], t, 0.0F);
        // Contour vertices sit at their support height.
        output[out + HEIGHT] = output[out + SUPPORT];
        output[out + NORMAL_X] = lerpFinite(input[from + NORMAL_X], input[to + NORMAL_X], t, 0.0F);
        // A non-finite Y endpoint becomes 1, so broken normals lean upward, not sideways.
        output[out + NORMAL_Y] = lerpFinite(input[from + NORMAL_Y], input[to + NORMAL_Y], t, 1.0F);
        output[out + NORMAL_Z] = lerpFinite(input[from + NORMAL_Z], input[to + NORMAL_Z], t, 0.0F);
        // Stamping exactly 0.5 marks the vertex as lying on the contour.
        output[out + OCCUPANCY] = CONTOUR_OCCUPANCY;
        normalize(output, out);
    }

    /**
     * A zero-length or non-finite normal is replaced by straight up (0, 1, 0), so every emitted
     * vertex carries a unit normal.
     */
    private static void normalize(float[] vertex, int offset) {
        float x = finiteOr(vertex[offset + NORMAL_X], 0.0F);
        float y = finiteOr(vertex[offset + NORMAL_Y], 1.0F);
        float z = finiteOr(vertex[offset + NORMAL_Z], 0.0F);
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (!Float.isFinite(length) || length <= 1.0e-7F) {
            vertex[offset + NORMAL_X] = 0.0F;
            vertex[offset + NORMAL_Y] = 1.0F;
            vertex[offset + NORMAL_Z] = 0.0F;
            return;
        }
        vertex[offset + NORMAL_X] = x / length;
        vertex[offset + NORMAL_Y] = y / length;
        vertex[offset + NORMAL_Z] = z / length;
    }

    /**
     * Each non-finite endpoint is swapped for the fallback on its own, so one bad value does not
     * turn the result into NaN.
     */
    private static float lerpFinite(float a, float b, float t, float fallback) {
        if (!Float.isFinite(a)) a = fallback;
        if (!Float.isFinite(b)) b = fallback;
        return a + (b - a) * t;
    }

    private static float finiteOr(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
