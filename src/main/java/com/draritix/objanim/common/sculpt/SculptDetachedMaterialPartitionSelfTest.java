/*
 * A main-method check that runs four scenarios against SculptDetachedTerrainService's test entry
 * points. It throws AssertionError at the first failed check and otherwise prints a success line.
 * Hand-built components are partitioned by material using a Probe that answers by x coordinate.
 * The checks then require that every node and owner-local index lands in exactly one partition,
 * and that repeated runs give identical output. Unrepresentable shared ownership and an
 * alternating third region must yield null, and a null above state must be rejected on both
 * planner paths.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Self-check for splitting a detached component by material: nodes and owner
 * patches shared by Dirt and Grass must end up in exactly one partition.
 */
public final class SculptDetachedMaterialPartitionSelfTest {
    private SculptDetachedMaterialPartitionSelfTest() {
    }

    public static void main(final String[] args) {
        dirtGrassSeamOwnsEveryNodeAndPatchExactlyOnce();
        unrepresentableSharedMaterialFailsClosed();
        thirdMaterialRegionExceedsExistingEntityCap();
        malformedAboveFailsClosedOnBothEntryPaths();
        System.out.println("SculptDetachedMaterialPartitionSelfTest OK");
    }

    private static void dirtGrassSeamOwnsEveryNodeAndPatchExactlyOnce() {
        // Three nodes, at x = 3, 1 and 2, held as coordinate triples. Carrier 1 holds locals 0 and
        // 1, and carrier 0 holds locals 1 and 2.
        final var component = new SculptDetachedTopology.Component(new int[] {3, 1, 1, 1, 1, 1, 2, 1, 1},
                new byte[] {-36, -36, -36},
                List.of(new SculptDetachedTopology.CarrierPatch(1, new int[] {0, 1}),
                        new SculptDetachedTopology.CarrierPatch(0, new int[] {1, 2})));
        // Answers by x alone: the node at x = 2 is owned by both carriers, and any other x samples
        // as EMPTY.
        final SculptDetachedTopology.Probe probe = (x, y, z) -> switch (x) {
            case 1 -> active(220, owner(0, 1));
            case 2 -> active(220, owner(1, 0), owner(0, 2));
            case 3 -> active(220, owner(1, 1));
            default -> SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.EMPTY);
        };

        // The array gives one material id per carrier, so carrier 0 maps to material 0 and carrier
        // 1 to material 1, which the material check below relies on.
        final var first = SculptDetachedTerrainService.partitionComponentByMaterialForTest(
                component, new int[] {0, 1}, probe);
        check(first != null && first.size() == 2, "Dirt/Grass seam did not split in two");
        check(first.get(0).materialId() == 0 && first.get(1).materialId() == 1,
                "material regions are not deterministic");
        // Keys are x:y:z strings; a repeated key means a node appears in two partitions.
        final var nodes = new HashSet<String>();
        // One flag array per carrier, indexed by owner-local index, to catch a local assigned
        // twice.
        final var patches = new boolean[][] {new boolean[729], new boolean[729]};
        var nodeCount = 0;
        var patchCount = 0;
        for (final var partition : first) {
            final var topology = partition.topology();
            for (var node = 0; node < topology.nodeCount(); node++) {
                final var key = topology.x(node) + ":" + topology.y(node) + ":" + topology.z(node);
                check(nodes.add(key), "fine node was duplicated across material payloads");
                nodeCount++;
            }
            for (final var patch : topology.patches()) {
                // A patch must stay in the partition of its own carrier's material.
                check(patch.carrierId() >= 0 && patch.carrierId() <= 1
                        && partition.materialId() == patch.carrierId(),
                        "owner patch was canonicalized into the other material");
                for (final var local : patch.localNodeIndices()) {
                    check(!patches[patch.carrierId()][local],
                            "stored owner-local scalar was assigned twice");
                    patches[patch.carrierId()][local] = true;
                    patchCount++;
                }
            }
        }
        // The union must be exactly the three input nodes.
        check(nodeCount == 3 && nodes.equals(Set.of("1:1:1", "2:1:1", "3:1:1")),
                "fine-node union changed during material partition");
        // The four entries are carrier 0 locals 1 and 2 and carrier 1 locals 0 and 1, exactly the
        // input patches.
        check(patchCount == 4 && patches[0][1] && patches[0][2]
                && patches[1][0] && patches[1][1],
                "owner-patch union lost Dirt/Grass mass");

