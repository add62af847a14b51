/*
 * Tracks, per level in saved data, the number of persisted detached carriers and their retained
 * surface quads, plus in-memory transient reservations. tryReserve adds the persisted totals, the
 * ownership journal's receipt totals and the transient totals. If the addition still fits under
 * both caps, it increases the transient counters and returns a Reservation. A Reservation is
 * either committed and then transferred to a receipt, which removes its transient share, or
 * cancelled before commit. release lowers the persisted totals for one carrier, and load repairs
 * malformed or older NBT by falling back to conservative totals. Every counter read or write
 * synchronizes on the data instance, and save uses the same monitor.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent quota for detached sculpt carriers and their retained surface quads, together with
 * transient reservations that have not yet been transferred to the ownership journal's receipts.
 */
final class SculptDetachedQuotaData extends SavedData {
    /**
     * Upper bound on carriers, counting persisted, receipt and transient carriers together.
     */
    static final int MAX_PERSISTENT_ENTITIES = 256;
    /**
     * Upper bound on retained surface quads across the same three sources.
     */
    static final int MAX_RETAINED_SURFACE_QUADS = 262_144;

    private static final String DATA_NAME = "objanim_detached_sculpt_quota";
    private static final String NBT_COUNT = "PersistentEntities";
    private static final String NBT_SURFACE_QUADS = "RetainedSurfaceQuads";
    private static final String NBT_LEGACY_UNWEIGHTED = "LegacyUnweightedEntities";

    /**
     * A missing entry starts at zero. Existing NBT goes through load, and the registry provider is
     * ignored.
     */
    private static final SavedData.Factory<SculptDetachedQuotaData> FACTORY = new SavedData.Factory<>(
            SculptDetachedQuotaData::new,
            (tag, registries) -> load(tag));

    private int persistentEntities;
    private int retainedSurfaceQuads;
    /** Persisted carriers without a proven per-carrier surface-quad weight. */
    private int legacyUnweightedEntities;
    /**
     * The transient counters are never written by save, so they start at zero whenever the data is
     * reloaded.
     */
    private int transientReservedEntities;
    private int transientReservedSurfaceQuads;

    private SculptDetachedQuotaData() {
    }

    /**
     * Returns null on any rejection: a null level, invalid weights, more than two carriers,
     * negative receipt totals, overflow, or exceeding a cap. For example, with 10 persisted, 5
     * receipt and 1 transient carrier, a request for 2 carriers makes 16 occupied, and 16 is at
     * most 256 - 2, so it succeeds.
     */
    static Reservation tryReserve(ServerLevel level, int[] surfaceQuadCounts) {
        int retainedQuads = sumWeights(surfaceQuadCounts);
        int count = surfaceQuadCounts == null ? 0 : surfaceQuadCounts.length;
        if (level == null || retainedQuads <= 0 || count <= 0 || count > 2) {
            return null;
        }
        SculptDetachedQuotaData data = level.getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
        // The receipt totals are read before taking the lock. A negative value means the journal
        // produced no usable count, and the reservation is refused.
        int receiptEntities = SculptDetachedOwnershipJournal.receiptEntityCount(level);
        int receiptQuads = SculptDetachedOwnershipJournal.receiptSurfaceQuadCount(level);
        if (receiptEntities < 0 || receiptQuads < 0) {
            return null;
        }
        synchronized (data) {
            final int occupiedEntities;
            final int occupiedQuads;
            try {
                occupiedEntities = Math.addExact(data.persistentEntities,
                        Math.addExact(receiptEntities, data.transientReservedEntities));
                occupiedQuads = Math.addExact(data.retainedSurfaceQuads,
                        Math.addExact(receiptQuads, data.transientReservedSurfaceQuads));
            } catch (ArithmeticException overflow) {
                return null;
            }
            if (!canReserve(occupiedEntities, occupiedQuads, count, retainedQuads)) {
                return null;
            }
            // The counters are raised under the same lock as the check, so a concurrent
            // reservation sees this one's share.
            data.transientReservedEntities += count;
            data.transientReservedSurfaceQuads += retainedQuads;
        }
        return new Reservation(data, count, retainedQuads);
    }

    /**
     * Does nothing for a null level or when no carriers are persisted. A valid weight releases
     * exactly that many quads. Otherwise one legacy carrier releases only the drop in its capped
     * conservative total. For example, 3 legacy carriers give 49152 before and 32768 after, so
     * 16384 quads are released. But 20 legacy carriers give 262144 on both sides because of the
     * cap, so 0 quads are released.
     */
    static void release(ServerLevel level, int surfaceQuadWeight) {
        if (level == null) {
            return;
        }
        SculptDetachedQuotaData data = level.getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
        synchronized (data) {
            if (data.persistentEntities <= 0) {
                return;
            }
            data.persistentEntities--;
            int releasedQuads = 0;
            if (validWeight(surfaceQuadWeight)) {
                releasedQuads = surfaceQuadWeight;
            } else if (data.legacyUnweightedEntities > 0) {
                int before = conservativeLegacyQuads(data.legacyUnweightedEntities);
                data.legacyUnweightedEntities--;
                int after = conservativeLegacyQuads(data.legacyUnweightedEntities);
                releasedQuads = before - after;
            }
            // Clamped at zero so that a weight larger than the remaining total cannot drive it
            // negative.
            data.retainedSurfaceQuads = Math.max(0, data.retainedSurfaceQuads - releasedQuads);
            data.setDirty();
        }
    }

