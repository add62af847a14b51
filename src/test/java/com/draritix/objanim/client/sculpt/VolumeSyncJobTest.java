/*
 * Drives a carve from the server to the client through the network handlers and checks the client
 * follows each step. carveOnServer mines a stone block three times on a test server and returns
 * the clientbound payloads: one volume batch, then two deltas. The test applies the batch, then
 * delivers revision 3 ahead of 2 to show the gap triggers a resync request. It then pushes a face
 * displacement with a grid delta and checks the section holding y 48 to 63 is invalidated. Finally
 * it resyncs a block the server sees as stone. carveOnServer must run before anything reads server
 * or miner, because it sets both.
 */
package com.draritix.objanim.client.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.sculpt.SculptGridChangeTracker;
import com.draritix.objanim.common.sculpt.SculptedBlockEntity;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.network.SculptGridDeltaPacket;
import com.draritix.objanim.network.SculptHitPacket;
import com.draritix.objanim.network.SculptVolumeBatchPacket;
import com.draritix.objanim.network.SculptVolumeDeltaPacket;
import com.draritix.objanim.network.SculptVolumeResyncRequestPacket;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The volume sync takes the server's batch, deltas and grid deltas through their client
 * handlers, asks for a resync when a delta skips a revision, and the carved block shows up in the
 * section mesh; the client applies the server's answer to a resync.
 */
class VolumeSyncJobTest {
    /**
     * The stone block under both players' feet that the miner carves.
     */
    private static final BlockPos CARVED = new BlockPos(0, 63, 0);

    @TempDir
    Path game;
    @TempDir
    Path world;
    /**
     * Both fields are set only by carveOnServer.
     */
    private MinecraftServer server;
    private ServerPlayer miner;

    @Test
    void batchDeltasAndGridDeltasApplyAndASkippedRevisionAsksForAResync() {
        ClientLevel client = ClientTerrainWorld.level(game, new BlockPos(-16, 40, -16), new BlockPos(31, 63, 31),
                Blocks.STONE.defaultBlockState());
        LocalPlayer player = ClientTerrainWorld.player(client, 0.5, 64.0, 0.5);
        // Three hits give three clientbound payloads, in order.
        List<CustomPacketPayload> toClient = this.carveOnServer(3);
        SculptVolumeBatchPacket batch = assertInstanceOf(SculptVolumeBatchPacket.class, toClient.get(0));
        SculptVolumeDeltaPacket second = assertInstanceOf(SculptVolumeDeltaPacket.class, toClient.get(1));
        SculptVolumeDeltaPacket third = assertInstanceOf(SculptVolumeDeltaPacket.class, toClient.get(2));
        // Before the carve reaches the client, this section compiles to zero vertices.
        assertEquals(0, ClientTerrainWorld.compile(client, new BlockPos(0, 48, 0)).count);

        // The block update that turned the stone into a carrier, then the carrier's volume.
        client.setBlock(CARVED, this.server.overworld().getBlockState(CARVED), Block.UPDATE_CLIENTS);
        // The batch sets the carrier's volume to revision 1.
        assertTrue(PayloadRegistrar.dispatch(batch, TestHost.toClient(player)));
        SculptedBlockEntity carrier = (SculptedBlockEntity) client.getBlockEntity(CARVED);
        assertEquals(1L, carrier.getSculptVolume().revision());

        // Revision 3 before 2 is held back and a resync of the carrier is requested.
        assertTrue(PayloadRegistrar.dispatch(third, TestHost.toClient(player)));
        // The resync request is the last packet recorded, and it travels toward the server.
        SculptVolumeResyncRequestPacket resync = assertInstanceOf(SculptVolumeResyncRequestPacket.class,
                TestHost.SENT.getLast().packet());
        assertEquals(PacketFlow.SERVERBOUND, TestHost.SENT.getLast().flow());
        assertEquals(CARVED, resync.pos());
        // The out-of-order delta leaves the revision at 1.
        assertEquals(1L, carrier.getSculptVolume().revision());
        assertTrue(PayloadRegistrar.dispatch(second, TestHost.toClient(player)));
        SculptedBlockEntity serverCarrier = (SculptedBlockEntity) this.server.overworld().getBlockEntity(CARVED);
        // Once revision 2 arrives, the held revision 3 is applied after it, so the volume reaches
        // 3.
        assertEquals(3L, carrier.getSculptVolume().revision());
        // The density fingerprints match, so the client's volume equals the server's.
        assertEquals(serverCarrier.getSculptVolume().densityFingerprint(), carrier.getSculptVolume().densityFingerprint());
        // The carved pit is now part of the section below the surface.
        assertTrue(ClientTerrainWorld.compile(client, new BlockPos(0, 48, 0)).count > 0);

        // A face displacement on a carrier without an active volume.
        BlockPos pushed = new BlockPos(4, 63, 4);
        // The client alone gets a carrier block here; the server keeps stone at this position.
        client.setBlock(pushed, this.server.overworld().getBlockState(CARVED), Block.UPDATE_CLIENTS);
        // SectionPos y 3 covers blocks y 48 to 63, which holds the pushed block at y 63.
        int version = SmoothMeshCache.versionOf(SectionPos.asLong(0, 3, 0));
        // A 1 by 1 patch at the origin of the UP face carrying the raw bits of 0.5f.
        SculptGridChangeTracker.Patch push = new SculptGridChangeTracker.Patch(Direction.UP, 0, 0, 1, 1,
                new int[] {Float.floatToRawIntBits(0.5f)});
        assertTrue(PayloadRegistrar.dispatch(new SculptGridDeltaPacket(pushed, (byte) 0, 1L,
                new SculptGridChangeTracker.Patch[] {push}), TestHost.toClient(player)));
        // The client decodes the patch bits back into displacement 0.5 at index 0 of the UP face.
        assertEquals(0.5f, ((SculptedBlockEntity) client.getBlockEntity(pushed)).getDisplacements(Direction.UP)[0]);
        assertTrue(SmoothMeshCache.versionOf(SectionPos.asLong(0, 3, 0)) > version, "the section was not invalidated");

        // The server has stone there: its answer to a resync of that carrier is its block, which the client applies.
        TestHost.SENT.clear();
        // The request arrives as if from the miner. Clearing SENT first makes the server's answer
        // the last packet.
        assertTrue(PayloadRegistrar.dispatch(new SculptVolumeResyncRequestPacket(pushed, (byte) 0, 1L), TestHost.from(this.miner)));
        ClientboundBlockUpdatePacket answer = assertInstanceOf(ClientboundBlockUpdatePacket.class, TestHost.SENT.getLast().packet());
        client.setServerVerifiedBlockState(answer.getPos(), answer.getBlockState(), 19);
        assertTrue(client.getBlockState(pushed).is(Blocks.STONE));
    }

