/*
 * Writes diagnostics from a Surface Nets meshing pass to a timestamped text file under the game
 * directory, and prints progress to the console. Logging needs two steps: setEnabled(true) first,
 * then startSession; each logging method does nothing unless both flags are set. Logging methods
 * format entries and push them onto one shared concurrent queue. The queue is drained to the file
 * once 1000 entries pile up and again at endSession, which then appends a summary. The summary is
 * built from static counters that are reset per session and can be updated from any thread.
 */
package com.draritix.objanim.client.sculpt;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Surface Nets Debug Logger.
 *
 * Logs detailed information about quad generation to a text file for offline analysis.
 *
 * Output: &lt;game dir&gt;/surfacenets_debug/*.txt
 *
 * Usage:
 *   SurfaceNetsDebugger.setEnabled(true);  // Enable logging
 *   SurfaceNetsDebugger.startSession("my_test");  // Start new log file
 *   // ... do stuff ...
 *   SurfaceNetsDebugger.endSession();  // Flush log and write summary
 */
public final class SurfaceNetsDebugger {

    private SurfaceNetsDebugger() {}

    // ==================== STATE ====================

    private static final AtomicBoolean ENABLED = new AtomicBoolean(false);
    /**
     * ENABLED is the user switch and SESSION_ACTIVE is set only once a session file path exists;
     * isEnabled needs both.
     */
    private static final AtomicBoolean SESSION_ACTIVE = new AtomicBoolean(false);
    /**
     * Numbers each logQuadAttempt call, so quad numbering restarts at 1 in every session.
     */
    private static final AtomicInteger QUAD_COUNTER = new AtomicInteger(0);
    /**
     * Numbers chunk rebuilds; its value is also the "Chunks processed" total in the summary.
     */
    private static final AtomicInteger CHUNK_COUNTER = new AtomicInteger(0);
    /**
     * Lines waiting to be written, shared by every logging thread and drained only by flushBuffer.
     */
    private static final ConcurrentLinkedQueue<String> LOG_BUFFER = new ConcurrentLinkedQueue<>();
    /**
     * Queue length at which log writes to disk on the calling thread.
     */
    private static final int FLUSH_THRESHOLD = 1000;

    // Output
    private static Path outputFile;
    /**
     * Kept only for the header line; the file name is built from the startSession argument
     * directly.
     */
    private static String sessionName;
    /**
     * Wall-clock start time, subtracted in writeSummary to give the session duration in
     * milliseconds.
     */
    private static long sessionStartTime;

    // Statistics for current session
    private static final AtomicInteger TOTAL_QUADS = new AtomicInteger(0);
    /**
     * Per-session totals reported at endSession; each is incremented only inside its logging
     * method, after the isEnabled check.
     */
    private static final AtomicInteger SYNTHESIZED_VERTICES = new AtomicInteger(0);
    private static final AtomicInteger SKIPPED_QUADS = new AtomicInteger(0);
    private static final AtomicInteger NULL_VERTEX_CASES = new AtomicInteger(0);

    // ==================== PUBLIC API ====================

    /**
     * Enable or disable the debugger. When disabled, all logging calls are no-ops.
     */
    public static void setEnabled(boolean enabled) {
        // Setting the flag alone starts no logging, because isEnabled also needs an active
        // session.
        ENABLED.set(enabled);
        if (enabled) {
            System.out.println("[SurfaceNetsDebugger] DEBUG MODE ENABLED - Performance will be impacted!");
        } else {
            System.out.println("[SurfaceNetsDebugger] Debug mode disabled");
        }
    }

    public static boolean isEnabled() {
        // Every logging method checks this first, so calls made between sessions build no strings.
        return ENABLED.get() && SESSION_ACTIVE.get();
    }

