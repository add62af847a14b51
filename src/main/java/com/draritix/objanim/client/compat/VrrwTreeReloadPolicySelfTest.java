/*
 * Runs the static decision helpers of VrrwTreeReloadPolicy from a plain main method, with no test
 * framework. Each check group calls the policy with chosen arguments and hands the outcome to
 * require. require throws IllegalStateException on the first false condition, so later groups
 * never run and the OK line prints only when all five groups pass. The groups share no state, so
 * their order does not matter.
 */
package com.draritix.objanim.client.compat;

import java.util.List;

/** Standalone self-test for the VRRW tree reload policy; throws on the first failed expectation. */
public final class VrrwTreeReloadPolicySelfTest {
    private VrrwTreeReloadPolicySelfTest() {}

    /**
     * Any failure escapes main as an exception, which ends a standalone run with a stack trace
     * instead of the OK line.
     */
    public static void main(String[] args) {
        pristineLegacyMayUseCurrentTopology();
        everyComponentAddressedLegacyStateFailsClosed();
        signedStateRequiresAnExactTopology();
        nearestComponentFallbackIsCoordinateOnlyLegacy();
        historyBudgetAndProtectedLruAreHardBounded();
        System.out.println("VrrwTreeReloadPolicySelfTest: OK");
    }

    /**
     * The tuple (0, false, 0, -1, false) is the pristine baseline that every case in the next
     * group departs from by one argument.
     */
    private static void pristineLegacyMayUseCurrentTopology() {
        require(VrrwTreeReloadPolicy.mayBind(0L, 41L, false),
            "signature-zero pristine/height-only state may bind the current OBJ");
        require(!VrrwTreeReloadPolicy.topologyStateUsesComponentIds(0, false, 0, -1, false),
            "a pristine descriptor does not secretly depend on component numbering");
    }

    /**
     * Each array entry moves exactly one argument away from the pristine tuple. For the fourth
     * argument, -1 is the untouched value and 0 already counts as a dependency.
     */
    private static void everyComponentAddressedLegacyStateFailsClosed() {
        boolean[] dependencies = {
            VrrwTreeReloadPolicy.topologyStateUsesComponentIds(1, false, 0, -1, false),
            VrrwTreeReloadPolicy.topologyStateUsesComponentIds(0, true, 0, -1, false),
            VrrwTreeReloadPolicy.topologyStateUsesComponentIds(0, false, 3, -1, false),
            VrrwTreeReloadPolicy.topologyStateUsesComponentIds(0, false, 0, 0, false),
            VrrwTreeReloadPolicy.topologyStateUsesComponentIds(0, false, 0, -1, true)
        };
        // Each dependency is fed back into mayBind with stored signature 0 against current 41, so
        // any single component-addressed field must be enough to refuse binding.
        for (boolean dependency : dependencies) {
            require(dependency, "each persisted component-addressed field is topology-dependent");
            require(!VrrwTreeReloadPolicy.mayBind(0L, 41L, dependency),
                "ambiguous signature-zero component state must fail closed");
        }
    }

    /**
     * An equal non-zero pair (41, 41) binds even with the dependency flag true. A differing pair
     * (41, 42) refuses even with it false.
     */
    private static void signedStateRequiresAnExactTopology() {
        require(VrrwTreeReloadPolicy.mayBind(41L, 41L, true),
            "matching authored signatures bind regardless of component state");
        require(!VrrwTreeReloadPolicy.mayBind(41L, 42L, false),
            "a non-zero mismatch never binds even for otherwise pristine state");
    }

    /**
     * Only the pair (signature 0, component -1) may fall back to the nearest component. A stored
     * id or any non-zero signature rules it out.
     */
    private static void nearestComponentFallbackIsCoordinateOnlyLegacy() {
        require(VrrwTreeReloadPolicy.canUseLegacyNotchNearest(0L, -1),
            "coordinate-only legacy notch may resolve its nearest component");
        require(!VrrwTreeReloadPolicy.canUseLegacyNotchNearest(0L, 2),
            "legacy stored component ids may not be reinterpreted on current topology");
        require(!VrrwTreeReloadPolicy.canUseLegacyNotchNearest(41L, -1),
            "signed notches with no component id may not silently change addressing modes");
        require(!VrrwTreeReloadPolicy.canUseLegacyNotchNearest(42L, 2),
            "mismatched signed notches never use coordinate fallback");
    }

    /**
     * The limits are inclusive. At 16 sources, 96 × 1024 × 1024 = 100,663,296 bytes and 500,000
     * triangles the budget holds, and going one past any single limit exceeds it.
     */
    private static void historyBudgetAndProtectedLruAreHardBounded() {
        require(!VrrwTreeReloadPolicy.historyBudgetExceeded(16, 96L * 1024 * 1024, 500_000L),
            "the documented exact limits remain usable");
        require(VrrwTreeReloadPolicy.historyBudgetExceeded(17, 96L * 1024 * 1024, 500_000L),
            "the seventeenth CPU source forces eviction");
        require(VrrwTreeReloadPolicy.historyBudgetExceeded(1, 96L * 1024 * 1024 + 1, 1L),
            "one byte above 96 MiB forces eviction");
        require(VrrwTreeReloadPolicy.historyBudgetExceeded(1, 1L, 500_001L),
            "one triangle above 500k forces eviction");
        // The list is read eldest first, and the second argument names the entry that eviction
        // must skip.
        List<String> lru = List.of("eldest", "middle", "protected");
        require("eldest".equals(VrrwTreeReloadPolicy.eldestEvictable(lru, "protected")),
            "normal eviction selects the access-order eldest");
        require("middle".equals(VrrwTreeReloadPolicy.eldestEvictable(lru, "eldest")),
            "an in-flight remap protects itself and evicts the next eldest");
        // A null result means no entry can be evicted.
        require(VrrwTreeReloadPolicy.eldestEvictable(List.of("only"), "only") == null,
            "an oversized sole protected remap is rejected instead of escaping the cap");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("VRRW reload-policy self-test failed: " + message);
        }
    }
}
