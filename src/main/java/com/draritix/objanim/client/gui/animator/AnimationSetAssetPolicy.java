/*
 * Checks animation-set model assets before they are loaded. resolveImport turns an objanim:import/
 * resource id into a real file under the config import root, resolving one path segment at a time
 * with a case-insensitive fallback. It then confirms the real path stays inside that root, checks
 * the file size and scans the file with inspectObj. inspectObj reads lines against a shared
 * character budget, counts v, vt and vn records, checks each face index against the counts seen so
 * far, and totals triangles by fanning each face. requireParsedTriangleCount lets a later parse
 * confirm it produced the same total, and boundedUtf8Reader caps the raw bytes read from a stream.
 */
package com.draritix.objanim.client.gui.animator;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Conservative authoring-time bounds for animation-set static model assets. */
public final class AnimationSetAssetPolicy {
    /** A validated imported OBJ file and its triangle count. */
    public record ImportAsset(Path file, int triangleCount) {}

    /** 128 MiB limit on OBJ source size. */
    static final long MAX_OBJ_BYTES = 128L * 1024L * 1024L;
    /**
     * readBoundedLine counts decoded chars against this limit, which uses the same number as the
     * byte cap.
     */
    static final long MAX_OBJ_CHARACTERS = MAX_OBJ_BYTES;
    static final int MAX_OBJ_LINES = 4_000_000;
    static final int MAX_LINE_CHARACTERS = 256 * 1024;
    static final int MAX_VERTICES = 2_000_000;
    static final int MAX_TEXTURE_VERTICES = 4_000_000;
    static final int MAX_NORMALS = 2_000_000;
    /**
     * Limits the corners on a single face line, not the number of faces in the file.
     */
    static final int MAX_FACE_VERTICES = 65_536;
    static final int MAX_TRIANGLES = 4_000_000;

    private static final String IMPORT_NAMESPACE = "objanim";
    private static final String IMPORT_PREFIX = "import/";

    private AnimationSetAssetPolicy() {}

    @FunctionalInterface
    public interface ReaderFactory {
        BufferedReader open() throws IOException;
    }

    /**
     * Resolve only {@code objanim:import/...} to an on-disk OBJ file inside the import root.
     * Path components that don't exist exactly are matched case-insensitively; a component with
     * more than one case-insensitive match is rejected as ambiguous.
     */
    public static ImportAsset resolveImport(Path configDirectory, String namespace, String resourcePath) throws IOException {
        // Only the objanim namespace with an id starting with "import/" is accepted, and a null
        // config directory is rejected here too.
        if (configDirectory == null
                || !IMPORT_NAMESPACE.equals(namespace)
                || resourcePath == null
                || !resourcePath.startsWith(IMPORT_PREFIX)) {
            throw new IOException("model is not a sanctioned imported asset");
        }
        validateSegments(resourcePath);
        // The check is case-insensitive, so "import/Rig.OBJ" passes.
        if (!resourcePath.toLowerCase(Locale.ROOT).endsWith(".obj")) {
            throw new IOException("imported animation-set model must be an OBJ file");
        }

        // The root is configDirectory/objanim/import, made absolute and normalized before any
        // lookup.
        Path importRoot = configDirectory.toAbsolutePath().normalize()
                .resolve(IMPORT_NAMESPACE).resolve("import").normalize();
        if (!Files.isDirectory(importRoot)) {
            throw new IOException("import model directory is missing");
        }
        // The root's real path resolves symlinks, so the containment check below compares two real
        // paths.
        Path rootReal = importRoot.toRealPath();
        Path current = importRoot;
        String relative = resourcePath.substring(IMPORT_PREFIX.length());
        // Each segment is resolved against the previous result, so the case fallback works per
        // directory level; "import/Rigs/bot.obj" walks "Rigs" and then "bot.obj". Empty, "." and
        // ".." segments were already rejected by validateSegments.
        for (String segment : relative.split("/")) {
            current = resolveChildCaseAware(current, segment);
        }
        if (!Files.isRegularFile(current) || !Files.isReadable(current)) {
            throw new IOException("import model is missing or unreadable: " + resourcePath);
        }
        // toRealPath follows symlinks, so a link inside the root that points outside fails
        // startsWith; Path.startsWith compares whole name elements, not string prefixes.
        Path real = current.toRealPath();
        if (!real.startsWith(rootReal)) {
            throw new IOException("import model escapes config/objanim/import");
        }
        // Size is checked on disk before scanning, and the scan also enforces its own character
        // budget.
        if (Files.size(real) > MAX_OBJ_BYTES) {
            throw new IOException("OBJ file is too large");
        }
        // The scan opens the resolved real path, the same path that is returned.
        int triangles = inspectObj(() -> Files.newBufferedReader(real, StandardCharsets.UTF_8));
        return new ImportAsset(real, triangles);
    }

