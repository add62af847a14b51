/*
 * Caches captured section meshes per chunk column for the active level, so unchanged sections can
 * be replayed instead of rebuilt. A build first calls acquire, which snapshots the section's
 * revisions and issues a compile serial. It then asks decideGeometry whether to replay a hit,
 * render directly, capture, or drop a stale result, and stores a captured mesh through
 * putAndPublish, which rejects the result if the handle is no longer current. Revision bumps,
 * attach/detach and level changes retire entries and invalidate outstanding handles. Every shared
 * map and counter is guarded by CHUNK_LOCK, and an access-ordered LRU of chunk buckets bounds the
 * cache to 512 buckets with geometry and 256 MiB. Recorder turns VertexConsumer calls into
 * 14-float vertices, and replay streams them back through a pose.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.client.waterfall.SurfaceWaterfallPublications;
import com.draritix.objanim.client.waterfall.WaterfallCompileTicket;
import com.draritix.objanim.common.PerfCounters;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4f;

public final class SmoothMeshCache {
    /**
     * Volatile so a change made on one thread is seen by other threads without taking CHUNK_LOCK.
     */
    public static volatile boolean ENABLED = true;

    /**
     * trimLocked evicts whole buckets while either this count or MAX_CACHED_BYTES (256 * 1024 *
     * 1024 = 268,435,456 bytes) is exceeded.
     */
    private static final int MAX_CHUNK_BUCKETS = 512;
    private static final long MAX_CACHED_BYTES = 256L * 1024L * 1024L;

    /**
     * One monitor guards every static map and counter below; Recorder and replay work without it.
     */
    private static final Object CHUNK_LOCK = new Object();
    /**
     * Every resident chunk bucket, keyed by ChunkPos long, including buckets that currently hold
     * no geometry.
     */
    private static final HashMap<Long, ChunkBucket> CHUNKS = new HashMap<>();
    /**
     * Access order (third argument true) means a get or put moves the key to the tail, so
     * iteration starts at the least recently used bucket; only buckets with cachedBytes above zero
     * are kept here, and cachedBucketCount tracks that count.
     */
    private static final LinkedHashMap<Long, ChunkBucket> GEOMETRY_LRU =
            new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Sum of byteSize over all stored entries; kept equal to the sum of every bucket's own
     * cachedBytes.
     */
    private static long cachedBytes;
    private static int cachedBucketCount;
    /**
     * Both counters skip zero on wrap, because a zero serial or generation is what unattached
     * handles carry.
     */
    private static long nextCompileSerial;
    private static long nextAttachmentGeneration;
    /**
     * Compared by identity (==); null means no level is active.
     */
    private static Object activeLevel;

    private SmoothMeshCache() { }

    /**
     * Content edit: retires the cached entry and waterfall publications but leaves fine fragments
     * in place.
     */
    public static void bumpContentRevision(long sectionKey) {
        bumpRevision(sectionKey, true, false);
    }

    public static void bumpContentRevisionAndClearFineFragments(long sectionKey) {
        bumpRevision(sectionKey, true, true);
    }

    /**
     * Material change: retires the entry and fine fragments but keeps waterfall publications,
     * which are invalidated only for content bumps.
     */
    public static void bumpMaterialRevision(long sectionKey) {
        bumpRevision(sectionKey, false, true);
    }

    /**
     * Revisions exist only inside resident buckets, so a bump for an unattached chunk is dropped,
     * and a later attach starts that chunk from revision zero.
     */
    private static void bumpRevision(long sectionKey, boolean content, boolean clearFineFragments) {
        synchronized (CHUNK_LOCK) {
            long ownerKey = chunkKey(sectionKey);
            ChunkBucket bucket = CHUNKS.get(ownerKey);
            if (bucket == null) return; // chunk is not resident
            // Created lazily; an absent state reads as revision zero in every check below.
            RevisionState revision = bucket.revisions.computeIfAbsent(
                    sectionKey, ignored -> new RevisionState());
            if (content) revision.content++;
            else revision.material++;
            if (clearFineFragments) FineCoreFragmentCache.clearSection(sectionKey);
            // The combined version advances with every content or material bump.
            revision.combined++;
            // Dropping the entry makes the next decideGeometry miss, and handles acquired before
            // this bump now fail revisionsMatch.
            Entry retired = bucket.entries.remove(sectionKey);
            // Entries with zero bytes never contributed to any total, so only sized entries adjust
            // the counters.
            if (retired != null && retired.byteSize > 0L) {
                bucket.cachedBytes -= retired.byteSize;
                cachedBytes -= retired.byteSize;
                // A bucket with no bytes left must leave GEOMETRY_LRU to keep the count and map in
                // step.
                if (bucket.cachedBytes == 0L) {
                    GEOMETRY_LRU.remove(ownerKey);
                    cachedBucketCount--;
                }
            }
            SurfaceGrassCells.invalidateSection(sectionKey);
            if (content) SurfaceWaterfallPublications.invalidateSection(sectionKey);
            trimLocked();
        }
    }

    /**
     * Returns the combined counter, or 0 for an unattached chunk or a section never bumped; it
     * falls back to 0 whenever the bucket is replaced by attachChunk or clearAll.
     */
    public static int versionOf(long sectionKey) {
        synchronized (CHUNK_LOCK) {
            ChunkBucket bucket = CHUNKS.get(chunkKey(sectionKey));
            if (bucket == null) return 0;
            RevisionState revision = bucket.revisions.get(sectionKey);
            return revision == null ? 0 : revision.combined;
        }
    }

    /**
     * Identifies which attachment and which revisions a build or a section is at, for diagnostics.
     */
    record DiagnosticStamp(
            long attachmentGeneration,
            long contentRevision,
            long materialRevision) {}

    /**
     * Reads the values frozen into the handle at acquire time, so no lock is taken; unattached
     * handles give null.
     */
    static DiagnosticStamp diagnosticStampOf(Handle handle) {
        return handle == null || handle.bucket == null ? null
                : new DiagnosticStamp(
                        handle.bucket.generation,
                        handle.contentRevision,
                        handle.materialRevision);
    }

    /**
     * Live counterpart of the handle stamp; comparing the two shows whether the attachment or a
     * revision moved since acquire.
     */
    static DiagnosticStamp diagnosticStampOf(long sectionKey) {
        synchronized (CHUNK_LOCK) {
            ChunkBucket bucket = CHUNKS.get(chunkKey(sectionKey));
            if (bucket == null) return null;
            RevisionState revision = bucket.revisions.get(sectionKey);
            return new DiagnosticStamp(
                    bucket.generation,
                    revision == null ? 0L : revision.content,
                    revision == null ? 0L : revision.material);
        }
    }

    // -- Chunk residency -------------------------------------------------

    /** Drop all cached geometry while keeping the attached chunks resident. */
    public static void clearAll() {
        // Replacing each bucket gives it a new generation and empty revisions, so every
        // outstanding handle fails isAttachmentCurrentLocked and its later put is rejected;
        // waterfall publications are not cleared here, unlike clearLevelLocked.
        synchronized (CHUNK_LOCK) {
            for (Map.Entry<Long, ChunkBucket> entry : CHUNKS.entrySet()) {
                ChunkBucket old = entry.getValue();
                // The owning chunk remains resident; fresh revisions and a new generation
                // force a rebuild without changing ownership.
                entry.setValue(new ChunkBucket(old.chunkX, old.chunkZ, old.attachment));
            }
            GEOMETRY_LRU.clear();
            cachedBytes = 0L;
            cachedBucketCount = 0;
            SurfaceGrassCells.clearAll();
            FineCoreFragmentCache.clearAll();
        }
    }

    public static boolean beginLevel(Object levelIdentity) {
        // Null is refused because activeLevel == null is the "no level" state.
        if (levelIdentity == null) throw new IllegalArgumentException("levelIdentity");
        synchronized (CHUNK_LOCK) {
            // Same identity returns false and keeps all cached geometry.
            if (activeLevel == levelIdentity) return false;
            clearLevelLocked();
            activeLevel = levelIdentity;
            return true;
        }
    }

    /** Unscoped reset. {@link #clearLevel(Object)} only clears the matching level. */
    public static void clearLevel() {
        // Clears regardless of which level is active.
        synchronized (CHUNK_LOCK) {
            activeLevel = null;
            clearLevelLocked();
        }
    }

    public static boolean clearLevel(Object levelIdentity) {
        synchronized (CHUNK_LOCK) {
            // A teardown for a level that is no longer active returns false, so it cannot wipe the
            // cache of the level that replaced it.
            if (activeLevel != levelIdentity) return false;
            activeLevel = null;
            clearLevelLocked();
            return true;
        }
    }

    private static void clearLevelLocked() {
        // Clears CHUNKS and each side cache; handles stay unchanged but fail the attachment check
        // because their bucket is no longer mapped.
        CHUNKS.clear();
        GEOMETRY_LRU.clear();
        cachedBytes = 0L;
        cachedBucketCount = 0;
        SurfaceGrassCells.clearAll();
        SurfaceWaterfallPublications.clearForLevel();
        FineCoreFragmentCache.clearAll();
    }

    public static boolean attachChunk(
            Object levelIdentity,
            int chunkX,
            int chunkZ,
            Object attachment) {
        if (levelIdentity == null) throw new IllegalArgumentException("levelIdentity");
        synchronized (CHUNK_LOCK) {
            // Attaching for a different level implicitly switches levels and discards everything
            // from the old one.
            if (activeLevel != levelIdentity) {
                clearLevelLocked();
                activeLevel = levelIdentity;
            }
            long ownerKey = ChunkPos.asLong(chunkX, chunkZ);
            ChunkBucket current = CHUNKS.get(ownerKey);
            // Attachment is compared by identity; re-attaching the same object is a no-op that
            // returns false.
            if (current != null && current.attachment == attachment) return false;
            ChunkBucket removed = CHUNKS.remove(ownerKey);
            if (removed != null) {
                // The old bucket's bytes are removed from the global total, and it leaves the LRU
                // only if it held geometry.
                cachedBytes -= removed.cachedBytes;
                if (removed.cachedBytes > 0L) {
                    GEOMETRY_LRU.remove(ownerKey);
                    cachedBucketCount--;
                }
            }
            SurfaceGrassCells.evictChunk(chunkX, chunkZ);
            SurfaceWaterfallPublications.evictChunk(chunkX, chunkZ);
            FineCoreFragmentCache.clearChunk(chunkX, chunkZ);
            // The new bucket gets a fresh generation, so handles from the replaced bucket now fail
            // isAttachmentCurrentLocked.
            CHUNKS.put(ownerKey, new ChunkBucket(chunkX, chunkZ, attachment));
            return true;
        }
    }

    public static boolean detachChunk(
            Object levelIdentity,
            int chunkX,
            int chunkZ,
            Object attachment) {
        synchronized (CHUNK_LOCK) {
            // Level and attachment must both match, so a late detach for a replaced attachment
            // cannot remove the newer bucket.
            if (activeLevel != levelIdentity) return false;
            long ownerKey = ChunkPos.asLong(chunkX, chunkZ);
            ChunkBucket current = CHUNKS.get(ownerKey);
            if (current == null || current.attachment != attachment) return false;
            CHUNKS.remove(ownerKey);
            cachedBytes -= current.cachedBytes;
            if (current.cachedBytes > 0L) {
                GEOMETRY_LRU.remove(ownerKey);
                cachedBucketCount--;
            }
            SurfaceGrassCells.evictChunk(chunkX, chunkZ);
            SurfaceWaterfallPublications.evictChunk(chunkX, chunkZ);
            FineCoreFragmentCache.clearChunk(chunkX, chunkZ);
            return true;
        }
    }

    /**
     * Drops the section Y coordinate, so every section of one column shares one bucket.
     */
    private static long chunkKey(long sectionKey) {
        return ChunkPos.asLong(SectionPos.x(sectionKey), SectionPos.z(sectionKey));
    }

    // -- Entry ------------------------------------------------------------

    static final class Entry {
        /**
         * Any of the three may be null; meshBytes counts null as zero bytes.
         */
        final CapturedMesh solid, lava, fluid;
        /**
         * Snapshot of the handle's revisions; decideGeometry requires both to match the handle for
         * a hit.
         */
        final long contentRevision, materialRevision;
        /**
         * A hit also needs the same agg value, so a different agg misses and recaptures.
         */
        final int agg;
        final long byteSize;
        /** Demand epoch whose waterfall topology has been published. */
        volatile long waterfallDemandEpoch;

        Entry(
                CapturedMesh solid,
                CapturedMesh lava,
                CapturedMesh fluid,
                long contentRevision,
                long materialRevision,
                int agg) {
            this.solid = solid; this.lava = lava; this.fluid = fluid;
            this.contentRevision = contentRevision;
            this.materialRevision = materialRevision;
            this.agg = agg;
            // Four bytes per float; for example a solid mesh of 100 vertices holds 1,400 floats,
            // which is 5,600 bytes.
            this.byteSize = meshBytes(solid) + meshBytes(lava) + meshBytes(fluid);
        }

        /**
         * True when every mesh is null or has no data; such entries are stored but never enter
         * GEOMETRY_LRU.
         */
        boolean isEmpty() {
            return byteSize == 0L;
        }
    }

    private static long meshBytes(CapturedMesh mesh) {
        return mesh == null ? 0L : mesh.data.length * 4L;
    }

    private static final class ChunkBucket {
        /**
         * Used to evict side caches for this column when the bucket is replaced or detached.
         */
        final int chunkX, chunkZ;
        final Object attachment;
        /**
         * Unique across all buckets ever created and never zero, so it distinguishes a reattached
         * chunk from the one it replaced.
         */
        final long generation;
        /**
         * trimLocked clears only entries, so revisions and serials survive eviction and
         * outstanding handles stay current.
         */
        final HashMap<Long, RevisionState> revisions = new HashMap<>();
        /**
         * Latest compile serial per section; only the handle holding it may capture and store.
         */
        final HashMap<Long, Long> latestCompileSerials = new HashMap<>();
        final HashMap<Long, Entry> entries = new HashMap<>();
        /**
         * This bucket's share of the global cachedBytes; above zero exactly while the bucket is in
         * GEOMETRY_LRU.
         */
        long cachedBytes;

        ChunkBucket(int chunkX, int chunkZ, Object attachment) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.attachment = attachment;
            long next = ++nextAttachmentGeneration;
            generation = next == 0L ? ++nextAttachmentGeneration : next;
        }
    }

    /**
     * content and material feed handle checks, while combined only feeds versionOf.
     */
    private static final class RevisionState {
        long content;
        long material;
        int combined;
    }

    static final class Handle {
        /**
         * Immutable snapshot taken by acquire; all currency checks compare these fields with live
         * state.
         */
        final long sectionKey;
        final long chunkKey;
        final ChunkBucket bucket;
        final long contentRevision;
        final long materialRevision;
        final long compileSerial;

        private Handle(
                long sectionKey,
                long chunkKey,
                ChunkBucket bucket,
                long contentRevision,
                long materialRevision,
                long compileSerial) {
            this.sectionKey = sectionKey;
            this.chunkKey = chunkKey;
            this.bucket = bucket;
            this.contentRevision = contentRevision;
            this.materialRevision = materialRevision;
            this.compileSerial = compileSerial;
        }
    }

    static Handle acquire(long sectionKey) {
        // Computed outside the lock because it depends only on the key.
        long ownerKey = chunkKey(sectionKey);
        synchronized (CHUNK_LOCK) {
            ChunkBucket bucket = CHUNKS.get(ownerKey);
            if (bucket == null) {
                PerfCounters.event("meshcache_unattached");
                // Unattached handle: null bucket and zero stamps, which decideGeometry answers
                // with DIRECT.
                return new Handle(sectionKey, ownerKey, null, 0L, 0L, 0L);
            }
            RevisionState revision = bucket.revisions.get(sectionKey);
            long contentRevision = revision == null ? 0L : revision.content;
            long materialRevision = revision == null ? 0L : revision.material;
            // Each acquire takes a new serial and records it as the section's latest, so any
            // earlier handle for the same section stops being latest.
            long compileSerial = ++nextCompileSerial;
            if (compileSerial == 0L) compileSerial = ++nextCompileSerial;
            bucket.latestCompileSerials.put(sectionKey, compileSerial);
            return new Handle(
                    sectionKey,
                    ownerKey,
                    bucket,
                    contentRevision,
                    materialRevision,
                    compileSerial);
        }
    }

    private static void trimLocked() {
        // Iteration runs from least to most recently used, so the coldest buckets go first; for
        // example with 513 buckets holding geometry exactly one is evicted.
        Iterator<Map.Entry<Long, ChunkBucket>> it = GEOMETRY_LRU.entrySet().iterator();
        while ((cachedBucketCount > MAX_CHUNK_BUCKETS || cachedBytes > MAX_CACHED_BYTES)
                && it.hasNext()) {
            ChunkBucket cold = it.next().getValue();
            it.remove();
            cachedBytes -= cold.cachedBytes;
            // Only geometry is dropped; the bucket stays in CHUNKS, so its sections simply miss
            // and recapture later.
            cold.entries.clear();
            cold.cachedBytes = 0L;
            cachedBucketCount--;
            PerfCounters.event("meshcache_lru_evict");
        }
    }

    private static boolean isAttachmentCurrentLocked(Handle handle) {
        // Identity comparison catches detach, reattach with another object, clearAll and level
        // changes.
        return handle.bucket != null
                && CHUNKS.get(handle.chunkKey) == handle.bucket;
    }

    private static boolean isBuildGenerationCurrentLocked(Handle handle) {
        if (!isAttachmentCurrentLocked(handle)) return false;
        RevisionState revision =
                handle.bucket.revisions.get(handle.sectionKey);
        // Fails once any bump happened after acquire, even if the attachment is unchanged.
        return revisionsMatch(revision, handle);
    }

    private static boolean revisionsMatch(
            RevisionState revision,
            Handle handle) {
        long contentRevision = revision == null ? 0L : revision.content;
        long materialRevision = revision == null ? 0L : revision.material;
        return contentRevision == handle.contentRevision
                && materialRevision == handle.materialRevision;
    }

    private static boolean isLatestSerialLocked(Handle handle) {
        // The default 0 never equals an issued serial, so a section without a recorded serial is
        // never latest.
        return handle.bucket.latestCompileSerials.getOrDefault(
                handle.sectionKey, 0L) == handle.compileSerial;
    }

    private static boolean isCurrentLocked(Handle handle) {
        // Current means the same bucket, no bump since acquire, and no newer acquire for the
        // section.
        return isBuildGenerationCurrentLocked(handle) && isLatestSerialLocked(handle);
    }

    static boolean isCurrent(Handle handle) {
        synchronized (CHUNK_LOCK) {
            return isCurrentLocked(handle);
        }
    }

    static boolean isAttachmentCurrent(Handle handle) {
        synchronized (CHUNK_LOCK) {
            return isAttachmentCurrentLocked(handle);
        }
    }

    static boolean wasAttached(Handle handle) {
        // Reads only the final field, so no lock is needed.
        return handle.bucket != null;
    }

    static long attachmentGeneration(Handle handle) {
        return handle == null || handle.bucket == null ? 0L : handle.bucket.generation;
    }

    /** Run a publication only while its build is still current. */
    static <T> T publishIfCurrent(Handle handle, Supplier<T> publication, T staleResult) {
        // The supplier runs while CHUNK_LOCK is held, so no bump, detach or newer store can
        // interleave with it.
        synchronized (CHUNK_LOCK) {
            if (!isCurrentLocked(handle)) {
                PerfCounters.event("meshcache_stale");
                return staleResult;
            }
            return publication.get();
        }
    }

    // -- Decide + store --------------------------------------------------------

    enum DecisionKind { HIT, DIRECT, CAPTURE, STALE }

    /**
     * One instance per thread is reused, so each decideGeometry call overwrites the previous
     * result; callers must read kind and entry before deciding again on the same thread.
     */
    static final class Decision {
        DecisionKind kind;
        Entry entry;
    }
    private static final ThreadLocal<Decision> DECISION =
            ThreadLocal.withInitial(Decision::new);

    /**
     * Floats per vertex: position 3, color bits 1, uv 2, overlay bits 1, light bits 1, normal 3
     * and light normal 3, for 14.
     */
    static final int STRIDE = 14;

    static Decision decideGeometry(Handle handle, int agg) {
        // Defaults to allowing capture.
        return decideGeometry(handle, agg, true);
    }

    static Decision decideGeometry(Handle handle, int agg, boolean admitCapture) {
        // Reuses this thread's Decision; entry is reset so a non-hit never carries an old entry.
        Decision result = DECISION.get();
        result.entry = null;
        synchronized (CHUNK_LOCK) {
            if (handle.bucket == null) {
                // Unattached chunks render directly and are never cached.
                result.kind = DecisionKind.DIRECT;
                PerfCounters.event("meshcache_direct");
                return result;
            }
            if (!isAttachmentCurrentLocked(handle)) {
                // The bucket was replaced or removed since acquire, so this build's result should
                // be dropped.
                result.kind = DecisionKind.STALE;
                PerfCounters.event("meshcache_stale");
                return result;
            }
            if (!isBuildGenerationCurrentLocked(handle)) {
                // A bump after acquire makes the snapshot outdated, so the build renders directly
                // without storing.
                result.kind = DecisionKind.DIRECT;
                PerfCounters.event("meshcache_superseded_direct");
                return result;
            }
            Entry entry = handle.bucket.entries.get(handle.sectionKey);
            if (entry != null && entry.contentRevision == handle.contentRevision
                    && entry.materialRevision == handle.materialRevision
                    && entry.agg == agg) {
                // Touching the LRU marks the bucket recently used; only entries with bytes imply
                // the bucket is in GEOMETRY_LRU.
                if (entry.byteSize > 0L) GEOMETRY_LRU.get(handle.chunkKey);
                // A matching entry is a hit even for a handle whose serial has since been
                // superseded.
                result.kind = DecisionKind.HIT;
                result.entry = entry;
                PerfCounters.event("meshcache_hit");
                return result;
            }
            if (!isLatestSerialLocked(handle)) {
                // Another capture for this key has begun after this one; an older
                // build must not overwrite a newer publication.
                result.kind = DecisionKind.DIRECT;
                PerfCounters.event("meshcache_superseded_direct");
            } else if (!admitCapture) {
                // The caller declined capture, so a miss renders directly.
                result.kind = DecisionKind.DIRECT;
                PerfCounters.event("meshcache_far_direct");
            } else {
                result.kind = DecisionKind.CAPTURE;
                PerfCounters.event("meshcache_capture");
            }
            return result;
        }
    }

    /**
     * Store the entry and publish its grass cells, waterfall panels and their
     * demand-epoch stamp while the cache lock is held. A build that is no longer
     * current after a newer edit or unload is rejected. The entry-local epoch
     * lets waterfall harvests skip already published demand.
     */
    static boolean putAndPublish(
            Handle handle,
            CapturedMesh solid,
            CapturedMesh lava,
            CapturedMesh fluid,
            int agg,
            int[][] grassCells) {
        // Grass-only form: no waterfall ticket, so the entry's waterfallDemandEpoch stays at its
        // default 0.
        return putAndPublish(
                handle,
                solid,
                lava,
                fluid,
                agg,
                grassCells,
                null,
                null);
    }

    static boolean putAndPublish(
            Handle handle,
            CapturedMesh solid,
            CapturedMesh lava,
            CapturedMesh fluid,
            int agg,
            int[][] grassCells,
            WaterfallCompileTicket waterfallTicket,
            int[] waterfallPanels) {
        synchronized (CHUNK_LOCK) {
            // A rejected put stores nothing and publishes no grass or waterfall data.
            if (!isCurrentLocked(handle)) {
                PerfCounters.event("meshcache_stale");
                return false;
            }
            Entry next = new Entry(
                    solid,
                    lava,
                    fluid,
                    handle.contentRevision,
                    handle.materialRevision,
                    agg);
            // Read before the put so a change in whether the bucket holds geometry can be
            // detected.
            boolean hadGeometry = handle.bucket.cachedBytes > 0L;
            Entry previous = handle.bucket.entries.put(handle.sectionKey, next);
            long previousBytes = previous == null ? 0L : previous.byteSize;
            // For example replacing a 5,600-byte entry with a 2,800-byte one gives delta -2,800
            // for both the bucket and the global total.
            long delta = next.byteSize - previousBytes;
            handle.bucket.cachedBytes += delta;
            cachedBytes += delta;
            boolean hasGeometry = handle.bucket.cachedBytes > 0L;
            // Entering or leaving the nonzero state adds or removes the bucket from GEOMETRY_LRU,
            // so the map always holds exactly the buckets with geometry.
            if (!hadGeometry && hasGeometry) {
                cachedBucketCount++;
                GEOMETRY_LRU.put(handle.chunkKey, handle.bucket);
            } else if (hadGeometry && !hasGeometry) {
                GEOMETRY_LRU.remove(handle.chunkKey);
                cachedBucketCount--;
            } else if (hasGeometry) {
                // Still holding geometry: the get moves the bucket to the LRU tail.
                GEOMETRY_LRU.get(handle.chunkKey);
            }
            // Grass is published even when the stored entry has no geometry.
            SurfaceGrassCells.publish(handle.sectionKey, grassCells);
            if (waterfallTicket != null
                    && waterfallTicket.isActive()
                    && SurfaceWaterfallPublications.publish(
                            handle.sectionKey,
                            waterfallTicket,
                            waterfallPanels)) {
                // The epoch is stamped only when the publication accepted the panels, so a refused
                // publish is retried by a later harvest.
                next.waterfallDemandEpoch = waterfallTicket.demandEpoch();
            }
            // The bucket just touched sits at the LRU tail, so it is evicted only after all
            // others; the method returns true even then.
            trimLocked();
            return true;
        }
    }

    /**
     * Complete a side-channel publication for the exact cache generation that
     * was current when derivation began. An edit in the meantime rejects the
     * result, preventing old grass from landing on new geometry.
     */
    static boolean publishGrass(Handle handle, int[][] grassCells) {
        // Grass only; waterfall arguments are null, so no panels are published.
        return publishAuxiliary(handle, grassCells, null, null);
    }

    static boolean publishAuxiliary(
            Handle handle,
            int[][] grassCells,
            WaterfallCompileTicket waterfallTicket,
            int[] waterfallPanels) {
        // Publishes side data without replacing the entry, for a build whose geometry was a hit or
        // rendered directly.
        synchronized (CHUNK_LOCK) {
            if (!isCurrentLocked(handle)) {
                PerfCounters.event("meshcache_stale");
                return false;
            }
            SurfaceGrassCells.publish(handle.sectionKey, grassCells);
            if (waterfallTicket != null
                    && waterfallTicket.isActive()
                    && SurfaceWaterfallPublications.publish(
                            handle.sectionKey,
                            waterfallTicket,
                            waterfallPanels)) {
                // The epoch is recorded only if an entry exists; without one needsWaterfallHarvest
                // keeps returning true.
                Entry entry = handle.bucket.entries.get(handle.sectionKey);
                if (entry != null) {
                    entry.waterfallDemandEpoch = waterfallTicket.demandEpoch();
                }
            }
            // Returns true once grass is published, whether or not the waterfall publication was
            // accepted.
            return true;
        }
    }

    /**
     * Publish waterfall panels only if the section is still current, so a stale
     * build cannot rewrite the panels of a newer generation of the same section key.
     */
    static boolean publishWaterfalls(
            Handle handle,
            WaterfallCompileTicket waterfallTicket,
            int[] waterfallPanels) {
        synchronized (CHUNK_LOCK) {
            if (!isCurrentLocked(handle)) {
                PerfCounters.event("meshcache_stale");
                return false;
            }
            // Unlike publishAuxiliary, the returned value is the publication's own result.
            boolean published = SurfaceWaterfallPublications.publish(
                    handle.sectionKey,
                    waterfallTicket,
                    waterfallPanels);
            if (published) {
                Entry entry = handle.bucket.entries.get(handle.sectionKey);
                if (entry != null) {
                    entry.waterfallDemandEpoch = waterfallTicket.demandEpoch();
                }
            }
            return published;
        }
    }

    /**
     * Whether the current section has no entry, or its entry has not yet published
     * waterfall panels for the ticket's active demand epoch.
     */
    static boolean needsWaterfallHarvest(
            Handle handle,
            WaterfallCompileTicket ticket) {
        // Ticket checks run before taking the lock, so an inactive or outdated ticket never waits
        // on CHUNK_LOCK.
        if (ticket == null
                || !ticket.isActive()
                || !SurfaceWaterfallPublications.isTicketCurrent(ticket)) return false;
        synchronized (CHUNK_LOCK) {
            // Stale or unattached handles never ask for a harvest.
            if (!isCurrentLocked(handle)) return false;
            Entry entry = handle.bucket.entries.get(handle.sectionKey);
            // A fresh entry's epoch is 0, so it needs a harvest unless the ticket's epoch is also
            // 0.
            return entry == null
                    || entry.waterfallDemandEpoch != ticket.demandEpoch();
        }
    }

    // -- Captured mesh ---------------------------------------------------

    static final class CapturedMesh {
        /**
         * Exactly vertexCount * STRIDE floats when built by Recorder.toMesh.
         */
        final float[] data;
        final int vertexCount;
        CapturedMesh(float[] data, int vertexCount) {
            this.data = data; this.vertexCount = vertexCount;
        }
        /**
         * Decided by vertex count, not by data length.
         */
        boolean isEmpty() { return vertexCount == 0; }
    }

    // -- Recording consumer ---------------------------------------------

    /** Per-thread light normal stored alongside each recorded vertex. */
    static final ThreadLocal<float[]> LIGHT_NORMAL =
            ThreadLocal.withInitial(() -> new float[3]);

    /**
     * Records vertices into a flat float array, optionally forwarding each one,
     * transformed by the direct pose, to a lazily obtained direct output.
     */
    static final class Recorder implements VertexConsumer {
        /**
         * Non-null exactly when directPose is non-null, as the constructor enforces.
         */
        private final Supplier<VertexConsumer> directOutputFactory;
        private final Matrix4f directPose;
        /**
         * Obtained on the first forwarded vertex, so a recorder that records nothing never
         * requests an output.
         */
        private VertexConsumer directOutput;
        private float[] data;
        private int count = 0;

        /**
         * addVertex opens a pending vertex whose attributes accumulate in the fields below; it is
         * committed when the next vertex starts or in toMesh.
         */
        private boolean inVertex = false;
        private float vx, vy, vz, vu, vv, vnx, vny, vnz, vlnx, vlny, vlnz;
        private int vColor = 0xFFFFFFFF;
        private int vOverlay = 0, vLight = 0;

        Recorder() {
            this(null, null);
        }

        Recorder(Supplier<VertexConsumer> directOutputFactory, Matrix4f directPose) {
            // Both or neither must be given; a pose without an output, or the reverse, is refused.
            if ((directOutputFactory == null) != (directPose == null)) {
                throw new IllegalArgumentException(
                        "Direct output and pose must be supplied together");
            }
            this.directOutputFactory = directOutputFactory;
            this.directPose = directPose;
        }

        CapturedMesh toMesh() {
            long trimStart = PerfCounters.start();
            try {
                flush();
                // Copies exactly the used floats, so spare growth capacity is not kept in the
                // cache; zero vertices give an empty array.
                float[] out = new float[count * STRIDE];
                if (count > 0) System.arraycopy(data, 0, out, 0, count * STRIDE);
                return new CapturedMesh(out, count);
            } finally {
                PerfCounters.end("mb_cache_trim_copy", trimStart);
            }
        }

        private void flush() {
            // Nothing pending, so repeated flushes append nothing.
            if (!inVertex) return;
            appendComplete(vx, vy, vz, vColor, vu, vv, vOverlay, vLight,
                    vnx, vny, vnz, vlnx, vlny, vlnz);
            forwardComplete(vx, vy, vz, vColor, vu, vv, vOverlay, vLight, vnx, vny, vnz);
            inVertex = false;
        }

        private void appendComplete(float x, float y, float z, int color, float u, float v,
                int overlay, int light, float nx, float ny, float nz,
                float lnx, float lny, float lnz) {
            // First allocation holds at least 1,024 vertices (14,336 floats), then capacity
            // doubles; for example count 1,024 needs 14,350 floats and grows to 28,672.
            int needed = (count + 1) * STRIDE;
            if (data == null) {
                long allocStart = PerfCounters.start();
                try { data = new float[Math.max(needed, 1024 * STRIDE)]; }
                finally { PerfCounters.end("mb_cache_recorder_alloc", allocStart); }
            } else if (needed > data.length) {
                long growStart = PerfCounters.start();
                try {
                    float[] grown = new float[Math.max(needed, data.length * 2)];
                    System.arraycopy(data, 0, grown, 0, count * STRIDE);
                    data = grown;
                } finally {
                    PerfCounters.end("mb_cache_recorder_grow", growStart);
                }
            }
            int p = count * STRIDE;
            data[p] = x; data[p + 1] = y; data[p + 2] = z;
            // Packed ints are stored bit for bit as floats and recovered in replay with
            // floatToRawIntBits.
            data[p + 3] = Float.intBitsToFloat(color);
            data[p + 4] = u; data[p + 5] = v;
            data[p + 6] = Float.intBitsToFloat(overlay);
            data[p + 7] = Float.intBitsToFloat(light);
            data[p + 8] = nx; data[p + 9] = ny; data[p + 10] = nz;
            data[p + 11] = lnx; data[p + 12] = lny; data[p + 13] = lnz;
            count++;
        }

        private void forwardComplete(float x, float y, float z, int color, float u, float v,
                int overlay, int light, float nx, float ny, float nz) {
            // Record-only recorders skip forwarding.
            if (directOutputFactory == null) return;
            VertexConsumer out = directOutput;
            if (out == null) {
                out = directOutputFactory.get();
                directOutput = out;
            }
            // Affine transform using JOML's column-major elements m00..m32; the recorded copy
            // keeps the untransformed position.
            float tx = directPose.m00() * x + directPose.m10() * y + directPose.m20() * z + directPose.m30();
            float ty = directPose.m01() * x + directPose.m11() * y + directPose.m21() * z + directPose.m31();
            float tz = directPose.m02() * x + directPose.m12() * y + directPose.m22() * z + directPose.m32();
            out.addVertex(tx, ty, tz, color, u, v, overlay, light, nx, ny, nz);
        }

        private void startVertex(float x, float y, float z) {
            flush();
            vx = x; vy = y; vz = z;
            // Defaults for attributes not set: opaque white, zero uv, overlay, light and normal.
            vu = 0f; vv = 0f; vnx = 0f; vny = 0f; vnz = 0f;
            vColor = 0xFFFFFFFF; vOverlay = 0; vLight = 0;
            float[] ln = LIGHT_NORMAL.get();
            vlnx = ln[0]; vlny = ln[1]; vlnz = ln[2];
            inVertex = true;
        }

        void captureCompletePrePose(float x, float y, float z, int color, float u, float v,
                int overlay, int light, float nx, float ny, float nz) {
            // Commits any pending vertex first so vertices stay in call order.
            flush();
            float[] ln = LIGHT_NORMAL.get();
            appendComplete(x, y, z, color, u, v, overlay, light, nx, ny, nz,
                    ln[0], ln[1], ln[2]);
            forwardComplete(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }

        /**
         * The matrix argument is ignored; positions are stored untransformed and the pose is
         * applied only at forwarding and replay.
         */
        @Override public VertexConsumer addVertex(Matrix4f m, float x, float y, float z) {
            startVertex(x, y, z); return this;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            startVertex(x, y, z); return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs ARGB; for example r=255, g=128, b=0, a=255 gives 0xFFFF8000.
            vColor = ((a & 0xFF) << 24) | ((r & 0xFF) << 16)
                   | ((g & 0xFF) << 8) | (b & 0xFF);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            vu = u; vv = v; return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            // u in the low 16 bits and v in the high 16; for example u=10, v=3 gives 0x0003000A.
            vOverlay = (u & 0xFFFF) | ((v & 0xFFFF) << 16); return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            // Same packing as setUv1, stored as the light value.
            vLight = (u & 0xFFFF) | ((v & 0xFFFF) << 16); return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            // Stored as given; neither forwarding nor replay transforms normals.
            vnx = x; vny = y; vnz = z; return this;
        }
    }

    // -- Captured mesh replay ---------------------------------------------------

    static void replay(CapturedMesh m, VertexConsumer out, Matrix4f pose) {
        // Null mesh, null output or zero vertices replay nothing.
        if (m == null || out == null || m.isEmpty()) return;
        float[] d = m.data;
        for (int i = 0, p = 0; i < m.vertexCount; i++, p += STRIDE) {
            int color = Float.floatToRawIntBits(d[p + 3]);
            int overlay = Float.floatToRawIntBits(d[p + 6]);
            int light = Float.floatToRawIntBits(d[p + 7]);
            float x = d[p], y = d[p + 1], z = d[p + 2];
            // Same affine transform as forwardComplete, so replaying a captured mesh through the
            // same pose yields the same positions as direct output.
            float tx = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
            float ty = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
            float tz = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
            out.addVertex(tx, ty, tz, color, d[p + 4], d[p + 5],
                    overlay, light, d[p + 8], d[p + 9], d[p + 10]);
        }
    }
}
