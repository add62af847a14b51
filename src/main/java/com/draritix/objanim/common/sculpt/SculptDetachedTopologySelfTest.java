/*
 * Runs pure-data regression checks from main against SculptDetachedTopology.analyze and the
 * capture-planning helpers of SculptDetachedTerrainService, and throws AssertionError on the first
 * failed expectation. Most cases build a lambda probe that returns a NodeSample for each node
 * coordinate. They pass it, with Bounds and a Seed list, to analyze, then inspect the Result's
 * detached components, anchored count and failClosed flag. Carrier cases build BoundaryObservation
 * maps keyed by BlockPos.asLong from 9×9×9 density arrays and feed them to
 * expandConnectedCarrierPlan or boundedLocalCapturePlan. They then check which carriers the plan
 * whitelists and how many nodes its bounds hold. Cases share no state, so their order in main only
 * decides which failure surfaces first.
 */
package com.draritix.objanim.common.sculpt;

import static com.draritix.objanim.common.sculpt.SculptDetachedTopology.Kind.EMPTY;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Small pure-data regression checks for carrier-aware strong-crossing topology.
 */
public final class SculptDetachedTopologySelfTest {
    private SculptDetachedTopologySelfTest() {}

    /**
     * Each case throws on failure, so the closing OK line is printed only when all sixteen cases
     * pass.
     */
    public static void main(String[] args) {
        enclosedIslandOwnsEverySharedCarrier();
        completeCarrierEnvelopeDoesNotAnchorASeparatedIsland();
        everyUncertaintyAnchors();
        diagonalSupportUsesTwentySixNeighbors();
        carrierCapRejectsWholeAnalysis();
        componentBudgetLeavesThirdIslandStatic();
        providerFailureRejectsWholeAnalysis();
        localCaptureIsSeedBoundedAndFailClosed();
        connectedActiveNeighborExpandsAndDetachesTogether();
        mixedCarrierKindsRemainConnectedAcrossReloadReconciliation();
        disconnectedActiveNeighborDoesNotExpand();
        edgeAndCornerConnectionsBecomeBoundedFrontiers();
        largeConnectedLandscapeStaysBoundedByFrontier();
        changedCarriersMayBeStrictSubsetOfExpandedPlan();
        enclosedSeedFragmentStillDetaches();
        strongIsoCrossingWorkIsBoundedAndFast();
        System.out.println("SculptDetachedTopologySelfTest OK");
    }

    /**
     * A column at x=4, z=4 spans y=1..8 inside bounds -1..9, so it never reaches a bounds face or
     * a non-empty neighbour. Its ownership indices are y*9, bounded by 728, the largest index
     * among 729 carrier nodes.
     */
    private static void completeCarrierEnvelopeDoesNotAnchorASeparatedIsland() {
        var fullEnvelope = SculptDetachedTopology.analyze(
                new SculptDetachedTopology.Bounds(-1, -1, -1, 9, 9, 9),
                List.of(new SculptDetachedTopology.Seed(4, 1, 4)),
                (x, y, z) -> x == 4 && z == 4 && y >= 1 && y <= 8
                        ? SculptDetachedTopology.NodeSample.active(
                        255, new SculptDetachedTopology.Ownership(0, Math.min(728, y * 9)))
                        : SculptDetachedTopology.NodeSample.of(EMPTY));
        // Eight active nodes (y=1..8) form one component with no support, so they must come back
        // as the single detached island.
        check(fullEnvelope.detached().size() == 1
                        && fullEnvelope.detached().getFirst().nodeCount() == 8,
                "full carrier envelope falsely anchored a tall severed island");
        // The same column, but the bounds stop at y=2 while the column continues upward, so the
        // node at y=2 lies on a bounds face. Touching the capture edge is expected to anchor the
        // component instead of detaching it.
        var dirtyOnly = SculptDetachedTopology.analyze(
                new SculptDetachedTopology.Bounds(3, 0, 3, 5, 2, 5),
                List.of(new SculptDetachedTopology.Seed(4, 1, 4)),
                (x, y, z) -> x == 4 && z == 4 && y >= 1
                        ? SculptDetachedTopology.NodeSample.active(
                        255, new SculptDetachedTopology.Ownership(0, y))
                        : SculptDetachedTopology.NodeSample.of(EMPTY));
        check(dirtyOnly.detached().isEmpty() && dirtyOnly.anchoredComponents() == 1,
                "dirty-only capture failed to expose its artificial boundary anchor");
    }

