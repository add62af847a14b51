/*
 * Mirrors the block state's ACTIVE and FLOW_DIRECTION properties into fields, saves them to NBT,
 * sends them to clients and builds a render box stretched along the flow. updateFromState is the
 * single entry point that refreshes the fields from a state; on the server it also pushes a block
 * update, which makes the client receive the packet built by getUpdatePacket from getUpdateTag.
 * loadAdditional reads back what saveAdditional wrote, and keys that are missing leave the current
 * values in place.
 */
package com.draritix.objanim.common.water;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public class WaterSource2BlockEntity extends BlockEntity {

    /**
     * Default used when neither the block state nor the saved tag supplies a direction.
     */
    private Direction flowDirection = Direction.NORTH;
    private boolean active = false;

    public WaterSource2BlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.WATER_SOURCE2_BE.get(), pos, state);
        // Called while the entity is being built, so level is normally still null and no block
        // update is sent yet; only the fields are filled from the state.
        updateFromState(state);
    }

    public void updateFromState(BlockState state) {
        // A state without one of the properties leaves that field at its previous value instead of
        // failing.
        if (state.hasProperty(WaterSource2Block.ACTIVE)) {
            this.active = state.getValue(WaterSource2Block.ACTIVE);
        }
        if (state.hasProperty(WaterSource2Block.FLOW_DIRECTION)) {
            this.flowDirection = state.getValue(WaterSource2Block.FLOW_DIRECTION);
        }
        setChanged();
        // Only the logical server broadcasts; clients take their values from the update packet.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    public Direction getFlowDirection() { return flowDirection; }
    public boolean isActive() { return active; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Stored as the direction's 3D data index, which from3DDataValue in loadAdditional turns
        // back into the same Direction.
        tag.putInt("FlowDir", flowDirection.get3DDataValue());
        tag.putBoolean("Active", active);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("FlowDir")) {
            flowDirection = Direction.from3DDataValue(tag.getInt("FlowDir"));
        }
        if (tag.contains("Active")) {
            active = tag.getBoolean("Active");
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Puts the same two keys into the client sync tag, so a client loading the chunk sees the
        // current flow and active flag.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Calculate an AABB elongated in the flow direction.
     * Starts at Y-12 and reaches 8 blocks along the flow axis.
     */
    public AABB calculateRenderBounds() {
        // Example at x=0 flowing EAST: x spans -2..16 (2+8+6), z spans -2..2. Flowing WEST: x
        // spans -16..2, because the 8-block term grows the side the water flows towards. UP or DOWN
        // gives a 4x14x4 box.
        int flowX = flowDirection.getStepX();
        int flowZ = flowDirection.getStepZ();

        // Only one of step X or step Z is non-zero for a horizontal direction, so just one axis is
        // lengthened; the min and max terms add 8 only on the side the flow points to.
        double minX = worldPosition.getX() - 2 + Math.min(flowX, 0) * 8;
        // The vertical span is fixed at 12 below to 2 above the block, whatever the direction.
        double minY = worldPosition.getY() - 12;
        double minZ = worldPosition.getZ() - 2 + Math.min(flowZ, 0) * 8;
        double maxX = worldPosition.getX() + 2 + Math.max(flowX, 0) * 8;
        double maxY = worldPosition.getY() + 2;
        double maxZ = worldPosition.getZ() + 2 + Math.max(flowZ, 0) * 8;

        // Extend a further 6 blocks on the side the water flows towards
        if (flowX > 0) maxX += 6.0;
        else if (flowX < 0) minX -= 6.0;
        if (flowZ > 0) maxZ += 6.0;
        else if (flowZ < 0) minZ -= 6.0;

        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
