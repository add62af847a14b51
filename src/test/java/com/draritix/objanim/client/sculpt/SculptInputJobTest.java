/*
 * Checks that mining input becomes serverbound packets. A stone box is filled into a client level
 * and the player stands on its top, aiming at the block below. With the attack key held, one
 * sculpt handler tick sends a sculpt hit for a pickaxe and a shovel hit for a shovel. The axe goes
 * another way: a left-click event on a log is cancelled and an axe chop packet is sent. Every
 * check reads the last packet the sink caught and requires it to be serverbound.
 */
package com.draritix.objanim.client.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.draritix.objanim.network.AxeChopPacket;
import com.draritix.objanim.network.SculptHitPacket;
import com.draritix.objanim.network.ShovelHitPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mining with a pickaxe, shovel or axe sends the sculpt and chop packets to the server. */
class SculptInputJobTest {
    @TempDir
    Path game;
    /**
     * Filled by the packet sink this test installs.
     */
    private final List<PacketDistributor.Sent> sent = new ArrayList<>();

    /**
     * The attack key lives on the shared client options, so it is released after every test, and
     * the sink is reset so nothing is collected later.
     */
    @AfterEach
    void quiet() {
        PacketDistributor.setSink(s -> { });
        Minecraft.getInstance().options.keyAttack.setDown(false);
    }

    @Test
    void holdingAttackWithAPickaxeOrShovelSendsHitsAndAnAxeSendsAChop() {
        // Stone fills y 0 to 7, so y 8 is the top surface the player stands on.
        ClientLevel level = ClientTerrainWorld.level(game, new BlockPos(-8, 0, -8), new BlockPos(8, 7, 8),
                Blocks.STONE.defaultBlockState());
        LocalPlayer player = ClientTerrainWorld.player(level, 0.5, 8.0, 0.5);
        Minecraft mc = Minecraft.getInstance();
        // Aims at the top face of block (0, 7, 0), just under the player's feet.
        mc.hitResult = new BlockHitResult(new Vec3(0.5, 8.0, 0.5), Direction.UP, new BlockPos(0, 7, 0), false);
        PacketDistributor.setSink(this.sent::add);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        mc.options.keyAttack.setDown(true);
        ContinuousSurfaceSculptHandler.onClientTick(new ClientTickEvent.Post());
        SculptHitPacket pickaxeHit = assertInstanceOf(SculptHitPacket.class, this.lastToServer());
        assertEquals(new BlockPos(0, 7, 0), pickaxeHit.pos());

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SHOVEL));
        // The key is still held, so the next tick sends a hit for the shovel now held.
        ContinuousSurfaceSculptHandler.onClientTick(new ClientTickEvent.Post());
        ShovelHitPacket shovelHit = assertInstanceOf(ShovelHitPacket.class, this.lastToServer());
        assertEquals(new BlockPos(0, 7, 0), shovelHit.pos());
        // Released before the axe step, which goes through the left-click event and not the tick
        // handler.
        mc.options.keyAttack.setDown(false);

        BlockPos log = new BlockPos(2, 8, 0);
        level.setBlock(log, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        // x 1.99 lies just west of the log's face at x 2, matching Direction.WEST.
        mc.hitResult = new BlockHitResult(new Vec3(1.99, 8.5, 0.5), Direction.WEST, log, false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("iron_axe"))));
        PlayerInteractEvent.LeftClickBlock click = new PlayerInteractEvent.LeftClickBlock(
                player, log, Direction.WEST, PlayerInteractEvent.LeftClickBlock.Action.START);
        AxeChopHandler.onLeftClickBlock(click);
        // A cancelled event stops vanilla block breaking for that click.
        assertTrue(click.isCanceled(), "the chop replaces vanilla mining");
        AxeChopPacket chop = assertInstanceOf(AxeChopPacket.class, this.lastToServer());
        assertEquals(log, chop.pos());
    }

    /**
     * Fails if no packet was sent or the last one is not serverbound, then returns its payload.
     */
    private Object lastToServer() {
        assertTrue(!this.sent.isEmpty(), "nothing was sent");
        PacketDistributor.Sent last = this.sent.getLast();
        assertEquals(PacketFlow.SERVERBOUND, last.flow());
        return last.packet();
    }
}
