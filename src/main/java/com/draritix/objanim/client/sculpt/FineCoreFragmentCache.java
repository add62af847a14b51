/*
 * Keeps a process-wide, size-bounded cache of generated vertex fragments, keyed by a complete
 * frozen witness of every input that shaped them. A caller starts a thread-local Probe with
 * beginProbe, fills in macro samples and active volumes, calls finish, and then calls lookup. On a
 * miss it wraps mesh generation in beginCapture, captureVertex and finishCapture, then calls
 * commit, which copies the vertices and stores them only while the mesh handle is still current.
 * Hits are fed back through replay. All shared maps, byte totals and LRU order are guarded by one
 * lock, and entries are evicted first per section and then globally.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.PerfCounters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.minecraft.core.SectionPos;

/**
 * Byte-exact fine master-core vertex fragments.  The cache is an accelerator, not a second mesh
 * builder or LOD approximation: every entry stores the generated vertex payload plus a canonical
 * frozen witness.  Section, attachment generation, material epoch, macro samples and active volume
 * epochs all take part in the key, so a lookup only hits when the witness matches exactly.
 */
final class FineCoreFragmentCache {
    static final int ALGORITHM_EPOCH = 1;
    /**
     * Floats per captured vertex: position 0-2, colour bits 3, UV 4-5, overlay bits 6, packed
     * light bits 7, shading normal 8-10 and light normal 11-13.
     */
    static final int STRIDE = 14;
    static final int MACRO_SAMPLE_COUNT = 27;
    static final int TOPOLOGY_RADIUS = 3;
    /**
     * With radius 3 the topology cube is 7 wide, giving 343 slots packed into (343 + 63) / 64 = 6
     * long words.
     */
    static final int TOPOLOGY_DIM = TOPOLOGY_RADIUS * 2 + 1;
    static final int TOPOLOGY_SLOT_COUNT = TOPOLOGY_DIM * TOPOLOGY_DIM * TOPOLOGY_DIM;
    static final int TOPOLOGY_WORD_COUNT = (TOPOLOGY_SLOT_COUNT + Long.SIZE - 1) / Long.SIZE;

    /**
     * Global budget of 40 MiB measured by entryBytes estimates; the per-section budget below is 6
     * MiB.
     */
    private static final long MAX_CACHED_BYTES = 40L * 1024L * 1024L;
    private static final long MAX_SECTION_BYTES = 6L * 1024L * 1024L;
    private static final long ENTRY_BASE_BYTES = 256L;
    private static final Object LOCK = new Object();
    /**
     * Maps each section key to its bank; a bank holds entries for exactly one attachment
     * generation.
     */
    private static final HashMap<Long, SectionBank> BANKS = new HashMap<>();
    /**
     * Access-ordered across all sections, so iteration starts at the least recently used entry;
     * get() is used purely to refresh recency.
     */
    private static final LinkedHashMap<Entry, Boolean> GLOBAL_LRU =
        new LinkedHashMap<>(256, 0.75f, true);
    private static long cachedBytes;
    private static long sectionEvictionSteps;
    private static final float[] EMPTY_DATA = new float[0];
    /**
     * Shared by every zero-vertex commit so that empty results allocate nothing.
     */
    private static final Fragment EMPTY_FRAGMENT = new Fragment(EMPTY_DATA, 0);
    /**
     * Probe and Capture are reused per thread, so their arrays are overwritten by that thread's
     * next begin call.
     */
    private static final ThreadLocal<Probe> PROBE = ThreadLocal.withInitial(Probe::new);
    private static final ThreadLocal<Capture> CAPTURE = ThreadLocal.withInitial(Capture::new);

    private FineCoreFragmentCache() {
    }

    static Probe beginProbe(long sectionKey, long attachmentGeneration, int packedCore, int lodBits,
                            int resourceEpoch, long materialEpoch, int algorithmFlags) {
        Probe probe = PROBE.get();
        probe.begin(sectionKey, attachmentGeneration, packedCore, lodBits, resourceEpoch,
            materialEpoch, algorithmFlags);
        return probe;
    }

