/*
 * Decides whether a settled debris body may be collected by touch, splits its total mass into a
 * stack of whole fragments plus one remainder, and then performs the swap. plan applies the
 * eligibility gates and returns null when any gate fails. replace takes the resulting Plan, spawns
 * up to two entities through the Spawner, and retires the source through the Retirer only after
 * the spawns are accepted. A rejection, a null spawn, a failed retirement or a runtime exception
 * discards every entity created so far and reports false.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.List;

/** Plans turning a settled debris body into at most one full fragment stack plus one partial remainder. */
final class SculptDebrisPickupPlan {
    /** Largest body extent on any axis that still allows touch pickup. */
    private static final double MAX_TOUCH_EXTENT = 1.000001D;
    /** Largest total mass that may be collected by touch pickup. */
    static final int MAX_TOUCH_MASS_UNITS = 8192;
    /** Ticks a body must have been supported before it may be picked up. */
    static final int MIN_SUPPORTED_TICKS = 10;

    record Plan(int exactMassUnits, int fullFragments, int partialMassUnits) {
        /**
         * Rejects any split whose full and partial parts do not add back to the exact mass, or
         * whose remainder is not below one fragment, so a constructed Plan loses no mass.
         */
        Plan {
            if (exactMassUnits <= 0 || exactMassUnits > MAX_TOUCH_MASS_UNITS
                    || fullFragments < 0 || fullFragments > 32
                    || partialMassUnits < 0 || partialMassUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS
                    || fullFragments * SculptVolumeField.FRAGMENT_MASS_UNITS + partialMassUnits != exactMassUnits) {
                throw new IllegalArgumentException("Invalid debris pickup plan");
            }
        }

        /**
         * Always one or two, because a valid plan has positive mass and therefore at least a stack
         * or a remainder.
         */
        int entityCount() {
            return (fullFragments > 0 ? 1 : 0) + (partialMassUnits > 0 ? 1 : 0);
        }
    }

    interface Spawned {
        boolean accepted();
        /** Removes this newly-created entity after a later admission or source-retirement failure. */
        void discard();
    }

    @FunctionalInterface
    interface Spawner {
        Spawned spawn(int fullFragments, int partialMassUnits);
    }

    @FunctionalInterface
    interface Retirer {
        boolean retire();
    }

    private SculptDebrisPickupPlan() {
    }

    static Plan plan(boolean assetSettled, boolean exactSupport, boolean wakePending,
                     int ticksInPlayingState, boolean oneUniformSculptMaterial,
                     boolean oneLegacyMaterial, int structuralMassUnits, int legacyRemainderUnits,
                     double extentX, double extentY, double extentZ) {
        // Any failed gate, including a non-finite or zero extent, returns null so the body stays
        // physical.
        if (!assetSettled || !exactSupport || wakePending || ticksInPlayingState < MIN_SUPPORTED_TICKS
                || !oneUniformSculptMaterial || !oneLegacyMaterial || structuralMassUnits <= 0
                || legacyRemainderUnits < 0 || !finitePositive(extentX) || !finitePositive(extentY)
                || !finitePositive(extentZ)
                || extentX > MAX_TOUCH_EXTENT || extentY > MAX_TOUCH_EXTENT
                || extentZ > MAX_TOUCH_EXTENT) {
            return null;
        }
        int total;
        try {
            // addExact turns int overflow into the null result instead of wrapping to a small or
            // negative total.
            total = Math.addExact(structuralMassUnits, legacyRemainderUnits);
        } catch (ArithmeticException overflow) {
            return null;
        }
        if (total <= 0 || total > MAX_TOUCH_MASS_UNITS) return null;
        // Integer division and remainder by the fragment mass recombine to exactly total.
        int full = total / SculptVolumeField.FRAGMENT_MASS_UNITS;
        int partial = total % SculptVolumeField.FRAGMENT_MASS_UNITS;
        if (full > 32
                || (full == 0 && partial == 0)) {
            return null;
        }
        return new Plan(total, full, partial);
    }

    static boolean replace(Plan plan, Spawner spawner, Retirer retireSource) {
        if (plan == null || spawner == null || retireSource == null) return false;
        // Records every spawned entity, accepted or not, so that rollback can discard them all.
        List<Spawned> admitted = new ArrayList<>(plan.entityCount());
        try {
            // The full stack is spawned before the remainder and the source is retired last, so a
            // failure before retirement leaves the source untouched.
            if (plan.fullFragments() > 0 && !admit(spawner.spawn(plan.fullFragments(), 0), admitted)) {
                discardAll(admitted);
                return false;
            }
            // The remainder is requested as its own spawn, passing 1 and the partial mass units.
            if (plan.partialMassUnits() > 0 && !admit(spawner.spawn(1, plan.partialMassUnits()), admitted)) {
                discardAll(admitted);
                return false;
            }
            if (retireSource.retire()) return true;
            discardAll(admitted);
            return false;
        } catch (RuntimeException failure) {
            discardAll(admitted);
            return false;
        }
    }

    private static boolean admit(Spawned fragment, List<Spawned> admitted) {
        // A null spawn is never recorded, so only real entities are later discarded.
        if (fragment == null) return false;
        // Added before acceptance is checked, so a rejected entity is discarded too.
        admitted.add(fragment);
        return fragment.accepted();
    }

    private static void discardAll(List<Spawned> spawned) {
        // Discards newest first, reversing the creation order.
        for (int index = spawned.size() - 1; index >= 0; index--) {
            try {
                spawned.get(index).discard();
            } catch (RuntimeException cleanupFailed) {
                // A failed discard must not stop the remaining ones.
            }
        }
    }

    private static boolean finitePositive(double value) {
        return Double.isFinite(value) && value > 0.0D;
    }
}
