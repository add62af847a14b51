/*
 * Checks the server's conversion of a configured block into the animated OBJ block, both when a
 * block is placed and when a chunk loads. Before each test, a test server and a player watching
 * near the origin are set up. Oak log is mapped to a model and texture, and
 * ServerWorldConversionEvents is registered on the global event bus. Each test removes that
 * handler in a finally block. assertConverted checks the block, the source block id, the model and
 * texture paths, and that the data packet sent to the watcher rebuilds the same block entity on a
 * fresh client copy.
 */
package com.draritix.objanim.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.block.AnimatedObjBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A configured block becomes the animated OBJ block when placed and when its chunk loads; a watching client gets its data. */
class BlockConversionTest {
    @TempDir
    Path game;
    ServerLevel level;

    @BeforeEach
    void world() {
        // Binds the test host before FML paths are set and the server starts.
        TestHost.bind();
        FMLPaths.loadAbsolutePaths(this.game);
        MinecraftServer server = TestHost.server(this.game);
        this.level = server.overworld();
        // The player gives the server a watcher to send the block entity data packet to.
        TestHost.player(server, -5.5, 64.0, -5.5);
        BlockConversionRegistry.set("minecraft:oak_log", "objanim:models/block/log.obj", "objanim:textures/block/log.png");
        // Registered on the shared bus, so every test must unregister it, as each finally block
        // does.
        NeoForge.EVENT_BUS.register(ServerWorldConversionEvents.class);
    }

    private void assertConverted(BlockPos pos) {
        assertSame(ModRegistries.ANIMATED_OBJ_BLOCK.get(), this.level.getBlockState(pos).getBlock());
        AnimatedObjBlockEntity animated = (AnimatedObjBlockEntity) this.level.getBlockEntity(pos);
        assertEquals("minecraft:oak_log", animated.getSourceBlockId());
        // The model and texture paths are checked only after two ticks, so the assertions need the
        // server to tick first.
        TestHost.tick(this.level.getServer(), 2);
        assertEquals("objanim:models/block/log.obj", animated.getModelPath());
        assertEquals("objanim:textures/block/log.png", animated.getTexturePath());
        // The watching player's client gets the finished block's data at its position.
        ClientboundBlockEntityDataPacket data = TestHost.sent(ClientboundBlockEntityDataPacket.class).getLast();
        // A new entity stands in for the client's copy, holding only what the packet delivers.
        AnimatedObjBlockEntity client = new AnimatedObjBlockEntity(data.getPos(), animated.getBlockState());
        client.onDataPacket(null, data, this.level.registryAccess());
        assertEquals(pos, client.getBlockPos());
        assertEquals("objanim:models/block/log.obj", client.getModelPath());
    }

    @Test
    void aPlacedConfiguredBlockIsConverted() {
        try {
            BlockPos pos = new BlockPos(1, 64, 1);
            this.level.setBlock(pos, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
            // Places the block directly, then posts the place event as a player placement would.
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(this.level.dimension(), this.level, pos, Block.UPDATE_ALL), Blocks.DIRT.defaultBlockState(), null));
            assertConverted(pos);

            BlockPos other = new BlockPos(2, 64, 1);
            this.level.setBlock(other, Blocks.BIRCH_LOG.defaultBlockState(), Block.UPDATE_ALL);
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(this.level.dimension(), this.level, other, Block.UPDATE_ALL), Blocks.DIRT.defaultBlockState(), null));
            // Birch log has no entry, so the event leaves it as it is.
            assertSame(Blocks.BIRCH_LOG, this.level.getBlockState(other).getBlock());
        } finally {
            // Runs even when an assertion fails, so the handler never leaks into other tests.
            NeoForge.EVENT_BUS.unregister(ServerWorldConversionEvents.class);
        }
    }

    @Test
    void theConfiguredBlocksOfALoadedChunkAreConverted() {
        try {
            // Granite is configured with a texture but no model path.
            BlockConversionRegistry.set("minecraft:granite", null, "objanim:textures/block/granite.png");
            BlockPos pos = new BlockPos(20, 70, 35);
            BlockPos granite = new BlockPos(21, 70, 35);
            this.level.setBlock(pos, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
            this.level.setBlock(granite, Blocks.GRANITE.defaultBlockState(), Block.UPDATE_ALL);
            // Posts the load event for the chunk holding both blocks, flagged as not newly
            // generated.
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this.level.getChunkAt(pos), false));
            assertConverted(pos);
            assertSame(Blocks.GRANITE, this.level.getBlockState(granite).getBlock(), "a block with no model path is left, as when placed");
        } finally {
            NeoForge.EVENT_BUS.unregister(ServerWorldConversionEvents.class);
        }
    }
}
