/*
 * Carries one blade-clash intent from client to server as a single byte. send builds the packet on
 * the client and hands it to NeoForge's distributor. The codec writes the enum ordinal and maps it
 * back on receipt. handleServer then routes a clash or a guard hold to ClashService and a release
 * to SwordGuardState.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.combat.ClashService;
import com.draritix.objanim.common.combat.SwordGuardState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client → server packet for the blade clash. One packet carries both intents: a plain swing
 * ({@link Action#CLASH}) and the guard pose ({@link Action#GUARD_HOLD} / {@link Action#GUARD_RELEASE}).
 * Unknown action ordinals decode as a guard release.
 */
public record BladeClashPacket(Action action) implements CustomPacketPayload {

    /**
     * The ordinal is the wire value, so reordering or inserting constants changes what a byte
     * means between peers on different builds.
     */
    public enum Action { CLASH, GUARD_HOLD, GUARD_RELEASE }

    /**
     * Cached once, so decode does not clone the values array on every packet.
     */
    private static final Action[] ACTIONS = Action.values();

    public static final Type<BladeClashPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "blade_clash"));

    public static final StreamCodec<FriendlyByteBuf, BladeClashPacket> STREAM_CODEC =
        StreamCodec.ofMember(BladeClashPacket::encode, BladeClashPacket::decode);

    private void encode(FriendlyByteBuf buf) {
        buf.writeByte(action.ordinal());
    }

    private static BladeClashPacket decode(FriendlyByteBuf buf) {
        // readByte is signed, so wire bytes 128 to 255 arrive negative and fall to the same
        // guard-release default as oversized ordinals.
        int id = buf.readByte();
        return new BladeClashPacket(id >= 0 && id < ACTIONS.length ? ACTIONS[id] : Action.GUARD_RELEASE);
    }

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void send(Action action) {
        PacketDistributor.sendToServer(new BladeClashPacket(action));
    }

    public static void handleServer(BladeClashPacket packet, IPayloadContext ctx) {
        // Packets whose context player is not a ServerPlayer are dropped without any action.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        switch (packet.action()) {
            case CLASH -> ClashService.tryCommit(player);
            case GUARD_HOLD -> ClashService.holdGuard(player);
            case GUARD_RELEASE -> SwordGuardState.release(player);
        }
    }
}
