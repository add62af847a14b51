/*
 * Runs standalone checks on the excavation target policies. main first calls four helpers that
 * test the weighted material winner and the convolution kernel. It then checks snow authority,
 * carrier density, corner ownership, carrier reuse and block-entity lookup predicates directly.
 * Every check goes through require, which throws an AssertionError with its message, so the first
 * broken expectation ends the run. The checks share no state, and each builds its own inputs.
 */
package com.draritix.objanim.common.sculpt;

public final class SurfaceExcavationTargetPolicySelfTest {
    private SurfaceExcavationTargetPolicySelfTest() {}

    public static void main(String[] args) {
        verifyBaselineConvolutionKernel();
        verifyPropertyVariantsShareOneWeightedMaterial();
        verifyWeightedCoWinnerUnion();
        verifyLiveMaterialWinnerCanChange();
        // Only this one true/false combination is pinned for the overlay renderer; other argument
        // combinations are not checked here.
        require(SurfaceNetDensityField.isVisualSnowOverlay(true, false),
                "fresh Snow Block left the visual overlay renderer");

        // A fresh Snow Block renders as a visual overlay but keeps structural excavation
        // authority; layer and powder snow do not.
        require(!SurfaceExcavationTargets.isNonStructuralSnow(false, false, false),
                "fresh Snow Block was excluded from structural excavation authority");
        // Each flag is checked alone: the all-false case above must stay structural, while setting
        // either the first or the second flag must make the snow non-structural.
        require(SurfaceExcavationTargets.isNonStructuralSnow(true, false, false),
                "layer snow became structural excavation material");
        require(SurfaceExcavationTargets.isNonStructuralSnow(false, true, false),
                "powder snow became structural excavation material");

        // Full Snow Block is native shovel material, either fresh or as a tread-deformed
        // full-source carrier with an owner and non-empty coverage; ordinary layer snow never is.
        require(SurfaceExcavationTargets.isStructuralSnowMaterial(true, false, false, false, 0),
                "fresh full Snow Block lost native shovel authority");
        // The accepted carrier case sets the second, third and fourth flags and passes a positive
        // count; each rejection below drops exactly one of those, so a failure names the lost
        // requirement. The fresh case above passes with a count of 0, so the count only matters on
        // the carrier path.
        require(SurfaceExcavationTargets.isStructuralSnowMaterial(false, true, true, true, 8),
                "tread-deformed full-source owner lost native shovel authority");
        require(!SurfaceExcavationTargets.isStructuralSnowMaterial(false, true, false, true, 8),
                "ordinary layer-snow footprint gained structural shovel authority");
        require(!SurfaceExcavationTargets.isStructuralSnowMaterial(false, true, true, false, 8),
                "malformed full-source carrier gained shovel authority without an owner");
        require(!SurfaceExcavationTargets.isStructuralSnowMaterial(false, true, true, true, 0),
                "empty full-source carrier remained shovel-authoritative");

        // Only eligible non-snow terrain enters the generic 9^3 excavation path; full Snow Block
        // and dedicated snow carriers do not.
        require(SurfaceExcavationTargets.genericSculptMaterialPolicy(true, false, false),
                "ordinary eligible terrain lost shared pickaxe/shovel geometry authority");
        // Of the four combinations checked, only true, false, false is accepted; true in the
        // second or third argument, or false in the first, must deny the generic path.
        require(!SurfaceExcavationTargets.genericSculptMaterialPolicy(true, true, false),
                "full Snow Block entered the generic 9^3 excavation path");
        require(!SurfaceExcavationTargets.genericSculptMaterialPolicy(true, false, true),
                "dedicated snow carrier entered the generic excavation path");
        require(!SurfaceExcavationTargets.genericSculptMaterialPolicy(false, false, false),
                "non-eligible terrain gained generic excavation authority");

        // The new generic Snow Block carrier must never be inferred as a footprint overlay. Legacy
        // owners retain their explicit marker or layer/powder identity.
        require(!ShovelSculptedBlockEntity.isGenericSnowOverlayMaterial(false, false, false),
                "new generic Snow Block carrier was mistaken for a footprint overlay");
        // Setting any one of the three flags alone must give overlay semantics, each tested
        // against the all-false new carrier above.
        require(ShovelSculptedBlockEntity.isGenericSnowOverlayMaterial(false, false, true),
                "explicit legacy Snow Block overlay marker was ignored");
        require(ShovelSculptedBlockEntity.isGenericSnowOverlayMaterial(true, false, false),
                "legacy generic layer-snow carrier lost overlay semantics");
        require(ShovelSculptedBlockEntity.isGenericSnowOverlayMaterial(false, true, false),
                "legacy generic powder-snow carrier lost overlay semantics");

        // The carrier predicate's result feeds straight into the base density, so true must map to
        // exactly 1.0 and false to exactly 0.0. Setting the third or fourth flag on an otherwise
        // identical carrier must switch it off. Exact float equality is used because both expected
        // values are constants.
        require(SurfaceNetDensityField.structuralCarrierBaseDensity(
                SurfaceExcavationTargets.isStructuralCarrierMaterial(true, true, false, false, false, true)) == 1.0F,
                "generic structural Snow Block carrier did not retain full baseline density");
        require(SurfaceNetDensityField.structuralCarrierBaseDensity(
                SurfaceExcavationTargets.isStructuralCarrierMaterial(true, true, true, false, false, true)) == 0.0F,
                "layer-snow overlay gained structural carrier density");
        require(SurfaceNetDensityField.structuralCarrierBaseDensity(
                SurfaceExcavationTargets.isStructuralCarrierMaterial(true, true, false, true, false, true)) == 0.0F,
                "powder-snow overlay gained structural carrier density");

        // Ties resolve by renderer corner order; visual overlay corners take no part in ownership.
        Object[] corners = {"stone", "dirt", "dirt", "stone", null, null, null, null};
        // Stone holds corners 0 and 3 and dirt holds 1 and 2, a two-to-two tie with four empty
        // corners, so the earliest corner, 0, is expected.
        boolean[] overlays = new boolean[8];
        require(SurfaceExcavationTargets.dominantCornerIndex(corners, overlays) == 0,
                "dominant owner tie did not retain renderer corner-zero order");
        // With corner 0 marked as overlay, stone keeps only corner 3 against dirt's corners 1 and
        // 2, so dirt wins and its first corner, 1, is expected.
        overlays[0] = true;
        require(SurfaceExcavationTargets.dominantCornerIndex(corners, overlays) == 1,
                "visual overlay corner participated in dominant material ownership");
        // A carrier of the other tool kind is reused only when it is not a visual snow carrier
        // and still has its original material.
        require(SurfaceExcavationService.canReuseExistingCarrier(
                SurfaceExcavationService.ToolKind.SHOVEL,
                SurfaceExcavationService.ToolKind.PICKAXE, false, true),
                "shovel did not reuse an existing non-snow pickaxe carrier");
        // Reuse is checked in both directions, so neither ordering of the two tool kinds is
        // favored.
        require(SurfaceExcavationService.canReuseExistingCarrier(
                SurfaceExcavationService.ToolKind.PICKAXE,
                SurfaceExcavationService.ToolKind.SHOVEL, false, true),
                "pickaxe did not reuse an existing non-snow shovel carrier");
        // Setting the third argument to true, or the fourth to false, must each deny reuse on its
        // own.
        require(!SurfaceExcavationService.canReuseExistingCarrier(
                SurfaceExcavationService.ToolKind.PICKAXE,
                SurfaceExcavationService.ToolKind.SHOVEL, true, true),
                "cross-kind excavation reused a visual snow carrier");
        require(!SurfaceExcavationService.canReuseExistingCarrier(
                SurfaceExcavationService.ToolKind.SHOVEL,
                SurfaceExcavationService.ToolKind.PICKAXE, false, false),
                "cross-kind excavation reused a carrier with no original material");
        // Only pickaxe or shovel carriers need a block-entity lookup during owner voting.
        require(!SurfaceExcavationTargets.isCarrierBlockKind(false, false),
                "ordinary terrain requested a block-entity lookup during owner voting");
        // Either carrier flag alone requires the lookup; both false is the ordinary terrain case
        // above.
        require(SurfaceExcavationTargets.isCarrierBlockKind(true, false),
                "pickaxe carrier skipped its required block-entity lookup");
        require(SurfaceExcavationTargets.isCarrierBlockKind(false, true),
                "shovel carrier skipped its required block-entity lookup");

        // Reached only when no require threw, so this line marks a full pass.
        System.out.println("SurfaceExcavationTargetPolicySelfTest: OK");
    }

