/*
 * Hands out one process-wide increasing number shared by jump intents and external boosts, so that
 * their relative order can be compared.
 */
package com.draritix.objanim.common.sculpt;

import java.util.concurrent.atomic.AtomicLong;

final class SurfaceNetImpulseSequence {
    private static final AtomicLong NEXT = new AtomicLong();

    private SurfaceNetImpulseSequence() {
    }

    /**
     * Numbering starts at 1 and each call returns a distinct value, even across threads.
     */
    static long next() {
        return NEXT.incrementAndGet();
    }
}
