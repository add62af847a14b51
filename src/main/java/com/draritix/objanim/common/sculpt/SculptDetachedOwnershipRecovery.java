/*
 * Classifies and rewrites the source block recorded in a detachment ownership record.
 * classifySource compares the live block state, block entity volume, epoch and full saved NBT
 * against the record's PRE or POST image. applySource drives writeImage toward a target image and,
 * if the write does not verify, writes back the image it saw beforehand. writeImage either clears
 * a removed source to air or places the carrier state and passes the saved tag, scalar snapshot
 * and original state to the block entity that volumeKind selects. A loaded position that matches
 * neither image exactly is reported as AMBIGUOUS.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Exact source-half recovery primitive private to the detachment coordinator. */
final class SculptDetachedOwnershipRecovery {
    /**
     * UNLOADED also covers a null level or source; AMBIGUOUS means the chunk is loaded but the
     * block matches neither recorded image.
     */
    enum SourceState { PRE, POST, UNLOADED, AMBIGUOUS }
    enum Target { PRE, POST }

    private SculptDetachedOwnershipRecovery() {}

    static SourceState classifySource(ServerLevel level, SculptDetachedOwnershipRecord.Source source) {
        // The block is read only after hasChunkAt passes, so an unloaded position is reported as
        // UNLOADED and never compared.
        if (level == null || source == null || !level.hasChunkAt(source.pos())) return SourceState.UNLOADED;
        BlockState state = level.getBlockState(source.pos());
        BlockEntity blockEntity = level.getBlockEntity(source.pos());
        if (matchesCarrierImage(level, source, state, blockEntity, Target.PRE)) return SourceState.PRE;
        // For a removed source, POST means plain air with no block entity rather than a carrier
        // image; any other non-PRE block is ambiguous.
        if (source.postRemoved()) {
            return state.isAir() && blockEntity == null ? SourceState.POST : SourceState.AMBIGUOUS;
        }
        return matchesCarrierImage(level, source, state, blockEntity, Target.POST)
                ? SourceState.POST : SourceState.AMBIGUOUS;
    }

    /**
     * Refuses UNLOADED and AMBIGUOUS sources, so it only writes over a block it has identified as
     * one of the two images. It returns true only when writeImage verifies the target.
     */
    static boolean applySource(ServerLevel level, SculptDetachedOwnershipRecord.Source source, Target target) {
        if (level == null || source == null || target == null) return false;
        SourceState before = classifySource(level, source);
        if (before == SourceState.UNLOADED || before == SourceState.AMBIGUOUS) return false;
        // The rollback target is the image observed before writing; for a removed source a POST
        // observation means writing air again.
        Target rollback = before == SourceState.PRE ? Target.PRE : Target.POST;
        try {
            if (writeImage(level, source, target)) return true;
        } catch (RuntimeException ignored) {
            // Fall back to restoring the image observed before the write below.
        }
        // The rollback's result is ignored and false is still returned, so callers must reclassify
        // the source to learn where it ended up.
        try {
            writeImage(level, source, rollback);
        } catch (RuntimeException ignored) {
            // The next verification will classify the still-ambiguous image.
        }
        return false;
    }

    private static boolean writeImage(ServerLevel level,
                                      SculptDetachedOwnershipRecord.Source source,
                                      Target target) {
        // The removal path succeeds at once if the block is already air with no block entity.
        // Otherwise a false setBlock is tolerated as long as the position is air afterwards.
        if (target == Target.POST && source.postRemoved()) {
            if (level.getBlockState(source.pos()).isAir() && level.getBlockEntity(source.pos()) == null) return true;
            if (!level.setBlock(source.pos(), Blocks.AIR.defaultBlockState(), updateFlags())
                    && !level.getBlockState(source.pos()).isAir()) return false;
            return level.getBlockState(source.pos()).isAir() && level.getBlockEntity(source.pos()) == null;
        }
        BlockState carrier;
        BlockState original;
        try {
            // Both states are decoded from tag copies through the level's block registry; a
            // malformed tag makes the write fail instead of throwing.
            carrier = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), source.carrierStateTagCopy());
            original = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), source.originalStateTagCopy());
        } catch (RuntimeException malformed) { return false; }
        if (carrier == null || carrier.isAir() || original == null || original.isAir()) return false;
        // The carrier is placed only when the current state differs, and a false setBlock still
        // counts if the state now equals the carrier.
        if (!level.getBlockState(source.pos()).equals(carrier)
                && !level.setBlock(source.pos(), carrier, updateFlags())
                && !level.getBlockState(source.pos()).equals(carrier)) return false;
        BlockEntity blockEntity = level.getBlockEntity(source.pos());
        CompoundTag saved = target == Target.PRE ? source.preBlockEntityTagCopy() : source.postBlockEntityTagCopy();
        SculptVolumeField.PersistentSnapshot scalar = target == Target.PRE ? source.pre() : source.post();
        boolean applied;
        // volumeKind 0 requires a SculptedBlockEntity and 1 a non-snow ShovelSculptedBlockEntity;
        // any other kind or entity type fails the write.
        if (source.volumeKind() == 0 && blockEntity instanceof SculptedBlockEntity sculpted) {
            applied = sculpted.applyDetachedOwnershipImage(saved, scalar, original, source.epoch());
        } else if (source.volumeKind() == 1 && blockEntity instanceof ShovelSculptedBlockEntity shovel
                && !shovel.isSnowOverlay()) {
            applied = shovel.applyDetachedOwnershipImage(saved, scalar, original, source.epoch());
        } else {
            return false;
        }
        // A true result from the block entity is not enough: the whole source must reclassify as
        // exactly the target state.
        return applied && classifySource(level, source)
                == (target == Target.PRE ? SourceState.PRE : SourceState.POST);
    }

    /**
     * Clients are updated, the shape is treated as known and drops are suppressed, so swapping the
     * carrier in or out spawns no items.
     */
    private static int updateFlags() {
        return Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;
    }

    /**
     * The carrier state is compared in serialized NBT form. The volume snapshot and epoch are then
     * checked before the costlier full block entity save.
     */
    private static boolean matchesCarrierImage(ServerLevel level,
                                               SculptDetachedOwnershipRecord.Source source,
                                               BlockState state,
                                               BlockEntity blockEntity,
                                               Target target) {
        if (state == null || state.isAir()
                || !NbtUtils.writeBlockState(state).equals(source.carrierStateTagCopy())) return false;
        SculptVolumeField volume;
        long epoch;
        if (source.volumeKind() == 0 && blockEntity instanceof SculptedBlockEntity sculpted) {
            volume = sculpted.getSculptVolume();
            epoch = sculpted.getVolumeEpoch();
        } else if (source.volumeKind() == 1 && blockEntity instanceof ShovelSculptedBlockEntity shovel
                && !shovel.isSnowOverlay()) {
            volume = shovel.getSculptVolume();
            epoch = shovel.getVolumeEpoch();
        } else {
            return false;
        }
        SculptVolumeField.PersistentSnapshot scalar = target == Target.PRE ? source.pre() : source.post();
        CompoundTag saved = target == Target.PRE ? source.preBlockEntityTagCopy() : source.postBlockEntityTagCopy();
        if (volume == null || epoch != source.epoch()
                || !volume.matchesPersistentSnapshot(scalar)) return false;
        try {
            // The entire saved tag, metadata included, must equal the block entity's current save;
            // if saving throws, the image does not match.
            return saved.equals(blockEntity.saveWithFullMetadata(level.registryAccess()));
        } catch (RuntimeException malformed) { return false; }
    }
}
