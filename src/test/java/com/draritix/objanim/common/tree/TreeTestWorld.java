package com.draritix.objanim.common.tree;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.network.AxeChopPacket;
import com.draritix.objanim.network.StumpChopPacket;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** A stand-in server level with the mod's registries bound, as the start binds them. */
public final class TreeTestWorld {
    private static boolean bound;

    private TreeTestWorld() {}

    /** The mod's deferred registers on a mod bus, then the registry events in the loader's order. */
    public static synchronized void bindRegistries() {
        if (bound) return;
        bound = true;
        Bootstrap.bootStrap();
        IEventBus modBus = BusBuilder.builder().build();
        ModRegistries.register(modBus);
        modBus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE));
        modBus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE));
        modBus.post(new RegisterEvent(Registries.RECIPE_SERIALIZER, BuiltInRegistries.RECIPE_SERIALIZER));
        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, NeoForgeRegistries.ATTACHMENT_TYPES));
        Bootstrap.bootStrap();
        // The game-bus subscribers the moving trees and their pickup tick on.
        NeoForge.EVENT_BUS.register(TreeRigidInitializationQueue.class);
        NeoForge.EVENT_BUS.register(PortableTreePickupService.class);
    }

    /** A fresh server whose game folder, and so config folder, is the given one. */
    public static ServerLevel level(Path world) {
        FMLPaths.loadAbsolutePaths(world);
        bindRegistries();
        return new MinecraftServer(world).overworld();
    }

    /** A logged-in player standing at x, y, z, looking along yaw and pitch with the stack in hand. */
    public static ServerPlayer player(ServerLevel level, double x, double y, double z, float yaw, float pitch,
                                      ItemStack held) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Feller"));
        level.getServer().getPlayerList().placeNewPlayer(player);
        player.setPos(x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player;
    }

    /** A vanilla item by its path, e.g. "iron_axe". */
    public static ItemStack stack(String path) {
        bindRegistries();
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(path)));
    }

    /** An oak trunk of the given height standing on dirt. */
    public static void oak(ServerLevel level, BlockPos base, int height) {
        level.setBlock(base.below(), Blocks.DIRT.defaultBlockState(), 3);
        for (int i = 0; i < height; i++) level.setBlock(base.above(i), Blocks.OAK_LOG.defaultBlockState(), 3);
    }

    /** A stone floor of the given radius around the column, one block below the base. */
    public static void floor(ServerLevel level, BlockPos base, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Sends the axe packet of a player facing south onto the trunk's north face at eye height,
     * a few ticks apart, until a cut stump replaces the trunk base; gives the number of hits.
     */
    public static int chopUntilFelled(ServerLevel level, BlockPos base, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        AxeChopPacket hit = new AxeChopPacket(base, Direction.NORTH, (float) (eye.y - base.getY()),
                eye.x, eye.y, base.getZ());
        int hits = 0;
        while (hits < 32 && !level.getBlockState(base).is(ModRegistries.CUT_STUMP_BLOCK.get())) {
            AxeChopPacket.handleServer(hit, from(player));
            hits++;
            tick(level, 4);
        }
        return hits;
    }

    /** The authored test oak's model, as the VRRW stand-in names it for every tree. */
    public static ObjCollisionMesh testOak() {
        return ObjCollisionMeshCache.getOrLoad("objanim:models/obj/test_oak.obj", ObjCollisionProfile.TREE_TRUNK_STATIC);
    }

    /** The stump a felled test oak leaves, cut at ringY. */
    public static CutStumpBlockEntity testOakStump(ServerLevel level, BlockPos root, float ringY) {
        level.setBlock(root, ModRegistries.CUT_STUMP_BLOCK.get().defaultBlockState(), 3);
        CutStumpBlockEntity stump = (CutStumpBlockEntity) level.getBlockEntity(root);
        ObjCollisionMesh oak = testOak();
        stump.initVrrwTree(Blocks.OAK_LOG.defaultBlockState(), ringY, "oak", 0, false, 1.0F, 0.0F,
                oak.rootComponent(), oak.componentGeometrySignature(), new int[0], new int[0]);
        return stump;
    }

    /** Slices the test oak's stump once with eight axe packets; gives the falling slice. */
    public static FallingBlockClusterEntity sliceStump(ServerLevel level, BlockPos root, ServerPlayer axeman) {
        for (int i = 0; i < 8; i++) {
            StumpChopPacket.handleServer(new StumpChopPacket(root), from(axeman));
            tick(level, 4);
        }
        return (FallingBlockClusterEntity) level.getEntities((Entity) null, new AABB(root).inflate(4.0),
                e -> e instanceof FallingBlockClusterEntity).get(0);
    }

    /** A stump slice as a world saved after it came to rest loads it. */
    public static FallingBlockClusterEntity settledSlice(ServerLevel level, BlockPos root, ServerPlayer axeman) {
        FallingBlockClusterEntity slice = sliceStump(level, root, axeman);
        CompoundTag saved = slice.saveWithoutId(new CompoundTag());
        TreePieceLifecycle.markSettled(saved.getCompound("Data"));
        slice.discard();
        FallingBlockClusterEntity piece = new FallingBlockClusterEntity(ModRegistries.FALLING_BLOCK_CLUSTER.get(), level);
        piece.load(saved);
        level.addFreshEntity(piece);
        return piece;
    }

    /** The context a serverbound payload from this player is handled in; queued work runs at once. */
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

    /** Whole server ticks, so the tick events reach the mod's handlers. */
    public static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) level.getServer().tickServer(() -> true);
    }
}
