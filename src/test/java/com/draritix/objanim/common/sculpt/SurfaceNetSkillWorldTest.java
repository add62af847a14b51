package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats.Skill;
import com.draritix.objanim.network.SurfaceNetSkillSyncPacket;
import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SurfaceNet skills of a player on a stand-in server: the sync on login and the vanilla-XP purchase. */
class SurfaceNetSkillWorldTest {
    @TempDir
    Path world;

    private ServerPlayer player(MinecraftServer server) {
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Tester"));
    }

    @Test
    void aLoggedInPlayerIsSentItsSkillsOnTheNextTick() {
        List<PacketDistributor.Sent> sent = new ArrayList<>();
        PacketDistributor.setSink(sent::add);
        NeoForge.EVENT_BUS.register(SurfaceNetSkillEvents.class);
        try {
            MinecraftServer server = new MinecraftServer(this.world);
            ServerPlayer player = this.player(server);
            server.getPlayerList().placeNewPlayer(player);
            assertTrue(sent.isEmpty());
            server.tickServer(() -> true);
            assertEquals(1, sent.size());
            assertEquals(PacketFlow.CLIENTBOUND, sent.get(0).flow());
            assertEquals(player, sent.get(0).player());
            assertTrue(sent.get(0).packet() instanceof SurfaceNetSkillSyncPacket);
        } finally {
            NeoForge.EVENT_BUS.unregister(SurfaceNetSkillEvents.class);
            PacketDistributor.setSink(s -> { });
        }
    }

    @Test
    void aLevelIsBoughtWithVanillaXpAndTheRestStays() {
        ServerPlayer player = this.player(new MinecraftServer(this.world));
        player.giveExperiencePoints(100);
        assertEquals(100, SurfaceNetSkillStats.vanillaXp(player));
        assertTrue(SurfaceNetSkillStats.buyLevelWithVanillaXp(player, Skill.CLIMBING));
        assertEquals(1, SurfaceNetSkillStats.level(player, Skill.CLIMBING));
        assertEquals(10, SurfaceNetSkillStats.vanillaXp(player));
    }

    @Test
    void aLevelTheXpCannotPayIsNotBought() {
        ServerPlayer player = this.player(new MinecraftServer(this.world));
        player.giveExperiencePoints(89);
        assertFalse(SurfaceNetSkillStats.buyLevelWithVanillaXp(player, Skill.CLIMBING));
        assertEquals(0, SurfaceNetSkillStats.level(player, Skill.CLIMBING));
        assertEquals(89, SurfaceNetSkillStats.vanillaXp(player));
    }
}
