/*
 * Clamps a requested buffer count to between 1 and MAX_CONCURRENT_SECTION_BUILDS, so 0 gives 1 and
 * 9 gives 4.
 */
package com.draritix.objanim.client.performance;

public final class SectionCompileBudget {
    static final int MAX_CONCURRENT_SECTION_BUILDS = 4;

    private SectionCompileBudget() {
    }

    public static int capBufferCount(int requested) {
        return Math.max(1, Math.min(requested, MAX_CONCURRENT_SECTION_BUILDS));
    }
}
