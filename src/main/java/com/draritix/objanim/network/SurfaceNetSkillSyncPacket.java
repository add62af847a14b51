/*
 * Carries one player's skill levels, skill XP and stamina as a snapshot. fromPlayer reads the
 * three values from SurfaceNetSkillStats, and STREAM_CODEC serializes them through encode and
 * decode in a fixed order: levels, xp, stamina. handleClient gives the decoded values to
 * SurfaceNetSkillStats.applySnapshot for the receiving player. The array helpers bound both arrays
 * by the number of entries in Skill.values(), on the sending side and on the receiving side.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SurfaceNetSkillSyncPacket(int[] levels, int[] xp, float stamina) implements CustomPacketPayload {
    public static final Type<SurfaceNetSkillSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("objanim", "surface_net_skill_sync"));

    public static final StreamCodec<FriendlyByteBuf, SurfaceNetSkillSyncPacket> STREAM_CODEC =
            StreamCodec.ofMember(SurfaceNetSkillSyncPacket::encode, SurfaceNetSkillSyncPacket::decode);

    public static SurfaceNetSkillSyncPacket fromPlayer(Player player) {
        return new SurfaceNetSkillSyncPacket(
                SurfaceNetSkillStats.snapshotLevels(player),
                SurfaceNetSkillStats.snapshotXp(player),
                SurfaceNetSkillStats.stamina(player));
    }

    /**
     * The write order here must match the read order in decode field for field, or stamina would
     * be read from array bytes.
     */
    private void encode(FriendlyByteBuf buf) {
        writeIntArray(buf, levels);
        writeIntArray(buf, xp);
        buf.writeFloat(stamina);
    }

    private static SurfaceNetSkillSyncPacket decode(FriendlyByteBuf buf) {
        int[] levels = readIntArray(buf);
        int[] xp = readIntArray(buf);
        float stamina = buf.readFloat();
        return new SurfaceNetSkillSyncPacket(levels, xp, stamina);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SurfaceNetSkillSyncPacket packet, IPayloadContext context) {
        Player player = context.player();
        // If the context has no player, the snapshot is dropped.
        if (player != null) {
            SurfaceNetSkillStats.applySnapshot(player, packet.levels(), packet.xp(), packet.stamina());
        }
    }

    private static void writeIntArray(FriendlyByteBuf buf, int[] values) {
        // A null array is sent as empty, and an array longer than the skill count is cut. With 5
        // skills, a 7-element array sends only indices 0 to 4, and a negative entry is written as
        // 0.
        int length = values == null ? 0 : Math.min(values.length, SurfaceNetSkillStats.Skill.values().length);
        buf.writeVarInt(length);
        for (int i = 0; i < length; i++) {
            buf.writeVarInt(Math.max(0, values[i]));
        }
    }

    private static int[] readIntArray(FriendlyByteBuf buf) {
        int length = buf.readVarInt();
        int maxLength = SurfaceNetSkillStats.Skill.values().length;
        // Shorter arrays are accepted as they are. A length above the skill count, or a negative
        // varint, throws and aborts decoding of the packet. Decoded values are not clamped here.
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("Invalid SurfaceNet skill array length: " + length);
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = buf.readVarInt();
        }
        return values;
    }
}
