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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: walking through layered snow treads a trail of sculpted snow, which melts in bright
 * light, breaking it gives the snow back, and /sndebug snow scan measures the columns.
 */
class SnowJobTest {
    @TempDir
    Path world;

    @BeforeEach
    void join() {
        NeoForge.EVENT_BUS.register(SnowTreadHandler.class);
    }

    @AfterEach
    void leave() {
        NeoForge.EVENT_BUS.unregister(SnowTreadHandler.class);
    }

    @Test
    void aWalkerTreadsSculptedSnowThatMeltsAndTheScanReportsTheColumns() throws CommandSyntaxException {
        MinecraftServer server = SculptTestWorld.server(this.world);
        ServerLevel level = server.overworld();
        TestHost.fill(level, new BlockPos(-8, 56, -8), new BlockPos(8, 63, 8), Blocks.DIRT.defaultBlockState());
        TestHost.fill(level, new BlockPos(-8, 64, -8), new BlockPos(8, 64, 8),
                Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 4));
        List<String> chat = new ArrayList<>();
        ServerPlayer walker = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Walker")) {
            @Override
            public void sendSystemMessage(Component message) {
                chat.add(message.getString());
            }
        };
        walker.moveTo(0.5, 64.5, 0.5, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(walker);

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
        level.getBlockState(lit).randomTick(level, lit, level.random);
        assertInstanceOf(SnowSculptedBlock.class, level.getBlockState(lit).getBlock(), "the snow melted in the dark");
        level.setBlockLight(lit, 12);
        level.getBlockState(lit).randomTick(level, lit, level.random);
        assertTrue(level.getBlockState(lit).isAir(), "bright block light did not melt the snow");

        // Breaking the trodden snow gives its snow mass back as snowballs.
        BlockPos broken = new BlockPos(0, 64, 0);
        BlockState snow = level.getBlockState(broken);
        snow.getBlock().playerWillDestroy(level, broken, snow, walker);
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(broken).inflate(1.0))
                .stream().anyMatch(item -> item.getItem().is(Items.SNOWBALL)), "no snow mass dropped");

        CommonEventHandler.onRegisterCommands(new RegisterCommandsEvent(server.getCommandDispatcher()));
        server.getCommandDispatcher().execute("sndebug snow scan 4",
                new CommandSourceStack(walker, walker.position(), level, 4));
        assertTrue(chat.stream().anyMatch(line -> line.contains("snow columns")), "scan said: " + chat);
    }
}