    private static void verifyBaselineConvolutionKernel() {
        // Per-axis weights for remainder r over N subdivisions are N-r, N and r, summing to 2N;
        // at r = N/2 this is the 1:2:1 kernel.
        int resolution = 8;
        // With resolution 8, every remainder 0 through 7 is checked; for example, r = 3 must give
        // 5, 8 and 3, which sum to 16.
        for (int r = 0; r < resolution; r++) {
            int left = SurfaceExcavationTargets.baselineAxisWeight(r, -1);
            int center = SurfaceExcavationTargets.baselineAxisWeight(r, 0);
            int right = SurfaceExcavationTargets.baselineAxisWeight(r, 1);
            require(left + center + right == resolution * 2,
                    "baseline convolution lost normalized primal weight");
            require(left == resolution - r
                    && center == resolution
                    && right == r,
                    "baseline convolution no longer matches trilinear x 2-cell average");
        }
        // At r = 0 the weights are 8, 8 and 0, so nothing is drawn from the positive side.
        require(SurfaceExcavationTargets.baselineAxisWeight(0, 1) == 0,
                "integer lattice node retained a nonexistent positive contributor");
        // At r = 4, half of 8, the weights 4, 8 and 4 divide by 4 to give 1:2:1.
        require(SurfaceExcavationTargets.baselineAxisWeight(4, -1) == 4
                && SurfaceExcavationTargets.baselineAxisWeight(4, 0) == 8
                && SurfaceExcavationTargets.baselineAxisWeight(4, 1) == 4,
                "half-cell baseline kernel is not the exact 1:2:1 convolution");
    }

