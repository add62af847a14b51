/*
 * Splits the mass of one detached body into at most four drops: whole blocks, bundles,
 * eighth-bundle fragments and one partial fragment, whose masses sum exactly to the input. The
 * records check this split when they are built, and replace spawns the planned drops before
 * retiring the source. If any step fails or throws, replace discards what it has already spawned.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.List;

/** Plans the mass-conserving drops for harvesting one detached body. */
final class SculptDebrisToolHarvestPlan {
    /**
     * One fragment is one eighth of a bundle, 2048 mass units, and a partial fragment carries
     * fewer than 2048.
     */
    private static final int BUNDLE_MASS_UNITS = 16384;
    private static final int MAX_REPLACEMENT_ENTITIES = 4;

    private SculptDebrisToolHarvestPlan() {
    }

    enum Kind {
        BLOCK,
        BUNDLE,
        FRAGMENT
    }

    /**
     * The constructor allows at most 32 blocks, 3 bundles or 7 whole fragments. A nonzero partial
     * mass is allowed only on a single FRAGMENT, and only below 2048.
     */
    record Drop(Kind kind, int count, int partialMassUnits) {
        Drop {
            if (kind == null
                    || count <= 0
                    || count > 64
                    || partialMassUnits < 0
                    || partialMassUnits >= BUNDLE_MASS_UNITS / 8
                    || (partialMassUnits > 0
                            && (kind != Kind.FRAGMENT || count != 1))
                    || (partialMassUnits == 0
                            && kind == Kind.FRAGMENT
                            && count > 7)
                    || (kind == Kind.BUNDLE && count > 3)
                    || (kind == Kind.BLOCK && count > 32)) {
                throw new IllegalArgumentException("Invalid detached harvest drop");
            }
        }

        /**
         * Whole fragments count 2048 units each; a partial fragment counts exactly its
         * partialMassUnits.
         */
        int exactMassUnits() {
            return switch (kind) {
                case BLOCK -> count * SculptVolumeField.MASS_UNITS_PER_BLOCK;
                case BUNDLE -> count * BUNDLE_MASS_UNITS;
                case FRAGMENT -> partialMassUnits > 0
                        ? partialMassUnits
                        : count * (BUNDLE_MASS_UNITS / 8);
            };
        }
    }

    /**
     * The constructor copies the list and sums the drop masses with addExact. It rejects a plan
     * whose sum differs from the declared total, or that has zero or more than four drops.
     */
    record Plan(int exactMassUnits, List<Drop> drops) {
        Plan {
            drops = List.copyOf(drops);
            int total = 0;
            for (Drop drop : drops) {
                total = Math.addExact(total, drop.exactMassUnits());
            }
            if (exactMassUnits <= 0
                    || total != exactMassUnits
                    || drops.isEmpty()
                    || drops.size() > MAX_REPLACEMENT_ENTITIES) {
                throw new IllegalArgumentException("Invalid detached tool-harvest plan");
            }
        }
    }

    interface Spawned {
        boolean accepted();

        void discard();
    }

    @FunctionalInterface
    interface Spawner {
        Spawned spawn(Drop drop);
    }

    @FunctionalInterface
    interface Retirer {
        boolean retire();
    }

    /**
     * Returns null unless the body is sleeping and of a single, matching material, or when the
     * masses are out of range. A split whose counts break the Drop rules throws from the Drop
     * constructor instead.
     */
    static Plan plan(boolean sleeping, boolean uniformMaterial, boolean sameLegacyMaterial,
            int structuralMass, int legacyRemainderMass) {
        if (!sleeping
                || !uniformMaterial
                || !sameLegacyMaterial
                || structuralMass <= 0
                || structuralMass > 2097152
                || legacyRemainderMass < 0
                || legacyRemainderMass > 65504) {
            return null;
        }
        final int total;
        try {
            total = Math.addExact(structuralMass, legacyRemainderMass);
        } catch (ArithmeticException overflow) {
            return null;
        }
        // Greedy split from largest to smallest unit. Example: 37000 units left after whole blocks
        // become 2 bundles (32768), 2 fragments (4096) and a partial fragment of 136.
        int remaining = total;
        int blocks = remaining / SculptVolumeField.MASS_UNITS_PER_BLOCK;
        remaining %= SculptVolumeField.MASS_UNITS_PER_BLOCK;
        int bundles = remaining / BUNDLE_MASS_UNITS;
        remaining %= BUNDLE_MASS_UNITS;
        int fragments = remaining / (BUNDLE_MASS_UNITS / 8);
        int partial = remaining % (BUNDLE_MASS_UNITS / 8);
        List<Drop> drops = new ArrayList<>(MAX_REPLACEMENT_ENTITIES);
        if (blocks > 0) {
            drops.add(new Drop(Kind.BLOCK, blocks, 0));
        }
        if (bundles > 0) {
            drops.add(new Drop(Kind.BUNDLE, bundles, 0));
        }
        if (fragments > 0) {
            drops.add(new Drop(Kind.FRAGMENT, fragments, 0));
        }
        if (partial > 0) {
            drops.add(new Drop(Kind.FRAGMENT, 1, partial));
        }
        if (drops.isEmpty() || drops.size() > MAX_REPLACEMENT_ENTITIES) {
            return null;
        }
        return new Plan(total, List.copyOf(drops));
    }

    /** Spawns every drop, then retires the source; on any failure the spawned drops are discarded. */
    static boolean replace(Plan plan, Spawner spawner, Retirer retireSource) {
        if (plan == null || spawner == null || retireSource == null) {
            return false;
        }
        // Records every drop spawned so far, so that a later failure can undo them.
        List<Spawned> admitted = new ArrayList<>(plan.drops.size());
        try {
            for (Drop drop : plan.drops) {
                Spawned spawned = spawner.spawn(drop);
                if (spawned == null) {
                    discardAll(admitted);
                    return false;
                }
                // Added before checking accepted(), so a drop that was spawned but not accepted is
                // discarded as well.
                admitted.add(spawned);
                if (!spawned.accepted()) {
                    discardAll(admitted);
                    return false;
                }
            }
            // The source is retired only after every drop is accepted; if retiring fails, all
            // drops are discarded, so mass is neither lost nor duplicated.
            if (!retireSource.retire()) {
                discardAll(admitted);
                return false;
            }
            return true;
        } catch (RuntimeException failure) {
            // An exception from spawn, accepted or retire is turned into a false result after the
            // same rollback.
            discardAll(admitted);
            return false;
        }
    }

    /**
     * Discards in reverse spawn order and swallows each discard failure, so every later drop still
     * gets its discard call.
     */
    private static void discardAll(List<Spawned> admitted) {
        for (int index = admitted.size() - 1; index >= 0; index--) {
            try {
                admitted.get(index).discard();
            } catch (RuntimeException ignored) {
                // Best-effort rollback.
            }
        }
    }
}
