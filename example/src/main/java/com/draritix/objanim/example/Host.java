package com.draritix.objanim.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import com.draritix.objanim.OBJAnimMod;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Plays the loader's part: constructs the mod, registers its subscribers, posts its events, then
 * runs each line of standard input as a command of an operator player; `tick [n]` runs server ticks.
 */
public final class Host {
    private Host() {}

    public static void main(String[] args) throws Exception {
        CommandSourceStack source = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) run(source, line.strip());
        System.exit(0); // the mod's thread pools are not daemons
    }

    /** The loader's start, then a server with an operator player in its overworld: the player's command source. */
    public static CommandSourceStack start() throws Exception {
        Bootstrap.bootStrap();
        IEventBus modBus = BusBuilder.builder().build();
        new OBJAnimMod(modBus, new ModContainer() {});
        subscribe(modBus);
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK.key(), BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM.key(), BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.ENTITY_TYPE.key(), BuiltInRegistries.ENTITY_TYPE));
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE.key(), BuiltInRegistries.BLOCK_ENTITY_TYPE));
        modBus.post(new RegisterEvent(BuiltInRegistries.RECIPE_SERIALIZER.key(), BuiltInRegistries.RECIPE_SERIALIZER));
        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, NeoForgeRegistries.ATTACHMENT_TYPES));
        Bootstrap.bootStrap();
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterClientReloadListenersEvent());
        }
        modBus.post(new FMLLoadCompleteEvent());
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ServerLifecycleHooks.handleServerStarting(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommandDispatcher()));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Operator"));
        player.setPermissionLevel(4);
        server.getPlayerList().placeNewPlayer(player);
        // In a single-player world the client's own player is this operator.
        if (FMLEnvironment.dist == Dist.CLIENT) Minecraft.getInstance().player = new LocalPlayer(new ClientLevel(), player.getGameProfile());
        return new CommandSourceStack(player, player.position(), server.overworld(), 4);
    }

    /** Registers each class of the mod annotated @EventBusSubscriber on its bus, if it names this side. */
    private static void subscribe(IEventBus modBus) throws Exception {
        Path where = Path.of(OBJAnimMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path root = Files.isDirectory(where) ? where : FileSystems.newFileSystem(where).getPath("/");
        List<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.map(f -> root.relativize(f).toString()).filter(f -> f.endsWith(".class"))
                    .map(f -> f.substring(0, f.length() - 6).replace('/', '.').replace('\\', '.')).sorted().toList();
        }
        for (String name : names) {
            EventBusSubscriber subscriber = Class.forName(name, false, Host.class.getClassLoader())
                    .getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(Class.forName(name));
        }
    }

    /** Runs one console line: `tick [n]` runs n server ticks (1 if not given), anything else is a command. */
    public static void run(CommandSourceStack source, String line) {
        if (line.isEmpty()) return;
        String[] words = line.split(" +");
        if (words[0].equals("tick")) {
            int ticks;
            try {
                ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
            } catch (NumberFormatException e) {
                System.out.println("Not a tick count: " + words[1]);
                return;
            }
            for (int i = 0; i < ticks; i++) source.getLevel().getServer().tickServer(() -> true);
            return;
        }
        try {
            source.getLevel().getServer().getCommandDispatcher().execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("Command failed: " + e);
        }
    }
}
