/*
 * Checks, by plain text search of other project files, that the placement code keeps a required
 * shape. The finalizer must hold its ledger reservation, snapshot, rollback and ownership calls.
 * The mixin must wrap the placement hook with begin and finish, and call close in a finally. Both
 * carrier blocks must hand replaceability to the finalizer, and the mixin config must list the
 * wrapper. Paths are relative, so it must run from the project root; the first missing marker
 * throws and ends the run, and success prints one line.
 */
package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SurfaceCarrierPlacementSourceContractSelfTest {
    private SurfaceCarrierPlacementSourceContractSelfTest() {
    }

    public static void main(String[] args) throws IOException {
        String root = "src/main/java/com/draritix/objanim/";
        String finalizer = Files.readString(Path.of(root + "common/sculpt/SurfaceCarrierPlacementFinalizer.java"));
        String mixin = Files.readString(Path.of(root
                + "mixin/CommonHooksSurfaceCarrierPlacementMixin.java"));
        String sculpted = Files.readString(Path.of(root + "common/sculpt/SculptedBlock.java"));
        String shovel = Files.readString(Path.of(root + "common/sculpt/ShovelSculptedBlock.java"));
        String mixinConfig = Files.readString(Path.of("src/main/resources/objanim.mixins.json"));

        // Markers are matched with String.contains, so a phrase inside a comment, such as the
        // creative-escrow sentence, counts the same as code.
        requireAll(finalizer,
                "PendingFragmentDeliveryLedger.Reservation",
                "ledger.reserve(exactMass)",
                "reservation.covers(exactMass)",
                "reservation.commit(exactMass)",
                "snapshot.sameTransactionState",
                "snapshot.remainingMassUnits()",
                "snapshot.harvestRemainderUnits()",
                "MAX_REPLACEABLE_REMAINING_MASS_UNITS",
                "SculptDetachedOwnershipJournal.ownsSource",
                "SurfaceMaterialFragment.hasCanonicalBlockItem",
                "BlockSnapshot.create",
                "rollback.restore(Block.UPDATE_ALL)",
                "Creative players use the same escrow",
                "previous != null");
        // Both halves must hold: the finalizer prepares at an immutable copy of the clicked
        // position, and its text never builds a new BlockPlaceContext from the given one.
        require(finalizer.contains("return prepareAt(context, placedItem, context.getClickedPos().immutable())")
                        && !finalizer.contains("new BlockPlaceContext(context)"),
                "placement can reserve a position other than the physically clicked carrier");
        // Any occurrence of isCreative() in the finalizer text fails this check, including one
        // inside a comment.
        require(!finalizer.contains("isCreative()"), "creative mode bypassed positive-mass escrow");
        requireAll(mixin,
                "@Mixin(value = CommonHooks.class, remap = false)",
                "@WrapMethod(method = \"onPlaceItemIntoWorld\"",
                "SurfaceCarrierPlacementFinalizer.begin(context)",
                "SurfaceCarrierPlacementFinalizer.finish(scope, result)",
                "finally",
                "SurfaceCarrierPlacementFinalizer.close(scope)");
        // Three String arguments select the fixed-arity overload below rather than the varargs
        // one, so this single marker must appear in both carrier sources.
        requireAll(sculpted, shovel,
                "return SurfaceCarrierPlacementFinalizer.canBeReplaced(state, context);");
        require(mixinConfig.contains("\"CommonHooksSurfaceCarrierPlacementMixin\""),
                "mixin config does not load placement wrapper");
        System.out.println("Surface carrier placement source contract self-test passed");
    }

    private static void requireAll(String source, String... markers) {
        for (String marker : markers) {
            require(source.contains(marker), "missing source marker: " + marker);
        }
    }

    /**
     * Unlike the varargs overload, this one reports a shared-finalizer failure naming the marker,
     * and it fails if either source lacks it.
     */
    private static void requireAll(String first, String second, String marker) {
        require(first.contains(marker) && second.contains(marker),
                "carrier classes do not share finalizer: " + marker);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Surface carrier placement source contract failed: " + message);
        }
    }
}
