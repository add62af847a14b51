/*
 * Keeps the latest int[] waterfall payload for each section key, scoped to one consumer identified
 * by a non-zero token and a demand epoch. openConsumer resets everything and issues a fresh
 * ticket. Compile work captures that ticket and hands it back to publish, which rejects it once
 * the consumer has been replaced or closed. Publishing, invalidation and chunk eviction update the
 * section map, a per-chunk index and a byte counter. They also queue change notifications, which
 * the consumer drains with pollChangedSectionKey. All writes happen under MUTATION_LOCK, while the
 * volatile demand field allows quick lock-free rejection of stale tokens.
 */
package com.draritix.objanim.client.waterfall;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Latest-only registry of waterfall payloads per section.
 *
 * <p>A consumer owns a non-zero token and demand epoch. Every retained
 * record belongs to that demand pair under one monitor; global counters cap section
 * records, pending section changes, and retained payload memory. Callers must not
 * mutate payload arrays after publish.</p>
 */
public final class SurfaceWaterfallPublications {
    private static final int MAX_PENDING_SECTION_CHANGES = 8192;
    private static final int MAX_PUBLISHED_SECTIONS = 8192;
    /**
     * Payload memory is counted as 4 bytes per int, so 8 MiB fits 1022 maximal 256-record payloads
     * of 2052 ints (8208 bytes) each, and a 1023rd would exceed it.
     */
    private static final long MAX_RETAINED_PAYLOAD_BYTES = 8L * 1024L * 1024L;

    private static final long[] NO_KEYS = new long[0];
    private static final int[] NO_PANELS = new int[0];

    /**
     * Guards every plain collection and counter below; only SECTION_PUBLICATIONS also tolerates
     * unlocked reads.
     */
    private static final Object MUTATION_LOCK = new Object();
    private static final Map<Long, int[]> SECTION_PUBLICATIONS = new ConcurrentHashMap<>();
    /**
     * Maps a chunk key to the section keys published in it, so evictChunk can find them without
     * scanning every section.
     */
    private static final Map<Long, Set<Long>> SECTION_KEYS_BY_CHUNK = new HashMap<>();
    /**
     * Holds exactly the keys present in either change queue, which keeps each section queued at
     * most once.
     */
    private static final Set<Long> QUEUED_SECTION_KEYS = new HashSet<>();
    private static final LinkedHashSet<Long> CHANGED_SECTIONS = new LinkedHashSet<>();
    private static final LinkedHashSet<Long> URGENT_CHANGED_SECTIONS = new LinkedHashSet<>();
    /**
     * Bumped on consumer open, close and level clear, and whenever a full queue drops or evicts a
     * notification, so a changed value means queued notifications alone may be incomplete.
     */
    private static final AtomicLong CHANGE_EPOCH = new AtomicLong();

    private static long tokenClock;
    private static long demandEpochClock;
    private static int pendingSectionChanges;
    private static long retainedPayloadBytes;
    /**
     * Replaced as a whole under the lock, so a lock-free reader always sees a token and epoch that
     * belong together.
     */
    private static volatile DemandState demand = DemandState.NONE;

    private SurfaceWaterfallPublications() {
    }

    /**
     * Any earlier consumer's token stops matching here, so its reads return empty results and its
     * captured tickets fail in publish.
     */
    public static long openConsumer() {
        synchronized (MUTATION_LOCK) {
            long token = nextNonZeroTokenLocked();
            long epoch = nextNonZeroDemandEpochLocked();
            clearDataLocked();
            demand = new DemandState(token, epoch);
            bumpChangeEpochLocked();
            return token;
        }
    }

    /**
     * Only the current token can close; the epoch clock still advances, so no non-zero epoch is
     * handed out twice.
     */
    public static void closeConsumer(long token) {
        if (token == 0L) return;
        synchronized (MUTATION_LOCK) {
            if (demand.token != token) return;
            demand = DemandState.NONE;
            nextNonZeroDemandEpochLocked();
            clearDataLocked();
            bumpChangeEpochLocked();
        }
    }

    public static long getDemandEpoch(long token) {
        DemandState state = demand;
        // A zero or stale token yields 0, which is never a live epoch.
        return state.token == token && token != 0L ? state.epoch : 0L;
    }