    /**
     * Start a new logging session. Creates a new output file.
     */
    public static void startSession(String name) {
        // startSession refuses to run until setEnabled(true), so quickStart must call setEnabled
        // first.
        if (!ENABLED.get()) {
            System.out.println("[SurfaceNetsDebugger] Cannot start session - debugger not enabled!");
            return;
        }

        // Counters and the queue are reset before the file exists, so entries left unflushed from
        // an earlier session are dropped.
        sessionName = name;
        sessionStartTime = System.currentTimeMillis();
        QUAD_COUNTER.set(0);
        CHUNK_COUNTER.set(0);
        TOTAL_QUADS.set(0);
        SYNTHESIZED_VERTICES.set(0);
        SKIPPED_QUADS.set(0);
        NULL_VERTEX_CASES.set(0);
        LOG_BUFFER.clear();

        try {
            Path gameDir = FMLPaths.GAMEDIR.get();
            Path debugDir = gameDir.resolve("surfacenets_debug");
            Files.createDirectories(debugDir);

            // Second-level resolution: two sessions with the same name started in the same second
            // resolve to the same file, and the header write truncates it.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            // Assigned before writeHeader because writeHeader and later flushes read this field.
            outputFile = debugDir.resolve(name + "_" + timestamp + ".txt");

            // Write header
            writeHeader();

            // writeHeader catches its own IOExceptions, so the session still becomes active if
            // only the header fails; only a failure to create the directory skips this line.
            SESSION_ACTIVE.set(true);
            System.out.println("========================================");
            System.out.println("[SurfaceNetsDebugger] SESSION STARTED!");
            System.out.println("[SurfaceNetsDebugger] Output: " + outputFile.toAbsolutePath());
            System.out.println("[SurfaceNetsDebugger] Move around to trigger chunk rebuilds...");
            System.out.println("========================================");

        } catch (IOException e) {
            // Reached only when createDirectories throws; this call then leaves SESSION_ACTIVE
            // unchanged.
            System.err.println("[SurfaceNetsDebugger] Failed to start session: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * End the current session. Flushes the log and writes the summary.
     */
    public static void endSession() {
        if (!SESSION_ACTIVE.get()) {
            System.out.println("[SurfaceNetsDebugger] No active session to end.");
            return;
        }

        // Cleared before the flush so that loggers checking isEnabled stop queueing while the
        // queue is drained and the summary is appended after it.
        SESSION_ACTIVE.set(false);
        flushBuffer();
        writeSummary();

        System.out.println("========================================");
        System.out.println("[SurfaceNetsDebugger] SESSION ENDED!");
        // outputFile is not null here in practice, because the session could only go active after
        // it was assigned.
        System.out.println("[SurfaceNetsDebugger] Output file: " + (outputFile != null ? outputFile.toAbsolutePath() : "NULL"));
        System.out.println("[SurfaceNetsDebugger] Total quads logged: " + TOTAL_QUADS.get());
        System.out.println("[SurfaceNetsDebugger] Synthesized vertices: " + SYNTHESIZED_VERTICES.get());
        System.out.println("[SurfaceNetsDebugger] Skipped quads: " + SKIPPED_QUADS.get());
        System.out.println("[SurfaceNetsDebugger] Chunks processed: " + CHUNK_COUNTER.get());
        System.out.println("========================================");
    }

    /**
     * Get output file path.
     */
    public static String getOutputPath() {
        // outputFile is never cleared, so after endSession this still returns the last session's
        // path; the text is returned only before any session has set a path.
        return outputFile != null ? outputFile.toAbsolutePath().toString() : "No session active";
    }

    // ==================== LOGGING METHODS ====================

    /**
     * Log chunk rebuild start.
     */
    public static void logChunkStart(int baseX, int baseY, int baseZ, boolean solidPass) {
        if (!isEnabled()) return;

        // Chunk ids start at 1, so the console line prints at chunks 10, 20, 30 and so on.
        int chunkId = CHUNK_COUNTER.incrementAndGet();
        log("\n" + "=".repeat(80));
        log("CHUNK #" + chunkId + " | Base: (" + baseX + ", " + baseY + ", " + baseZ + ") | Pass: " + (solidPass ? "SOLID" : "FLUID"));
        log("=".repeat(80));

        // Also print to console every 10 chunks so user knows it's working
        if (chunkId % 10 == 0) {
            // Printed outside the file buffer, so it shows up at once even while file entries wait
            // for a flush.
            System.out.println("[SurfaceNetsDebugger] Logged " + chunkId + " chunks, " + TOTAL_QUADS.get() + " quads...");
        }
    }

    /**
     * Log density grid for a cell.
     */
    public static void logDensityGrid(int cellX, int cellY, int cellZ, float[] densities, float isolevel) {
        if (!isEnabled()) return;

        StringBuilder sb = new StringBuilder();
        sb.append("  CELL (").append(cellX).append(",").append(cellY).append(",").append(cellZ).append(") Densities: [");
        // Reads exactly eight corners, so densities must hold at least eight values in the corner
        // order given in the header legend.
        for (int i = 0; i < 8; i++) {
            sb.append(String.format("%.3f", densities[i]));
            // A corner equal to the isolevel counts as inside, so with isolevel 0.5 a density of
            // 0.5 is logged as "0.500*".
            if (densities[i] >= isolevel) sb.append("*");  // Mark inside corners
            if (i < 7) sb.append(", ");
        }
        sb.append("] isolevel=").append(isolevel);
        log(sb.toString());
    }

    /**
     * Log edge mask computation result.
     */
    public static void logEdgeMask(int cellX, int cellY, int cellZ, int edgeMask) {
        if (!isEnabled()) return;
        // A zero mask means no surface edge was found, so nothing is written for that cell.
        if (edgeMask == 0) return;  // Skip empty cells

        StringBuilder sb = new StringBuilder();
        // Unpadded binary: a mask of 5 prints as "101 (X Z )", bits 1 and 4 set.
        sb.append("    EdgeMask: ").append(Integer.toBinaryString(edgeMask)).append(" (");
        if ((edgeMask & 1) != 0) sb.append("X ");
        if ((edgeMask & 2) != 0) sb.append("Y ");
        if ((edgeMask & 4) != 0) sb.append("Z ");
        sb.append(")");
        log(sb.toString());
    }

    /**
     * Log surface vertex solve result.
     */
    public static void logSurfaceVertex(int cellX, int cellY, int cellZ, float[] vertex) {
        if (!isEnabled()) return;

        // Only null vertices are counted; the summary reports that count as "NULL vertex cases".
        if (vertex == null) {
            log("    SurfaceVertex: NULL (cell fully solid or fully air)");
            NULL_VERTEX_CASES.incrementAndGet();
        } else {
            // The vertex layout is position in indices 0 to 2 and normal in 3 to 5, so the array
            // needs at least six entries.
            log(String.format("    SurfaceVertex: pos=(%.4f, %.4f, %.4f) normal=(%.3f, %.3f, %.3f)",
                    vertex[0], vertex[1], vertex[2], vertex[3], vertex[4], vertex[5]));
        }
    }

    /**
     * Log quad generation attempt.
     */
    public static void logQuadAttempt(int edgeIndex, Direction faceDir,
                                       float[] v00, float[] v01, float[] v11, float[] v10,
                                       boolean[] synthesized, int nullCount) {
        if (!isEnabled()) return;

        // The id is taken even if the quad is later skipped, so emitted and skipped quads share
        // one numbering.
        int quadId = QUAD_COUNTER.incrementAndGet();
        StringBuilder sb = new StringBuilder();
        sb.append("\n    --- QUAD #").append(quadId).append(" ---\n");
        sb.append("    Edge: ").append(edgeIndex).append(" (").append(getEdgeName(edgeIndex)).append(")\n");
        sb.append("    Face: ").append(faceDir.name()).append("\n");
        sb.append("    NullCount: ").append(nullCount).append("\n");
        // synthesized is indexed in the order V00, V01, V11, V10 and needs four entries; faceDir
        // must be non-null for name().
        sb.append("    V00: ").append(formatVertex(v00, synthesized[0])).append("\n");
        sb.append("    V01: ").append(formatVertex(v01, synthesized[1])).append("\n");
        sb.append("    V11: ").append(formatVertex(v11, synthesized[2])).append("\n");
        sb.append("    V10: ").append(formatVertex(v10, synthesized[3])).append("\n");
        log(sb.toString());
    }

    /**
     * Log successful quad emission.
     */
    public static void logQuadEmitted(int quadId, float[] v00, float[] v01, float[] v11, float[] v10,
                                       boolean solid, boolean centroidInBounds) {
        if (!isEnabled()) return;

        // Counted before any arithmetic, so every call that passes isEnabled adds to the emitted
        // total.
        TOTAL_QUADS.incrementAndGet();

        // Calculate centroid
        float cx = (v00[0] + v01[0] + v11[0] + v10[0]) * 0.25f;
        // Centroid is the plain average of the four corners, e.g. x values 0, 0, 1, 1 give 0.50.
        float cy = (v00[1] + v01[1] + v11[1] + v10[1]) * 0.25f;
        float cz = (v00[2] + v01[2] + v11[2] + v10[2]) * 0.25f;

        // Calculate quad area from the cross product of its diagonals
        float area = calculateQuadArea(v00, v01, v11, v10);

        StringBuilder sb = new StringBuilder();
        sb.append("    >>> EMITTED | Solid: ").append(solid);
        sb.append(" | Centroid: (").append(String.format("%.2f", cx)).append(", ")
                .append(String.format("%.2f", cy)).append(", ")
                .append(String.format("%.2f", cz)).append(")");
        sb.append(" | InBounds: ").append(centroidInBounds);
        sb.append(" | Area: ").append(String.format("%.4f", area));

        // Thresholds are absolute areas in the vertices' coordinate units; a unit square gives
        // 1.0000 and triggers neither warning.
        if (area < 0.001f) {
            sb.append(" | WARNING: Degenerate quad (tiny area)!");
        }
        if (area > 4.0f) {
            sb.append(" | WARNING: Oversized quad!");
        }

        log(sb.toString());
    }

    /**
     * Log quad skipped.
     */
    public static void logQuadSkipped(String reason) {
        if (!isEnabled()) return;
        // The reason text is written as given; only the count goes into the summary skip rate.
        SKIPPED_QUADS.incrementAndGet();
        log("    >>> SKIPPED: " + reason);
    }

    /**
     * Log boundary synthesis event.
     */
    public static void logBoundarySynthesis(int cellX, int cellY, int cellZ,
                                             float[] result, int neighborCount,
                                             float[] neighbor1, float[] neighbor2, float[] neighbor3) {
        if (!isEnabled()) return;

        // Counted on every call, whether or not the neighbor arrays are null; each null neighbor
        // is simply left out of the entry.
        SYNTHESIZED_VERTICES.incrementAndGet();
        StringBuilder sb = new StringBuilder();
        sb.append("    SYNTHESIZED vertex at cell (").append(cellX).append(",").append(cellY).append(",").append(cellZ).append(")\n");
        sb.append("      NeighborCount: ").append(neighborCount).append("\n");
        if (neighbor1 != null) sb.append("      N1: ").append(formatVertexShort(neighbor1)).append("\n");
        if (neighbor2 != null) sb.append("      N2: ").append(formatVertexShort(neighbor2)).append("\n");
        if (neighbor3 != null) sb.append("      N3: ").append(formatVertexShort(neighbor3)).append("\n");
        sb.append("      Result: ").append(formatVertexShort(result));
        log(sb.toString());
    }

    /**
     * Log block info at a position.
     */
    public static void logBlockState(BlockPos pos, BlockState state, boolean isSmoothable) {
        if (!isEnabled()) return;
        // A null state prints "NULL" instead of a block name; pos must not be null.
        log(String.format("    Block at %s: %s | Smoothable: %s",
                pos.toShortString(),
                state != null ? state.getBlock().getName().getString() : "NULL",
                isSmoothable));
    }

    // ==================== HELPERS ====================

    private static String formatVertex(float[] v, boolean synthesized) {
        // Null is printed as "NULL" so a missing corner shows up in the quad entry.
        if (v == null) return "NULL";
        return String.format("pos=(%.4f, %.4f, %.4f) n=(%.3f, %.3f, %.3f)%s",
                v[0], v[1], v[2], v[3], v[4], v[5],
                synthesized ? " [SYNTHESIZED]" : "");
    }

    private static String formatVertexShort(float[] v) {
        // Reads only the position, so arrays of three values are enough here.
        if (v == null) return "NULL";
        return String.format("(%.3f, %.3f, %.3f)", v[0], v[1], v[2]);
    }

    private static String getEdgeName(int edgeIndex) {
        // Only edge indices 0 to 2 have names; any other value prints "Unknown".
        return switch (edgeIndex) {
            case 0 -> "X-axis (corners 0-1)";
            case 1 -> "Y-axis (corners 0-4)";
            case 2 -> "Z-axis (corners 0-3)";
            default -> "Unknown";
        };
    }

    /**
     * Half the cross-product length of the diagonals v0 to v2 and v1 to v3. For (0,0,0), (0,1,0),
     * (1,1,0), (1,0,0) the diagonals are (1,1,0) and (1,-1,0), the cross product is (0,0,-2), and
     * the area is 1. The result is exact for planar quads.
     */
    private static float calculateQuadArea(float[] v0, float[] v1, float[] v2, float[] v3) {
        // Diagonals 0-2 and 1-3
        float d1x = v2[0] - v0[0], d1y = v2[1] - v0[1], d1z = v2[2] - v0[2];
        float d2x = v3[0] - v1[0], d2y = v3[1] - v1[1], d2z = v3[2] - v1[2];

        // Cross product of diagonals
        float cx = d1y * d2z - d1z * d2y;
        // Standard cross product d1 × d2 taken component by component.
        float cy = d1z * d2x - d1x * d2z;
        float cz = d1x * d2y - d1y * d2x;

        // Area is always zero or positive, so a folded quad is reported by size only, not by sign.
        return 0.5f * (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    private static void log(String message) {
        // Called only by logging methods that have already passed isEnabled, so log itself does
        // not check the flags.
        LOG_BUFFER.add(message);
        // The flush runs on whichever thread crosses the threshold, so that logging call pays for
        // the disk write.
        if (LOG_BUFFER.size() >= FLUSH_THRESHOLD) {
            flushBuffer();
        }
    }

    private static synchronized void flushBuffer() {
        // Before the first session outputFile is null, and queued lines stay in memory until a
        // path exists.
        if (outputFile == null || LOG_BUFFER.isEmpty()) return;

        // The file is opened per flush with CREATE and APPEND, so lines go after the header, and
        // synchronization keeps two flushes from interleaving lines.
        try (BufferedWriter writer = Files.newBufferedWriter(outputFile,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            String line;
            // Drains with poll until empty, so lines added by other threads during the drain can
            // land in this same write.
            while ((line = LOG_BUFFER.poll()) != null) {
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e) {
            System.err.println("[SurfaceNetsDebugger] Failed to write log: " + e.getMessage());
        }
    }

    private static void writeHeader() {
        try {
            System.out.println("[SurfaceNetsDebugger] Creating file: " + outputFile.toAbsolutePath());
            // Default open options create or truncate, so this write starts the file fresh and
            // every later write appends.
            try (BufferedWriter writer = Files.newBufferedWriter(outputFile)) {
                writer.write("=".repeat(80));
                writer.newLine();
                writer.write("SURFACE NETS DEBUG LOG");
                writer.newLine();
                writer.write("=".repeat(80));
                writer.newLine();
                writer.write("Session: " + sessionName);
                writer.newLine();
                writer.write("Started: " + new Date());
                writer.newLine();
                writer.write("");
                writer.newLine();
                writer.write("LEGEND:");
                writer.newLine();
                writer.write("  * after density value = corner is INSIDE surface (>= isolevel)");
                writer.newLine();
                writer.write("  [SYNTHESIZED] = vertex was interpolated from neighbors");
                writer.newLine();
                writer.write("  EdgeMask bits: 1=X-edge, 2=Y-edge, 4=Z-edge");
                writer.newLine();
                writer.write("");
                writer.newLine();
                writer.write("CORNER LAYOUT (standard Surface Nets):");
                writer.newLine();
                writer.write("  Corner 0: (0,0,0)  Corner 1: (1,0,0)");
                writer.newLine();
                writer.write("  Corner 2: (1,0,1)  Corner 3: (0,0,1)");
                writer.newLine();
                writer.write("  Corner 4: (0,1,0)  Corner 5: (1,1,0)");
                writer.newLine();
                writer.write("  Corner 6: (1,1,1)  Corner 7: (0,1,1)");
                writer.newLine();
                writer.write("=".repeat(80));
                writer.newLine();
                writer.newLine();
            }
            System.out.println("[SurfaceNetsDebugger] File created successfully!");
            // Confirms on the console that the file is present after the writer closed.
            System.out.println("[SurfaceNetsDebugger] File exists check: " + Files.exists(outputFile));
        } catch (IOException e) {
            System.err.println("[SurfaceNetsDebugger] FAILED to write header: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void writeSummary() {
        // Appended after the final flush, so the summary always ends the file.
        try (BufferedWriter writer = Files.newBufferedWriter(outputFile,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            writer.newLine();
            writer.write("=".repeat(80));
            writer.newLine();
            writer.write("SESSION SUMMARY");
            writer.newLine();
            writer.write("=".repeat(80));
            writer.newLine();
            writer.write("Duration: " + (System.currentTimeMillis() - sessionStartTime) + " ms");
            writer.newLine();
            writer.write("Chunks processed: " + CHUNK_COUNTER.get());
            writer.newLine();
            writer.write("Total quads emitted: " + TOTAL_QUADS.get());
            writer.newLine();
            writer.write("Quads skipped: " + SKIPPED_QUADS.get());
            writer.newLine();
            writer.write("Synthesized vertices: " + SYNTHESIZED_VERTICES.get());
            writer.newLine();
            writer.write("NULL vertex cases: " + NULL_VERTEX_CASES.get());
            writer.newLine();
            writer.write("");
            writer.newLine();

            // Calculate emit and skip rates
            int total = TOTAL_QUADS.get() + SKIPPED_QUADS.get();
            // Rates are shares of emitted plus skipped: 30 emitted and 10 skipped give 75.0% and
            // 25.0%. With no quads at all both lines are left out, which avoids dividing by zero.
            if (total > 0) {
                double emitRate = TOTAL_QUADS.get() * 100.0 / total;
                double skipRate = SKIPPED_QUADS.get() * 100.0 / total;
                writer.write(String.format("Emit rate: %.1f%%", emitRate));
                writer.newLine();
                writer.write(String.format("Skip rate: %.1f%%", skipRate));
                writer.newLine();
            }

            writer.write("=".repeat(80));
            writer.newLine();
        } catch (IOException e) {
            System.err.println("[SurfaceNetsDebugger] Failed to write summary: " + e.getMessage());
        }
    }

    // ==================== TEST UTILITIES ====================

    /**
     * Quick start - enable debug and start a session.
     */
    public static void quickStart() {
        // Enable first, because startSession returns early while ENABLED is false.
        setEnabled(true);
        startSession("quick_debug");
    }

    /**
     * Quick stop - end the session and disable debug.
     */
    public static void quickStop() {
        // Ends the session, flushing and summarizing, before turning the user switch off.
        endSession();
        setEnabled(false);
    }

    /**
     * Write a test file to verify file system access works.
     */
    public static String testFileCreation() {
        // Works without enabling or a session, so it checks write access to the debug directory on
        // its own.
        try {
            Path gameDir = FMLPaths.GAMEDIR.get();
            Path debugDir = gameDir.resolve("surfacenets_debug");
            Files.createDirectories(debugDir);

            // Fixed name: each call overwrites the same test file.
            Path testFile = debugDir.resolve("TEST_FILE.txt");
            try (BufferedWriter writer = Files.newBufferedWriter(testFile)) {
                writer.write("TEST - File creation works!");
                writer.newLine();
                writer.write("Time: " + new Date());
                writer.newLine();
                writer.write("Game dir: " + gameDir.toAbsolutePath());
                writer.newLine();
            }

            System.out.println("[SurfaceNetsDebugger] TEST FILE CREATED: " + testFile.toAbsolutePath());
            return testFile.toAbsolutePath().toString();
        } catch (Exception e) {
            // Catches every exception and returns an "ERROR: " string, so callers never see it
            // thrown.
            System.err.println("[SurfaceNetsDebugger] TEST FAILED: " + e.getMessage());
            e.printStackTrace();
            return "ERROR: " + e.getMessage();
        }
    }

    /**
     * Get diagnostic info as string.
     */
    public static String getDiagnostics() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== DEBUGGER STATE ===\n");
        sb.append("ENABLED: ").append(ENABLED.get()).append("\n");
        sb.append("SESSION_ACTIVE: ").append(SESSION_ACTIVE.get()).append("\n");
        sb.append("CHUNK_COUNTER: ").append(CHUNK_COUNTER.get()).append("\n");
        sb.append("TOTAL_QUADS: ").append(TOTAL_QUADS.get()).append("\n");
        sb.append("Output file: ").append(outputFile != null ? outputFile.toAbsolutePath() : "null").append("\n");
        sb.append("=== SURFACE NETS STATE ===\n");
        // Reads are wrapped so that any exception ends up as a line in the report, and the report
        // is still returned.
        try {
            sb.append("SculptMode: ").append(SmoothTerrainManager.sculptMode).append("\n");
            sb.append("isSurfaceNetsMode: ").append(SmoothTerrainManager.isSurfaceNetsMode()).append("\n");
            sb.append("enabled: ").append(SmoothTerrainManager.enabled).append("\n");
        } catch (Exception e) {
            sb.append("SmoothTerrainManager: ERROR - ").append(e.getMessage()).append("\n");
        }
        sb.append("=== PATHS ===\n");
        try {
            sb.append("Game dir: ").append(FMLPaths.GAMEDIR.get().toAbsolutePath()).append("\n");
        } catch (Exception e) {
            sb.append("Game dir: ERROR - ").append(e.getMessage()).append("\n");
        }
        return sb.toString();
    }

    // Convenience method to force enable surface nets mode
    public static void forceEnableSurfaceNets() {
        // Writes the manager's static fields directly and requests a full rebuild, whatever the
        // debugger's own flags are.
        SmoothTerrainManager.sculptMode = SmoothTerrainManager.SculptMode.SURFACE_LOW;
        SmoothTerrainManager.enabled = true;
        SmoothMeshCache.clearAll();
        SmoothChunkMeshBuilder.clearSectionScanCache();
        SmoothTerrainManager.forceAllChunksRebuild();
        System.out.println("[SurfaceNetsDebugger] FORCED Surface Nets mode ON (SURFACE_LOW)");
    }
}
