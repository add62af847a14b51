/*
 * Stores far-region height grids as one binary file per region, guarded by a generation number per
 * file path. `invalidate` raises the generation and records it in `INVALIDATED`, then a single
 * background thread writes a `.invalid` tombstone and deletes the data file. `save` serializes to
 * a temp file outside the lock, then under the per-file lock rechecks the generation, moves the
 * file into place, removes the tombstone and clears the pending invalidation. `load` refuses to
 * read while a tombstone or pending invalidation exists and checks the generation before and after
 * reading. Callers read `generation()` before computing data and pass that value to `save`/`load`,
 * so results computed before an invalidation are dropped.
 */
package com.draritix.objanim.client.sculpt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistente Far-Regionsdaten unter <code>world/objanim_far</code>. Auf Clients ohne
 * Singleplayer-Welt wird an den Server-Adressnamen im Spielverzeichnis ausgewichen. Format v3:
 * Palette von Block-IDs plus Höhen relativ zu minY, Farben und kompaktes Licht. Schreibzugriffe
 * sind generationsgebunden, atomar und serialisiert.
 */
public final class FarRegionStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("FarRegionStore");
    /**
     * Header tag written first by `save`; `load` returns null on any other value.
     */
    private static final int MAGIC = 0x4F414652;
    private static final int VERSION = 3;
    /**
     * One counter shared by all regions, so every invalidation gets a unique value above 0, while
     * 0 means a region was never invalidated in this run.
     */
    private static final AtomicLong NEXT_GENERATION = new AtomicLong();
    /**
     * Current generation per data file path; a missing entry counts as 0.
     */
    private static final ConcurrentHashMap<Path, Long> GENERATIONS = new ConcurrentHashMap<>();
    /**
     * Generation of the last `invalidate` that no committed `save` has cleared yet; while present
     * it blocks loading and supplies the value the background task writes into the tombstone.
     */
    private static final ConcurrentHashMap<Path, Long> INVALIDATED = new ConcurrentHashMap<>();
    /**
     * One monitor per path, created through `computeIfAbsent` so all threads working on the same
     * file synchronize on the same object.
     */
    private static final ConcurrentHashMap<Path, Object> FILE_LOCKS = new ConcurrentHashMap<>();
    /**
     * A single worker runs tombstone writes one after another in submission order; as a daemon it
     * does not keep the JVM alive.
     */
    private static final ExecutorService INVALIDATION_IO =
        Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "objanim-far-region-invalidate");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
    /**
     * Volatile so a hook set by a test thread is seen by the thread running `save`.
     */
    private static volatile Runnable beforeCommitHookForSelfTest;

    private FarRegionStore() {}

    /** Die Dimension ist bereits im Pfadnamen enthalten. */
    public record Context(Path baseDir) {
        public Context {
            // Absolute, normalized paths make the same directory produce equal keys in the maps
            // above, however it was spelled.
            if (baseDir != null) baseDir = baseDir.toAbsolutePath().normalize();
        }
    }

    /** Quadratisches Raster; h absolut. */
    public static final class GridData {
        public final int grid;
        public final int[][] h;
        public final int[][] tint;
        public final int[][] map;
        public final int[][] light;
        /** Oberflächenblock; null oder leer wird beim Speichern zu minecraft:stone. */
        public final String[][] blockId;
        /** Optionale Oberflächenklasse; wird nicht gespeichert. */
        public final byte[][] surfaceKind;
        /** Optionale UV-Koordinaten; werden nicht gespeichert. */
        public final float[][][] spriteUv;

        public GridData(int grid) {
            this.grid = grid;
            h = new int[grid][grid];
            tint = new int[grid][grid];
            map = new int[grid][grid];
            light = new int[grid][grid];
            blockId = new String[grid][grid];
            surfaceKind = new byte[grid][grid];
            spriteUv = new float[grid][grid][];
        }
    }

    /**
     * Singleplayer stores under the world folder, multiplayer under the game directory per
     * sanitized server address, and otherwise returns null; any exception also yields null, which
     * turns every store operation into a no-op.
     */
    private static Path baseDir(ClientLevel level) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Path root;
            if (mc.getSingleplayerServer() != null) {
                root = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).resolve("objanim_far");
            } else if (mc.getCurrentServer() != null) {
                // Lowercases the address and replaces every character outside a-z, 0-9, '.', '_'
                // and '-', so "My-Server:25565" becomes "my-server_25565".
                String server = mc.getCurrentServer().ip.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9._-]", "_");
                root = FMLPaths.GAMEDIR.get().resolve("objanim_far").resolve(server);
            } else {
                return null;
            }
            ResourceLocation dim = level.dimension().location();
            // Dimension `minecraft:the_nether` becomes the folder `minecraft_the_nether`; slashes
            // in the path are flattened too.
            return root.resolve(dim.getNamespace() + "_" + dim.getPath().replace('/', '_'));
        } catch (Throwable t) { return null; }
    }

    /** Ermittelt den Speicherort für das Level; ohne Level ist der Kontext leer. */
    public static Context captureContext(ClientLevel level) {
        return level == null ? new Context(null) : new Context(baseDir(level));
    }

    static Context contextForSelfTest(Path baseDir) {
        return new Context(baseDir);
    }

    static void awaitInvalidationIoForSelfTest() throws Exception {
        // Because the executor has one thread, waiting for this empty task returns only after
        // every tombstone task queued earlier has finished.
        INVALIDATION_IO.submit(() -> { }).get();
    }

    /** Test-only: der Hook läuft zwischen Serialisierung und Commit. */
    static void setBeforeCommitHookForSelfTest(Runnable hook) {
        beforeCommitHookForSelfTest = hook;
    }

    /**
     * Test-only: entfernt nur den laufzeitlokalen Generationszustand, als wäre der Client neu gestartet.
     * Invalidierungsmarker und alle veröffentlichten Dateien bleiben unverändert.
     * Diese Methode ist kein öffentlicher Cache-Löscher und darf nicht im Spielpfad aufgerufen werden.
     */
    static void simulateRestartForSelfTest(Context context, int regX, int regZ) {
        Path file = fileFor(context, regX, regZ);
        // After this, `generation()` reads 0 again, so loading depends only on the tombstone still
        // on disk.
        if (file == null) return;
        GENERATIONS.remove(file);
        INVALIDATED.remove(file);
        FILE_LOCKS.remove(file);
    }

    static Path dataFileForSelfTest(Context context, int regX, int regZ) {
        return fileFor(context, regX, regZ);
    }

    private static Path fileFor(Context context, int regX, int regZ) {
        Path base = context != null ? context.baseDir() : null;
        // Region -3, 7 maps to `r-3_7.bin` inside the base directory.
        return base == null ? null : base.resolve("r" + regX + "_" + regZ + ".bin");
    }

    private static Path tombstoneFor(Path file) {
        // The tombstone sits beside the data file, e.g. `r-3_7.bin.invalid`.
        return file.resolveSibling(file.getFileName() + ".invalid");
    }

    /** Generation je Region, anfangs 0; `save/load` prüfen sie gegen veraltete Daten. */
    public static long generation(Context context, int regX, int regZ) {
        Path file = fileFor(context, regX, regZ);
        return file == null ? 0L : GENERATIONS.getOrDefault(file, 0L);
    }

    public static boolean isCurrent(Context context, int regX, int regZ, long generation) {
        Path file = fileFor(context, regX, regZ);
        // Without a path only generation 0 is current, matching what `generation()` returns in
        // that case.
        return file == null ? generation == 0L : GENERATIONS.getOrDefault(file, 0L) == generation;
    }

    /**
     * Macht ältere in-flight-Ergebnisse für diese Region ungültig. Der dauerhafte Tombstone verhindert,
     * dass eine alte gespeicherte Datei später wieder geladen wird.
     */
    public static long invalidate(Context context, int regX, int regZ) {
        Path file = fileFor(context, regX, regZ);
        if (file == null) return 0L;
        Object lock = FILE_LOCKS.computeIfAbsent(file, ignored -> new Object());
        long generation;
        Long previous;
        synchronized (lock) {
            // All three updates happen under the file lock, so a `save` or `load` rechecking under
            // the same lock sees either none or all of them.
            generation = NEXT_GENERATION.incrementAndGet();
            GENERATIONS.put(file, generation);
            previous = INVALIDATED.put(file, generation);
        }
        // A task is queued only when no invalidation was pending; a task that is still queued
        // reads the newest generation when it runs.
        if (previous == null) {
            INVALIDATION_IO.execute(() -> {
                synchronized (lock) {
                    Long invalidGeneration = INVALIDATED.get(file);
                    // Null means a `save` committed after the invalidation, so no tombstone may be
                    // written over the fresh file.
                    if (invalidGeneration == null) return;
                    Path marker = tombstoneFor(file);
                    Path markerTmp = null;
                    try {
                        Files.createDirectories(file.getParent());
                        // The temp file is created in the target directory so the move stays on
                        // one filesystem.
                        markerTmp = Files.createTempFile(file.getParent(), marker.getFileName() + ".", ".tmp");
                        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(markerTmp)))) {
                            out.writeLong(invalidGeneration);
                        }
                        try {
                            Files.move(markerTmp, marker, StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException ignored) {
                            Files.move(markerTmp, marker, StandardCopyOption.REPLACE_EXISTING);
                        }
                        // Clearing the variable tells the finally block the temp file has been
                        // consumed.
                        markerTmp = null;
                        // The data file is deleted only after the tombstone is in place; if
                        // deletion fails, the tombstone still keeps the old file from loading.
                        Files.deleteIfExists(file);
                    } catch (IOException e) {
                        LOGGER.warn("[FarRegionStore] Invalidieren fehlgeschlagen {}", file, e);
                    } finally {
                        if (markerTmp != null) {
                            try { Files.deleteIfExists(markerTmp); } catch (IOException ignored) { }
                        }
                    }
                }
            });
        }
        return generation;
    }

    public static boolean save(Context context, int regX, int regZ, long expectedGeneration, GridData d, int minY) {
        Path file = fileFor(context, regX, regZ);
        // Rejecting a stale generation early avoids serializing data that could never be
        // committed.
        if (file == null || d == null || !isCurrent(context, regX, regZ, expectedGeneration)) return false;
        Path tmp = null;
        try {
            Files.createDirectories(file.getParent());
            HashMap<String, Integer> palIdx = new HashMap<>();
            ArrayList<String> pal = new ArrayList<>();
            // Builds the palette from valid cells only, in first-seen order, which fixes each id's
            // index.
            for (int i = 0; i < d.grid; i++) for (int j = 0; j < d.grid; j++) {
                if (d.h[i][j] < minY) continue;
                String id = blockName(d, i, j);
                if (!palIdx.containsKey(id)) {
                    // Indices 0..254 and the count written below with `writeByte` must be read
                    // back unsigned; returning here happens before any temp file exists.
                    if (palIdx.size() == 255) return false; // Palettengröße und -index müssen in ein Byte passen.
                    palIdx.put(id, pal.size());
                    pal.add(id);
                }
            }
            tmp = Files.createTempFile(file.getParent(), file.getFileName() + ".", ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                // Header layout: magic int, version byte, grid byte, minY int, palette count byte,
                // then each id as modified UTF-8.
                out.writeInt(MAGIC); out.writeByte(VERSION); out.writeByte(d.grid); out.writeInt(minY);
                out.writeByte(pal.size());
                for (String id : pal) out.writeUTF(id);
                for (int i = 0; i < d.grid; i++) for (int j = 0; j < d.grid; j++) {
                    boolean valid = d.h[i][j] >= minY;
                    // Heights are stored relative to minY, e.g. minY -64 and h 70 give 134, and -1
                    // marks an empty cell.
                    out.writeShort(valid ? d.h[i][j] - minY : -1);
                    if (valid) {
                        // Each valid cell then takes 8 bytes: light, tint RGB, map RGB and palette
                        // index.
                        out.writeByte(packLight(d.light[i][j]));
                        writeRgb(out, d.tint[i][j]);
                        writeRgb(out, d.map[i][j]);
                        Integer idx = palIdx.get(blockName(d, i, j));
                        out.writeByte(idx != null ? idx : 0);
                    }
                }
            }
            // Serialisierung bleibt außerhalb des Locks; nur der geprüfte Dateiaustausch ist seriell.
            Runnable commitHook = beforeCommitHookForSelfTest;
            if (commitHook != null) commitHook.run();
            Object lock = FILE_LOCKS.computeIfAbsent(file, ignored -> new Object());
            synchronized (lock) {
                // An `invalidate` after the first check makes this data stale; returning false
                // leaves `tmp` set, so the finally block deletes it.
                if (!isCurrent(context, regX, regZ, expectedGeneration)) return false;
                try {
                    Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
                tmp = null;
                // The tombstone is removed only after the new file is in place, so the old data is
                // never loadable in between.
                Files.deleteIfExists(tombstoneFor(file));
                // Removes the entry only when it still holds `expectedGeneration`; once cleared, a
                // queued tombstone task finds nothing and skips.
                INVALIDATED.remove(file, expectedGeneration);
                return true;
            }
        } catch (Throwable t) {
            LOGGER.warn("[FarRegionStore] Speichern fehlgeschlagen r{}_{}", regX, regZ, t);
            return false;
        } finally {
            if (tmp != null) {
                try { Files.deleteIfExists(tmp); } catch (IOException ignored) { }
            }
        }
    }

    public static void save(ClientLevel level, int regX, int regZ, GridData d, int minY) {
        Context context = captureContext(level);
        // Uses the region's current generation, so only an `invalidate` racing with this call
        // rejects the save; the result is ignored.
        save(context, regX, regZ, generation(context, regX, regZ), d, minY);
    }

    /** Lädt nur bei unveränderter Generation; unvollständige oder fremde Dateien bleiben ungenutzt. */
    public static GridData load(Context context, int regX, int regZ, long expectedGeneration, int minY) {
        return loadInternal(context, regX, regZ, expectedGeneration, minY);
    }

    static GridData loadForSelfTest(Context context, int regX, int regZ, long expectedGeneration, int minY) {
        return loadInternal(context, regX, regZ, expectedGeneration, minY);
    }

    private static GridData loadInternal(Context context, int regX, int regZ, long expectedGeneration, int minY) {
        Path file = fileFor(context, regX, regZ);
        // These checks run without the lock and only skip work early; the locked check below
        // decides.
        if (file == null || !Files.isRegularFile(file)) return null;
        if (Files.isRegularFile(tombstoneFor(file))) return null;
        Object lock = FILE_LOCKS.computeIfAbsent(file, ignored -> new Object());
        synchronized (lock) {
            if (!isCurrent(context, regX, regZ, expectedGeneration)
                    || INVALIDATED.containsKey(file) || Files.isRegularFile(tombstoneFor(file))) return null;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                if (in.readInt() != MAGIC || in.readByte() != VERSION) return null;
                int grid = in.readByte() & 0xFF;
                // Grids outside 1..64 are rejected before any arrays are allocated.
                if (grid <= 0 || grid > 64) return null;
                int fileMinY = in.readInt();
                int palCount = in.readByte() & 0xFF;
                String[] palIds = new String[palCount];
                for (int p = 0; p < palCount; p++) {
                    palIds[p] = in.readUTF();
                    // Ids that do not parse as a resource location reject the whole file.
                    if (ResourceLocation.tryParse(palIds[p]) == null) return null;
                }
                GridData d = new GridData(grid);
                for (int i = 0; i < grid; i++) for (int j = 0; j < grid; j++) {
                    int rel = in.readShort();
                    // Empty cells get the caller's minY minus 1, so a later `save` with the same
                    // minY writes them back as empty.
                    if (rel < 0) { d.h[i][j] = minY - 1; continue; }
                    // Heights are rebuilt from the file's own minY, e.g. -64 plus 134 gives 70,
                    // even when the caller passes a different minY.
                    d.h[i][j] = fileMinY + rel;
                    d.light[i][j] = unpackLight(in.readByte());
                    d.tint[i][j] = readRgb(in);
                    d.map[i][j] = readRgb(in);
                    int idx = in.readByte() & 0xFF;
                    // An index beyond the palette means a corrupt file, and the whole grid is
                    // discarded.
                    if (idx >= palIds.length) return null;
                    d.blockId[i][j] = palIds[idx];
                }
                // The same three conditions are checked again before the grid is returned.
                return isCurrent(context, regX, regZ, expectedGeneration)
                    && !INVALIDATED.containsKey(file) && !Files.isRegularFile(tombstoneFor(file)) ? d : null;
            } catch (Throwable t) {
                LOGGER.warn("[FarRegionStore] Laden fehlgeschlagen r{}_{}", regX, regZ, t);
                return null;
            }
        }
    }

    public static GridData load(ClientLevel level, int regX, int regZ, int minY) {
        Context context = captureContext(level);
        return load(context, regX, regZ, generation(context, regX, regZ), minY);
    }

    private static String blockName(GridData data, int x, int z) {
        String explicit = data.blockId[x][z];
        // Null or blank ids fall back to stone, both when building the palette and when writing
        // indices.
        return explicit != null && !explicit.isBlank() ? explicit : "minecraft:stone";
    }

    /**
     * Keeps bits 4-7 as block light and bits 20-23 as sky light, e.g. 0x00F000A0 packs to 0xFA
     * with sky in the high nibble.
     */
    private static byte packLight(int packed) {
        int block = (packed >> 4) & 0xF;
        int sky = (packed >> 20) & 0xF;
        return (byte) ((sky << 4) | block);
    }

    private static int unpackLight(byte value) {
        int block = value & 0xF;
        // Masking after the shift drops the sign bits of a negative byte, so 0xFA unpacks to
        // 0x00F000A0 again.
        int sky = (value >> 4) & 0xF;
        return (block << 4) | (sky << 20);
    }

    private static void writeRgb(DataOutputStream out, int rgb) throws IOException {
        // Only the low 24 bits are written; any alpha byte is dropped.
        out.writeByte((rgb >> 16) & 0xFF);
        out.writeByte((rgb >> 8) & 0xFF);
        out.writeByte(rgb & 0xFF);
    }

    private static int readRgb(DataInputStream in) throws IOException {
        // Unsigned reads keep each channel in 0..255, so the rebuilt colour has alpha 0.
        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
        return (r << 16) | (g << 8) | b;
    }
}
