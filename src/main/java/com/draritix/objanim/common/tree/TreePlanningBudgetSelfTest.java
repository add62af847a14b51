/*
 * Drives TickGate directly with String, Integer and Object owners and explicit tick numbers, with
 * no Minecraft level involved. main runs the scenarios in order. The first failed expectation
 * throws AssertionError and ends the run, so the OK line prints only when all scenarios pass. Each
 * scenario builds its own gate, so no state carries between them.
 */
package com.draritix.objanim.common.tree;

/** Dependency-free regression harness for the pure planning gate. */
public final class TreePlanningBudgetSelfTest {
    private TreePlanningBudgetSelfTest() {}

    public static void main(String[] args) {
        admitsOnlyOneOwnerPerTick();
        sameStableOwnerIsIdempotent();
        levelsHaveIndependentGates();
        clockRewindStartsAFreshEpoch();
        collectedOwnerFailsClosedForClaimedTick();
        nullOwnerDoesNotConsumeTick();
        waitingOwnersRotateFairly();
        staleHeadCannotBlockLiveOwner();
        waitingCapacityIsHardBounded();
        System.out.println("TreePlanningBudgetSelfTest: OK");
    }

    private static void admitsOnlyOneOwnerPerTick() {
        TreePlanningBudget.TickGate<String> gate = new TreePlanningBudget.TickGate<>();
        require(gate.tryClaim(40L, "first"), "first owner was denied");
        require(!gate.tryClaim(40L, "second"), "second owner shared one tick's slot");
        require(gate.tryClaim(41L, "second"), "next tick did not restore capacity");
    }

    private static void sameStableOwnerIsIdempotent() {
        TreePlanningBudget.TickGate<String> gate = new TreePlanningBudget.TickGate<>();
        // new String gives distinct but equal objects, so the retry is matched by equals, not
        // identity.
        require(gate.tryClaim(7L, new String("tree")), "initial owner was denied");
        require(gate.tryClaim(7L, new String("tree")), "equal stable identity was not idempotent");
        require(!gate.tryClaim(7L, "other"), "idempotent retry allowed a different owner through");
    }

    private static void levelsHaveIndependentGates() {
        // Two separate gates model two levels; the weak level map is not exercised here.
        TreePlanningBudget.TickGate<Integer> firstLevel = new TreePlanningBudget.TickGate<>();
        TreePlanningBudget.TickGate<Integer> secondLevel = new TreePlanningBudget.TickGate<>();
        require(firstLevel.tryClaim(100L, 1), "first level was denied");
        require(secondLevel.tryClaim(100L, 2), "independent level shared another level's cap");
    }

    private static void clockRewindStartsAFreshEpoch() {
        TreePlanningBudget.TickGate<String> gate = new TreePlanningBudget.TickGate<>();
        require(gate.tryClaim(100L, "future"), "initial forward-time claim failed");
        // Tick 5 is behind 100, so the gate clears its claim and queue and admits the first owner
        // of the new epoch.
        require(gate.tryClaim(5L, "rewound"), "clock rewind retained a future claim");
        require(!gate.tryClaim(5L, "other"), "rewound tick admitted two owners");
        // Long.MIN_VALUE is another rewind. Long.MAX_VALUE then moves forward onto an empty queue,
        // so both extremes are admitted.
        require(gate.tryClaim(Long.MIN_VALUE, "minimum"), "minimum tick was rejected");
        require(gate.tryClaim(Long.MAX_VALUE, "maximum"), "maximum tick was rejected");
    }

    private static void collectedOwnerFailsClosedForClaimedTick() {
        TreePlanningBudget.TickGate<Object> gate = new TreePlanningBudget.TickGate<>();
        Object owner = new Object();
        require(gate.tryClaim(9L, owner), "initial weak owner was denied");
        // With the claimed owner's reference cleared, even that owner is refused for tick 9. Tick
        // 10 drops the claim.
        gate.clearOwnerForTest();
        require(!gate.tryClaim(9L, owner), "cleared owner reopened an already-claimed tick");
        require(gate.tryClaim(10L, new Object()), "cleared owner blocked the next tick");
    }

    private static void nullOwnerDoesNotConsumeTick() {
        TreePlanningBudget.TickGate<String> gate = new TreePlanningBudget.TickGate<>();
        require(!gate.tryClaim(3L, null), "null owner was admitted");
        require(gate.tryClaim(3L, "valid"), "null owner consumed the tick's slot");
    }

    private static void waitingOwnersRotateFairly() {
        TreePlanningBudget.TickGate<String> gate = new TreePlanningBudget.TickGate<>();
        require(gate.tryClaim(1L, "first"), "first fair owner was denied");
        require(!gate.tryClaim(1L, "second"), "second fair owner shared the tick");
        // At tick 2, first is queued behind second, which was queued at tick 1. So second claims
        // tick 2, and first, now the head, claims tick 3.
        require(!gate.tryClaim(2L, "first"), "first owner bypassed the queued second owner");
        require(gate.tryClaim(2L, "second"), "queued second owner was not admitted next");
        require(gate.tryClaim(3L, "first"), "rotated first owner did not regain the slot");
    }

    private static void staleHeadCannotBlockLiveOwner() {
        // Lease 3: stale was last seen at tick 0, so at tick 4 its elapsed time of 4 exceeds 3. It
        // is expired before live is queued as head.
        TreePlanningBudget.TickGate<String> gate = new TreePlanningBudget.TickGate<>(4, 3);
        require(gate.tryClaim(0L, "active"), "stale-head fixture owner was denied");
        require(!gate.tryClaim(0L, "stale"), "stale fixture shared the first tick");
        require(gate.tryClaim(4L, "live"), "expired queue head blocked a live planner");
    }

    private static void waitingCapacityIsHardBounded() {
        // Capacity 2: owners 1 and 2 fill the queue at tick 8. Owner 3 gets no place then or at
        // tick 9, while 1 is still the head and claims tick 9.
        TreePlanningBudget.TickGate<Integer> gate = new TreePlanningBudget.TickGate<>(2, 3);
        require(gate.tryClaim(8L, 0), "capacity fixture owner was denied");
        require(!gate.tryClaim(8L, 1), "first waiter shared the claimed tick");
        require(!gate.tryClaim(8L, 2), "second waiter shared the claimed tick");
        require(!gate.tryClaim(8L, 3), "overflow waiter was admitted");
        require(!gate.tryClaim(9L, 3), "overflow waiter bypassed retained FIFO owners");
        require(gate.tryClaim(9L, 1), "first retained waiter lost FIFO ownership");
    }

    /**
     * Throws AssertionError directly, so the checks run even when the JVM has assert statements
     * disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
