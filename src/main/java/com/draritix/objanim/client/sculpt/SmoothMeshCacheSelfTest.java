/*
 * A standalone main-method test of SmoothMeshCache generation rules, using plain Objects as level
 * and chunk identities and one section key. The steps run in a fixed order, and each one relies on
 * the cache state left by the one before it. The sequence covers level begin, chunk attach,
 * capture and hit, a material bump, an LOD change, a content bump, writer supersession, a full
 * reset, chunk replacement, detach, level handover and level clear. Any failed check throws an
 * AssertionError carrying its message. The finally block resets the cache even on failure, and
 * success prints OK.
 */
package com.draritix.objanim.client.sculpt;

import net.minecraft.core.SectionPos;

/**
 * Deterministic generation-invalidation self-test for the captured mesh cache.
 */
public final class SmoothMeshCacheSelfTest {

    private SmoothMeshCacheSelfTest() {}

    public static void main(String[] args) {
        // Section x = 7, y = 4, z = -3 lies in chunk (7, -3), the same coordinates every
        // attachChunk call below uses.
        long sectionKey = SectionPos.asLong(7, 4, -3);
        Object firstLevel = new Object();
        Object replacementLevel = new Object();
        Object firstChunk = new Object();
        Object replacementChunk = new Object();
        // A single zero-length mesh is reused for every mesh slot, because the test checks
        // decisions and return values, not geometry.
        SmoothMeshCache.CapturedMesh empty =
                new SmoothMeshCache.CapturedMesh(new float[0], 0);
        // Resets global cache state first, so a previous run cannot affect the results.
        SmoothMeshCache.clearLevel();
        try {
            require(SmoothMeshCache.beginLevel(firstLevel),
                    "the first client level must install a coordinate-cache generation");
            require(!SmoothMeshCache.beginLevel(firstLevel),
                    "re-entering the same level must not reset live chunk generations");
            require(SmoothMeshCache.attachChunk(firstLevel, 7, -3, firstChunk),
                    "first chunk attachment must create a generation");

            // The first handle on a freshly attached chunk finds no published data, so it must be
            // told to capture.
            SmoothMeshCache.Handle first = SmoothMeshCache.acquire(sectionKey);
            require(decide(first, 0) == SmoothMeshCache.DecisionKind.CAPTURE,
                    "the first current revision miss must capture immediately");
            require(SmoothMeshCache.putAndPublish(
                    first, empty, empty, empty, 0, SurfaceGrassCells.NO_PUBLICATION),
                    "the first capture must publish into its exact chunk generation");

            // Both handles are acquired after the publish; their relative order does not matter
            // once the data for this revision exists.
            SmoothMeshCache.Handle olderSameRevision = SmoothMeshCache.acquire(sectionKey);
            SmoothMeshCache.Handle newerSameRevision = SmoothMeshCache.acquire(sectionKey);
            require(decide(olderSameRevision, 0) == SmoothMeshCache.DecisionKind.HIT,
                    "an older serial must hit identical immutable revision data");
            require(decide(newerSameRevision, 0) == SmoothMeshCache.DecisionKind.HIT,
                    "the latest serial must hit identical immutable revision data");

            // The version must move by exactly one per material bump.
            int beforeMaterial = SmoothMeshCache.versionOf(sectionKey);
            SmoothMeshCache.bumpMaterialRevision(sectionKey);
            require(SmoothMeshCache.versionOf(sectionKey) == beforeMaterial + 1,
                    "material invalidation must advance the public revision");
            // newerSameRevision was acquired before the bump, so it may neither hit nor publish.
            require(decide(newerSameRevision, 0) != SmoothMeshCache.DecisionKind.HIT,
                    "a stale material revision must never hit");
            require(!SmoothMeshCache.putAndPublish(
                    newerSameRevision, empty, empty, empty, 0,
                    SurfaceGrassCells.NO_PUBLICATION),
                    "a stale material revision must never publish");
            SmoothMeshCache.Handle materialRevision = SmoothMeshCache.acquire(sectionKey);
            require(decide(materialRevision, 0) == SmoothMeshCache.DecisionKind.CAPTURE,
                    "a new material revision must capture on its first current miss");
            require(SmoothMeshCache.putAndPublish(
                    materialRevision, empty, empty, empty, 0,
                    SurfaceGrassCells.NO_PUBLICATION),
                    "the material-revision capture must publish");

            // LOD 1 differs from the LOD 0 data just published, so it captures, and it publishes
            // with LOD 1.
            SmoothMeshCache.Handle differentLod = SmoothMeshCache.acquire(sectionKey);
            require(decide(differentLod, 1) == SmoothMeshCache.DecisionKind.CAPTURE,
                    "different LOD bits must not reuse otherwise identical revision data");
            require(SmoothMeshCache.putAndPublish(
                    differentLod, empty, empty, empty, 1,
                    SurfaceGrassCells.NO_PUBLICATION),
                    "the changed-LOD capture must publish");

            SmoothMeshCache.Handle fineCoverageProofHandle = SmoothMeshCache.acquire(sectionKey);
            require(SmoothMeshCache.wasAttached(fineCoverageProofHandle),
                    "FineCoverage proof handle must pin an authoritative chunk attachment");
            // After the content bump, a handle acquired before it is no longer current.
            SmoothMeshCache.bumpContentRevision(sectionKey);
            require(!SmoothMeshCache.isCurrent(fineCoverageProofHandle),
                    "content revision did not fence a captured FineCoverage empty proof");

            // Only the most recently acquired handle may capture the new cold revision.
            SmoothMeshCache.Handle supersededWriter = SmoothMeshCache.acquire(sectionKey);
            SmoothMeshCache.Handle currentWriter = SmoothMeshCache.acquire(sectionKey);
            // The earlier handle gets DIRECT, not CAPTURE, because a later handle exists for the
            // same revision.
            require(decide(supersededWriter, 0) == SmoothMeshCache.DecisionKind.DIRECT,
                    "only the latest writer may capture a cold revision");
            require(decide(currentWriter, 0) == SmoothMeshCache.DecisionKind.CAPTURE,
                    "the latest writer must capture the cold content revision");

            SmoothMeshCache.Handle beforeReload = SmoothMeshCache.acquire(sectionKey);
            // clearAll turns earlier handles STALE but keeps the chunk attachment, as the next two
            // checks show.
            SmoothMeshCache.clearAll();
            require(decide(beforeReload, 0) == SmoothMeshCache.DecisionKind.STALE,
                    "resource/config reset must retire every old bucket generation");
            SmoothMeshCache.Handle afterReload = SmoothMeshCache.acquire(sectionKey);
            require(SmoothMeshCache.wasAttached(afterReload),
                    "resource/config reset must preserve the authoritative chunk attachment");
            require(decide(afterReload, 0) == SmoothMeshCache.DecisionKind.CAPTURE,
                    "the reset generation must rebuild instead of replaying old material data");

            // Attaching a different chunk object at the same coordinates starts a new generation
            // and invalidates the handle taken before it.
            require(SmoothMeshCache.attachChunk(firstLevel, 7, -3, replacementChunk),
                    "replacement chunk must create a new attachment generation");
            require(decide(afterReload, 0) == SmoothMeshCache.DecisionKind.STALE,
                    "a handle from the replaced chunk must be rejected");
            // Detaching only succeeds with the exact chunk object that is currently attached.
            require(!SmoothMeshCache.detachChunk(firstLevel, 7, -3, firstChunk),
                    "a late old unload must not detach the replacement chunk");
            require(SmoothMeshCache.detachChunk(firstLevel, 7, -3, replacementChunk),
                    "the exact replacement attachment must detach");
            SmoothMeshCache.Handle unattached = SmoothMeshCache.acquire(sectionKey);
            require(!SmoothMeshCache.wasAttached(unattached),
                    "no handle may retain a detached chunk generation");
            // With no attachment, decisions fall back to DIRECT.
            require(decide(unattached, 0) == SmoothMeshCache.DecisionKind.DIRECT,
                    "an unattached lifecycle-order event remains fail-open and non-publishing");

            Object finalChunk = new Object();
            require(SmoothMeshCache.attachChunk(firstLevel, 7, -3, finalChunk),
                    "pre-handover attachment must succeed");
            SmoothMeshCache.Handle beforeLevelHandover = SmoothMeshCache.acquire(sectionKey);
            // Beginning a different level makes handles from the old level STALE, and a late
            // clearLevel for the old level returns false.
            require(SmoothMeshCache.beginLevel(replacementLevel),
                    "a replacement level must atomically retire the old coordinate generation");
            require(decide(beforeLevelHandover, 0) == SmoothMeshCache.DecisionKind.STALE,
                    "a handle from the predecessor level must be rejected after handover");
            require(!SmoothMeshCache.clearLevel(firstLevel),
                    "a delayed predecessor unload must not clear the replacement level");

            Object replacementLevelChunk = new Object();
            require(SmoothMeshCache.attachChunk(
                    replacementLevel, 7, -3, replacementLevelChunk),
                    "replacement-level attachment must survive the delayed old unload");
            SmoothMeshCache.Handle beforeLevelClear = SmoothMeshCache.acquire(sectionKey);
            // Clearing the active level retires its handles and attachments; a handle acquired
            // afterwards reports no attachment.
            require(SmoothMeshCache.clearLevel(replacementLevel),
                    "the exact active level unload must clear its generation");
            require(decide(beforeLevelClear, 0) == SmoothMeshCache.DecisionKind.STALE,
                    "level clear must retire every chunk attachment and cache handle");
            require(!SmoothMeshCache.wasAttached(SmoothMeshCache.acquire(sectionKey)),
                    "no chunk attachment may survive a level clear");
        } finally {
            // The no-argument clearLevel resets the cache unconditionally, whichever level is
            // active.
            SmoothMeshCache.clearLevel();
        }
        System.out.println("SmoothMeshCacheSelfTest: OK");
    }

    /**
     * Reduces decideGeometry's result to its kind, which is the only part the checks compare.
     */
    private static SmoothMeshCache.DecisionKind decide(
            SmoothMeshCache.Handle handle, int lodBits) {
        return SmoothMeshCache.decideGeometry(handle, lodBits).kind;
    }

    /**
     * Throws directly instead of using assert, so the checks run whether or not JVM assertions are
     * enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
