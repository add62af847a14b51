/*
 * Checks the fragment mass compaction planner, the auto-compact preference and its two network
 * codecs, stopping at the first broken case with an AssertionError from require. Mass is counted
 * in fixed-point units: a block is 65,536 units, a full fragment is 2,048 (so 32 fragments make a
 * block), and a partial is the leftover below 2,048. The exhaustive case compares maximumPlan
 * against the brute-force expectedMaximumBlocks, and reconstructedMass turns any plan back into
 * units to show no mass was lost.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.network.FragmentAutoCompactSetPacket;
import com.draritix.objanim.network.FragmentAutoCompactStatusPacket;

import io.netty.buffer.Unpooled;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public final class FragmentMassCompactionSelfTest {
    private FragmentMassCompactionSelfTest() {
    }

    public static void main(String[] args) {
        exactBlockCompaction();
        exactPartialConservation();
        minimalSubBlockRemainder();
        fullInventoryCapacity();
        boundedPartialCompaction();
        exhaustiveCapacityConservation();
        preferencePersistence();
        packetRoundTrips();
        System.out.println("FragmentMassCompactionSelfTest: OK");
    }

    private static void exactBlockCompaction() {
        // 65,536 units is exactly one block, so with one free slot the whole mass converts and no
        // fragment or partial remains.
        var plan = FragmentMassCompactionPlanner.maximumPlan(65_536L, 1, 0L, 64, 64);
        require(plan.changed() && plan.blockCount() == 1L,
                "32 full fragments did not become one block");
        require(plan.fullFragmentCount() == 0L && plan.partialMassUnits() == 0,
                "exact block conversion left phantom fragment mass");

        // One unit short of a block must leave the plan unchanged rather than round up.
        var shortPlan = FragmentMassCompactionPlanner.maximumPlan(65_535L, 2, 0L, 64, 64);
        require(!shortPlan.changed(), "sub-block mass was rounded into a block");
    }

    private static void exactPartialConservation() {
        // The partial here is 777 units, so the source is 66,313: one block plus a 777-unit
        // partial and no full fragments.
        int partial = 2048 - 1271;
        long source = 65_536L + partial;
        var plan = FragmentMassCompactionPlanner.maximumPlan(source, 2, 0L, 64, 64);
        require(plan.blockCount() == 1L
                        && plan.fullFragmentCount() == 0L
                        && plan.partialMassUnits() == partial,
                "partial remainder was not preserved exactly");
        require(reconstructedMass(plan) == source,
                "block plus partial remainder does not conserve source mass");
    }

    private static void minimalSubBlockRemainder() {
        long source = 63_488L;
        // 63,488 is 31 × 2,048, so the canonical form must be 31 full fragments with no partial.
        var remainder = FragmentMassCompactionPlanner.canonicalRemainder(source);
        require(remainder.fullFragmentCount() == 31L && remainder.partialMassUnits() == 0,
                "two partial remainders were not folded into a full fragment");
        require(remainder.massUnits() == source,
                "minimal sub-block representation changed mass");

        // 15,570 = 7 × 2,048 + 1,234, which gives seven fragments and a 1,234-unit tail.
        long sourceWithTail = 15_570L;
        var withTail = FragmentMassCompactionPlanner.canonicalRemainder(sourceWithTail);
        require(withTail.fullFragmentCount() == 7L && withTail.partialMassUnits() == 1_234,
                "canonical remainder changed its exact tail");
        require(withTail.massUnits() == sourceWithTail,
                "canonical tail does not reconstruct its source mass");
    }

    private static void fullInventoryCapacity() {
        long oneBlock = 65_536L;
        // With no free slot and no room in existing output stacks, a block has nowhere to go, so
        // nothing may change.
        var noRoom = FragmentMassCompactionPlanner.maximumPlan(oneBlock, 0, 0L, 64, 64);
        require(!noRoom.changed(), "full inventory generated an unplaceable block");

        // One unit of room in an existing output stack lets the block land there without needing a
        // new slot.
        var existingStackRoom = FragmentMassCompactionPlanner.maximumPlan(
                oneBlock, 0, 1L, 64, 64);
        require(existingStackRoom.blockCount() == 1L
                        && existingStackRoom.newSlotsRequired() == 0,
                "existing output-stack capacity was ignored");

        // Two blocks with an output stack limit of 1 need two slots. Dropping to one block leaves
        // 32 fragments that need a second slot, so with one slot no plan fits.
        var singletonNoRoom = FragmentMassCompactionPlanner.maximumPlan(
                2L * oneBlock, 1, 0L, 1, 64);
        require(!singletonNoRoom.changed(),
                "singleton output overfilled the only free slot or lost remainder");
    }

    private static void boundedPartialCompaction() {
        // 133,120 is two blocks plus one fragment. Two blocks would need two output slots (limit
        // 1) plus one fragment slot, three in all, so only one block fits: one output slot plus 33
        // fragments sharing one slot.
        long source = 133_120L;
        var plan = FragmentMassCompactionPlanner.maximumPlan(source, 2, 0L, 1, 64);
        require(plan.blockCount() == 1L,
                "planner did not reduce conversion to the actually insertable block count");
        require(plan.fullFragmentCount() == 33L && plan.partialMassUnits() == 0,
                "unconverted full-fragment remainder changed");
        require(reconstructedMass(plan) == source,
                "bounded conversion lost mass");
    }

    /**
     * Sweeps 5 × 32 × 4 × 5 × 4 × 3 = 9,600 inputs, covering zero mass, partials from 0 to 2,047,
     * no free slots, and output limits of 1, 16 and 64, with the fragment limit held at 64.
     */
    private static void exhaustiveCapacityConservation() {
        int[] partials = new int[] {0, 1, 2048 - 1271, 2048 - 1};
        int[] existingCapacities = new int[] {0, 1, 17, 64};
        int[] outputLimits = new int[] {1, 16, 64};

        for (int sourceBlocks = 0; sourceBlocks <= 4; sourceBlocks++) {
            for (int fragments = 0; fragments < 32; fragments++) {
                for (int partial : partials) {
                    long total = sourceBlocks * 65_536L + fragments * 2_048L + partial;
                    for (int slots = 0; slots <= 4; slots++) {
                        for (int existing : existingCapacities) {
                            for (int outputLimit : outputLimits) {
                                var actual = FragmentMassCompactionPlanner.maximumPlan(
                                        total, slots, existing, outputLimit, 64);
                                long expectedBlocks = expectedMaximumBlocks(
                                        total, slots, existing, outputLimit, 64);
                                require(actual.blockCount() == expectedBlocks,
                                        "planner missed maximal insertable output for total="
                                                + total + ", slots=" + slots);
                                // Conservation is only required of plans that change something;
                                // unchanged plans are checked for block count alone.
                                if (actual.changed()) {
                                    require(reconstructedMass(actual) == total,
                                            "exhaustive plan changed fixed-point mass");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reference model: tries block counts from the largest whole number downward and returns the
     * first whose layout fits the free slots. Blocks first fill existingOutputCapacity, and the
     * rest need ceil(n / outputLimit) slots. Leftover fragments need ceil(n / fragmentLimit)
     * slots, plus one more if a partial remains. For example, a total of 65,536 with 0 slots and
     * capacity 1 needs 0 output and 0 fragment slots, so it returns 1. It returns 0 when no count
     * fits.
     */
    private static long expectedMaximumBlocks(long totalMass, int slots,
                                              long existingOutputCapacity,
                                              int outputLimit,
                                              int fragmentLimit) {
        long maximum = totalMass / 65_536L;
        for (long blocks = maximum; blocks > 0L; blocks--) {
            long remainder = totalMass - blocks * 65_536L;
            long fragments = remainder / 2_048L;
            // Any nonzero partial takes a slot of its own.
            long partialSlots = remainder % 2_048L == 0L ? 0L : 1L;
            long outputWithoutExisting = Math.max(
                    0L, blocks - existingOutputCapacity);
            long outputSlots = ceilDiv(outputWithoutExisting, outputLimit);
            long fragmentSlots = ceilDiv(fragments, fragmentLimit) + partialSlots;
            if (outputSlots + fragmentSlots <= slots) return blocks;
        }
        return 0L;
    }

    /**
     * Ceiling division that needs no value + divisor sum; zero or negative counts need no slots.
     * For example, 65 over 64 gives 1 + 64 / 64 = 2.
     */
    private static long ceilDiv(long value, int divisor) {
        return value <= 0L ? 0L : 1L + (value - 1L) / divisor;
    }

    private static void preferencePersistence() {
        FragmentAutoCompactState defaults = new FragmentAutoCompactState();
        require(defaults.isEnabled(), "auto compact default is not enabled");
        // setEnabled reports whether the value actually changed, so writing the same value twice
        // must return false the second time.
        require(defaults.setEnabled(false),
                "preference refused a real state change");
        require(!defaults.setEnabled(false),
                "same-state preference write was not idempotent");

        CompoundTag saved = defaults.serializeNBT(null);
        FragmentAutoCompactState restored = new FragmentAutoCompactState();
        restored.deserializeNBT(null, saved);
        require(!restored.isEnabled(),
                "disabled preference was lost on save/reload");

        FragmentAutoCompactState missing = new FragmentAutoCompactState();
        // The state is forced to disabled before each load, so a load that falls back to enabled
        // is visible.
        missing.setEnabled(false);
        missing.deserializeNBT(null, new CompoundTag());
        require(missing.isEnabled(),
                "missing legacy preference did not migrate to default-on");

        // A string where a boolean is expected must fall back to enabled, the same as a missing
        // key.
        CompoundTag malformed = new CompoundTag();
        malformed.putString("Enabled", "false");
        missing.setEnabled(false);
        missing.deserializeNBT(null, malformed);
        require(missing.isEnabled(),
                "malformed preference did not fail safe to default-on");
    }

    /**
     * Each codec encodes and then decodes on a fresh buffer. The set packet carries false and the
     * status packet carries true, so both values are exercised, and an empty buffer afterwards
     * shows the decoder read exactly what was written. The finally blocks release each buffer even
     * when a check fails.
     */
    private static void packetRoundTrips() {
        var setBuffer = new FriendlyByteBuf(
                Unpooled.buffer());
        try {
            FragmentAutoCompactSetPacket.STREAM_CODEC.encode(
                    setBuffer, new FragmentAutoCompactSetPacket(false));
            require(!FragmentAutoCompactSetPacket.STREAM_CODEC.decode(setBuffer)
                            .enabled(),
                    "C2S desired state changed in codec round trip");
            require(setBuffer.readableBytes() == 0,
                    "C2S codec left trailing bytes");
        } finally {
            setBuffer.release();
        }

        var statusBuffer = new FriendlyByteBuf(
                Unpooled.buffer());
        try {
            FragmentAutoCompactStatusPacket.STREAM_CODEC.encode(
                    statusBuffer, new FragmentAutoCompactStatusPacket(true));
            require(FragmentAutoCompactStatusPacket.STREAM_CODEC.decode(statusBuffer)
                            .enabled(),
                    "S2C authoritative state changed in codec round trip");
            require(statusBuffer.readableBytes() == 0,
                    "S2C codec left trailing bytes");
        } finally {
            statusBuffer.release();
        }
    }

    /**
     * Inverse of the planner's unit split: blocks × 65,536 + fragments × 2,048 + partial.
     */
    private static long reconstructedMass(FragmentMassCompactionPlanner.Plan plan) {
        return plan.blockCount() * 65_536L
                + plan.fullFragmentCount() * 2_048L
                + plan.partialMassUnits();
    }

    /**
     * Throws AssertionError directly, so failures show even when the JVM runs without -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
