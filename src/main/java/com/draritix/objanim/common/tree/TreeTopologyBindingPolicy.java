/*
 * Decides whether a stored tree topology binding may be reused against the current topology
 * signature.
 */
package com.draritix.objanim.common.tree;

public final class TreeTopologyBindingPolicy {
    private TreeTopologyBindingPolicy() {
    }

    public static boolean accepts(
            long storedSignature,
            long currentSignature,
            boolean hasRemovedComponents,
            boolean hasExplicitIncludedComponents,
            boolean hasComponentIntervals,
            int storedRootComponent,
            int notchComponent
    ) {
        if (currentSignature == 0L) {
            return false;
        }

        if (storedSignature != 0L) {
            return storedSignature == currentSignature;
        }

        // A zero stored signature is accepted only for a plain binding with no removed or explicit
        // components, no intervals, and negative root and notch indices.
        return !hasRemovedComponents
                && !hasExplicitIncludedComponents
                && !hasComponentIntervals
                && storedRootComponent < 0
                && notchComponent < 0;
    }
}
