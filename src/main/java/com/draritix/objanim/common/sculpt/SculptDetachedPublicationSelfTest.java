/*
 * Runs behavioural checks on detached-carrier publication and stops at the first failure with an
 * AssertionError; it prints its success line only if every check passes. The publication checks
 * pass counting or order-recording lambdas to attemptPublication, which pins down the order of
 * send, activation and completion. The recovery checks feed fixed revision, fingerprint and
 * remainder values into classifyRecoveryState. One check reads source files by relative path and
 * matches literal text, so it needs the project root as the working directory. Each check builds
 * its own counters, so the checks share no state.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Behavioural checks for detached-carrier publication ordering.
 */
public final class SculptDetachedPublicationSelfTest {
    private SculptDetachedPublicationSelfTest() {
    }

    /**
     * The checks run in a fixed order, and a failure in one prevents every later check from
     * running.
     */
    public static void main(String[] args) throws Exception {
        sendFailureNeverActivates();
        successfulSendActivatesExactlyOnce();
        activationFailureIsRetryable();
        completionRunsAfterActivationAndNeverRollsPublicationBack();
        emptyCommittedRepairBatchIsAdmitted();
        ordinaryZeroRemovalIsPublishedExactlyOnce();
        restartRecoveryRequiresExactCommittedBytes();
        activeLateTrackingSkipsOnlyUnloadedSources();
        densityFingerprintCoversEveryScalarByte();
        System.out.println("Detached publication self-test passed");
    }

    /**
     * Only three of the four flag combinations are checked: both false, loaded but not exact, and
     * both true.
     */
    private static void activeLateTrackingSkipsOnlyUnloadedSources() {
        require(SculptDetachedActivationFencePolicy.sourceReady(false, false),
                "unloaded old source hid a published late-tracked body");
        require(!SculptDetachedActivationFencePolicy.sourceReady(true, false),
                "loaded stale source allowed a terrain/debris double-render");
        require(SculptDetachedActivationFencePolicy.sourceReady(true, true),
                "loaded exact post-extraction source did not release the render fence");
    }

    /**
     * The send lambda throws after counting. attemptPublication must swallow the exception and
     * return false, and it must not reach the activation callback.
     */
    private static void sendFailureNeverActivates() {
        AtomicInteger sends = new AtomicInteger();
        AtomicInteger activations = new AtomicInteger();
        boolean published = SculptDetachedPublicationQueue.attemptPublication(() -> {
            sends.incrementAndGet();
            throw new IllegalStateException("injected packet distributor failure");
        }, activations::incrementAndGet);
        require(!published, "send exception was reported as published");
        require(sends.get() == 1, "send was not attempted exactly once");
        require(activations.get() == 0, "dormant replacement activated after failed terrain send");
    }

    private static void successfulSendActivatesExactlyOnce() {
        AtomicInteger sends = new AtomicInteger();
        AtomicInteger activations = new AtomicInteger();
        boolean published = SculptDetachedPublicationQueue.attemptPublication(sends::incrementAndGet,
                activations::incrementAndGet);
        require(published, "successful publication was rejected");
        require(sends.get() == 1 && activations.get() == 1,
                "publication did not preserve send-before-single-activation ordering");
    }

    /**
     * The first call fails inside activation after the send already succeeded. The second call
     * must run the send again and not resume at activation, which is why the counts reach 2 and 2.
     */
    private static void activationFailureIsRetryable() {
        AtomicInteger sends = new AtomicInteger();
        AtomicInteger activations = new AtomicInteger();
        boolean first = SculptDetachedPublicationQueue.attemptPublication(sends::incrementAndGet, () -> {
            activations.incrementAndGet();
            throw new IllegalStateException("injected activation failure");
        });
        require(!first && sends.get() == 1 && activations.get() == 1,
                "activation exception was not retained as a retryable failure");

        boolean retry = SculptDetachedPublicationQueue.attemptPublication(sends::incrementAndGet,
                activations::incrementAndGet);
        require(retry && sends.get() == 2 && activations.get() == 2,
                "retry did not resend before completing activation");
    }

