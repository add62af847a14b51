/*
 * Integer arithmetic that splits a mass into blocks, full fragments and at most one partial
 * fragment. maximumPlan looks for the largest block count whose blocks, full fragments and partial
 * all fit into the empty slots plus the room left in existing block stacks. canonicalRemainder
 * gives the split with no blocks that callers use when no plan applies. The Plan and Remainder
 * constructors reject negative or out-of-range fields. A Plan with blocks is also rejected when
 * its parts do not add up exactly to the source mass.
 */
package com.draritix.objanim.common.sculpt;

/**
 * Integer-safe block/fragment compaction policy.
 *
 * <p>A candidate block count is accepted only when the source mass can be represented entirely by
 * blocks plus canonical remainder fragments in the available inventory slots.</p>
 */
public final class FragmentMassCompactionPlanner {
    private FragmentMassCompactionPlanner() {
    }

    /** Canonical fragment/partial representation of mass. */
    public record Remainder(long fullFragmentCount, int partialMassUnits) {
        public static final Remainder EMPTY = new Remainder(0L, 0);

        /**
         * A canonical remainder keeps partialMassUnits in the range from 0 to FRAGMENT_MASS_UNITS
         * minus 1, so that any full fragment's worth goes into fullFragmentCount.
         */
        public Remainder {
            if (fullFragmentCount < 0L || partialMassUnits < 0
                    || partialMassUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS) {
                throw new IllegalArgumentException("Invalid canonical fragment remainder");
            }
        }

        public long massUnits() {
            return fullFragmentCount * SculptVolumeField.FRAGMENT_MASS_UNITS + partialMassUnits;
        }
    }

    /** Candidate material compaction and the exact storage shape it would produce. */
    public record Plan(
            long blockCount,
            long fullFragmentCount,
            int partialMassUnits,
            int newSlotsRequired,
            long sourceMassUnits
    ) {
        public static final Plan NONE = new Plan(0L, 0L, 0, 0, 0L);

        public Plan {
            if (blockCount < 0L || fullFragmentCount < 0L
                    || partialMassUnits < 0
                    || partialMassUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS
                    || newSlotsRequired < 0 || sourceMassUnits < 0L) {
                throw new IllegalArgumentException("Invalid fragment compaction plan");
            }
            // The mass is rebuilt from blocks, full fragments and the partial. Every plan that has
            // blocks must match sourceMassUnits exactly.
            long representedMass = blockCount *
                    SculptVolumeField.MASS_UNITS_PER_BLOCK +
                    fullFragmentCount *
                    SculptVolumeField.FRAGMENT_MASS_UNITS +
                    partialMassUnits;
            if (blockCount > 0L && representedMass != sourceMassUnits) {
                throw new IllegalArgumentException("Fragment compaction plan loses mass");
            }
        }

        /**
         * A plan counts as a change only when it creates at least one block. A plan with fragments
         * but no blocks is treated as no change.
         */
        public boolean changed() {
            return blockCount > 0L;
        }
    }

    /** Splits mass into complete fragments and one partial-mass representative. */
    public static Remainder canonicalRemainder(long totalMassUnits) {
        // A negative mass returns EMPTY, and the constructor never sees it.
        if (totalMassUnits < 0L) return Remainder.EMPTY;
        // A mass of 2 × FRAGMENT_MASS_UNITS + 5 splits into 2 full fragments and a partial of 5.
        return new Remainder(
                totalMassUnits / SculptVolumeField.FRAGMENT_MASS_UNITS,
                (int) (totalMassUnits % SculptVolumeField.FRAGMENT_MASS_UNITS)
        );
    }

    /**
     * Returns the maximum number of same-material blocks that fits a complete finite inventory model.
     *
     * @param availableSlots slots currently empty in the inventory
     * @param existingBlockCapacity room in partial stacks already containing the output block
     */
    public static Plan maximumPlan(
            long totalMassUnits,
            int availableSlots,
            long existingBlockCapacity,
            int blockStackLimit,
            int fragmentStackLimit
    ) {
        // Bad arguments return NONE rather than throwing, and so do more than 64 empty slots.
        if (totalMassUnits < 0L || availableSlots < 0 || availableSlots > 64
                || existingBlockCapacity < 0L || blockStackLimit <= 0 || fragmentStackLimit <= 0) {
            return Plan.NONE;
        }
        long maximumBlocks = totalMassUnits / SculptVolumeField.MASS_UNITS_PER_BLOCK;
        // A mass below one block's worth can never give a plan with blocks.
        if (maximumBlocks <= 0L) return Plan.NONE;

        // The product saturates at Long.MAX_VALUE instead of overflowing. The sum on the next line
        // does the same.
        long newBlockSlots = availableSlots > Long.MAX_VALUE / blockStackLimit
                ? Long.MAX_VALUE
                : (long) availableSlots * blockStackLimit;
        long potentialCapacity = existingBlockCapacity > Long.MAX_VALUE - newBlockSlots
                ? Long.MAX_VALUE
                : existingBlockCapacity + newBlockSlots;
        // The search starts from the smaller of what the mass allows and what all the block space
        // could hold.
        long candidate = Math.min(maximumBlocks, potentialCapacity);

        // The search counts down, so the first block count that fits is the largest one. Each step
        // down adds one block's worth of mass to the remainder and needs fewer block slots.
        for (; candidate > 0L; candidate--) {
            long remainderMass = totalMassUnits -
                    candidate * SculptVolumeField.MASS_UNITS_PER_BLOCK;
            long fullFragments = remainderMass / SculptVolumeField.FRAGMENT_MASS_UNITS;
            int partialMass = (int) (remainderMass % SculptVolumeField.FRAGMENT_MASS_UNITS);
            // Only the blocks beyond the room left in existing stacks need new slots. With 100
            // blocks, an existing room of 14 and a limit of 64, the overflow is 86, which needs 2
            // slots.
            long blockOverflow = Math.max(0L, candidate - existingBlockCapacity);
            long blockSlots = ceilDiv(blockOverflow, blockStackLimit);
            long fragmentSlots = ceilDiv(fullFragments, fragmentStackLimit) +
                    (partialMass > 0 ? 1L : 0L);
            long requiredSlots = blockSlots + fragmentSlots;
            // Fragments and the partial have to share the same empty slots as the overflow blocks.
            // If they do not all fit, the next smaller count is tried.
            if (requiredSlots <= availableSlots) {
                return new Plan(
                        candidate,
                        fullFragments,
                        partialMass,
                        (int) requiredSlots,
                        totalMassUnits
                );
            }
        }
        return Plan.NONE;
    }

    private static long ceilDiv(long value, int divisor) {
        if (value <= 0L) return 0L;
        // Rounds up without overflow. For 86 / 64 this gives 1 + 85/64 = 2, and for 64 / 64 it
        // gives 1 + 63/64 = 1.
        return 1L + (value - 1L) / divisor;
    }
}
