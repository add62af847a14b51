/*
 * Fires one piercing bolt on a running test server and checks what its flight reports. Each test
 * lays stone, gives a shooter three bolts and calls use and then releaseUsing on the held item to
 * loose one at full charge. It then ticks the server and reads the PiercingBoltPacket messages the
 * host caught. One test checks that the bolt bored the wall near its front face; the other checks
 * that a player standing in the path took the hit and that nothing was bored behind them.
 */
package com.draritix.objanim.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.network.PiercingBoltPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A drawn and released piercing bolt flies, hits the player or bores into the wall in its way and sends PiercingBoltPacket. */
class PiercingBoltJobTest {
    @TempDir
    Path world;

    @Test
    void aReleasedBoltBoresIntoTheWallAndTellsThePlayersNearby() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        // A stone floor under the shooter that runs past the wall, so the shooter stands on solid
        // ground along the whole flight.
        TestHost.fill(level, new BlockPos(-3, 63, -3), new BlockPos(3, 63, 10), Blocks.STONE.defaultBlockState());
        // The wall spans x -3 to 3, y 64 to 68 and z 6 to 8, so its near face lies at z 6, the
        // value the impact check expects.
        TestHost.fill(level, new BlockPos(-3, 64, 6), new BlockPos(3, 68, 8), Blocks.STONE.defaultBlockState());
        ServerPlayer shooter = TestHost.player(server, 0.5, 64, 0.5);
        ItemStack bolts = TestHost.hold(shooter, new ItemStack(ModRegistries.PIERCING_BOLT_ITEM.get(), 3));

        bolts.getItem().use(level, shooter, InteractionHand.MAIN_HAND);
        // Passing the use duration minus FULL_CHARGE_TICKS as the time left makes the item see a
        // draw held for exactly full charge; use must come first because it starts the draw.
        bolts.getItem().releaseUsing(bolts, level, shooter, bolts.getUseDuration(shooter) - PiercingBoltItem.FULL_CHARGE_TICKS);
        // Loosing the bolt takes one of the three.
        assertEquals(2, bolts.getCount());
        List<PiercingBoltEntity> flying = level.getEntitiesOfClass(PiercingBoltEntity.class, new AABB(-4, 60, -4, 4, 70, 10));
        assertEquals(1, flying.size());

        // Ticks one at a time and stops as soon as the bolt is removed; the 40-tick cap turns a
        // bolt that never lands into a failed assertion rather than an endless loop.
        for (int tick = 0; tick < 40 && !flying.get(0).isRemoved(); tick++) TestHost.tick(server, 1);
        assertTrue(flying.get(0).isRemoved(), "the bolt never hit the wall");
        List<PiercingBoltPacket> impacts = TestHost.sent(PiercingBoltPacket.class);
        assertEquals(1, impacts.size());
        assertTrue(impacts.get(0).bored(), "the bolt bored nothing");
        // With a tolerance of 0.6 the reported z may fall anywhere from 5.4 to 6.6, around the
        // wall's near face at z 6.
        assertEquals(6.0, impacts.get(0).z(), 0.6);
    }

    @Test
    void aBoltHitsThePlayerInItsWayAndLeavesTheWallBehind() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        TestHost.fill(level, new BlockPos(-3, 64, 6), new BlockPos(3, 68, 8), Blocks.STONE.defaultBlockState());
        ServerPlayer shooter = TestHost.player(server, 0.5, 64, 0.5);
        // The target stands at z 3.5, between the shooter at z 0.5 and the wall starting at z 6.
        ServerPlayer target = TestHost.player(server, 0.5, 64, 3.5);
        ItemStack bolts = TestHost.hold(shooter, new ItemStack(ModRegistries.PIERCING_BOLT_ITEM.get(), 3));

        bolts.getItem().use(level, shooter, InteractionHand.MAIN_HAND);
        bolts.getItem().releaseUsing(bolts, level, shooter, bolts.getUseDuration(shooter) - PiercingBoltItem.FULL_CHARGE_TICKS);
        TestHost.tick(server, 40);
        // A single full-charge hit must take exactly 7 health.
        assertEquals(target.getMaxHealth() - 7.0F, target.getHealth(), "the bolt missed the player in its way");
        List<PiercingBoltPacket> impacts = TestHost.sent(PiercingBoltPacket.class);
        assertFalse(impacts.isEmpty());
        // Every caught packet is checked, not only the first, since the flight may send more than
        // one.
        assertTrue(impacts.stream().noneMatch(PiercingBoltPacket::bored), "the bolt bored the wall behind the player");
    }
}
