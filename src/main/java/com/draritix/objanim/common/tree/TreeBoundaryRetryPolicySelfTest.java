/*
 * Runs a fixed sequence of checks against TreeBoundaryRetryPolicy's countdown and throws on the
 * first broken expectation. Each check builds a state through unloaded(), resolved() or the State
 * constructor and feeds it through tick(state, wake). Each returned Attempt's state is carried
 * into the next tick, so the checks pin down the retry rhythm, what an early wake does and how
 * out-of-range cooldowns are clamped.
 */
package com.draritix.objanim.common.tree;

/** Deterministic checks for the tree-boundary retry countdown state machine. */
public final class TreeBoundaryRetryPolicySelfTest {
    private TreeBoundaryRetryPolicySelfTest() {}

    /**
     * The checks run in a fixed order, and the first failing require throws, which stops main
     * before the OK line is printed.
     */
    public static void main(String[] args) {
        unloadedPoseIsHeldForFullInterval();
        repeatedUnloadedRetriesStayBounded();
        explicitWakeRetriesImmediatelyButKeepsHold();
        successfulLoadedQueryReleasesHold();
        hostileStateIsCanonicalized();
        System.out.println("TreeBoundaryRetryPolicySelfTest: OK");
    }

    /**
     * Nineteen ticks must pass without a retry while the pose stays held, and only the twentieth
     * tick may report a retry, which still keeps the hold.
     */
    private static void unloadedPoseIsHeldForFullInterval() {
        TreeBoundaryRetryPolicy.State state = TreeBoundaryRetryPolicy.unloaded();
        require(state.holdExactPose(), "UNLOADED must retain the last exact safe pose");

        for (int tick = 1; tick < 20; tick++) {
            TreeBoundaryRetryPolicy.Attempt attempt = TreeBoundaryRetryPolicy.tick(state, false);
            require(!attempt.retryCollision(), "ordinary retry must not run before the twentieth tick");
            require(attempt.holdExactPose(), "countdown may never interpret an unloaded boundary as free space");
            state = attempt.state();
        }

        // The state after tick 19 is carried in, so this is the twentieth call to tick.
        TreeBoundaryRetryPolicy.Attempt due = TreeBoundaryRetryPolicy.tick(state, false);
        require(due.retryCollision(), "twentieth tick authorizes exactly one retry");
        require(due.holdExactPose(), "retry is speculative until the loaded collision result succeeds");
    }

    /**
     * Requires the countdown to restart after every due retry rather than retrying on each later
     * tick.
     */
    private static void repeatedUnloadedRetriesStayBounded() {
        TreeBoundaryRetryPolicy.State state = TreeBoundaryRetryPolicy.unloaded();
        int retries = 0;
        int simulatedTicks = 100;
        for (int tick = 0; tick < simulatedTicks; tick++) {
            TreeBoundaryRetryPolicy.Attempt attempt = TreeBoundaryRetryPolicy.tick(state, false);
            if (attempt.retryCollision()) retries++;
            state = attempt.state();
        }
        // 100 ticks at one retry per 20 ticks gives exactly 5 retries, at calls 20, 40, 60, 80 and
        // 100.
        require(retries == 5, "persistent UNLOADED state retries deterministically once per twenty ticks");
        require(state.holdExactPose(), "persistent boundary remains frozen after every retry");
    }

    /**
     * After three quiet ticks, a tick with wake set to true must retry at once.
     */
    private static void explicitWakeRetriesImmediatelyButKeepsHold() {
        TreeBoundaryRetryPolicy.State state = TreeBoundaryRetryPolicy.unloaded();
        for (int tick = 0; tick < 3; tick++) {
            state = TreeBoundaryRetryPolicy.tick(state, false).state();
        }
        TreeBoundaryRetryPolicy.Attempt wake = TreeBoundaryRetryPolicy.tick(state, true);
        require(wake.retryCollision(), "chunk notification may wake a boundary retry early");
        require(wake.holdExactPose(), "explicit wake cannot advance through still-unverified terrain");
        // The early retry must reset the countdown to the full 20, not to the 17 that were left.
        require(wake.state().ticksUntilRetry() == 20,
                "early wake restarts the full ordinary retry interval");
    }

    /**
     * A resolved state must not hold the pose, and each tick must keep reporting a retry.
     */
    private static void successfulLoadedQueryReleasesHold() {
        TreeBoundaryRetryPolicy.State state = TreeBoundaryRetryPolicy.resolved();
        require(!state.holdExactPose(), "loaded collision success clears boundary hold");
        TreeBoundaryRetryPolicy.Attempt normal = TreeBoundaryRetryPolicy.tick(state, false);
        require(normal.retryCollision() && !normal.holdExactPose(),
                "ready state leaves ordinary per-tick collision scheduling untouched");
    }

    /**
     * The State constructor itself must clamp the cooldown: Integer.MAX_VALUE becomes 20 and
     * Integer.MIN_VALUE becomes 1, so the countdown stays within 1 to 20.
     */
    private static void hostileStateIsCanonicalized() {
        TreeBoundaryRetryPolicy.State huge = new TreeBoundaryRetryPolicy.State(true, Integer.MAX_VALUE);
        TreeBoundaryRetryPolicy.State negative = new TreeBoundaryRetryPolicy.State(true, Integer.MIN_VALUE);
        require(huge.ticksUntilRetry() == 20,
                "hostile large cooldown is clamped to the hard bound");
        require(negative.ticksUntilRetry() == 1,
                "hostile negative cooldown remains safe and makes bounded progress");
        require(!new TreeBoundaryRetryPolicy.State(false, Integer.MAX_VALUE).holdExactPose(),
                "non-waiting state cannot retain a corrupt cooldown or frozen pose");
    }

    /**
     * Prefixes the message so a failure names this self-test.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Tree boundary retry self-test failed: " + message);
        }
    }
}
