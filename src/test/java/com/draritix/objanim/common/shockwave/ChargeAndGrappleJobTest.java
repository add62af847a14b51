/*
 * Covers two item uses on a plain test server. Using a shockwave charge consumes one item and
 * spawns one charge entity; the server is ticked until it is removed, and exactly one
 * ShockwavePacket of kind SHOCKWAVE_CHARGE must have gone out near the floor top. The grapple test
 * registers GrappleService only for its own run and unregisters it in a finally block, so a failed
 * assertion cannot leave it on the bus. There, a hook fired at a stone wall pulls the player
 * toward it and costs one durability point, while a hook fired at open air fails without wear.
 */
package com.draritix.objanim.common.shockwave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.combat.GrappleService;
import com.draritix.objanim.network.ShockwavePacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shockwave charge is thrown and sends a SHOCKWAVE_CHARGE wave where it lands; the grapple hook pulls toward the rock it bites. */
class ChargeAndGrappleJobTest {
    @TempDir
    Path world;

    @Test
    void aThrownChargeSpawnsAShockwaveChargeWaveWhereItLands() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        // A one-block-thick floor at y 63 that runs out to z 30, giving the thrown charge ground
        // to land on.
        TestHost.fill(level, new BlockPos(-4, 63, -4), new BlockPos(4, 63, 30), Blocks.STONE.defaultBlockState());
        ServerPlayer thrower = TestHost.player(server, 0.5, 64, 0.5);
        ItemStack charges = TestHost.hold(thrower, new ItemStack(ModRegistries.SHOCKWAVE_CHARGE_ITEM.get(), 4));

        charges.getItem().use(level, thrower, InteractionHand.MAIN_HAND);
        // One of the four charges is used up.
        assertEquals(3, charges.getCount());
        // Exactly one charge entity is expected in the box around the thrower right after the
        // throw.
        List<ShockwaveChargeEntity> thrown = level.getEntitiesOfClass(ShockwaveChargeEntity.class, new AABB(-4, 60, -4, 4, 70, 4));
        assertEquals(1, thrown.size());
        // Ticks one at a time for up to 100 ticks and stops once the charge is removed.
        for (int tick = 0; tick < 100 && !thrown.get(0).isRemoved(); tick++) TestHost.tick(server, 1);
        assertTrue(thrown.get(0).isRemoved(), "the charge never landed");

        List<ShockwavePacket> waves = TestHost.sent(ShockwavePacket.class);
        assertEquals(1, waves.size());
        assertEquals(ShockwaveKind.SHOCKWAVE_CHARGE, ShockwaveKind.byOrdinal(waves.get(0).kind()));
        // The wave's y must be within 0.1 of 64, the top of the floor.
        assertEquals(64.0, waves.get(0).y(), 0.1);
    }

    @Test
    void theGrappleBitesTheRockFaceAndPullsThePlayerTowardIt() {
        NeoForge.EVENT_BUS.register(GrappleService.class);
        try {
            MinecraftServer server = TestHost.server(this.world);
            ServerLevel level = server.overworld();
            TestHost.fill(level, new BlockPos(-4, 63, -4), new BlockPos(4, 63, 12), Blocks.STONE.defaultBlockState());
            // A stone wall three blocks deep, z 8..10, rising from y 64 to 72 in front of the
            // climber on the +z side.
            TestHost.fill(level, new BlockPos(-4, 64, 8), new BlockPos(4, 72, 10), Blocks.STONE.defaultBlockState());
            ServerPlayer climber = TestHost.player(server, 0.5, 64, 0.5);
            ItemStack hook = TestHost.hold(climber, new ItemStack(ModRegistries.GRAPPLE_ITEM.get()));

            hook.getItem().use(level, climber, InteractionHand.MAIN_HAND);
            assertTrue(GrappleService.isPulling(climber), "the hook did not bite");
            // A successful bite costs exactly one durability point.
            assertEquals(1, hook.getDamageValue());

            TestHost.tick(server, 1);
            // After a single tick the climber must be moving toward the wall along +z at more than
            // 0.05 per tick.
            assertTrue(climber.getDeltaMovement().z > 0.05, "no pull toward the face: " + climber.getDeltaMovement());

            // Fired at open air the hook bites nothing and does not wear.
            ServerPlayer other = TestHost.player(server, 0.5, 64, 0.5);
            // A yaw of 180 turns this player away from the wall, so the level aim meets only open
            // air.
            other.moveTo(0.5, 64, 0.5, 180, 0);
            ItemStack spare = TestHost.hold(other, new ItemStack(ModRegistries.GRAPPLE_ITEM.get()));
            // The use returns FAIL, and the spare hook's damage stays 0.
            assertEquals(InteractionResult.FAIL, spare.getItem().use(level, other, InteractionHand.MAIN_HAND).getResult());
            assertEquals(0, spare.getDamageValue());
        } finally {
            NeoForge.EVENT_BUS.unregister(GrappleService.class);
        }
    }
}