    public static int[] getSectionWaterfalls(long token, int sx, int sy, int sz) {
        if (!isCurrentToken(token)) return NO_PANELS;
        synchronized (MUTATION_LOCK) {
            // Re-checked under the lock because openConsumer may have swapped consumers after the
            // lock-free check.
            if (demand.token != token) return NO_PANELS;
            int[] payload = SECTION_PUBLICATIONS.get(SectionPos.asLong(sx, sy, sz));
            // The stored array itself is returned, so readers share it with the registry.
            return payload == null ? NO_PANELS : payload;
        }
    }

    /**
     * Returns the next changed section key, urgent changes first, or
     * {@link Long#MIN_VALUE} when nothing is pending.
     */
    public static long pollChangedSectionKey(long token) {
        if (!isCurrentToken(token)) return Long.MIN_VALUE;
        synchronized (MUTATION_LOCK) {
            if (demand.token != token) return Long.MIN_VALUE;
            // Urgent keys (removals and replacements) drain before cold ones (new sections), each
            // queue in insertion order.
            Long key = pollFirstLocked(URGENT_CHANGED_SECTIONS);
            if (key != null) {
                QUEUED_SECTION_KEYS.remove(key);
                if (pendingSectionChanges > 0) pendingSectionChanges--;
                return key;
            }
            key = pollFirstLocked(CHANGED_SECTIONS);
            if (key != null) {
                QUEUED_SECTION_KEYS.remove(key);
                if (pendingSectionChanges > 0) pendingSectionChanges--;
                return key;
            }
            return Long.MIN_VALUE;
        }
    }

    public static long getChangeEpoch(long token) {
        if (token == 0L) return 0L;
        synchronized (MUTATION_LOCK) {
            // Returns 0 for a stale token; the value changes whenever notifications may have been
            // lost or data was reset.
            return demand.token == token ? CHANGE_EPOCH.get() : 0L;
        }
    }

    /**
     * Returns the sorted keys of all currently published sections.
     */
    public static long[] snapshotPublishedSectionKeys(long token) {
        if (!isCurrentToken(token)) return NO_KEYS;
        synchronized (MUTATION_LOCK) {
            if (demand.token != token || SECTION_PUBLICATIONS.isEmpty()) return NO_KEYS;
            long[] keys = new long[SECTION_PUBLICATIONS.size()];
            int i = 0;
            for (long key : SECTION_PUBLICATIONS.keySet()) keys[i++] = key;
            // Truncates if iteration yielded fewer keys than the size reported, keeping the array
            // free of trailing zeros.
            if (i != keys.length) keys = Arrays.copyOf(keys, i);
            Arrays.sort(keys);
            return keys;
        }
    }

    public static WaterfallCompileTicket captureTicket() {
        DemandState state = demand;
        // Gives INACTIVE when no consumer is open, which publish and isTicketCurrent always
        // reject.
        return state.ticket;
    }

    public static boolean isTicketCurrent(WaterfallCompileTicket ticket) {
        if (ticket == null || !ticket.isActive()) return false;
        DemandState state = demand;
        // Same check publish makes, but lock-free, so stale work can be skipped early.
        return state.token == ticket.consumerToken() && state.epoch == ticket.demandEpoch();
    }

    public static boolean publish(long sectionKey, WaterfallCompileTicket ticket, int[] payload) {
        synchronized (MUTATION_LOCK) {
            // Returns false only for a stale ticket; every other outcome, including a drop caused
            // by a cap, returns true.
            if (!isTicketCurrentLocked(ticket)) return false;
            validatePayload(payload);
            long ownerKey = ChunkPos.asLong(SectionPos.x(sectionKey), SectionPos.z(sectionKey));
            int[] previous = SECTION_PUBLICATIONS.get(sectionKey);
            // Null, zero-length or zero-count payloads all mean "no waterfalls"; payload[1] is
            // read only after validation guaranteed at least four ints.
            boolean nextEmpty = payload == null || payload.length == 0 || payload[1] == 0;
            if (nextEmpty) {
                if (previous == null) return true;
                SECTION_PUBLICATIONS.remove(sectionKey);
                retainedPayloadBytes -= payloadBytes(previous);
                removeFromChunkIndexLocked(sectionKey);
                queueSectionChangeLocked(sectionKey, true);
                return true;
            }
            // Identical content is a no-op and queues nothing.
            if (previous != null && Arrays.equals(previous, payload)) return true;
            long previousBytes = payloadBytes(previous);
            long nextBytes = payloadBytes(payload);
            boolean newSection = previous == null;
            if ((newSection && SECTION_PUBLICATIONS.size() >= MAX_PUBLISHED_SECTIONS)
                    || retainedPayloadBytes - previousBytes + nextBytes > MAX_RETAINED_PAYLOAD_BYTES) {
                // When a replacement would break a cap, the old entry is removed rather than left
                // stale, and an urgent change is queued.
                if (previous != null) {
                    SECTION_PUBLICATIONS.remove(sectionKey);
                    retainedPayloadBytes -= previousBytes;
                    removeFromChunkIndexLocked(sectionKey);
                    queueSectionChangeLocked(sectionKey, true);
                }
                return true;
            }
            SECTION_PUBLICATIONS.put(sectionKey, payload);
            retainedPayloadBytes += nextBytes - previousBytes;
            SECTION_KEYS_BY_CHUNK.computeIfAbsent(ownerKey, ignored -> new HashSet<>()).add(sectionKey);
            // Replacing a payload is urgent; a first publication for a section is queued cold.
            queueSectionChangeLocked(sectionKey, previous != null);
            return true;
        }
    }