    /**
     * One active node whose ownership list names carrier 1 twice and carrier 0 once. Duplicates
     * are expected to be dropped, one patch kept per distinct carrier, and patches sorted by
     * carrier id.
     */
    private static void enclosedIslandOwnsEverySharedCarrier() {
        var bounds = new SculptDetachedTopology.Bounds(0, 0, 0, 4, 4, 4);
        var result = SculptDetachedTopology.analyze(bounds, List.of(new SculptDetachedTopology.Seed(2, 2, 2)),
                (x, y, z) -> x == 2 && y == 2 && z == 2
                        ? SculptDetachedTopology.NodeSample.active(220,
                        new SculptDetachedTopology.Ownership(1, 8),
                        new SculptDetachedTopology.Ownership(0, 0),
                        new SculptDetachedTopology.Ownership(1, 8))
                        : SculptDetachedTopology.NodeSample.of(EMPTY));
        check(!result.failClosed(), "enclosed analysis failed");
        check(result.detached().size() == 1, "enclosed island not detached");
        var component = result.detached().get(0);
        check(component.nodeCount() == 1 && component.density(0) == 220, "island density changed");
        check(component.patches().size() == 2, "shared owners were not retained");
        check(component.patches().get(0).carrierId() == 0
                        && component.patches().get(1).carrierId() == 1,
                "owner patches are not deterministic");
        // Carrier 1 was listed twice with index 8, so a single remaining index means the duplicate
        // was collapsed.
        check(component.patches().get(1).localNodeIndices().length == 1,
                "duplicate shared ownership escaped sanitization");
    }

    /**
     * Each uncertain kind placed beside a lone active node must act as support, so nothing
     * detaches and one component is anchored.
     */
    private static void everyUncertaintyAnchors() {
        for (var kind : List.of(SculptDetachedTopology.Kind.UNLOADED,
                SculptDetachedTopology.Kind.MISSING,
                SculptDetachedTopology.Kind.UNEDITED_SOLID,
                SculptDetachedTopology.Kind.BUILD_BOTTOM)) {
            var result = SculptDetachedTopology.analyze(new SculptDetachedTopology.Bounds(0, 0, 0, 4, 4, 4),
                    List.of(new SculptDetachedTopology.Seed(2, 2, 2)),
                    (x, y, z) -> {
                        if (x == 2 && y == 2 && z == 2) {
                            return SculptDetachedTopology.NodeSample.active(
                                    255, new SculptDetachedTopology.Ownership(0, 0));
                        }
                        // (3,2,2) is the +x face neighbour of the active node.
                        if (x == 3 && y == 2 && z == 2) {
                            return SculptDetachedTopology.NodeSample.of(kind);
                        }
                        return SculptDetachedTopology.NodeSample.of(EMPTY);
                    });
            check(result.detached().isEmpty() && result.anchoredComponents() == 1,
                    kind + " did not anchor");
        }
        // A node on the bounds face x=0 with only EMPTY around it is expected to anchor through
        // the boundary alone.
        var boundary = SculptDetachedTopology.analyze(new SculptDetachedTopology.Bounds(0, 0, 0, 2, 2, 2),
                List.of(new SculptDetachedTopology.Seed(0, 1, 1)),
                (x, y, z) -> x == 0 && y == 1 && z == 1
                        ? SculptDetachedTopology.NodeSample.active(255,
                        new SculptDetachedTopology.Ownership(0, 0))
                        : SculptDetachedTopology.NodeSample.of(EMPTY));
        check(boundary.detached().isEmpty() && boundary.anchoredComponents() == 1,
                "analysis boundary did not anchor");
    }