    /**
     * A null level reports the full cap, so callers treat the quota as exhausted.
     */
    static int count(ServerLevel level) {
        if (level == null) {
            return MAX_PERSISTENT_ENTITIES;
        }
        SculptDetachedQuotaData data = level.getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
        synchronized (data) {
            return data.persistentEntities;
        }
    }

    static int retainedSurfaceQuads(ServerLevel level) {
        if (level == null) {
            return MAX_RETAINED_SURFACE_QUADS;
        }
        SculptDetachedQuotaData data = level.getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
        synchronized (data) {
            return data.retainedSurfaceQuads;
        }
    }

    /**
     * The bounds on the arguments are checked first, and the sums use long arithmetic so the
     * three-way addition cannot overflow before the comparison.
     */
    static boolean validateReceiptUnion(ServerLevel level, int receiptEntities,
                                        int receiptQuads) {
        if (level == null || receiptEntities < 0 || receiptQuads < 0
                || receiptEntities > MAX_PERSISTENT_ENTITIES
                || receiptQuads > MAX_RETAINED_SURFACE_QUADS) {
            return false;
        }
        SculptDetachedQuotaData data = level.getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
        synchronized (data) {
            return (long) data.persistentEntities + receiptEntities
                    + data.transientReservedEntities <= MAX_PERSISTENT_ENTITIES
                    && (long) data.retainedSurfaceQuads + receiptQuads
                    + data.transientReservedSurfaceQuads <= MAX_RETAINED_SURFACE_QUADS;
        }
    }

    /**
     * Uses the form MAX - add so that the comparison itself cannot overflow. For example, 254
     * existing carriers plus 2 is allowed, but 255 plus 2 is rejected.
     */
    static boolean canReserve(int entities, int retainedQuads, int addEntities, int addQuads) {
        return entities >= 0
                && retainedQuads >= 0
                && addEntities > 0
                && addQuads > 0
                && entities <= MAX_PERSISTENT_ENTITIES - addEntities
                && retainedQuads <= MAX_RETAINED_SURFACE_QUADS - addQuads;
    }

    /**
     * Returns -1 as a rejection sentinel, which tryReserve's check that the sum is positive then
     * refuses. Only one or two weights are accepted, each from 1 to 16384.
     */
    static int sumWeights(int[] weights) {
        if (weights == null || weights.length == 0 || weights.length > 2) {
            return -1;
        }
        int sum = 0;
        for (int weight : weights) {
            if (!validWeight(weight)) {
                return -1;
            }
            try {
                sum = Math.addExact(sum, weight);
            } catch (ArithmeticException overflow) {
                return -1;
            }
        }
        return sum;
    }

    /**
     * Also decides in release whether a caller-supplied weight is trusted or the legacy path is
     * used.
     */
    private static boolean validWeight(int weight) {
        return weight > 0 && weight <= 16384;
    }

    /**
     * Charges the per-carrier maximum of 16384 quads for each unweighted carrier, capped at the
     * global limit. The multiplication is done in long arithmetic: 3 gives 49152, and 17 would
     * give 278528, which is capped to 262144.
     */
    private static int conservativeLegacyQuads(int count) {
        if (count <= 0) {
            return 0;
        }
        return (int) Math.min((long) MAX_RETAINED_SURFACE_QUADS, count * 16384L);
    }