    static Fragment lookup(Probe probe) {
        // A probe is only usable after finish() returned true, because indexHash is only computed
        // there.
        if (probe == null || !probe.complete) return null;
        PerfCounters.event("mb_fine_fragment_lookup");
        Fragment result = null;
        String outcome;
        synchronized (LOCK) {
            SectionBank bank = BANKS.get(probe.sectionKey);
            // A bank from an older attachment generation is treated as a miss rather than
            // searched.
            if (bank != null && bank.attachmentGeneration == probe.attachmentGeneration) {
                ArrayList<Entry> bucket = bank.byHash.get(probe.indexHash);
                if (bucket != null) {
                    for (int i = 0; i < bucket.size(); i++) {
                        Entry entry = bucket.get(i);
                        // Buckets group entries by 64-bit hash; a full field-by-field comparison
                        // decides the hit, so a hash collision can only cost time.
                        if (probe.matches(entry.key)) {
                            // Refreshes the entry in both the global and the section LRU so that
                            // neither trim picks it soon.
                            GLOBAL_LRU.get(entry);
                            bank.lru.get(entry);
                            result = entry.fragment;
                            break;
                        }
                    }
                }
            }
            // The outcome name is chosen under the lock but reported after it is released.
            outcome = result == null ? "mb_fine_fragment_miss" : "mb_fine_fragment_hit";
        }
        PerfCounters.event(outcome);
        return result;
    }

    static void bypass() {
        PerfCounters.event("mb_fine_fragment_bypass");
    }

    static Capture beginCapture() {
        Capture capture = CAPTURE.get();
        capture.begin();
        return capture;
    }

    static void captureVertex(float x, float y, float z, int color, float u, float v,
                              int overlay, int packedLight, float visualNx, float visualNy, float visualNz,
                              float lightNx, float lightNy, float lightNz) {
        Capture capture = CAPTURE.get();
        if (capture.active) capture.append(x, y, z, color, u, v, overlay, packedLight,
            visualNx, visualNy, visualNz, lightNx, lightNy, lightNz);
    }

    /**
     * Fails unless this is the thread's own capture and it is still recording; the finished flag
     * set here is what commit requires.
     */
    static void finishCapture(Capture capture) {
        if (capture == null || capture != CAPTURE.get() || !capture.active)
            throw new IllegalStateException("Fine fragment capture is not active on this thread");
        capture.active = false;
        capture.finished = true;
    }

    /**
     * Quietly ignores a null capture or one from another thread; otherwise it drops the recorded
     * vertices so that a later commit is refused.
     */
    static void abortCapture(Capture capture) {
        if (capture != null && capture == CAPTURE.get()) {
            capture.active = false;
            capture.finished = false;
            capture.count = 0;
        }
    }

    static boolean commit(SmoothMeshCache.Handle handle, Probe probe, Capture capture) {
        // Returns false without storing anything unless the probe is finished and the capture was
        // closed with finishCapture rather than aborted.
        if (handle == null || probe == null || !probe.complete || capture == null || capture.active
            || !capture.finished) return false;
        // Capture arrays are thread-local and reused by the next capture.  They must not leak
        // into a global entry, so the retained fragment receives its own exact-size array only when
        // the mesh handle is still current.
        if (!SmoothMeshCache.isCurrent(handle)) return false;
        // The key is frozen before the store callback runs, so later reuse of the thread-local
        // probe cannot change it.
        Key key = probe.freeze();
        // Only count * STRIDE floats are copied; for example 100 vertices give a 1400-float array.
        Fragment fragment = capture.count == 0 ? EMPTY_FRAGMENT
            : new Fragment(Arrays.copyOf(capture.data, capture.count * STRIDE), capture.count);
        // storeCurrent runs only if SmoothMeshCache still considers the handle current at publish
        // time, and its boolean result is passed on.
        return SmoothMeshCache.publishIfCurrent(handle,
            () -> storeCurrent(key, fragment), false);
    }

