/*
 * Checks spear thrusts made by calling use and then releaseUsing on a real server. The thrust
 * helper turns a wanted charge time into the remaining-use value that releaseUsing expects. A peak
 * thrust must hurt exactly the players on the line ahead, charge the stamina cost once and add one
 * point of wear. A peak thrust from the off hand must deal the same damage. A release held one
 * tick short of the minimum must change nothing.
 */
package com.draritix.objanim.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A charged spear thrust, released, hits every living entity along its reach, costs stamina and wears the spear. */
class SpearJobTest {
    @TempDir
    Path world;

    /**
     * The remaining-use value is the use duration minus heldTicks, so the item sees a draw held
     * for heldTicks; use must come first because it starts the draw that releaseUsing ends.
     */
    private static void thrust(ServerPlayer player, ItemStack spear, int heldTicks) {
        spear.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        spear.getItem().releaseUsing(spear, player.level(), player, spear.getUseDuration(player) - heldTicks);
    }

    @Test
    void aFullyChargedThrustHitsEverythingOnItsLineOnce() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        TestHost.fill(level, new BlockPos(-4, 63, -4), new BlockPos(4, 63, 8), Blocks.STONE.defaultBlockState());
        ServerPlayer attacker = TestHost.player(server, 0.5, 64, 0.5);
        // Near and far both stand on x 0.5, the shooter's line, 2 and 3.5 blocks ahead on z.
        ServerPlayer near = TestHost.player(server, 0.5, 64, 2.5);
        ServerPlayer far = TestHost.player(server, 0.5, 64, 4.0);
        // Aside shares near's z but stands 3 blocks off on x, so the thrust must leave it unhurt.
        ServerPlayer aside = TestHost.player(server, 3.5, 64, 2.5);
        ItemStack spear = TestHost.hold(attacker, new ItemStack(ModRegistries.SPEAR_ITEM.get()));
        // Read before the thrust so the drop can be compared exactly.
        float stamina = SurfaceNetSkillStats.stamina(attacker);

        thrust(attacker, spear, SpearRules.PEAK_TICKS);
        // The held iron spear adds 2 + 2 to the base attack damage of 2; a peak thrust deals 2.3 times that.
        assertEquals(near.getMaxHealth() - 6.0F * 2.3F, near.getHealth(), 1.0E-4F, "the held spear's damage did not count");
        // For the far target only the fact of a hit is checked, not its amount.
        assertTrue(far.getHealth() < far.getMaxHealth(), "the far target was not hit");
        assertEquals(aside.getMaxHealth(), aside.getHealth());
        // The cost is charged once, though two targets were hit.
        assertEquals(stamina - SpearRules.THRUST_STAMINA_COST, SurfaceNetSkillStats.stamina(attacker), 1.0E-4);
        // One point of wear per landed thrust, however many it hit.
        assertEquals(1, spear.getDamageValue());
    }

    @Test
    void aThrustFromTheOffHandDealsTheSpearsDamage() {
        MinecraftServer server = TestHost.server(this.world);
        ServerPlayer attacker = TestHost.player(server, 0.5, 64, 0.5);
        ServerPlayer near = TestHost.player(server, 0.5, 64, 2.5);
        // The spear goes straight into the off hand and use names OFF_HAND, so the main hand is
        // empty and the damage can only come from the off-hand stack.
        ItemStack spear = new ItemStack(ModRegistries.SPEAR_ITEM.get());
        attacker.setItemInHand(InteractionHand.OFF_HAND, spear);

        spear.getItem().use(attacker.level(), attacker, InteractionHand.OFF_HAND);
        spear.getItem().releaseUsing(spear, attacker.level(), attacker, spear.getUseDuration(attacker) - SpearRules.PEAK_TICKS);
        // Same expected loss as the main-hand thrust: 6.0 times 2.3, or 13.8.
        assertEquals(near.getMaxHealth() - 6.0F * 2.3F, near.getHealth(), 1.0E-4F, "the off-hand spear's damage did not count");
    }

    @Test
    void aTapBelowTheMinimumDrawStrikesNothingAndCostsNothing() {
        MinecraftServer server = TestHost.server(this.world);
        ServerPlayer attacker = TestHost.player(server, 0.5, 64, 0.5);
        ServerPlayer near = TestHost.player(server, 0.5, 64, 2.5);
        ItemStack spear = TestHost.hold(attacker, new ItemStack(ModRegistries.SPEAR_ITEM.get()));
        float stamina = SurfaceNetSkillStats.stamina(attacker);

        // MIN_TICKS - 1 is one tick short of the shortest draw that counts.
        thrust(attacker, spear, SpearRules.MIN_TICKS - 1);
        assertEquals(near.getMaxHealth(), near.getHealth());
        assertEquals(stamina, SurfaceNetSkillStats.stamina(attacker));
        assertEquals(0, spear.getDamageValue());
    }
}