    public static void invalidateSection(long sectionKey) {
        // The lock-free check skips locking when no consumer is open; it is repeated inside the
        // lock.
        if (demand.token == 0L) return;
        synchronized (MUTATION_LOCK) {
            if (demand.token == 0L) return;
            int[] removed = SECTION_PUBLICATIONS.remove(sectionKey);
            boolean hadPayload = removed != null;
            retainedPayloadBytes -= payloadBytes(removed);
            // The index is cleaned even if nothing was stored, but a change is queued only when a
            // payload was actually removed.
            removeFromChunkIndexLocked(sectionKey);
            if (hadPayload) queueSectionChangeLocked(sectionKey, true);
        }
    }

    public static void evictChunk(int chunkX, int chunkZ) {
        if (demand.token == 0L) return;
        long ownerKey = ChunkPos.asLong(chunkX, chunkZ);
        synchronized (MUTATION_LOCK) {
            if (demand.token == 0L) return;
            // Removing the chunk's whole set first leaves no index entry to clean up per section.
            Set<Long> sections = SECTION_KEYS_BY_CHUNK.remove(ownerKey);
            if (sections == null) return;
            for (long sectionKey : sections) {
                int[] removed = SECTION_PUBLICATIONS.remove(sectionKey);
                if (removed != null) {
                    retainedPayloadBytes -= payloadBytes(removed);
                    queueSectionChangeLocked(sectionKey, true);
                }
            }
        }
    }

    /**
     * The consumer token and epoch stay unchanged, so tickets captured earlier can still publish
     * into the cleared registry.
     */
    public static void clearForLevel() {
        synchronized (MUTATION_LOCK) {
            clearDataLocked();
            bumpChangeEpochLocked();
        }
    }

    private static void validatePayload(int[] payload) {
        if (payload == null || payload.length == 0) return;
        // Header: magic, record count, record hash, reserved; then 8 ints per record.
        if (payload.length < 4 || payload[0] != 1464217857) {
            throw new IllegalArgumentException("Invalid waterfall payload header");
        }
        int count = payload[1];
        if (count < 0 || count > 256 || payload.length != 4 + count * 8) {
            throw new IllegalArgumentException("Invalid waterfall payload length/count");
        }
        int hash = hashRecords(payload);
        if (payload[2] != hash) {
            throw new IllegalArgumentException("Invalid waterfall payload hash");
        }
    }

    /**
     * Polynomial hash with factor 31 over the record ints from index 4 onward, seeded with 1.
     * Records [2, 3] give 31 × (31 + 2) + 3 = 1026, and a header-only payload gives 1.
     */
    public static int hashRecords(int[] payload) {
        if (payload == null || payload.length <= 4) return 1;
        int result = 1;
        for (int i = 4; i < payload.length; i++) {
            result = 31 * result + payload[i];
        }
        return result;
    }

    /**
     * Lock-free pre-check; callers repeat the token comparison under the lock.
     */
    private static boolean isCurrentToken(long token) {
        return token != 0L && demand.token == token;
    }

    private static boolean isTicketCurrentLocked(WaterfallCompileTicket ticket) {
        return ticket != null && ticket.isActive()
                && demand.token == ticket.consumerToken()
                && demand.epoch == ticket.demandEpoch();
    }

