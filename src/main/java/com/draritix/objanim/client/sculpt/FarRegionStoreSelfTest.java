/*
 * Exercises the far-region cache end to end from a plain main in a temporary directory, and throws
 * AssertionError at the first failed check. Each scenario uses its own region coordinates, so one
 * scenario's generations and marker files do not interfere with another's. The store's self-test
 * hooks supply the controls the scenarios need: waiting for asynchronous invalidation I/O,
 * dropping the in-memory generation to mimic a restart, and pausing a writer just before it
 * commits. The scenarios cover round trips, invalidation, restart, a writer racing an
 * invalidation, and several kinds of damaged blobs. At the end the directory is checked for
 * leftover ".tmp" files and then deleted recursively.
 */
package com.draritix.objanim.client.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Self-test for the far-region store: save/load round trips, invalidation,
 * simulated restarts, a stale writer racing an invalidation, and corrupt or
 * truncated blobs. Runs as a plain main against a temporary directory.
 */
public final class FarRegionStoreSelfTest {
    private FarRegionStoreSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // A fresh directory per run means no earlier blobs or ".invalid" markers can affect the
        // generation-zero assumptions below.
        Path root = Files.createTempDirectory("objanim-far-region-selftest-");
        try {
            FarRegionStore.Context context = FarRegionStore.contextForSelfTest(root);
            int rx = -7;
            int rz = 11;
            int minY = -64;

            // Normal load/save round trip.
            FarRegionStore.GridData original = grid(minY, 5);
            // A region that has never been touched must report generation 0; later saves and loads
            // for this region pass this value back.
            long generation = FarRegionStore.generation(context, rx, rz);
            require(generation == 0L, "fresh cache generation was not zero");
            require(FarRegionStore.save(context, rx, rz, generation, original, minY),
                    "initial atomic save failed");
            // The load is made under the same generation the save used, so any field that fails to
            // round-trip is reported by requireSame.
            requireSame(original, FarRegionStore.loadForSelfTest(context, rx, rz, generation, minY), "initial round trip");

            // Invalidation advances the generation and hides the stored snapshot.
            long afterInvalidate = FarRegionStore.invalidate(context, rx, rz);
            // Any change in the generation counts as an advance; the test does not depend on the
            // exact new value.
            require(afterInvalidate != generation, "invalidation did not advance generation");
            require(FarRegionStore.loadForSelfTest(context, rx, rz, afterInvalidate, minY) == null,
                    "in-memory tombstone exposed stale data");

            // A save under the old generation must be rejected.
            require(!FarRegionStore.save(context, rx, rz, generation, grid(minY, 90), minY),
                    "stale worker overwrote invalidated generation");
            // The marker write and blob deletion run asynchronously, so the file checks below
            // would be racy without this wait.
            FarRegionStore.awaitInvalidationIoForSelfTest();
            Path file = FarRegionStore.dataFileForSelfTest(context, rx, rz);
            // The persistent marker is a sibling of the data file with ".invalid" appended to its
            // full file name.
            Path tombstone = file.resolveSibling(file.getFileName() + ".invalid");
            require(Files.isRegularFile(tombstone), "persistent invalidation marker missing");
            require(!Files.exists(file), "invalidated blob survived async deletion");

            // Simulate a restart: the marker persists while the volatile
            // generation is gone, then a fresh generation is saved.
            FarRegionStore.simulateRestartForSelfTest(context, rx, rz);
            // After the simulated restart the generation is back to 0, so only the on-disk marker
            // can still hide the old data.
            long afterRestart = FarRegionStore.generation(context, rx, rz);
            require(afterRestart == 0L, "restart simulation retained volatile generation");
            require(FarRegionStore.loadForSelfTest(context, rx, rz, afterRestart, minY) == null,
                    "persistent marker was ignored after restart");
            FarRegionStore.GridData fresh = grid(minY, 37);
            require(FarRegionStore.save(context, rx, rz, afterRestart, fresh, minY),
                    "fresh post-restart save failed");
            // A valid save under the current generation must remove the marker; otherwise the
            // fresh data just written would stay hidden.
            require(!Files.exists(tombstone), "valid replacement did not clear tombstone");
            requireSame(fresh, FarRegionStore.loadForSelfTest(context, rx, rz, afterRestart, minY),
                    "post-restart round trip");

            // A stale writer held just before its commit while the region is
            // invalidated must not publish its data.
            int raceX = -13;
            int raceZ = -17;
            // The race region gets a valid blob first, so the test can also check that the stale
            // writer does not recreate a deleted file.
            long beforeRaceInvalidation = FarRegionStore.generation(context, raceX, raceZ);
            require(FarRegionStore.save(context, raceX, raceZ, beforeRaceInvalidation,
                    grid(minY, 61), minY), "overlap setup save failed");
            // tempCreated tells the main thread the writer has reached the pre-commit hook;
            // releaseCommitter lets the writer continue.
            CountDownLatch tempCreated = new CountDownLatch(1);
            CountDownLatch releaseCommitter = new CountDownLatch(1);
            // Stays null if the writer thread never finishes, which the FALSE check at the end
            // treats as a failure.
            AtomicReference<Boolean> staleSaveResult = new AtomicReference<>();
            // The hook runs on the writer thread inside save and blocks it for up to 5 seconds, so
            // the invalidation can land between the writer's start and its commit.
            FarRegionStore.setBeforeCommitHookForSelfTest(() -> {
                tempCreated.countDown();
                try {
                    if (!releaseCommitter.await(5, TimeUnit.SECONDS)) {
                        throw new AssertionError("stale writer commit gate timed out");
                    }
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("stale writer interrupted", exception);
                }
            });
            Thread staleWriter = new Thread(() -> staleSaveResult.set(
                    FarRegionStore.save(context, raceX, raceZ, beforeRaceInvalidation,
                            grid(minY, 73), minY)), "far-region-stale-writer-test");
            try {
                staleWriter.start();
                // Invalidating only after the writer is parked guarantees the overlap; without
                // this wait the invalidation could finish before the save even began.
                require(tempCreated.await(5, TimeUnit.SECONDS),
                        "stale writer never reached pre-commit gate");
                long invalidatedDuringWrite = FarRegionStore.invalidate(context, raceX, raceZ);
                require(invalidatedDuringWrite != beforeRaceInvalidation,
                        "overlap invalidation did not advance generation");
                releaseCommitter.countDown();
                // The join has a timeout so a hung writer fails the test through the isAlive check
                // instead of blocking forever.
                staleWriter.join(TimeUnit.SECONDS.toMillis(5));
                require(!staleWriter.isAlive(), "stale writer did not finish");
            } finally {
                // Released again here so an assertion failure above cannot leave the writer
                // blocked; the hook is cleared so that later saves are not gated.
                releaseCommitter.countDown();
                FarRegionStore.setBeforeCommitHookForSelfTest(null);
            }
            // Boolean.FALSE.equals also rejects null, which catches a writer that threw instead of
            // returning.
            require(Boolean.FALSE.equals(staleSaveResult.get()),
                    "overlapping stale writer committed after invalidation");
            FarRegionStore.awaitInvalidationIoForSelfTest();
            Path raceFile = FarRegionStore.dataFileForSelfTest(context, raceX, raceZ);
            Path raceTombstone = raceFile.resolveSibling(raceFile.getFileName() + ".invalid");
            require(Files.isRegularFile(raceTombstone), "overlap tombstone missing");
            require(!Files.exists(raceFile), "overlapping stale writer recreated data blob");
            FarRegionStore.simulateRestartForSelfTest(context, raceX, raceZ);
            // Generation 0 is used because the simulated restart resets the volatile generation,
            // as already checked for the first region.
            require(FarRegionStore.loadForSelfTest(context, raceX, raceZ, 0L, minY) == null,
                    "restart exposed overlap-invalidated non-resident blob");
            // A load that finds the data hidden must leave the marker in place, or a second
            // restart would expose the blob.
            require(Files.isRegularFile(raceTombstone), "restart/load removed overlap tombstone");

            // The reader must discard damaged or truncated blobs.
            int damagedX = 7;
            int damagedZ = -11;
            // All corruption cases reuse this one generation, because nothing invalidates the
            // region between re-saves.
            long damagedGeneration = FarRegionStore.generation(context, damagedX, damagedZ);
            require(FarRegionStore.save(context, damagedX, damagedZ, damagedGeneration,
                    grid(minY, 51), minY), "corruption setup save failed");
            Path damagedFile = FarRegionStore.dataFileForSelfTest(context, damagedX, damagedZ);
            byte[] grid = Files.readAllBytes(damagedFile);
            // A single byte is overwritten in place while the length stays the same, so the reader
            // has to detect bad content rather than a short file.
            grid[5] = 'A';
            Files.write(damagedFile, grid, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            require(FarRegionStore.loadForSelfTest(context, damagedX, damagedZ, damagedGeneration, minY) == null,
                    "malformed grid was accepted");

            // Each case first writes a valid blob again, so every damage test starts from data
            // that would otherwise load.
            require(FarRegionStore.save(context, damagedX, damagedZ, damagedGeneration,
                    grid(minY, 51), minY), "malformed-palette setup save failed");
            byte[] palette = Files.readAllBytes(damagedFile);
            boolean replaced = false;
            // The first ':' found from byte 13 onward is replaced; the loop stops after one
            // replacement, so only a single palette id is damaged.
            for (int i = 13; i < palette.length; i++) {
                if (palette[i] == ':') {
                    palette[i] = '?';
                    replaced = true;
                    break;
                }
            }
            require(replaced, "palette id delimiter was not found");
            Files.write(damagedFile, palette, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            require(FarRegionStore.loadForSelfTest(context, damagedX, damagedZ, damagedGeneration, minY) == null,
                    "malformed palette id was accepted");

            require(FarRegionStore.save(context, damagedX, damagedZ, damagedGeneration,
                    grid(minY, 51), minY), "truncation setup save failed");
            // The whole blob is replaced by two bytes, which tests the reader's handling of input
            // that ends early.
            Files.write(damagedFile, new byte[] {'O', 'A'}, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            require(FarRegionStore.loadForSelfTest(context, damagedX, damagedZ, damagedGeneration, minY) == null,
                    "truncated blob was accepted");

            require(FarRegionStore.save(context, damagedX, damagedZ, damagedGeneration,
                    grid(minY, 52), minY), "corrupt-header setup save failed");
            byte[] corruptHeader = Files.readAllBytes(damagedFile);
            // Flipping the lowest bit of the first byte leaves the rest of the blob intact, so
            // only the header check can reject it.
            corruptHeader[0] ^= 0x01;
            Files.write(damagedFile, corruptHeader, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            require(FarRegionStore.loadForSelfTest(context, damagedX, damagedZ, damagedGeneration, minY) == null,
                    "bad-magic blob was accepted");

            // After invalidation the persistent marker must keep hiding a
            // recreated corrupt blob, even across a restart.
            long afterCorrupt = FarRegionStore.invalidate(context, damagedX, damagedZ);
            // The invalidation deleted the blob asynchronously; waiting here keeps that deletion
            // from removing the junk file written next.
            FarRegionStore.awaitInvalidationIoForSelfTest();
            Path corruptTombstone = damagedFile.resolveSibling(damagedFile.getFileName() + ".invalid");
            require(Files.isRegularFile(corruptTombstone), "corrupt-region marker missing");
            // CREATE is needed because the invalidation has already deleted the data file.
            Files.write(damagedFile, new byte[] {1, 2, 3}, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            FarRegionStore.simulateRestartForSelfTest(context, damagedX, damagedZ);
            // The marker alone must hide the blob: after the restart the generation is 0 and the
            // file on disk is junk.
            require(FarRegionStore.loadForSelfTest(context, damagedX, damagedZ, 0L, minY) == null,
                    "persistent marker exposed recreated corrupt blob");
            require(Files.isRegularFile(corruptTombstone), "failed load removed persistent marker");
            require(afterCorrupt != damagedGeneration, "corrupt-region invalidation did not advance generation");

            // No test path may leak a temporary file.
            try (Stream<Path> listed = Files.list(root)) {
                // Files.list looks only at the top level of root, so this check finds only .tmp
                // files placed directly in the root directory.
                require(listed.noneMatch(path -> path.getFileName().toString().endsWith(".tmp")),
                        "temporary cache file leaked after atomic replace");
            }
            System.out.println("FarRegionStoreSelfTest: OK");
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                // Reverse order visits children before their parent directories, so each directory
                // is empty when it is deleted; failed deletes are ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try { Files.deleteIfExists(path); } catch (Exception ignored) { }
                });
            }
        }
    }

    /**
     * Builds deterministic test data from base; bases under 20 give a 3x3 grid and all others a
     * 4x4 grid, so the tests cover both sizes.
     */
    private static FarRegionStore.GridData grid(int minY, int base) {
        FarRegionStore.GridData result = new FarRegionStore.GridData(base < 20 ? 3 : 4);
        for (int x = 0; x < result.grid; x++) {
            for (int z = 0; z < result.grid; z++) {
                // Only h is set at cell (0,0); the other arrays keep whatever GridData's
                // constructor put there.
                if (x == 0 && z == 0) {
                    // Empty sample uses the minY - 1 sentinel.
                    result.h[x][z] = minY - 1;
                    continue;
                }
                // For example, with minY -64 and base 5, cell (1,2) gets height -64 + 5 + 3 + 2 =
                // -54.
                result.h[x][z] = minY + base + x * 3 + z;
                result.tint[x][z] = 0x224400 + base + x * 17 + z;
                result.map[x][z] = 0x775500 + base + x * 11 + z;
                // Two 4-bit values are packed at bit 20 and bit 4; for base 5 at (1,2) this gives
                // 6 << 20 | 7 << 4 = 6291568.
                result.light[x][z] = ((base + x) & 15) << 20 | ((base + z) & 15) << 4;
                result.blockId[x][z] = ((x + z) & 1) == 0 ? "minecraft:stone" : "minecraft:dirt";
            }
        }
        return result;
    }

    /**
     * Compares every cell of all five arrays, including (0,0), and fails at the first field that
     * differs.
     */
    private static void requireSame(FarRegionStore.GridData expected, FarRegionStore.GridData actual,
                                    String label) {
        require(actual != null, label + " returned null");
        require(actual.grid == expected.grid, label + " changed grid size");
        for (int x = 0; x < expected.grid; x++) {
            for (int z = 0; z < expected.grid; z++) {
                require(actual.h[x][z] == expected.h[x][z], label + " changed height");
                require(actual.tint[x][z] == expected.tint[x][z], label + " changed tint");
                require(actual.map[x][z] == expected.map[x][z], label + " changed map color");
                require(actual.light[x][z] == expected.light[x][z], label + " changed light");
                require(Objects.equals(actual.blockId[x][z], expected.blockId[x][z]),
                        label + " changed block palette id");
            }
        }
    }

    /**
     * Throws AssertionError directly, so the checks run even when JVM assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
