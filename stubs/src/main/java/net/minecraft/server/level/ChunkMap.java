// Stand-in for Minecraft's ChunkMap (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

/**
 * The level's chunk storage: a save writes the chunk as {xPos, zPos, sections: [{Y, block_states:
 * {palette, data}}], block_entities}, each cell's palette index packed in y, z, x order, no index
 * spanning two longs, at least 4 bits, no data for a one-entry palette.
 */
public class ChunkMap extends ChunkStorage {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level, SimpleRegionStorage storage) {
        super(storage);
        this.level = level;
    }

    /** The players whose view holds the chunk (onlyOnWatchDistanceEdge is not modelled). */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) {
        return this.level.players().stream().filter(p -> p.getChunkTrackingView().contains(pos)).toList();
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return this.storage.read(pos); }

    /**
     * Empty here, as save already waits for its own write; Minecraft's flushWorker waits for the
     * storage worker's pending writes.
     */
    public void flushWorker() {
    }

    /**
     * Writes every time and returns true, with no check of the unsaved flag, whereas Minecraft's
     * save skips a chunk that is not unsaved and returns false. Only the position, block states
     * and block entities are written, with no DataVersion, status, biomes, light or heightmaps.
     */
    protected boolean save(ChunkAccess chunk) {
        LevelChunk levelChunk = (LevelChunk) chunk;
        ChunkPos pos = chunk.getPos();
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x);
        tag.putInt("zPos", pos.z);
        ListTag sections = new ListTag();
        ListTag blockEntities = new ListTag();
        for (int sectionY = this.level.getMinSection(); sectionY < this.level.getMaxSection(); sectionY++) {
            List<BlockState> palette = new java.util.ArrayList<>();
            int[] cells = new int[4096];
            for (int cell = 0; cell < 4096; cell++) {
                BlockPos at = new BlockPos(pos.getMinBlockX() + (cell & 15), (sectionY << 4) + (cell >> 8), pos.getMinBlockZ() + ((cell >> 4) & 15));
                BlockState state = this.level.getBlockState(at);
                if (!palette.contains(state)) palette.add(state);
                cells[cell] = palette.indexOf(state);
                if (this.level.getBlockEntity(at) != null) blockEntities.add(levelChunk.getBlockEntityNbtForSaving(at, this.level.registryAccess()));
            }
            CompoundTag states = new CompoundTag();
            ListTag paletteTag = new ListTag();
            for (BlockState state : palette) paletteTag.add(NbtUtils.writeBlockState(state));
            states.put("palette", paletteTag);
            if (palette.size() > 1) {
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
                int perLong = 64 / bits;
                long[] data = new long[(4096 + perLong - 1) / perLong];
                for (int cell = 0; cell < 4096; cell++) data[cell / perLong] |= (long) cells[cell] << (cell % perLong * bits);
                states.putLongArray("data", data);
            }
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) sectionY);
            section.put("block_states", states);
            sections.add(section);
        }
        tag.put("sections", sections);
        tag.put("block_entities", blockEntities);
        this.storage.write(pos, tag).join();
        chunk.setUnsaved(false);
        return true;
    }

    /** A starting level takes in the chunks its storage holds: their blocks, then their block entities' data. */
    public void loadStored() {
        for (CompoundTag chunk : this.storage.readAll()) {
            ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
            for (int i = 0; i < sections.size(); i++) {
                CompoundTag states = sections.getCompound(i).getCompound("block_states");
                ListTag paletteTag = states.getList("palette", Tag.TAG_COMPOUND);
                BlockState[] palette = new BlockState[paletteTag.size()];
                for (int p = 0; p < palette.length; p++) palette[p] = NbtUtils.readBlockState(this.level.holderLookup(Registries.BLOCK), paletteTag.getCompound(p));
                long[] data = states.getLongArray("data");
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.length - 1));
                int perLong = 64 / bits;
                int baseY = sections.getCompound(i).getByte("Y") << 4;
                for (int cell = 0; cell < 4096; cell++) {
                    BlockState state = palette[data.length == 0 ? 0 : (int) (data[cell / perLong] >>> (cell % perLong * bits) & ((1L << bits) - 1))];
                    if (!state.isAir()) this.level.setBlock(new BlockPos((chunk.getInt("xPos") << 4) + (cell & 15), baseY + (cell >> 8),
                            (chunk.getInt("zPos") << 4) + ((cell >> 4) & 15)), state, 0);
                }
            }
            ListTag blockEntities = chunk.getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag tag = blockEntities.getCompound(i);
                BlockEntity blockEntity = this.level.getBlockEntity(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")));
                if (blockEntity != null) blockEntity.loadWithComponents(tag, this.level.registryAccess());
            }
        }
    }
}
