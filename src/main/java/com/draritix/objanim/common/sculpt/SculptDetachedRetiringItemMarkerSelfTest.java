/*
 * Standalone main-method checks for the marker class. Each assertion goes through require, which
 * throws AssertionError on the first failure, and OK is printed only after all five scenarios
 * pass. The first four work on bare CompoundTags through the package-visible write, read and strip
 * helpers and need no game state. The last bootstraps the game so real ItemStacks can be marked
 * and stripped. It covers absent, populated and empty custom-data components, as well as markers
 * tampered with after marking.
 */
package com.draritix.objanim.common.sculpt;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.loading.LoadingModList;

public final class SculptDetachedRetiringItemMarkerSelfTest {
    /**
     * Fixed, non-nil UUIDs so Marker validation passes and every run is repeatable.
     */
    private static final UUID TRANSACTION = UUID.fromString(
            "cfd56a9b-2e23-4d0a-a07a-a22d81f6c792");
    private static final UUID SOURCE = UUID.fromString(
            "6a8f0fb3-0a18-46a5-93e9-f1bb4746abdf");
    private static final UUID ITEM = UUID.fromString(
            "77a0631d-0f45-48ca-8c68-c773634d50fb");

    private SculptDetachedRetiringItemMarkerSelfTest() {
    }

    /**
     * The ItemStack case runs last because it is the only one that needs the game bootstrap.
     */
    public static void main(String[] args) {
        preservesUnrelatedCustomData();
        roundTripsMarkerOnlyData();
        rejectsMalformedMarkerWithoutStrippingIt();
        rejectsReservedKeyOverwriteAndInvalidIdentity();
        preservesExactItemStackComponents();
        System.out.println("SculptDetachedRetiringItemMarkerSelfTest: OK");
    }

    /**
     * Marks a tag holding two foreign entries, one a nested compound with an exact long, using
     * hadCustomData true. After strip the tag must equal the original copy exactly.
     */
    private static void preservesUnrelatedCustomData() {
        CompoundTag nested = new CompoundTag();
        nested.putString("Owner", "existing-mod");
        nested.putLong("Exact", 1_161_981_756_646_125_696L);
        CompoundTag custom = new CompoundTag();
        custom.put("ForeignPayload", nested);
        custom.putInt("Counter", 41);
        CompoundTag original = custom.copy();

        SculptDetachedRetiringItemMarker.Marker marker = new SculptDetachedRetiringItemMarker.Marker(
                TRANSACTION, SOURCE, 2, ITEM);
        require(SculptDetachedRetiringItemMarker.writeCustomMarker(custom, marker, true),
                "valid marker was rejected");
        require(SculptDetachedRetiringItemMarker.readCustomMarker(custom).orElseThrow().equals(marker),
                "decoded marker identity differs");
        require(SculptDetachedRetiringItemMarker.stripCustomMarker(custom),
                "valid marker was not stripped");
        require(original.equals(custom), "strip damaged unrelated custom data");
    }

    /**
     * With hadCustomData false on an empty tag, the marker is the only entry, so stripping must
     * leave the tag empty.
     */
    private static void roundTripsMarkerOnlyData() {
        CompoundTag custom = new CompoundTag();
        SculptDetachedRetiringItemMarker.Marker marker = new SculptDetachedRetiringItemMarker.Marker(
                TRANSACTION, SOURCE, 0, ITEM);
        require(SculptDetachedRetiringItemMarker.writeCustomMarker(custom, marker, false),
                "marker-only custom data was rejected");
        require(SculptDetachedRetiringItemMarker.stripCustomMarker(custom),
                "marker-only custom data did not strip");
        require(custom.isEmpty(), "marker-only custom data left residue");
    }

