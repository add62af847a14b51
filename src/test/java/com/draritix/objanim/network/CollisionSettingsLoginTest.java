package com.draritix.objanim.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.draritix.objanim.TestHost;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7, collision settings: each player is sent the server's collision settings on login. */
class CollisionSettingsLoginTest {
    @TempDir
    Path world;

    @Test
    void aJoiningPlayerIsSentTheCollisionSettings() {
        List<PacketDistributor.Sent> sent = new ArrayList<>();
        PacketDistributor.setSink(sent::add);
        NeoForge.EVENT_BUS.register(CollisionSettingsSyncManager.class);
        FMLPaths.loadAbsolutePaths(this.world);
        try {
            MinecraftServer server = new MinecraftServer(this.world);
            ServerPlayer player = TestHost.player(server, 0, 64, 0);
            assertTrue(sent.stream().anyMatch(s -> s.player() == player && s.packet() instanceof CollisionSettingsSyncPacket));
        } finally {
            NeoForge.EVENT_BUS.unregister(CollisionSettingsSyncManager.class);
            PacketDistributor.setSink(s -> { });
        }
    }
}
