/*
 * Client request to buy one level of a skill. sendToServer sends the skill's id string. On the
 * server, handleServer maps the id back with Skill.byId and calls buyLevelWithVanillaXp. Only when
 * that returns true does it call SurfaceNetSkillSyncManager.forceSync for the player.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SurfaceNetSkillUpgradePacket(String skillId) implements CustomPacketPayload {
    public static final Type<SurfaceNetSkillUpgradePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "surface_net_skill_upgrade"));

    public static final StreamCodec<FriendlyByteBuf, SurfaceNetSkillUpgradePacket> STREAM_CODEC =
            StreamCodec.ofMember(SurfaceNetSkillUpgradePacket::encode, SurfaceNetSkillUpgradePacket::decode);

    private void encode(FriendlyByteBuf buf) {
        // Both sides use the same 32-character limit. FriendlyByteBuf rejects a longer id when
        // encoding and when decoding.
        buf.writeUtf(skillId, 32);
    }

    private static SurfaceNetSkillUpgradePacket decode(FriendlyByteBuf buf) {
        return new SurfaceNetSkillUpgradePacket(buf.readUtf(32));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void sendToServer(SurfaceNetSkillStats.Skill skill) {
        // A null skill sends nothing.
        if (skill != null) {
            PacketDistributor.sendToServer(new SurfaceNetSkillUpgradePacket(skill.id()));
        }
    }

    public static void handleServer(SurfaceNetSkillUpgradePacket packet, IPayloadContext context) {
        // Packets that do not come from a ServerPlayer are ignored.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        SurfaceNetSkillStats.Skill skill = SurfaceNetSkillStats.Skill.byId(packet.skillId());
        // An id that byId cannot resolve is dropped silently.
        if (skill == null) {
            return;
        }

        // A failed purchase sends no sync, so the client's values stay as they were.
        if (SurfaceNetSkillStats.buyLevelWithVanillaXp(player, skill)) {
            SurfaceNetSkillSyncManager.forceSync(player);
        }
    }
}
