/*
 * Runs a plain main-method regression suite over the texture registration gate, the texture id
 * builder and the text of two source files. Each check calls require, which throws
 * IllegalStateException on the first false condition, so the OK line prints only when all six
 * checks pass in the order main calls them. The gate checks drive reserve, reset, cancel and
 * isCurrent directly. The id checks build files in temporary directories and delete them in
 * finally blocks. The last check reads sources by relative path, so it must run from the project
 * root.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.common.ImportedTextureId;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Regression checks for imported OBJ/MTL texture registration and ids.
 * Among many concurrent callers for the same texture, only one may own the
 * GPU install.
 */
public final class ImportedTextureManagerSelfTest {

    private ImportedTextureManagerSelfTest() {}

    public static void main(String[] args) throws Exception {
        parallelAdmissionIsSingleOwner();
        reloadGenerationCannotEraseReplacement();
        canonicalIdsKeepEqualBasenamesDistinct();
        sanitizerCollisionsHaveStableDistinctRuntimeIds();
        externalSourceKeepsCategoryRuntimeIdentity();
        sourceContractKeepsGpuLifecycleOnRenderThread();
        System.out.println("ImportedTextureManagerSelfTest: OK");
    }

    /**
     * Thirty-two tasks on sixteen threads all block on one latch, so their reserve calls for the
     * same path start together and race. The test then requires one owner, one shared ticket
     * instance and one map entry.
     */
    private static void parallelAdmissionIsSingleOwner() throws Exception {
        ImportedTextureRegistrationGate gate = new ImportedTextureRegistrationGate();
        Path path = Path.of("parallel", "test.png").toAbsolutePath().normalize();
        // Daemon threads keep a stuck task from holding the JVM open, and shutdownNow at the end
        // interrupts any task that is still waiting.
        ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        CountDownLatch start = new CountDownLatch(1);
        AtomicInteger owners = new AtomicInteger();
        List<Future<ImportedTextureRegistrationGate.Ticket>> results = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            results.add(pool.submit(() -> {
                start.await();
                var admission = gate.reserve(path, "objanim:imported_texture/entity/test.png",
                        "objanim:imported_texture/test.png", "objanim:objanim_import/entity/test.png");
                if (admission.owner()) owners.incrementAndGet();
                return admission.ticket();
            }));
        }
        start.countDown();
        // The ten-second timeout turns a deadlocked reserve into a TimeoutException instead of a
        // hung test.
        var first = results.getFirst().get(10, TimeUnit.SECONDS);
        for (var result : results) {
            // Uses == rather than equals, because two separately built Ticket records with equal
            // fields would pass equals while still being two admissions.
            require(result.get(10, TimeUnit.SECONDS) == first,
                    "all duplicate callers must share the exact ticket");
        }
        pool.shutdownNow();
        // The owner count is read only after every future has completed, so all increments are
        // visible.
        require(owners.get() == 1, "exactly one caller may decode and dispatch");
        require(gate.size() == 1 && gate.isCurrent(first), "winning ticket remains current");
    }

    /**
     * Trace: the old ticket has generation 0, and reset moves the generation to 1 and empties the
     * map. The fresh reserve then owns a generation-1 ticket. Cancelling the old ticket fails
     * because the map holds the unequal fresh one. Cancelling the fresh ticket empties the map, so
     * the retry becomes owner again.
     */
    private static void reloadGenerationCannotEraseReplacement() {
        ImportedTextureRegistrationGate gate = new ImportedTextureRegistrationGate();
        Path path = Path.of("reload", "test.png").toAbsolutePath().normalize();
        var oldTicket = gate.reserve(path, "old", "legacy", "old-runtime").ticket();
        gate.reset();
        var fresh = gate.reserve(path, "new", "legacy", "new-runtime");
        require(fresh.owner(), "new generation must own a replacement registration");
        require(!gate.isCurrent(oldTicket), "old queued upload must be stale after reload");
        require(!gate.cancel(oldTicket), "stale cleanup must not erase the replacement");
        require(gate.isCurrent(fresh.ticket()), "replacement survives stale cleanup");
        require(gate.cancel(fresh.ticket()), "decode/install failure must roll back current owner");
        require(gate.reserve(path, "retry", "legacy", "retry-runtime").owner(),
                "a failed decode must be retryable");
    }

    /**
     * Two files named shared.png sit under the entity and block category folders. They must get
     * different canonical aliases and runtime locations but the same legacy alias, so a
     * basename-only lookup can still spot the clash.
     */
    private static void canonicalIdsKeepEqualBasenamesDistinct() throws Exception {
        Path temp = Files.createTempDirectory("objanim-texture-id-");
        try {
            Path importBase = temp.resolve("objanim").resolve("import");
            Path entity = importBase.resolve("entity").resolve("shared.png");
            Path block = importBase.resolve("block").resolve("shared.png");
            Files.createDirectories(entity.getParent());
            Files.createDirectories(block.getParent());
            Files.writeString(entity, "entity", StandardCharsets.UTF_8);
            Files.writeString(block, "block", StandardCharsets.UTF_8);
            var entityId = ImportedTextureId.forPath(entity, "entity", importBase);
            var blockId = ImportedTextureId.forPath(block, "block", importBase);
            require(!entityId.canonicalAlias().equals(blockId.canonicalAlias()),
                    "category must be part of the canonical alias");
            require(!entityId.runtimeLocation().equals(blockId.runtimeLocation()),
                    "equal basenames in different categories need distinct GPU ids");
            require(entityId.legacyAlias().equals(blockId.legacyAlias()),
                    "legacy basename collision remains detectable for fail-closed aliasing");
        } finally {
            deleteRecursively(temp);
        }
    }

    /**
     * The file names differ only by a space versus an underscore. Both ids must stay distinct, and
     * a second forPath call on the first file must give the same canonical alias.
     */
    private static void sanitizerCollisionsHaveStableDistinctRuntimeIds() throws Exception {
        Path temp = Files.createTempDirectory("objanim-texture-collision-");
        try {
            Path base = temp.resolve("objanim/import");
            Path first = base.resolve("entity/a b.png");
            Path second = base.resolve("entity/a_b.png");
            // Both files share the entity folder, so creating the first parent also covers the
            // second file.
            Files.createDirectories(first.getParent());
            Files.writeString(first, "first", StandardCharsets.UTF_8);
            Files.writeString(second, "second", StandardCharsets.UTF_8);
            var one = ImportedTextureId.forPath(first, "entity", base);
            var two = ImportedTextureId.forPath(second, "entity", base);
            require(!one.canonicalAlias().equals(two.canonicalAlias()),
                    "same-category sanitizer collisions need unique canonical aliases");
            require(!one.runtimeLocation().equals(two.runtimeLocation()),
                    "same-category sanitizer collisions need unique runtime ids");
            require(one.canonicalAlias().equals(ImportedTextureId.forPath(first, "entity", base).canonicalAlias()),
                    "collision ids must be deterministic");
        } finally {
            deleteRecursively(temp);
        }
    }

    /**
     * The texture lies outside the import base. The category is read back from a gate ticket
     * through categoryOf, and the id is rebuilt against an unrelated import root. The rebuilt
     * runtime location must equal the first one.
     */
    private static void externalSourceKeepsCategoryRuntimeIdentity() throws Exception {
        Path temp = Files.createTempDirectory("objanim-external-texture-");
        try {
            Path external = temp.resolve("mtl/nested/shared.png");
            Files.createDirectories(external.getParent());
            Files.writeString(external, "image", StandardCharsets.UTF_8);
            var original = ImportedTextureId.forPath(external, "entity", temp.resolve("objanim/import"));
            require(original.runtimeLocation().toString().contains("/entity/"),
                    "external MTL source retains its originally selected category");
            var gate = new ImportedTextureRegistrationGate();
            var ticket = gate.reserve(original.canonicalPath(), original.canonicalAlias(),
                    original.legacyAlias(), original.runtimeLocation().toString()).ticket();
            String restoredCategory = ImportedTextureRegistrationGate.categoryOf(ticket);
            var restored = ImportedTextureId.forPath(external, restoredCategory,
                    temp.resolve("different/import/root"));
            require(restored.runtimeLocation().equals(original.runtimeLocation()),
                    "reload descriptor must reproduce the exact external runtime id");
        } finally {
            deleteRecursively(temp);
        }
    }

    /**
     * Checks source text with plain substring matches, so renaming or reformatting any quoted
     * statement fails the test even when behaviour is unchanged.
     */
    private static void sourceContractKeepsGpuLifecycleOnRenderThread() throws Exception {
        Path managerPath = Path.of("src/main/java/com/draritix/objanim/client/ImportedTextureManager.java");
        String source = Files.readString(managerPath, StandardCharsets.UTF_8);
        // indexOf finds first occurrences only. The check holds when the first DynamicTexture
        // construction appears somewhere after the first mention of installOnRenderThread.
        int installMethod = source.indexOf("installOnRenderThread(");
        int dynamicTexture = source.indexOf("new DynamicTexture(image)");
        require(installMethod >= 0 && dynamicTexture > installMethod,
                "DynamicTexture construction belongs inside installOnRenderThread");
        require(source.contains("RenderSystem.assertOnRenderThread();"),
                "GPU lifecycle method must assert the render thread");
        require(source.contains("mc.execute(install);"),
                "worker callers must enqueue a non-blocking game-thread install");
        require(source.contains("textureManager.release(location);"),
                "reload must release removed/old dynamic textures on the render thread");
        require(source.contains("try (Stream<Path> paths = Files.walk(dir))"),
                "nested import directory stream must be closed deterministically");
        require(source.contains("priorSources = GATE.snapshot()"),
                "reload must retain still-existing external MTL texture sources");
        require(source.contains("AMBIGUOUS_LEGACY_ALIASES.contains(originalRl)"),
                "ambiguous basename fallback must fail closed after exact binding lookup");
        require(source.contains("if (uniqueTexture != null) return null;"),
                "concurrent init must prove a basename fallback unique before selecting it");
        require(source.contains("ImportedTextureRegistrationGate.categoryOf(source)"),
                "reload must preserve external source category and runtime identity");
        // A negative check: the test fails if this text appears anywhere in the manager source.
        require(!source.contains("ABSOLUTE_PATH_TO_RL.containsKey"),
                "check-then-act path admission must not return");
        String loader = Files.readString(Path.of("src/main/java/com/draritix/objanim/common/OBJLoader.java"),
                StandardCharsets.UTF_8);
        require(loader.contains("ImportedTextureId.forFile(textureFile, category)"),
                "OBJ loader and texture manager must share canonical ids");
    }

    /**
     * Sorting by path depth, deepest first, removes each file and subfolder before its parent
     * directory, so every directory is empty when it is deleted. The walk stream is closed by
     * try-with-resources.
     */
    private static void deleteRecursively(Path root) throws Exception {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Every failure message gets the same prefix so the cause is easy to spot in the output.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Imported texture regression: " + message);
        }
    }
}
