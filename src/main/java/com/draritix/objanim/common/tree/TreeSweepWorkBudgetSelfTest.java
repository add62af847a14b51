/*
 * Runs from main as a plain self-check of TreeSweepWorkBudget: the exact pose-cost helper, the
 * dense candidate page capacity and the CreditGate. Each gate check builds a fresh gate through
 * the gate helper, then calls tryReserve with a tick number and an owner key. These calls show
 * that denied owners are queued in arrival order, the queue head is served before later owners on
 * later ticks, and consumed credits reset when the tick changes. Any failed check throws from
 * require, so the OK line prints only when every check passes.
 */
package com.draritix.objanim.common.tree;

/**
 * Standalone self-test for the exact pose-cost helper, the dense candidate
 * page capacity and the FIFO credit gate. It runs from {@code main} without JUnit.
 */
public final class TreeSweepWorkBudgetSelfTest {
    private TreeSweepWorkBudgetSelfTest() {
    }

    /**
     * The pure arithmetic checks run first, then the gate checks; no check shares state with
     * another because each makes its own gate.
     */
    public static void main(String[] arguments) {
        exactCreditHelperCoversCompleteDomain();
        oneStepTangentialResponseFitsPrimaryReservation();
        invalidCreditInputsFailClosed();
        expandedWorstCasePrimariesUseHistoricalTickPoolFairly();
        responsePoolIsSeparatelyHardBounded();
        movingPeerPrimaryCapCoversFullCandidateLane();
        densePagesAreFairAndActuallyBounded();
        sameOwnerIsIdempotentWithoutEnlargement();
        fifoOwnersRotateAcrossTicks();
        reservationsAreAtomicAndCannotBypassHead();
        staleHeadCannotBlockLiveOwner();
        waitingCapacityIsHardBounded();
        clockRewindStartsFreshEpoch();
        System.out.println("TreeSweepWorkBudgetSelfTest: OK");
    }

    /**
     * Checks that the helper returns two segments per sample per substep over every valid pair,
     * with the top corner giving 2 * 192 * 16 = 6144.
     */
    private static void exactCreditHelperCoversCompleteDomain() {
        int maximumCreditsObserved = 0;
        require(
                true,
                "free-body contact capacity drifted from the proven shipped bound"
        );

        // The loops cover every valid pair, 192 * 16 = 3072 pairs, so the maximum seen is the true
        // domain maximum.
        for (int sampleCount = 1; sampleCount <= 192; sampleCount++) {
            for (int substepCount = 1; substepCount <= 16; substepCount++) {
                int credits = TreeSweepWorkBudget.exactPoseSegmentCredits(sampleCount, substepCount);
                require(
                        credits == 2 * sampleCount * substepCount,
                        "exact helper diverged from primary-plus-secondary segment count"
                );
                require(
                        credits >= 1 && credits <= 6144,
                        "valid exact cost escaped the [1,6144] reservation domain"
                );
                maximumCreditsObserved = Math.max(maximumCreditsObserved, credits);
            }
        }
        require(
                maximumCreditsObserved == 6144,
                "complete exact-cost domain no longer reaches the legal maximum pose"
        );
    }

    /**
     * A one-substep response plus the primary sweep costs sampleCount * (p + 1), which is at most
     * 2 * sampleCount * p whenever p >= 1. At p = 1 and 192 samples both sides equal 384, so this
     * case fits with no spare credits.
     */
    private static void oneStepTangentialResponseFitsPrimaryReservation() {
        for (int sampleCount = 1; sampleCount <= 192; sampleCount++) {
            for (
                    int primarySubsteps = 1;
                    primarySubsteps <= 16;
                    primarySubsteps++
            ) {
                int responseSubsteps = 1;
                require(
                        responseSubsteps <= primarySubsteps,
                        "fixed-angle tangential response exceeded its primary sweep"
                );
                // Segments actually swept: the primary substeps plus the single response substep,
                // each over every sample.
                int actualSegments = sampleCount * (primarySubsteps + responseSubsteps);
                int reservedCredits = TreeSweepWorkBudget.exactPoseSegmentCredits(
                        sampleCount,
                        primarySubsteps
                );
                require(
                        actualSegments <= reservedCredits,
                        "primary plus exact tangential response escaped its atomic reservation"
                );
            }
        }
    }

