/*
 * Lays four-layer snow on a dirt bed, walks a player east across it tick by tick, and checks that
 * the tread turns the snow into sculpted snow with a footprint. It then drives random ticks by
 * hand to check that bright light melts trodden snow and falling snow heals its compression.
 * Breaking by hand and with a shovel must drop snowballs, and the debug scan must report the
 * columns in chat. The tread and break handlers are on the game bus only for the test's duration.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.CommonEventHandler;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Walking through layered snow treads a trail of sculpted snow, which melts in bright
 * light and heals while it snows, breaking it by hand or with a shovel gives the snow back, and
 * /sndebug snow scan measures the columns.
 */
class SnowJobTest {
    @TempDir
    Path world;

    @BeforeEach
    void join() {
        NeoForge.EVENT_BUS.register(SnowTreadHandler.class);
        // Both handlers are needed: the tread handler makes the sculpted snow, and the interceptor
        // decides the breaks at the end.
        NeoForge.EVENT_BUS.register(BlockBreakInterceptor.class);
    }

    @AfterEach
    void leave() {
        NeoForge.EVENT_BUS.unregister(SnowTreadHandler.class);
        NeoForge.EVENT_BUS.unregister(BlockBreakInterceptor.class);
    }

    @Test
    void aWalkerTreadsSculptedSnowThatMeltsAndTheScanReportsTheColumns() throws CommandSyntaxException {
        MinecraftServer server = SculptTestWorld.server(this.world);
        ServerLevel level = server.overworld();
        TestHost.fill(level, new BlockPos(-8, 56, -8), new BlockPos(8, 63, 8), Blocks.DIRT.defaultBlockState());
        // A 17 by 17 layer of four-layer snow at y 64 sits on the dirt.
        TestHost.fill(level, new BlockPos(-8, 64, -8), new BlockPos(8, 64, 8),
                Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 4));
        List<String> chat = new ArrayList<>();
        // The anonymous subclass catches system messages into chat, where the scan's reply is read
        // back.
        ServerPlayer walker = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Walker")) {
            @Override
            public void sendSystemMessage(Component message) {
                chat.add(message.getString());
            }
        };
        // The start position is set before placement, so the player joins standing in the snow.
        walker.moveTo(0.5, 64.5, 0.5, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(walker);

        // Thirty ticks at 0.1 blocks each take x from 0.5 to 3.4, so the walker crosses the snow
        // at x 0, 1, 2 and 3, touching the ground every tick.
        for (int tick = 0; tick < 30; tick++) {
            walker.setPos(0.5 + tick * 0.1, 64.5, 0.5);
            walker.setOnGround(true);
            server.tickServer(() -> true);
        }
        assertInstanceOf(SnowSculptedBlock.class, level.getBlockState(new BlockPos(0, 64, 0)).getBlock());
        assertInstanceOf(SnowSculptedBlock.class, level.getBlockState(new BlockPos(2, 64, 0)).getBlock());
        ShovelSculptedBlockEntity print = (ShovelSculptedBlockEntity) level.getBlockEntity(new BlockPos(2, 64, 0));
        assertTrue(print.getMaxSnowCompression() > 0.0F, "the tread left no footprint");

        // A random tick melts the trodden snow in bright block light, not in the dark.
        BlockPos lit = new BlockPos(2, 64, 0);
        // With no block light set the first random tick leaves the snow standing; after block
        // light 12 the next tick turns it to air.
        level.getBlockState(lit).randomTick(level, lit, level.random);
        assertInstanceOf(SnowSculptedBlock.class, level.getBlockState(lit).getBlock(), "the snow melted in the dark");
        level.setBlockLight(lit, 12);
        level.getBlockState(lit).randomTick(level, lit, level.random);
        assertTrue(level.getBlockState(lit).isAir(), "bright block light did not melt the snow");

        // While it snows, a random tick heals the trodden snow's compression.
        BlockPos healed = new BlockPos(1, 64, 0);
        ShovelSculptedBlockEntity flake = (ShovelSculptedBlockEntity) level.getBlockEntity(healed);
        float trodden = flake.getMaxSnowCompression();
        // Rain at full level plus a biome set to snow precipitation make the level count as
        // snowing at that spot.
        level.setRainLevel(1.0F);
        level.getBiome(healed).value().setPrecipitation(Biome.Precipitation.SNOW);
        level.getBlockState(healed).randomTick(level, healed, level.random);
        assertTrue(flake.getMaxSnowCompression() < trodden, "the trodden snow did not heal while it snowed");

        // Breaking the trodden snow by hand, or with a shovel, gives its snow mass back as snowballs.
        BlockPos broken = new BlockPos(0, 64, 0);
        assertTrue(breakAsHost(level, broken, walker), "breaking trodden snow by hand was cancelled");
        assertTrue(snowballsAround(level, broken), "no snow mass dropped");
        BlockPos dug = new BlockPos(3, 64, 0);
        TestHost.hold(walker, new ItemStack(Items.IRON_SHOVEL));
        assertTrue(breakAsHost(level, dug, walker), "breaking trodden snow with a shovel was cancelled");
        assertTrue(snowballsAround(level, dug), "the shovel took no snow");

        // Commands are registered by hand onto the server's dispatcher, and the scan runs as the
        // walker at permission level 4.
        CommonEventHandler.onRegisterCommands(new RegisterCommandsEvent(server.getCommandDispatcher()));
        server.getCommandDispatcher().execute("sndebug snow scan 4",
                new CommandSourceStack(walker, walker.position(), level, 4));
        assertTrue(chat.stream().anyMatch(line -> line.contains("snow columns")), "scan said: " + chat);
    }

    /** The host's break of a block by a player: the break event, then, unless it is cancelled, the block's own destroy. */
    private static boolean breakAsHost(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Returns false at once when a subscriber cancels the event; otherwise the block's own
        // destroy hook runs before removal, and the result is whether removeBlock changed the
        // level.
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        return level.removeBlock(pos, false);
    }

    /**
     * Looks only within one block of the broken position for a snowball item.
     */
    private static boolean snowballsAround(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.0))
                .stream().anyMatch(item -> item.getItem().is(Items.SNOWBALL));
    }
}