    /** Packaged animation-set models must be OBJ or OBJ model JSON files with safe path segments. */
    public static void validatePackagedPath(String namespace, String resourcePath) throws IOException {
        if (namespace == null || namespace.isBlank() || resourcePath == null || resourcePath.isBlank()) {
            throw new IOException("model resource id is empty");
        }
        validateSegments(resourcePath);
        String lower = resourcePath.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".obj") && !lower.endsWith(".json")) {
            throw new IOException("animation-set model must be an OBJ or OBJ model JSON");
        }
    }

    /** Scans an OBJ within resource bounds, validating it, and returns its triangle count. */
    public static int inspectObj(ReaderFactory readers) throws IOException {
        if (readers == null) throw new IOException("OBJ reader is missing");
        int vertices = 0;
        int textureVertices = 0;
        int normals = 0;
        // Kept as a long so the running sum is compared with MAX_TRIANGLES before any overflow;
        // the cap makes the final int cast exact.
        long triangles = 0;
        try (BufferedReader reader = readers.open()) {
            if (reader == null) throw new IOException("OBJ asset is unreadable");
            String line;
            int lineNumber = 0;
            ScanBudget budget = new ScanBudget();
            // One budget spans all lines, so many short lines still count toward the total
            // character limit.
            while ((line = readBoundedLine(reader, budget)) != null) {
                lineNumber++;
                if (lineNumber > MAX_OBJ_LINES) {
                    throw new IOException("OBJ has too many lines");
                }
                // Text after '#' is dropped and the rest trimmed, so "v 1 2 3 # tip" becomes "v 1
                // 2 3", and a trailing '\r' is removed.
                String value = content(line);
                // The trailing space keeps "vt" and "vn" lines out of this branch; directives
                // other than v, vt, vn and f are skipped without checks.
                if (value.startsWith("v ")) {
                    parseFiniteVector(value, 3, lineNumber);
                    vertices++;
                    if (vertices > MAX_VERTICES) throw new IOException("OBJ has too many vertices");
                } else if (value.startsWith("vt ")) {
                    parseFiniteVector(value, 2, lineNumber);
                    textureVertices++;
                    if (textureVertices > MAX_TEXTURE_VERTICES) throw new IOException("OBJ has too many texture vertices");
                } else if (value.startsWith("vn ")) {
                    parseFiniteVector(value, 3, lineNumber);
                    normals++;
                    if (normals > MAX_NORMALS) throw new IOException("OBJ has too many normals");
                } else if (value.startsWith("f ")) {
                    // fields[0] is "f", so at least three corners are required.
                    String[] fields = value.split("\\s+");
                    if (fields.length < 4) throw new IOException("invalid OBJ face at line " + lineNumber);
                    if (fields.length - 1 > MAX_FACE_VERTICES) {
                        throw new IOException("OBJ face has too many vertices at line " + lineNumber);
                    }
                    for (int index = 1; index < fields.length; index++) {
                        // Indices are checked against the counts read so far, so a face that
                        // refers to a vertex defined later fails.
                        validateFaceVertex(fields[index], vertices, textureVertices, normals, lineNumber);
                    }
                    // A face with n corners fans into n - 2 triangles; fields.length includes "f",
                    // so a quad gives 5 - 3 = 2.
                    triangles += fields.length - 3L;
                    if (triangles > MAX_TRIANGLES) throw new IOException("OBJ has too many triangles");
                }
            }
        }
        // These checks run after the whole file is read, so a file without faces or with too few
        // vertices fails at the end.
        if (vertices < 3) throw new IOException("OBJ contains fewer than three vertices");
        if (triangles == 0) throw new IOException("OBJ contains no renderable faces");
        return (int) triangles;
    }

    /** Fails unless the parsed triangle count is positive and matches the validated one. */
    public static void requireParsedTriangleCount(int expected, int actual) throws IOException {
        // Fails when either count is not positive, not only when the two counts differ.
        if (expected <= 0 || actual <= 0 || actual != expected) {
            throw new IOException("validated OBJ triangle count changed during parsing: expected "
                    + expected + ", got " + actual);
        }
    }

    /** Bounds source bytes while decoding OBJ as UTF-8. */
    public static BufferedReader boundedUtf8Reader(InputStream input) throws IOException {
        return boundedUtf8Reader(input, MAX_OBJ_BYTES);
    }

    public static BufferedReader boundedUtf8Reader(InputStream input, long maxBytes) throws IOException {
        if (input == null) throw new IOException("OBJ input stream is missing");
        // The limit must lie between 1 and MAX_OBJ_BYTES, so callers can only tighten the default
        // cap.
        if (maxBytes < 1L || maxBytes > MAX_OBJ_BYTES) throw new IOException("invalid asset byte limit");
        return new BufferedReader(new InputStreamReader(
                new BoundedInputStream(input, maxBytes), StandardCharsets.UTF_8));
    }

    /**
     * A mutable holder lets readBoundedLine keep one running character total across calls.
     */
    private static final class ScanBudget {
        private long characters;
    }

    /**
     * Reads one char at a time and ends a line only at '\n', which is counted toward the budget
     * but not returned. A last line without a newline is still returned, and null means end of
     * input with nothing read. The length check runs before the append, so a line of exactly
     * MAX_LINE_CHARACTERS is allowed and the next char throws.
     */
    private static String readBoundedLine(BufferedReader reader, ScanBudget budget) throws IOException {
        StringBuilder line = new StringBuilder(128);
        boolean readAny = false;
        while (true) {
            int value = reader.read();
            if (value < 0) return readAny ? line.toString() : null;
            readAny = true;
            budget.characters++;
            if (budget.characters > MAX_OBJ_CHARACTERS) throw new IOException("OBJ file is too large");
            if (value == '\n') return line.toString();
            if (line.length() >= MAX_LINE_CHARACTERS) throw new IOException("OBJ line is too long");
            line.append((char) value);
        }
    }

    /**
     * Counts bytes through both read methods and throws once the running total passes the limit.
     */
    private static final class BoundedInputStream extends FilterInputStream {
        private final long maximumBytes;
        private long bytes;

        private BoundedInputStream(InputStream input, long maximumBytes) {
            super(input);
            this.maximumBytes = maximumBytes;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            // A -1 end-of-stream result is not counted.
            if (value >= 0) account(1);
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0) account(read);
            return read;
        }

        private void account(long count) throws IOException {
            bytes += count;
            if (bytes > maximumBytes) throw new IOException("asset file is too large");
        }
    }

    /**
     * Tries the exact name first and lists the directory only when it does not exist.
     */
    private static Path resolveChildCaseAware(Path parent, String segment) throws IOException {
        Path exact = parent.resolve(segment);
        if (Files.exists(exact)) return exact;
        if (!Files.isDirectory(parent)) throw new IOException("missing import directory: " + parent);
        List<Path> matches = new ArrayList<>();
        try (Stream<Path> entries = Files.list(parent)) {
            entries.filter(path -> path.getFileName().toString().equalsIgnoreCase(segment))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .forEach(matches::add);
        }
        // No match means the segment is missing; two names such as "Bot.obj" and "bot.obj" make it
        // ambiguous.
        if (matches.size() != 1) {
            throw new IOException(matches.isEmpty()
                    ? "missing import asset component: " + segment
                    : "ambiguous case-insensitive import component: " + segment);
        }
        return matches.get(0);
    }

    /**
     * Backslashes and leading or trailing slashes are rejected, and splitting with -1 keeps empty
     * pieces, so "a//b" fails as a blank segment.
     */
    private static void validateSegments(String resourcePath) throws IOException {
        if (resourcePath.indexOf('\\') >= 0 || resourcePath.startsWith("/") || resourcePath.endsWith("/")) {
            throw new IOException("unsafe model resource path");
        }
        for (String segment : resourcePath.split("/", -1)) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                throw new IOException("unsafe model resource path segment");
            }
        }
    }

    private static String content(String line) {
        if (line == null) return "";
        int comment = line.indexOf('#');
        String value = comment < 0 ? line : line.substring(0, comment);
        return value.trim();
    }

    /**
     * fields[0] is the keyword, so "v 1 2" (three fields) fails when three components are needed.
     * At most seven values may follow the keyword, and only the required ones are parsed; NaN and
     * Infinity parse but fail the finite check.
     */
    private static void parseFiniteVector(String line, int minimumComponents, int lineNumber) throws IOException {
        String[] fields = line.split("\\s+");
        if (fields.length < minimumComponents + 1 || fields.length > 8) {
            throw new IOException("incomplete OBJ vector at line " + lineNumber);
        }
        for (int index = 1; index <= minimumComponents; index++) {
            try {
                float value = Float.parseFloat(fields[index]);
                if (!Float.isFinite(value)) throw new NumberFormatException("non-finite");
            } catch (NumberFormatException exception) {
                throw new IOException("invalid OBJ number at line " + lineNumber, exception);
            }
        }
    }

    /**
     * Accepts "7", "7/2", "7//4" and "7/2/4"; a blank texture or normal part is skipped, while the
     * vertex part is required.
     */
    private static void validateFaceVertex(String field, int vertices, int textureVertices, int normals, int lineNumber)
            throws IOException {
        String[] indices = field.split("/", -1);
        if (indices.length < 1 || indices.length > 3 || indices[0].isBlank()) {
            throw new IOException("invalid OBJ face index at line " + lineNumber);
        }
        validateIndex(indices[0], vertices, lineNumber);
        if (indices.length > 1 && !indices[1].isBlank()) {
            validateIndex(indices[1], textureVertices, lineNumber);
        }
        if (indices.length > 2 && !indices[2].isBlank()) {
            validateIndex(indices[2], normals, lineNumber);
        }
    }

    /**
     * Indices are 1-based and must not exceed the count read so far: with four vertices, "4"
     * passes while "0" and "5" fail. Negative indices, which count back from the end, are
     * rejected.
     */
    private static void validateIndex(String encoded, int available, int lineNumber) throws IOException {
        int index;
        try {
            index = Integer.parseInt(encoded);
        } catch (NumberFormatException exception) {
            throw new IOException("invalid OBJ index at line " + lineNumber, exception);
        }
        if (index < 0) {
            throw new IOException("negative OBJ indices are not supported consistently at line " + lineNumber);
        }
        if (index == 0 || available <= 0 || index > available) {
            throw new IOException("OBJ index outside source data at line " + lineNumber);
        }
    }
}
