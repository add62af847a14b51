/*
 * Tracks per-material mass waiting for delivery, alongside mass held back by reservations, and
 * persists only the pending amounts as NBT. credit adds to and debit subtracts from the pending
 * map. reserve earmarks an upper bound per material and returns a Reservation, which later either
 * commits actual amounts into pending or cancels, and can then be rolled back once. At most one
 * DeliveryPermit exists at a time. deserializeNBT invalidates every outstanding handle by clearing
 * state and bumping an epoch. All state is guarded by the ledger's own monitor, which the nested
 * handle classes also lock.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class PendingFragmentDeliveryLedger implements INBTSerializable<CompoundTag> {
    /**
     * Serialized under "Version"; a stored tag with any other value is ignored on load.
     */
    static final int FORMAT_VERSION = 1;
    /**
     * Caps the number of distinct materials held across pending and reserved together, and the
     * number of list entries read on load.
     */
    static final int MAX_MATERIALS = 4096;
    static final int MAX_RESOURCE_ID_CHARS = 256;

    private static final String NBT_VERSION = "Version";
    private static final String NBT_MATERIALS = "Materials";
    private static final String NBT_MATERIAL = "Material";
    private static final String NBT_MASS_UNITS = "MassUnits";

    /**
     * Materials appear here only with a positive amount; debit and rollback remove a key instead
     * of storing zero.
     */
    private final Map<ResourceLocation, Long> pendingMass = new LinkedHashMap<>();
    /**
     * Running sum of the maximums of every active reservation per material, kept apart from
     * pending mass until a reservation commits.
     */
    private final Map<ResourceLocation, Long> reservedMass = new LinkedHashMap<>();
    /**
     * Identity-based so that two reservations with equal contents still count as distinct handles.
     */
    private final Set<Reservation> activeReservations = Collections.newSetFromMap(new IdentityHashMap<>());
    private DeliveryPermit activeDeliveryPermit;
    /**
     * Incremented on each load; a reservation created before a load can no longer roll back.
     */
    private long ownershipEpoch;

    public synchronized boolean credit(ResourceLocation materialId, long massUnits) {
        if (!validId(materialId) || massUnits <= 0L) {
            return false;
        }

        long currentPending = pendingMass.getOrDefault(materialId, 0L);
        long currentReserved = reservedMass.getOrDefault(materialId, 0L);
        // A material with neither pending nor reserved mass would add a new key, so the cap
        // applies only in that case.
        if (currentPending == 0L && currentReserved == 0L && ownedMaterialCount() >= MAX_MATERIALS) {
            return false;
        }

        long safeTotal;
        try {
            // Result discarded: this only proves that pending plus reserved plus the new amount
            // fits in a long, so a later commit of reserved mass cannot overflow pending.
            Math.addExact(Math.addExact(currentPending, currentReserved), massUnits);
            safeTotal = Math.addExact(currentPending, massUnits);
        } catch (ArithmeticException overflow) {
            return false;
        }

        pendingMass.put(materialId, safeTotal);
        return true;
    }

    /**
     * All-or-nothing: any invalid entry, overflow or cap breach returns empty before reservedMass
     * is touched.
     */
    public synchronized Optional<Reservation> reserve(Map<ResourceLocation, Long> maximumMass) {
        if (maximumMass == null || maximumMass.isEmpty()) {
            return Optional.empty();
        }

        Map<ResourceLocation, Long> canonical = new LinkedHashMap<>();
        int newReservedMaterials = 0;

        try {
            for (Map.Entry<ResourceLocation, Long> entry : maximumMass.entrySet()) {
                ResourceLocation materialId = entry.getKey();
                Long boxedMass = entry.getValue();
                if (!validId(materialId) || boxedMass == null || boxedMass <= 0L) {
                    return Optional.empty();
                }

                long requested = boxedMass;
                long buffered = pendingMass.getOrDefault(materialId, 0L);
                long existingReservation = reservedMass.getOrDefault(materialId, 0L);
                // Same headroom rule as credit, evaluated against current totals before anything
                // is merged.
                Math.addExact(Math.addExact(buffered, existingReservation), requested);

                if (buffered == 0L && existingReservation == 0L) {
                    newReservedMaterials++;
                }
                canonical.put(materialId, requested);
            }
        } catch (ArithmeticException overflow) {
            return Optional.empty();
        }

        // Example: with 4095 owned materials and a request naming two unseen ones, 4095 + 2 > 4096
        // fails the whole request.
        if (ownedMaterialCount() + newReservedMaterials > MAX_MATERIALS) {
            return Optional.empty();
        }

        for (Map.Entry<ResourceLocation, Long> entry : canonical.entrySet()) {
            reservedMass.merge(entry.getKey(), entry.getValue(), Math::addExact);
        }
        // The reservation keeps an immutable copy of the requested maximums and the current epoch
        // for later rollback checks.
        Reservation reservation = new Reservation(this, Map.copyOf(canonical), ownershipEpoch);
        activeReservations.add(reservation);
        return Optional.of(reservation);
    }

    /**
     * Draws only on pending mass; reserved mass cannot be debited until its reservation commits.
     */
    public synchronized boolean debit(ResourceLocation materialId, long deliveredMassUnits) {
        if (!validId(materialId) || deliveredMassUnits <= 0L) {
            return false;
        }

        Long currentMass = pendingMass.get(materialId);
        if (currentMass == null || deliveredMassUnits > currentMass) {
            return false;
        }

        long remainder = currentMass - deliveredMassUnits;
        if (remainder == 0L) {
            pendingMass.remove(materialId);
        } else {
            pendingMass.put(materialId, remainder);
        }
        return true;
    }

    public synchronized long pendingMass(ResourceLocation materialId) {
        return materialId == null ? 0L : pendingMass.getOrDefault(materialId, 0L);
    }

    /**
     * Outstanding reservations keep the ledger non-empty even when nothing is pending.
     */
    public synchronized boolean isEmpty() {
        return pendingMass.isEmpty() && reservedMass.isEmpty();
    }

    /**
     * Sorted by id string so output order is stable regardless of insertion order; reserved mass
     * is not included.
     */
    public synchronized List<Entry> snapshot() {
        List<Entry> entries = new ArrayList<>(pendingMass.size());
        pendingMass.forEach((id, mass) -> entries.add(new Entry(id, mass)));
        entries.sort(Comparator.comparing(entry -> entry.materialId().toString()));
        return List.copyOf(entries);
    }

    /**
     * Returns null while another permit is still held; the slot is freed by closing that permit or
     * by a load.
     */
    synchronized DeliveryPermit tryBeginDelivery() {
        if (activeDeliveryPermit != null) {
            return null;
        }
        DeliveryPermit permit = new DeliveryPermit(this);
        activeDeliveryPermit = permit;
        return permit;
    }

    @Override
    public synchronized CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag root = new CompoundTag();
        root.putInt(NBT_VERSION, FORMAT_VERSION);

        ListTag entries = new ListTag();
        // Reservations are not written, so any reserved mass is lost across a save and load.
        for (Entry entry : snapshot()) {
            CompoundTag encoded = new CompoundTag();
            encoded.putString(NBT_MATERIAL, entry.materialId().toString());
            encoded.putLong(NBT_MASS_UNITS, entry.massUnits());
            entries.add(encoded);
        }
        root.put(NBT_MATERIALS, entries);
        return root;
    }

    @Override
    public synchronized void deserializeNBT(HolderLookup.Provider provider, CompoundTag root) {
        // Invalidation happens before the root is checked, so a null or unreadable tag still
        // leaves an empty ledger and dead handles.
        for (Reservation reservation : activeReservations) {
            reservation.active = false;
        }
        activeReservations.clear();
        if (activeDeliveryPermit != null) {
            activeDeliveryPermit.active = false;
        }
        activeDeliveryPermit = null;
        reservedMass.clear();
        pendingMass.clear();
        ownershipEpoch++;
        // A missing version reads as 0 and fails the check, discarding the data.
        if (root == null || root.getInt(NBT_VERSION) != FORMAT_VERSION || !root.contains(NBT_MATERIALS, Tag.TAG_LIST)) {
            return;
        }

        ListTag entries = root.getList(NBT_MATERIALS, Tag.TAG_COMPOUND);
        // Entries beyond the cap are skipped rather than rejected as a whole.
        int count = Math.min(entries.size(), MAX_MATERIALS);
        for (int index = 0; index < count; index++) {
            CompoundTag encoded = entries.getCompound(index);
            if (!encoded.contains(NBT_MATERIAL, Tag.TAG_STRING) || !encoded.contains(NBT_MASS_UNITS, Tag.TAG_LONG)) {
                continue;
            }
            String rawId = encoded.getString(NBT_MATERIAL);
            if (rawId.isEmpty() || rawId.length() > MAX_RESOURCE_ID_CHARS) {
                continue;
            }
            ResourceLocation materialId = ResourceLocation.tryParse(rawId);
            long massUnits = encoded.getLong(NBT_MASS_UNITS);
            // For a duplicate id the first valid entry wins; later ones are dropped.
            if (validId(materialId) && massUnits > 0L && !pendingMass.containsKey(materialId)) {
                pendingMass.put(materialId, massUnits);
            }
        }
    }

    private static boolean validId(ResourceLocation materialId) {
        // Rejects ids whose string form exceeds the character limit, matching the limit applied to
        // raw strings on load.
        return materialId != null && materialId.toString().length() <= MAX_RESOURCE_ID_CHARS;
    }

    /**
     * Counts the union of keys in both maps, so a material both pending and reserved counts once.
     */
    private int ownedMaterialCount() {
        int count = pendingMass.size();
        for (ResourceLocation materialId : reservedMass.keySet()) {
            if (!pendingMass.containsKey(materialId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Commits actual amounts no larger than the reserved maximums, then releases the full maximum
     * regardless of how much was used.
     */
    private synchronized boolean finishReservation(Reservation reservation, Map<ResourceLocation, Long> actualMass) {
        if (reservation == null
                || reservation.owner != this
                || !reservation.active
                || !activeReservations.contains(reservation)
                || actualMass == null) {
            return false;
        }

        Map<ResourceLocation, Long> canonicalActual = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Long> entry : actualMass.entrySet()) {
            ResourceLocation materialId = entry.getKey();
            Long boxedMass = entry.getValue();
            // Any negative or null amount rejects the whole commit with no changes.
            if (!validId(materialId) || boxedMass == null || boxedMass < 0L) {
                return false;
            }
            long actual = boxedMass;
            // Zero entries are skipped, so a material outside the reservation may appear with
            // zero.
            if (actual == 0L) {
                continue;
            }

            long maximum = reservation.maximumMass.getOrDefault(materialId, 0L);
            // A material missing from the reservation has a maximum of 0, so any positive amount
            // for it fails.
            if (actual > maximum) {
                return false;
            }
            canonicalActual.put(materialId, actual);
        }

        Map<ResourceLocation, Long> committedTotals = new LinkedHashMap<>();
        try {
            for (Map.Entry<ResourceLocation, Long> entry : canonicalActual.entrySet()) {
                committedTotals.put(entry.getKey(), Math.addExact(
                        pendingMass.getOrDefault(entry.getKey(), 0L),
                        entry.getValue()));
            }
        } catch (ArithmeticException impossibleOverflow) {
            // Reservations prevent this path; fail closed if the invariant is ever broken.
            return false;
        }

        // Example: reserve {a:10} with pending a=5, then commit {a:7}; previous a=5, committed
        // a=12, and reserved a drops by 10.
        Map<ResourceLocation, Long> previousTotals = new LinkedHashMap<>();
        for (ResourceLocation materialId : canonicalActual.keySet()) {
            previousTotals.put(materialId, pendingMass.getOrDefault(materialId, 0L));
        }

        releaseReservedMass(reservation.maximumMass);
        pendingMass.putAll(committedTotals);
        activeReservations.remove(reservation);
        reservation.active = false;
        // The before and after snapshots let rollbackFinishedReservation undo exactly this commit.
        reservation.rollbackBefore = Map.copyOf(previousTotals);
        reservation.rollbackAfter = Map.copyOf(committedTotals);
        reservation.rollbackAvailable = true;
        return true;
    }

    /**
     * Usable once, only after a successful commit and only within the same epoch, so a load in
     * between blocks it.
     */
    private synchronized boolean rollbackFinishedReservation(Reservation reservation) {
        if (reservation == null
                || reservation.owner != this
                || reservation.active
                || !reservation.rollbackAvailable
                || reservation.ownershipEpoch != ownershipEpoch) {
            return false;
        }

        // Only roll back while the committed totals are still untouched.
        for (Map.Entry<ResourceLocation, Long> entry : reservation.rollbackAfter.entrySet()) {
            if (pendingMass.getOrDefault(entry.getKey(), 0L).longValue() != entry.getValue().longValue()) {
                return false;
            }
        }

        for (Map.Entry<ResourceLocation, Long> entry : reservation.rollbackBefore.entrySet()) {
            // A prior total of zero means the material had no pending key, so rollback removes it
            // rather than storing zero.
            if (entry.getValue() == 0L) {
                pendingMass.remove(entry.getKey());
            } else {
                pendingMass.put(entry.getKey(), entry.getValue());
            }
        }
        // Clearing the flag and snapshots makes a second rollback return false.
        reservation.rollbackAvailable = false;
        reservation.rollbackBefore = Map.of();
        reservation.rollbackAfter = Map.of();
        return true;
    }

    /**
     * Returns mass to availability only; pending is unchanged because nothing was committed.
     */
    private synchronized boolean cancelReservation(Reservation reservation) {
        if (reservation == null
                || reservation.owner != this
                || !reservation.active
                || !activeReservations.remove(reservation)) {
            return false;
        }
        releaseReservedMass(reservation.maximumMass);
        reservation.active = false;
        return true;
    }

    private void releaseReservedMass(Map<ResourceLocation, Long> released) {
        for (Map.Entry<ResourceLocation, Long> entry : released.entrySet()) {
            ResourceLocation materialId = entry.getKey();
            // Reserved totals are the sum of active maximums, so a negative remainder means the
            // books no longer agree.
            long remaining = reservedMass.getOrDefault(materialId, 0L) - entry.getValue();
            if (remaining < 0L) {
                throw new IllegalStateException("Pending fragment reservation underflow");
            }
            if (remaining == 0L) {
                reservedMass.remove(materialId);
            } else {
                reservedMass.put(materialId, remaining);
            }
        }
    }

    /**
     * Idempotent: a second close, or a permit made stale by a load, returns without touching the
     * current slot.
     */
    private synchronized void finishDelivery(DeliveryPermit permit) {
        if (permit == null || permit.owner != this || !permit.active) {
            return;
        }
        permit.active = false;
        // After a load, the slot may already hold a newer permit, which must not be cleared here.
        if (activeDeliveryPermit == permit) {
            activeDeliveryPermit = null;
        }
    }

    /**
     * Handle returned by reserve; every state change goes through the owning ledger's synchronized
     * methods, so its mutable fields are only touched under that lock.
     */
    public static final class Reservation {
        private final PendingFragmentDeliveryLedger owner;
        private final Map<ResourceLocation, Long> maximumMass;
        private final long ownershipEpoch;
        private boolean active = true;
        private boolean rollbackAvailable;
        private Map<ResourceLocation, Long> rollbackBefore = Map.of();
        private Map<ResourceLocation, Long> rollbackAfter = Map.of();

        private Reservation(
                PendingFragmentDeliveryLedger owner,
                Map<ResourceLocation, Long> maximumMass,
                long ownershipEpoch
        ) {
            this.owner = owner;
            this.maximumMass = maximumMass;
            this.ownershipEpoch = ownershipEpoch;
        }

        public boolean commit(Map<ResourceLocation, Long> actualMass) {
            return owner.finishReservation(this, actualMass);
        }

        public boolean covers(Map<ResourceLocation, Long> actualMass) {
            return owner.reservationCovers(this, actualMass);
        }

        public boolean cancel() {
            return owner.cancelReservation(this);
        }

        /**
         * Package-private, unlike commit and cancel.
         */
        boolean rollbackCommitted() {
            return owner.rollbackFinishedReservation(this);
        }

        public boolean isActive() {
            // Locks the owner because the flag is written inside the owner's synchronized methods.
            synchronized (owner) {
                return active;
            }
        }
    }

    /**
     * Meant for try-with-resources, so closing releases the single delivery slot.
     */
    static final class DeliveryPermit implements AutoCloseable {
        private final PendingFragmentDeliveryLedger owner;
        private boolean active = true;

        private DeliveryPermit(PendingFragmentDeliveryLedger owner) {
            this.owner = owner;
        }

        @Override
        public void close() {
            owner.finishDelivery(this);
        }

        boolean isActive() {
            synchronized (owner) {
                // Also checks identity with the current slot, so a permit voided by a load reports
                // inactive.
                return active && owner.activeDeliveryPermit == this;
            }
        }
    }

    /**
     * Dry-run of the bounds checks that commit applies, without mutating anything or checking
     * pending totals for overflow.
     */
    private synchronized boolean reservationCovers(Reservation reservation, Map<ResourceLocation, Long> actualMass) {
        if (reservation == null
                || reservation.owner != this
                || !reservation.active
                || !activeReservations.contains(reservation)
                || actualMass == null) {
            return false;
        }
        for (Map.Entry<ResourceLocation, Long> entry : actualMass.entrySet()) {
            ResourceLocation materialId = entry.getKey();
            Long actual = entry.getValue();
            if (!validId(materialId)
                    || actual == null
                    || actual < 0L
                    || actual > reservation.maximumMass.getOrDefault(materialId, 0L)) {
                return false;
            }
        }
        return true;
    }

    public record Entry(ResourceLocation materialId, long massUnits) {
        /**
         * Compact constructor enforces the same id and positive-mass rules as the ledger, so
         * snapshot entries and hand-built entries share one validation.
         */
        public Entry {
            if (!validId(materialId) || massUnits <= 0L) {
                throw new IllegalArgumentException("Invalid pending fragment delivery entry");
            }
        }
    }
}
