/*
 * Runs three checks against AnimationSetLoadSourcePolicy.select from main, printing an OK line
 * only when every check passes and otherwise stopping at the first failure with an AssertionError.
 * Each check passes a document or null, a boolean flag and a supplier that counts its own calls.
 * It then inspects the returned Selection's source and canonicalBarrier along with the call count.
 * The checks require that a null document with the flag true gives a barrier, no source and no
 * supplier call. A null document with the flag false must read the supplier exactly once, and a
 * non-null document must win without any read.
 */
package com.draritix.objanim.client.gui.animator;

import java.util.concurrent.atomic.AtomicInteger;

public final class AnimationSetLoadSourcePolicySelfTest {
    private AnimationSetLoadSourcePolicySelfTest() {
    }

    public static void main(String[] arguments) {
        canonicalBarrierRejectsStaleTemplate("corrupt canonical document");
        canonicalBarrierRejectsStaleTemplate("canonical deletion tombstone");
        absentCanonicalPermitsOneTimeMigration();
        richDocumentRemainsAuthoritative();
        System.out.println("AnimationSetLoadSourcePolicySelfTest: OK");
    }

    private static void canonicalBarrierRejectsStaleTemplate(String scenario) {
        Object liveState = new Object();
        // Keeps the original reference so the final identity check can detect reassignment.
        Object originalLiveState = liveState;
        Object staleTemplate = new Object();
        AtomicInteger legacyReads = new AtomicInteger();

        AnimationSetLoadSourcePolicy.Selection<Object> selected = AnimationSetLoadSourcePolicy.select(
                null,
                true,
                () -> {
                    legacyReads.incrementAndGet();
                    return staleTemplate;
                }
        );
        if (selected.source() != null) {
            liveState = selected.source();
        }

        require(selected.canonicalBarrier(), scenario + " was not reported as a barrier");
        require(selected.source() == null, scenario + " resurrected a stale template");
        // Zero calls means the supplier must not be invoked at all, not merely have its result
        // ignored.
        require(legacyReads.get() == 0, scenario + " queried the legacy store");
        require(liveState == originalLiveState, scenario + " mutated live editor state");
    }

    private static void absentCanonicalPermitsOneTimeMigration() {
        Object legacy = new Object();
        AtomicInteger reads = new AtomicInteger();
        AnimationSetLoadSourcePolicy.Selection<Object> selected = AnimationSetLoadSourcePolicy.select(
                null,
                false,
                () -> {
                    reads.incrementAndGet();
                    return legacy;
                }
        );
        // Identity comparison with ==, so the exact supplied object must come back, and the
        // supplier must run exactly once.
        require(selected.source() == legacy
                        && !selected.canonicalBarrier()
                        && reads.get() == 1,
                "never-stored canonical id did not permit exactly one legacy migration read");
    }

    private static void richDocumentRemainsAuthoritative() {
        Object rich = new Object();
        AtomicInteger reads = new AtomicInteger();
        AnimationSetLoadSourcePolicy.Selection<Object> selected = AnimationSetLoadSourcePolicy.select(
                rich,
                true,
                () -> {
                    reads.incrementAndGet();
                    // Returns a fresh object so that using the supplier's result instead of rich
                    // fails the identity check.
                    return new Object();
                }
        );
        require(selected.source() == rich
                        && !selected.canonicalBarrier()
                        && reads.get() == 0,
                "rich document did not remain authoritative");
    }

    /**
     * Throws directly rather than using the assert statement, so checks run even when the JVM has
     * assertions disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
