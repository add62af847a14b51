/*
 * Drives the global SmoothMeshCache and the waterfall API through one section's lifetime. It
 * checks that only the newest handle for the current content revision and chunk attachment can
 * publish waterfall payloads. run first checks the panel flag function, then attaches a chunk,
 * publishes, supersedes, invalidates, rebuilds and swaps the chunk. After each step it reads
 * visibility back through SurfaceWaterfallApi with a consumer token. The order of acquire calls
 * and revision bumps is what each require depends on.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.client.api.SurfaceWaterfallApi;
import com.draritix.objanim.client.waterfall.SurfaceWaterfallPublications;
import com.draritix.objanim.client.waterfall.WaterfallCompileTicket;
import com.draritix.objanim.client.waterfall.WaterfallPanelCompiler;

import net.minecraft.core.SectionPos;

/** Deterministic ownership fence for accepted waterfall payloads. */
public final class SurfaceWaterfallMeshFenceSelfTest {
    private SurfaceWaterfallMeshFenceSelfTest() {}

    public static void run() {
        endpointMetadataUsesActualFluidCorner();
        final Object level = new Object();
        final Object firstChunk = new Object();
        final Object replacementChunk = new Object();
        // Section (4, 3, -2) lies in chunk column (4, -2), the column passed to attachChunk and
        // detachChunk and queried through getSectionWaterfalls.
        final long sectionKey = SectionPos.asLong(4, 3, -2);
        // A zero-vertex mesh fills all three mesh slots, so only the waterfall payload differs
        // between publications.
        final SmoothMeshCache.CapturedMesh empty =
                new SmoothMeshCache.CapturedMesh(new float[0], 0);
        // The token is opened before the try so that finally can always close it.
        final long token = SurfaceWaterfallApi.openConsumer();
        try {
            require(SmoothMeshCache.beginLevel(level),
                    "waterfall fence level install");
            require(SmoothMeshCache.attachChunk(level, 4, -2, firstChunk),
                    "waterfall fence chunk attach");
            final WaterfallCompileTicket ticket =
                    SurfaceWaterfallPublications.captureTicket();

            final SmoothMeshCache.Handle first =
                    SmoothMeshCache.acquire(sectionKey);
            final int[] firstPayload = payload(ticket, sectionKey, 0f);
            require(SmoothMeshCache.putAndPublish(first, empty, empty, empty, 0,
                    SurfaceGrassCells.NO_PUBLICATION,
                            ticket,
                    firstPayload),
                    "current mesh generation must publish waterfall payload");
            require(SurfaceWaterfallApi.getSectionWaterfalls(
                            token, 4, 3, -2).length > 0,
                    "current waterfall payload must be visible");

            // Acquiring twice makes superseded older than newest, and the older handle must be
            // refused even for an empty payload.
            final SmoothMeshCache.Handle superseded =
                    SmoothMeshCache.acquire(sectionKey);
            final SmoothMeshCache.Handle newest =
                    SmoothMeshCache.acquire(sectionKey);
            require(!SmoothMeshCache.publishWaterfalls(superseded, ticket,
                            WaterfallPanelCompiler.emptyPayload()),
                    "superseded compile serial must not publish a waterfall tombstone");
            require(SurfaceWaterfallApi.getSectionWaterfalls(
                            token, 4, 3, -2).length > 0,
                    "superseded serial must leave current payload intact");

            // Bumping the content revision must hide the payload at once and also outdate newest,
            // which was acquired before the bump.
            SmoothMeshCache.bumpContentRevision(sectionKey);
            require(SurfaceWaterfallApi.getSectionWaterfalls(
                            token, 4, 3, -2).length == 0,
                    "content invalidation must retire waterfall topology");
            require(!SmoothMeshCache.publishWaterfalls(newest, ticket,
                            firstPayload),
                    "stale content revision must never republish");

            // This handle is acquired after the bump, and its payload is shifted by 0.25 on x so
            // that it differs from firstPayload.
            final SmoothMeshCache.Handle rebuilt =
                    SmoothMeshCache.acquire(sectionKey);
            final int[] rebuiltPayload = payload(ticket, sectionKey, 0.25f);
            require(SmoothMeshCache.putAndPublish(rebuilt, empty, empty, empty, 0,
                    SurfaceGrassCells.NO_PUBLICATION,
                            ticket,
                    rebuiltPayload),
                    "current rebuilt revision must publish");

            // Attaching a different chunk object at the same column must evict the section's
            // payload and outdate rebuilt, which was acquired under the first attachment.
            require(SmoothMeshCache.attachChunk(level, 4, -2, replacementChunk),
                    "replacement attachment must retire old waterfall generation");
            require(SurfaceWaterfallApi.getSectionWaterfalls(
                            token, 4, 3, -2).length == 0,
                    "replacement chunk must evict old waterfall payload");
            require(!SmoothMeshCache.publishWaterfalls(rebuilt, ticket,
                            rebuiltPayload),
                    "old attachment worker must never republish into replacement chunk");
            // Detach succeeds only for the currently attached object, so a late detach that names
            // firstChunk returns false.
            require(!SmoothMeshCache.detachChunk(level, 4, -2, firstChunk),
                    "late old unload must not detach replacement chunk");
            require(SmoothMeshCache.detachChunk(level, 4, -2, replacementChunk),
                    "exact replacement must detach");
        } finally {
            // This runs even when a require throws, so the cache level and the consumer
            // registration are reset for whatever runs next.
            SmoothMeshCache.clearLevel();
            SurfaceWaterfallApi.closeConsumer(token);
        }
    }

