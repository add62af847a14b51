/*
 * Runs the honey and slime handlers on a live test server and checks their per-tick effects on
 * players and blocks. On honey, a player builds up a sink depth and a stuck flag in per-player
 * state that HoneyPhysicsHandler keeps by UUID; that state is dropped once the player has been off
 * the honey for long enough. A player moving into a slime block that has no slime neighbour turns
 * it into a KickedSlimeEntity, which rolls along the floor and later becomes a block again. A
 * slime block joined to another one stays in place and gets a wobble recorded in
 * SlimeWobbleManager. Both handler classes go on the NeoForge bus before each test and come off
 * after it.
 */
package com.draritix.objanim.common.slime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.honey.HoneyPhysicsHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On each player tick a player sinks into honey, kicks a lone slime block (which rolls and rests again) and wobbles joined ones. */
class HoneyAndSlimeJobTest {
    @TempDir
    Path world;

    @BeforeEach
    void subscribe() {
        // Both handlers act on ticks, so none of the effects below happen unless they are
        // registered.
        NeoForge.EVENT_BUS.register(HoneyPhysicsHandler.class);
        NeoForge.EVENT_BUS.register(SlimeCollisionHandler.class);
    }

    @AfterEach
    void unsubscribe() {
        // Removed so their static handlers do not run during other test classes.
        NeoForge.EVENT_BUS.unregister(HoneyPhysicsHandler.class);
        NeoForge.EVENT_BUS.unregister(SlimeCollisionHandler.class);
    }

    @Test
    void aPlayerStandingStillOnHoneySinksAndIsSlowed() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        level.setBlock(new BlockPos(0, 63, 0), Blocks.HONEY_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = TestHost.player(server, 0.5, 64, 0.5);
        // Marked as on the ground so the handler treats the player as standing on the honey rather
        // than falling onto it.
        player.setOnGround(true);

        // Twelve ticks give the sink depth time to build past 0.1.
        TestHost.tick(server, 12);
        // The state is looked up by UUID and exists only while the handler is tracking the player.
        HoneyPhysicsHandler.HoneyState state = HoneyPhysicsHandler.getPlayerState(player.getUUID());
        assertTrue(state.sinkDepth > 0.1f, "no sinking: " + state.sinkDepth);
        assertTrue(state.isStuck);
        assertTrue(player.getDeltaMovement().y < 0.0, "no downward pull");

        // Off the honey the effect fades and the state is dropped.
        player.moveTo(10.5, 64, 10.5, 0, 0);
        // Forty ticks off the honey must be enough for the effect to fade and the state to be
        // removed, so the lookup returns null.
        TestHost.tick(server, 40);
        assertEquals(null, HoneyPhysicsHandler.getPlayerState(player.getUUID()));
    }

    @Test
    void aLoneSlimeBlockIsKickedAwayAndJoinedSlimeBlocksWobble() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        BlockPos lone = new BlockPos(0, 64, 1);
        // The floor runs from z -3 to z 16, so the kicked block has ground all along its path in
        // +z.
        TestHost.fill(level, new BlockPos(-3, 63, -3), new BlockPos(3, 63, 16), Blocks.STONE.defaultBlockState());
        level.setBlock(lone, Blocks.SLIME_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        // The player stands at z 0.7, just short of the slime block's face at z 1, and moves in +z
        // at 0.2 per tick, so the first tick brings it into contact.
        ServerPlayer kicker = TestHost.player(server, 0.5, 64, 0.7);
        kicker.setDeltaMovement(0, 0, 0.2);

        TestHost.tick(server, 1);
        // The kick leaves air where the block was and spawns exactly one KickedSlimeEntity within
        // two blocks of that spot.
        assertTrue(level.getBlockState(lone).isAir(), "the lone slime block stayed");
        assertEquals(1, level.getEntitiesOfClass(KickedSlimeEntity.class, new AABB(lone).inflate(2)).size());
        // The kick's recoil is expected to drop the kicker's z speed below its starting 0.2.
        assertTrue(kicker.getDeltaMovement().z < 0.2, "no recoil on the kicker");

        BlockPos joined = new BlockPos(10, 64, 1);
        level.setBlock(joined, Blocks.SLIME_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        // A second slime block to the east joins the first, so this pair must not be kicked.
        level.setBlock(joined.east(), Blocks.SLIME_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        kicker.moveTo(10.5, 64, 0.7, 0, 0);
        kicker.setDeltaMovement(0, 0, 0.2);
        TestHost.tick(server, 1);
        assertFalse(level.getBlockState(joined).isAir());
        // The joined block stays where it is and has a wobble recorded at its position instead.
        assertTrue(SlimeWobbleManager.hasWobble(joined), "the joined slime block does not wobble");

        // The kicked block rolls along the stone floor and becomes a block again on it.
        TestHost.tick(server, 400);
        // After 400 ticks, counts the slime blocks along the rolling path at x 0 from z 2 to z 16.
        // Exactly one means the entity came to rest as a single block.
        int landed = 0;
        for (int z = 2; z <= 16; z++) if (level.getBlockState(new BlockPos(0, 64, z)).is(Blocks.SLIME_BLOCK)) landed++;
        assertEquals(1, landed, "the kicked block did not come to rest on the floor");
    }

    @Test
    void aSlimeBlockKickedAgainstAWallRestsAgainSoon() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        BlockPos lone = new BlockPos(40, 64, 1);
        TestHost.fill(level, new BlockPos(37, 63, -3), new BlockPos(43, 63, 3), Blocks.STONE.defaultBlockState());
        // A stone wall two blocks high along z 2, directly behind the slime block at z 1, stops
        // its roll at once.
        TestHost.fill(level, new BlockPos(37, 64, 2), new BlockPos(43, 65, 2), Blocks.STONE.defaultBlockState());
        level.setBlock(lone, Blocks.SLIME_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer kicker = TestHost.player(server, 40.5, 64, 0.7);
        kicker.setDeltaMovement(0, 0, 0.2);
        TestHost.tick(server, 1);
        // The kicker is moved far away with no speed, so it cannot kick or touch the block again
        // while it settles.
        kicker.moveTo(20.5, 64, 20.5, 0, 0);
        kicker.setDeltaMovement(0, 0, 0);

        // Stopped by the wall, it ends its roll and is a block again long before its age limit.
        TestHost.tick(server, 300);
        // Within 300 ticks the entity must be gone and a slime block must be back at its starting
        // spot, held there by the wall.
        assertTrue(level.getEntitiesOfClass(KickedSlimeEntity.class, new AABB(lone).inflate(3)).isEmpty(), "the kicked block stayed frozen at the wall");
        assertTrue(level.getBlockState(lone).is(Blocks.SLIME_BLOCK));
    }
}
