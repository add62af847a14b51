/*
 * Standalone contract check for SurfaceDiagnosticApi that runs from main with no test framework,
 * using a temporary directory as the export target. It walks three sessions in sequence: a basic
 * one that checks activation, player tracking, rejection of a second start, correlation numbering
 * and the exported JSON lines; an overflow one that floods bulk events and expects the other
 * categories and the mark to survive; and a tier one whose exact line positions and drop counts
 * pin down how many slots each priority gets. Every session is stopped and its export awaited
 * before the file is read, and the temporary tree is deleted in the finally block.
 */
package com.draritix.objanim.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Dependency-free contract test for the observer.
 */
public final class SurfaceDiagnosticApiSelfTest {
    private SurfaceDiagnosticApiSelfTest() {}

    public static void main(String[] args) throws Exception {
        // Isolates exports from any real config directory; the finally block removes this whole
        // tree.
        Path directory = Files.createTempDirectory("objanim-diagnostic-test-");
        try {
            require(SurfaceDiagnosticApi.apiVersion() == 1, "wrong API version");
            require(!SurfaceDiagnosticApi.isActive(), "capture unexpectedly active");
            // With no active session the API must hand out 0, which later assertions treat as an
            // invalid id since allocated ids must be greater than zero.
            require(SurfaceDiagnosticApi.nextCorrelationId("inactive") == 0L,
                    "inactive correlation allocated");

            UUID tracked = UUID.fromString("4e8b9be4-104a-4c17-8bda-ef8a3a3a8982");
            // The session name holds path separators and the metadata holds quotes; the test only
            // demands that a path comes back and, further down, that every exported line stays a
            // single line.
            Path output = Path.of(SurfaceDiagnosticApi.startSessionInDirectory(
                    tracked, "bad/../name", "meta=\"quoted\"", directory));
            require(SurfaceDiagnosticApi.isActive(), "capture did not activate");
            require(SurfaceDiagnosticApi.currentSessionId() != 0L, "missing session id");
            require(SurfaceDiagnosticApi.tracks(tracked), "tracked player rejected");
            require(!SurfaceDiagnosticApi.tracks(UUID.randomUUID()), "foreign player accepted");

            long activeSession = SurfaceDiagnosticApi.currentSessionId();
            boolean secondStartRejected = false;
            // A second start while a session is active must throw IOException and leave the first
            // session, checked by its id, running.
            try {
                SurfaceDiagnosticApi.startSessionInDirectory(
                        tracked, "must_not_replace", "second", directory);
            } catch (IOException expected) {
                secondStartRejected = true;
            }
            require(secondStartRejected, "second start was not rejected");
            require(SurfaceDiagnosticApi.isActive()
                            && SurfaceDiagnosticApi.currentSessionId() == activeSession,
                    "rejected second start stopped or replaced the active capture");

            // Ids are shared across categories: "shovel" gets n and "move" must get n + 1.
            long first = SurfaceDiagnosticApi.nextCorrelationId("shovel");
            long second = SurfaceDiagnosticApi.nextCorrelationId("move");
            require(first > 0 && second == first + 1L, "correlation sequence broken");
            SurfaceDiagnosticApi.event("ray", "client_select", first, "pos=1,2,3;quote=\"ok\"");
            SurfaceDiagnosticApi.timedEvent("mesh", "build", second, 31_000_000L,
                    "section=1,2,3");
            SurfaceDiagnosticApi.mark(tracked, "problem spot", "pos=4,5,6");

            String stoppedPath = SurfaceDiagnosticApi.stopSession("self_test");
            require(output.toAbsolutePath().toString().equals(stoppedPath),
                    "stop returned wrong path");
            require(!SurfaceDiagnosticApi.isActive(), "capture stayed active");
            // The file is read only after awaitLastExport returns true within 3000 ms; reading
            // earlier could see an incomplete export.
            require(SurfaceDiagnosticApi.awaitLastExport(3_000L),
                    "export timed out");

            List<String> lines = Files.readAllLines(output);
            // At least header, ray event, timed event, mark and footer, hence the minimum of five
            // lines.
            require(lines.size() >= 5, "events missing: " + lines.size());
            require(lines.get(0).contains("\"type\":\"session_start\""), "header missing");
            require(lines.stream().anyMatch(line -> line.contains("\"category\":\"ray\"")),
                    "ray event missing");
            require(lines.stream().anyMatch(line -> line.contains("\"elapsedNs\":31000000")),
                    "timing missing");
            require(lines.stream().anyMatch(line -> line.contains("label=problem spot")),
                    "mark missing");
            require(lines.get(lines.size() - 1).contains("\"type\":\"session_end\""),
                    "footer missing");
            // Quotes in names and details must be escaped without any raw CR or LF reaching the
            // file, so one line stays one event.
            for (String line : lines) {
                require(line.indexOf('\n') < 0 && line.indexOf('\r') < 0,
                        "event escaped onto multiple lines");
            }

            Path overflow = Path.of(SurfaceDiagnosticApi.startSessionInDirectory(
                    tracked, "bounded", "overflow", directory));
            // 2,200 bulk events against a bulk lane the later tier test shows holds 768, so 1,432
            // must be dropped.
            for (int i = 0; i < 2_200; i++) {
                SurfaceDiagnosticApi.event("mesh_rebuild", "flush", i + 1L, "index=" + i);
            }
            // These eleven non-bulk events and the mark arrive after the bulk lane is full, so
            // each must still land in its own lane.
            SurfaceDiagnosticApi.event("player", "client_tick", 2_201L, "after_bulk=true");
            SurfaceDiagnosticApi.event("iv.drill.work", "result", 2_202L, "after_bulk=true");
            SurfaceDiagnosticApi.event("shovel_packet", "mutation_no_change", 2_203L, "after_bulk=true");
            SurfaceDiagnosticApi.timedEvent("server_tick", "long_tick", 2_204L, 51_000_000L,
                    "after_bulk=true");
            SurfaceDiagnosticApi.event("player_packet", "server_correction", 2_205L,
                    "after_bulk=true");
            SurfaceDiagnosticApi.event("iv.trace", "end", 2_206L,
                    "after_bulk=true;domain=drill;events=63;dropped=0");
            SurfaceDiagnosticApi.event("TREE_CUT_HIT", "standing", 2_207L, "after_bulk=true");
            SurfaceDiagnosticApi.event("TREE_TOPOLOGY_SPLIT", "standing_component", 2_208L,
                    "after_bulk=true");
            SurfaceDiagnosticApi.event("TREE_SPLIT_RESULT", "commit", 2_209L,
                    "after_bulk=true");
            SurfaceDiagnosticApi.event("tree_lifecycle", "snapshot", 2_210L, "after_bulk=true");
            SurfaceDiagnosticApi.event("tree_motion", "settle", 2_211L, "after_bulk=true");
            SurfaceDiagnosticApi.mark(tracked, "after saturation", "authoritative=true");
            SurfaceDiagnosticApi.stopSession("overflow_test");
            require(SurfaceDiagnosticApi.awaitLastExport(3_000L),
                    "overflow export timed out");

            List<String> overflowLines = Files.readAllLines(overflow);
            // 782 = header + 768 kept bulk events + 11 non-bulk events + 1 mark + footer.
            require(overflowLines.size() == 782, "lane was not bounded: "
                    + overflowLines.size());
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"player\"")),
                    "player context was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"iv.drill.work\"")),
                    "drill result was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"shovel_packet\"")),
                    "shovel result was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"server_tick\"")),
                    "server timing was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"player_packet\"")),
                    "authoritative player packet was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"iv.trace\"")),
                    "integration trace end was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"TREE_CUT_HIT\"")),
                    "tree cut hit was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"TREE_TOPOLOGY_SPLIT\"")),
                    "tree topology was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"TREE_SPLIT_RESULT\"")),
                    "tree result was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"tree_lifecycle\"")),
                    "tree lifecycle context was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after_bulk=true")
                            && line.contains("\"category\":\"tree_motion\"")),
                    "tree motion context was starved by bulk events");
            require(overflowLines.stream().anyMatch(line -> line.contains("after saturation")
                            && line.contains("\"category\":\"capture\"")),
                    "capture mark was starved by bulk events");
            String footer = overflowLines.get(overflowLines.size() - 1);
            // 2,200 sent minus 768 kept gives 1,432, and every drop must be charged to the bulk
            // tier with none to critical events or marks.
            require(footer.contains("\"dropped\":1432"),
                    "overflow drop count missing: " + footer);
            require(footer.contains("\"droppedBulk\":1432")
                            && footer.contains("\"droppedCritical\":0")
                            && footer.contains("\"droppedMarks\":0"),
                    "priority drop accounting is wrong: " + footer);

            // Overfills all four tiers at once to find each cap: 900 bulk, 700 player context, 700
            // shovel_packet critical and 30 marks.
            Path tiers = Path.of(SurfaceDiagnosticApi.startSessionInDirectory(
                    tracked, "tier_bounds", "all priorities", directory));
            for (int i = 0; i < 900; i++) {
                SurfaceDiagnosticApi.event("mesh_rebuild", "bulk", i + 1L, "bulk=" + i);
            }
            for (int i = 0; i < 700; i++) {
                SurfaceDiagnosticApi.event("player", "context", i + 1L, "context=" + i);
            }
            for (int i = 0; i < 700; i++) {
                SurfaceDiagnosticApi.event("shovel_packet", "critical", i + 1L,
                        "critical=" + i);
            }
            for (int i = 0; i < 30; i++) {
                SurfaceDiagnosticApi.mark(tracked, "tier_" + i, "mark=" + i);
            }
            SurfaceDiagnosticApi.stopSession("tier_bounds_test");
            require(SurfaceDiagnosticApi.awaitLastExport(3_000L),
                    "tier export timed out");

            List<String> tierLines = Files.readAllLines(tiers);
            // 2,050 lines = header + 2,048 stored events + footer, so the per-tier caps must sum
            // to exactly 2,048.
            require(tierLines.size() == 2050,
                    "tier storage does not sum to the fixed 2048 slots: "
                            + tierLines.size());
            require(tierLines.get(1).contains("bulk=0")
                            && tierLines.get(769).contains("context=0")
                            && tierLines.get(1393).contains("critical=0")
                            && tierLines.get(2033).contains("label=tier_0"),
                    "tier merge lost deterministic producer order");
            String tierFooter = tierLines.get(tierLines.size() - 1);
            // The drops match those caps: 900 - 768 = 132, 700 - 624 = 76, 700 - 640 = 60 and 30 -
            // 16 = 14, totalling 282.
            require(tierFooter.contains("\"dropped\":282")
                            && tierFooter.contains("\"droppedBulk\":132")
                            && tierFooter.contains("\"droppedContext\":76")
                            && tierFooter.contains("\"droppedCritical\":60")
                            && tierFooter.contains("\"droppedMarks\":14"),
                    "tier caps overlap or drop accounting is wrong: " + tierFooter);
            System.out.println("SurfaceDiagnosticApiSelfTest OK");
        } finally {
            // Stops any session left active by a failed assertion before the directory is deleted.
            SurfaceDiagnosticApi.stopSession("test_cleanup");
            try (Stream<Path> paths = Files.walk(directory)) {
                // Deeper paths sort first, so files are removed before the directories that
                // contain them and each directory is empty when it is deleted.
                paths.sorted((a, b) -> b.getNameCount() - a.getNameCount())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (Exception ignored) {
                                // A failed cleanup must not mask the assertion outcome.
                            }
                        });
            }
        }
    }

    /**
     * Throws AssertionError directly, so checks run even when the JVM has assertions disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
