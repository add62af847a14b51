// Stand-in for NeoForge's BlockSnapshot (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The state and block-entity data at a position, kept so they can be put back. */
public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final CompoundTag tag;

    private BlockSnapshot(Level level, BlockPos pos, BlockState state, CompoundTag tag) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.tag = tag;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        Level lvl = (Level) level;
        BlockEntity be = lvl.getBlockEntity(pos);
        CompoundTag tag = be == null ? null : be.saveWithFullMetadata(lvl.registryAccess());
        return new BlockSnapshot(lvl, pos, lvl.getBlockState(pos), tag);
    }

    public Level getLevel() { return this.level; }
    public BlockPos getPos() { return this.pos; }
    public BlockState getState() { return this.state; }
    public CompoundTag getTag() { return this.tag; }

    /** A new block entity made from the kept data, or null if there was none. */
    public BlockEntity recreateBlockEntity(HolderLookup.Provider registries) {
        if (this.tag == null || !(this.state.getBlock() instanceof EntityBlock entityBlock)) return null;
        BlockEntity be = entityBlock.newBlockEntity(this.pos, this.state);
        if (be != null) be.loadWithComponents(this.tag, registries);
        return be;
    }

    /** Puts the state back, then the block entity's data. */
    public boolean restore(int flags) {
        this.level.setBlock(this.pos, this.state, flags);
        BlockEntity be = this.level.getBlockEntity(this.pos);
        if (this.tag != null && be != null) {
            be.loadWithComponents(this.tag, this.level.registryAccess());
            be.setChanged();
        }
        return true;
    }
}