    private static boolean storeCurrent(Key key, Fragment fragment) {
        long entryBytes = entryBytes(key, fragment);
        // An entry larger than the section budget could never survive trimSectionLocked, so it is
        // rejected before taking the lock.
        if (entryBytes > MAX_SECTION_BYTES || entryBytes > MAX_CACHED_BYTES) return false;

        synchronized (LOCK) {
            // Refuses the store if the material cache epoch recorded in the key has since become
            // stale.
            if (!SmoothChunkMeshBuilder.isMaterialCacheEpochCurrent(key.resourceEpoch)) return false;
            SectionBank bank = BANKS.get(key.sectionKey);
            // A newer or older attachment generation discards the whole bank and its byte
            // accounting before a fresh bank is created.
            if (bank != null && bank.attachmentGeneration != key.attachmentGeneration) {
                removeBankLocked(bank);
                bank = null;
            }
            if (bank == null) {
                bank = new SectionBank(key.sectionKey, key.attachmentGeneration);
                BANKS.put(key.sectionKey, bank);
            }
            ArrayList<Entry> bucket = bank.byHash.computeIfAbsent(key.indexHash,
                unused -> new ArrayList<>(1));
            for (int i = 0; i < bucket.size(); i++) {
                Entry existing = bucket.get(i);
                // An identical witness already exists, so the new fragment is dropped and the
                // existing entry is only refreshed; the call still reports success.
                if (key.sameWitness(existing.key)) {
                    GLOBAL_LRU.get(existing);
                    bank.lru.get(existing);
                    return true;
                }
            }

            Entry entry = new Entry(bank, key, fragment, entryBytes);
            bucket.add(entry);
            bank.bytes += entryBytes;
            cachedBytes += entryBytes;
            GLOBAL_LRU.put(entry, Boolean.TRUE);
            bank.lru.put(entry, Boolean.TRUE);
            // The section trim runs first so that one busy section cannot push out other sections
            // before its own 6 MiB cap applies.
            trimSectionLocked(bank);
            trimGlobalLocked();
            // The new entry may already have been evicted by the trims above.
            return GLOBAL_LRU.containsKey(entry);
        }
    }

    /**
     * Returns the number of vertices emitted, or 0 for a null fragment, an empty fragment or a
     * null sink.
     */
    static int replay(Fragment fragment, ReplaySink sink) {
        if (fragment == null || fragment.vertexCount == 0 || sink == null) return 0;
        float[] data = fragment.data;
        for (int vertex = 0, p = 0; vertex < fragment.vertexCount; vertex++, p += STRIDE) {
            // Colour and overlay are converted back to ints from their raw float bits; slot 7 is
            // skipped, so the sink never sees the packed light.
            sink.accept(data[p], data[p + 1], data[p + 2], Float.floatToRawIntBits(data[p + 3]),
                data[p + 4], data[p + 5], Float.floatToRawIntBits(data[p + 6]),
                data[p + 8], data[p + 9], data[p + 10],
                data[p + 11], data[p + 12], data[p + 13]);
        }
        // Counts the vertices served from the cache.
        PerfCounters.events("mb_fine_fragment_replayed_vertices", fragment.vertexCount);
        return fragment.vertexCount;
    }

    static void clearSection(long sectionKey) {
        synchronized (LOCK) {
            SectionBank bank = BANKS.remove(sectionKey);
            // Removing from BANKS first means the bank cannot be found while its entries are being
            // released.
            if (bank != null) removeBankEntriesLocked(bank);
        }
    }

    /**
     * Drops every bank whose section lies in the given column; every bank is checked, so the cost
     * grows with the number of cached sections.
     */
    static void clearChunk(int chunkX, int chunkZ) {
        synchronized (LOCK) {
            Iterator<SectionBank> it = BANKS.values().iterator();
            while (it.hasNext()) {
                SectionBank bank = it.next();
                // SectionPos.x and SectionPos.z unpack the section coordinates from the packed
                // key, which are compared with the chunk coordinates.
                if (SectionPos.x(bank.sectionKey) == chunkX && SectionPos.z(bank.sectionKey) == chunkZ) {
                    // Removal goes through the iterator so the loop over BANKS stays valid.
                    it.remove();
                    removeBankEntriesLocked(bank);
                }
            }
        }
    }

    static void clearAll() {
        synchronized (LOCK) {
            BANKS.clear();
            GLOBAL_LRU.clear();
            cachedBytes = 0L;
            sectionEvictionSteps = 0L;
        }
    }

