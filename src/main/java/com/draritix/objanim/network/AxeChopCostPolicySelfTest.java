/*
 * Runs the chop cost policy's pure checks from a plain main method, with no game state involved.
 * It covers the two progress-advance validators first and then the decide truth table for
 * survival, creative, stale-owner and no-progress strokes. Every case goes through require, which
 * throws on the first false condition, so the closing success line prints only when all cases
 * hold.
 */
package com.draritix.objanim.network;

/** Policy assertions for one chop packet == one durability cost. */
public final class AxeChopCostPolicySelfTest {
    private AxeChopCostPolicySelfTest() {}

    public static void main(String[] args) {
        require(AxeChopCostPolicy.aggregateAdvanced(0L, 1L),
            "first aggregate hit costs once");
        require(AxeChopCostPolicy.aggregateAdvanced(7L, 8L),
            "completion hit costs once");
        require(AxeChopCostPolicy.aggregateAdvanced(19L, 20L),
            "another notch still costs once");
        // An equal before and after fails the after == before + 1 test, so a resent packet against
        // an already completed aggregate charges nothing.
        require(!AxeChopCostPolicy.aggregateAdvanced(8L, 8L),
            "completed retry is free");
        require(!AxeChopCostPolicy.aggregateAdvanced(2L, 4L),
            "jumped progress is rejected");
        // Zero is exactly -1 + 1, but the non-negative guard on before rejects the pair before
        // that comparison is reached.
        require(!AxeChopCostPolicy.aggregateAdvanced(-1L, 0L),
            "invalid progress is rejected");
        require(AxeChopCostPolicy.activeNotchAdvanced(0, 1, 8),
            "new active notch costs once");
        require(AxeChopCostPolicy.activeNotchAdvanced(1, 2, 8),
            "continued active notch costs once");
        require(AxeChopCostPolicy.activeNotchAdvanced(7, 8, 8),
            "active completion costs once");
        // The after == 1 branch ignores before entirely, so a fresh notch that replaces one
        // standing at 5 is still charged once.
        require(AxeChopCostPolicy.activeNotchAdvanced(5, 1, 8),
            "accepted replacement notch costs once");
        // With before at the maximum, after == 1 is false and before + 1 is 9, so nothing matches.
        require(!AxeChopCostPolicy.activeNotchAdvanced(8, 8, 8),
            "completed active-notch retry is free");
        require(!AxeChopCostPolicy.activeNotchAdvanced(2, 4, 8),
            "active-notch jump is rejected");
        // A maxProgress of 1 trips the maxProgress <= 1 guard, which returns false before the
        // after == 1 shortcut could accept the pair.
        require(!AxeChopCostPolicy.activeNotchAdvanced(0, 1, 1),
            "degenerate progress contract fails closed");

        // The decide arguments are, in order, progress advanced, authoritative owner and infinite
        // materials.
        AxeChopCostPolicy.Decision survival =
            AxeChopCostPolicy.decide(true, true, false);
        require(survival.acceptedMutation(), "accepted server mutation commits");
        require(survival.consumeDurability(), "survival mutation consumes durability");
        require(survival.awardItemUsedStat(), "survival mutation awards one use stat");
        AxeChopCostPolicy.Decision creative =
            AxeChopCostPolicy.decide(true, true, true);
        require(creative.acceptedMutation(), "creative mutation remains accepted");
        require(!creative.consumeDurability(), "creative axe keeps vanilla infinite durability");
        require(creative.awardItemUsedStat(), "creative accepted use still awards its stat");
        // A false owner makes accepted false, and both other flags are derived from accepted, so
        // all three come out false.
        AxeChopCostPolicy.Decision rejected =
            AxeChopCostPolicy.decide(true, false, false);
        require(!rejected.acceptedMutation() && !rejected.consumeDurability()
                && !rejected.awardItemUsedStat(),
            "stale owner or rollback has no cost");
        AxeChopCostPolicy.Decision unchanged =
            AxeChopCostPolicy.decide(false, true, false);
        require(!unchanged.acceptedMutation() && !unchanged.consumeDurability()
                && !unchanged.awardItemUsedStat(),
            "invalid or retry packet has no cost");
        System.out.println("Axe chop cost policy self-test passed.");
    }

    /**
     * A plain throw rather than an assert statement, so the checks run whether or not JVM
     * assertions are enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
