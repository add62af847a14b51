/*
 * Drives excavation through the network path: a player looking straight down sends the hit payload
 * built by SculptTestWorld.aim, which is dispatched as if it came from that player's client. The
 * first test checks that pickaxe hits on stone and shovel hits on dirt turn the top block into the
 * matching sculpted block, credit surface fragments to the inventory, and send a volume batch to
 * clients. The second sends the same hit twice with no ticks between them and compares the
 * carrier's volume revision to show that the second hit is dropped.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.network.SculptVolumeBatchPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pickaxe and shovel hit packets carve the ground, credit its mass and send the volumes. */
class SurfaceExcavationJobTest {
    @TempDir
    Path world;

    @Test
    void pickaxeAndShovelHitsCarveCarriersCreditFragmentsAndSendVolumes() {
        MinecraftServer server = SculptTestWorld.server(this.world);
        ServerLevel level = server.overworld();
        // Stone pad around x 0 and dirt pad over x 10..22, both with tops at y 64; the miner
        // stands at x 0.5 over the stone and the digger at x 16.5 over the dirt.
        TestHost.fill(level, new BlockPos(-6, 56, -6), new BlockPos(6, 63, 6), Blocks.STONE.defaultBlockState());
        TestHost.fill(level, new BlockPos(10, 56, -6), new BlockPos(22, 63, 6), Blocks.DIRT.defaultBlockState());

        ServerPlayer miner = this.digger(server, 0.5, Items.IRON_PICKAXE);
        this.digUntilCredited(server, miner, false);
        // (0, 63, 0) is the top stone block directly under the miner at 0.5, 64, 0.5.
        assertInstanceOf(SculptedBlock.class, level.getBlockState(new BlockPos(0, 63, 0)).getBlock());
        assertTrue(this.fragments(miner) > 0, "pickaxe excavation credited no fragment");

        ServerPlayer digger = this.digger(server, 16.5, Items.IRON_SHOVEL);
        this.digUntilCredited(server, digger, true);
        // The shovel on dirt yields a ShovelSculptedBlock; the pickaxe on stone yields a
        // SculptedBlock.
        assertInstanceOf(ShovelSculptedBlock.class, level.getBlockState(new BlockPos(16, 63, 0)).getBlock());
        assertTrue(this.fragments(digger) > 0, "shovel excavation credited no fragment");

        // TestHost.SENT records every sent packet; any clientbound SculptVolumeBatchPacket passes
        // this check.
        assertTrue(TestHost.SENT.stream().anyMatch(s -> s.flow() == PacketFlow.CLIENTBOUND
                && s.packet() instanceof SculptVolumeBatchPacket), "no volume batch reached the clients");
    }

    @Test
    void aSecondHitInsideTheToolCooldownIsDropped() {
        MinecraftServer server = SculptTestWorld.server(this.world);
        ServerLevel level = server.overworld();
        TestHost.fill(level, new BlockPos(-6, 56, -6), new BlockPos(6, 63, 6), Blocks.STONE.defaultBlockState());
        ServerPlayer miner = this.digger(server, 0.5, Items.IRON_PICKAXE);
        CustomPacketPayload hit = SculptTestWorld.aim(miner, false);
        // The first hit sculpts the block, so it now has a SculptedBlockEntity whose revision can
        // be read.
        assertTrue(PayloadRegistrar.dispatch(hit, TestHost.from(miner)));
        SculptedBlockEntity carrier = (SculptedBlockEntity) level.getBlockEntity(new BlockPos(0, 63, 0));
        long revision = carrier.getSculptVolume().revision();

        // Dispatch still reports the payload as handled, but the revision is unchanged, so the
        // carrier's volume was not edited by the second hit.
        assertTrue(PayloadRegistrar.dispatch(hit, TestHost.from(miner)));
        assertEquals(revision, carrier.getSculptVolume().revision());
    }

    private ServerPlayer digger(MinecraftServer server, double x, Item tool) {
        ServerPlayer player = TestHost.player(server, x, 64.0, 0.5);
        // A pitch of 90 degrees looks straight down onto the block below the player's feet.
        player.setXRot(90.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(tool));
        return player;
    }

    /** Aims like the client (the shared surface ray), sends the hit, and lets the tool cool down. */
    private void digUntilCredited(MinecraftServer server, ServerPlayer player, boolean shovel) {
        // Makes at most 12 hits and stops as soon as any fragment is in the inventory; the 10
        // ticks after each hit are the gap the second test shows is needed between accepted hits.
        for (int hit = 0; hit < 12 && this.fragments(player) == 0; hit++) {
            assertTrue(PayloadRegistrar.dispatch(SculptTestWorld.aim(player, shovel), TestHost.from(player)));
            TestHost.tick(server, 10);
        }
    }

    private int fragments(ServerPlayer player) {
        int count = 0;
        // Only the main inventory list is scanned, and the counts of all fragment stacks are added
        // up.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof SurfaceMaterialFragmentItem) count += stack.getCount();
        }
        return count;
    }

}