    /**
     * Adding a ninth field inside the marker compound breaks the exact eight-field rule. Reading
     * must then give empty, and strip must refuse without changing anything.
     */
    private static void rejectsMalformedMarkerWithoutStrippingIt() {
        CompoundTag custom = new CompoundTag();
        SculptDetachedRetiringItemMarker.Marker marker = new SculptDetachedRetiringItemMarker.Marker(
                TRANSACTION, SOURCE, 1, ITEM);
        require(SculptDetachedRetiringItemMarker.writeCustomMarker(custom, marker, false),
                "malformed fixture setup failed");
        custom.getCompound(SculptDetachedRetiringItemMarker.ROOT_KEY).putString("Unexpected", "extension");
        CompoundTag before = custom.copy();

        require(SculptDetachedRetiringItemMarker.readCustomMarker(custom).isEmpty(),
                "extended marker passed strict decoding");
        require(!SculptDetachedRetiringItemMarker.stripCustomMarker(custom),
                "malformed marker was destructively stripped");
        require(before.equals(custom), "failed strip mutated malformed marker data");

        // A string stored under the reserved key fails the compound-type check before any field is
        // read.
        CompoundTag wrongType = new CompoundTag();
        wrongType.putString(SculptDetachedRetiringItemMarker.ROOT_KEY, "not-a-compound");
        require(SculptDetachedRetiringItemMarker.readCustomMarker(wrongType).isEmpty(),
                "wrong marker NBT type passed decoding");
        require(!SculptDetachedRetiringItemMarker.stripCustomMarker(wrongType),
                "wrong marker NBT type was stripped");

        // A sibling added after marking without prior custom data makes the root size 2, so
        // stripCustomMarker must refuse and keep the sibling.
        CompoundTag unexpectedSibling = new CompoundTag();
        require(SculptDetachedRetiringItemMarker.writeCustomMarker(unexpectedSibling, marker, false),
                "sibling fixture setup failed");
        unexpectedSibling.putString("Injected", "must-not-be-destroyed");
        CompoundTag siblingBefore = unexpectedSibling.copy();
        require(!SculptDetachedRetiringItemMarker.stripCustomMarker(unexpectedSibling),
                "originally absent custom data discarded an injected sibling");
        require(siblingBefore.equals(unexpectedSibling),
                "failed sibling strip changed custom data");
    }

    /**
     * Writing the same marker a second time hits the reserved-key check, and the tag must stay
     * byte-for-byte as before.
     */
    private static void rejectsReservedKeyOverwriteAndInvalidIdentity() {
        CompoundTag custom = new CompoundTag();
        SculptDetachedRetiringItemMarker.Marker marker = new SculptDetachedRetiringItemMarker.Marker(
                TRANSACTION, SOURCE, 3, ITEM);
        require(SculptDetachedRetiringItemMarker.writeCustomMarker(custom, marker, false),
                "reserved-key fixture setup failed");
        CompoundTag before = custom.copy();
        require(!SculptDetachedRetiringItemMarker.writeCustomMarker(custom, marker, false),
                "reserved marker key was overwritten");
        require(before.equals(custom), "rejected overwrite mutated custom data");

        // Operation 4 is one above the 0..3 range, and the all-zero item UUID fails validUuid;
        // both must throw.
        expectIllegalArgument(() -> new SculptDetachedRetiringItemMarker.Marker(
                TRANSACTION, SOURCE, 4, ITEM), "out-of-range operation was accepted");
        expectIllegalArgument(() -> new SculptDetachedRetiringItemMarker.Marker(
                TRANSACTION, SOURCE, 0, new UUID(0L, 0L)), "nil item UUID was accepted");
    }

