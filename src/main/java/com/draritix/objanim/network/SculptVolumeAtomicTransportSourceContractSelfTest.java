/*
 * Reads six source files as plain text and checks that the atomic sculpt-volume batch transport
 * still holds its contract: the packet wire bit, the protocol version, client arrival fencing and
 * apply order, grid rollback snapshots, and silent leveling persistence in both carrier block
 * entities. main loads each file, uses methodBody to slice a method's text between two anchors,
 * then tests each slice with contains or inOrder. require turns any broken rule into an
 * AssertionError that names the drifted rule. The checks run in a fixed order and stop at the
 * first failure, and "OK" is printed only when every check passes.
 */
package com.draritix.objanim.network;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Source contract for atomic sculpt volume batch transport, arrival fencing,
 *  and silent leveling batch rollback/persistence. */
public final class SculptVolumeAtomicTransportSourceContractSelfTest {

    private SculptVolumeAtomicTransportSourceContractSelfTest() {}

    public static void main(String[] args) throws Exception {
        // The path is relative, so it resolves against the working directory; run from the project
        // root or Files.readString throws before any check runs.
        Path root = Path.of("src/main/java/com/draritix/objanim");
        String packet = Files.readString(root.resolve("network/SculptVolumeBatchPacket.java"));
        String registry = Files.readString(root.resolve("network/NetworkRegistry.java"));
        String client = Files.readString(root.resolve("client/sculpt/ClientSculptVolumeSync.java"));
        String grid = Files.readString(root.resolve("common/sculpt/SculptGridChangeTracker.java"));
        String pickaxe = Files.readString(root.resolve("common/sculpt/SculptedBlockEntity.java"));
        String shovel = Files.readString(root.resolve("common/sculpt/ShovelSculptedBlockEntity.java"));

        // The install-from-air flag must add the value 4 to the encoded entry, and copies made by
        // asInstallFromAir must keep the entry's kind.
        require(packet.contains("boolean installFromAir")
                        && packet.contains("(entry.installFromAir() ? 4 : 0)")
                        && packet.contains("public Entry asInstallFromAir()")
                        && packet.contains("kind, installFromAir"),
                "AIR-to-carrier wire bit or mixed-kind preservation drifted");
        // Only the leading number of the version string counts, so registrar("5.0") passes and
        // registrar("4.9") fails.
        require(payloadProtocolMajor(registry) >= 5,
                "wire change did not advance the NeoForge payload protocol");

        // The slice ends where acceptBatch begins, so only the singleton accept path is checked
        // here; "accept(" cannot match inside "acceptBatch(" because of the parenthesis.
        String single = methodBody(client, "public static void accept(", "public static void acceptBatch(");
        // A drained chain must be removed from PENDING and its visuals flushed before the early
        // return.
        require(inOrder(single, "boolean drained = drain(level, blockEntity, chain);", "if (drained) {",
                        "PENDING.remove(key, chain);", "flushVisualRefreshes(level);", "return;"),
                "a terminal singleton chain no longer publishes its visual dirty immediately");
        require(inOrder(single, "SculptVolumeField.ApplyResult result = apply(",
                        "result == SculptVolumeField.ApplyResult.CHANGED", "flushVisualRefreshes(level);"),
                "a directly changed singleton no longer publishes its visual dirty immediately");

        String ready = methodBody(client, "private static void applyReadyBatch(",
                "private static void requestBatchSnapshotIfDue(");
        // setBlock is checked across the whole client file, not just one method, so any direct
        // level.setBlock call anywhere fails this rule.
        require(client.contains("member.entry.installFromAir()")
                        && client.contains("private static boolean stageBatchState(")
                        && client.contains("chunk.setBlockState(member.entry.pos(), targetState, false)")
                        && !client.contains("level.setBlock("),
                "client batch still publishes an intermediate Vanilla block mutation");
        // Capacity is reserved first, the AIR state is staged before the carrier state, and the
        // density snapshot comes before the collision cache is invalidated.
        require(inOrder(ready, "reserveVisualRefreshCapacity(level, batch);",
                        "stageBatchState(level, member, Blocks.AIR.defaultBlockState())",
                        "stageBatchState(level, member, carrier)",
                        "applyFullSnapshotForBatch(", "SurfaceNetCollisionCache.invalidateBatch("),
                "carrier state/density/collision ordering is no longer atomic");
        require(ready.contains("deferVisualRefresh(level, member.entry.pos(),"),
                "direct carrier removal no longer joins the one visual batch");

        String arrival = methodBody(client, "public static void acceptBatch(", "public static void acceptGrid(");
        String drain = methodBody(client, "private static void drainPendingBatches(",
                "private static boolean queueDeltaBehindOlderBatch(");
        // On the preflight-success path, visuals may be flushed only after applyReadyBatch has
        // applied every member.
        require(inOrder(arrival, "if (preflightBatch(level, batch)) {", "applyReadyBatch(level, batch);",
                        "flushVisualRefreshes(level);", "return;"),
                "atomic batches may publish visuals before every member is applied");
        require(arrival.contains("blockedByOlderPendingWork(batch)")
                        && arrival.contains("enqueuePendingBatch(level, batch, \"arrival_fence\")"),
                "new atomic batch can overtake an older overlapping transaction");
        require(client.contains("queueDeltaBehindOlderBatch(level, packet, chunkIdentity,")
                        && client.contains("new PendingBatchMember(packet.kind(), entry, chunkIdentity)"),
                "compact single delta bypasses the atomic arrival fence");
        // Within the drain, a batch is checked against the fence and recorded in it before
        // preflight, so a later overlapping batch in the same pass stays blocked.
        require(inOrder(drain, "BatchArrivalFence arrivalFence = pendingDeltaArrivalFence();",
                        "if (arrivalFence.blocks(batch))", "arrivalFence.remember(batch);",
                        "if (!preflightBatch(level, batch))", "applyReadyBatch(level, batch)"),
                "pending batches no longer serialize overlaps before classification/apply");
        require(client.contains("IdentityHashMap<Object, Set<Long>> positionsByGeneration")
                        && client.contains("member.chunkIdentity.get()")
                        && client.contains("for (PendingChain older : PENDING.values())")
                        && client.contains("arrivalFence.remember(pendingDeltaArrivalFence())"),
                "arrival fence lost its exact chunk-generation and per-position scope");

        require(grid.contains("class TransactionalSnapshot") && grid.contains("lastAppliedServerRevision")
                        && grid.contains("fullSyncRequired")
                        && grid.contains("restoreTransactional(TransactionalSnapshot snapshot,"),
                "grid dirty/full-sync rollback snapshot drifted");
        // Both carrier block entities must pass the same checks, and the failure message does not
        // say which one failed.
        for (String owner : new String[] {pickaxe, shovel}) {
            require(owner.contains("captureLevelingGridTransaction()")
                            && owner.contains("matchesLevelingGridTransaction(")
                            && owner.contains("restoreLevelingGridTransaction("),
                    "one carrier kind lost its leveling metadata rollback seam");
            // Several end anchors are the openings of the next doc comment, so each slice runs up
            // to the following member's documentation.
            String original = methodBody(owner, "setOriginalSilently(BlockState state)",
                    "public BlockState getOriginalState()");
            String revision = methodBody(owner, "void onLevelingBatchTransactionChanged()",
                    "/** Package-private metadata half of a leveling rollback point");
            String restore = methodBody(owner, "boolean restoreLevelingGridTransaction(",
                    "/** Marks only an already-loaded, exact owning chunk dirty");
            String dirty = methodBody(owner, "private void markLevelingBatchPersistenceDirty()",
                    "public long getVolumeEpoch()");
            String collect = methodBody(owner, "SculptVolumeBatchPacket.Entry collectLevelingBatchSculptUpdate()",
                    "/** Final epoch-fenced state");
            // All five leveling seams are scanned for the three update calls, and one hit in any
            // of them fails.
            for (String silent : new String[] {original, revision, restore, dirty, collect}) {
                require(!silent.contains("setChanged(") && !silent.contains("blockEntityChanged(")
                                && !silent.contains("sendBlockUpdated("),
                        "leveling batch seam can enqueue a Vanilla block/BE update");
            }
            // Every seam except the dirty helper itself must call
            // markLevelingBatchPersistenceDirty, and the helper must mark its chunk unsaved only
            // after confirming that the chunk's block entity at its position is this exact
            // instance.
            require(original.contains("markLevelingBatchPersistenceDirty()")
                            && revision.contains("markLevelingBatchPersistenceDirty()")
                            && restore.contains("markLevelingBatchPersistenceDirty()")
                            && collect.contains("markLevelingBatchPersistenceDirty()")
                            && dirty.contains("getChunkNow(")
                            && dirty.contains("chunk.getBlockEntity(this.worldPosition) == this")
                            && dirty.contains("chunk.setUnsaved(true)"),
                    "silent batch persistence must dirty only the loaded exact owning chunk");
            // The collector must produce both the full snapshot and the patch drain and clear both
            // full-sync flags itself, without sending any packet.
            require(collect.contains("sculptVolume.networkSnapshot()")
                            && collect.contains("sculptVolume.drainPatch()")
                            && collect.contains("changeTracker.fullSyncCompleted()")
                            && collect.contains("sculptVolume.fullSyncCompleted()")
                            && !collect.contains("PacketDistributor")
                            && !collect.contains("sendToPlayersTrackingChunk"),
                    "leveling collector no longer owns one silent full/delta volume drain");
        }
        // Reached only when every require above has passed.
        System.out.println("SculptVolumeAtomicTransportSourceContractSelfTest: OK");
    }