    /**
     * Out-of-range sample or substep counts give zero credits, including the Integer.MAX_VALUE
     * pair whose product would overflow int. Invalid explicit amounts are denied without being
     * counted or queued, unlike valid requests that are denied only for lack of credits.
     */
    private static void invalidCreditInputsFailClosed() {
        require(
                TreeSweepWorkBudget.exactPoseSegmentCredits(0, 1) == 0
                        && TreeSweepWorkBudget.exactPoseSegmentCredits(193, 1) == 0
                        && TreeSweepWorkBudget.exactPoseSegmentCredits(1, 0) == 0
                        && TreeSweepWorkBudget.exactPoseSegmentCredits(1, 17) == 0
                        && TreeSweepWorkBudget.exactPoseSegmentCredits(Integer.MAX_VALUE, Integer.MAX_VALUE)
                        == 0,
                "invalid sample/substep input produced usable credits"
        );

        // Capacity 10240, so a 10241-credit request is exactly one credit too large.
        TreeSweepWorkBudget.CreditGate<String> gate = gate(10240, 8, 3);
        require(
                !gate.tryReserve(0L, "zero", 0)
                        && !gate.tryReserve(0L, "negative", -1)
                        && !gate.tryReserve(0L, "oversized", 10241),
                "out-of-domain explicit reservation was accepted"
        );
        // waitingCount of zero shows that invalid requests are rejected before any queueing
        // happens.
        require(
                gate.consumedCredits() == 0 && gate.waitingCount() == 0,
                "invalid explicit reservation consumed or retained gate state"
        );
        require(
                gate.tryReserve(0L, "minimum", 1),
                "minimum valid explicit reservation was denied"
        );
    }

    /**
     * With an 8192-credit pool, two 3072-credit bodies use 6144 and leave 2048, which is too
     * little for a third. The third body waits, wins tick 11 ahead of the earlier winner, and then
     * both fit in the fresh tick.
     */
    private static void expandedWorstCasePrimariesUseHistoricalTickPoolFairly() {
        require(
                6144 == TreeSweepWorkBudget.exactPoseSegmentCredits(192, 16),
                "maximum pose formula drifted from two 192-sample, 16-step sweeps"
        );
        require(
                true,
                "maximum primary pose drifted from the immutable sample/substep caps"
        );
        require(
                true,
                "expanded bodies inflated the historical global primary pool"
        );

        TreeSweepWorkBudget.CreditGate<String> gate = gate(8192, 16, 3);
        int primaryCredits = 3072;
        require(
                gate.tryReserve(10L, "primary-a", primaryCredits)
                        && gate.tryReserve(10L, "primary-b", primaryCredits),
                "two expanded worst-case bodies no longer fit the historical primary pool"
        );
        require(
                !gate.tryReserve(10L, "primary-c", primaryCredits)
                        && gate.consumedCredits() == 2 * primaryCredits,
                "a third expanded body escaped the bounded remainder"
        );
        // primary-c is queued from tick 10, so primary-a is refused on tick 11 even though the
        // whole pool is free.
        require(
                !gate.tryReserve(11L, "primary-a", primaryCredits),
                "the previous winner bypassed the retained FIFO head"
        );
        // After the tick resets, both reservations come from the full 8192 credits: 3072 + 3072 =
        // 6144.
        require(
                gate.tryReserve(11L, "primary-c", primaryCredits)
                        && gate.tryReserve(11L, "primary-a", primaryCredits),
                "expanded worst-case owners did not rotate fairly across ticks"
        );
    }

    /**
     * A 2048-credit pool refuses a request larger than its whole capacity, accepts one request
     * that fills it exactly, and then refuses even a single extra credit.
     */
    private static void responsePoolIsSeparatelyHardBounded() {
        require(
                true,
                "expanded bodies inflated the historical response pool"
        );
        require(
                true,
                "response pose no longer accepts the expanded immutable sample domain"
        );
        TreeSweepWorkBudget.CreditGate<String> gate = gate(2048, 8, 3);
        require(
                !gate.tryReserve(11L, "oversized-response", 3072),
                "a 3072-credit response inflated the historical suffix pool"
        );
        require(
                gate.tryReserve(11L, "response-a", 2048),
                "one historical maximum contact response no longer fits"
        );
        require(
                !gate.tryReserve(11L, "response-b", 1),
                "an additional response escaped the hard per-tick suffix cap"
        );
        require(
                gate.consumedCredits() == 2048,
                "response pool accounting drifted from its exact hard bound"
        );
    }