    /**
     * Evicts from the bank's least recently used end until the bank is back under 6 MiB, which can
     * include the entry just added.
     */
    private static void trimSectionLocked(SectionBank bank) {
        if (bank.bytes <= MAX_SECTION_BYTES) return;
        Iterator<Entry> it = bank.lru.keySet().iterator();
        while (bank.bytes > MAX_SECTION_BYTES && it.hasNext()) {
            Entry entry = it.next();
            it.remove();
            GLOBAL_LRU.remove(entry);
            // Passes false so the bank stays in BANKS even if it empties, since storeCurrent still
            // holds it and trims globally next.
            removeEntryFromBankLocked(entry, false);
            sectionEvictionSteps++;
            PerfCounters.event("mb_fine_fragment_section_evict");
        }
    }

    /**
     * Evicts the globally least recently used entries, from any section, until the total is at
     * most 40 MiB.
     */
    private static void trimGlobalLocked() {
        Iterator<Entry> it = GLOBAL_LRU.keySet().iterator();
        while (cachedBytes > MAX_CACHED_BYTES && it.hasNext()) {
            Entry entry = it.next();
            it.remove();
            entry.bank.lru.remove(entry);
            // Here an emptied bank is also removed from BANKS.
            removeEntryFromBankLocked(entry, true);
            PerfCounters.event("mb_fine_fragment_global_evict");
        }
    }

    private static void removeBankLocked(SectionBank bank) {
        // The two-argument remove only unmaps the key if it still points to this exact bank.
        BANKS.remove(bank.sectionKey, bank);
        removeBankEntriesLocked(bank);
    }

    private static void removeBankEntriesLocked(SectionBank bank) {
        for (ArrayList<Entry> bucket : bank.byHash.values())
            for (Entry entry : bucket) {
                GLOBAL_LRU.remove(entry);
                cachedBytes -= entry.bytes;
            }
        bank.byHash.clear();
        bank.lru.clear();
        bank.bytes = 0L;
        // Keeps the global total from going below zero in the byte accounting.
        if (cachedBytes < 0L) cachedBytes = 0L;
    }

    private static void removeEntryFromBankLocked(Entry entry, boolean removeEmptyBank) {
        // The bucket is found through the key's stored hash, and an emptied bucket is dropped so
        // that byHash.isEmpty() shows the bank has no entries.
        ArrayList<Entry> bucket = entry.bank.byHash.get(entry.key.indexHash);
        if (bucket != null) {
            bucket.remove(entry);
            if (bucket.isEmpty()) entry.bank.byHash.remove(entry.key.indexHash);
        }
        entry.bank.bytes -= entry.bytes;
        cachedBytes -= entry.bytes;
        if (removeEmptyBank && entry.bank.byHash.isEmpty())
            BANKS.remove(entry.bank.sectionKey, entry.bank);
    }

    /**
     * An estimate of retained memory. For example, with 3 volumes and 100 vertices: 256 + 4*27 +
     * 8*6 + 2*3 + 8*3 + 8*3 + 4*1400 = 6066 bytes.
     */
    private static long entryBytes(Key key, Fragment fragment) {
        return ENTRY_BASE_BYTES + 4L * key.macroBits.length + 8L * key.topologyBits.length
            + 2L * key.volumeSlots.length + 8L * key.volumeEpochs.length + 8L * key.volumeRevisions.length
            + 4L * fragment.data.length;
    }

    @FunctionalInterface
    interface ReplaySink {
        void accept(float x, float y, float z, int color, float u, float v, int overlay,
                    float shadeNx, float shadeNy, float shadeNz,
                    float lightNx, float lightNy, float lightNz);
    }

    /**
     * Immutable once published: data holds vertexCount * STRIDE floats in the slot layout of
     * STRIDE.
     */
    static final class Fragment {
        final float[] data;
        final int vertexCount;

        private Fragment(float[] data, int vertexCount) {
            this.data = data;
            this.vertexCount = vertexCount;
        }

        boolean isEmpty() {
            return vertexCount == 0;
        }
    }

    /**
     * Per-thread recording buffer: active is true between begin and finish or abort, and finished
     * marks a closed capture that commit may copy.
     */
    static final class Capture {
        private float[] data;
        private int count;
        private boolean active;
        private boolean finished;

