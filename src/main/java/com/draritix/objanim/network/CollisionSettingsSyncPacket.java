/*
 * Serializes the server's collision settings so clients can replace their local copy: two modes,
 * five detail flags and a map of per-block overrides keyed by block id. current() reads each value
 * from CollisionSettings. encode writes the enums, then the flags, then a count-prefixed list of
 * id/boolean pairs. decode reads them back in the same order with bounds checks, and handleClient
 * passes every field to applyServerSnapshot.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.config.CollisionSettings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/** Server->client authoritative copy of collision modes and per-block overrides. */
public record CollisionSettingsSyncPacket(CollisionSettings.Mode propsMode, CollisionSettings.TreeMode treeMode,
        boolean exactSelection, boolean exactTreeSelection, boolean felledTrunksDetailed,
        boolean entitiesDetailed, boolean plantsDetailed, Map<String, Boolean> blockOverrides) implements CustomPacketPayload {
    /**
     * Upper bound on override entries, applied both when writing and when accepting a count on
     * read.
     */
    private static final int MAX_OVERRIDES = 4096;
    /**
     * Maximum length passed to writeUtf and readUtf for each block id.
     */
    private static final int MAX_BLOCK_ID_LENGTH = 256;

    /**
     * A null or empty map becomes the shared empty map. Otherwise the packet holds an unmodifiable
     * copy that keeps insertion order, so later changes to the caller's map do not reach the
     * packet and encode iterates in a stable order.
     */
    public CollisionSettingsSyncPacket {
        blockOverrides = blockOverrides == null || blockOverrides.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(blockOverrides));
    }

    public static final CustomPacketPayload.Type<CollisionSettingsSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "collision_settings_sync"));

    public static final StreamCodec<FriendlyByteBuf, CollisionSettingsSyncPacket> STREAM_CODEC =
            StreamCodec.ofMember(CollisionSettingsSyncPacket::encode, CollisionSettingsSyncPacket::decode);

    public static CollisionSettingsSyncPacket current() {
        // The felledTrunksDetailed component is filled from CollisionSettings.branchesDetailed().
        return new CollisionSettingsSyncPacket(
                CollisionSettings.propsMode(),
                CollisionSettings.treeMode(),
                CollisionSettings.exactSelectionRaycast(),
                CollisionSettings.exactTreeSelectionRaycast(),
                CollisionSettings.branchesDetailed(),
                CollisionSettings.entitiesDetailed(),
                CollisionSettings.plantsDetailed(),
                CollisionSettings.blockOverridesSnapshot());
    }

    private static void encode(CollisionSettingsSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.writeEnum(packet.propsMode);
        buffer.writeEnum(packet.treeMode);
        buffer.writeBoolean(packet.exactSelection);
        buffer.writeBoolean(packet.exactTreeSelection);
        buffer.writeBoolean(packet.felledTrunksDetailed);
        buffer.writeBoolean(packet.entitiesDetailed);
        buffer.writeBoolean(packet.plantsDetailed);

        // Caps the count at MAX_OVERRIDES. With 5000 overrides, 4096 is written and the loop stops
        // after 4096 entries, so the prefix always matches the number of pairs that follow.
        int count = Math.min(MAX_OVERRIDES, packet.blockOverrides.size());
        buffer.writeVarInt(count);
        int written = 0;
        for (Map.Entry<String, Boolean> entry : packet.blockOverrides.entrySet()) {
            // written is compared before it is incremented, so exactly count entries are written.
            if (written++ >= count) {
                break;
            }
            buffer.writeUtf(entry.getKey(), MAX_BLOCK_ID_LENGTH);
            // A null value is written as false.
            buffer.writeBoolean(Boolean.TRUE.equals(entry.getValue()));
        }
    }

    private static CollisionSettingsSyncPacket decode(FriendlyByteBuf buffer) {
        CollisionSettings.Mode propsMode = buffer.readEnum(CollisionSettings.Mode.class);
        CollisionSettings.TreeMode treeMode = buffer.readEnum(CollisionSettings.TreeMode.class);
        boolean exactSelection = buffer.readBoolean();
        boolean exactTreeSelection = buffer.readBoolean();
        boolean felledTrunksDetailed = buffer.readBoolean();
        boolean entitiesDetailed = buffer.readBoolean();
        boolean plantsDetailed = buffer.readBoolean();
        int count = buffer.readVarInt();
        // An out-of-range count stops decoding before any map is allocated or any entry is read.
        if (count < 0 || count > MAX_OVERRIDES) {
            throw new IllegalArgumentException("Invalid collision override count: " + count);
        }
        // Initial capacity is twice the count but no more than 4096: 10 entries give 20, and 3000
        // entries give 4096.
        Map<String, Boolean> overrides = new LinkedHashMap<>(Math.min(count * 2, MAX_OVERRIDES));
        for (int i = 0; i < count; i++) {
            // If an id appears twice, the later value replaces the earlier one.
            overrides.put(buffer.readUtf(MAX_BLOCK_ID_LENGTH), buffer.readBoolean());
        }
        return new CollisionSettingsSyncPacket(propsMode, treeMode, exactSelection, exactTreeSelection,
                felledTrunksDetailed, entitiesDetailed, plantsDetailed, overrides);
    }

    /**
     * Passes every decoded field to applyServerSnapshot in component order, together with the
     * override map the constructor already made unmodifiable.
     */
    public static void handleClient(CollisionSettingsSyncPacket packet) {
        CollisionSettings.applyServerSnapshot(packet.propsMode, packet.treeMode, packet.exactSelection,
                packet.exactTreeSelection, packet.felledTrunksDetailed, packet.entitiesDetailed,
                packet.plantsDetailed, packet.blockOverrides);
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