    /**
     * The three-argument overload records S, A and C, and they must appear in that order. When the
     * third callback throws after a send and activation that both succeeded, the call must still
     * report true.
     */
    private static void completionRunsAfterActivationAndNeverRollsPublicationBack() {
        StringBuilder order = new StringBuilder();
        boolean published = SculptDetachedPublicationQueue.attemptPublication(
                () -> order.append('S'),
                () -> order.append('A'),
                () -> order.append('C'));
        require(published && "SAC".contentEquals(order),
                "completion did not run after send and activation");

        AtomicInteger completions = new AtomicInteger();
        // A failed send or a failed activation must both leave the completion counter at zero.
        boolean sendFailed = SculptDetachedPublicationQueue.attemptPublication(
                () -> { throw new IllegalStateException("send"); },
                () -> { }, completions::incrementAndGet);
        boolean activationFailed = SculptDetachedPublicationQueue.attemptPublication(
                () -> { },
                () -> { throw new IllegalStateException("activate"); },
                completions::incrementAndGet);
        require(!sendFailed && !activationFailed && completions.get() == 0,
                "completion ran before authoritative publication");
        boolean markerFailed = SculptDetachedPublicationQueue.attemptPublication(
                () -> { }, () -> { },
                () -> { throw new IllegalStateException("stability marker"); });
        require(markerFailed, "post-publication marker failure rolled an activated transaction back");
    }

    /**
     * The four-argument form accepts a true flag with 1, 0 and 0. Each rejected case changes
     * exactly one argument: the flag set to false, the second argument set to 0, or the third set
     * to -1.
     */
    private static void emptyCommittedRepairBatchIsAdmitted() {
        require(SculptDetachedPublicationQueue.admitsCommittedBatch(true, 1, 0, 0),
                "committed dormant child with a defensive empty batch was rejected");
        require(!SculptDetachedPublicationQueue.admitsCommittedBatch(false, 1, 0, 0)
                        && !SculptDetachedPublicationQueue.admitsCommittedBatch(true, 0, 0, 0)
                        && !SculptDetachedPublicationQueue.admitsCommittedBatch(true, 1, -1, 0),
                "invalid pending publication was admitted");
    }

    /**
     * Declared with throws Exception because Files.readString throws IOException when a source
     * file is missing from the relative path.
     */
    private static void ordinaryZeroRemovalIsPublishedExactlyOnce() throws Exception {
        Path root = Path.of("src", "main", "java", "com", "draritix", "objanim",
                "common", "sculpt");
        String service = Files.readString(root.resolve("SurfaceExcavationService.java"));
        String queue = Files.readString(root.resolve("SculptDetachedPublicationQueue.java"));
        // Each removal call text must appear exactly once as a literal substring. Renaming an
        // argument or reformatting the call would break this check.
        require(occurrences(service, "appendVolumeUpdate(owner.volumeKind(), removal,") == 1
                        && occurrences(service, "appendVolumeUpdate(affected.volumeKind(), removal,") == 1,
                "a fully extracted ordinary carrier lacks one exact removal batch entry");
        // Each slice runs from a failure-message marker up to the next branch keyword after it.
        // Inside that range no touched.put( may appear.
        String changedZero = slice(service,
                "Fully extracted carrier lost its zero-ownership retirement fence",
                "} else if (shouldRetireTail");
        String untouchedZero = slice(service,
                "Detached carrier lost its zero-ownership retirement fence",
                "} else {");
        require(!changedZero.contains("touched.put(") && !untouchedZero.contains("touched.put("),
                "an explicit zero removal can also flush a duplicate full snapshot");
        // The second literal includes a newline and eight spaces of indentation, so any change in
        // whitespace in the queue source fails this check.
        require(queue.contains("if (pickaxe.isEmpty() && shovel.isEmpty())")
                        && queue.contains("return;\n        } else if"),
                "defensive empty publication batch is not an explicit send no-op");
        require(queue.contains("final Runnable afterPublication;")
                        && queue.contains("final SculptDetachedPublicationPreparation preparation;")
                        && queue.contains("preparation.advance()")
                        && queue.contains("this::runAfterPublication"),
                "queued retry does not retain completion behind its durability checkpoint");
    }

