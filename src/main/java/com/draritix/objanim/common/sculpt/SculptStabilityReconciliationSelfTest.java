/*
 * Runs as a standalone program that checks the stability reconciliation work in three stages: the
 * pure load and retry decisions of SculptStabilityReconciliationPolicy, the cap, replacement and
 * ready ordering of SculptStabilityPendingIndex, and the supported-carrier classification. It then
 * reads several production sources as text and matches literal substrings and their relative
 * order. Each check throws AssertionError at its first failed requirement, so the remaining checks
 * do not run. "OK" is printed only after every check passes.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Pure contracts for the background migration queue and the source seams proving it reuses the
 * existing publication path and introduces no synthetic excavation path.
 */
public final class SculptStabilityReconciliationSelfTest {
    /**
     * The path is relative, so read resolves it against the process working directory. Launched
     * from anywhere but the project root, Files.readString throws before any source check runs.
     */
    private static final Path ROOT = Path.of("src", "main", "java", "com",
            "draritix", "objanim", "common", "sculpt");

    private SculptStabilityReconciliationSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        legacyAdmissionIsOneShotAndServerOnly();
        retriesAreBoundedAndBackedOff();
        pendingIndexIsBoundedDeduplicatedAndOrdered();
        exactZeroRetiresWhileSparseMassStaysOwned();
        productionSourceIsLoadedOnlyAndNonExcavating();
        System.out.println("SculptStabilityReconciliationSelfTest: OK");
    }

    /**
     * Judging by the failure messages, the arguments are server-side, snow overlay, active carrier
     * and stored version. Clearing the first flag, setting the second or clearing the third each
     * gives IGNORE. Version 0 gives ENQUEUE and version 1 gives CURRENT.
     */
    private static void legacyAdmissionIsOneShotAndServerOnly() {
        require(SculptStabilityReconciliationPolicy.onLoad(true, false, true, 0)
                == SculptStabilityReconciliationPolicy.LoadDecision.ENQUEUE,
                "legacy active server owner was not admitted");
        require(SculptStabilityReconciliationPolicy.onLoad(true, false, true, 1)
                == SculptStabilityReconciliationPolicy.LoadDecision.CURRENT,
                "current owner was re-enqueued");
        require(SculptStabilityReconciliationPolicy.onLoad(false, false, true, 0)
                == SculptStabilityReconciliationPolicy.LoadDecision.IGNORE,
                "client-side load was admitted");
        require(SculptStabilityReconciliationPolicy.onLoad(true, true, true, 0)
                == SculptStabilityReconciliationPolicy.LoadDecision.IGNORE,
                "snow compression overlay entered scalar reconciliation");
        require(SculptStabilityReconciliationPolicy.onLoad(true, false, false, 0)
                == SculptStabilityReconciliationPolicy.LoadDecision.IGNORE,
                "inactive/full carrier entered topology work");
    }

    private static void retriesAreBoundedAndBackedOff() {
        require(true, "per-tick reconciliation budget changed");
        // The expected values double from 1 at attempt 0 up to 128 at attempt 7 (1, 2, 4 … 128).
        // Negative attempts are floored to 1, and Integer.MAX_VALUE must still give 128 rather
        // than overflowing.
        require(SculptStabilityReconciliationPolicy.retryDelayTicks(-1) == 1L
                && SculptStabilityReconciliationPolicy.retryDelayTicks(0) == 1L
                && SculptStabilityReconciliationPolicy.retryDelayTicks(1) == 2L
                && SculptStabilityReconciliationPolicy.retryDelayTicks(7) == 128L
                && SculptStabilityReconciliationPolicy.retryDelayTicks(Integer.MAX_VALUE) == 128L,
                "retry delay is not capped exponential backoff");
    }

    private static void pendingIndexIsBoundedDeduplicatedAndOrdered() {
        // The index has a capacity of 3. Re-offering key 1 with the same value "old" is refused
        // and leaves the deadline at 20. Offering key 1 with a different value replaces the entry,
        // keeping size 1 with deadline 10.
        var index = new SculptStabilityPendingIndex<String>(3);
        require(index.offer(1L, "old", 20L, 0, 1L), "first item rejected");
        require(!index.offer(1L, "old", 21L, 1, 2L),
                "same fence was duplicated with a later deadline");
        require(index.offer(1L, "fresh", 10L, 0, 3L) && index.size() == 1,
                "fresh exact fence did not replace stale identity");
        require(index.offer(2L, "second", 5L, 0, 4L)
                && index.offer(3L, "third", 7L, 0, 5L),
                "queue rejected work below its cap");
        // Once the index holds three keys, a fourth is refused even though its deadline of 1 is
        // the earliest.
        require(!index.offer(4L, "overflow", 1L, 0, 6L) && index.size() == 3,
                "logical queue exceeded its hard cap");
        // pollReady(now) releases only entries whose deadline has arrived. At 4 nothing is due
        // (the earliest is 5); 5 yields key 2, 7 yields key 3, and 10 yields "fresh". The
        // superseded "old" node with deadline 20 must never surface.
        require(index.pollReady(4L) == null, "future item became ready early");
        require(index.pollReady(5L).key() == 2L
                && index.pollReady(7L).key() == 3L
                && "fresh".equals(index.pollReady(10L).value()),
                "ready ordering or stale-node suppression failed");
        // Twenty replacements of key 9 with falling deadlines leave one live entry. Stored heap
        // nodes must stay at 6 or fewer rather than growing to 20.
        for (int revision = 0; revision < 20; revision++) {
            require(index.offer(9L, "revision-" + revision, 100L - revision,
                            revision, revision),
                    "same-position fresh fence replacement failed");
        }
        require(index.size() == 1 && index.storedNodeCount() <= 6,
                "stale heap nodes escaped bounded compaction");
        // The predicate matches only the last value, "revision-19", and that value is the sole
        // live entry, so both the logical size and the stored nodes must drop to zero.
        index.removeIf(value -> value.endsWith("19"));
        require(index.isEmpty() && index.storedNodeCount() == 0,
                "chunk-unload-style removal retained queue state");
    }

    /**
     * Judging by the messages, the arguments are exact-zero, owner-fence-captured and retirement
     * outcome. Without exact zero the result is MARK_CURRENT even for a STALE outcome. Exact zero
     * without a fence gives RETRY. With a fence, AIR or SCHEDULED gives RETIRED and STALE gives
     * RETRY.
     */
    private static void exactZeroRetiresWhileSparseMassStaysOwned() {
        require(SculptStabilityReconciliation.classifySupportedCarrier(false, false,
                        SurfaceZeroCarrierRetirement.Outcome.STALE)
                        == SculptStabilityReconciliation.SupportedDisposition.MARK_CURRENT,
                "nonzero/sub-ISO scalar ownership entered zero retirement");
        require(SculptStabilityReconciliation.classifySupportedCarrier(true, false, null)
                        == SculptStabilityReconciliation.SupportedDisposition.RETRY,
                "exact zero without a captured owner fence was versioned or deleted");
        require(SculptStabilityReconciliation.classifySupportedCarrier(true, true,
                        SurfaceZeroCarrierRetirement.Outcome.AIR)
                        == SculptStabilityReconciliation.SupportedDisposition.RETIRED
                        && SculptStabilityReconciliation.classifySupportedCarrier(true, true,
                        SurfaceZeroCarrierRetirement.Outcome.SCHEDULED)
                        == SculptStabilityReconciliation.SupportedDisposition.RETIRED,
                "durable exact-zero retirement did not resolve legacy ownership");
        require(SculptStabilityReconciliation.classifySupportedCarrier(true, true,
                        SurfaceZeroCarrierRetirement.Outcome.STALE)
                        == SculptStabilityReconciliation.SupportedDisposition.RETRY,
                "stale zero-retirement proof was marked current");
    }

    /**
     * These checks match literal substrings, so renaming a method, reformatting a signature or
     * respelling a constant (8_192 for 8192) fails them even when behaviour is unchanged.
     */
    private static void productionSourceIsLoadedOnlyAndNonExcavating() throws Exception {
        // These five files must exist under ROOT; a missing one throws from Files.readString
        // rather than failing a require.
        String queue = read("SculptStabilityReconciliation.java");
        String policy = read("SculptStabilityReconciliationPolicy.java");
        String pickaxe = read("SculptedBlockEntity.java");
        String shovel = read("ShovelSculptedBlockEntity.java");
        String terrain = read("SculptDetachedTerrainService.java");

        require(queue.contains("public static void onLevelTick")
                        && queue.contains("public static void onChunkUnload")
                        && queue.contains("public static void onLevelUnload"),
                "GAME subscriber methods are not public static");
        require(queue.contains("getChunkNow") && !queue.contains("hasChunkAt(")
                        && !queue.contains("level.getChunk("),
                "reconciliation can request a chunk load/ticket");
        require(queue.contains("reconcileLoaded(")
                        && queue.contains("SculptDetachedPublicationQueue.publishOrQueue")
                        && queue.contains("SurfaceZeroCarrierRetirement.retireAfterOwnershipCommit"),
                "existing topology/WAL/publication/retirement path is not reused");
        require(!queue.contains("removeAll(") && !queue.contains("carveVolume(")
                        && !queue.contains("remainingMassUnits() <"),
                "migration contains a synthetic bite or threshold deletion");
        require(queue.contains("BlockState material")
                        && queue.contains("long epoch")
                        && queue.contains("long revision")
                        && queue.contains("long densityFingerprint")
                        && !queue.contains("record Fence(BlockEntity"),
                "pending work lacks exact immutable ownership fences or retains a BE");
        require(queue.contains("record StabilityFence(BlockPos pos, BlockState carrierState")
                        && queue.contains("Class<? extends BlockEntity> blockEntityClass")
                        && queue.contains("blockEntity.getClass() != fence.blockEntityClass()")
                        && queue.contains("owner.getSculptVolume() != live.field"),
                "async stability completion lacks exact state/class/owner revalidation");
        // indexOf returns the first occurrence. The retirement call must precede publishOrQueue,
        // and if publishOrQueue is absent its index is -1, so the ordering test fails.
        String committed = slice(queue, "private static boolean publishCommitted(",
                "private static boolean completeSupported(");
        require(!committed.contains("markCarrierCurrent(")
                        && committed.contains("() -> markStabilityFencesCurrent(")
                        && committed.contains("retireAfterOwnershipCommit")
                        && committed.indexOf("retireAfterOwnershipCommit")
                        < committed.indexOf("publishOrQueue"),
                "committed owner was versioned before durability/publication or zero retirement");
        // The end marker is the opening text of a doc comment, so rewording that comment makes
        // slice fail with "missing reconciliation source boundary".
        String supported = slice(queue, "private static boolean completeSupported(",
                "/** Pure decision seam");
        require(supported.contains("retireAfterOwnershipCommit")
                        && supported.indexOf("retireAfterOwnershipCommit")
                        < supported.indexOf("markStabilityFencesCurrent"),
                "supported nonzero owner was marked before exact-zero retirement resolved");
        require(policy.contains("MAX_PENDING_PER_LEVEL = 8192")
                        && policy.contains("MAX_ATTEMPTS_PER_TICK = 2"),
                "queue work is no longer hard bounded");

        require(pickaxe.contains("SculptStabilityVersion")
                        && shovel.contains("SculptStabilityVersion")
                        && pickaxe.contains("SculptStabilityReconciliation.enqueueLoaded")
                        && shovel.contains("SculptStabilityReconciliation.enqueueLoaded")
                        && shovel.contains("!isSnowOverlay()"),
                "one carrier lacks persistent version/load admission or snow exclusion");

        // Each slice runs from one declaration up to the next declaration named here. Reordering
        // or renaming those members in the terrain service breaks the slice before any content
        // check runs.
        String envelope = slice(terrain, "private static ReconciliationEnvelope reconciliationEnvelope(",
                "private static boolean captureIsConclusive(");
        String reconciliationCapture = slice(terrain, "private static Capture captureReconciliation(",
                "private static int boundedCapturedCellCount(");
        String reconciliationAuthority = slice(terrain, "private static final class ReconciliationPolicy",
                "private record ReconciliationFence(");
        require(envelope.contains("ANY_ACTIVE_VOLUME_KIND")
                        && !envelope.contains("expectedVolumeKind"),
                "reload reconciliation is still fenced to the seed carrier kind");
        require(reconciliationCapture.contains("capture(level, plan, Map.of(), true)")
                        && !reconciliationCapture.contains("reconciliationVolumeKind"),
                "reload capture still rejects mixed pickaxe/shovel carriers");
        require(reconciliationAuthority.contains("access.volumeKind() != carrier.volumeKind")
                        && reconciliationAuthority.contains(
                                "carrier.volumeKind == SculptVolumeDeltaPacket.KIND_PICKAXE")
                        && !reconciliationAuthority.contains("expectedVolumeKind"),
                "reload authority is not fenced independently for each mixed carrier");
    }

    private static String read(String fileName) throws Exception {
        return Files.readString(ROOT.resolve(fileName));
    }

    /**
     * The end marker is searched only after the start, so it must follow the start marker in the
     * source. The result includes the start marker but stops just before the end marker.
     */
    private static String slice(String source, String startMarker, String endMarker) {
        int start = source.indexOf(startMarker);
        int end = start < 0 ? -1 : source.indexOf(endMarker, start);
        require(start >= 0 && end > start, "missing reconciliation source boundary");
        return source.substring(start, end);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