    /**
     * Only the first registrar call found is parsed.
     */
    private static int payloadProtocolMajor(String source) {
        // The digits up to the first dot are captured, so registrar("12.3") yields 12; a version
        // with no dot does not match.
        Matcher matcher = Pattern
                .compile("event\\.registrar\\(\"(\\d+)\\.").matcher(source);
        if (!matcher.find()) {
            throw new AssertionError("NetworkRegistry no longer declares a payload protocol version");
        }
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * The returned text includes the start anchor and excludes the end anchor.
     */
    private static String methodBody(String source, String startAnchor, String endAnchor) {
        int start = source.indexOf(startAnchor);
        // The end anchor is searched only after the start anchor, so an earlier copy of the end
        // text cannot cut the slice short.
        int end = source.indexOf(endAnchor, start + startAnchor.length());
        // A missing start gives -1, which this check catches even though the end search then ran
        // from an unrelated offset.
        if (start < 0 || end < 0 || end <= start) {
            throw new AssertionError("source method boundary missing");
        }
        return source.substring(start, end);
    }

    /**
     * Each anchor is searched from one past the previous match's start, so matches may overlap:
     * anchors "ab" then "b" on the text "ab" match at 0 and 1 and return true.
     */
    private static boolean inOrder(String source, String... anchors) {
        // Starting at -1 lets the first anchor match at index 0.
        int cursor = -1;
        for (String anchor : anchors) {
            int next = source.indexOf(anchor, cursor + 1);
            if (next < 0) return false;
            cursor = next;
        }
        return true;
    }

    /**
     * The error is thrown explicitly, so a failure stops the run even when JVM assertions are
     * disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
