/*
 * Stores one grass publication per section: packed cell ints, an eight-word column ownership
 * bitmask and 32 words of nibble-packed local Y values, with an index from chunk to its sections.
 * Writers go through the public mutators under MUTATION_LOCK; each stored change gives the chunk a
 * fresh nonzero version from a global clock and queues the chunk once for consumers to poll.
 * Readers use the concurrent maps without the lock and compare versions. When the queue is full,
 * or on clearAll, the change epoch advances instead, telling consumers that per-chunk changes were
 * lost and a full rescan is needed.
 */
package com.draritix.objanim.client.sculpt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.SectionPos;

/**
 * Shared store of per-section grass cell payloads and ownership masks.
 *
 * <p>Every publication change bumps the owning chunk's version and queues the chunk as changed.
 * A chunk without a version reports {@code 0}.</p>
 */
public final class SurfaceGrassCells {
    /** Ints per cell in a packed cell payload. */
    public static final int INTS_PER_CELL = 3;
    /** Marker that makes {@link #publish(long, int[][])} do nothing. */
    static final int[][] NO_PUBLICATION = new int[0][];
    private static final int[] COMPLETE_EMPTY = new int[0];
    /** 256 ownership bits, one per column, indexed x * 16 + z. */
    public static final int OWNERSHIP_WORDS = 8;
    /**
     * All-zero mask used when no ownership is supplied, meaning no column is owned.
     */
    private static final int[] COMPLETE_EMPTY_OWNERSHIP = new int[OWNERSHIP_WORDS];

    /** Eight 4-bit local Y values (0..15) per word, one per column in ownership order. */
    public static final int OWNERSHIP_Y_WORDS = 32;
    private static final int[] COMPLETE_EMPTY_OWNERSHIP_Y = new int[OWNERSHIP_Y_WORDS];

    /**
     * Read without the lock; when false the getters return null, but publishing and invalidation
     * still update the store.
     */
    public static volatile boolean ENABLED = true;
    /**
     * Returned by pollChangedChunkKey when the queue is empty.
     */
    public static final long NO_CHANGED_CHUNK = Long.MIN_VALUE;
    /** Bounded changed-chunk queue; overflow bumps the change epoch instead. */
    private static final int MAX_PENDING_CHUNK_CHANGES = 8192;

    private static final Object MUTATION_LOCK = new Object();
    private static final Map<Long, int[][]> SECTION_PUBLICATIONS = new ConcurrentHashMap<>();
    /**
     * Plain HashMap, so it is only read or written while holding MUTATION_LOCK.
     */
    private static final Map<Long, Set<Long>> SECTION_KEYS_BY_CHUNK = new HashMap<>();
    private static final Map<Long, Long> CHUNK_VERSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong VERSION_CLOCK = new AtomicLong();
    /**
     * Keys currently in CHANGED_CHUNKS, so a chunk is queued at most once until it is polled.
     */
    private static final Set<Long> CHANGED_CHUNK_KEYS = ConcurrentHashMap.newKeySet();
    private static final ConcurrentLinkedQueue<Long> CHANGED_CHUNKS = new ConcurrentLinkedQueue<>();
    /**
     * Tracks the queue length under the lock, so the bound is checked without walking the queue.
     */
    private static int pendingChunkChanges;
    private static final AtomicLong CHANGE_EPOCH = new AtomicLong();

    private SurfaceGrassCells() {}

