package com.draritix.objanim.common.sculpt;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/**
 * Checks on a saved detached-debris entity image (the tag written by SculptDebrisEntity.save) held
 * by the ownership journal: the envelope the journal binds, and the parts of the image that never
 * change after the body is spawned.
 */
final class SculptDetachedChildImage {
    private static final String ENTITY_ID = "objanim:sculpt_debris";

    private SculptDetachedChildImage() {
    }

    /**
     * The image must be one sculpt debris entity with no passengers, bound to this journal
     * transaction and generation and to no quota receipt, with the journal envelope (initial
     * chunk, payload revision, hash, mass, quads) equal to the expected values, its Pos in the
     * initial chunk, and a detached volume whose revision, mass and quad count agree.
     */
    static boolean envelopeMatches(CompoundTag tag, UUID transactionId, int generation, UUID entityId,
                                   ChunkPos initialChunk, long payloadRevision, long payloadHash,
                                   int exactMassUnits, int surfaceQuadWeight) {
        if (tag == null || transactionId == null || entityId == null || initialChunk == null
                || !ENTITY_ID.equals(tag.getString("id"))
                || tag.contains("Passengers")
                || !tag.hasUUID("UUID") || !entityId.equals(tag.getUUID("UUID"))
                || !tag.hasUUID("DetachedOwnershipTransaction")
                || !transactionId.equals(tag.getUUID("DetachedOwnershipTransaction"))
                || tag.hasUUID("DetachedQuotaReceiptTransaction")
                || !tag.contains("DetachedOwnershipGeneration", Tag.TAG_INT)
                || tag.getInt("DetachedOwnershipGeneration") != generation
                || !tag.contains("DetachedOwnershipInitialChunkX", Tag.TAG_INT)
                || !tag.contains("DetachedOwnershipInitialChunkZ", Tag.TAG_INT)
                || tag.getInt("DetachedOwnershipInitialChunkX") != initialChunk.x
                || tag.getInt("DetachedOwnershipInitialChunkZ") != initialChunk.z
                || !tag.contains("DetachedOwnershipPayloadRevision", Tag.TAG_LONG)
                || tag.getLong("DetachedOwnershipPayloadRevision") != payloadRevision
                || !tag.contains("DetachedOwnershipPayloadHash", Tag.TAG_LONG)
                || tag.getLong("DetachedOwnershipPayloadHash") != payloadHash
                || !tag.contains("DetachedOwnershipExactMass", Tag.TAG_INT)
                || tag.getInt("DetachedOwnershipExactMass") != exactMassUnits
                || !tag.contains("DetachedOwnershipSurfaceQuads", Tag.TAG_INT)
                || tag.getInt("DetachedOwnershipSurfaceQuads") != surfaceQuadWeight
                || !initialChunk.equals(SculptDetachedDurabilityCheckpoint.chunkFromEntityTag(tag))
                || !tag.contains("Data", Tag.TAG_COMPOUND)) {
            return false;
        }
        CompoundTag data = tag.getCompound("Data");
        if (!data.contains("DetachedVolume", Tag.TAG_COMPOUND)) return false;
        Optional<SculptDetachedVolumePayload.ScalarCodecData> scalar =
                SculptDetachedVolumePayload.decodeScalarTag(data.getCompound("DetachedVolume"));
        return scalar.isPresent()
                && scalar.get().revision() == payloadRevision
                && scalar.get().exactMassUnits() == exactMassUnits
                && scalar.get().surfaceQuadCount() == surfaceQuadWeight;
    }

    /**
     * Binding keys, quota state, motion and pose may change after the checkpoint (a commit moves
     * the body from its journal to a receipt). Type, UUID and the Data compound (volume, harvest
     * credits, activation fences) may not, and both images must still lie in the initial chunk.
     */
    static boolean immutableEntityImageMatches(CompoundTag expected, CompoundTag actual, ChunkPos initialChunk) {
        if (expected == null || actual == null || initialChunk == null
                || !ENTITY_ID.equals(expected.getString("id"))
                || !expected.getString("id").equals(actual.getString("id"))
                || actual.contains("Passengers")
                || !expected.hasUUID("UUID") || !actual.hasUUID("UUID")
                || !expected.getUUID("UUID").equals(actual.getUUID("UUID"))
                || !expected.contains("Data", Tag.TAG_COMPOUND)
                || !actual.contains("Data", Tag.TAG_COMPOUND)) {
            return false;
        }
        return expected.getCompound("Data").equals(actual.getCompound("Data"))
                && initialChunk.equals(SculptDetachedDurabilityCheckpoint.chunkFromEntityTag(expected))
                && initialChunk.equals(SculptDetachedDurabilityCheckpoint.chunkFromEntityTag(actual));
    }
}