    /**
     * The chain (2,2,2), (3,3,3), (4,4,4) touches only at cube corners. With face-only adjacency
     * the two active nodes would be cut off from the UNEDITED_SOLID support and detach, so the
     * expected single anchored component requires corner adjacency.
     */
    private static void diagonalSupportUsesTwentySixNeighbors() {
        var result = SculptDetachedTopology.analyze(new SculptDetachedTopology.Bounds(0, 0, 0, 5, 5, 5),
                List.of(new SculptDetachedTopology.Seed(2, 2, 2)),
                (x, y, z) -> {
                    if (x == 2 && y == 2 && z == 2) {
                        return SculptDetachedTopology.NodeSample.active(255,
                                new SculptDetachedTopology.Ownership(0, 0));
                    }
                    if (x == 3 && y == 3 && z == 3) {
                        return SculptDetachedTopology.NodeSample.active(255,
                                new SculptDetachedTopology.Ownership(1, 1));
                    }
                    if (x == 4 && y == 4 && z == 4) {
                        return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.UNEDITED_SOLID);
                    }
                    return SculptDetachedTopology.NodeSample.of(EMPTY);
                });
        check(result.detached().isEmpty() && result.anchoredComponents() == 1,
                "diagonal support was split by a 6-neighbor traversal");
    }

    /**
     * A line of nodes x=2..34 gives each node its own carrier id x-2, that is ids 0..32, 33
     * carriers in one component. The line stays off the bounds faces at 0 and 36, so only the
     * carrier count can reject it, and that rejection must fail the whole analysis closed.
     */
    private static void carrierCapRejectsWholeAnalysis() {
        List<SculptDetachedTopology.Seed> seeds = new ArrayList<>();
        seeds.add(new SculptDetachedTopology.Seed(2, 1, 1));
        var result = SculptDetachedTopology.analyze(
                new SculptDetachedTopology.Bounds(0, 0, 0, 36, 2, 2),
                seeds,
                (x, y, z) -> y == 1 && z == 1 && x >= 2 && x <= 34
                        ? SculptDetachedTopology.NodeSample.active(255,
                        new SculptDetachedTopology.Ownership(x - 2, 0))
                        : SculptDetachedTopology.NodeSample.of(EMPTY));
        check(result.failClosed() && result.detached().isEmpty(),
                "33-carrier component escaped the hard cap");
    }

    /**
     * Three single-node islands at x=2, 5 and 8 sit three apart, so they never touch, not even
     * diagonally. Only the first two are expected to detach; the third is counted as anchored and
     * left in place.
     */
    private static void componentBudgetLeavesThirdIslandStatic() {
        List<SculptDetachedTopology.Seed> seeds = List.of(
                new SculptDetachedTopology.Seed(2, 2, 2),
                new SculptDetachedTopology.Seed(5, 2, 2),
                new SculptDetachedTopology.Seed(8, 2, 2));
        var result = SculptDetachedTopology.analyze(
                new SculptDetachedTopology.Bounds(0, 0, 0, 10, 4, 4),
                seeds,
                (x, y, z) -> y == 2 && z == 2 && (x == 2 || x == 5 || x == 8)
                        ? SculptDetachedTopology.NodeSample.active(255,
                        new SculptDetachedTopology.Ownership(x, x))
                        : SculptDetachedTopology.NodeSample.of(EMPTY));
        check(!result.failClosed() && result.detached().size() == 2
                        && result.anchoredComponents() == 1,
                "per-bite component budget is not conservative");
        // Detached components must follow seed order by x: 2, then 5.
        check(result.detached().get(0).x(0) == 2 && result.detached().get(1).x(0) == 5,
                "component ordering is not deterministic");
    }

    /**
     * The probe throws on every call. analyze is expected to absorb that and return a fail-closed
     * result with no detachments.
     */
    private static void providerFailureRejectsWholeAnalysis() {
        var result = SculptDetachedTopology.analyze(new SculptDetachedTopology.Bounds(0, 0, 0, 4, 4, 4),
                List.of(new SculptDetachedTopology.Seed(2, 2, 2)),
                (x, y, z) -> {
                    throw new IllegalStateException("test");
                });
        check(result.failClosed() && result.detached().isEmpty(),
                "provider exception did not fail closed");
    }

    /**
     * The carrier at BlockPos.ZERO is expected to cover fine nodes 0..8 on each axis, plus one
     * halo node per side. That gives bounds -1..9, 11 nodes per axis, and 11×11×11 = 1331.
     */
    private static void localCaptureIsSeedBoundedAndFailClosed() {
        var dirty = new SculptDetachedTopology.Bounds(3, 3, 3, 5, 5, 5);
        var plan = SculptDetachedTerrainService.boundedLocalCapturePlan(List.of(BlockPos.ZERO), dirty);
        check(plan != null && plan.bounds().equals(
                new SculptDetachedTopology.Bounds(-1, -1, -1, 9, 9, 9)),
                "seed carrier was not captured completely with one fine-node halo");
        check(SculptDetachedTerrainService.boundedTopologyNodeCount(plan.bounds()) == 1331
                        && plan.activeCarrierPositions().size() == 1,
                "local capture changed a topology hard cap");
        check(plan.classifyActive(BlockPos.ZERO.asLong()) == SculptDetachedTopology.Kind.ACTIVE,
                "dirty seed carrier was not whitelisted");
        // Carriers one step away across a face, an edge and a corner are not whitelisted, and each
        // must classify as UNEDITED_SOLID so it acts as support.
        for (BlockPos frontier : List.of(
                new BlockPos(1, 0, 0), new BlockPos(1, 1, 0), new BlockPos(1, 1, 1))) {
            check(plan.classifyActive(frontier.asLong())
                            == SculptDetachedTopology.Kind.UNEDITED_SOLID,
                    "face/edge/corner ACTIVE frontier was not classified as support");
        }
        // Carriers x=0..32 make 33 changed carriers, and the plan must be refused with null rather
        // than truncated.
        List<BlockPos> tooManyChangedCarriers = new ArrayList<>();
        for (int x = 0; x <= 32; x++) {
            tooManyChangedCarriers.add(new BlockPos(x, 0, 0));
        }
        check(SculptDetachedTerrainService.boundedLocalCapturePlan(
                tooManyChangedCarriers, dirty) == null,
                "33 changed carriers escaped the unchanged hard cap");
    }

    /**
     * Both carriers mark the line y=4, z=4 from x=0 to 8, so the west carrier's x=8 node meets the
     * east carrier's x=0 node. The dirty bounds 7..9 sit on that shared face.
     */
    private static void connectedActiveNeighborExpandsAndDetachesTogether() {
        BlockPos west = BlockPos.ZERO;
        BlockPos east = new BlockPos(1, 0, 0);
        Map<Long, SculptDetachedTerrainService.BoundaryObservation> observations = new LinkedHashMap<>();
        observations.put(west.asLong(), activeBoundary(lineDensity(), true));
        observations.put(east.asLong(), activeBoundary(lineDensity(), true));

        // Positions missing from the map report knownOther, so only the two fixtures can count as
        // active.
        var plan = SculptDetachedTerrainService.expandConnectedCarrierPlan(
                List.of(west),
                new SculptDetachedTopology.Bounds(7, 3, 3, 9, 5, 5),
                pos -> observations.getOrDefault(pos.asLong(),
                        SculptDetachedTerrainService.BoundaryObservation.knownOther()));

        // With both carriers whitelisted, the bounds span x -1..17 (19 nodes) and 11 nodes on y
        // and z, giving 19×11×11 = 2299.
        check(plan != null && plan.activeCarrierPositions().size() == 2
                        && plan.activeCarrierPositions().containsAll(Set.of(
                        west.asLong(), east.asLong()))
                        && SculptDetachedTerrainService.boundedTopologyNodeCount(plan.bounds()) == 2299,
                "ISO-connected unchanged ACTIVE neighbor was not captured with the bite carrier");

        // The sampled line x=6..10 lies inside those bounds without touching a face or support.
        // The expected result is one detached five-node island carrying patches for both carriers.
        var topology = SculptDetachedTopology.analyze(
                plan.bounds(),
                List.of(new SculptDetachedTopology.Seed(7, 4, 4)),
                (x, y, z) -> twoCarrierLineSample(x, y, z));
        check(!topology.failClosed()
                        && topology.anchoredComponents() == 0
                        && topology.detached().size() == 1
                        && topology.detached().getFirst().nodeCount() == 5
                        && topology.detached().getFirst().patches().size() == 2,
                "two-carrier severed island was not jointly analyzable/detachable");
    }

    /**
     * isActiveCarrierVolumeKind admits kind bytes 0 and 1 and rejects -1. Each result below
     * becomes the traversable flag of a reloaded observation, which ties kind admission to
     * expansion.
     */
    private static void mixedCarrierKindsRemainConnectedAcrossReloadReconciliation() {
        check(SculptDetachedTerrainService.isActiveCarrierVolumeKind((byte) 0)
                        && SculptDetachedTerrainService.isActiveCarrierVolumeKind((byte) 1)
                        && !SculptDetachedTerrainService.isActiveCarrierVolumeKind((byte) -1),
                "reload reconciliation carrier-kind admission is not fail-closed");

        BlockPos pickaxeCarrier = BlockPos.ZERO;
        BlockPos shovelCarrier = new BlockPos(1, 0, 0);
        Map<Long, SculptDetachedTerrainService.BoundaryObservation> reloaded = Map.of(
                pickaxeCarrier.asLong(),
                activeBoundary(lineDensity(),
                        SculptDetachedTerrainService.isActiveCarrierVolumeKind((byte) 0)),
                shovelCarrier.asLong(),
                activeBoundary(lineDensity(),
                        SculptDetachedTerrainService.isActiveCarrierVolumeKind((byte) 1)));

        var plan = SculptDetachedTerrainService.expandConnectedCarrierPlan(
                List.of(pickaxeCarrier),
                new SculptDetachedTopology.Bounds(7, 3, 3, 9, 5, 5),
                pos -> reloaded.getOrDefault(pos.asLong(),
                        SculptDetachedTerrainService.BoundaryObservation.knownOther()));

        // Carriers of different kinds must join one plan holding exactly the two positions.
        check(plan != null && plan.activeCarrierPositions().equals(Set.of(
                        pickaxeCarrier.asLong(), shovelCarrier.asLong())),
                "mixed pickaxe/shovel ACTIVE carriers split during reload reconciliation");
        var topology = SculptDetachedTopology.analyze(
                plan.bounds(),
                List.of(new SculptDetachedTopology.Seed(7, 4, 4)),
                SculptDetachedTopologySelfTest::twoCarrierLineSample);
        check(!topology.failClosed()
                        && topology.detached().size() == 1
                        && topology.detached().getFirst().patches().size() == 2,
                "mixed reload carriers were not reconciled as one physical component");
    }

    /**
     * Both carriers mark only their centre node (4,4,4), far from the shared face, so no ISO
     * boundary joins them and the plan must stay at the seed. carriersShareIsoBoundary is also
     * called directly with the neighbour's +x offset 1,0,0.
     */
    private static void disconnectedActiveNeighborDoesNotExpand() {
        BlockPos seed = BlockPos.ZERO;
        BlockPos neighbor = new BlockPos(1, 0, 0);
        Map<Long, SculptDetachedTerrainService.BoundaryObservation> observations = Map.of(
                seed.asLong(), activeBoundary(singleNodeDensity(4, 4, 4), true),
                neighbor.asLong(), activeBoundary(singleNodeDensity(4, 4, 4), true));

        var plan = SculptDetachedTerrainService.expandConnectedCarrierPlan(
                List.of(seed),
                new SculptDetachedTopology.Bounds(3, 3, 3, 5, 5, 5),
                pos -> observations.getOrDefault(pos.asLong(),
                        SculptDetachedTerrainService.BoundaryObservation.knownOther()));

        check(plan != null
                        && plan.activeCarrierPositions().equals(Set.of(seed.asLong()))
                        && !SculptDetachedTerrainService.carriersShareIsoBoundary(
                        observations.get(seed.asLong()).snapshot(),
                        observations.get(neighbor.asLong()).snapshot(), 1, 0, 0),
                "disconnected ACTIVE neighbor enlarged the local capture");
    }

    /**
     * The seed marks (8,8,4) on its +x/+y edge, and the carrier at (1,1,0) marks (0,0,4) on its
     * -x/-y edge. That is the same fine-node position, so the two carriers meet only along an
     * edge.
     */
    private static void edgeAndCornerConnectionsBecomeBoundedFrontiers() {
        BlockPos seed = BlockPos.ZERO;
        BlockPos edge = new BlockPos(1, 1, 0);
        byte[] seedEdge = singleNodeDensity(8, 8, 4);
        byte[] neighborEdge = singleNodeDensity(0, 0, 4);
        Map<Long, SculptDetachedTerrainService.BoundaryObservation> edgeObservations = Map.of(
                seed.asLong(), activeBoundary(seedEdge, true),
                edge.asLong(), activeBoundary(neighborEdge, true));
        var edgePlan = SculptDetachedTerrainService.expandConnectedCarrierPlan(
                List.of(seed), new SculptDetachedTopology.Bounds(7, 7, 3, 9, 9, 5),
                pos -> edgeObservations.getOrDefault(pos.asLong(),
                        SculptDetachedTerrainService.BoundaryObservation.knownOther()));
        // Including the edge neighbour widens x and y to -1..17, giving 19×19×11 = 3971 nodes,
        // which the test expects to be accepted.
        check(edgePlan != null
                        && edgePlan.activeCarrierPositions().contains(edge.asLong())
                        && SculptDetachedTerrainService.boundedTopologyNodeCount(
                        edgePlan.bounds()) == 3971,
                "26-neighbor edge connection was not included below the node cap");

        // This is corner contact, (8,8,8) to (0,0,0). Including it would need 19 nodes on all
        // three axes, 19³ = 6859, which is above the 4096 nodes admitted in
        // strongIsoCrossingWorkIsBoundedAndFast. So the corner carrier must stay off the
        // whitelist, classify as support, and leave the bounds at 1331.
        BlockPos corner = new BlockPos(1, 1, 1);
        Map<Long, SculptDetachedTerrainService.BoundaryObservation> cornerObservations = Map.of(
                seed.asLong(), activeBoundary(singleNodeDensity(8, 8, 8), true),
                corner.asLong(), activeBoundary(singleNodeDensity(0, 0, 0), true));
        var cornerPlan = SculptDetachedTerrainService.expandConnectedCarrierPlan(
                List.of(seed), new SculptDetachedTopology.Bounds(7, 7, 7, 9, 9, 9),
                pos -> cornerObservations.getOrDefault(pos.asLong(),
                        SculptDetachedTerrainService.BoundaryObservation.knownOther()));
        check(cornerPlan != null
                        && cornerPlan.activeCarrierPositions().equals(Set.of(seed.asLong()))
                        && cornerPlan.classifyActive(corner.asLong())
                        == SculptDetachedTopology.Kind.UNEDITED_SOLID
                        && SculptDetachedTerrainService.boundedTopologyNodeCount(
                        cornerPlan.bounds()) == 1331,
                "over-cap corner continuation did not become a bounded support frontier");
    }

    /**
     * Each of 268 carriers in a row carries a full line through both x faces, so connectivity
     * alone would pull in every one of them.
     */
    private static void largeConnectedLandscapeStaysBoundedByFrontier() {
        Map<Long, SculptDetachedTerrainService.BoundaryObservation> observations =
                new LinkedHashMap<>();
        for (int x = 0; x < 268; x++) {
            observations.put(BlockPos.asLong(x, 0, 0), activeBoundary(lineDensity(), true));
        }
        // A one-element array lets the lambda count probe calls.
        int[] probes = {0};
        var plan = SculptDetachedTerrainService.expandConnectedCarrierPlan(
                List.of(BlockPos.ZERO), new SculptDetachedTopology.Bounds(3, 3, 3, 5, 5, 5),
                pos -> {
                    probes[0]++;
                    return observations.getOrDefault(pos.asLong(),
                            SculptDetachedTerrainService.BoundaryObservation.knownOther());
                });
        // Three carriers are expected, x=0..2, since x=-1 reports knownOther: bounds x -1..25 hold
        // 27 nodes, and 27×11×11 = 3267. A fourth carrier would make 35×121 = 4235, over 4096. The
        // carrier at (3,0,0) becomes the support frontier, and fewer than 128 probes requires
        // expansion to stop there instead of walking all 268.
        check(plan != null
                        && plan.activeCarrierPositions().size() == 3
                        && plan.classifyActive(new BlockPos(3, 0, 0).asLong())
                        == SculptDetachedTopology.Kind.UNEDITED_SOLID
                        && SculptDetachedTerrainService.boundedTopologyNodeCount(
                        plan.bounds()) == 3267
                        && probes[0] < 128,
                "large connected ACTIVE landscape was not clipped to an exact bounded frontier");

        // The seed marks (8,4,4) on its +x face while the +x neighbour reports uncertain. An
        // unknown carrier meeting an occupied face must make the whole plan null.
        Map<Long, SculptDetachedTerrainService.BoundaryObservation> uncertain = Map.of(
                BlockPos.ZERO.asLong(), activeBoundary(singleNodeDensity(8, 4, 4), true),
                new BlockPos(1, 0, 0).asLong(),
                SculptDetachedTerrainService.BoundaryObservation.uncertain());
        check(SculptDetachedTerrainService.expandConnectedCarrierPlan(
                        List.of(BlockPos.ZERO),
                        new SculptDetachedTopology.Bounds(7, 3, 3, 9, 5, 5),
                        pos -> uncertain.getOrDefault(pos.asLong(),
                                SculptDetachedTerrainService.BoundaryObservation.knownOther())) == null,
                "unknown continuation at an occupied ISO boundary did not fail closed");
    }

    /**
     * The plan whitelists ZERO and (1,0,0). Any changed set that is a subset of that whitelist
     * must be accepted, and a set naming (2,0,0), outside it, must be refused.
     */
    private static void changedCarriersMayBeStrictSubsetOfExpandedPlan() {
        var plan = SculptDetachedTerrainService.boundedLocalCapturePlan(
                List.of(BlockPos.ZERO, new BlockPos(1, 0, 0)),
                new SculptDetachedTopology.Bounds(7, 3, 3, 9, 5, 5));
        check(plan != null
                        && SculptDetachedTerrainService.acceptsChangedSubset(plan,
                        Set.of(BlockPos.ZERO.asLong()))
                        && SculptDetachedTerrainService.acceptsChangedSubset(plan,
                        Set.of(BlockPos.ZERO.asLong(), new BlockPos(1, 0, 0).asLong()))
                        && !SculptDetachedTerrainService.acceptsChangedSubset(plan,
                        Set.of(new BlockPos(2, 0, 0).asLong())),
                "expanded capture still requires changed carriers to equal the ACTIVE whitelist");
    }

    /**
     * Samples world nodes x=6..10 on y=z=4 as a line crossing two carriers. West owns
     * localIndex(x,4,4); east, whose nodes start at world x=8, owns localIndex(x-8,4,4). World x=8
     * is the shared face and carries both ownerships: west index (4*9+4)*9+8 = 368 and east index
     * 360.
     */
    private static SculptDetachedTopology.NodeSample twoCarrierLineSample(int x, int y, int z) {
        if (y != 4 || z != 4 || x < 6 || x > 10) {
            return SculptDetachedTopology.NodeSample.of(EMPTY);
        }
        int westIndex = localIndex(x, 4, 4);
        int eastIndex = localIndex(x - 8, 4, 4);
        if (x == 8) {
            return SculptDetachedTopology.NodeSample.active(255,
                    new SculptDetachedTopology.Ownership(0, westIndex),
                    new SculptDetachedTopology.Ownership(1, eastIndex));
        }
        return x < 8
                ? SculptDetachedTopology.NodeSample.active(255,
                new SculptDetachedTopology.Ownership(0, westIndex))
                : SculptDetachedTopology.NodeSample.active(255,
                new SculptDetachedTopology.Ownership(1, eastIndex));
    }

    /**
     * Builds an ACTIVE observation by writing the density into a fresh SculptVolumeField at its
     * current revision. A rejected write fails here rather than in a later, less specific
     * expectation.
     */
    private static SculptDetachedTerrainService.BoundaryObservation activeBoundary(
            byte[] density, boolean traversable) {
        var field = new SculptVolumeField();
        var replacement = field.replaceDensityForLeveling(density, field.revision(), true);
        check(replacement.applied(), "could not create ACTIVE boundary fixture");
        return SculptDetachedTerrainService.BoundaryObservation.active(
                field.transactionalSnapshot(), traversable);
    }

    /**
     * Sets the nine nodes x=0..8 along y=4, z=4 to byte -1 and leaves all others 0, so the line
     * touches both x faces of the carrier.
     */
    private static byte[] lineDensity() {
        byte[] density = new byte[9 * 9 * 9];
        for (int x = 0; x <= 8; x++) {
            density[localIndex(x, 4, 4)] = -1;
        }
        return density;
    }

    /**
     * Sets one node to -1; for example, (4,4,4) lands at index 364.
     */
    private static byte[] singleNodeDensity(int x, int y, int z) {
        byte[] density = new byte[9 * 9 * 9];
        density[localIndex(x, y, z)] = -1;
        return density;
    }

    /**
     * x varies fastest, then y, then z: (x,y,z) maps to x + 9y + 81z, which ranges from 0 to 728.
     */
    private static int localIndex(int x, int y, int z) {
        return (z * 9 + y) * 9 + x;
    }

    /**
     * Node (4,4,4), local index 364 at the centre of the seed carrier, is active with EMPTY all
     * round and lies well inside bounds -1..9. It must detach even though the plan covers a single
     * carrier with no neighbours.
     */
    private static void enclosedSeedFragmentStillDetaches() {
        var plan = SculptDetachedTerrainService.boundedLocalCapturePlan(List.of(BlockPos.ZERO),
                new SculptDetachedTopology.Bounds(3, 3, 3, 5, 5, 5));
        check(plan != null, "enclosed-fragment local plan was rejected");
        var result = SculptDetachedTopology.analyze(plan.bounds(),
                List.of(new SculptDetachedTopology.Seed(4, 4, 4)),
                (x, y, z) -> x == 4 && y == 4 && z == 4
                        ? SculptDetachedTopology.NodeSample.active(
                        220, new SculptDetachedTopology.Ownership(0, 364))
                        : SculptDetachedTopology.NodeSample.of(EMPTY));
        check(!result.failClosed()
                        && result.anchoredComponents() == 0
                        && result.detached().size() == 1
                        && result.detached().getFirst().nodeCount() == 1,
                "fully enclosed fragment inside the seed carrier no longer detached");
    }

    /**
     * Stress the exact synchronous strong-crossing admission and traversal path,
     * not merely its constants. A dense interior forces the largest admitted traversal.
     */
    private static void strongIsoCrossingWorkIsBoundedAndFast() {
        // Bounds are inclusive. 0..15 holds 16³ = 4096 nodes and is admitted; 0..16 holds 17³ =
        // 4913 and must return -1.
        var admittedBounds = new SculptDetachedTopology.Bounds(0, 0, 0, 15, 15, 15);
        var oversizedBounds = new SculptDetachedTopology.Bounds(0, 0, 0, 16, 16, 16);
        check(SculptDetachedTerrainService.boundedTopologyNodeCount(admittedBounds) == 4096
                        && SculptDetachedTerrainService.boundedTopologyNodeCount(oversizedBounds) == -1,
                "strong-crossing synchronous node cap changed");

        // Repeating an identical call is refused, and changing only the third argument is
        // admitted. A further call with first argument 40 is refused even for one unit, while
        // first argument 41 is admitted independently.
        var budget = new SculptDetachedTerrainService.TopologyWorkBudget();
        check(budget.tryAdmit(40L, 4_096, 11L)
                        && !budget.tryAdmit(40L, 4_096, 11L)
                        && budget.tryAdmit(40L, 4_096, 12L)
                        && !budget.tryAdmit(40L, 1, 13L)
                        && budget.tryAdmit(41L, 4_096, 11L),
                "per-tick topology admission lost duplicate/revision or work-unit bounds");

        // Every node strictly inside the box (1..14 on each axis) is active and the outer shell is
        // EMPTY. So 14³ = 2744 active nodes form one component that never touches a bounds face
        // and must detach. floorMod keeps each ownership index within 0..728.
        SculptDetachedTopology.Probe denseInterior = (x, y, z) -> {
            if (x <= 0 || x >= 15 || y <= 0 || y >= 15 || z <= 0 || z >= 15) {
                return SculptDetachedTopology.NodeSample.of(EMPTY);
            }
            int local = Math.floorMod(x + y * 16 + z * 256, 9 * 9 * 9);
            return SculptDetachedTopology.NodeSample.active(
                    255, new SculptDetachedTopology.Ownership(0, local));
        };
        List<SculptDetachedTopology.Seed> seed =
                List.of(new SculptDetachedTopology.Seed(1, 1, 1));
        // Three untimed runs let the JVM compile the traversal, so the timed loop measures
        // steady-state work.
        for (int warmup = 0; warmup < 3; warmup++) {
            checkWorstCaseResult(SculptDetachedTopology.analyze(admittedBounds, seed, denseInterior));
        }
        int iterations = 12;
        long started = System.nanoTime();
        for (int iteration = 0; iteration < iterations; iteration++) {
            checkWorstCaseResult(SculptDetachedTopology.analyze(admittedBounds, seed, denseInterior));
        }
        long elapsed = System.nanoTime() - started;
        // Generous wall-clock threshold for twelve maximum-sized traversals.
        check(elapsed <= 2_000_000_000L,
                "12 maximum admitted topology analyses exceeded two seconds");
        System.out.println("Sculpt strong-ISO topology stress: analyses=" + iterations
                + ", nodesPerAnalysis=4096, elapsedMs=" + (elapsed / 1_000_000.0));
    }

    /**
     * sampledNodes must equal all 4096 nodes of the admitted volume, and the single detached
     * component must hold the 2744 interior nodes.
     */
    private static void checkWorstCaseResult(SculptDetachedTopology.Result result) {
        check(!result.failClosed()
                        && result.sampledNodes() == 4_096
                        && result.detached().size() == 1
                        && result.detached().getFirst().nodeCount() == 14 * 14 * 14,
                "maximum admitted strong crossing produced an incomplete topology result");
    }

    /**
     * Throws AssertionError directly instead of using assert, so the checks run without the -ea
     * JVM flag.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
