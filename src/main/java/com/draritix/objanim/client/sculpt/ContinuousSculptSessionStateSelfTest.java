/*
 * Drives one ContinuousSculptSessionState through a fixed sequence of calls, where each step
 * depends on the state left by the last. The sequence is: first world, cooldown arm, world swap,
 * time rollback, logout, then re-entry. It throws an AssertionError at the first broken
 * expectation.
 */
package com.draritix.objanim.client.sculpt;

public final class ContinuousSculptSessionStateSelfTest {
    private ContinuousSculptSessionStateSelfTest() {
    }

    public static void main(String[] args) {
        ContinuousSculptSessionState state = new ContinuousSculptSessionState();
        Object oldWorld = new Object();
        Object newWorld = new Object();

        // The first observe resets because the stored identity starts as null.
        require(state.observe(oldWorld, 19_706L), "initial world did not reset state");
        require(state.ready(true, 19_706L), "initial shovel was not ready");
        state.arm(true, 19_706L, 6);
        // Arming at 19706 for 6 ticks makes the shovel ready at 19712, so 19711 is still blocked.
        require(!state.ready(true, 19_711L), "same-world cooldown was skipped");
        require(state.ready(false, 19_706L), "shovel cooldown leaked into pickaxe");

        // A different world object must not inherit the old world's shovel cooldown.
        require(state.observe(newWorld, 770L), "world identity change was not detected");
        require(state.ready(true, 770L), "old-world shovel tick blocked the new world");

        // The same world reference with game time rolled backwards is a new session.
        state.arm(true, 780L, 6);
        // arm does not move the last observed tick, so 100 is compared against 770 and counts as
        // going backwards.
        require(state.observe(newWorld, 100L), "backwards game time was not detected");
        require(state.ready(true, 100L), "time rollback retained an unreachable cooldown");

        require(state.observe(null, 0L), "logout did not clear the session");
        // After logout the stored identity is null, so any real world differs from it and resets.
        require(state.observe(newWorld, 5L), "world re-entry did not create a new session");
        require(state.ready(true, 5L), "logout/re-entry retained a cooldown");
        System.out.println("ContinuousSculptSessionStateSelfTest: OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