    /** Publish a cell payload plus the refreshed ownership mask for this section. */
    public static void publish(long sectionKey, int[][] publication) {
        synchronized (MUTATION_LOCK) {
            // Identity check: only this exact array is ignored, while another empty array clears
            // the section to empty data.
            if (publication == NO_PUBLICATION) return;
            final long ownerKey = chunkKey(sectionX(sectionKey), sectionZ(sectionKey));
            // A missing or empty slot falls back to the shared empties; a one-element publication
            // {cells} stores an all-zero ownership mask and Y payload.
            final int[] cells = publication != null && publication.length != 0 ? publication[0] : null;
            final int[] ownership = publication == null || publication.length < 2 ? null : publication[1];
            final int[] ownershipY = publication == null || publication.length < 3 ? null : publication[2];
            final int[] published = cells == null || cells.length == 0 ? COMPLETE_EMPTY : cells;
            final int[] publishedOwnership = ownership == null || ownership.length == 0
                    ? COMPLETE_EMPTY_OWNERSHIP : ownership;
            final int[] publishedOwnershipY = ownershipY == null || ownershipY.length == 0
                    ? COMPLETE_EMPTY_OWNERSHIP_Y : ownershipY;
            // A non-empty array of the wrong length throws before anything is stored or versioned.
            if (publishedOwnership.length != OWNERSHIP_WORDS)
                throw new IllegalArgumentException("Grass ownership mask must contain 8 ints");
            if (publishedOwnershipY.length != OWNERSHIP_Y_WORDS)
                throw new IllegalArgumentException("Grass ownership Y payload must contain 32 ints");
            final int[][] next = { published, publishedOwnership, publishedOwnershipY };
            final int[][] previous = SECTION_PUBLICATIONS.get(sectionKey);
            // An identical republish returns here without a version bump, so consumers see no
            // change.
            if (previous != null && Arrays.equals(previous[0], published)
                    && Arrays.equals(previous[1], publishedOwnership)
                    && Arrays.equals(previous[2], publishedOwnershipY)) return;
            SECTION_PUBLICATIONS.put(sectionKey, next);
            SECTION_KEYS_BY_CHUNK.computeIfAbsent(ownerKey, ignored -> new HashSet<>()).add(sectionKey);
            bumpChunkVersionLocked(ownerKey);
        }
    }

    /** Derives ownership bits and local Y values from packed cells, then publishes them. */
    public static void publish(long sectionKey, int[] cells) {
        final int[] ownership = new int[OWNERSHIP_WORDS];
        final int[] ownershipY = new int[OWNERSHIP_Y_WORDS];
        if (cells != null) {
            // Reads whole three-int cells only; with a length of 7, cells start at 0 and 3 and
            // index 6 is skipped.
            for (int i = 0; i + (INTS_PER_CELL - 1) < cells.length; i += INTS_PER_CELL) {
                final int packed = cells[i];
                // Reorders packPosition's x-low, z-high layout into x * 16 + z; localX 3 and
                // localZ 5 give column 53.
                final int xz = ((packed & 15) << 4) | ((packed >>> 4) & 15);
                // Column 53 sets bit 21 of word 1.
                ownership[xz >>> 5] |= 1 << (xz & 31);
                // Divides the 11-bit surfaceY127 field by 127; a field of 635 gives local Y 5.
                final int localY = ((packed >>> 8) & 2047) / 127;
                // Column 53 uses word 6 at shift 20; a later cell in the same column overwrites
                // that nibble.
                final int yShift = (xz & 7) << 2;
                ownershipY[xz >>> 3] = (ownershipY[xz >>> 3] & ~(0xf << yShift))
                        | ((localY & 0xf) << yShift);
            }
        }
        // The original cells reference is passed, and publish maps null or empty to the shared
        // empty array.
        publish(sectionKey, new int[][] { cells, ownership, ownershipY });
    }

    public static void invalidateSection(long sectionKey) {
        synchronized (MUTATION_LOCK) {
            final long ownerKey = chunkKey(sectionX(sectionKey), sectionZ(sectionKey));
            // Bumps the version only when a publication was actually removed.
            if (removeSectionLocked(ownerKey, sectionKey)) bumpChunkVersionLocked(ownerKey);
        }
    }

    public static void evictChunk(int chunkX, int chunkZ) {
        final long ownerKey = chunkKey(chunkX, chunkZ);
        synchronized (MUTATION_LOCK) {
            // Removes the chunk's version instead of bumping it, so getChunkGrassVersion then
            // reports 0 while the chunk is still queued.
            final Set<Long> sections = SECTION_KEYS_BY_CHUNK.remove(ownerKey);
            boolean removed = false;
            if (sections != null) for (final long sectionKey : sections)
                removed |= SECTION_PUBLICATIONS.remove(sectionKey) != null;
            final boolean hadVersion = CHUNK_VERSIONS.remove(ownerKey) != null;
            if (removed || hadVersion) queueChunkChangeLocked(ownerKey);
        }
    }

    /** Removes every publication and bumps the change epoch. */
    public static void clearAll() {
        synchronized (MUTATION_LOCK) {
            SECTION_PUBLICATIONS.clear();
            SECTION_KEYS_BY_CHUNK.clear();
            CHUNK_VERSIONS.clear();
            CHANGED_CHUNKS.clear();
            CHANGED_CHUNK_KEYS.clear();
            // Pending changes are discarded too; the epoch bump below is what tells consumers to
            // rebuild.
            pendingChunkChanges = 0;
            CHANGE_EPOCH.incrementAndGet();
        }
    }

