/*
 * Carries one player's model as a UUID, a revision, a 64-character lowercase hex hash and compact
 * JSON. fromConfig serialises a config, enforces the byte limit and hashes the JSON. encode
 * refuses malformed fields before writing anything, and decode bounds the declared length before
 * reading. Checks on content are left to PlayerModelSyncValidation. The handlers pass packets to
 * PlayerModelSyncManager and log a rejection.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Network packet for syncing player model data between client and server.
 * Used to share player's model configuration across all connected clients.
 */
public record PlayerModelSyncPacket(
        String playerUuid,
        long revision,
        String configHash,
        String configJson
) implements CustomPacketPayload {

    private static final Logger LOGGER = Logger.getLogger(PlayerModelSyncPacket.class.getName());
    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("objanim", "player_model_sync");
    
    // Payload type and StreamCodec for serialization
    public static final Type<PlayerModelSyncPacket> TYPE = new Type<>(ID);
    /**
     * Binds the private encode and decode methods as the codec used by the registered payload
     * type.
     */
    public static final StreamCodec<FriendlyByteBuf, PlayerModelSyncPacket> STREAM_CODEC =
            StreamCodec.ofMember(PlayerModelSyncPacket::encode, PlayerModelSyncPacket::decode);

    /**
     * Builds a packet with a wall-clock revision and a hash of the given JSON.
     */
    public PlayerModelSyncPacket(String playerUuid, String configJson) {
        // The revision is only the wall clock, not the per-player sequence. Null JSON is hashed as
        // empty text but stored as null, which encode refuses.
        this(playerUuid, Math.max(1L, System.currentTimeMillis()),
                PlayerModelSyncValidation.hash(configJson == null ? "" : configJson), configJson);
    }

    /** Creates a revisioned snapshot from a complete configuration. */
    public static PlayerModelSyncPacket fromConfig(
            String playerUuid, UnifiedModelConfig config, long revision) {
        String uuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        if (uuid == null) {
            throw new IllegalArgumentException("invalid player UUID");
        }
        if (revision < 1) {
            throw new IllegalArgumentException("revision must be positive");
        }
        String json = AnimationDocumentCodec.toCompactJson(config);
        // The limit counts UTF-8 bytes, not characters, so a character outside ASCII uses two to
        // four bytes of the budget.
        if (json.getBytes(StandardCharsets.UTF_8).length
                > PlayerModelSyncValidation.MAX_CONFIG_BYTES) {
            throw new IllegalArgumentException("player model exceeds network byte limit");
        }
        return new PlayerModelSyncPacket(
                uuid, revision, PlayerModelSyncValidation.hash(json), json);
    }

    public static PlayerModelSyncPacket fromConfig(String playerUuid, UnifiedModelConfig config) {
        // Uses a wall-clock revision without the per-player ordering that the manager's
        // nextRevision provides.
        return fromConfig(playerUuid, config, Math.max(1L, System.currentTimeMillis()));
    }

    /** Returns the configuration after full validation, or null if validation fails. */
    public UnifiedModelConfig toConfig() {
        // A null owner accepts a model for any player.
        PlayerModelSyncValidation.Result result =
                PlayerModelSyncValidation.validate(this, null);
        return result.valid() ? result.config() : null;
    }

    private void encode(FriendlyByteBuf buffer) {
        String uuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        // The hash must be exactly 64 lowercase hex characters.
        if (uuid == null || revision < 1 || configHash == null
                || !configHash.matches("[0-9a-f]{64}") || configJson == null) {
            throw new IllegalArgumentException("invalid player-model packet");
        }
        byte[] bytes = configJson.getBytes(StandardCharsets.UTF_8);
        // An empty body is refused here, just as decode refuses a length below 1.
        if (bytes.length == 0 || bytes.length > PlayerModelSyncValidation.MAX_CONFIG_BYTES) {
            throw new IllegalArgumentException("player-model packet exceeds byte limit");
        }
        // The field order must match decode: UUID, varlong revision, hash, varint length, then raw
        // bytes.
        buffer.writeUtf(uuid, PlayerModelSyncValidation.MAX_UUID_CHARS);
        buffer.writeVarLong(revision);
        buffer.writeUtf(configHash, PlayerModelSyncValidation.HASH_CHARS);
        buffer.writeVarInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    /**
     * Only the framing is checked here; the UUID, revision and hash are validated later.
     */
    private static PlayerModelSyncPacket decode(FriendlyByteBuf buffer) {
        String uuid = buffer.readUtf(PlayerModelSyncValidation.MAX_UUID_CHARS);
        long revision = buffer.readVarLong();
        String hash = buffer.readUtf(PlayerModelSyncValidation.HASH_CHARS);
        int length = buffer.readVarInt();
        // The length is checked against the remaining readable bytes before the array is
        // allocated, so a large declared length cannot allocate more than the buffer holds.
        if (length < 1 || length > PlayerModelSyncValidation.MAX_CONFIG_BYTES
                || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("invalid player-model payload length");
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        // Malformed UTF-8 is decoded with replacement characters, which later changes the hash
        // comparison.
        return new PlayerModelSyncPacket(uuid, revision, hash,
                new String(bytes, StandardCharsets.UTF_8));
    }
    
    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Handle packet on client side - update local player model cache.
     */
    public static void handleClient(PlayerModelSyncPacket packet) {
        // The manager already logs the detailed reason; this warning only records that the packet
        // was refused.
        if (!PlayerModelSyncManager.getInstance().receivePlayerModelFromServer(packet)) {
            LOGGER.warning("Rejected player-model packet from server");
        }
    }
    
    /**
     * Handle packet on server side - validate ownership and broadcast to all clients.
     */
    public static void handleServer(PlayerModelSyncPacket packet, IPayloadContext context) {
        // A packet without a server-side player context is ignored.
        if (!(context.player() instanceof ServerPlayer sender)) {
            LOGGER.warning("Rejected player-model packet without authenticated server sender");
            return;
        }
        // Validate packet and broadcast to all players.
        if (!PlayerModelSyncManager.getInstance().receivePlayerModelFromClient(sender, packet)) {
            LOGGER.warning("Rejected player-model update for authenticated sender "
                    + sender.getUUID());
        }
    }
}
