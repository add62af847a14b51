/*
 * Before each test, the two event handler classes are registered on the NeoForge bus, FML's paths
 * are pointed at the temporary folder, and a TestHost server is started. After each test, the
 * handlers are unregistered and the model sync singleton's cache is cleared. Packets sent during
 * joins and leaves are read from TestHost.SENT, which the tests clear between stages so each check
 * sees only the packets of the step just taken. The last test needs no server state: it hands a
 * raw buffer to the removal packet's codec.
 */
package com.draritix.objanim.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.CentralModelRegistry;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A joining player is sent the collision settings and the models of those online; a leaving
 * player's model is removed for all, by a removal whose codec refuses an oversized player id.
 */
class LoginSyncJobTest {
    /**
     * The same handler classes are registered and unregistered around every test, so registrations
     * do not pile up across tests.
     */
    private static final List<Class<?>> HANDLERS = List.of(CollisionSettingsSyncManager.class, PlayerModelEventHandler.class);

    @TempDir
    Path world;
    private MinecraftServer server;

    @BeforeEach
    void join() {
        // Handlers go on the bus before the server starts, so later player joins and leaves reach
        // them.
        HANDLERS.forEach(NeoForge.EVENT_BUS::register);
        TestHost.bind();
        // The paths are loaded before the server exists, so CONFIGDIR resolves inside this test's
        // folder, where the knight model is written.
        FMLPaths.loadAbsolutePaths(this.world);
        this.server = TestHost.server(this.world);
    }

    @AfterEach
    void leave() {
        HANDLERS.forEach(NeoForge.EVENT_BUS::unregister);
        // PlayerModelSyncManager is a single shared instance, so a model published in one test
        // would still be served in the next without this clear.
        PlayerModelSyncManager.getInstance().clearCache();
    }

    /**
     * Builds a model config whose model id and player UUID are both the given UUID. Its path
     * points at the knight.obj file the test writes into the config folder.
     */
    private static UnifiedModelConfig steve(String uuid) {
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setVersion(2);
        config.setModelId(uuid);
        config.setPlayerUuid(uuid);
        config.setModelType(UnifiedModelConfig.ModelType.STEVE);
        config.setType("steve");
        config.setModelPath("objanim:import/entity/knight.obj");
        config.setDefaultAnimation("idle");
        return config;
    }

    @Test
    void aJoiningPlayerIsSentTheCollisionSettings() {
        ServerPlayer player = TestHost.player(this.server, 0, 64, 0);
        assertTrue(TestHost.SENT.stream().anyMatch(s -> s.player() == player && s.packet() instanceof CollisionSettingsSyncPacket));
    }

    @Test
    void aJoiningPlayerGetsTheOnlineModelsAndALeavingOneIsRemovedForAll() throws IOException {
        ServerLifecycleHooks.handleServerAboutToStart(this.server);
        Path knightObj = FMLPaths.CONFIGDIR.get().resolve("objanim/import/entity/knight.obj");
        Files.createDirectories(knightObj.getParent());
        // The OBJ holds three vertices and one face, so the installed model must report exactly
        // one triangle.
        Files.writeString(knightObj, "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        ServerPlayer knight = TestHost.player(this.server, 0, 64, 0);
        String knightId = knight.getUUID().toString();
        assertTrue(PlayerModelSyncManager.getInstance().publishServerModel(knightId, steve(knightId), true));
        // Clearing here drops the knight's own join packets, so the checks below see only what the
        // squire's join sent.
        TestHost.SENT.clear();

        ServerPlayer squire = TestHost.player(this.server, 0, 64, 0);
        assertTrue(TestHost.SENT.stream().anyMatch(s -> s.player() == squire
                && s.packet() instanceof PlayerModelSyncPacket sync && sync.playerUuid().equals(knightId)),
                "the squire is sent the knight's model");
        // The first recorded sync packet is fed back in as if it had arrived on the squire's
        // client.
        PlayerModelSyncPacket sent = TestHost.sent(PlayerModelSyncPacket.class).getFirst();
        assertTrue(PayloadRegistrar.dispatch(sent, TestHost.toClient(squire)));
        assertEquals(1, CentralModelRegistry.getModelForPlayer(knight.getUUID()).getTriangleCount(),
                "the squire's client installs the knight's imported model");

        TestHost.SENT.clear();
        // Removing the knight from the player list is the leave that must send the removal packet
        // to the squire.
        this.server.getPlayerList().remove(knight);
        assertTrue(TestHost.SENT.stream().anyMatch(s -> s.player() == squire
                && s.packet() instanceof PlayerModelRemovePacket remove && remove.playerUuid().equals(knightId)),
                "the knight's model is removed for the one left");
        // packetFor returning null shows that the leaving player's model is no longer kept for
        // later joiners.
        assertNull(PlayerModelSyncManager.getInstance().packetFor(knightId), "and is not sent to later joiners");
    }

    @Test
    void aRemovalWhosePlayerIdExceedsItsCapIsRefusedOnDecode() {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        // A 200-character id, far longer than a 36-character UUID string, is followed by a
        // var-long. Decoding must throw instead of building a packet.
        buffer.writeUtf("0".repeat(200));
        buffer.writeVarLong(1L);
        assertThrows(RuntimeException.class, () -> PlayerModelRemovePacket.STREAM_CODEC.decode(buffer));
    }
}