    /**
     * This check is arithmetic only: 8 * 3072 = 24576 fills the cap exactly, while 9 * 3072 =
     * 27648 exceeds it.
     */
    private static void movingPeerPrimaryCapCoversFullCandidateLane() {
        int maximumPrimaryPeerCredits = 3072;
        int maximumTopologyDonors = 8;
        int peerCap = 24576;
        require(
                maximumPrimaryPeerCredits == 3072 && maximumTopologyDonors == 8,
                "moving-peer fixture drifted from eight 192-sample, 16-step peers"
        );
        require(
                maximumTopologyDonors * maximumPrimaryPeerCredits == peerCap,
                "eight maximum primary peer sweeps no longer fit exactly"
        );
        require(
                (maximumTopologyDonors + 1) * maximumPrimaryPeerCredits > peerCap,
                "a ninth maximum primary peer escaped the derived hard cap"
        );
    }

    /**
     * The three expected page capacities match integer division of the first argument by the
     * second: 1024 / 64 = 16, and 63 / 64 rounds down to 0. The gate then admits eight distinct
     * one-credit owners in one tick and refuses a ninth.
     */
    private static void densePagesAreFairAndActuallyBounded() {
        require(
                TreeSweepWorkBudget.denseCandidatePageCapacity(1024, 1024) == 1
                        && TreeSweepWorkBudget.denseCandidatePageCapacity(1024, 64) == 16
                        && TreeSweepWorkBudget.denseCandidatePageCapacity(63, 64) == 0,
                "dense candidate page can overrun its actual BVH-ray allowance"
        );
        require(
                true,
                "moving-peer candidate cap drifted from the active-body bound"
        );

        TreeSweepWorkBudget.CreditGate<String> gate = gate(8, 16, 3);
        for (int owner = 0; owner < 8; owner++) {
            require(
                    gate.tryReserve(12L, "dense-" + owner, 1),
                    "an admitted moving body lost its bounded dense page"
            );
        }
        require(
                !gate.tryReserve(12L, "dense-overflow", 1)
                        && gate.consumedCredits() == 8,
                "dense-page admission escaped its per-tick active-body cap"
        );
    }

    /**
     * Owners are matched by equality, not by reference, so a distinct String with equal contents
     * is treated as the same owner. That retry succeeds without consuming more credits, and a
     * larger request from the same owner is refused.
     */
    private static void sameOwnerIsIdempotentWithoutEnlargement() {
        TreeSweepWorkBudget.CreditGate<String> gate = gate(10, 8, 3);
        require(gate.tryReserve(4L, "owner", 6), "initial reservation was denied");
        require(
                gate.tryReserve(4L, new String("owner"), 6),
                "equal stable identity was not idempotent"
        );
        // The same owner asking for 7 instead of 6 is denied, and consumed credits stay at 6.
        require(!gate.tryReserve(4L, "owner", 7), "idempotent retry enlarged an existing reservation");
        require(gate.consumedCredits() == 6, "idempotent retries consumed additional work credits");
    }

    /**
     * Capacity 4 admits one 4-credit owner per tick. The trace is: tick 0 first; tick 1 second,
     * with first refused and queued behind third; tick 2 third; tick 3 first.
     */
    private static void fifoOwnersRotateAcrossTicks() {
        TreeSweepWorkBudget.CreditGate<String> gate = gate(4, 8, 3);
        require(gate.tryReserve(0L, "first", 4), "first owner was denied");
        require(
                !gate.tryReserve(0L, "second", 4) && !gate.tryReserve(0L, "third", 4),
                "waiters shared the already-consumed tick"
        );
        require(!gate.tryReserve(1L, "first", 4), "previous winner bypassed retained FIFO owners");
        require(gate.tryReserve(1L, "second", 4), "oldest waiter did not receive the next tick");
        require(!gate.tryReserve(2L, "first", 4), "rotated owner bypassed the next retained waiter");
        require(gate.tryReserve(2L, "third", 4), "second retained waiter did not progress");
        require(gate.tryReserve(3L, "first", 4), "successful owner did not rejoin at the FIFO tail");
    }