    /** A player mines the stone under the client's player on the server; what it sends the client. */
    private List<CustomPacketPayload> carveOnServer(int hits) {
        // The server box matches the client level's stone fill, so both sides start from the same
        // blocks.
        this.server = TestHost.server(this.world);
        ServerLevel level = this.server.overworld();
        TestHost.fill(level, new BlockPos(-16, 40, -16), new BlockPos(31, 63, 31), Blocks.STONE.defaultBlockState());
        ServerPlayer miner = TestHost.player(this.server, 0.5, 64.0, 0.5);
        this.miner = miner;
        // Pitch 90 aims the miner straight down at CARVED.
        miner.setXRot(90.0F);
        TestHost.hold(miner, new ItemStack(Items.IRON_PICKAXE));
        // Cleared so only the packets caused by the hits are collected below.
        TestHost.SENT.clear();
        List<CustomPacketPayload> toClient = new ArrayList<>();
        for (int hit = 0; hit < hits; hit++) {
            // Each hit is aimed at the surface as it stands after the previous carve.
            SurfaceNetCollisionCache.RayHit ray = SurfaceNetCollisionCache.raycast(
                    level, miner.getEyePosition(1.0F), miner.getLookAngle(), 5.0, -1.0);
            // The hit point is sent relative to the block's x and z.
            SculptHitPacket.sendToServer(CARVED, Direction.UP, (float) (ray.position().x - CARVED.getX()),
                    (float) (ray.position().z - CARVED.getZ()), ray.position(), ray.normal());
            // removeLast takes the serverbound hit packet out of SENT, so it never lands in the
            // clientbound list, and hands it to the server as if the miner sent it.
            PayloadRegistrar.dispatch((CustomPacketPayload) TestHost.SENT.removeLast().packet(), TestHost.from(miner));
            // Ten ticks between hits let the server send its updates for each carve.
            TestHost.tick(this.server, 10);
        }
        for (PacketDistributor.Sent s : TestHost.SENT) {
            if (s.flow() == PacketFlow.CLIENTBOUND) toClient.add((CustomPacketPayload) s.packet());
        }
        // Cleared so the test's later checks of the last sent packet see only new traffic.
        TestHost.SENT.clear();
        return toClient;
    }
}