        private void begin() {
            // A second begin on the same thread before finish or abort is rejected rather than
            // mixing two vertex streams.
            if (active) throw new IllegalStateException("Nested fine fragment capture");
            count = 0;
            active = true;
            finished = false;
        }

        private void append(float x, float y, float z, int color, float u, float v,
                            int overlay, int packedLight, float visualNx, float visualNy, float visualNz,
                            float lightNx, float lightNy, float lightNz) {
            // The buffer starts at 896 floats, which holds 64 vertices, and then at least doubles.
            // For example, the 65th vertex needs 910 floats, so the buffer grows to max(910, 1792)
            // = 1792.
            int needed = (count + 1) * STRIDE;
            if (data == null) {
                data = new float[Math.max(needed, 896)];
            } else if (needed > data.length) {
                data = Arrays.copyOf(data, Math.max(needed, data.length * 2));
            }
            int p = count * STRIDE;
            data[p] = x; data[p + 1] = y; data[p + 2] = z;
            // Int fields are stored by raw bit pattern so they round-trip exactly through the
            // float array.
            data[p + 3] = Float.intBitsToFloat(color); data[p + 4] = u; data[p + 5] = v;
            data[p + 6] = Float.intBitsToFloat(overlay);
            // Packed light bits are stored in slot 7; replay does not pass them on.
            data[p + 7] = Float.intBitsToFloat(packedLight);
            // Shading normal and light normal are kept separately.
            data[p + 8] = visualNx; data[p + 9] = visualNy; data[p + 10] = visualNz;
            data[p + 11] = lightNx; data[p + 12] = lightNy; data[p + 13] = lightNz;
            count++;
        }
    }

    /**
     * Mutable, thread-local witness under construction; every field here takes part in both the
     * hash and the exact match.
     */
    static final class Probe {
        private long sectionKey;
        private long attachmentGeneration;
        private long materialEpoch;
        private int packedCore;
        private int lodBits;
        private int resourceEpoch;
        private int algorithmFlags;
        private final int[] macroBits = new int[MACRO_SAMPLE_COUNT];
        private final long[] topologyBits = new long[TOPOLOGY_WORD_COUNT];
        private short[] volumeSlots = new short[4];
        private long[] volumeEpochs = new long[4];
        private long[] volumeRevisions = new long[4];
        private int volumeCount;
        private long indexHash;
        private boolean complete;

        /**
         * Clears the topology bits, the active volumes, the hash and the complete flag, so finish
         * must be called again before lookup or commit.
         */
        private void begin(long sectionKey, long attachmentGeneration, int packedCore, int lodBits,
                           int resourceEpoch, long materialEpoch, int algorithmFlags) {
            this.sectionKey = sectionKey;
            this.attachmentGeneration = attachmentGeneration;
            this.packedCore = packedCore;
            this.lodBits = lodBits;
            this.resourceEpoch = resourceEpoch;
            this.materialEpoch = materialEpoch;
            this.algorithmFlags = algorithmFlags;
            Arrays.fill(topologyBits, 0L);
            volumeCount = 0;
            indexHash = 0L;
            complete = false;
        }

        /**
         * Throws for an index outside 0..26, since the witness has a fixed set of 27 macro
         * samples.
         */
        void macroRawBits(int index, int smoothedMaterialBits) {
            if (index < 0 || index >= MACRO_SAMPLE_COUNT)
                throw new IndexOutOfBoundsException(index);
            macroBits[index] = smoothedMaterialBits;
        }