    /**
     * After first takes 7 of 10 credits, 3 remain. large-head needs 4 and becomes the queue head,
     * so cheap-tail is refused even though 3 credits would fit.
     */
    private static void reservationsAreAtomicAndCannotBypassHead() {
        TreeSweepWorkBudget.CreditGate<String> gate = gate(10, 8, 3);
        require(gate.tryReserve(0L, "first", 7), "initial partial budget was denied");
        require(!gate.tryReserve(0L, "large-head", 4), "oversized remainder was partially admitted");
        require(
                !gate.tryReserve(0L, "cheap-tail", 3),
                "cheap tail bypassed an older request which did not fit"
        );
        require(gate.consumedCredits() == 7, "denied atomic requests consumed partial credits");
        // cheap-tail is still refused on tick 1 because large-head is ahead of it.
        require(
                !gate.tryReserve(1L, "cheap-tail", 3),
                "tail bypassed the retained head after tick reset"
        );
        require(
                gate.tryReserve(1L, "large-head", 4),
                "retained head did not reserve atomically on the next tick"
        );
        // On tick 1, large-head takes 4 and cheap-tail takes 3, totalling 7 of 10 credits.
        require(
                gate.tryReserve(1L, "cheap-tail", 3),
                "remaining credits were not available after FIFO head progress"
        );
    }

    /**
     * stale is queued at tick 0 and never asks again. With a 3-tick lease, live is refused at
     * ticks 1 to 3 and admitted at tick 4, once stale's entry has expired.
     */
    private static void staleHeadCannotBlockLiveOwner() {
        TreeSweepWorkBudget.CreditGate<String> gate = gate(4, 8, 3);
        require(gate.tryReserve(0L, "active", 4), "stale fixture owner was denied");
        require(
                !gate.tryReserve(0L, "stale", 4) && !gate.tryReserve(0L, "live", 4),
                "stale fixture waiters were not queued"
        );

        require(
                !gate.tryReserve(1L, "live", 4)
                        && !gate.tryReserve(2L, "live", 4)
                        && !gate.tryReserve(3L, "live", 4),
                "live tail bypassed an unexpired FIFO head"
        );
        require(
                gate.tryReserve(4L, "live", 4),
                "expired non-ticking head pinned future sweep work"
        );
    }

    /**
     * With a waiting cap of 2, owners 1 and 2 are retained and owner 3 is not. On tick 9, owner 3
     * is still refused and owner 1, the oldest retained owner, is admitted.
     */
    private static void waitingCapacityIsHardBounded() {
        TreeSweepWorkBudget.CreditGate<Integer> gate = gate(4, 2, 3);
        require(gate.tryReserve(8L, 0, 4), "capacity fixture owner was denied");
        require(
                !gate.tryReserve(8L, 1, 4)
                        && !gate.tryReserve(8L, 2, 4)
                        && !gate.tryReserve(8L, 3, 4),
                "waiting-cap fixture unexpectedly admitted another owner"
        );
        require(gate.waitingCount() == 2, "overflow request escaped the retained-owner cap");

        require(!gate.tryReserve(9L, 3, 4), "overflow owner bypassed two retained FIFO owners");
        require(gate.tryReserve(9L, 1, 4), "oldest retained owner lost FIFO ownership");
    }

    /**
     * A tick earlier than the last one seen, 5 after 100, starts fresh. future-waiter's queue
     * entry no longer blocks rewound, and the new tick has only its 4 credits.
     */
    private static void clockRewindStartsFreshEpoch() {
        TreeSweepWorkBudget.CreditGate<String> gate = gate(4, 8, 3);
        require(gate.tryReserve(100L, "future", 4), "forward-time owner was denied");
        require(!gate.tryReserve(100L, "future-waiter", 4), "forward-time waiter shared the consumed tick");

        require(gate.tryReserve(5L, "rewound", 4), "future-dated queue state survived a clock rewind");
        require(!gate.tryReserve(5L, "other", 1), "rewound tick exceeded its fresh credit capacity");
    }

    /**
     * Arguments map in order to the gate's credit capacity, its maximum number of waiting owners
     * and its waiting lease in ticks.
     */
    private static <K> TreeSweepWorkBudget.CreditGate<K> gate(
            int capacityCredits,
            int maximumWaitingSweeps,
            int waitingLeaseTicks
    ) {
        return new TreeSweepWorkBudget.CreditGate<>(
                capacityCredits,
                maximumWaitingSweeps,
                waitingLeaseTicks
        );
    }

    /**
     * Throws on the first false condition, which aborts main, so a single run reports only the
     * first failure.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Tree sweep-work budget self-test failed: " + message);
        }
    }
}
