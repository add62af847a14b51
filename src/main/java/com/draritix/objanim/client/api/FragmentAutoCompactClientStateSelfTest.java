/*
 * Runs as a standalone main that walks the client auto-compact cache through a reset, a disabled
 * snapshot, an enabled snapshot and a second reset. It throws IllegalStateException at the first
 * failed check and prints a pass line otherwise.
 */
package com.draritix.objanim.client.api;

public final class FragmentAutoCompactClientStateSelfTest {
    private FragmentAutoCompactClientStateSelfTest() {
    }

    public static void main(String[] args) {
        // Starting with reset keeps state left by earlier code in the same JVM from affecting the
        // checks that follow.
        FragmentAutoCompactClient.reset();
        require(!FragmentAutoCompactClient.hasServerState(), "fresh connection does not expose the previous server's state");
        require(FragmentAutoCompactClient.isEnabled(), "unknown state retains the documented enabled default");

        FragmentAutoCompactClient.acceptServerState(false);
        require(FragmentAutoCompactClient.hasServerState() && !FragmentAutoCompactClient.isEnabled(),
                "an authoritative disabled snapshot becomes visible atomically");

        FragmentAutoCompactClient.acceptServerState(true);
        require(FragmentAutoCompactClient.hasServerState() && FragmentAutoCompactClient.isEnabled(),
                "a later authoritative enabled snapshot replaces the old value");

        FragmentAutoCompactClient.reset();
        require(!FragmentAutoCompactClient.hasServerState() && FragmentAutoCompactClient.isEnabled(),
                "logout/login reset removes stale disabled state");
        System.out.println("Fragment auto-compact client state self-test passed");
    }

    /**
     * The message names the broken expectation and carries a fixed prefix, so the thrown error
     * reads as a self-test failure.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Fragment auto-compact client state self-test failed: " + message);
        }
    }
}
