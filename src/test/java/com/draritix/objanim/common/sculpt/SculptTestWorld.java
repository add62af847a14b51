package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.draritix.objanim.common.tree.TreeTestWorld;
import com.draritix.objanim.network.NetworkRegistry;
import com.draritix.objanim.network.SculptHitPacket;
import com.draritix.objanim.network.ShovelHitPacket;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * What the loader does before the sculpt jobs run, once per test JVM: a game folder of its own,
 * the mod's registries bound (through the tree tests' binding), its payload handlers and the
 * detached terrain's game-bus subscribers registered.
 */
final class SculptTestWorld {
    private static boolean bound;

    private SculptTestWorld() {
    }

    static synchronized void bind() {
        if (bound) return;
        bound = true;
        try {
            FMLPaths.loadAbsolutePaths(Files.createTempDirectory("objanim-sculpt-game"));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        // One binding of the mod's registries per JVM, shared with the tree tests.
        TreeTestWorld.bindRegistries();
        AccessorServer.installItemAccessor();
        IEventBus modBus = BusBuilder.builder().build();
        modBus.register(NetworkRegistry.class);
        modBus.post(new RegisterPayloadHandlersEvent());
        // The game-bus subscribers the detached terrain publishes, recovers and wakes through.
        NeoForge.EVENT_BUS.register(SculptDetachedOwnershipJournal.class);
        NeoForge.EVENT_BUS.register(SculptDetachedPublicationQueue.class);
        NeoForge.EVENT_BUS.register(SculptDetachedWakeEvents.class);
    }

    static MinecraftServer server(Path world) {
        bind();
        return new AccessorServer(world);
    }

    /** A player standing at the given feet position, logged in to the overworld. */
    static ServerPlayer player(MinecraftServer server, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.randomUUID(), "Digger"));
        player.moveTo(x, y, z, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Fills the box between the two corners (inclusive) with the state. */
    static void fill(ServerLevel level, BlockPos from, BlockPos to, BlockState state) {
        for (int x = from.getX(); x <= to.getX(); x++)
            for (int y = from.getY(); y <= to.getY(); y++)
                for (int z = from.getZ(); z <= to.getZ(); z++) level.setBlock(new BlockPos(x, y, z), state, 3);
    }

    /**
     * The hit the client sends for what it sees: the shared surface ray under the crosshair, sent
     * through PacketDistributor into the given outbox, from which it is taken back.
     */
    static CustomPacketPayload aim(ServerPlayer player, boolean shovel, List<PacketDistributor.Sent> outbox) {
        SurfaceNetCollisionCache.RayHit ray = SurfaceNetCollisionCache.raycast(
                player.serverLevel(), player.getEyePosition(1.0F), player.getLookAngle(), 5.0, -1.0);
        BlockPos owner = BlockPos.containing(ray.position().subtract(ray.normal().scale(1.0E-3)));
        float u = (float) (ray.position().x - owner.getX());
        float v = (float) (ray.position().z - owner.getZ());
        if (shovel) ShovelHitPacket.sendToServer(owner, Direction.UP, u, v, ray.position(), ray.normal());
        else SculptHitPacket.sendToServer(owner, Direction.UP, u, v, ray.position(), ray.normal());
        return (CustomPacketPayload) outbox.removeLast().packet();
    }

    /** A serverbound payload context whose work runs at once, as on the server thread. */
    static IPayloadContext from(Player player) {
        return new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public PacketFlow flow() { return PacketFlow.SERVERBOUND; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
    }
}
