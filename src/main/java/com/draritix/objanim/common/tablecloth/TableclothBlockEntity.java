package com.draritix.objanim.common.tablecloth;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds a settled cloth: its colour and the world-space vertex positions it came to rest in. The
 * data is saved under the same "Color" and "Vertices" keys as the falling entity and synced to
 * clients, which draw the cloth from it.
 */
public class TableclothBlockEntity extends BlockEntity {
    private final ClothSimulation simulation = new ClothSimulation();
    private DyeColor color = DyeColor.WHITE;

    public TableclothBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.TABLECLOTH_BE.get(), pos, state);
    }

    public ClothSimulation getSimulation() {
        return simulation;
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
        setChangedAndNotify();
    }

    /** Takes x, y, z per vertex as written by {@link ClothSimulation#serializePositions()}. */
    public void setVertexPositions(float[] positions) {
        simulation.deserializePositions(positions);
        setChangedAndNotify();
    }

    private void setChangedAndNotify() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Color", color.getId());
        // A cloth that never received positions saves no vertices.
        if (simulation.isInitialized()) {
            ListTag list = new ListTag();
            for (float f : simulation.serializePositions()) {
                list.add(FloatTag.valueOf(f));
            }
            tag.put("Vertices", list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Color")) {
            color = DyeColor.byId(tag.getInt("Color"));
        }
        // A list of the wrong length is ignored by deserializePositions.
        if (tag.contains("Vertices", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Vertices", Tag.TAG_FLOAT);
            float[] positions = new float[list.size()];
            for (int i = 0; i < list.size(); i++) {
                positions[i] = list.getFloat(i);
            }
            simulation.deserializePositions(positions);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
