package com.draritix.objanim.common.world;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.network.NetworkRegistry;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The loader's part for the world-feature jobs, once per test JVM: a game folder of its own, the
 * mod's registries bound through their RegisterEvents and its payload handlers registered. Then a
 * stand-in server with players and a packet sink.
 */
public final class WorldFeatureHost {
    private static boolean bound;
    /** Every packet the server sends or a client would send, in order. */
    public static final List<PacketDistributor.Sent> SENT = new ArrayList<>();

    private WorldFeatureHost() {
    }

    public static synchronized void bind() {
        SENT.clear();
        PacketDistributor.setSink(SENT::add);
        if (bound) return;
        bound = true;
        try {
            FMLPaths.loadAbsolutePaths(Files.createTempDirectory("objanim-world-game"));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        Bootstrap.bootStrap();
        IEventBus modBus = BusBuilder.builder().build();
        ModRegistries.register(modBus);
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK.key(), BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM.key(), BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.ENTITY_TYPE.key(), BuiltInRegistries.ENTITY_TYPE));
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE.key(), BuiltInRegistries.BLOCK_ENTITY_TYPE));
        modBus.post(new RegisterEvent(BuiltInRegistries.RECIPE_SERIALIZER.key(), BuiltInRegistries.RECIPE_SERIALIZER));
        modBus.post(new RegisterEvent(NeoForgeRegistries.ATTACHMENT_TYPES.key(), NeoForgeRegistries.ATTACHMENT_TYPES));
        modBus.register(NetworkRegistry.class);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    public static MinecraftServer server(Path world) {
        bind();
        return new MinecraftServer(world);
    }

    /** A survival player standing at the given feet position, looking along +Z, logged in. */
    public static ServerPlayer player(MinecraftServer server, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.randomUUID(), "Tester"));
        player.moveTo(x, y, z, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public static ItemStack hold(Player player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** Fills the box between the two corners (inclusive) with the state. */
    public static void fill(ServerLevel level, BlockPos from, BlockPos to, BlockState state) {
        for (int x = from.getX(); x <= to.getX(); x++)
            for (int y = from.getY(); y <= to.getY(); y++)
                for (int z = from.getZ(); z <= to.getZ(); z++) level.setBlock(new BlockPos(x, y, z), state, 3);
    }

    /** Runs whole server ticks: every level ticks its entities, block entities and scheduled ticks. */
    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }

    /** The packets of the given kind sent so far. */
    public static <T> List<T> sent(Class<T> kind) {
        return SENT.stream().map(PacketDistributor.Sent::packet).filter(kind::isInstance).map(kind::cast).toList();
    }

    /** A payload context for packets from {@code player}, whose work runs at once as on the server thread. */
    public static IPayloadContext from(Player player) {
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
