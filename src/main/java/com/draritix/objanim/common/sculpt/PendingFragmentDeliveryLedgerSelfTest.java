/*
 * Runs a standalone self-test, started from main, of the pending fragment delivery ledger and of
 * the delivery, container-close and durability policy helpers. It stops at the first failed check
 * by throwing IllegalStateException. Each scenario builds its own ledgers, so no ledger state
 * passes from one scenario to the next. The checks cover crediting and debiting, NBT round trips,
 * reservations and their commit, cancel and rollback, the delivery permit, and the pure decision
 * helpers. It traces each case with exact fixed-point mass values.
 */
package com.draritix.objanim.common.sculpt;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Has no state and no instances; main is its only entry point.
 */
public final class PendingFragmentDeliveryLedgerSelfTest {

    private PendingFragmentDeliveryLedgerSelfTest() {
    }

    /**
     * Runs the scenarios in this order, and an unmet check throws out of main, so later scenarios
     * do not run. The success line prints only when every check has passed.
     */
    public static void main(String[] args) {
        exactRoundTripAndDebit();
        overflowAndEntryBounds();
        reservationCommitCancelAndIsolation();
        committedReservationRollbackIsExactAndFenced();
        reservationProtectsBoundsAndOverflow();
        malformedNbtIsNotAmplified();
        rejectedSpawnPolicy();
        inventoryOnlyPendingAndReentrancyPolicy();
        directBlockDeliveryPlanning();
        containerCloseSchedulingPolicy();
        toolHarvestAndDurabilityPolicy();
        System.out.println("Pending fragment delivery ledger self-test passed");
    }

    /**
     * Credits to the same material add up: stone reaches 64265 + 247 = 64512. The totals must
     * survive serialization into a fresh ledger. A debit of 2048 leaves 62464, and a debit one
     * unit larger than the current mass must fail without changing anything.
     */
    private static void exactRoundTripAndDebit() {
        ResourceLocation stone = ResourceLocation.parse("minecraft:stone");
        ResourceLocation dirt = ResourceLocation.parse("minecraft:dirt");
        long stoneMass = 64265L;
        long dirtMass = 131072L;
        PendingFragmentDeliveryLedger source = new PendingFragmentDeliveryLedger();
        require(source.credit(stone, stoneMass), "stone credit failed");
        require(source.credit(dirt, dirtMass), "dirt credit failed");
        require(source.credit(stone, 247L), "second partial credit failed");

        PendingFragmentDeliveryLedger restored = new PendingFragmentDeliveryLedger();
        // Both calls get null as their first argument, so the round trip has to work without it.
        restored.deserializeNBT(null, source.serializeNBT(null));
        require(restored.pendingMass(stone) == stoneMass + 247L,
                "stone partials changed across NBT");
        require(restored.pendingMass(dirt) == dirtMass,
                "full-block mass changed across NBT");
        // List.equals compares order, so this fixes the snapshot order by material id: dirt comes
        // before stone even though stone was credited first.
        require(restored.snapshot().equals(List.of(
                        new PendingFragmentDeliveryLedger.Entry(dirt, dirtMass),
                        new PendingFragmentDeliveryLedger.Entry(stone, stoneMass + 247L))),
                "snapshot is not deterministic by material id");

        require(restored.debit(stone, 2048L),
                "exact delivered fragment debit failed");
        require(restored.pendingMass(stone) == stoneMass + 247L - 2048L,
                "debit changed more than delivered mass");
        // The value is captured first so the next check can prove the rejected debit left the mass
        // exactly as it was.
        long beforeRejectedDebit = restored.pendingMass(stone);
        require(!restored.debit(stone, beforeRejectedDebit + 1L),
                "over-large debit was accepted");
        require(restored.pendingMass(stone) == beforeRejectedDebit,
                "rejected debit mutated the ledger");
    }

