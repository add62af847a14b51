/*
 * Runs a standalone self-check of AnimationSetAssetPolicy from main, throwing AssertionError on
 * the first broken expectation and printing OK only when every check passes. The checks cover OBJ
 * inspection through a reader supplier, the parsed-versus-preflight triangle count, stream size
 * limits, and path resolution for packaged and imported assets. Each negative case counts as
 * passing only when the policy throws IOException. The import checks build a real temporary
 * directory tree and delete it afterwards, even if a check fails.
 */
package com.draritix.objanim.client.gui.animator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public final class AnimationSetAssetPolicySelfTest {
    private AnimationSetAssetPolicySelfTest() {}

    /**
     * The checks share no state, so their order only decides which failure is reported first.
     */
    public static void main(String[] args) throws Exception {
        inspectValidAndInvalidObj();
        parserOutputMustMatchPreflight();
        malformedDebugCubeSizedObjIsRejected();
        scanIsSinglePassAndBounded();
        importedPathIsContainedAndCaseAware();
        System.out.println("AnimationSetAssetPolicySelfTest: OK");
    }

    private static void parserOutputMustMatchPreflight() throws Exception {
        // Matching counts must pass silently, while a count of 1 against a preflight count of 2
        // must throw IOException.
        AnimationSetAssetPolicy.requireParsedTriangleCount(2, 2);
        boolean mismatchRejected = false;
        try {
            AnimationSetAssetPolicy.requireParsedTriangleCount(2, 1);
        } catch (IOException expected) {
            mismatchRejected = true;
        }
        require(mismatchRejected,
                "parser geometry with a different triangle count passed validated preflight");
    }

    private static void inspectValidAndInvalidObj() throws Exception {
        String valid = "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n";
        int triangles = AnimationSetAssetPolicy.inspectObj(
                () -> new BufferedReader(new StringReader(valid)));
        require(triangles == 1, "valid triangle was rejected");

        // The face comes before any vertex, so passing this requires indices to be checked against
        // vertices already declared, not against the whole file.
        expectFailure("f 1 2 3\nv 0 0 0\nv 1 0 0\nv 0 1 0\n",
                "forward vertex references were accepted");
        // Relative indices -3 -2 -1 would point at the three vertices, yet the policy is expected
        // to reject them outright.
        expectFailure("v 0 0 0\nv 1 0 0\nv 0 1 0\nf -3 -2 -1\n",
                "negative indices were accepted inconsistently");
        // Three valid vertices with no face still fail, so a source must contain at least one
        // triangle.
        expectFailure("v 0 0 0\nv 1 0 0\nv 0 1 0\n",
                "face-less OBJ accepted");
        expectFailure("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 4\n",
                "out-of-range face accepted");
        expectFailure("v NaN 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n",
                "non-finite vertex accepted");

        boolean packagedTraversal = false;
        try {
            // The ".." segment must be refused by the packaged-path check itself, without any file
            // being opened.
            AnimationSetAssetPolicy.validatePackagedPath("objanim", "models/../secret.obj");
        } catch (IOException expected) {
            packagedTraversal = true;
        }
        require(packagedTraversal, "packaged traversal was accepted");
    }

    private static void malformedDebugCubeSizedObjIsRejected() throws Exception {
        StringBuilder obj = new StringBuilder();
        // The three low bits of 0..7 give the eight corners of a unit cube, for example index 5
        // (binary 101) gives "v 1 0 1".
        for (int index = 0; index < 8; index++) {
            obj.append("v ").append(index & 1).append(' ')
                    .append((index >> 1) & 1).append(' ')
                    .append((index >> 2) & 1).append('\n');
        }
        for (int face = 0; face < 11; face++) {
            obj.append("f 1 2 3\n");
        }
        // This twelfth face names vertex 9 while only 8 exist, so the file must fail even though
        // its vertex and face counts look like a cube's.
        obj.append("f 1 2 9\n");
        expectFailure(obj.toString(),
                "malformed twelve-triangle source could masquerade as the debug cube");
    }

    private static void scanIsSinglePassAndBounded() throws Exception {
        AtomicInteger opens = new AtomicInteger();
        String obj = "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n";
        // The supplier counts each open, so a result of 1 proves inspection reads the source once
        // instead of reopening it for a second pass.
        int triangles = AnimationSetAssetPolicy.inspectObj(() -> {
            opens.incrementAndGet();
            return new BufferedReader(new StringReader(obj));
        });
        require(triangles == 1 && opens.get() == 1, "OBJ validation reopened the asset");

        // One comment line of 262145 characters, with no newline, must fail on length alone even
        // though comments carry no geometry.
        String oversizedLine = "#" + "x".repeat(262144);
        expectFailure(oversizedLine, "oversized OBJ line was accepted");

        boolean byteLimit = false;
        // Nine zero bytes against a budget of 8 must make the bounded reader throw while being
        // read, before any parser sees the data.
        try (BufferedReader reader = AnimationSetAssetPolicy.boundedUtf8Reader(
                new ByteArrayInputStream(new byte[9]), 8L)) {
            while (reader.read() >= 0) {
                // Drain until the bounded reader reports its budget.
            }
        } catch (IOException expected) {
            byteLimit = true;
        }
        require(byteLimit, "asset byte budget was not enforced before parsing");
    }

    private static void importedPathIsContainedAndCaseAware() throws Exception {
        // A fresh temporary root keeps the test apart from real assets and is removed in the
        // finally block.
        Path root = Files.createTempDirectory("objanim-animation-set-asset-");
        try {
            Path directory = root.resolve("objanim/import/entity");
            Files.createDirectories(directory);
            Path model = directory.resolve("Miner.obj");
            Files.writeString(model, "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
            // The file on disk is named Miner.obj but is requested as miner.obj, and the result
            // must still equal the file's real path.
            AnimationSetAssetPolicy.ImportAsset resolved = AnimationSetAssetPolicy.resolveImport(
                    root, "objanim", "import/entity/miner.obj");
            require(resolved.file().equals(model.toRealPath())
                            && resolved.triangleCount() == 1,
                    "case-aware sanctioned import did not resolve");

            boolean missing = false;
            try {
                AnimationSetAssetPolicy.resolveImport(
                        root, "objanim", "import/entity/missing.obj");
            } catch (IOException expected) {
                missing = true;
            }
            require(missing, "missing imported model was accepted");

            // This file sits one level above the import folder, so reaching it through
            // "import/../" must be refused even though it exists and is valid OBJ.
            Path outside = root.resolve("objanim/secret.obj");
            Files.writeString(outside, "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
            boolean traversal = false;
            try {
                AnimationSetAssetPolicy.resolveImport(
                        root, "objanim", "import/../secret.obj");
            } catch (IOException expected) {
                traversal = true;
            }
            require(traversal, "import traversal was accepted");

            // A directory whose name ends in .obj must not pass just because of its extension.
            Path disguisedDirectory = directory.resolve("folder.obj");
            Files.createDirectories(disguisedDirectory);
            boolean directoryAccepted = false;
            try {
                AnimationSetAssetPolicy.resolveImport(
                        root, "objanim", "import/entity/folder.obj");
                directoryAccepted = true;
            } catch (IOException expected) {
                // Expected: a directory is not a readable OBJ.
            }
            require(!directoryAccepted, "directory was accepted as readable OBJ");
        } finally {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order puts each child path before its parent, so files and subfolders
                // are deleted before the directories holding them.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * Wraps the text in a fresh reader per call and reports the message when inspection returns
     * instead of throwing IOException.
     */
    private static void expectFailure(String obj, String message) throws Exception {
        boolean rejected = false;
        try {
            AnimationSetAssetPolicy.inspectObj(() -> new BufferedReader(new StringReader(obj)));
        } catch (IOException expected) {
            rejected = true;
        }
        require(rejected, message);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
