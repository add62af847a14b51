// Stand-in for Minecraft's LevelChunk (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A view over the level's blocks and block entities within one chunk column. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return this.level; }
    @Override public BlockState getBlockState(BlockPos pos) { return this.level.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return this.level.getBlockEntity(pos); }
    @Override public int getMinSection() { return this.level.getMinSection(); }

    @Override
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[this.level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(this, this.getMinSection() + i);
        return sections;
    }

    /** Sets the state without updates; returns the old state, or null when nothing changed. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = this.level.getBlockState(pos);
        if (!this.level.setBlock(pos, state, isMoving ? 64 : 0)) return null;
        this.setUnsaved(true);
        return old;
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) { this.level.setBlockEntity(blockEntity); }
    public void removeBlockEntity(BlockPos pos) { this.level.removeBlockEntity(pos); }

    /** The block entity's data with its position and keepPacked=0b, as a chunk save holds it; null if there is none. */
    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
        BlockEntity be = this.getBlockEntity(pos);
        if (be == null) return null;
        CompoundTag tag = be.saveWithFullMetadata(registries);
        tag.putBoolean("keepPacked", false);
        return tag;
    }
}