    private static void queueSectionChangeLocked(long sectionKey, boolean urgent) {
        // For a key that is already queued, an urgent request moves it from the cold queue to the
        // urgent queue. The pending count is left unchanged, and a key already urgent stays put.
        if (!QUEUED_SECTION_KEYS.add(sectionKey)) {
            if (urgent && CHANGED_SECTIONS.remove(sectionKey)) {
                URGENT_CHANGED_SECTIONS.add(sectionKey);
            }
            return;
        }
        // At the cap, a cold change is dropped. An urgent change displaces the oldest cold one, or
        // is dropped if there is none. Either way CHANGE_EPOCH is bumped.
        if (pendingSectionChanges >= MAX_PENDING_SECTION_CHANGES) {
            if (!urgent || !evictOldestColdChangeLocked()) {
                QUEUED_SECTION_KEYS.remove(sectionKey);
                bumpChangeEpochLocked();
                return;
            }
            bumpChangeEpochLocked();
        }
        pendingSectionChanges++;
        if (urgent) {
            URGENT_CHANGED_SECTIONS.add(sectionKey);
        } else {
            CHANGED_SECTIONS.add(sectionKey);
        }
    }

    private static Long pollFirstLocked(LinkedHashSet<Long> keys) {
        var iterator = keys.iterator();
        if (!iterator.hasNext()) return null;
        Long key = iterator.next();
        iterator.remove();
        return key;
    }

    private static boolean evictOldestColdChangeLocked() {
        // Only cold changes are displaced, so urgent notifications are never lost to make room.
        Long evicted = pollFirstLocked(CHANGED_SECTIONS);
        if (evicted == null) return false;
        QUEUED_SECTION_KEYS.remove(evicted);
        if (pendingSectionChanges > 0) pendingSectionChanges--;
        return true;
    }

    private static void removeFromChunkIndexLocked(long sectionKey) {
        long ownerKey = ChunkPos.asLong(SectionPos.x(sectionKey), SectionPos.z(sectionKey));
        Set<Long> sections = SECTION_KEYS_BY_CHUNK.get(ownerKey);
        if (sections == null) return;
        sections.remove(sectionKey);
        // Empty sets are removed so the index holds no entries for chunks without sections.
        if (sections.isEmpty()) SECTION_KEYS_BY_CHUNK.remove(ownerKey);
    }

    /**
     * Leaves CHANGE_EPOCH alone; each caller bumps it afterwards.
     */
    private static void clearDataLocked() {
        SECTION_PUBLICATIONS.clear();
        SECTION_KEYS_BY_CHUNK.clear();
        CHANGED_SECTIONS.clear();
        URGENT_CHANGED_SECTIONS.clear();
        QUEUED_SECTION_KEYS.clear();
        pendingSectionChanges = 0;
        retainedPayloadBytes = 0L;
    }

    private static void bumpChangeEpochLocked() {
        long value = CHANGE_EPOCH.incrementAndGet();
        // Skips 0 on wraparound because getChangeEpoch uses 0 for a stale token.
        if (value == 0L) CHANGE_EPOCH.incrementAndGet();
    }

    private static long nextNonZeroTokenLocked() {
        // Skips 0 because a zero token means no consumer.
        do {
            tokenClock += 1L;
        } while (tokenClock == 0L);
        return tokenClock;
    }

    private static long nextNonZeroDemandEpochLocked() {
        do {
            demandEpochClock += 1L;
        } while (demandEpochClock == 0L);
        return demandEpochClock;
    }

    static int pendingChangesForTest() {
        synchronized (MUTATION_LOCK) {
            return pendingSectionChanges;
        }
    }

    static int retainedPayloadsForTest() {
        // No lock is taken, relying on ConcurrentHashMap for the size read.
        return SECTION_PUBLICATIONS.size();
    }

    static long retainedPayloadBytesForTest() {
        synchronized (MUTATION_LOCK) {
            return retainedPayloadBytes;
        }
    }

    private static long payloadBytes(int[] payload) {
        // Widened to long before multiplying, so the product cannot overflow int.
        return payload == null ? 0L : (long) payload.length * 4L;
    }

    /**
     * Immutable snapshot of the current consumer; the ticket is built once here, and a zero token
     * maps to the shared INACTIVE ticket.
     */
    private static final class DemandState {
        private static final DemandState NONE = new DemandState(0L, 0L);
        final long token;
        final long epoch;
        final WaterfallCompileTicket ticket;

        DemandState(long token, long epoch) {
            this.token = token;
            this.epoch = epoch;
            ticket = token == 0L ? WaterfallCompileTicket.INACTIVE : new WaterfallCompileTicket(token, epoch);
        }
    }
}