        // A second identical call must produce the same signature.
        final var second = SculptDetachedTerrainService.partitionComponentByMaterialForTest(
                component, new int[] {0, 1}, probe);
        check(signature(first).equals(signature(second)), "partition is not deterministic");
    }

    private static void unrepresentableSharedMaterialFailsClosed() {
        // A single node at (2, 2, 2) owned by both carriers; with no Grass region to hold the
        // shared node, the split must be null.
        final var component = new SculptDetachedTopology.Component(new int[] {2, 2, 2},
                new byte[] {-56},
                List.of(new SculptDetachedTopology.CarrierPatch(0, new int[] {2}),
                        new SculptDetachedTopology.CarrierPatch(1, new int[] {0})));
        final var split = SculptDetachedTerrainService.partitionComponentByMaterialForTest(
                component, new int[] {0, 1},
                (x, y, z) -> active(200, owner(0, 2), owner(1, 0)));
        check(split == null, "shared node without a representable Grass region did not fail closed");
    }

    private static void thirdMaterialRegionExceedsExistingEntityCap() {
        // Nodes at x = 1, 2 and 3, each owned by carrier x - 1 at local x. With materials 0, 1 and
        // 0 they form three alternating regions, which must be rejected rather than split.
        final var component = new SculptDetachedTopology.Component(new int[] {1, 1, 1, 2, 1, 1, 3, 1, 1},
                new byte[] {-1, -1, -1},
                List.of(new SculptDetachedTopology.CarrierPatch(0, new int[] {1}),
                        new SculptDetachedTopology.CarrierPatch(1, new int[] {2}),
                        new SculptDetachedTopology.CarrierPatch(2, new int[] {3})));
        final var split = SculptDetachedTerrainService.partitionComponentByMaterialForTest(
                component, new int[] {0, 1, 0},
                (x, y, z) -> active(255, owner(x - 1, x)));
        check(split == null, "third A/B/A material region evaded the existing body cap");
    }

    private static void malformedAboveFailsClosedOnBothEntryPaths() {
        // The boolean selects the planner path: false for ordinary single-material provenance,
        // true for partitioned reconciliation. A null above state must fail on both, and the same
        // valid value must pass on both.
        check(!SculptDetachedTerrainService.provenanceCanonicalAboveIsConclusive(false, null),
                "ordinary single-material provenance accepted malformed above state");
        check(!SculptDetachedTerrainService.provenanceCanonicalAboveIsConclusive(true, null),
                "partitioned reconciliation provenance accepted malformed above state");
        check(SculptDetachedTerrainService.provenanceCanonicalAboveIsConclusive(false, "canonical")
                        && SculptDetachedTerrainService.provenanceCanonicalAboveIsConclusive(true, "canonical"),
                "valid above state diverged between planner paths");
    }

    private static SculptDetachedTopology.Ownership owner(final int carrier, final int local) {
        return new SculptDetachedTopology.Ownership(carrier, local);
    }

    private static SculptDetachedTopology.NodeSample active(
            final int density, final SculptDetachedTopology.Ownership... owners) {
        return SculptDetachedTopology.NodeSample.active(density, owners);
    }

    /**
     * Joins material id, coordinates and patches in partition order, so equal signatures mean the
     * same partitions in the same order.
     */
    private static String signature(final List<SculptDetachedTerrainService.MaterialPartition> partitions) {
        final var out = new StringBuilder();
        for (final var partition : partitions) {
            out.append(partition.materialId()).append('/');
            final var component = partition.topology();
            out.append(Arrays.toString(component.coordinatesCopy())).append('/');
            for (final var patch : component.patches()) {
                out.append(patch.carrierId()).append(':')
                        .append(Arrays.toString(patch.localNodeIndices())).append(';');
            }
        }
        return out.toString();
    }

    private static void check(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