    /**
     * Covers arithmetic and size limits. A credit that would push a material past Long.MAX_VALUE
     * is refused and leaves the mass unchanged, and zero or negative credits are refused. Once the
     * ledger holds 4096 distinct materials, a new material is refused, but an existing one can
     * still grow.
     */
    private static void overflowAndEntryBounds() {
        ResourceLocation stone = ResourceLocation.parse("minecraft:stone");
        PendingFragmentDeliveryLedger overflow = new PendingFragmentDeliveryLedger();
        require(overflow.credit(stone, Long.MAX_VALUE), "maximum long credit failed");
        require(!overflow.credit(stone, 1L), "long overflow credit was accepted");
        require(overflow.pendingMass(stone) == Long.MAX_VALUE,
                "overflow attempt changed existing mass");
        require(!overflow.credit(stone, 0L) && !overflow.credit(stone, -1L),
                "non-positive credit was accepted");

        PendingFragmentDeliveryLedger bounded = new PendingFragmentDeliveryLedger();
        // Exactly 4096 distinct ids must be accepted; the 4097th new id below must be refused.
        for (int index = 0; index < 4096; index++) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "objanim", "pending_test_" + index);
            require(bounded.credit(id, 1L), "entry bound rejected a valid slot " + index);
        }
        require(!bounded.credit(ResourceLocation.parse("objanim:one_too_many"), 1L),
                "entry count exceeded the persisted bound");
        ResourceLocation existing = ResourceLocation.parse("objanim:pending_test_0");
        // Crediting pending_test_0 again takes no new slot, so its mass goes from 1 to 2 even at
        // the bound.
        require(bounded.credit(existing, 1L) && bounded.pendingMass(existing) == 2L,
                "entry bound incorrectly blocked an existing material remainder");
    }

    /**
     * Hand-builds version 1 NBT with bad entries. The only entry that may survive is the first
     * stone entry with 123. Other entries are dropped: the duplicate stone entry, an id that does
     * not parse, zero and negative masses, and a mass stored as a string. A version the ledger
     * does not recognize must then leave it empty.
     */
    private static void malformedNbtIsNotAmplified() {
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 1);
        ListTag entries = new ListTag();
        entries.add(entry("minecraft:stone", 123L));
        // If duplicates were summed, stone would hold 1000122; the check requires the later
        // duplicate to add nothing.
        entries.add(entry("minecraft:stone", 999999L));
        entries.add(entry("not a resource id", 500L));
        entries.add(entry("minecraft:dirt", 0L));
        entries.add(entry("minecraft:gravel", -5L));
        CompoundTag missingLong = new CompoundTag();
        missingLong.putString("Material", "minecraft:sand");
        // MassUnits is written as a string tag here, so this entry has no long mass and must be
        // dropped.
        missingLong.putString("MassUnits", "64");
        entries.add(missingLong);
        root.put("Materials", entries);

        PendingFragmentDeliveryLedger restored = new PendingFragmentDeliveryLedger();
        restored.deserializeNBT(null, root);
        require(restored.snapshot().equals(List.of(
                        new PendingFragmentDeliveryLedger.Entry(
                                ResourceLocation.parse("minecraft:stone"), 123L))),
                "malformed or duplicate NBT created pending material mass");
        // The copy keeps the same entries and changes only the version. The ledger already holds
        // stone 123, so isEmpty afterwards shows that loading discards earlier contents.
        CompoundTag wrongVersion = root.copy();
        wrongVersion.putInt("Version", 2);
        restored.deserializeNBT(null, wrongVersion);
        require(restored.isEmpty(), "unknown ledger version was interpreted as current data");
    }

    /**
     * A reservation holds mass outside the ledger. The reserved amounts stay out of the snapshot,
     * yet the ledger no longer counts as empty. Committing 6163 stone publishes exactly that
     * amount, giving 77 + 6163 = 6240, and the unused dirt share is not published. Cancelling a
     * second reservation publishes nothing.
     */
    private static void reservationCommitCancelAndIsolation() {
        ResourceLocation stone = ResourceLocation.parse("minecraft:stone");
        ResourceLocation dirt = ResourceLocation.parse("minecraft:dirt");
        PendingFragmentDeliveryLedger ledger = new PendingFragmentDeliveryLedger();
        require(ledger.credit(stone, 77L), "reservation setup credit failed");

        PendingFragmentDeliveryLedger.Reservation reservation = ledger.reserve(Map.of(
                        stone, 65536L,
                        dirt, 65536L))
                .orElseThrow(() -> new IllegalStateException("reservation was rejected"));
        require(ledger.snapshot().equals(List.of(
                        new PendingFragmentDeliveryLedger.Entry(stone, 77L))),
                "uncommitted reservation leaked into delivery snapshot");
        // isEmpty has to count active reservations, while the snapshot above leaves them out.
        require(!ledger.isEmpty(), "active reservation was treated as removable attachment data");

        long exactStone = 6163L;
        // covers accepts amounts up to the reserved 65536 and refuses 65537, one unit over.
        require(reservation.covers(Map.of(stone, exactStone))
                        && !reservation.covers(Map.of(stone, 65537L)),
                "reservation ownership preflight accepted an over-transfer");
        require(reservation.commit(Map.of(stone, exactStone)),
                "exact reserved mass commit failed");
        // Once committed, a reservation is inactive, and cancel returns false instead of acting
        // again.
        require(!reservation.isActive() && !reservation.cancel(),
                "completed reservation could be reused");
        require(ledger.pendingMass(stone) == 77L + exactStone,
                "commit did not publish exact stone mass");
        require(ledger.pendingMass(dirt) == 0L,
                "unused dirt reservation became pending mass");

        PendingFragmentDeliveryLedger.Reservation canceled = ledger.reserve(Map.of(
                        dirt, 65536L))
                .orElseThrow(() -> new IllegalStateException("cancel reservation was rejected"));
        require(canceled.cancel() && !canceled.isActive(), "reservation cancel failed");
        require(ledger.pendingMass(dirt) == 0L, "cancel published reserved mass instead of releasing it");
    }

    /**
     * Tests rollback of a committed reservation. On an otherwise untouched ledger: 41 plus a
     * commit of 57 gives 98, and rollback restores 41 exactly. A second rollback must be refused.
     */
    private static void committedReservationRollbackIsExactAndFenced() {
        ResourceLocation stone = ResourceLocation.parse("minecraft:stone");
        PendingFragmentDeliveryLedger clean = new PendingFragmentDeliveryLedger();
        require(clean.credit(stone, 41L), "rollback setup credit failed");
        PendingFragmentDeliveryLedger.Reservation reversible = clean.reserve(Map.of(stone, 99L))
                .orElseThrow(() -> new IllegalStateException("rollback reservation rejected"));
        require(reversible.commit(Map.of(stone, 57L)) && clean.pendingMass(stone) == 98L,
                "rollback setup commit changed exact mass");
        require(reversible.rollbackCommitted() && clean.pendingMass(stone) == 41L,
                "fresh committed reservation did not restore its exact pre-image");
        require(!reversible.rollbackCommitted(), "committed reservation rolled back twice");

        // In this case the ledger changes after the commit. A credit of 1 lifts stone from 57 to
        // 58, after which rollback must fail and leave 58.
        PendingFragmentDeliveryLedger fenced = new PendingFragmentDeliveryLedger();
        PendingFragmentDeliveryLedger.Reservation stale = fenced.reserve(Map.of(stone, 99L))
                .orElseThrow(() -> new IllegalStateException("fenced reservation rejected"));
        require(stale.commit(Map.of(stone, 57L)), "fenced setup commit failed");
        // This later credit on the same ledger is what makes the reservation's rollback stale.
        require(fenced.credit(stone, 1L), "intervening owner credit failed");
        require(!stale.rollbackCommitted() && fenced.pendingMass(stone) == 58L,
                "stale rollback consumed an unrelated ledger credit");
    }

    /**
     * Reservations are checked against limits before anything is published. With Long.MAX_VALUE -
     * 10 pending, reserving 11 could overflow if fully committed, so it is refused. With 4095
     * materials credited, one reservation for a new material fills the 4096 bound. After that, a
     * new credit and a second reservation for another new material are both refused.
     */
    private static void reservationProtectsBoundsAndOverflow() {
        ResourceLocation stone = ResourceLocation.parse("minecraft:stone");
        PendingFragmentDeliveryLedger overflow = new PendingFragmentDeliveryLedger();
        require(overflow.credit(stone, Long.MAX_VALUE - 10L), "overflow reservation setup failed");
        require(overflow.reserve(Map.of(stone, 11L)).isEmpty(),
                "reservation ignored pending long overflow");

        PendingFragmentDeliveryLedger bounded = new PendingFragmentDeliveryLedger();
        for (int index = 0; index < 4095; index++) {
            require(bounded.credit(ResourceLocation.fromNamespaceAndPath(
                    "objanim", "reservation_bound_" + index), 1L),
                    "reservation bound setup failed at " + index);
        }
        ResourceLocation reservedLast = ResourceLocation.parse("objanim:reservation_last");
        PendingFragmentDeliveryLedger.Reservation reservation = bounded.reserve(
                        Map.of(reservedLast, 64L))
                .orElseThrow(() -> new IllegalStateException("last material reservation failed"));
        require(!bounded.credit(ResourceLocation.parse("objanim:reservation_overflow"), 1L),
                "normal credit consumed capacity held by reservation");
        require(bounded.reserve(Map.of(ResourceLocation.parse("objanim:second_overflow"), 1L)).isEmpty(),
                "second reservation exceeded material bound");
        // Only 23 of the 64 reserved units are committed, and exactly 23 must appear as pending.
        require(reservation.commit(Map.of(reservedLast, 23L)),
                "bounded reservation exact commit failed");
        require(bounded.pendingMass(reservedLast) == 23L,
                "bounded reservation committed wrong mass");
    }

    /**
     * acceptedSpawn must return true only for the argument pattern true, false, true. Each of the
     * other three patterns shown flips one argument and must be refused. A refused spawn's mass,
     * 14847, must then go back into the ledger unchanged.
     */
    private static void rejectedSpawnPolicy() {
        require(PendingFragmentDeliveryService.acceptedSpawn(true, false, true),
                "exact accepted entity was rejected");
        require(!PendingFragmentDeliveryService.acceptedSpawn(false, false, true),
                "addFreshEntity=false was treated as delivered");
        require(!PendingFragmentDeliveryService.acceptedSpawn(true, true, true),
                "removed entity was treated as delivered");
        require(!PendingFragmentDeliveryService.acceptedSpawn(true, false, false),
                "rewritten entity stack was treated as exact delivery");

        ResourceLocation material = ResourceLocation.parse("minecraft:stone");
        PendingFragmentDeliveryLedger ledger = new PendingFragmentDeliveryLedger();
        long rejectedMass = 14847L;
        // This condition is already known to be true from the check above. The branch traces the
        // retry path, in which mass from a refused spawn is credited back.
        if (!PendingFragmentDeliveryService.acceptedSpawn(false, false, true)) {
            require(ledger.credit(material, rejectedMass),
                    "rejected spawn mass could not enter retry ledger");
        }
        require(ledger.pendingMass(material) == rejectedMass,
                "failed spawn accounting changed exact mass");
    }

    /**
     * A ledger with no prior credits reserves 196608 dirt and commits 131805, which must then be
     * pending exactly. In inventoryOfferLeavesPending, the second argument is compared with the
     * first. A smaller value means some mass stays pending, an equal value means none does, and a
     * larger value must throw IllegalArgumentException.
     */
    private static void inventoryOnlyPendingAndReentrancyPolicy() {
        ResourceLocation dirt = ResourceLocation.parse("minecraft:dirt");
        long produced = 131805L;
        PendingFragmentDeliveryLedger ledger = new PendingFragmentDeliveryLedger();
        PendingFragmentDeliveryLedger.Reservation reservation = ledger.reserve(
                        Map.of(dirt, 196608L))
                .orElseThrow(() -> new IllegalStateException("inventory-only reservation was rejected"));
        require(reservation.commit(Map.of(dirt, produced)),
                "produced excavation mass was not published to durable pending storage");
        require(ledger.pendingMass(dirt) == produced,
                "publishing produced mass changed its fixed-point amount");

        require(PendingFragmentDeliveryService.inventoryOfferLeavesPending(64, 0),
                "full inventory was not classified as persistent pending delivery");
        require(PendingFragmentDeliveryService.inventoryOfferLeavesPending(64, 63),
                "partial insertion discarded its one-item ledger remainder");
        require(!PendingFragmentDeliveryService.inventoryOfferLeavesPending(64, 64),
                "complete insertion incorrectly retained delivered items");
        requireThrows(() -> PendingFragmentDeliveryService.inventoryOfferLeavesPending(1, 2),
                "impossible inventory insertion count was accepted");
        // The policy calls are pure decisions, so pending mass is unchanged after them.
        require(ledger.pendingMass(dirt) == produced,
                "full-inventory policy removed pending mass");

        // Only one delivery permit may be open at a time. A second tryBeginDelivery returns null
        // while the first is active.
        PendingFragmentDeliveryLedger.DeliveryPermit first = ledger.tryBeginDelivery();
        require(first != null && first.isActive(), "first delivery permit was rejected");
        require(ledger.tryBeginDelivery() == null,
                "re-entrant delivery acquired a second mass-transfer permit");
        first.close();
        // Closing twice must be harmless, and a new permit can be taken afterwards.
        first.close();
        PendingFragmentDeliveryLedger.DeliveryPermit afterClose = ledger.tryBeginDelivery();
        require(afterClose != null && afterClose.isActive(),
                "idempotent delivery close did not release the ledger");
        // Closed here so the test does not leave the ledger held.
        afterClose.close();
    }

    /**
     * Block mass 65536 equals 32 fragments of 2048. The expected counts plan whole blocks only,
     * never round up a partial block, and never exceed the capacity passed in. With auto-compact
     * off, zero is planned. Delivering 1 of 2 blocks leaves 131072 - 65536 = 65536 to stay
     * pending.
     */
    private static void directBlockDeliveryPlanning() {
        long fragmentMass = 2048L;
        long blockMass = 65536L;
        require(32L * fragmentMass == blockMass,
                "32 canonical fragments no longer equal one block");

        require(PendingFragmentDeliveryService.plannedDirectBlockItems(
                        true, 32L * fragmentMass, 1L) == 1L,
                "32 fragments were not planned as one direct block");
        require(PendingFragmentDeliveryService.plannedDirectBlockItems(
                        false, 32L * fragmentMass, 64L) == 0L,
                "auto-compact off planned a direct block instead of preserving fragments");
        require(PendingFragmentDeliveryService.plannedDirectBlockItems(
                        true, blockMass - 1L, 64L) == 0L,
                "partial block mass was rounded up");
        long fullInventoryMatchingStackCapacity = 1L;
        require(PendingFragmentDeliveryService.plannedDirectBlockItems(
                        true, 2L * blockMass, fullInventoryMatchingStackCapacity) == 1L,
                "matching block-stack capacity in a full inventory was ignored");
        require(PendingFragmentDeliveryService.plannedDirectBlockItems(
                        true, blockMass, 0L) == 0L,
                "zero compatible capacity planned an impossible insertion");
        long insertedBlocks = PendingFragmentDeliveryService.plannedDirectBlockItems(
                true, 2L * blockMass, fullInventoryMatchingStackCapacity);
        // Remaining mass is what stays in the ledger after the planned whole blocks are removed.
        long remainingMass = 2L * blockMass - insertedBlocks * blockMass;
        require(remainingMass == blockMass,
                "partial direct delivery did not preserve the exact ledger remainder");
    }

    /**
     * With no earlier close, the due tick is the next tick, 101. A close at 101 after one at 100
     * waits until 110. A close at 200, long after 100, needs only the one-tick delay, giving 201.
     */
    private static void containerCloseSchedulingPolicy() {
        require(FragmentAutoCompactEvents.nextContainerCloseDueTick(100, null) == 101,
                "first close was not deferred to the next tick");
        require(FragmentAutoCompactEvents.nextContainerCloseDueTick(101, 100) == 110,
                "close cooldown was bypassed");
        require(FragmentAutoCompactEvents.nextContainerCloseDueTick(200, 100) == 201,
                "expired cooldown added unnecessary latency");
        require(!FragmentAutoCompactEvents.tickReached(100, 101)
                        && FragmentAutoCompactEvents.tickReached(101, 101),
                "normal due-tick comparison is wrong");
        // Here Integer.MAX_VALUE is treated as coming just before Integer.MIN_VALUE. A plain
        // greater-or-equal check would call the due tick reached. The wrapped difference MIN_VALUE
        // - MAX_VALUE = 1 shows it is still one tick ahead, and the check requires that answer.
        int beforeWrap = Integer.MAX_VALUE;
        int afterWrap = Integer.MIN_VALUE;
        require(!FragmentAutoCompactEvents.tickReached(beforeWrap, afterWrap)
                        && FragmentAutoCompactEvents.tickReached(afterWrap, afterWrap),
                "due-tick comparison is not integer-wrap safe");
    }

    /**
     * shouldConsumeDurability must return true only for the pair true, false. Both other pairs
     * shown must return false.
     */
    private static void toolHarvestAndDurabilityPolicy() {
        require(!SculptToolStats.shouldConsumeDurability(false, false),
                "no-op bite consumed durability");
        require(!SculptToolStats.shouldConsumeDurability(true, true),
                "creative bite consumed durability");
        require(SculptToolStats.shouldConsumeDurability(true, false),
                "successful survival bite did not consume durability");
    }

    /**
     * Builds one Materials list entry in the layout the ledger reads: a string Material and a long
     * MassUnits.
     */
    private static CompoundTag entry(String material, long massUnits) {
        CompoundTag entry = new CompoundTag();
        entry.putString("Material", material);
        entry.putLong("MassUnits", massUnits);
        return entry;
    }

    /**
     * Passes only when the action throws IllegalArgumentException. Other exception types propagate
     * unchanged, and a normal return counts as a failure.
     */
    private static void requireThrows(Runnable action, String message) {
        try {
            action.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new IllegalStateException("Pending fragment delivery ledger self-test failed: " + message);
    }

    /**
     * Every check goes through this helper, so failures share one message prefix and one exception
     * type.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Pending fragment delivery ledger self-test failed: " + message);
        }
    }
}
