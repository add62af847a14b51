/*
 * Tags an ItemStack with a strictly checked compound under one reserved key in its custom-data
 * component. The compound records a transaction, a generation, a source entity, an operation
 * index, the UUID of the item entity meant to carry the stack, a pickup flag, and whether custom
 * data existed before marking. mark returns a marked copy only when the written compound decodes
 * back to the same marker and every other custom-data entry is unchanged. strip and strippedCopy
 * undo this and restore the component's earlier presence or absence. hardenHeld freezes an
 * ItemEntity whose marker names that entity's UUID, and releaseHeld swaps in a stripped stack and
 * restores normal physics and pickup.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.mixin.ItemEntityAgeAccessor;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class SculptDetachedRetiringItemMarker {
    /**
     * Package-visible key under which the whole marker compound sits; its presence alone, valid or
     * not, makes mark refuse the stack.
     */
    static final String ROOT_KEY = "ObjanimDetachedRetiring";

    /**
     * decodeCustomMarker rejects any other value here, so a compound carrying a different version
     * reads as no marker at all.
     */
    private static final int FORMAT_VERSION = 2;
    /**
     * Operation indices are accepted only in 0..3 inclusive; for example, 4 makes the Marker
     * constructor throw.
     */
    private static final int MAX_OPERATION_INDEX = 3;
    private static final String VERSION_KEY = "Version";
    private static final String TRANSACTION_KEY = "Transaction";
    private static final String GENERATION_KEY = "Generation";
    private static final String SOURCE_KEY = "Source";
    private static final String OPERATION_KEY = "Operation";
    private static final String ITEM_KEY = "Item";
    private static final String IMMEDIATE_PICKUP_KEY = "ImmediatePickup";
    private static final String HAD_CUSTOM_DATA_KEY = "HadCustomData";
    /**
     * Matches the eight entries encode writes; decoding rejects a compound with any extra or
     * missing entry, such as a ninth field added later.
     */
    private static final int MARKER_FIELD_COUNT = 8;
    /**
     * validUuid treats this all-zero UUID the same as null.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private SculptDetachedRetiringItemMarker() {
    }

    /**
     * Record equality over all six fields is what the round-trip checks in mark and
     * writeCustomMarker compare.
     */
    public record Marker(
            UUID transactionId,
            int generation,
            UUID sourceEntityId,
            int operationIndex,
            UUID itemId,
            boolean immediatePickup
    ) {
        /**
         * Shorthand for generation 1 with immediatePickup false.
         */
        public Marker(UUID transactionId, UUID sourceEntityId, int operationIndex, UUID itemId) {
            this(transactionId, 1, sourceEntityId, operationIndex, itemId, false);
        }

        /**
         * Throws IllegalArgumentException for null or all-zero UUIDs, a generation of zero or
         * less, or an operation index outside 0..3. mark turns that into an empty stack, and
         * decodeCustomMarker turns it into null.
         */
        public Marker {
            if (!validUuid(transactionId) || generation <= 0 || !validUuid(sourceEntityId)
                    || !validUuid(itemId)
                    || operationIndex < 0 || operationIndex > MAX_OPERATION_INDEX) {
                throw new IllegalArgumentException("Invalid detached retiring item marker");
            }
        }
    }

    public static ItemStack mark(ItemStack source, UUID transactionId, UUID sourceEntityId,
                                 int operationIndex, UUID itemId) {
        return mark(source, transactionId, sourceEntityId, operationIndex, itemId, false);
    }

    /**
     * Both shorter overloads end here with generation 1; the four-UUID form also passes
     * immediatePickup false.
     */
    public static ItemStack mark(ItemStack source, UUID transactionId, UUID sourceEntityId,
                                 int operationIndex, UUID itemId, boolean immediatePickup) {
        return mark(source, transactionId, 1, sourceEntityId, operationIndex, itemId, immediatePickup);
    }

    /**
     * Never throws for bad input and never touches source: every failure returns ItemStack.EMPTY,
     * and all writes go to a copy.
     */
    public static ItemStack mark(ItemStack source, UUID transactionId, int generation,
                                 UUID sourceEntityId,
                                 int operationIndex, UUID itemId, boolean immediatePickup) {
        // A stack that already has the reserved key is refused, so an existing marker, even a
        // malformed one, is never overwritten.
        if (source == null || source.isEmpty() || hasReservedKey(source)) return ItemStack.EMPTY;
        Marker marker;
        try {
            marker = new Marker(transactionId, generation, sourceEntityId, operationIndex, itemId,
                    immediatePickup);
        } catch (IllegalArgumentException malformed) {
            return ItemStack.EMPTY;
        }
        ItemStack marked = source.copy();
        // Stored in the marker so strip can later tell whether to leave an empty component in
        // place or remove it entirely.
        boolean hadCustomData = marked.get(DataComponents.CUSTOM_DATA) != null;
        CompoundTag before = customTagCopy(marked);
        // The boolean from writeCustomMarker is not used here; if that write fails it removes its
        // key, and the decode check below then yields EMPTY.
        CustomData.update(DataComponents.CUSTOM_DATA, marked,
                root -> writeCustomMarker(root, marker, hadCustomData));
        // Only hand out the copy if the marker round-trips and nothing else was touched.
        Decoded decoded = decode(marked);
        return decoded != null
                && decoded.marker().equals(marker)
                && decoded.hadCustomData() == hadCustomData
                && unrelatedCustomDataUnchanged(before, customTagCopy(marked))
                ? marked
                : ItemStack.EMPTY;
    }

    /**
     * Empty for a null or empty stack, a missing key, or any compound that fails strict decoding.
     */
    public static Optional<Marker> read(ItemStack stack) {
        Decoded decoded = decode(stack);
        return decoded == null ? Optional.empty() : Optional.of(decoded.marker());
    }

    public static boolean isMarked(ItemStack stack) {
        return decode(stack) != null;
    }

    /**
     * Unlike isMarked, this is true even when the compound under the key is malformed.
     */
    public static boolean hasReservedMarker(ItemStack stack) {
        return hasReservedKey(stack);
    }

    /**
     * A marked stack counts as held only by the entity whose UUID the marker names; removed
     * entities never count.
     */
    public static boolean isHeld(ItemEntity item) {
        if (item == null || item.isRemoved()) return false;
        Decoded decoded = decode(item.getItem());
        return decoded != null && decoded.marker().itemId().equals(item.getUUID());
    }

    public static boolean matchesItem(ItemStack stack, UUID itemId) {
        Decoded decoded = decode(stack);
        return decoded != null && decoded.marker().itemId().equals(itemId);
    }

    /**
     * Works in place and returns true only when the stack ends up exactly as it was before
     * marking.
     */
    public static boolean strip(ItemStack stack) {
        Decoded decoded = decode(stack);
        if (decoded == null) return false;
        CompoundTag before = customTagCopy(stack);
        // With no original custom data, any entry added beside the marker (size 2, say) blocks the
        // strip before anything is changed.
        if (!decoded.hadCustomData() && before.size() != 1) return false;
        CompoundTag expected = before.copy();
        expected.remove(ROOT_KEY);
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                SculptDetachedRetiringItemMarker::stripCustomMarker);
        // Restore an originally present but empty component, which update() would have dropped.
        if (decoded.hadCustomData() && expected.isEmpty()) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        }
        // Three checks must all hold: component presence matches the recorded flag, the remaining
        // tag equals the expected one, and no reserved key is left.
        CompoundTag after = customTagCopy(stack);
        boolean exactPresence = decoded.hadCustomData()
                ? stack.get(DataComponents.CUSTOM_DATA) != null
                : stack.get(DataComponents.CUSTOM_DATA) == null;
        return exactPresence && expected.equals(after) && !hasReservedKey(stack);
    }

    /**
     * Strips a copy, so the argument keeps its marker; a failed strip yields EMPTY.
     */
    public static ItemStack strippedCopy(ItemStack marked) {
        if (marked == null || marked.isEmpty()) return ItemStack.EMPTY;
        ItemStack clean = marked.copy();
        return strip(clean) ? clean : ItemStack.EMPTY;
    }

    /**
     * Only a held entity is changed: motion is zeroed, and gravity, damage, sound, pickup and the
     * despawn timer are all switched off.
     */
    public static boolean hardenHeld(ItemEntity item) {
        if (!isHeld(item)) return false;
        item.setDeltaMovement(Vec3.ZERO);
        item.setNoGravity(true);
        item.setInvulnerable(true);
        item.setSilent(true);
        item.setNeverPickUp();
        item.setUnlimitedLifetime();
        return true;
    }

    public static boolean releaseHeld(ItemEntity item, boolean immediatePickup) {
        return releaseHeld(item, Vec3.ZERO, immediatePickup);
    }

    /**
     * Order matters: the motion is checked for null, NaN or infinity, and the stripped copy is
     * built, before the entity is touched. A failure at either point leaves it hardened and
     * unchanged.
     */
    public static boolean releaseHeld(ItemEntity item, Vec3 releaseMotion,
                                      boolean immediatePickup) {
        if (!isHeld(item)) return false;
        if (releaseMotion == null || !Double.isFinite(releaseMotion.x)
                || !Double.isFinite(releaseMotion.y) || !Double.isFinite(releaseMotion.z)) {
            return false;
        }
        ItemStack clean = strippedCopy(item.getItem());
        if (clean.isEmpty()) return false;
        item.setItem(clean);
        item.setDeltaMovement(releaseMotion);
        item.setNoGravity(false);
        item.setInvulnerable(false);
        item.setSilent(false);
        ((ItemEntityAgeAccessor) item).objanim$setAge(0);
        if (immediatePickup) {
            item.setNoPickUpDelay();
        } else {
            item.setDefaultPickUpDelay();
        }
        return true;
    }

    /**
     * putBoolean stores byte tags and putUUID stores int arrays, which is what
     * decodeCustomMarker's TAG_BYTE and hasUUID checks expect.
     */
    private static CompoundTag encode(Marker marker, boolean hadCustomData) {
        CompoundTag encoded = new CompoundTag();
        encoded.putInt(VERSION_KEY, FORMAT_VERSION);
        encoded.putUUID(TRANSACTION_KEY, marker.transactionId());
        encoded.putInt(GENERATION_KEY, marker.generation());
        encoded.putUUID(SOURCE_KEY, marker.sourceEntityId());
        encoded.putInt(OPERATION_KEY, marker.operationIndex());
        encoded.putUUID(ITEM_KEY, marker.itemId());
        encoded.putBoolean(IMMEDIATE_PICKUP_KEY, marker.immediatePickup());
        encoded.putBoolean(HAD_CUSTOM_DATA_KEY, hadCustomData);
        return encoded;
    }

    /**
     * Refuses a root that already has the key. After writing, it decodes the result and compares
     * both the marker and the other entries; on any mismatch it removes the key and returns false.
     */
    static boolean writeCustomMarker(CompoundTag root, Marker marker, boolean hadCustomData) {
        if (root == null || marker == null || root.contains(ROOT_KEY)) return false;
        CompoundTag before = root.copy();
        root.put(ROOT_KEY, encode(marker, hadCustomData));
        Decoded decoded = decodeCustomMarker(root);
        if (decoded == null || !decoded.marker().equals(marker)
                || decoded.hadCustomData() != hadCustomData
                || !unrelatedCustomDataUnchanged(before, root)) {
            root.remove(ROOT_KEY);
            return false;
        }
        return true;
    }

    static Optional<Marker> readCustomMarker(CompoundTag root) {
        Decoded decoded = decodeCustomMarker(root);
        return decoded == null ? Optional.empty() : Optional.of(decoded.marker());
    }

    /**
     * Returns false without touching root when the marker is missing or malformed.
     */
    static boolean stripCustomMarker(CompoundTag root) {
        Decoded decoded = decodeCustomMarker(root);
        // Without original custom data, the marker must be the only entry left to remove.
        if (decoded == null || (!decoded.hadCustomData() && root.size() != 1)) return false;
        CompoundTag expected = root.copy();
        expected.remove(ROOT_KEY);
        root.remove(ROOT_KEY);
        return expected.equals(root);
    }

    /**
     * Reads the component's tag through getUnsafe, so decodeCustomMarker must only read from it.
     */
    private static Decoded decode(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom == null || !custom.contains(ROOT_KEY)
                ? null
                : decodeCustomMarker(unsafeReadOnly(custom));
    }

    private static Decoded decodeCustomMarker(CompoundTag root) {
        if (root == null) return null;
        if (!root.contains(ROOT_KEY, Tag.TAG_COMPOUND)) return null;
        CompoundTag encoded = root.getCompound(ROOT_KEY);
        // Strict schema: exact field count and types, no extensions accepted.
        if (encoded.size() != MARKER_FIELD_COUNT || !encoded.contains(VERSION_KEY, Tag.TAG_INT)
                || encoded.getInt(VERSION_KEY) != FORMAT_VERSION
                || !encoded.hasUUID(TRANSACTION_KEY)
                || !encoded.contains(GENERATION_KEY, Tag.TAG_INT)
                || !encoded.hasUUID(SOURCE_KEY)
                || !encoded.contains(OPERATION_KEY, Tag.TAG_INT)
                || !encoded.hasUUID(ITEM_KEY)
                || !encoded.contains(IMMEDIATE_PICKUP_KEY, Tag.TAG_BYTE)
                || !encoded.contains(HAD_CUSTOM_DATA_KEY, Tag.TAG_BYTE)) return null;
        // Tags that pass the schema can still hold values the Marker constructor rejects, such as
        // operation 7 or an all-zero UUID; that exception is caught and turned into null.
        try {
            return new Decoded(new Marker(encoded.getUUID(TRANSACTION_KEY),
                    encoded.getInt(GENERATION_KEY), encoded.getUUID(SOURCE_KEY),
                    encoded.getInt(OPERATION_KEY), encoded.getUUID(ITEM_KEY),
                    encoded.getBoolean(IMMEDIATE_PICKUP_KEY)),
                    encoded.getBoolean(HAD_CUSTOM_DATA_KEY));
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static boolean hasReservedKey(ItemStack stack) {
        CustomData custom = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
        return custom != null && custom.contains(ROOT_KEY);
    }

    /**
     * An absent component yields a fresh empty tag, so absent and empty compare equal; strip
     * checks presence on its own.
     */
    private static CompoundTag customTagCopy(ItemStack stack) {
        CustomData custom = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
        return custom == null ? new CompoundTag() : custom.copyTag();
    }

    /**
     * Works on a copy, so the marked tag passed in is left as it is.
     */
    private static boolean unrelatedCustomDataUnchanged(CompoundTag before, CompoundTag marked) {
        CompoundTag withoutMarker = marked.copy();
        withoutMarker.remove(ROOT_KEY);
        return before.equals(withoutMarker);
    }

    @SuppressWarnings("deprecation")
    private static CompoundTag unsafeReadOnly(CustomData custom) {
        return custom.getUnsafe();
    }

    private static boolean validUuid(UUID uuid) {
        return uuid != null && !NIL_UUID.equals(uuid);
    }

    /**
     * Keeps hadCustomData outside Marker, so Marker equality ignores it and callers check it
     * separately.
     */
    private record Decoded(Marker marker, boolean hadCustomData) {
    }
}
