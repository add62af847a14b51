package com.draritix.objanim.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7, player models: a joining player is sent the models of those online; a leaving one is removed for all. */
class PlayerModelLoginTest {
    @TempDir
    Path world;

    private static UnifiedModelConfig steve(String uuid) {
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setVersion(2);
        config.setModelId(uuid);
        config.setPlayerUuid(uuid);
        config.setModelType(UnifiedModelConfig.ModelType.STEVE);
        config.setType("steve");
        config.setModelPath("objanim:models/entity/knight.obj");
        config.setDefaultAnimation("idle");
        return config;
    }

    @Test
    void aJoiningPlayerGetsTheOnlineModelsAndALeavingOneIsRemovedForAll() {
        List<PacketDistributor.Sent> sent = new ArrayList<>();
        PacketDistributor.setSink(sent::add);
        NeoForge.EVENT_BUS.register(PlayerModelEventHandler.class);
        FMLPaths.loadAbsolutePaths(this.world);
        try {
            MinecraftServer server = new MinecraftServer(this.world);
            ServerLifecycleHooks.handleServerAboutToStart(server);
            ServerPlayer knight = TestHost.player(server, 0, 64, 0);
            String knightId = knight.getUUID().toString();
            assertTrue(PlayerModelSyncManager.getInstance().publishServerModel(knightId, steve(knightId), true));
            sent.clear();

            ServerPlayer squire = TestHost.player(server, 0, 64, 0);
            assertTrue(sent.stream().anyMatch(s -> s.player() == squire
                    && s.packet() instanceof PlayerModelSyncPacket sync && sync.playerUuid().equals(knightId)),
                    "the squire is sent the knight's model");

            sent.clear();
            server.getPlayerList().remove(knight);
            assertTrue(sent.stream().anyMatch(s -> s.player() == squire
                    && s.packet() instanceof PlayerModelRemovePacket remove && remove.playerUuid().equals(knightId)),
                    "the knight's model is removed for the one left");
            assertEquals(null, PlayerModelSyncManager.getInstance().packetFor(knightId), "and is not sent to later joiners");
        } finally {
            NeoForge.EVENT_BUS.unregister(PlayerModelEventHandler.class);
            PacketDistributor.setSink(s -> { });
            PlayerModelSyncManager.getInstance().clearCache();
        }
    }
}
