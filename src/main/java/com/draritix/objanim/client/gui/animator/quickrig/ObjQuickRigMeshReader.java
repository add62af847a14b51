/*
 * Reads OBJ text one character at a time into capped lines and keeps vertex positions and
 * fan-triangulated faces in growable primitive buffers. When the stream ends, it builds a
 * QuickRigMesh from those buffers. parse drives the loop: readBoundedLine caps each line,
 * finiteFloat checks coordinates, parseVertexReference maps each face corner to a zero-based index
 * among the vertices read so far, and the two builders gather the arrays. Faces may only refer to
 * vertices declared above them. Parse failures, limit breaches and read errors come back as a
 * ParseResult with a Status, a message, the line reached and the faces accepted.
 */
package com.draritix.objanim.client.gui.animator.quickrig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Bounded parser for the indexed polygon subset used by Quick-Rig analysis. Only
 * {@code v} and {@code f} are interpreted; all other directives are ignored. N-gons are fan-triangulated
 * immediately and OBJ negative (relative) indices are converted to the engine's zero-based indices.
 */
public final class ObjQuickRigMeshReader {
    /**
     * Counts characters without the line break and any carriage returns, so a line of exactly
     * 16384 characters is accepted and one more fails with TOO_COMPLEX.
     */
    public static final int MAX_LINE_CHARS = 16 * 1024;
    /**
     * A face at this limit fans into 254 triangles; one more corner fails with TOO_COMPLEX.
     */
    public static final int MAX_FACE_VERTICES = 256;
    /**
     * Blank and comment lines count toward this limit as well.
     */
    public static final int MAX_LINES = 2_000_000;

    /** Axis conversion applied to every parsed vertex position. */
    public enum CoordinateTransform {
        IDENTITY {
            @Override float x(float value) { return value; }
            @Override float y(float value) { return value; }
            @Override float z(float value) { return value; }
        },

        /** Flips the X and Y axes and keeps Z. */
        IMPORTED_FILE_LOADER {
            @Override float x(float value) { return -value; }
            @Override float y(float value) { return -value; }
            @Override float z(float value) { return value; }
        };

        /**
         * Each method converts one coordinate of a vertex, and parse calls them per axis before
         * storing, so the positions kept are already converted.
         */
        abstract float x(float value);
        abstract float y(float value);
        abstract float z(float value);
    }

    public enum Status {
        OK,
        EMPTY,
        MALFORMED,
        TOO_COMPLEX,
        IO_ERROR
    }

    /**
     * lineNumber is the 1-based line where parsing stopped, or the total line count on success.
     * sourceFaceCount counts accepted f lines, not the triangles made from them.
     */
    public record ParseResult(Status status, QuickRigMesh mesh, String message,
                              int lineNumber, int sourceFaceCount) {
        /**
         * Normalizes nulls and negative counts but leaves mesh as given, so failures carry a null
         * mesh.
         */
        public ParseResult {
            status = status == null ? Status.MALFORMED : status;
            message = message == null ? "" : message;
            lineNumber = Math.max(0, lineNumber);
            sourceFaceCount = Math.max(0, sourceFaceCount);
        }

        public boolean success() {
            return status == Status.OK && mesh != null;
        }
    }

    /**
     * One of four shapes: a line followed by more input, a last line that reached end of stream
     * (text plus endOfFile), nothing left (null plus endOfFile), or an overflow (null plus
     * tooLong).
     */
    private record LineRead(String line, boolean endOfFile, boolean tooLong) { }

    private ObjQuickRigMeshReader() {
    }

