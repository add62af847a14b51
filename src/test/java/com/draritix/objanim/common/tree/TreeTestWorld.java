package com.draritix.objanim.common.tree;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.network.AxeChopPacket;
import com.draritix.objanim.network.StumpChopPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The tree jobs' stand-in world: the shared host's binding, a test oak, its stump and the chops. */
public final class TreeTestWorld {
    private static boolean subscribed;

    private TreeTestWorld() {}

    /** A fresh server whose game folder, and so config folder, is the given one. */
    public static synchronized ServerLevel level(Path world) {
        TestHost.bind();
        if (!subscribed) {
            subscribed = true;
            // The game-bus subscribers the moving trees and their pickup tick on.
            NeoForge.EVENT_BUS.register(TreeRigidInitializationQueue.class);
            NeoForge.EVENT_BUS.register(PortableTreePickupService.class);
        }
        FMLPaths.loadAbsolutePaths(world);
        return new MinecraftServer(world).overworld();
    }

    /** A logged-in player standing at x, y, z, looking along yaw and pitch with the stack in hand. */
    public static ServerPlayer player(ServerLevel level, double x, double y, double z, float yaw, float pitch,
                                      ItemStack held) {
        ServerPlayer player = TestHost.player(level.getServer(), x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
        TestHost.hold(player, held);
        return player;
    }

    /** A vanilla item by its path, e.g. "iron_axe". */
    public static ItemStack stack(String path) {
        TestHost.bind();
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(path)));
    }

    /** An oak trunk of the given height standing on dirt. */
    public static void oak(ServerLevel level, BlockPos base, int height) {
        level.setBlock(base.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < height; i++) level.setBlock(base.above(i), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** A stone floor of the given radius around the column, one block below the base. */
    public static void floor(ServerLevel level, BlockPos base, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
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
            PayloadRegistrar.dispatch(hit, TestHost.from(player));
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
        level.setBlock(root, ModRegistries.CUT_STUMP_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        CutStumpBlockEntity stump = (CutStumpBlockEntity) level.getBlockEntity(root);
        ObjCollisionMesh oak = testOak();
        stump.initVrrwTree(Blocks.OAK_LOG.defaultBlockState(), ringY, "oak", 0, false, 1.0F, 0.0F,
                oak.rootComponent(), oak.componentGeometrySignature(), new int[0], new int[0]);
        return stump;
    }

    /** Slices the test oak's stump once with eight axe packets; gives the falling slice. */
    public static FallingBlockClusterEntity sliceStump(ServerLevel level, BlockPos root, ServerPlayer axeman) {
        for (int i = 0; i < 8; i++) {
            PayloadRegistrar.dispatch(new StumpChopPacket(root), TestHost.from(axeman));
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

    /** Whole server ticks, so the tick events reach the mod's handlers. */
    public static void tick(ServerLevel level, int ticks) {
        TestHost.tick(level.getServer(), ticks);
    }
}
