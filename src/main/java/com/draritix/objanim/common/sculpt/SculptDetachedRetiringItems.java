/*
 * Turns the item stacks of a retiring debris entity into saved item-entity images, records them in
 * a quota receipt, and later checks and moves live item entities against those records.
 * createReplacementImages builds one marked, hardened ItemEntity per stack and stores its saved
 * tag, chunk, UUID and release motion. validateRetirement re-derives each slot's UUID, reads the
 * marker back from the stored tags and sums the material mass. classifyEntityImage compares a live
 * entity with the stored held tag or with a rebuilt released tag, and releaseExact and
 * restoreHeldExact move an entity between those two forms. Because every slot's UUID comes from
 * transaction, generation, source and slot index, creation and validation must use the same slot
 * order.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.recipe.SurfaceMaterialBundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Creates and validates item images for detached-piece retirements.
 */
public final class SculptDetachedRetiringItems {
    private SculptDetachedRetiringItems() {}

    /**
     * Result of a passing validateRetirement: the block state decoded from the receipt and the
     * summed mass of all replacement stacks.
     */
    record Validation(BlockState material, int exactMassUnits) {}
    enum ImageKind { HELD, CLEAN, MISMATCH }

    /**
     * Returns null on any failure rather than a partial list. Each ItemEntity is placed at the
     * source's position and only saved; this method does not add it to the level.
     */
    static List<SculptDetachedQuotaReceipt.Replacement> createReplacementImages(ServerLevel level, SculptDebrisEntity source,
                                                                                UUID transactionId, int generation, List<ItemStack> stacks,
                                                                                boolean immediatePickup) {
        // At most four stacks are accepted, the source must have no vehicle or riders, and work
        // must run on the server thread.
        if (level == null || source == null || source.isRemoved() || transactionId == null || generation <= 0
                || stacks == null || stacks.isEmpty() || stacks.size() > 4 || source.isPassenger()
                || !source.getPassengers().isEmpty() || !level.getServer().isSameThread()) return null;
        ChunkPos chunk = new ChunkPos(source.blockPosition());
        List<SculptDetachedQuotaReceipt.Replacement> result = new ArrayList<>(stacks.size());
        for (int slot = 0; slot < stacks.size(); slot++) {
            ItemStack original = stacks.get(slot);
            if (original == null || original.isEmpty()) return null;
            // The slot index is part of the UUID key, so validateRetirement can recompute the same
            // id from the list position alone.
            UUID replacementId = deterministicUuid(transactionId, generation, source.getUUID(), slot);
            Vec3 releaseMotion = deterministicReleaseMotion(replacementId, immediatePickup);
            ItemStack locked = SculptDetachedRetiringItemMarker.mark(original, transactionId, generation,
                    source.getUUID(), slot, replacementId, immediatePickup);
            if (locked == null || locked.isEmpty()) return null;
            ItemEntity item = new ItemEntity(level, source.getX(), source.getY(), source.getZ(), locked);
            item.setUUID(replacementId);
            if (!SculptDetachedRetiringItemMarker.hardenHeld(item)) return null;
            CompoundTag tag = new CompoundTag();
            // The saved tag must carry exactly the assigned UUID, and the entity must sit in the
            // source's chunk, because the receipt stores one chunk for every replacement.
            if (!item.save(tag) || tag.isEmpty() || !tag.hasUUID("UUID") || !replacementId.equals(tag.getUUID("UUID"))
                    || !new ChunkPos(item.blockPosition()).equals(chunk)) return null;
            try {
                result.add(new SculptDetachedQuotaReceipt.Replacement(
                        replacementId, chunk, tag, releaseMotion.x, releaseMotion.y, releaseMotion.z));
            } catch (RuntimeException malformed) { return null; }
        }
        // Returns an unmodifiable copy, so the receipt cannot be changed through the list.
        return List.copyOf(result);
    }

