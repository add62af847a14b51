/*
 * Checks, by plain substring tests on source text, that a set of diagnostic-capture, movement,
 * sculpting and network source files still contain, or still lack, specific code fragments. main
 * resolves each file under one root directory and reads it whole through read, then hands each
 * containment test to require, which throws at the first failing check so later checks never run.
 * Reaching the end prints a single OK line. Every check compares exact text, so renaming,
 * reformatting or changing whitespace in a checked file fails the test even when behaviour is
 * unchanged.
 */
package com.draritix.objanim.api;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class SurfaceDiagnosticSourceContractSelfTest {
    private SurfaceDiagnosticSourceContractSelfTest() {
    }

    /**
     * All eighteen files are read before the first require, so an absent or unreadable file fails
     * with an I/O exception rather than an AssertionError.
     */
    public static void main(String[] args) throws Exception {
        // With no argument the root is the relative path src/main/java, resolved against the JVM
        // working directory; only args[0] is used and any further arguments are ignored.
        Path root = args.length == 0 ? Path.of("src/main/java") : Path.of(args[0]);
        String api = read(root, "com/draritix/objanim/api/SurfaceDiagnosticApi.java");
        String command = read(root, "com/draritix/objanim/common/SurfaceNetsDebugCommand.java");
        String movement = read(root, "com/draritix/objanim/common/collision/EntityMoveCollisionCoordinator.java");
        String surface = read(root, "com/draritix/objanim/common/sculpt/SurfaceNetPlayerCollision.java");
        String client = read(root, "com/draritix/objanim/client/diagnostic/SurfaceDiagnosticClientEvents.java");
        String server = read(root, "com/draritix/objanim/common/diagnostic/SurfaceDiagnosticServerEvents.java");
        String packet = read(root, "com/draritix/objanim/mixin/SurfaceNetServerPacketMixin.java");
        String entityMixin = read(root, "com/draritix/objanim/mixin/SurfaceNetEntityCollisionMixin.java");
        String target = read(root, "com/draritix/objanim/client/sculpt/ContinuousSurfaceSculptHandler.java");
        String debrisRenderer = read(root, "com/draritix/objanim/client/sculpt/SculptDebrisRenderer.java");
        String debrisEntity = read(root, "com/draritix/objanim/common/sculpt/SculptDebrisEntity.java");
        String shovel = read(root, "com/draritix/objanim/network/ShovelHitPacket.java");
        String mesh = read(root, "com/draritix/objanim/client/sculpt/SmoothChunkMeshBuilder.java");
        String meshCache = read(root, "com/draritix/objanim/client/sculpt/SmoothMeshCache.java");
        String manager = read(root, "com/draritix/objanim/client/sculpt/SmoothTerrainManager.java");
        String volumeDelta = read(root, "com/draritix/objanim/network/SculptVolumeDeltaPacket.java");
        String volumeBatch = read(root, "com/draritix/objanim/network/SculptVolumeBatchPacket.java");
        String volumeSync = read(root, "com/draritix/objanim/client/sculpt/ClientSculptVolumeSync.java");
        require(api.contains("public static final int API_VERSION = 1"), "ABI marker missing");
        // These checks pin the lane layout: a fixed array of producer lanes, each created up front
        // with all of its trace slots allocated before use.
        require(api.contains("AtomicReferenceArray<ProducerLane>"), "fixed lanes missing");
        require(api.contains("TraceSlot[] events = new TraceSlot[EVENTS_PER_LANE]"),
                "preallocated lane storage missing");
        require(api.contains("events[i] = new TraceSlot()"), "lane slots are not preallocated");
        require(api.contains("lanes.set(i, new ProducerLane(i))"), "producer lanes are not allocated before activation");
        require(api.contains("EVENTS_PER_LANE = 2_048"), "lane cap missing");
        // The four budgets add to 768 + 624 + 640 + 16 = 2,048, the same as EVENTS_PER_LANE; each
        // literal is matched on its own and their sum is not compared here.
        require(api.contains("BULK_EVENTS_PER_LANE = 768")
                && api.contains("CONTEXT_EVENTS_PER_LANE = 624")
                && api.contains("CRITICAL_EVENTS_PER_LANE = 640")
                && api.contains("MARK_EVENTS_PER_LANE = 16"),
                "reserved diagnostic admission budgets missing");
        // Each category must appear as a literal equals comparison, so these categories stay named
        // in the source; the test does not check which priority each one receives.
        require(api.contains("priorityOf(category, explicitMark)")
                        && api.contains("case MARK -> markCount = count")
                        && api.contains("\"shovel_packet\".equals(category)")
                        && api.contains("\"iv.trace\".equals(category)")
                        && api.contains("\"iv.drill.work\".equals(category)")
                        && api.contains("\"TREE_CUT_HIT\".equals(category)")
                        && api.contains("\"TREE_TOPOLOGY_SPLIT\".equals(category)")
                        && api.contains("\"TREE_SPLIT_RESULT\".equals(category)")
                        && api.contains("\"tree_lifecycle\".equals(category)")
                        && api.contains("\"tree_motion\".equals(category)"),
                "authoritative events are not isolated from bulk saturation");
        // The Java literal "\\\"droppedBulk\\\"" is the text \"droppedBulk\", so this matches the
        // field name written as escaped quotes inside a string literal in the API source.
        require(api.contains("\\\"droppedBulk\\\"")
                        && api.contains("\\\"droppedCritical\\\"")
                        && api.contains("\\\"droppedMarks\\\""),
                "priority saturation is not observable in the capture footer");
        require(api.contains("MAX_PRODUCER_LANES = 16"), "producer cap missing");
        require(api.contains("writerThread.setDaemon(true)"), "writer is not daemonized");
        require(api.contains("MAX_DURATION_MILLIS"), "duration cap missing");
        require(api.contains("MAX_FILE_CHARS"), "file cap missing");
        // The needle includes a newline and eight spaces, so it matches only when the null return
        // sits on the very next line at exactly that indentation.
        require(api.contains("Session session = ACTIVE.get();\n        if (session == null) return;"),
                "inactive event fast path missing");
        require(api.contains("return session == null ? 0L"), "inactive correlation fast path missing");
        require(api.contains("startExport(session)"), "post-stop export missing");
        // Pairs a positive and a negative test: the rejection message must exist and the replacing
        // stop call must not appear anywhere in the file.
        require(api.contains("diagnostic capture already active") && !api.contains("stopSession(\"replaced\")"),
                "a rejected second start still destroys the active capture");
        require(api.contains("private static synchronized void expireSession"),
                "expiry is not serialized with start/stop");
        require(api.contains("expiry.cancel(false)") && api.contains("setRemoveOnCancelPolicy(true)"),
                "stopped sessions remain retained by the duration timer");
        // Besides the two required fragments, the combined condition text is forbidden, so
        // reintroducing it fails even if the other two remain.
        require(api.contains("WeakReference<ProducerLane>")
                        && api.contains("if (sessionId == requested.id) {")
                        && !api.contains("sessionId == requested.id && cached != null"),
                "producer ThreadLocals retain sessions or retry an unassigned lane");
        // The needle ends with a quote and semicolon, so only that exact statement ending is
        // forbidden; the same words elsewhere still pass.
        require(!api.contains("previous export still active\";"),
                "an export overlap can still discard a complete capture");
        // Negative checks: any call to put or offer on something named queue, or to
        // sequence.incrementAndGet, fails the test.
        require(!api.contains("queue.put(") && !api.contains("queue.offer("), "live shared queue introduced");
        require(!api.contains("sequence.incrementAndGet()"), "global per-event sequence contention introduced");
        // Command checks need only each literal subcommand name to appear, not how the subcommands
        // are wired together.
        require(command.contains("Commands.literal(\"capture\")"), "capture command missing");
        require(command.contains("Commands.literal(\"mark\")"), "mark command missing");
        require(command.contains("Commands.literal(\"status\")"), "status command missing");
        require(command.contains("Commands.literal(\"stop\")"), "stop command missing");
        require(command.contains("sprinting="), "mark omits sprint state");
        require(command.contains("onGround="), "mark omits ground state");
        // The cap literal must read exactly traceEvents >= 64; writing the same bound another way
        // fails.
        require(movement.contains("traceEvents >= 64"), "move trace cap missing");
        require(movement.contains("diagnosticCorrelation(Entity mover)"), "joint trace correlation seam missing");
        require(movement.contains("diagnosticSessionId")
                        && movement.contains("FINISHED_DIAGNOSTIC.remove()"),
                "finished move correlation can leak across capture sessions");
        // Both fragments only need to appear somewhere in the mixin; their order and placement are
        // not checked.
        require(entityMixin.contains("Vec3 originalRequest = requestedMove;")
                        && entityMixin.contains("enterMovement(entity, type, originalRequest, prepared)"),
                "the raw movement request is lost before medium/snow policy");
        require(movement.contains("\"coarse_fallback\""), "fallback not traced");
        require(movement.contains("\"providers\""), "provider statuses not traced");
        require(surface.contains("\"prepare_exact_ready\""), "exact route not traced");
        require(surface.contains("\"prepare_conservative_fallback\""), "conservative route not traced");
        require(surface.contains("\"exact_failure_coarse_reclip\""), "coarse reclip not traced");
        require(surface.contains("private static boolean diagnosticTracked(Player player)"),
                "surface hotpath diagnostic guard missing");
        require(surface.contains("consumeFinishedDiagnosticCorrelation(entity)"),
                "surface finish lost joint correlation");
        require(surface.contains(";sprint="), "surface trace omits sprint state");
        // Timing sentinels are matched literally, including underscores and the L suffix, so
        // writing 30000000L instead of 30_000_000L fails.
        require(client.contains("elapsed >= 30_000_000L"), "frame sentinel missing");
        require(client.contains("nowNanos - previous >= 75_000_000L"), "tick sentinel missing");
        require(server.contains("elapsed >= 50_000_000L"), "server tick sentinel missing");
        require(packet.contains("\"server_correction\""), "authoritative position correction not traced");
        require(packet.contains("movementResult.diagnosticCorrelation()"),
                "server correction lost its movement correlation");
        // Both fragments may sit anywhere in the file; the test does not confirm that the shift
        // applies to that particular target.
        require(packet.contains("PacketUtils;ensureRunningOnSameThread")
                        && packet.contains("shift = At.Shift.AFTER"),
                "server packet scope begins before main-thread handoff");
        // The target handler must compare its cached session with the current one and send the
        // cached session alongside the target correlation.
        require(target.contains("cachedTargetSession != diagnosticSession")
                        && target.contains("cachedTargetSession, target.correlation()"),
                "client target cache/packet lost its diagnostic-session fence");
        require(target.contains("public static long lastShovelDiagnosticSession()")
                        && target.contains("public static long lastShovelDiagnosticCorrelation()")
                        && target.contains("public static long lastShovelDiagnosticOwnerLong()")
                        && target.contains("public static long lastShovelDiagnosticDispatchTick()")
                        && target.contains("if (target.correlation() != 0L)"),
                "runtime proof cannot identify the exact correlated shovel dispatch");
        // Six field and expression fragments must all be present in the debris renderer; any one
        // renamed fails the whole check.
        require(debrisRenderer.contains("long meshDrawSequence, long meshClientTick")
                        && debrisRenderer.contains("double meshEntityX")
                        && debrisRenderer.contains("double meshMinX")
                        && debrisRenderer.contains("long boundsDrawSequence")
                        && debrisRenderer.contains("previous.meshDrawSequence")
                        && debrisRenderer.contains("boolean meshDraw ="),
                "detached renderer witness lacks fresh mesh-frame pose/bounds provenance");
        require(debrisEntity.contains("public boolean isVolumetricPhysicallySettled()"),
                "runtime proof cannot distinguish support sleep from suspension");
        require(shovel.contains("long diagnosticSession, long diagnosticCorrelation")
                        && shovel.contains("packet.diagnosticSession() == currentDiagnosticSession")
                        && shovel.contains("acceptPacketCorrelation"),
                "shovel correlation can cross diagnostic sessions");
        // Mesh builder checks cover the cause cap literal, the public recorder, the consumer call
        // with its first two arguments, the cache stamp lookup and two outcome labels.
        require(mesh.contains("MAX_DIAGNOSTIC_CAUSES = 2_048")
                        && mesh.contains("public static void recordDiagnosticCause(")
                        && mesh.contains("consumeDiagnosticCause(section.asLong(), diagnosticSession,")
                        && mesh.contains("SmoothMeshCache.diagnosticStampOf(cacheHandle)")
                        && mesh.contains("String diagnosticOutcome = \"cpu_exception\"")
                        && mesh.contains(";gpuUploadObserved=false"),
                "bounded invalidation correlation or CPU-only mesh labels are missing");
        // Although labelled a cache check, the last condition reads mesh rather than meshCache, so
        // that fragment is looked up in the mesh builder.
        require(meshCache.contains("record DiagnosticStamp(long attachmentGeneration")
                        && meshCache.contains("handle.bucket.generation")
                        && meshCache.contains("handle.contentRevision")
                        && meshCache.contains("handle.materialRevision")
                        && meshCache.contains("revision == null ? 0L : revision.content")
                        && meshCache.contains("revision == null ? 0L : revision.material")
                        && mesh.contains("compileStamp == null) return null;"),
                "mesh diagnostic cause is not fenced by exact attachment/revisions");
        // Only a call to recordDiagnosticCause from the terrain manager is required; its arguments
        // are not checked.
        require(manager.contains("SmoothChunkMeshBuilder.recordDiagnosticCause("),
                "mesh diagnostic-cause storage has no production caller");
        // The delta packet must both write and read a long and reference the session field; the
        // test does not tie writeLong or readLong to the diagnostic pair specifically.
        require(volumeDelta.contains("long diagnosticSession, long diagnosticCorrelation")
                        && volumeDelta.contains("buffer.writeLong(")
                        && volumeDelta.contains("packet.diagnosticSession")
                        && volumeDelta.contains("buffer.readLong()"),
                "single volume delta does not carry its diagnostic pair");
        require(volumeBatch.contains("long diagnosticSession, long diagnosticCorrelation")
                        && volumeBatch.contains("complete.diagnosticSession")
                        && volumeBatch.contains("complete.diagnosticCorrelation"),
                "volume batch split/downgrade loses its diagnostic pair");
        // Client sync checks require the two-element long array and the dirty-diagnostic call
        // alongside the packet accessors.
        require(volumeSync.contains("acceptedPacketDiagnosticSession(")
                        && volumeSync.contains("packet.diagnosticSession()")
                        && volumeSync.contains("packet.diagnosticCorrelation()")
                        && volumeSync.contains("new long[2]")
                        && volumeSync.contains("pendingPacket.diagnosticSession()")
                        && volumeSync.contains("rememberDirtyDiagnostic("),
                "client volume apply/retry/dirty path does not reuse the wire cause");
        // Printed only after every require above has passed.
        System.out.println("SurfaceDiagnosticSourceContractSelfTest OK");
    }

    /**
     * Files.readString throws on a missing file and on bytes that are not valid UTF-8, so either
     * stops main before any check.
     */
    private static String read(Path root, String relative) throws Exception {
        return Files.readString(root.resolve(relative), StandardCharsets.UTF_8);
    }

    /**
     * Throws AssertionError directly rather than using an assert statement, so failures surface
     * even when assertions are disabled.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }
}
