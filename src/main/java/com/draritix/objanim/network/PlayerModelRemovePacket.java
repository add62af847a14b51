/*
 * Carries a player UUID and revision from server to client as a custom payload under
 * objanim:player_model_remove. create canonicalises and validates before building the record,
 * encode checks the same rules again before writing the UUID string and a variable-length
 * revision, and decode reads them back in that order. On the client, handleClient passes the
 * packet to the sync manager and only logs at fine level when the manager refuses it.
 */
package com.draritix.objanim.network;

import java.util.logging.Logger;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Server-to-client revision tombstone.  It removes the player's client-side
 * model; syncs with an older or equal revision are rejected afterwards.
 */
public record PlayerModelRemovePacket(String playerUuid, long revision)
        implements CustomPacketPayload {
    private static final Logger LOGGER = Logger.getLogger(PlayerModelRemovePacket.class.getName());

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("objanim", "player_model_remove");
    public static final CustomPacketPayload.Type<PlayerModelRemovePacket> TYPE =
            new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, PlayerModelRemovePacket> STREAM_CODEC =
            StreamCodec.ofMember(PlayerModelRemovePacket::encode, PlayerModelRemovePacket::decode);

    /**
     * Stores the form returned by canonicalUuid rather than the raw input; a null result means the
     * string was refused. Revisions start at 1, so 0 or any negative value throws.
     */
    public static PlayerModelRemovePacket create(String playerUuid, long revision) {
        String canonical = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        if (canonical == null) {
            throw new IllegalArgumentException("invalid player UUID");
        }
        if (revision < 1L) {
            throw new IllegalArgumentException("revision must be positive");
        }
        return new PlayerModelRemovePacket(canonical, revision);
    }

    private void encode(FriendlyByteBuf buffer) {
        // The record constructor is public and skips create's checks, so the same rules are
        // enforced again before anything is written.
        String canonical = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        if (canonical == null || revision < 1L) {
            throw new IllegalArgumentException("invalid player-model removal packet");
        }
        buffer.writeUtf(canonical, PlayerModelSyncValidation.MAX_UUID_CHARS);
        buffer.writeVarLong(revision);
    }

    private static PlayerModelRemovePacket decode(FriendlyByteBuf buffer) {
        // Reads in the order encode writes: the UUID capped at MAX_UUID_CHARS, then the varlong
        // revision.
        return new PlayerModelRemovePacket(
                buffer.readUtf(PlayerModelSyncValidation.MAX_UUID_CHARS), buffer.readVarLong());
    }

    public static void handleClient(PlayerModelRemovePacket packet) {
        if (!PlayerModelSyncManager.getInstance().receivePlayerModelRemovalFromServer(packet)) {
            LOGGER.fine("Ignored invalid, stale, or undeployable player-model tombstone");
        }
    }

    @NotNull
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