    /**
     * A null tag yields an empty quota with all counters at zero.
     */
    static SculptDetachedQuotaData load(CompoundTag tag) {
        SculptDetachedQuotaData data = new SculptDetachedQuotaData();
        if (tag == null) {
            return data;
        }
        // A missing count reads as 0. A count of the wrong type, or one outside 0..256, is
        // malformed and pins the entity count at the cap.
        int rawCount = tag.contains(NBT_COUNT, Tag.TAG_INT)
                ? tag.getInt(NBT_COUNT)
                : 0;
        boolean malformedCount = tag.contains(NBT_COUNT) && !tag.contains(NBT_COUNT, Tag.TAG_INT)
                || rawCount < 0 || rawCount > MAX_PERSISTENT_ENTITIES;
        // A malformed count fails closed at the full entity quota.
        data.persistentEntities = malformedCount ? MAX_PERSISTENT_ENTITIES : rawCount;
        // Without an int quad total, every persisted carrier is treated as unweighted and charged
        // the conservative maximum.
        if (malformedCount
                || !tag.contains(NBT_SURFACE_QUADS, Tag.TAG_INT)) {
            data.legacyUnweightedEntities = data.persistentEntities;
            data.retainedSurfaceQuads = conservativeLegacyQuads(data.persistentEntities);
            return data;
        }
        int rawQuads = tag.getInt(NBT_SURFACE_QUADS);
        // A quad total below one quad per carrier cannot come from valid weights, so the quad
        // total is pinned at the cap.
        boolean malformedQuads = rawQuads < 0 || rawQuads > MAX_RETAINED_SURFACE_QUADS
                || data.persistentEntities > 0 && rawQuads < data.persistentEntities;
        if (malformedQuads) {
            data.legacyUnweightedEntities = data.persistentEntities;
            data.retainedSurfaceQuads = MAX_RETAINED_SURFACE_QUADS;
            return data;
        }
        data.retainedSurfaceQuads = rawQuads;
        // An absent legacy key is not malformed. getInt then reads it as 0, which means no legacy
        // carriers.
        boolean malformedLegacy = tag.contains(NBT_LEGACY_UNWEIGHTED)
                && (!tag.contains(NBT_LEGACY_UNWEIGHTED, Tag.TAG_INT)
                || tag.getInt(NBT_LEGACY_UNWEIGHTED) < 0
                || tag.getInt(NBT_LEGACY_UNWEIGHTED) > data.persistentEntities);
        if (malformedLegacy) {
            data.legacyUnweightedEntities = data.persistentEntities;
            data.retainedSurfaceQuads = Math.max(
                    data.retainedSurfaceQuads,
                    conservativeLegacyQuads(data.persistentEntities));
        } else {
            data.legacyUnweightedEntities = Math.max(0, Math.min(
                    data.persistentEntities, tag.getInt(NBT_LEGACY_UNWEIGHTED)));
            // The stored total must cover every carrier's minimum weight; otherwise fail closed.
            long minimumProvenWeight = data.legacyUnweightedEntities * 16384L
                    + (data.persistentEntities - data.legacyUnweightedEntities);
            if (data.retainedSurfaceQuads < minimumProvenWeight) {
                data.retainedSurfaceQuads = MAX_RETAINED_SURFACE_QUADS;
            }
        }
        return data;
    }

    int storedEntityCount() {
        return persistentEntities;
    }

    int storedSurfaceQuadCount() {
        return retainedSurfaceQuads;
    }

    int storedLegacyUnweightedCount() {
        return legacyUnweightedEntities;
    }

    /**
     * Synchronized on the same monitor that the static methods lock, so a snapshot never sees a
     * half-applied update. The legacy key is omitted when it is zero, and load reads that absence
     * as 0.
     */
    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(NBT_COUNT, persistentEntities);
        tag.putInt(NBT_SURFACE_QUADS, retainedSurfaceQuads);
        if (legacyUnweightedEntities > 0) {
            tag.putInt(NBT_LEGACY_UNWEIGHTED, legacyUnweightedEntities);
        }
        return tag;
    }

    /**
     * Holds one tryReserve share. Commit it once, then call transferToReceipt to hand the share to
     * the journal's receipts, or cancel before committing. Afterwards data is cleared so the share
     * is settled only once.
     */
    static final class Reservation {
        private SculptDetachedQuotaData data;
        private final int count;
        private final int retainedQuads;
        private boolean committed;
        private boolean transferred;

        private Reservation(SculptDetachedQuotaData data, int count, int retainedQuads) {
            this.data = data;
            this.count = count;
            this.retainedQuads = retainedQuads;
        }

        /**
         * Throws once the reservation has been transferred or cancelled, because data is null by
         * then, and also on a second commit.
         */
        void commit() {
            if (data == null || committed) {
                throw new IllegalStateException("Detached quota already settled");
            }
            committed = true;
        }

        /**
         * A repeated call after a successful transfer returns at once. If underflow is detected,
         * it throws before anything is subtracted, leaving the reservation untransferred.
         */
        void transferToReceipt() {
            SculptDetachedQuotaData current = data;
            if (transferred) {
                return;
            }
            if (current == null || !committed) {
                throw new IllegalStateException("Detached quota is not committed");
            }
            synchronized (current) {
                if (current.transientReservedEntities < count
                        || current.transientReservedSurfaceQuads < retainedQuads) {
                    throw new IllegalStateException("Detached transient quota underflow");
                }
                current.transientReservedEntities -= count;
                current.transientReservedSurfaceQuads -= retainedQuads;
            }
            transferred = true;
            data = null;
        }

        /**
         * Does nothing after commit or after an earlier cancel, so a committed share can only
         * leave through transferToReceipt. The subtraction is clamped at zero.
         */
        void cancel() {
            SculptDetachedQuotaData current = data;
            if (current == null || committed) {
                return;
            }
            synchronized (current) {
                current.transientReservedEntities = Math.max(
                        0, current.transientReservedEntities - count);
                current.transientReservedSurfaceQuads = Math.max(
                        0, current.transientReservedSurfaceQuads - retainedQuads);
            }
            data = null;
        }
    }
}