    private static void verifyPropertyVariantsShareOneWeightedMaterial() {
        Object grass = new Object();
        Object dirt = new Object();
        Object[] identities = {grass, grass, dirt};
        // Grass appears twice with weight 3 and dirt once with weight 5. Summed by identity, grass
        // totals 6 against 5, so grass position 0 wins, whereas comparing single positions would
        // pick dirt's 5.
        int winningCorner = SurfaceExcavationTargets.weightedWinnerByIdentity(
                identities, new int[] {3, 3, 5}, identities.length);
        require(winningCorner == 0,
                "grass property variants were split instead of aggregating one Block material");
    }

    private static void verifyLiveMaterialWinnerCanChange() {
        // The winner follows the current identities, so a changed contribution replaces the
        // previous winner.
        Object stone = new Object();
        Object dirt = new Object();
        Object[] beforeStates = {stone, stone, dirt};
        Object[] afterStates = {stone, dirt, dirt};
        int[] weights = {5, 4, 3};

        // Before the change, stone totals 5 + 4 = 9 against dirt's 3, so position 0 wins. After
        // position 1 turns to dirt, dirt totals 4 + 3 = 7 against stone's 5, so the expected
        // winner moves to position 1.
        int beforeWinner = SurfaceExcavationTargets.weightedWinnerByIdentity(
                beforeStates, weights, beforeStates.length);
        int afterWinner = SurfaceExcavationTargets.weightedWinnerByIdentity(
                afterStates, weights, afterStates.length);
        require(beforeWinner == 0 && afterWinner == 1,
                "live stone-to-dirt contribution change did not replace the stale winner");
    }

    private static void verifyWeightedCoWinnerUnion() {
        Object dirt = new Object();
        Object stone = new Object();
        Object[] states = {dirt, dirt, stone, stone};
        // Dirt totals 3 + 1 = 4 and stone totals 2 + 2 = 4, a tie. The expected mask 0b1101 sets
        // bits 0, 2 and 3, the strongest positions of each tied material, and leaves out dirt's
        // weaker position 1.
        int mask = SurfaceExcavationTargets.weightedCoWinnerMaskByIdentity(
                states, new int[] {3, 1, 2, 2}, states.length);
        require(mask == 0b1101,
                "equal dirt/stone totals did not retain every strongest co-winner contributor");

        // Raising position 0 to 4 gives dirt 5 against stone's 4, so only dirt remains and only
        // its strongest position, bit 0, is set.
        mask = SurfaceExcavationTargets.weightedCoWinnerMaskByIdentity(
                states, new int[] {4, 1, 2, 2}, states.length);
        require(mask == 0b0001,
                "a lower-weight material entered the live baseline candidate union");

        // Both dirt positions have the same weight of 4, so both count as strongest and bits 0 and
        // 1 are both set.
        mask = SurfaceExcavationTargets.weightedCoWinnerMaskByIdentity(
                new Object[] {dirt, dirt}, new int[] {4, 4}, 2);
        require(mask == 0b0011,
                "equal strongest property-variant positions did not share one material mask");
    }

    /**
     * Throws the AssertionError directly instead of using assert, so the checks run even when the
     * JVM has assertions disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
