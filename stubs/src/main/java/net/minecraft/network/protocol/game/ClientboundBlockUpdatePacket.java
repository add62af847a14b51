// Stand-in for Minecraft's ClientboundBlockUpdatePacket (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's packet, this stub has no stream codec or handle method.
 */
public class ClientboundBlockUpdatePacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
        this.pos = pos.immutable();
        this.blockState = blockState;
    }

    public BlockPos getPos() { return this.pos; }
    public BlockState getBlockState() { return this.blockState; }
}