    /**
     * The messages name 0x1 and 0x2 as the lip and impact endpoint bits and 0x4 and 0x8 as the
     * continuations: masks (8, 8, 8) must set 0x4 and 0x8 but no bit of 0x3, and (8, 0, 8) must
     * set 0x1 and 0x8.
     */
    private static void endpointMetadataUsesActualFluidCorner() {
        int flags = SmoothChunkMeshBuilder
                .waterfallPanelFlagsFromMasks(8, 8, 8);
        require((flags & 0x4) != 0,
                "falling owner at another cell corner must retain upper continuation");
        require((flags & 0x8) != 0,
                "falling owner at another cell corner must retain lower continuation");
        require((flags & 0x3) == 0,
                "interior waterfall panel must not become a lip+impact stripe");

        flags = SmoothChunkMeshBuilder
                .waterfallPanelFlagsFromMasks(8, 0, 8);
        require((flags & 0x1) != 0 && (flags & 0x8) != 0,
                "top endpoint must keep only its real lip accent");

        flags = SmoothChunkMeshBuilder
                .waterfallPanelFlagsFromMasks(8, 0, 0);
        require((flags & 0x1) != 0 && (flags & 0x2) != 0,
                "isolated falling cell must expose both real endpoints");
    }

    /**
     * Builds one panel payload through a harvester tied to the ticket and section; the quad spans
     * x to x + 1 and y 0 to 2 at z 0, so each x gives a different payload.
     */
    private static int[] payload(WaterfallCompileTicket ticket,
                                 long sectionKey,
                                 float x) {
        final WaterfallPanelCompiler.Harvester harvester =
                WaterfallPanelCompiler.begin(ticket, sectionKey);
        require(harvester != null, "current waterfall harvester");
        final float[] v0 = vertex(x, 2f, 0f);
        final float[] v1 = vertex(x, 0f, 0f);
        final float[] v2 = vertex(x + 1f, 0f, 0f);
        final float[] v3 = vertex(x + 1f, 2f, 0f);
        harvester.accept(v0, v1, v2, v3, 3, 8, 0x3366AA);
        return harvester.finish();
    }

    /**
     * Seven floats per vertex: the position followed by four values shared by every corner.
     */
    private static float[] vertex(float x, float y, float z) {
        return new float[]{x, y, z, 0f, 0f, 1f, 1.572888E7f};
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
