/*
 * Checks by plain text search over the sources that several runtime-probe seams keep their
 * expected shape: the server skill snapshot validates before it writes, the shovel packet is
 * captured only after it is sent, and the sync idle check only reads its queues. main reads four
 * source files and cuts method bodies out with methodBody. It then tests substrings with contains
 * and inOrder, and the first failed require throws AssertionError and ends the run. Because
 * matching is textual, renaming a variable or rewrapping a matched line fails a check even when
 * behaviour is unchanged.
 */
package com.draritix.objanim.client.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

public final class SurfaceRuntimeProbeSeamsSourceContractSelfTest {
    private SurfaceRuntimeProbeSeamsSourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // Paths are relative to the working directory, so this must be run from the project root;
        // a missing file makes Files.readString throw before any check runs.
        Path root = Path.of("src/main/java/com/draritix/objanim");
        String skills = Files.readString(root.resolve("common/sculpt/SurfaceNetSkillStats.java"));
        String handler = Files.readString(
                root.resolve("client/sculpt/ContinuousSurfaceSculptHandler.java"));
        String packet = Files.readString(root.resolve("network/ShovelHitPacket.java"));
        String sync = Files.readString(
                root.resolve("client/sculpt/ClientSculptVolumeSync.java"));

        // The slice runs from the applyServerSnapshot signature up to the levelRatio signature, so
        // any text lying between the two methods is included.
        String serverApply = methodBody(
                skills,
                "public static boolean applyServerSnapshot(",
                "public static double levelRatio(");
        // Both arrays are checked against skills.length and stamina must be finite; range checks
        // must run on the clones, and any occurrence of the word clamp fails the check.
        require(serverApply.contains("ServerPlayer player")
                        && serverApply.contains("levels.length != skills.length")
                        && serverApply.contains("xp.length != skills.length")
                        && serverApply.contains("!Float.isFinite(stamina)")
                        && serverApply.contains("int[] safeLevels = levels.clone();")
                        && serverApply.contains("int[] safeXp = xp.clone();")
                        && serverApply.contains("safeLevels[i] < 0")
                        && serverApply.contains("safeLevels[i] > MAX_LEVEL")
                        && serverApply.contains("safeXp[i] < 0")
                        && !serverApply.contains("clamp"),
                "server skill snapshot is no longer complete and fail-closed");
        // Validation must come before the first skillTag write, and the stamina write, markDirty
        // and forceSync must follow it in that order before return true.
        require(inOrder(serverApply,
                        "int[] safeLevels = levels.clone();",
                        "if (safeLevels[i] < 0",
                        "CompoundTag tag = skillTag(player, skills[i]);",
                        "rootTag(player).putFloat(STAMINA_KEY, stamina);",
                        "SurfaceNetSkillSyncManager.markDirty(player);",
                        "SurfaceNetSkillSyncManager.forceSync(player);", "return true;"),
                "server skill snapshot validates too late or publishes out of order");

        // The probe record's components are matched one wrapped line fragment at a time, so
        // reordering or rewrapping its parameters also fails here.
        require(handler.contains("public static void setShovelWireCaptureForRuntimeProbe(")
                        && handler.contains(
                        "public static ShovelWireSnapshot lastShovelWireForRuntimeProbe()")
                        && handler.contains(
                        "public record ShovelWireSnapshot(long ownerLong, int faceOrdinal,")
                        && handler.contains("int hitURawBits, int hitVRawBits,")
                        && handler.contains("int relativeHitXRawBits, int relativeHitYRawBits,")
                        && handler.contains("int relativeHitZRawBits, int normalXRawBits,")
                        && handler.contains("int normalYRawBits, int normalZRawBits,")
                        && handler.contains("long dispatchTick, long diagnosticSession,")
                        && handler.contains("long diagnosticCorrelation)"),
                "shovel wire probe ABI drifted");
        // Construction, then send, then capture: only a packet that has gone through sendToServer
        // may be recorded.
        require(inOrder(handler,
                        "ShovelHitPacket packet = new ShovelHitPacket(",
                        "ShovelHitPacket.sendToServer(packet);",
                        "captureShovelWireForRuntimeProbe(packet, tick);"),
                "wire snapshot is not captured from the exact successfully submitted packet");
        String capture = methodBody(
                handler,
                "private void capture(ShovelHitPacket packet, long tick)",
                "private ShovelWireSnapshot snapshot()");
        // Each float must be read with Float.floatToRawIntBits, which keeps the exact bit pattern
        // including NaN payloads, and the position must be read as a packed long.
        for (String accessor : new String[]{
                "packet.pos().asLong()", "packet.face().ordinal()",
                "Float.floatToRawIntBits(packet.hitU())",
                "Float.floatToRawIntBits(packet.hitV())",
                "Float.floatToRawIntBits(packet.relativeHitX())",
                "Float.floatToRawIntBits(packet.relativeHitY())",
                "Float.floatToRawIntBits(packet.relativeHitZ())",
                "Float.floatToRawIntBits(packet.normalX())",
                "Float.floatToRawIntBits(packet.normalY())",
                "Float.floatToRawIntBits(packet.normalZ())",
                "packet.diagnosticSession()", "packet.diagnosticCorrelation()"
        }) {
            require(capture.contains(accessor),
                    "wire capture misses exact field: " + accessor);
        }
        // capture itself may not build the snapshot record, and sendToServer must pass the same
        // packet object to PacketDistributor.
        require(!capture.contains("new ShovelWireSnapshot")
                        && packet.contains(
                        "public static void sendToServer(ShovelHitPacket packet)")
                        && packet.contains("PacketDistributor.sendToServer(packet);"),
                "dispatch path allocates a probe snapshot or rematerializes the sent payload");

        String idle = methodBody(
                sync,
                "public static boolean isIdleForRuntimeProbe()",
                "public static void accept(Level level, SculptVolumeDeltaPacket packet)");
        // All five emptiness tests must appear in the idle check; a queue that is not listed here
        // is not checked.
        for (String queue : new String[]{
                "PENDING.isEmpty()", "RECOVERY_TICKETS.isEmpty()",
                "PENDING_BATCHES.isEmpty()", "DIRTY_POSITIONS.isEmpty()",
                "DIRTY_DIAGNOSTIC_CAUSES.isEmpty()"
        }) {
            require(idle.contains(queue), "runtime idle seam omits queue: " + queue);
        }
        // The idle check must not clear, remove or flush, so a probe can call it without changing
        // sync state.
        require(!idle.contains(".clear(") && !idle.contains(".remove(")
                        && !idle.contains("flushVisualRefreshes("),
                "runtime idle seam is no longer read-only");
        System.out.println("SurfaceRuntimeProbeSeamsSourceContractSelfTest: OK");
    }

    /**
     * The search for end starts past the start marker, so an earlier copy of end is skipped; the
     * slice includes start but not end.
     */
    private static String methodBody(String source, String start, String end) {
        int from = source.indexOf(start);
        int to = source.indexOf(end, from + start.length());
        if (from < 0 || to < 0 || to <= from) {
            throw new AssertionError("source method boundary missing: " + start);
        }
        return source.substring(from, to);
    }

    /**
     * Each search begins one character after the previous match's start, not its end; for example,
     * needles "ab" then "b" in "ab" match at 0 and at 1. Any missing needle returns false.
     */
    private static boolean inOrder(String source, String... needles) {
        int offset = -1;
        for (String needle : needles) {
            int next = source.indexOf(needle, offset + 1);
            if (next < 0) {
                return false;
            }
            offset = next;
        }
        return true;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
