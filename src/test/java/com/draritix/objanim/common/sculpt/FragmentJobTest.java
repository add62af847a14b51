/*
 * Builds a server with the auto-compact handlers on the game bus, gives a player stone fragments,
 * and follows their count through login, a pickup with auto-compact switched off by packet, and
 * switching it back on. A second test fills a miner's inventory, mines stone through the same hit
 * packet a client sends, and checks that the mass waits on a player attachment until a later
 * pickup finds room. The fragments and count helpers total the fragment items and the items of one
 * kind across the main inventory.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModAttachments;
import com.draritix.objanim.network.FragmentAutoCompactSetPacket;
import com.draritix.objanim.network.FragmentAutoCompactStatusPacket;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fragments, their tooltip, and auto-compaction switched by packet and run by its triggers. */
class FragmentJobTest {
    @TempDir
    Path world;

    @BeforeEach
    void join() {
        // The handlers go on before each test and come off after it, so they see only the logins
        // and pickups these tests cause.
        NeoForge.EVENT_BUS.register(FragmentAutoCompactEvents.class);
    }

    @AfterEach
    void leave() {
        NeoForge.EVENT_BUS.unregister(FragmentAutoCompactEvents.class);
    }

    @Test
    void fragmentsCompactOnLoginAndPickupOnlyWhileAutoCompactIsOn() {
        MinecraftServer server = SculptTestWorld.server(this.world);
        // The player is built directly rather than through TestHost.player, so the fragments are
        // already in the inventory when login compaction runs.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Mason"));
        ItemStack fragments = SurfaceMaterialFragment.create(Blocks.STONE.defaultBlockState(), 40, 0);
        List<Component> tooltip = new ArrayList<>();
        // Bare anonymous context and flag values are enough here; only a non-empty tooltip is
        // checked.
        fragments.getItem().appendHoverText(fragments, new Item.TooltipContext() { }, tooltip, new TooltipFlag() { });
        assertFalse(tooltip.isEmpty(), "a fragment has no tooltip");
        player.getInventory().add(fragments);

        // Worked through: 40 fragments at 32 per block become 1 stone with 8 fragments left over.
        server.getPlayerList().placeNewPlayer(player);
        assertEquals(1, this.count(player, Items.STONE), "32 of 40 fragments make one block on login");
        assertEquals(8, this.fragments(player));
        // Logging in must also send the client a status packet, which TestHost records in SENT.
        assertTrue(TestHost.SENT.stream().anyMatch(s -> s.packet() instanceof FragmentAutoCompactStatusPacket));

        // The set packet is dispatched as if the player had sent it, and dispatch must report it
        // handled.
        assertTrue(PayloadRegistrar.dispatch(new FragmentAutoCompactSetPacket(false), TestHost.from(player)));
        assertFalse(FragmentAutoCompactApi.isEnabled(player));
        // The 24 fragments are touched straight onto the player; with compaction off they join the
        // 8 left over, giving 32.
        ItemEntity drop = new ItemEntity(server.overworld(), player.getX(), player.getY(), player.getZ(),
                SurfaceMaterialFragment.create(Blocks.STONE.defaultBlockState(), 24, 0));
        server.overworld().addFreshEntity(drop);
        drop.playerTouch(player);
        assertEquals(32, this.fragments(player), "a pickup compacted while auto-compact was off");

        TestHost.tick(server, 6);
        assertTrue(PayloadRegistrar.dispatch(new FragmentAutoCompactSetPacket(true), TestHost.from(player)));
        // Switching on turns those 32 into one more stone: 2 stone in all, no fragments left.
        assertEquals(2, this.count(player, Items.STONE), "switching auto-compact on compacts at once");
        assertEquals(0, this.fragments(player));
    }

    @Test
    void minedMassWaitsWhileTheInventoryIsFullAndArrivesWithTheNextPickup() {
        MinecraftServer server = SculptTestWorld.server(this.world);
        ServerLevel level = server.overworld();
        TestHost.fill(level, new BlockPos(-6, 56, -6), new BlockPos(6, 63, 6), Blocks.STONE.defaultBlockState());
        ServerPlayer miner = TestHost.player(server, 0.5, 64.0, 0.5);
        // A pitch of 90 looks straight down at the stone under the miner.
        miner.setXRot(90.0F);
        miner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // Every slot but slot 0, which holds the pickaxe, gets a full dirt stack, so the inventory
        // has no room for fragments.
        for (int slot = 1; slot < miner.getInventory().items.size(); slot++) {
            miner.getInventory().items.set(slot, new ItemStack(Items.DIRT, 64));
        }
        // Up to 12 sculpt hits, ten ticks apart, stopping once the pending delivery attachment
        // appears.
        for (int hit = 0; hit < 12 && !miner.hasData(ModAttachments.PENDING_FRAGMENT_DELIVERY); hit++) {
            assertTrue(PayloadRegistrar.dispatch(SculptTestWorld.aim(miner, false), TestHost.from(miner)));
            TestHost.tick(server, 10);
        }
        assertTrue(miner.hasData(ModAttachments.PENDING_FRAGMENT_DELIVERY), "the mined mass was not kept for later delivery");
        assertEquals(0, this.fragments(miner));

        // Two slots are freed, and touching a single dirt item is the pickup that brings the
        // waiting mass in and clears the attachment.
        miner.getInventory().items.set(1, ItemStack.EMPTY);
        miner.getInventory().items.set(2, ItemStack.EMPTY);
        ItemEntity drop = new ItemEntity(level, miner.getX(), miner.getY(), miner.getZ(), new ItemStack(Items.DIRT, 1));
        level.addFreshEntity(drop);
        drop.playerTouch(miner);
        assertTrue(this.fragments(miner) > 0, "the pending mass did not arrive");
        assertFalse(miner.hasData(ModAttachments.PENDING_FRAGMENT_DELIVERY));
    }

    private int fragments(ServerPlayer player) {
        int count = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (SurfaceMaterialFragment.isFragmentItem(stack)) count += stack.getCount();
        }
        return count;
    }

    private int count(ServerPlayer player, Item item) {
        int count = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }
}
