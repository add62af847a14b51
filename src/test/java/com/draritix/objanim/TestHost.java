package com.draritix.objanim;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.config.ModelBootstrapLoader;
import com.draritix.objanim.network.NetworkRegistry;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The loader's part the tests share, once per test JVM: a game folder of its own, the mod's
 * registries bound through their RegisterEvents and its payload handlers registered. Then stand-in
 * servers with players, blocks and ticks, a packet sink, and the contexts payloads are handled in.
 */
public final class TestHost {
    private static boolean bound;
    /** Every packet sent since the last server() was made, in order. */
    public static final List<PacketDistributor.Sent> SENT = new ArrayList<>();

    private TestHost() {
    }

    public static synchronized void bind() {
        if (bound) return;
        bound = true;
        try {
            FMLPaths.loadAbsolutePaths(Files.createTempDirectory("objanim-game"));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        Bootstrap.bootStrap();
        IEventBus modBus = BusBuilder.builder().build();
        ModRegistries.register(modBus);
        for (Registry<?> registry : List.<Registry<?>>of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.RECIPE_SERIALIZER,
                NeoForgeRegistries.ATTACHMENT_TYPES)) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        // The mod's blocks get their state ids, as the vanilla ones did.
        Bootstrap.bootStrap();
        modBus.register(NetworkRegistry.class);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** Common setup, posted on a mod bus as the loader posts it: the mod's start-up sequences run. */
    public static void commonSetup() {
        IEventBus modBus = BusBuilder.builder().build();
        modBus.register(ModelBootstrapLoader.class);
        modBus.post(new FMLCommonSetupEvent());
    }

    /** A fresh server on the world folder; the packets sent from now on are kept in SENT. */
    public static MinecraftServer server(Path world) {
        return server(world, MinecraftServer::new);
    }

    /** The same with a server of the test's own kind, made by create. */
    public static <S extends MinecraftServer> S server(Path world, Function<Path, S> create) {
        bind();
        SENT.clear();
        PacketDistributor.setSink(SENT::add);
        return create.apply(world);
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
    public static void fill(Level level, BlockPos from, BlockPos to, BlockState state) {
        for (int x = from.getX(); x <= to.getX(); x++)
            for (int y = from.getY(); y <= to.getY(); y++)
                for (int z = from.getZ(); z <= to.getZ(); z++) level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL);
    }

    /** Runs whole server ticks: every level ticks its entities, block entities and scheduled ticks. */
    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }

    /** The packets of the given kind sent so far. */
    public static <T> List<T> sent(Class<T> kind) {
        return SENT.stream().map(PacketDistributor.Sent::packet).filter(kind::isInstance).map(kind::cast).toList();
    }

    /** The context of a payload from this player's client; its work runs at once, as on the server thread. */
    public static IPayloadContext from(Player player) {
        return context(player, PacketFlow.SERVERBOUND);
    }

    /** The context of a payload to this client player; its work runs at once, as on the client thread. */
    public static IPayloadContext toClient(Player player) {
        return context(player, PacketFlow.CLIENTBOUND);
    }

    private static IPayloadContext context(Player player, PacketFlow flow) {
        return new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public PacketFlow flow() { return flow; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
    }
}