    public static int[] getSectionGrassCells(int sectionX, int sectionY, int sectionZ) {
        if (!ENABLED) return null;
        final int[][] publication = SECTION_PUBLICATIONS.get(sectionKey(sectionX, sectionY, sectionZ));
        // Returns the stored cells array itself.
        return publication == null ? null : publication[0];
    }

    /**
     * Returns the stored {cells, ownership, ownershipY} triple.
     */
    public static int[][] getSectionGrassPublicationV2(int sectionX, int sectionY, int sectionZ) {
        return ENABLED ? SECTION_PUBLICATIONS.get(sectionKey(sectionX, sectionY, sectionZ)) : null;
    }

    public static long getChunkGrassVersion(int chunkX, int chunkZ) {
        final Long version = CHUNK_VERSIONS.get(chunkKey(chunkX, chunkZ));
        // bumpChunkVersionLocked never issues 0, so 0 always means no recorded version.
        return version == null ? 0L : version;
    }

    /** One incrementally changed chunk, or {@link #NO_CHANGED_CHUNK}. Call until empty. */
    public static long pollChangedChunkKey() {
        synchronized (MUTATION_LOCK) {
            // Polling under the lock keeps the queue, the key set and the counter in step.
            final Long key = CHANGED_CHUNKS.poll();
            if (key == null) return NO_CHANGED_CHUNK;
            CHANGED_CHUNK_KEYS.remove(key);
            if (pendingChunkChanges > 0) pendingChunkChanges--;
            return key;
        }
    }

    /** Incremented on a full clear and whenever the changed-chunk queue overflows. */
    public static long getChangeEpoch() {
        return CHANGE_EPOCH.get();
    }

    public static int packPosition(int localX, int localZ, int surfaceY127) {
        // Bits 0-3 hold local x, bits 4-7 local z and bits 8-18 surfaceY127.
        return (localX & 15) | ((localZ & 15) << 4) | ((surfaceY127 & 2047) << 8);
    }

    public static int packSlopeAndLight(int slopeX, int slopeZ, int blockLight, int skyLight) {
        // Eight bits each for slope x and z, then four bits each for block and sky light at bits
        // 16 and 20.
        return (slopeX & 255) | ((slopeZ & 255) << 8)
                | ((blockLight & 15) << 16) | ((skyLight & 15) << 20);
    }

    private static boolean removeSectionLocked(long ownerKey, long sectionKey) {
        if (SECTION_PUBLICATIONS.remove(sectionKey) == null) return false;
        final Set<Long> sections = SECTION_KEYS_BY_CHUNK.get(ownerKey);
        if (sections != null) {
            sections.remove(sectionKey);
            // Drops empty sets so the chunk index does not keep entries for chunks with no
            // sections.
            if (sections.isEmpty()) SECTION_KEYS_BY_CHUNK.remove(ownerKey);
        }
        return true;
    }

    private static void bumpChunkVersionLocked(long chunkKey) {
        long version;
        // Skips 0 if the clock wraps, keeping 0 free as the absent-version value.
        do { version = VERSION_CLOCK.incrementAndGet(); } while (version == 0L);
        CHUNK_VERSIONS.put(chunkKey, version);
        queueChunkChangeLocked(chunkKey);
    }

    private static void queueChunkChangeLocked(long chunkKey) {
        // Already queued: the pending entry already covers this change.
        if (!CHANGED_CHUNK_KEYS.add(chunkKey)) return;
        if (pendingChunkChanges >= MAX_PENDING_CHUNK_CHANGES) {
            // The key is not kept as queued, so a later change can enter once space frees; the
            // epoch bump covers the dropped one.
            CHANGED_CHUNK_KEYS.remove(chunkKey);
            CHANGE_EPOCH.incrementAndGet();
            return;
        }
        pendingChunkChanges++;
        CHANGED_CHUNKS.offer(chunkKey);
    }

    private static long sectionKey(int x, int y, int z) {
        return SectionPos.asLong(x, y, z);
    }

    private static int sectionX(long key) {
        return SectionPos.x(key);
    }

    private static int sectionZ(long key) {
        return SectionPos.z(key);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // Chunk x in the high 32 bits and z in the low 32, a layout separate from section keys.
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }
}
