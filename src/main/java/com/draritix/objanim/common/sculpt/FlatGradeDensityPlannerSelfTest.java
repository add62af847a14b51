/*
 * Runs a standalone check of FlatGradeDensityPlanner from main. Each test builds density lattices,
 * calls one planner entry point and throws AssertionError at the first broken expectation, so a
 * clean run ends with the OK line. Densities are 729-byte arrays holding a 9×9×9 node lattice of
 * unsigned values 0–255, addressed through index(). Shared faces, edges and corners are the nodes
 * at coordinate 8 of one block and coordinate 0 of its neighbour. The tests cover mass accounting,
 * grade continuity across blocks, cut and bounded fill, remainder release, seam reconciliation to
 * a minimum, and budgeted shared-node allocation, including repeated calls that converge to a
 * stable state.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class FlatGradeDensityPlannerSelfTest {
    private FlatGradeDensityPlannerSelfTest() {
    }

    /**
     * Each test builds fresh arrays and no state is shared between tests, so this order only
     * decides which failure is reported first; any failure stops the run before the OK line.
     */
    public static void main(String[] args) {
        testMassExtremes();
        testWorldBoundaryContinuity();
        testCutFloor();
        testPartialFillIsBoundedAndDeterministic();
        testRemainderTransfersOnlyOnFinalRetirement();
        testSharedFaceMinimumIsExactAndMonotone();
        testEightOwnerCornerAndOrderIndependence();
        testSharedFaceClusterConverges();
        testEdgeAndCornerClusterStayIdentical();
        testInsufficientClusterBudgetMakesExactProgress();
        testFiniteFootprintAirTaperIsTerminal();
        testOversizedCohortFailsClosed();
        System.out.println("FlatGradeDensityPlannerSelfTest: OK");
    }

    /**
     * An empty lattice must weigh zero mass units and a full one exactly 65536, the same units the
     * fill budgets below are counted in.
     */
    private static void testMassExtremes() {
        require(FlatGradeDensityPlanner.massUnits(FlatGradeDensityPlanner.emptyDensity()) == 0, "empty density owns mass");
        require(FlatGradeDensityPlanner.massUnits(FlatGradeDensityPlanner.fullDensity()) == 65536, "full density lost mass");
    }

    /**
     * Builds target lattices at one grade for a block, the block above it and the block east of
     * it, then requires matching values on each shared face: node y=8 of the lower block against
     * y=0 of the upper one, and x=8 against x=0 of the eastern one.
     */
    private static void testWorldBoundaryContinuity() {
        double grade = 10.375D;
        byte[] lower = FlatGradeDensityPlanner.targetDensity(new BlockPos(3, 10, -4), grade);
        byte[] upper = FlatGradeDensityPlanner.targetDensity(new BlockPos(3, 11, -4), grade);
        byte[] east = FlatGradeDensityPlanner.targetDensity(new BlockPos(4, 10, -4), grade);
        require(lower != null && upper != null && east != null, "valid grade rejected");
        for (int z = 0; z < 9; z++) {
            for (int x = 0; x < 9; x++) {
                require(unsigned(lower, x, 8, z) == unsigned(upper, x, 0, z), "vertical shared lattice boundary diverged");
            }
            for (int y = 0; y < 9; y++) {
                require(unsigned(lower, 8, y, z) == unsigned(east, 0, y, z), "horizontal shared lattice boundary diverged");
            }
        }
    }

    /**
     * Cutting a full lattice down to the target must land exactly on the target, and cutting the
     * target with a full lattice as the floor must return the target unchanged, so cutFloor never
     * raises a node.
     */
    private static void testCutFloor() {
        byte[] full = FlatGradeDensityPlanner.fullDensity();
        byte[] target = FlatGradeDensityPlanner.targetDensity(BlockPos.ZERO, 0.5D);
        byte[] cut = FlatGradeDensityPlanner.cutFloor(full, target);
        require(cut != null && Arrays.equals(cut, target), "full cut did not reach grade");
        // The call is made twice, so it also requires that repeating the call gives the same
        // result.
        require(FlatGradeDensityPlanner.cutFloor(target, full) != null
                && Arrays.equals(FlatGradeDensityPlanner.cutFloor(target, full), target), "cut floor added density");
    }

    /**
     * Fills from empty toward the target with a third of the needed mass, so the fill must stop
     * short. Two identical runs must give byte-identical lattices, the reported mass must equal
     * the measured mass of the result and stay within budget, and no node may pass its target.
     */
    private static void testPartialFillIsBoundedAndDeterministic() {
        byte[] empty = FlatGradeDensityPlanner.emptyDensity();
        byte[] target = FlatGradeDensityPlanner.targetDensity(BlockPos.ZERO, 0.5D);
        int required = FlatGradeDensityPlanner.massUnits(target);
        // Math.max keeps the budget at no less than 1 unit when the target mass is below 3.
        long budget = Math.max(1, required / 3);
        FlatGradeDensityPlanner.PartialFill first = FlatGradeDensityPlanner.fillToward(empty, target, budget);
        FlatGradeDensityPlanner.PartialFill second = FlatGradeDensityPlanner.fillToward(empty, target, budget);
        require(first != null && second != null && !first.complete(), "insufficient budget completed fill");
        require(Arrays.equals(first.density(), second.density()), "partial fill is not deterministic");
        require(first.usedMassUnits() <= budget && first.usedMassUnits() == FlatGradeDensityPlanner.massUnits(first.density()),
                "partial fill exceeded or misreported exact mass");
        byte[] partial = first.density();
        for (int i = 0; i < partial.length; i++) {
            require((partial[i] & 0xFF) <= (target[i] & 0xFF), "partial fill overshot target density");
        }
    }

    /**
     * Two full blocks share a face that holds 190 on the west side (x=8) and 73 on the east side
     * (x=0); reconciliation must set all 81 face nodes on both sides to the smaller value, 73.
     */
    private static void testSharedFaceMinimumIsExactAndMonotone() {
        byte[] west = FlatGradeDensityPlanner.fullDensity();
        byte[] east = FlatGradeDensityPlanner.fullDensity();
        for (int z = 0; z < 9; z++) {
            for (int y = 0; y < 9; y++) {
                setUnsigned(west, 8, y, z, 190);
                setUnsigned(east, 0, y, z, 73);
            }
        }
        long beforeMass = (long) FlatGradeDensityPlanner.massUnits(west) + FlatGradeDensityPlanner.massUnits(east);
        FlatGradeDensityPlanner.SeamField seed = new FlatGradeDensityPlanner.SeamField(BlockPos.ZERO, west, true);
        FlatGradeDensityPlanner.SeamField neighbour = new FlatGradeDensityPlanner.SeamField(BlockPos.ZERO.east(), east, false);
        // Only the west field is the seed, so the non-seed east neighbour must still take part in
        // the shared minimum.
        require(FlatGradeDensityPlanner.reconcileSeedOwnedMinimum(List.of(seed, neighbour)), "valid shared face was rejected");
        byte[] reconciledWest = seed.densityCopy();
        byte[] reconciledEast = neighbour.densityCopy();
        for (int z = 0; z < 9; z++) {
            for (int y = 0; y < 9; y++) {
                require(unsigned(reconciledWest, 8, y, z) == unsigned(reconciledEast, 0, y, z)
                        && unsigned(reconciledEast, 0, y, z) == 73, "one of 81 shared face nodes diverged");
            }
        }
        long afterMass = (long) FlatGradeDensityPlanner.massUnits(reconciledWest)
                + FlatGradeDensityPlanner.massUnits(reconciledEast);
        // Taking a minimum can only lower nodes, so the summed mass of both blocks must not grow.
        require(afterMass <= beforeMass, "minimum reconciliation manufactured density mass");
        // Compares the original arrays with the fields' copies, so the check passes only if at
        // least one field's density changed without the caller's arrays being written to.
        require(!Arrays.equals(east, reconciledEast) || !Arrays.equals(west, reconciledWest), "shared no-grade neighbour did not participate");
    }

    /**
     * A lattice with any node above zero must receive no remainder, while a fully empty one must
     * get back the whole escrow of 682 units.
     */
    private static void testRemainderTransfersOnlyOnFinalRetirement() {
        int escrow = Math.max(1, 682);
        byte[] partial = FlatGradeDensityPlanner.emptyDensity();
        partial[0] = 1;
        require(FlatGradeDensityPlanner.retirementRemainder(partial, escrow) == 0,
                "intermediate empty base duplicated owner remainder into partial fill");
        require(FlatGradeDensityPlanner.retirementRemainder(FlatGradeDensityPlanner.emptyDensity(), escrow) == escrow,
                "final retirement did not release exact owner remainder");
    }

    /**
     * Eight full blocks meet at one corner, each holding a different corner value from 41 to 48.
     * Reconciling the list forward and reversed must give identical lattices per position, and
     * every block's corner node must fall to 41, the smallest.
     */
    private static void testEightOwnerCornerAndOrderIndependence() {
        List<FlatGradeDensityPlanner.SeamField> forward = cornerFields();
        List<FlatGradeDensityPlanner.SeamField> reversed = cornerFields();
        Collections.reverse(reversed);
        require(FlatGradeDensityPlanner.reconcileSeedOwnedMinimum(forward)
                && FlatGradeDensityPlanner.reconcileSeedOwnedMinimum(reversed), "valid eight-owner corner was rejected");
        Map<BlockPos, byte[]> expected = byPosition(forward);
        Map<BlockPos, byte[]> actual = byPosition(reversed);
        require(expected.keySet().equals(actual.keySet()), "corner positions changed");
        for (Map.Entry<BlockPos, byte[]> entry : expected.entrySet()) {
            require(Arrays.equals(entry.getValue(), actual.get(entry.getKey())), "reconciliation depends on cohort iteration order");
            BlockPos pos = entry.getKey();
            // A block at coordinate 0 on an axis touches the shared corner with node 8, and one at
            // coordinate 1 with node 0, matching cornerFields.
            int x = pos.getX() == 0 ? 8 : 0;
            int y = pos.getY() == 0 ? 8 : 0;
            int z = pos.getZ() == 0 ? 8 : 0;
            require(unsigned(entry.getValue(), x, y, z) == 41, "eight-owner corner did not converge to global minimum");
        }
    }

    /**
     * Two empty, mutable material-0 owners of one face node are driven to 181 with a full block of
     * budget. Calling again on the result with zero budget must report no change and completion,
     * so a finished cluster is stable.
     */
    private static void testSharedFaceClusterConverges() {
        byte[] west = FlatGradeDensityPlanner.emptyDensity();
        byte[] east = FlatGradeDensityPlanner.emptyDensity();
        int westIndex = index(8, 4, 4);
        int eastIndex = index(0, 4, 4);
        FlatGradeDensityPlanner.SharedNodeAllocation full = FlatGradeDensityPlanner.allocateSharedNode(List.of(
                new FlatGradeDensityPlanner.SharedNodeOwner(west, westIndex, 0, true),
                new FlatGradeDensityPlanner.SharedNodeOwner(east, eastIndex, 0, true)),
                181, Map.of(0, 65_536L));
        require(full != null && full.changed() && full.complete(), "two-owner face cluster did not reach target");
        List<byte[]> result = full.density();
        require((result.get(0)[westIndex] & 0xFF) == 181 && (result.get(1)[eastIndex] & 0xFF) == 181,
                "two-owner face cluster produced a null seam");
        FlatGradeDensityPlanner.SharedNodeAllocation repeated = FlatGradeDensityPlanner.allocateSharedNode(List.of(
                new FlatGradeDensityPlanner.SharedNodeOwner(result.get(0), westIndex, 0, true),
                new FlatGradeDensityPlanner.SharedNodeOwner(result.get(1), eastIndex, 0, true)),
                181, Map.of(0, 0L));
        require(repeated != null && !repeated.changed() && repeated.complete(), "completed face cluster did not remain stable");
    }

    private static void testEdgeAndCornerClusterStayIdentical() {
        assertClusterOwners(4, 137, false);
        assertClusterOwners(8, 93, true);
    }

    /**
     * Builds count empty, mutable owners of one shared node, alternating between materials 0 and
     * 1, and requires every owner to end at exactly the desired value. Bits of the owner number
     * choose the side on each axis: owner 2 (binary 010) gets x=8 and y=0, and then z=8 at a
     * corner or the mid-plane z=4 on an edge.
     */
    private static void assertClusterOwners(int count, int desired, boolean corner) {
        List<FlatGradeDensityPlanner.SharedNodeOwner> owners = new ArrayList<>(count);
        List<Integer> indices = new ArrayList<>(count);
        for (int owner = 0; owner < count; owner++) {
            int x = (owner & 1) == 0 ? 8 : 0;
            int y = (owner & 2) == 0 ? 8 : 0;
            int z = corner ? ((owner & 4) == 0 ? 8 : 0) : 4;
            int nodeIndex = index(x, y, z);
            indices.add(nodeIndex);
            owners.add(new FlatGradeDensityPlanner.SharedNodeOwner(FlatGradeDensityPlanner.emptyDensity(),
                    nodeIndex, owner & 1, true));
        }
        FlatGradeDensityPlanner.SharedNodeAllocation allocation = FlatGradeDensityPlanner.allocateSharedNode(
                owners, desired, Map.of(0, 65_536L, 1, 65_536L));
        require(allocation != null && allocation.complete(), "edge/corner owner cluster rejected");
        List<byte[]> density = allocation.density();
        for (int owner = 0; owner < count; owner++) {
            require((density.get(owner)[indices.get(owner)] & 0xFF) == desired,
                    "edge/corner owners did not receive one common value");
        }
    }

    /**
     * First measures the fill mass needed to take two empty owners to 255, then allows a third of
     * it. The call must change something and stop short, spend more than zero and at most the
     * budget net of cuts, and leave both owner nodes equal so no seam opens part-way.
     */
    private static void testInsufficientClusterBudgetMakesExactProgress() {
        int westIndex = index(8, 4, 4);
        int eastIndex = index(0, 4, 4);
        List<FlatGradeDensityPlanner.SharedNodeOwner> emptyOwners = List.of(
                new FlatGradeDensityPlanner.SharedNodeOwner(FlatGradeDensityPlanner.emptyDensity(),
                        westIndex, 0, true),
                new FlatGradeDensityPlanner.SharedNodeOwner(FlatGradeDensityPlanner.emptyDensity(),
                        eastIndex, 0, true));
        FlatGradeDensityPlanner.SharedNodeAllocation complete = FlatGradeDensityPlanner.allocateSharedNode(emptyOwners, 255, Map.of(0, 65_536L));
        require(complete != null && complete.complete(), "reference cluster fill failed");
        long required = complete.fillMassByMaterial().getOrDefault(0, 0L);
        long firstBudget = Math.max(1L, required / 3L);
        // Reuses emptyOwners, so progress can show only if the reference call left those input
        // arrays empty.
        FlatGradeDensityPlanner.SharedNodeAllocation partial = FlatGradeDensityPlanner.allocateSharedNode(emptyOwners, 255, Map.of(0, firstBudget));
        require(partial != null && partial.changed() && !partial.complete(),
                "insufficient shared-node cargo made no bounded progress");
        long used = partial.fillMassByMaterial().getOrDefault(0, 0L) - partial.cutMassByMaterial().getOrDefault(0, 0L);
        require(used > 0L && used <= firstBudget, "partial cluster overspent or misreported mass");
        List<byte[]> partialDensity = partial.density();
        require((partialDensity.get(0)[westIndex] & 0xFF) == (partialDensity.get(1)[eastIndex] & 0xFF),
                "partial cluster opened a seam");
        // Feeds the partial lattices back with exactly the rest, required minus used; both nodes
        // must then reach 255.
        FlatGradeDensityPlanner.SharedNodeAllocation finish = FlatGradeDensityPlanner.allocateSharedNode(List.of(
                new FlatGradeDensityPlanner.SharedNodeOwner(partialDensity.get(0), westIndex, 0, true),
                new FlatGradeDensityPlanner.SharedNodeOwner(partialDensity.get(1), eastIndex, 0, true)),
                255, Map.of(0, required - used));
        require(finish != null && finish.changed() && finish.complete()
                        && (finish.density().get(0)[westIndex] & 0xFF) == 255
                        && (finish.density().get(1)[eastIndex] & 0xFF) == 255,
                "repeated bounded cluster calls did not converge");
    }

    /**
     * One owner is immutable air (material -1, not mutable), so the effective target drops from
     * 200 to 0, and allocation must then change nothing and report completion even with budget.
     * With two mutable owners the target stays 200 and is reached in steps: half the needed mass,
     * then the rest, then zero budget to confirm nothing changes further.
     */
    private static void testFiniteFootprintAirTaperIsTerminal() {
        int westIndex = index(8, 4, 4);
        int eastIndex = index(0, 4, 4);
        byte[] mutable = FlatGradeDensityPlanner.emptyDensity();
        byte[] boundaryAir = FlatGradeDensityPlanner.emptyDensity();
        List<FlatGradeDensityPlanner.SharedNodeOwner> outerOwners = List.of(
                new FlatGradeDensityPlanner.SharedNodeOwner(mutable, westIndex, 0, true),
                new FlatGradeDensityPlanner.SharedNodeOwner(boundaryAir, eastIndex, -1, false));
        int outerTarget = FlatGradeDensityPlanner.effectiveSharedTarget(200, outerOwners);
        require(outerTarget == 0, "immutable AIR did not constrain the finite footprint edge");
        FlatGradeDensityPlanner.SharedNodeAllocation outer = FlatGradeDensityPlanner.allocateSharedNode(
                outerOwners, outerTarget, Map.of(0, 1_000L));
        require(outer != null && !outer.changed() && outer.complete(), "AIR-constrained edge did not become stable terminal state");

        List<FlatGradeDensityPlanner.SharedNodeOwner> innerOwners = List.of(
                new FlatGradeDensityPlanner.SharedNodeOwner(FlatGradeDensityPlanner.emptyDensity(), westIndex, 0, true),
                new FlatGradeDensityPlanner.SharedNodeOwner(FlatGradeDensityPlanner.emptyDensity(), eastIndex, 0, true));
        int innerTarget = FlatGradeDensityPlanner.effectiveSharedTarget(200, innerOwners);
        require(innerTarget == 200, "mutable inner shared node was incorrectly tapered by outer AIR");
        FlatGradeDensityPlanner.SharedNodeAllocation reference = FlatGradeDensityPlanner.allocateSharedNode(
                innerOwners, innerTarget, Map.of(0, 65_536L));
        require(reference != null && reference.complete(), "inner reference fill failed");
        long required = reference.fillMassByMaterial().getOrDefault(0, 0L);

        FlatGradeDensityPlanner.SharedNodeAllocation partial = FlatGradeDensityPlanner.allocateSharedNode(
                innerOwners, innerTarget, Map.of(0, Math.max(1L, required / 2L)));
        require(partial != null && partial.changed() && !partial.complete(),
                "finite-footprint inner node made no partial progress");
        List<byte[]> partialDensity = partial.density();
        // The budget here is the whole reference requirement, more than what is left, so
        // completion must not depend on receiving an exact remaining amount.
        FlatGradeDensityPlanner.SharedNodeAllocation finish = FlatGradeDensityPlanner.allocateSharedNode(List.of(
                new FlatGradeDensityPlanner.SharedNodeOwner(partialDensity.get(0), westIndex, 0, true),
                new FlatGradeDensityPlanner.SharedNodeOwner(partialDensity.get(1), eastIndex, 0, true)),
                innerTarget, Map.of(0, required));
        require(finish != null && finish.changed() && finish.complete(),
                "finite-footprint inner node did not converge across repeated calls");
        List<byte[]> finalDensity = finish.density();
        FlatGradeDensityPlanner.SharedNodeAllocation stable = FlatGradeDensityPlanner.allocateSharedNode(List.of(
                new FlatGradeDensityPlanner.SharedNodeOwner(finalDensity.get(0), westIndex, 0, true),
                new FlatGradeDensityPlanner.SharedNodeOwner(finalDensity.get(1), eastIndex, 0, true)),
                innerTarget, Map.of(0, 0L));
        require(stable != null && !stable.changed() && stable.complete(),
                "converged finite-footprint node did not stay terminal");
    }

    /**
     * Builds eight full fields for a 2×2×2 group of blocks and writes 41, 42 and so on into each
     * one's shared-corner node in z, y, x loop order, so position (0,0,0) gets 41 and (1,1,1) gets
     * 48; only (0,0,0) is the seed.
     */
    private static List<FlatGradeDensityPlanner.SeamField> cornerFields() {
        List<FlatGradeDensityPlanner.SeamField> result = new ArrayList<>(8);
        int value = 41;
        for (int z = 0; z <= 1; z++) {
            for (int y = 0; y <= 1; y++) {
                for (int x = 0; x <= 1; x++) {
                    byte[] density = FlatGradeDensityPlanner.fullDensity();
                    setUnsigned(density, x == 0 ? 8 : 0, y == 0 ? 8 : 0, z == 0 ? 8 : 0, value++);
                    result.add(new FlatGradeDensityPlanner.SeamField(new BlockPos(x, y, z), density, x == 0 && y == 0 && z == 0));
                }
            }
        }
        return result;
    }

    /**
     * Keys copies by position, so the forward and reversed results can be compared regardless of
     * list order.
     */
    private static Map<BlockPos, byte[]> byPosition(List<FlatGradeDensityPlanner.SeamField> fields) {
        Map<BlockPos, byte[]> result = new HashMap<>();
        for (FlatGradeDensityPlanner.SeamField field : fields) {
            result.put(field.pos(), field.densityCopy());
        }
        return result;
    }

    /**
     * Builds 97 fields (i from 0 to 96 inclusive) with only the first as seed; reconciliation must
     * refuse the cohort by returning false.
     */
    private static void testOversizedCohortFailsClosed() {
        List<FlatGradeDensityPlanner.SeamField> fields = new ArrayList<>();
        for (int i = 0; i <= 96; i++) {
            fields.add(new FlatGradeDensityPlanner.SeamField(new BlockPos(i, 0, 0),
                    FlatGradeDensityPlanner.emptyDensity(), i == 0));
        }
        require(!FlatGradeDensityPlanner.reconcileSeedOwnedMinimum(fields), "oversized seam cohort was accepted");
    }

    /**
     * The byte cast keeps the low 8 bits, so values 128–255 are stored as negative bytes and
     * unsigned() reads them back unchanged.
     */
    private static void setUnsigned(byte[] density, int x, int y, int z, int value) {
        density[index(x, y, z)] = (byte) value;
    }

    private static int unsigned(byte[] density, int x, int y, int z) {
        return density[index(x, y, z)] & 0xFF;
    }

    /**
     * x varies fastest; for example, (8,4,4) gives 8 + 9*(4 + 9*4) = 368.
     */
    private static int index(int x, int y, int z) {
        return x + 9 * (y + 9 * z);
    }

    /**
     * Throws directly instead of using assert, so the checks run even when assertions are
     * disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