    /**
     * The nine arguments form three revision, fingerprint and remainder groups. Only the first
     * case, where the first group equals the second group exactly, yields COMMITTED.
     */
    private static void restartRecoveryRequiresExactCommittedBytes() {
        // The two arrays differ only in their middle byte (64 against 65). This gives a
        // post-extraction fingerprint and a distinct older one.
        long expected = SculptVolumeField.fingerprintDensity(new byte[]{0, 64, -1});
        long old = SculptVolumeField.fingerprintDensity(new byte[]{0, 65, -1});
        require(SculptDetachedPublicationQueue.classifyRecoveryState(
                        8L, expected, 17, 8L, expected, 17, 7L, old, 17)
                        == SculptDetachedPublicationQueue.RecoveryState.COMMITTED,
                "exact post-extraction bytes were not recoverable");
        // A first group equal to the third group (7, old, 17) is treated as the snapshot from
        // before the commit.
        require(SculptDetachedPublicationQueue.classifyRecoveryState(
                        7L, old, 17, 8L, expected, 0, 7L, old, 17)
                        == SculptDetachedPublicationQueue.RecoveryState.UNCOMMITTED,
                "pre-extraction snapshot was not classified as stale dormant ownership");
        // A first group of revision 8, the old fingerprint and remainder 17 matches the third
        // group exactly, so the result is UNCOMMITTED even though its revision equals the second
        // group's.
        require(SculptDetachedPublicationQueue.classifyRecoveryState(
                        8L, old, 17, 8L, expected, 0, 8L, old, 17)
                        == SculptDetachedPublicationQueue.RecoveryState.UNCOMMITTED,
                "same-revision exact precommit window could duplicate terrain and debris");
        // Revision 9 is newer than both reference groups, so the result is AMBIGUOUS rather than
        // either outcome.
        require(SculptDetachedPublicationQueue.classifyRecoveryState(
                        9L, old, 17, 8L, expected, 0, 7L, old, 17)
                        == SculptDetachedPublicationQueue.RecoveryState.AMBIGUOUS,
                "later terrain edit was incorrectly discarded or published");
        // Revision 5 with an altered fingerprint matches neither reference group.
        require(SculptDetachedPublicationQueue.classifyRecoveryState(
                        5L, old ^ 0x55L, 17, 8L, expected, 0, 7L, old, 17)
                        == SculptDetachedPublicationQueue.RecoveryState.AMBIGUOUS,
                "arbitrary older source was incorrectly discarded as precommit");
        // Everything matches the third group except the remainder (18 against 17), and that alone
        // is enough to make the result AMBIGUOUS.
        require(SculptDetachedPublicationQueue.classifyRecoveryState(
                        7L, old, 18, 8L, expected, 0, 7L, old, 17)
                        == SculptDetachedPublicationQueue.RecoveryState.AMBIGUOUS,
                "different harvest remainder was incorrectly discarded as precommit");
        // The revision and fingerprint match the second group, but remainder 1 differs from its 0.
        require(SculptDetachedPublicationQueue.classifyRecoveryState(
                        8L, expected, 1, 8L, expected, 0, 7L, old, 17)
                        == SculptDetachedPublicationQueue.RecoveryState.AMBIGUOUS,
                "wrong post-extraction harvest remainder was accepted as committed");
    }

    /**
     * Each check changes a single byte away from an all-zero array. The first byte is reset before
     * the last one is set, so only one byte differs from the base at a time.
     */
    private static void densityFingerprintCoversEveryScalarByte() {
        byte[] base = new byte[729];
        long initial = SculptVolumeField.fingerprintDensity(base);
        base[0] = 1;
        require(initial != SculptVolumeField.fingerprintDensity(base),
                "first scalar byte is absent from the publication fingerprint");
        base[0] = 0;
        base[base.length - 1] = 1;
        require(initial != SculptVolumeField.fingerprintDensity(base),
                "last scalar byte is absent from the publication fingerprint");
    }

    /**
     * Counts matches that do not overlap, because the search resumes after each match. For
     * example, "aaaa" with "aa" gives 2. The needle must be non-empty, because an empty needle
     * never advances from.
     */
    private static int occurrences(String source, String needle) {
        int count = 0;
        for (int from = 0; (from = source.indexOf(needle, from)) >= 0; from += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * Returns the text from the start marker up to, but not including, the first end marker after
     * it. It fails if either marker is absent.
     */
    private static String slice(String source, String startMarker, String endMarker) {
        int start = source.indexOf(startMarker);
        int end = start < 0 ? -1 : source.indexOf(endMarker, start);
        require(start >= 0 && end > start, "missing source-contract boundary");
        return source.substring(start, end);
    }

    /**
     * Throws AssertionError directly, so the check runs whether or not assertions are enabled with
     * -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