        /**
         * Returns false and records nothing for an out-of-range slot, a zero epoch or a negative
         * revision.
         */
        boolean addActiveVolume(int topologySlot, long epoch, long revision) {
            if (topologySlot < 0 || topologySlot >= TOPOLOGY_SLOT_COUNT || epoch == 0L || revision < 0L)
                return false;
            // Sets one bit per slot; for example slot 100 sets bit 100 & 63 = 36 in word 100 >>> 6
            // = 1.
            topologyBits[topologySlot >>> 6] |= 1L << (topologySlot & 63);
            // The three parallel arrays grow together by doubling from 4, so index i always
            // describes the same volume.
            if (volumeCount == volumeSlots.length) {
                int next = volumeCount << 1;
                volumeSlots = Arrays.copyOf(volumeSlots, next);
                volumeEpochs = Arrays.copyOf(volumeEpochs, next);
                volumeRevisions = Arrays.copyOf(volumeRevisions, next);
            }
            // The short cast keeps the value exactly, because slots are below 343.
            volumeSlots[volumeCount] = (short) topologySlot;
            volumeEpochs[volumeCount] = epoch;
            volumeRevisions[volumeCount] = revision;
            volumeCount++;
            return true;
        }

        boolean finish() {
            // A zero attachment generation or resource epoch leaves the witness incomplete, so
            // lookup misses and commit refuses.
            if (attachmentGeneration == 0L || resourceEpoch == 0) {
                complete = false;
                return false;
            }
            // FNV-1a style 64-bit hash over the full witness.
            long h = 0xcbf29ce484222325L;
            h = mix(h, sectionKey); h = mix(h, attachmentGeneration); h = mix(h, materialEpoch);
            h = mix(h, packedCore); h = mix(h, lodBits); h = mix(h, resourceEpoch);
            h = mix(h, ALGORITHM_EPOCH); h = mix(h, algorithmFlags);
            // Macro samples and topology words are hashed in array order, and active volumes in
            // insertion order, so the order of addActiveVolume calls changes the hash.
            for (int v : macroBits) h = mix(h, v);
            for (long v : topologyBits) h = mix(h, v);
            for (int i = 0; i < volumeCount; i++) {
                // Slots are widened as unsigned so the hashed value is never sign-extended.
                h = mix(h, Short.toUnsignedLong(volumeSlots[i]));
                h = mix(h, volumeEpochs[i]); h = mix(h, volumeRevisions[i]);
            }
            indexHash = h;
            complete = true;
            return true;
        }

        private boolean matches(Key key) {
            if (!complete || key == null || sectionKey != key.sectionKey
                || attachmentGeneration != key.attachmentGeneration
                || materialEpoch != key.materialEpoch || packedCore != key.packedCore
                || lodBits != key.lodBits || resourceEpoch != key.resourceEpoch
                || ALGORITHM_EPOCH != key.algorithmEpoch || algorithmFlags != key.algorithmFlags
                || volumeCount != key.volumeSlots.length) return false;
            for (int i = 0; i < macroBits.length; i++) if (macroBits[i] != key.macroBits[i]) return false;
            for (int i = 0; i < topologyBits.length; i++) if (topologyBits[i] != key.topologyBits[i]) return false;
            // Volumes are compared position by position, so the same set added in a different
            // order does not match.
            for (int i = 0; i < volumeCount; i++)
                if (volumeSlots[i] != key.volumeSlots[i] || volumeEpochs[i] != key.volumeEpochs[i]
                    || volumeRevisions[i] != key.volumeRevisions[i]) return false;
            return true;
        }

        /**
         * Arrays are copied, and volume arrays trimmed to volumeCount, so the Key shares no
         * storage with the reused probe.
         */
        private Key freeze() {
            if (!complete) throw new IllegalStateException("Incomplete fine fragment witness");
            return new Key(sectionKey, attachmentGeneration, materialEpoch, packedCore, lodBits,
                resourceEpoch, ALGORITHM_EPOCH, algorithmFlags, macroBits.clone(), topologyBits.clone(),
                Arrays.copyOf(volumeSlots, volumeCount), Arrays.copyOf(volumeEpochs, volumeCount),
                Arrays.copyOf(volumeRevisions, volumeCount), indexHash);
        }
    }

    /**
     * Frozen, immutable copy of a probe's witness; its array lengths match the counts recorded in
     * the probe.
     */
    private static final class Key {
        final long sectionKey;
        final long attachmentGeneration;
        final long materialEpoch;
        final int packedCore;
        final int lodBits;
        final int resourceEpoch;
        final int algorithmEpoch;
        final int algorithmFlags;
        final int[] macroBits;
        final long[] topologyBits;
        final short[] volumeSlots;
        final long[] volumeEpochs;
        final long[] volumeRevisions;
        /**
         * Used only to choose a bucket and is never part of the equality test.
         */
        final long indexHash;

