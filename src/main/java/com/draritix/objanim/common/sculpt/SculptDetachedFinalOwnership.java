/*
 * Turns per-component carrier ids, per-carrier emptiness and per-carrier harvest remainders into
 * an immutable Plan. seal checks the ids and assigns each empty carrier with a positive remainder
 * to the lowest-index component that lists it. The Plan then answers, per component and carrier,
 * whether the carrier was removed, whether that component owns its remainder, and which remainder
 * a fence should expect.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Arrays;

/**
 * Seals the positive harvest remainder of each carrier that ends empty into the
 * first component that touched it, so the remainder is owned at most once and
 * cannot be counted twice.
 */
final class SculptDetachedFinalOwnership {
    private SculptDetachedFinalOwnership() {
    }

    /**
     * The compact constructor clones every array, including each row of touched, so later changes
     * to the caller's arrays do not alter the plan.
     */
    record Plan(boolean[] finalEmpty, int[] harvestRemainderUnits,
                    int[] remainderOwnerComponent, boolean[][] touched) {
        Plan {
            finalEmpty = finalEmpty.clone();
            harvestRemainderUnits = harvestRemainderUnits.clone();
            remainderOwnerComponent = remainderOwnerComponent.clone();
            final var copy = new boolean[touched.length][];
            for (var index = 0; index < touched.length; index++) {
                copy[index] = touched[index].clone();
            }
            touched = copy;
        }

        /**
         * True for a touched carrier that ends empty, whether or not it carries a remainder.
         */
        boolean removedForFence(final int component, final int carrier) {
            return valid(component, carrier) && touched[component][carrier]
                    && finalEmpty[carrier];
        }

        /**
         * Unowned carriers hold -1, so this is false for every component.
         */
        boolean ownsRemainder(final int component, final int carrier) {
            return valid(component, carrier) && touched[component][carrier]
                    && remainderOwnerComponent[carrier] == component;
        }

        /**
         * Returns -1 for an untouched or out-of-range pair, and 0 for an empty carrier because its
         * remainder is sealed elsewhere. Example: a non-empty carrier with remainder 5 expects 5.
         */
        int expectedRemainderForFence(final int component, final int carrier) {
            if (!valid(component, carrier) || !touched[component][carrier]) {
                return -1;
            }
            return finalEmpty[carrier] ? 0 : harvestRemainderUnits[carrier];
        }

        /**
         * Carrier bounds use finalEmpty's length, which seal also uses for every row of touched.
         */
        private boolean valid(final int component, final int carrier) {
            return component >= 0 && component < touched.length
                    && carrier >= 0 && carrier < finalEmpty.length;
        }
    }

    /**
     * @param componentCarrierIds carrier ids touched by each component
     * @param finalEmpty whether each carrier ends empty
     * @param harvestRemainderUnits harvest remainder units per carrier
     */
    static Plan seal(final int[][] componentCarrierIds, final boolean[] finalEmpty,
                     final int[] harvestRemainderUnits) {
        // Null inputs, or remainder and emptiness arrays of different lengths, produce no plan.
        if (componentCarrierIds == null || finalEmpty == null || harvestRemainderUnits == null
                || finalEmpty.length != harvestRemainderUnits.length) {
            return null;
        }
        final var owner = new int[finalEmpty.length];
        // -1 marks a carrier whose remainder has no owner yet.
        Arrays.fill(owner, -1);
        final var touched = new boolean[componentCarrierIds.length][finalEmpty.length];
        for (var component = 0; component < componentCarrierIds.length; component++) {
            final var carrierIds = componentCarrierIds[component];
            if (carrierIds == null) {
                return null;
            }
            for (final var carrierId : carrierIds) {
                if (carrierId < 0 || carrierId >= finalEmpty.length) {
                    return null;
                }
                touched[component][carrierId] = true;
                // The first component to list a carrier keeps ownership, since a later one only
                // wins while owner is still negative. Example: with ids {{1},{1,0}}, carrier 1
                // empty and remainder 3, owner[1] becomes 0.
                if (finalEmpty[carrierId] && harvestRemainderUnits[carrierId] > 0
                        && owner[carrierId] < 0) {
                    owner[carrierId] = component;
                }
            }
        }
        return new Plan(finalEmpty, harvestRemainderUnits, owner, touched);
    }
}
