/*
 * Carries a player's break action on a placed model entity to the server, which filters it before
 * calling the entity's breaking methods. The client sends the entity's numeric id, UUID and
 * selection revision along with the action. The server caps packets per player per tick through a
 * TickGate in PACKET_GATES, resolves the id in the player's level and requires the UUID to match.
 * STOP then goes straight to stopBreaking. START and PROGRESS must also pass the revision check,
 * the entity's break permission and the server's own break-target lookup.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.placement.PlacedModelBreakSecurity;
import com.draritix.objanim.common.placement.PlacedModelEntity;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> Server packet driving the breaking of a {@link PlacedModelEntity}.
 *
 * <p>Actions:
 * <ul>
 *   <li>{@link Action#START} — starts breaking the targeted entity.</li>
 *   <li>{@link Action#PROGRESS} — continues breaking the targeted entity.</li>
 *   <li>{@link Action#STOP} — stops breaking the entity.</li>
 * </ul>
 */
public record PlacedModelBreakPacket(
        int entityId,
        UUID entityUuid,
        int selectionRevision,
        Action action
) implements CustomPacketPayload {

    /**
     * writeEnum sends the constant's ordinal, so reordering or inserting constants changes what
     * the other side decodes.
     */
    public enum Action { START, PROGRESS, STOP }

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("objanim", "placed_model_break");
    public static final CustomPacketPayload.Type<PlacedModelBreakPacket> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, PlacedModelBreakPacket> STREAM_CODEC =
            StreamCodec.ofMember(PlacedModelBreakPacket::encode, PlacedModelBreakPacket::decode);

    public static void encode(PlacedModelBreakPacket p, FriendlyByteBuf buf) {
        buf.writeInt(p.entityId);
        buf.writeUUID(p.entityUuid);
        buf.writeInt(p.selectionRevision);
        buf.writeEnum(p.action);
    }

    public static PlacedModelBreakPacket decode(FriendlyByteBuf buf) {
        return new PlacedModelBreakPacket(
                buf.readInt(),
                buf.readUUID(),
                buf.readInt(),
                buf.readEnum(Action.class));
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void sendToServer(PlacedModelEntity entity, Action action) {
        // A null entity or action sends nothing.
        if (entity == null || action == null) return;
        PacketDistributor.sendToServer(new PlacedModelBreakPacket(
                entity.getId(), entity.getUUID(), entity.getSelectionRevision(), action));
    }

    private static final int MAX_PACKETS_PER_PLAYER_TICK = 2;
    private static final int MAX_TRACKED_PLAYERS = 1024;
    /**
     * Holds one TickGate per player UUID in access order, trimmed to MAX_TRACKED_PLAYERS by
     * dropping the least recently used entries. It is guarded by the class lock of the
     * synchronized acquirePacketPermit.
     */
    private static final LinkedHashMap<UUID, PlacedModelBreakSecurity.TickGate> PACKET_GATES =
            new LinkedHashMap<>(32, 0.75F, true);

    public static void handleServer(PlacedModelBreakPacket packet, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || packet.action == null) return;
        ServerLevel level = player.serverLevel();
        // The permit is charged before the entity lookup, so packets naming missing or wrong
        // entities still count toward the cap.
        if (!acquirePacketPermit(player.getUUID(), level.getGameTime())) return;

        Entity entity = level.getEntity(packet.entityId);
        if (!(entity instanceof PlacedModelEntity placedModel)) return;
        // Checking the UUID as well as the numeric id means a packet acts only on the entity the
        // client named, even if that id now resolves to another one.
        if (placedModel.isRemoved() || !placedModel.getUUID().equals(packet.entityUuid)) return;

        if (packet.action == Action.STOP) {
            // STOP skips the revision and target checks so a release is always processed.
            placedModel.stopBreaking(player);
            return;
        }

        if (!PlacedModelBreakSecurity.matchesIdentity(
                placedModel.getUUID(),
                placedModel.getSelectionRevision(),
                placedModel.isRemoved(),
                packet.entityUuid,
                packet.selectionRevision)) {
            return;
        }
        if (!placedModel.canPlayerBreak(player)) return;
        // The server's own lookup for this player must return this same instance, compared by
        // reference.
        if (PlacedModelEntity.findServerBreakTarget(player) != placedModel) return;
        switch (packet.action) {
            case START -> placedModel.startBreaking(player, packet.selectionRevision);
            case PROGRESS -> placedModel.continueBreaking(player, packet.selectionRevision);
            // STOP has already returned, so this branch only catches constants added later, and
            // those are ignored.
            default -> {}
        }
    }

    /**
     * A gate is created on a player's first packet and receives the cap of 2. If a gate is evicted
     * while its player is still sending, it starts fresh on the next packet.
     */
    private static synchronized boolean acquirePacketPermit(UUID playerId, long tick) {
        var gate = PACKET_GATES.computeIfAbsent(playerId, ignored -> new PlacedModelBreakSecurity.TickGate());
        boolean accepted = gate.tryAcquire(tick, MAX_PACKETS_PER_PLAYER_TICK);
        while (PACKET_GATES.size() > MAX_TRACKED_PLAYERS) {
            var iterator = PACKET_GATES.entrySet().iterator();
            if (!iterator.hasNext()) break;
            iterator.next();
            iterator.remove();
        }
        return accepted;
    }
}