        private Key(long sectionKey, long attachmentGeneration, long materialEpoch, int packedCore,
                    int lodBits, int resourceEpoch, int algorithmEpoch, int algorithmFlags,
                    int[] macroBits, long[] topologyBits, short[] volumeSlots, long[] volumeEpochs,
                    long[] volumeRevisions, long indexHash) {
            this.sectionKey = sectionKey;
            this.attachmentGeneration = attachmentGeneration;
            this.materialEpoch = materialEpoch;
            this.packedCore = packedCore;
            this.lodBits = lodBits;
            this.resourceEpoch = resourceEpoch;
            this.algorithmEpoch = algorithmEpoch;
            this.algorithmFlags = algorithmFlags;
            this.macroBits = macroBits;
            this.topologyBits = topologyBits;
            this.volumeSlots = volumeSlots;
            this.volumeEpochs = volumeEpochs;
            this.volumeRevisions = volumeRevisions;
            this.indexHash = indexHash;
        }

        /**
         * Compares every witness field and array by content; indexHash is left out because both
         * keys were already taken from the same bucket.
         */
        private boolean sameWitness(Key other) {
            return other != null && sectionKey == other.sectionKey
                && attachmentGeneration == other.attachmentGeneration
                && materialEpoch == other.materialEpoch && packedCore == other.packedCore
                && lodBits == other.lodBits && resourceEpoch == other.resourceEpoch
                && algorithmEpoch == other.algorithmEpoch && algorithmFlags == other.algorithmFlags
                && Arrays.equals(macroBits, other.macroBits)
                && Arrays.equals(topologyBits, other.topologyBits)
                && Arrays.equals(volumeSlots, other.volumeSlots)
                && Arrays.equals(volumeEpochs, other.volumeEpochs)
                && Arrays.equals(volumeRevisions, other.volumeRevisions);
        }
    }

    /**
     * Links a stored fragment to its bank so that global eviction can also update that section's
     * bucket, LRU and byte count.
     */
    private static final class Entry {
        final SectionBank bank;
        final Key key;
        final Fragment fragment;
        final long bytes;

        private Entry(SectionBank bank, Key key, Fragment fragment, long bytes) {
            this.bank = bank;
            this.key = key;
            this.fragment = fragment;
            this.bytes = bytes;
        }
    }

    /**
     * Per-section store: byHash serves lookups, lru drives section trimming, and bytes is the sum
     * of its entries' estimates.
     */
    private static final class SectionBank {
        final long sectionKey;
        final long attachmentGeneration;
        final HashMap<Long, ArrayList<Entry>> byHash = new HashMap<>();
        final LinkedHashMap<Entry, Boolean> lru = new LinkedHashMap<>(16, 0.75f, true);
        long bytes;

        private SectionBank(long sectionKey, long attachmentGeneration) {
            this.sectionKey = sectionKey;
            this.attachmentGeneration = attachmentGeneration;
        }
    }

    /**
     * One FNV-1a round: XOR in the value, then multiply by the 64-bit FNV prime; int inputs are
     * sign-extended to long first.
     */
    private static long mix(long h, long v) {
        h ^= v;
        return h * 0x100000001b3L;
    }

    static long cachedBytesForTest() { synchronized (LOCK) { return cachedBytes; } }
    static long sectionBytesForTest(long key) {
        synchronized (LOCK) { SectionBank b = BANKS.get(key); return b == null ? 0L : b.bytes; } }
    static int sectionEntryCountForTest(long key) {
        // Counts entries through the bank's LRU map, which holds the same entries as its hash
        // buckets.
        synchronized (LOCK) { SectionBank b = BANKS.get(key); return b == null ? 0 : b.lru.size(); } }
    static int globalEntryCountForTest() { synchronized (LOCK) { return GLOBAL_LRU.size(); } }
    static long sectionEvictionStepsForTest() { synchronized (LOCK) { return sectionEvictionSteps; } }
    static long maxCachedBytesForTest() { return MAX_CACHED_BYTES; }
    static long maxSectionBytesForTest() { return MAX_SECTION_BYTES; }
}