    /**
     * Sets up an empty mod list, version detection and the registry bootstrap so that Items and
     * data components can be used here.
     */
    private static void preservesExactItemStackComponents() {
        LoadingModList.of(List.of(), List.of(), List.of(), List.of(), Map.of());
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();

        ItemStack plain = new ItemStack(Items.STONE, 2);
        // Uses the full overload with generation 7 and immediatePickup true to show that both
        // values survive the encode and decode round trip.
        ItemStack markedPlain = SculptDetachedRetiringItemMarker.mark(plain, TRANSACTION, 7, SOURCE, 0, ITEM, true);
        SculptDetachedRetiringItemMarker.Marker authority =
                SculptDetachedRetiringItemMarker.read(markedPlain).orElseThrow();
        require(authority.generation() == 7 && authority.immediatePickup()
                        && authority.transactionId().equals(TRANSACTION)
                        && authority.sourceEntityId().equals(SOURCE),
                "generation/pickup release authority did not round-trip strictly");
        require(!markedPlain.isEmpty() && SculptDetachedRetiringItemMarker.strip(markedPlain),
                "plain ItemStack marker did not round-trip");
        // The stone stack had no custom data, so a correct strip removes the component rather than
        // leaving an empty one.
        require(markedPlain.get(DataComponents.CUSTOM_DATA) == null,
                "originally absent CUSTOM_DATA component was not removed");
        // isSameItemSameComponents compares the item and its components but not the count, so the
        // count is checked separately.
        require(markedPlain.getCount() == plain.getCount()
                        && ItemStack.isSameItemSameComponents(plain, markedPlain),
                "plain ItemStack components changed across marker round-trip");

        CompoundTag foreign = new CompoundTag();
        foreign.putString("Foreign", "exact-remainder");
        ItemStack custom = new ItemStack(Items.DIAMOND, 3);
        custom.set(DataComponents.CUSTOM_DATA, CustomData.of(foreign));
        // The diamond stack starts with one foreign entry, and after strip the remaining tag must
        // equal that entry exactly.
        ItemStack markedCustom = SculptDetachedRetiringItemMarker.mark(custom, TRANSACTION, SOURCE, 1, ITEM);
        require(!markedCustom.isEmpty() && SculptDetachedRetiringItemMarker.strip(markedCustom),
                "custom ItemStack marker did not round-trip");
        require(foreign.equals(markedCustom.get(DataComponents.CUSTOM_DATA).copyTag()),
                "pre-existing CUSTOM_DATA remainder changed");
        require(markedCustom.getCount() == custom.getCount()
                        && ItemStack.isSameItemSameComponents(custom, markedCustom),
                "custom ItemStack components changed across marker round-trip");

        // Here CustomData.update drops the emptied component, so this case shows that strip puts
        // back an empty component rather than leaving none.
        ItemStack emptyCustom = new ItemStack(Items.DIRT);
        emptyCustom.set(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        ItemStack markedEmpty = SculptDetachedRetiringItemMarker.mark(
                emptyCustom, TRANSACTION, SOURCE, 2, ITEM);
        require(!markedEmpty.isEmpty() && SculptDetachedRetiringItemMarker.strip(markedEmpty),
                "empty pre-existing CUSTOM_DATA marker did not round-trip");
        require(markedEmpty.get(DataComponents.CUSTOM_DATA) != null
                        && markedEmpty.get(DataComponents.CUSTOM_DATA).isEmpty(),
                "pre-existing empty CUSTOM_DATA component presence was lost");
        require(ItemStack.isSameItemSameComponents(emptyCustom, markedEmpty),
                "empty-custom ItemStack component patch changed");

        // Injects a field into a valid marker on a cobblestone stack. The key is then still
        // reserved but no longer decodes, and strip must fail and leave the tag unchanged.
        ItemStack malformed = SculptDetachedRetiringItemMarker.mark(
                new ItemStack(Items.COBBLESTONE), TRANSACTION, SOURCE, 3, ITEM);
        CustomData.update(DataComponents.CUSTOM_DATA, malformed,
                root -> root.getCompound(SculptDetachedRetiringItemMarker.ROOT_KEY)
                        .putString("Injected", "invalid-schema"));
        CompoundTag malformedBefore = malformed.get(DataComponents.CUSTOM_DATA).copyTag();
        require(SculptDetachedRetiringItemMarker.hasReservedMarker(malformed),
                "malformed reserved marker would fail open in isolation guards");
        require(!SculptDetachedRetiringItemMarker.isMarked(malformed),
                "malformed marker passed strict authority decoding");
        require(!SculptDetachedRetiringItemMarker.strip(malformed)
                        && malformedBefore.equals(malformed.get(DataComponents.CUSTOM_DATA).copyTag()),
                "malformed marker was destructively released");

        // The granite stack has no prior custom data, so a foreign entry added after marking must
        // block strip and survive it.
        ItemStack injectedSibling = SculptDetachedRetiringItemMarker.mark(
                new ItemStack(Items.GRANITE), TRANSACTION, SOURCE, 0, ITEM);
        CustomData.update(DataComponents.CUSTOM_DATA, injectedSibling,
                root -> root.putString("ForeignAfterMark", "quarantine"));
        CompoundTag injectedBefore = injectedSibling.get(DataComponents.CUSTOM_DATA).copyTag();
        require(!SculptDetachedRetiringItemMarker.strip(injectedSibling)
                        && injectedBefore.equals(injectedSibling.get(DataComponents.CUSTOM_DATA).copyTag()),
                "originally absent custom component destroyed an injected sibling");
    }

    /**
     * Passes only if IllegalArgumentException is thrown; normal completion raises AssertionError,
     * and any other exception propagates unchanged.
     */
    private static void expectIllegalArgument(Runnable operation, String message) {
        try {
            operation.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError(message);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