    /**
     * Does not close source. A null transform falls back to IDENTITY.
     */
    public static ParseResult parse(Reader source, CoordinateTransform coordinateTransform) {
        if (source == null) {
            return failure(Status.MALFORMED, "OBJ reader is missing", 0, 0);
        }
        CoordinateTransform transform = coordinateTransform == null ? CoordinateTransform.IDENTITY : coordinateTransform;
        // Characters are read one at a time, so an unbuffered reader is wrapped to avoid a source
        // call per character.
        BufferedReader reader = source instanceof BufferedReader buffered
            ? buffered
            : new BufferedReader(source, 8192);
        // Starts with room for 1024 vertices and 2048 triangles and grows from there.
        FloatBuilder positions = new FloatBuilder(3 * 1024);
        IntBuilder triangles = new IntBuilder(6 * 1024);
        int lineNumber = 0;
        int sourceFaces = 0;
        try {
            while (true) {
                LineRead read = readBoundedLine(reader);
                // The counter has not been advanced for this line yet, so the failure reports
                // lineNumber + 1.
                if (read.tooLong) {
                    return failure(Status.TOO_COMPLEX, "OBJ line exceeds 16384 characters",
                        lineNumber + 1, sourceFaces);
                }
                // A final line with no trailing newline arrives with endOfFile set and text
                // present and is still parsed. Only the following call returns null and ends the
                // loop.
                if (read.endOfFile && read.line == null) {
                    break;
                }
                lineNumber++;
                if (lineNumber > MAX_LINES) {
                    return failure(Status.TOO_COMPLEX, "OBJ line limit exceeded", lineNumber, sourceFaces);
                }
                String line = read.line.trim();
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                // The directive letter must be followed by whitespace, so "vn 0 1 0" or "vt 0 0"
                // is skipped rather than read as a position.
                if (isDirective(line, 'v')) {
                    // Fields after the third coordinate, such as w or colors, are ignored.
                    String[] fields = line.split("\\s+");
                    if (fields.length < 4) {
                        return failure(Status.MALFORMED, "Incomplete vertex", lineNumber, sourceFaces);
                    }
                    // Checked before adding, so at most 100000 vertices are kept, which is exactly
                    // the 300000 floats FloatBuilder can hold.
                    if (positions.size() / 3 >= 100000) {
                        return failure(Status.TOO_COMPLEX, "OBJ vertex limit exceeded", lineNumber, sourceFaces);
                    }
                    // A bad or non-finite number throws NumberFormatException, which the catch
                    // below turns into MALFORMED at this line.
                    float x = finiteFloat(fields[1]);
                    float y = finiteFloat(fields[2]);
                    float z = finiteFloat(fields[3]);
                    positions.add(transform.x(x));
                    positions.add(transform.y(y));
                    positions.add(transform.z(z));
                } else if (isDirective(line, 'f')) {
                    String[] fields = line.split("\\s+");
                    // fields[0] is the "f" directive itself.
                    int faceVertices = fields.length - 1;
                    if (faceVertices < 3) {
                        return failure(Status.MALFORMED, "Face has fewer than three vertices", lineNumber, sourceFaces);
                    }
                    if (faceVertices > MAX_FACE_VERTICES) {
                        return failure(Status.TOO_COMPLEX, "Face vertex limit exceeded", lineNumber, sourceFaces);
                    }
                    // A polygon of n corners becomes n - 2 triangles, so a quad adds 2.
                    int newTriangles = faceVertices - 2;
                    // Keeps the total at or below 200000 triangles, matching IntBuilder's
                    // 600000-int cap.
                    if (triangles.size() / 3 + newTriangles > 200000) {
                        return failure(Status.TOO_COMPLEX, "OBJ triangle limit exceeded", lineNumber, sourceFaces);
                    }
                    // Only vertices declared above this line can be referenced, so a forward
                    // reference fails as out of range.
                    int vertexCount = positions.size() / 3;
                    int[] face = new int[faceVertices];
                    for (int index = 0; index < faceVertices; index++) {
                        face[index] = parseVertexReference(fields[index + 1], vertexCount);
                    }
                    // Fans from the first corner while keeping winding: face a b c d gives (a,b,c)
                    // then (a,c,d).
                    for (int index = 1; index + 1 < face.length; index++) {
                        triangles.add(face[0]);
                        triangles.add(face[index]);
                        triangles.add(face[index + 1]);
                    }
                    // Counted only after every corner resolved, so a face that fails is not
                    // included.
                    sourceFaces++;
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException malformed) {
            return failure(Status.MALFORMED, "Malformed OBJ topology: " + safeMessage(malformed),
                lineNumber, sourceFaces);
        } catch (IOException io) {
            return failure(Status.IO_ERROR, "Could not read OBJ: " + safeMessage(io), lineNumber, sourceFaces);
        }
        // A file with vertices but no faces, or faces with no vertices, ends here as EMPTY.
        if (positions.size() == 0 || triangles.size() == 0) {
            return failure(Status.EMPTY, "OBJ has no indexed triangle geometry", lineNumber, sourceFaces);
        }
        try {
            // Anything QuickRigMesh.of rejects with IllegalArgumentException becomes MALFORMED,
            // reported at the last line read.
            QuickRigMesh mesh = QuickRigMesh.of(positions.toArray(), triangles.toArray());
            return new ParseResult(Status.OK, mesh,
                "Loaded " + mesh.vertexCount() + " vertices and " + mesh.triangleCount() + " triangles",
                lineNumber, sourceFaces);
        } catch (IllegalArgumentException invalid) {
            return failure(Status.MALFORMED, safeMessage(invalid), lineNumber, sourceFaces);
        }
    }

    private static boolean isDirective(String line, char directive) {
        return line.length() >= 2
            && line.charAt(0) == directive
            && Character.isWhitespace(line.charAt(1));
    }

    /**
     * Float.parseFloat accepts "NaN" and "Infinity", so they are rejected explicitly.
     */
    private static float finiteFloat(String value) {
        float parsed = Float.parseFloat(value);
        if (!Float.isFinite(parsed)) {
            throw new NumberFormatException("non-finite coordinate");
        }
        return parsed;
    }

    /**
     * Keeps only the part before the first slash; texture and normal parts are not checked. With
     * 10 vertices, "7/2/3" gives 6, "-1" gives 9, and "-11" gives -1, which is out of range.
     */
    private static int parseVertexReference(String field, int vertexCount) {
        if (field == null || field.isEmpty()) {
            throw new NumberFormatException("empty face index");
        }
        int slash = field.indexOf('/');
        String raw = slash < 0 ? field : field.substring(0, slash);
        if (raw.isEmpty()) {
            throw new NumberFormatException("empty face index");
        }
        int objIndex = Integer.parseInt(raw);
        if (objIndex == 0) {
            throw new NumberFormatException("OBJ index zero is invalid");
        }
        int index = objIndex < 0 ? vertexCount + objIndex : objIndex - 1;
        if (index < 0 || index >= vertexCount) {
            throw new IndexOutOfBoundsException("face index " + objIndex + " is out of range");
        }
        return index;
    }

    /** Reads one line without retaining an arbitrarily long replacement string. */
    private static LineRead readBoundedLine(Reader reader) throws IOException {
        // Only '\n' ends a line; '\r' is dropped wherever it appears. On overflow the rest of the
        // line stays unread, and parse stops at that point.
        StringBuilder line = new StringBuilder(128);
        while (true) {
            int next = reader.read();
            if (next < 0) {
                // An empty buffer at end of stream yields null, so a trailing newline does not
                // produce an extra blank line.
                return new LineRead(line.isEmpty() ? null : line.toString(), true, false);
            }
            if (next == '\n') {
                return new LineRead(line.toString(), false, false);
            }
            if (next == '\r') {
                continue;
            }
            if (line.length() >= MAX_LINE_CHARS) {
                return new LineRead(null, false, true);
            }
            line.append((char) next);
        }
    }

    private static ParseResult failure(Status status, String message, int line, int faces) {
        return new ParseResult(status, null, message, line, faces);
    }

    /**
     * Falls back to the exception's simple class name when it has no usable message.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        return message == null || message.isBlank()
            ? throwable == null ? "unknown error" : throwable.getClass().getSimpleName()
            : message;
    }

    /**
     * A growable float array that grows by about half each time and is capped at 300000 values.
     * Past the cap it throws IllegalStateException. For example, 3072 grows to 4608.
     */
    private static final class FloatBuilder {
        private float[] values;
        private int size;

        private FloatBuilder(int initialCapacity) {
            values = new float[Math.max(3, initialCapacity)];
        }

        private int size() {
            return size;
        }

        private void add(float value) {
            if (size == values.length) {
                // The size + 1 floor guarantees growth when size >> 1 is zero; a size of 3 grows
                // to 4.
                int next = Math.min(300000,
                    Math.max(size + 1, size + (size >> 1)));
                if (next <= size) {
                    throw new IllegalStateException("vertex storage limit exceeded");
                }
                float[] grown = new float[next];
                System.arraycopy(values, 0, grown, 0, size);
                values = grown;
            }
            values[size++] = value;
        }

        /**
         * Returns a copy trimmed to size, not the backing array.
         */
        private float[] toArray() {
            float[] result = new float[size];
            System.arraycopy(values, 0, result, 0, size);
            return result;
        }
    }

    /**
     * Same growth scheme as FloatBuilder for triangle indices, capped at 600000 ints (200000
     * triangles).
     */
    private static final class IntBuilder {
        private int[] values;
        private int size;

        private IntBuilder(int initialCapacity) {
            values = new int[Math.max(3, initialCapacity)];
        }

        private int size() {
            return size;
        }

        private void add(int value) {
            if (size == values.length) {
                int next = Math.min(600000,
                    Math.max(size + 1, size + (size >> 1)));
                if (next <= size) {
                    throw new IllegalStateException("triangle storage limit exceeded");
                }
                int[] grown = new int[next];
                System.arraycopy(values, 0, grown, 0, size);
                values = grown;
            }
            values[size++] = value;
        }

        private int[] toArray() {
            int[] result = new int[size];
            System.arraycopy(values, 0, result, 0, size);
            return result;
        }
    }
}
