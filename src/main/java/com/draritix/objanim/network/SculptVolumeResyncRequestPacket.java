/*
 * Carries a client's request for the server to resend the block state and block-entity data at one
 * position, for either a sculpted block (kind 0) or a non-overlay shovel-sculpted block (kind 1).
 * The client sends it through sendToServer, and the server handles it in handleServer. The server
 * first requires a loaded chunk that the player tracks, then charges a per-player budget of 24
 * requests per 20 game ticks, kept in a weak map of request windows. Only after those checks does
 * it resend anything.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.sculpt.SculptedBlockEntity;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;

import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Rate-limited client request to resend a sculpt/snow block-entity update. */
public record SculptVolumeResyncRequestPacket(BlockPos pos, byte kind, long clientRevision)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SculptVolumeResyncRequestPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "sculpt_volume_resync"));

    public static final StreamCodec<FriendlyByteBuf, SculptVolumeResyncRequestPacket> STREAM_CODEC =
            StreamCodec.of(SculptVolumeResyncRequestPacket::encode, SculptVolumeResyncRequestPacket::decode);

    private static void encode(FriendlyByteBuf buffer, SculptVolumeResyncRequestPacket packet) {
        buffer.writeBlockPos(packet.pos);
        buffer.writeByte(packet.kind);
        // The revision is clamped to zero or more because decode rejects negative values and would
        // fail the whole packet.
        buffer.writeVarLong(Math.max(0, packet.clientRevision));
    }

    private static SculptVolumeResyncRequestPacket decode(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        byte kind = buffer.readByte();
        long clientRevision = buffer.readVarLong();
        // Any kind other than 0 or 1, or a negative revision, throws instead of producing a
        // packet, so handleServer only ever sees these two kinds.
        if ((kind != 0 && kind != 1) || clientRevision < 0) {
            throw new IllegalArgumentException("Malformed sculpt-volume resync request");
        }
        return new SculptVolumeResyncRequestPacket(pos, kind, clientRevision);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void sendToServer(BlockPos pos, byte kind, long clientRevision) {
        // A null position sends nothing. The immutable form is sent so that later changes to a
        // mutable position cannot alter the queued request.
        if (pos == null) {
            return;
        }
        PacketDistributor.sendToServer(new SculptVolumeResyncRequestPacket(
                pos.immutable(), kind, Math.max(0, clientRevision)));
    }

    public static void handleServer(SculptVolumeResyncRequestPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || packet == null) return;
        // The rate budget is only charged after the chunk checks pass, because the || chain stops
        // early. The chunk coordinates come from shifting block coordinates right by 4: x = 37
        // gives chunk 2, and x = -1 gives chunk -1.
        if (!player.serverLevel().hasChunkAt(packet.pos)
                || !player.getChunkTrackingView().contains(
                packet.pos.getX() >> 4, packet.pos.getZ() >> 4)
                || !allow(player)) {
            return;
        }
        BlockEntity blockEntity = player.serverLevel().getBlockEntity(packet.pos);
        // Kind 0 accepts any sculpted block entity. Kind 1 accepts only a shovel-sculpted entity
        // that is not a snow overlay.
        boolean matches = packet.kind == 0
                ? blockEntity instanceof SculptedBlockEntity
                : blockEntity instanceof ShovelSculptedBlockEntity snow && !snow.isSnowOverlay();
        if (!matches) {
            // On a mismatch, only the current block state is sent, so the client can correct a
            // stale block and nothing else.
            player.connection.send(new ClientboundBlockUpdatePacket(
                    packet.pos, player.serverLevel().getBlockState(packet.pos)));
            return;
        }
        // Client and server revisions are not compared; the full snapshot is always resent.
        Packet<ClientGamePacketListener> snapshot = blockEntity.getUpdatePacket();
        if (snapshot != null) {
            // The block state is sent before the snapshot so that the client has the block in
            // place when the entity data arrives. If the entity gives no update packet, nothing at
            // all is sent.
            player.connection.send(new ClientboundBlockUpdatePacket(
                    packet.pos, player.serverLevel().getBlockState(packet.pos)));
            player.connection.send(snapshot);
        }
    }

    private static final int MAX_REQUESTS_PER_SECOND = 24;
    private static final WeakHashMap<ServerPlayer, RequestWindow> WINDOWS = new WeakHashMap<>();
    /**
     * Uses fixed 20-tick windows. With a start of 100, a request at tick 119 counts in the same
     * window and one at tick 120 starts a new one. A tick earlier than the start, which happens if
     * game time moved backwards, also resets the window. The 25th request inside one window is
     * refused.
     */
    private static boolean allow(ServerPlayer player) {
        long tick = player.serverLevel().getGameTime();
        // The weak map holds a player only weakly, so a player's window can be dropped once
        // nothing else references that player.
        RequestWindow window = WINDOWS.computeIfAbsent(player, ignored -> new RequestWindow());
        if (tick - window.startTick >= 20 || tick < window.startTick) {
            window.startTick = tick;
            window.count = 0;
        }
        if (window.count >= MAX_REQUESTS_PER_SECOND) return false;
        window.count++;
        return true;
    }

    /**
     * Holds the mutable state of one player's window: the tick it began and how many requests it
     * has accepted.
     */
    private static final class RequestWindow {
        private long startTick;
        private int count;
    }
}