    /**
     * Returns null on any inconsistency between the receipt, the stored tags and the material;
     * otherwise returns the material and total mass.
     */
    static Validation validateRetirement(ServerLevel level, SculptDetachedQuotaReceipt receipt) {
        if (level == null || receipt == null || !receipt.hasTerminalWork() || !level.getServer().isSameThread()) return null;
        SculptDetachedQuotaReceipt.Retirement retirement = receipt.retirement();
        SculptDetachedQuotaReceipt.Child source = receipt.child(retirement.sourceUuid());
        // A retiring receipt needs the source child still recorded, compact, covering the output
        // chunk, and with the same mass and quad weight that the retirement captured.
        if (receipt.retiring() && (source == null || !source.compact()
                || !source.containsChunk(retirement.outputChunk())
                || retirement.sourceExactMassUnits() != source.exactMassUnits()
                || retirement.sourceSurfaceQuadWeight() != source.surfaceQuadWeight())) return null;
        // A released receipt must no longer list the source child.
        if (receipt.released() && source != null) return null;
        // Caps how far output mass may exceed source mass: for a source of 16384 units, an output
        // of 81888 passes and 81889 is rejected.
        if (retirement.exactOutputMassUnits() - retirement.sourceExactMassUnits() > 65504) return null;
        BlockState material;
        try {
            material = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), retirement.materialStateCopy());
        } catch (RuntimeException malformed) { return null; }
        if (material == null || !SurfaceMaterialFragment.hasCanonicalBlockItem(material.getBlock())) return null;

        int total = 0;
        for (int slot = 0; slot < retirement.replacements().size(); slot++) {
            SculptDetachedQuotaReceipt.Replacement replacement = retirement.replacements().get(slot);
            // Replacements must appear in the same order they were created, since the slot index
            // feeds the UUID check.
            if (!replacement.uuid().equals(deterministicUuid(receipt.transactionId(), receipt.generation(), retirement.sourceUuid(), slot))) return null;
            ItemStack locked = parseStack(level, replacement.entityTagCopy());
            SculptDetachedRetiringItemMarker.Marker marker = SculptDetachedRetiringItemMarker.read(locked).orElse(null);
            // Each stored marker must echo the receipt's transaction, generation, source, slot,
            // item UUID and pickup flag.
            if (marker == null || !marker.transactionId().equals(receipt.transactionId())
                    || marker.generation() != receipt.generation() || !marker.sourceEntityId().equals(retirement.sourceUuid())
                    || marker.operationIndex() != slot || !marker.itemId().equals(replacement.uuid())
                    || marker.immediatePickup() != retirement.immediatePickup()) return null;
            // Mass is measured on the marker-free copy, so the stack can match the canonical
            // block, bundle or fragment forms.
            ItemStack clean = SculptDetachedRetiringItemMarker.strippedCopy(locked);
            int mass = exactMassForMaterial(clean, material);
            if (mass <= 0) return null;
            // Overflow rejects the receipt instead of wrapping to a wrong total.
            try { total = Math.addExact(total, mass); } catch (ArithmeticException overflow) { return null; }
        }
        // The summed mass must equal the recorded output mass exactly.
        if (total != retirement.exactOutputMassUnits()) return null;
        return new Validation(material, total);
    }

    /**
     * True only when the live entity's full saved tag equals the stored held tag, so any saved
     * field that differs makes it false.
     */
    static boolean exactHeldEntity(ItemEntity item, SculptDetachedQuotaReceipt receipt, int slot) {
        if (item == null || receipt == null || !receipt.hasTerminalWork() || item.isRemoved()
                || slot < 0 || slot >= receipt.retirement().replacements().size()) return false;
        SculptDetachedQuotaReceipt.Replacement expected = receipt.retirement().replacements().get(slot);
        if (!item.getUUID().equals(expected.uuid()) || !new ChunkPos(item.blockPosition()).equals(expected.chunk())) return false;
        CompoundTag actual = new CompoundTag();
        return item.save(actual) && actual.equals(expected.entityTagCopy());
    }

    static ItemEntity reconstructHeldEntity(ServerLevel level, SculptDetachedQuotaReceipt receipt, int slot) {
        if (level == null || receipt == null || !receipt.hasTerminalWork() || slot < 0
                || slot >= receipt.retirement().replacements().size()) return null;
        CompoundTag tag = receipt.retirement().replacements().get(slot).entityTagCopy();
        Entity loaded;
        try {
            // Loads a detached copy from the stored tag; it is discarded below whenever it is not
            // an exact held image.
            loaded = EntityType.loadEntityRecursive(tag, level, Function.identity());
        } catch (RuntimeException malformed) { return null; }
        if (loaded instanceof ItemEntity item && exactHeldEntity(item, receipt, slot)) return item;
        if (loaded != null) loaded.discard();
        return null;
    }

    /**
     * Builds the tag a released entity should have by releasing a throwaway copy rebuilt from the
     * held tag with the stored motion, so live entities can be compared with it.
     */
    static CompoundTag expectedCleanEntityTag(ServerLevel level, SculptDetachedQuotaReceipt receipt, int slot) {
        ItemEntity image = reconstructHeldEntity(level, receipt, slot);
        if (image == null) return null;
        SculptDetachedQuotaReceipt.Replacement replacement = receipt.retirement().replacements().get(slot);
        Vec3 motion = new Vec3(replacement.releaseMotionX(), replacement.releaseMotionY(), replacement.releaseMotionZ());
        if (!SculptDetachedRetiringItemMarker.releaseHeld(image, motion, receipt.retirement().immediatePickup())) return null;
        CompoundTag clean = new CompoundTag();
        // A released image must save, carry no passengers and keep no reserved marker on its item.
        if (!image.save(clean) || clean.isEmpty() || clean.contains("Passengers")
                || SculptDetachedRetiringItemMarker.hasReservedMarker(image.getItem())) return null;
        return clean;
    }

    /** HELD is the locked image; CLEAN is the released image; MISMATCH is anything else. */
    static ImageKind classifyEntityImage(ItemEntity item, SculptDetachedQuotaReceipt receipt, int slot) {
        if (item == null || receipt == null || !receipt.hasTerminalWork() || item.isRemoved()
                || slot < 0 || slot >= receipt.retirement().replacements().size()) return ImageKind.MISMATCH;
        SculptDetachedQuotaReceipt.Replacement replacement = receipt.retirement().replacements().get(slot);
        if (!item.getUUID().equals(replacement.uuid())
                || !new ChunkPos(item.blockPosition()).equals(replacement.chunk())) return ImageKind.MISMATCH;
        CompoundTag actual = new CompoundTag();
        if (!item.save(actual)) return ImageKind.MISMATCH;
        if (actual.equals(replacement.entityTagCopy())) return ImageKind.HELD;
        // The entity's level is cast to ServerLevel, so this path expects a server-side entity.
        CompoundTag clean = expectedCleanEntityTag((ServerLevel) item.level(), receipt, slot);
        return clean != null && clean.equals(actual) ? ImageKind.CLEAN : ImageKind.MISMATCH;
    }

    /** Moves an exact held image to its clean form; an already clean image counts as done. */
    static boolean releaseExact(ItemEntity item, SculptDetachedQuotaReceipt receipt, int slot) {
        // Checking CLEAN first makes a repeated release succeed without changing the entity.
        if (classifyEntityImage(item, receipt, slot) == ImageKind.CLEAN) return true;
        if (classifyEntityImage(item, receipt, slot) != ImageKind.HELD) return false;
        SculptDetachedQuotaReceipt.Replacement replacement = receipt.retirement().replacements().get(slot);
        // After releasing, the entity is classified again to confirm it now matches the expected
        // released tag.
        return SculptDetachedRetiringItemMarker.releaseHeld(item,
                new Vec3(replacement.releaseMotionX(), replacement.releaseMotionY(), replacement.releaseMotionZ()),
                receipt.retirement().immediatePickup())
                && classifyEntityImage(item, receipt, slot) == ImageKind.CLEAN;
    }

    /** Brings an exact held or clean image back to the exact held form. */
    static boolean restoreHeldExact(ItemEntity item, SculptDetachedQuotaReceipt receipt, int slot) {
        // An entity already held is hardened again and must still match the stored tag exactly.
        if (classifyEntityImage(item, receipt, slot) == ImageKind.HELD) {
            return SculptDetachedRetiringItemMarker.hardenHeld(item)
                    && exactHeldEntity(item, receipt, slot);
        }
        if (classifyEntityImage(item, receipt, slot) != ImageKind.CLEAN) return false;
        // A released entity gets back the locked stack parsed from the stored held tag before
        // hardening.
        ItemStack locked = parseStack((ServerLevel) item.level(),
                receipt.retirement().replacements().get(slot).entityTagCopy());
        if (locked.isEmpty()) return false;
        item.setItem(locked);
        return SculptDetachedRetiringItemMarker.hardenHeld(item)
                && exactHeldEntity(item, receipt, slot);
    }

    /** Domain-separated, name-based identity for a replacement slot. */
    static UUID deterministicUuid(UUID transactionId, int generation, UUID sourceUuid, int slot) {
        // Missing or out-of-range inputs return a fixed zero UUID instead of throwing.
        if (transactionId == null || sourceUuid == null || generation <= 0 || slot < 0) return new UUID(0L, 0L);
        String key = "objanim:detached-retiring:" + transactionId + ":" + generation
                + ":" + sourceUuid + ":" + slot;
        // nameUUIDFromBytes hashes the key into a name-based UUID, so the same transaction,
        // generation, source and slot always give the same id; the text prefix keeps these keys
        // apart from other name-based ids.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /** Pure function of stable identity. */
    private static Vec3 deterministicReleaseMotion(UUID replacementId, boolean immediatePickup) {
        // Immediate pickup uses no motion. Otherwise x and z fall in [-0.03, 0.03) and y is always
        // 0.08; for example, a unit value of 0.5 gives 0.5 × 0.06 − 0.03 = 0.0.
        if (immediatePickup) return Vec3.ZERO;
        long xBits = mix64(replacementId.getMostSignificantBits());
        long zBits = mix64(replacementId.getLeastSignificantBits());
        double x = (unit53(xBits) * 0.06D) - 0.03D;
        double z = (unit53(zBits) * 0.06D) - 0.03D;
        return new Vec3(x, 0.08D, z);
    }

    /**
     * Scrambles the bits with xor-shifts and multiplications, so UUID halves that differ slightly
     * give unrelated outputs.
     */
    private static long mix64(long value) {
        value ^= value >>> 30; value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27; value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Keeps the top 53 bits and scales by 2^-53, giving a double in [0, 1); all ones gives 1 −
     * 2^-53.
     */
    private static double unit53(long value) { return (value >>> 11) * 0x1.0p-53D; }

    /**
     * Returns an empty stack, never null, when the tag lacks an Item compound or parsing fails;
     * callers test isEmpty.
     */
    private static ItemStack parseStack(ServerLevel level, CompoundTag entityTag) {
        if (level == null || entityTag == null || !entityTag.contains("Item", Tag.TAG_COMPOUND)) return ItemStack.EMPTY;
        try {
            return ItemStack.parse(level.registryAccess(), entityTag.getCompound("Item")).orElse(ItemStack.EMPTY);
        } catch (RuntimeException malformed) { return ItemStack.EMPTY; }
    }

    /** Mass units of a stack of the material's block item, bundle or fragment; -1 if it matches none. */
    private static int exactMassForMaterial(ItemStack stack, BlockState material) {
        if (stack == null || stack.isEmpty() || material == null) return -1;
        ItemStack canonicalBlock = new ItemStack(material.getBlock(), stack.getCount());
        // Comparison checks item and components, so a block item carrying extra components falls
        // through to the bundle and fragment checks.
        if (!canonicalBlock.isEmpty() && ItemStack.isSameItemSameComponents(stack, canonicalBlock)) {
            try { return Math.multiplyExact(stack.getCount(), SculptVolumeField.MASS_UNITS_PER_BLOCK); }
            catch (ArithmeticException overflow) { return -1; }
        }
        Optional<SurfaceMaterialBundle.Data> bundle = SurfaceMaterialBundle.inspectCanonical(stack);
        if (bundle.isPresent() && bundle.get().sourceBlock() == material.getBlock()) {
            try {
                return Math.multiplyExact(stack.getCount(),
                        16384);
            } catch (ArithmeticException overflow) {
                return -1;
            }
        }
        Optional<SurfaceMaterialFragment.Data> fragment = SurfaceMaterialFragment.inspectCanonical(stack);
        // A fragment counts only when its source block is the same block as the receipt's
        // material.
        if (fragment.isEmpty() || fragment.get().sourceBlock() != material.getBlock()) return -1;
        try { return Math.multiplyExact(stack.getCount(), fragment.get().massUnitsPerItem()); }
        catch (ArithmeticException overflow) { return -1; }
    }
}
