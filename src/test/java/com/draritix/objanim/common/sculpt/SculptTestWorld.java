package com.draritix.objanim.common.sculpt;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.network.SculptHitPacket;
import com.draritix.objanim.network.ShovelHitPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

/**
 * What the sculpt jobs add to the shared host, once per test JVM: items made with the age accessor,
 * and the detached terrain's game-bus subscribers registered; then the accessor server and the aim.
 */
final class SculptTestWorld {
    private static boolean bound;

    private SculptTestWorld() {
    }

    static synchronized MinecraftServer server(Path world) {
        TestHost.bind();
        if (!bound) {
            bound = true;
            AccessorServer.installItemAccessor();
            // The game-bus subscribers the detached terrain publishes, recovers and wakes through.
            NeoForge.EVENT_BUS.register(SculptDetachedOwnershipJournal.class);
            NeoForge.EVENT_BUS.register(SculptDetachedPublicationQueue.class);
            NeoForge.EVENT_BUS.register(SculptDetachedWakeEvents.class);
        }
        return TestHost.server(world, AccessorServer::new);
    }

    /**
     * The hit the client sends for what it sees: the shared surface ray under the crosshair, sent
     * through PacketDistributor into TestHost.SENT, from which it is taken back.
     */
    static CustomPacketPayload aim(ServerPlayer player, boolean shovel) {
        SurfaceNetCollisionCache.RayHit ray = SurfaceNetCollisionCache.raycast(
                player.serverLevel(), player.getEyePosition(1.0F), player.getLookAngle(), 5.0, -1.0);
        BlockPos owner = BlockPos.containing(ray.position().subtract(ray.normal().scale(1.0E-3)));
        float u = (float) (ray.position().x - owner.getX());
        float v = (float) (ray.position().z - owner.getZ());
        if (shovel) ShovelHitPacket.sendToServer(owner, Direction.UP, u, v, ray.position(), ray.normal());
        else SculptHitPacket.sendToServer(owner, Direction.UP, u, v, ray.position(), ray.normal());
        return (CustomPacketPayload) TestHost.SENT.removeLast().packet();
    }
}
