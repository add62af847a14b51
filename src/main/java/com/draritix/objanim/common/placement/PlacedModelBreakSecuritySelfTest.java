/*
 * Runs PlacedModelBreakSecurity's rules on fixed inputs from main and stops with an AssertionError
 * carrying the message of the first check that fails, printing OK only when every check passes.
 * The checks cover identity and revision binding, the per-tick packet gate, damage advancement and
 * heartbeat freshness, hardness, hit-distance comparison with its tolerance, and revision
 * wraparound.
 */
package com.draritix.objanim.common.placement;

import java.util.UUID;

/**
 * Executable regression checks for recycled entities, duplicate packets, and stale heartbeats.
 */
public final class PlacedModelBreakSecuritySelfTest {
    private PlacedModelBreakSecuritySelfTest() {}

    public static void main(String[] args) {
        // The two UUIDs only need to differ from each other; their values carry no meaning.
        UUID live = UUID.fromString("11111111-2222-3333-4444-555555555555");
        UUID recycled = UUID.fromString("aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee");

        require(PlacedModelBreakSecurity.matchesIdentity(live, 7, false, live, 7), "live UUID and revision are accepted");
        require(!PlacedModelBreakSecurity.matchesIdentity(live, 7, false, recycled, 7),
                "a recycled numeric entity id cannot substitute a different UUID");
        require(!PlacedModelBreakSecurity.matchesIdentity(live, 8, false, live, 7), "a stale selection revision is rejected");
        require(!PlacedModelBreakSecurity.matchesIdentity(live, 7, true, live, 7), "a removed target is rejected");

        PlacedModelBreakSecurity.TickGate gate = new PlacedModelBreakSecurity.TickGate();
        // With a budget of 2, the first two calls in tick 100 pass, the third fails, and the first
        // call in tick 101 passes again because the counter resets on a new tick.
        require(gate.tryAcquire(100L, 2) && gate.tryAcquire(100L, 2), "the normal start/progress budget is available in one tick");
        require(!gate.tryAcquire(100L, 2), "packet bursts cannot exceed the server-tick budget");
        require(gate.tryAcquire(101L, 2), "the packet budget resets on the next server tick");

        require(PlacedModelBreakSecurity.mayAdvance(50L, 49L), "one authoritative tick can advance damage");
        require(!PlacedModelBreakSecurity.mayAdvance(50L, 50L), "multiple packets in one tick cannot grant multiple damage steps");
        // 203 − 200 = 3, which is within the 3-tick grace; at 204 the gap is 4, so the heartbeat
        // is stale.
        require(PlacedModelBreakSecurity.heartbeatFresh(203L, 200L), "the two-tick client heartbeat has bounded scheduling grace");
        require(!PlacedModelBreakSecurity.heartbeatFresh(204L, 200L), "a missing stop packet cannot sustain breaking indefinitely");

        require(!PlacedModelBreakSecurity.mayBreakHardness(-1f, false),
                "survival cannot break an unbreakable source block through its entity proxy");
        require(PlacedModelBreakSecurity.mayBreakHardness(-1f, true), "creative retains its normal authority over unbreakable source blocks");
        require(!PlacedModelBreakSecurity.mayBreakHardness(Float.NaN, true), "non-finite custom hardness fails closed");

        require(PlacedModelBreakSecurity.strictlyNearer(0.25, 0.5), "the nearer exact model hit wins");
        // The values differ by 5e-8, which is within the 1e-7 tolerance, so they count as a tie.
        require(PlacedModelBreakSecurity.sameHitDistance(0.25, 0.25000005),
                "ambiguous overlapping model hits fail closed as a tie");
        require(!PlacedModelBreakSecurity.unobstructed(0.5, 0.25), "a nearer solid collider blocks the model");
        // 0.5 < 0.5 − 1e-7 is false, so at equal distance the collider blocks.
        require(!PlacedModelBreakSecurity.unobstructed(0.5, 0.5), "a solid collider owns an equal-distance tie");
        require(PlacedModelBreakSecurity.unobstructed(0.25, 0.5), "a collider behind the exact model hit does not block it");
        // Without the wrap, Integer.MAX_VALUE + 1 would overflow to Integer.MIN_VALUE; the rule
        // restarts at 1 instead.
        require(PlacedModelBreakSecurity.nextRevision(Integer.MAX_VALUE) == 1,
                "selection revision rollover never returns the uninitialized revision");

        System.out.println("PlacedModelBreakSecuritySelfTest: OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // An explicit throw fails the run even when the JVM is started without assertions
            // enabled.
            throw new AssertionError(message);
        }
    }
}
