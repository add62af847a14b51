/*
 * Tests the combat defences in a test server with a stone floor, with the five handler classes on
 * the event bus during each test. Two fighters stand 1.5 blocks apart facing each other. Packets
 * are dispatched as if the player sent them, and events are posted as the host would post them.
 * Each test reads health, velocity, item wear or event fields to check the parry and riposte, the
 * clash and bash, the sword guard, the dodge window and the high-ground bonus.
 */
package com.draritix.objanim.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.network.BladeClashPacket;
import com.draritix.objanim.network.DodgeRollPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parry and riposte on a shield block, the clash, the shield bash and the sword guard of
 * BladeClashPacket, the dodge roll of DodgeRollPacket, and footing that scales damage and knockback.
 */
class CombatDefenceJobTest {
    /**
     * Registered in start and unregistered after each test, so the handlers come off the shared
     * bus even when a test fails.
     */
    private static final List<Class<?>> HANDLERS = List.of(ParryEvents.class, ClashService.class,
            SwordBlockEvents.class, DodgeService.class, FootingEvents.class);

    @TempDir
    Path world;
    private MinecraftServer server;
    private ServerLevel level;

    private void start() {
        this.server = TestHost.server(this.world);
        this.level = this.server.overworld();
        // A 13 by 13 stone floor at y 63, under fighters who stand at y 64.
        TestHost.fill(this.level, new BlockPos(-6, 63, -6), new BlockPos(6, 63, 6), Blocks.STONE.defaultBlockState());
        HANDLERS.forEach(NeoForge.EVENT_BUS::register);
    }

    @AfterEach
    void stop() {
        HANDLERS.forEach(NeoForge.EVENT_BUS::unregister);
    }

    private static ItemStack sword() {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("iron_sword")));
    }

    /**
     * Yaw 0 faces +z and 180 faces -z, so a defender at z 0.5 with yaw 0 and an attacker at z 2.0
     * with yaw 180 face each other.
     */
    private ServerPlayer fighter(double x, double z, float yRot) {
        ServerPlayer player = TestHost.player(this.server, x, 64, z);
        player.moveTo(x, 64, z, yRot, 0);
        player.setOnGround(true);
        return player;
    }

    /**
     * Delivers the packet to its handler as if this player had sent it.
     */
    private static void clash(ServerPlayer player, BladeClashPacket.Action action) {
        PayloadRegistrar.dispatch(new BladeClashPacket(action), TestHost.from(player));
    }

    @Test
    void aWellTimedShieldBlockParriesAndTheNextBlowRipostes() {
        start();
        ServerPlayer defender = fighter(0.5, 0.5, 0);
        ServerPlayer attacker = fighter(0.5, 2.0, 180);
        defender.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        defender.startUsingItem(InteractionHand.OFF_HAND);
        TestHost.tick(this.server, 6);

        // The host posts this when the raised shield takes the blow.
        NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(defender,
                this.level.damageSources().playerAttack(attacker), 6.0F, true));
        // The attacker stands at larger z, so a positive z velocity is a push away from the
        // defender.
        assertTrue(attacker.getDeltaMovement().z > 0.3, "the parried attacker was not pushed back");

        attacker.hurt(this.level.damageSources().playerAttack(defender), 4.0F);
        // The riposte scales the next blow: 4 times one plus RIPOSTE_DAMAGE_BONUS.
        assertEquals(attacker.getMaxHealth() - 4.0F * (1.0F + (float) ParryRules.RIPOSTE_DAMAGE_BONUS), attacker.getHealth(), 1.0E-4);
        attacker.setHealth(attacker.getMaxHealth());
        // The second blow costs a plain 4, so the bonus applies to one blow only.
        attacker.hurt(this.level.damageSources().playerAttack(defender), 4.0F);
        assertEquals(attacker.getMaxHealth() - 4.0F, attacker.getHealth(), 1.0E-4);
    }

    @Test
    void aCommittedClashCancelsTheSwordHitAndAShieldBashBreaksTheGuard() {
        start();
        ServerPlayer defender = fighter(0.5, 0.5, 0);
        ServerPlayer attacker = fighter(0.5, 2.0, 180);
        TestHost.hold(defender, sword());
        TestHost.hold(attacker, sword());

        clash(defender, BladeClashPacket.Action.CLASH);
        // The clash makes hurt report false, and the defender keeps full health.
        assertFalse(defender.hurt(this.level.damageSources().playerAttack(attacker), 5.0F));
        assertEquals(defender.getMaxHealth(), defender.getHealth());

        // The bash: a shield in the off hand turns the clash key into a push that breaks the guard.
        attacker.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        clash(attacker, BladeClashPacket.Action.CLASH);
        assertTrue(ClashState.isGuardBroken(defender, this.level.getGameTime()));
        // The defender stands at smaller z than the attacker, so a negative z velocity is a push
        // away from it.
        assertTrue(defender.getDeltaMovement().z < -0.2, "the bashed defender was not pushed");
    }

    @Test
    void theSwordGuardTakesPartOfTheBlowAndWearsTheSword() {
        start();
        ServerPlayer defender = fighter(0.5, 0.5, 0);
        ServerPlayer attacker = fighter(0.5, 2.0, 180);
        ItemStack blade = TestHost.hold(defender, sword());

        clash(defender, BladeClashPacket.Action.GUARD_HOLD);
        defender.hurt(this.level.damageSources().playerAttack(attacker), 10.0F);
        // Of a 10 point blow, only 4.5 reaches health while the guard is held, and the sword takes
        // one point of wear.
        assertEquals(defender.getMaxHealth() - 4.5F, defender.getHealth(), 1.0E-4);
        assertEquals(1, blade.getDamageValue());

        clash(defender, BladeClashPacket.Action.GUARD_RELEASE);
        defender.hurt(this.level.damageSources().playerAttack(attacker), 4.0F);
        // After release the 4 point blow lands in full: 4.5 + 4 = 8.5 lost in total.
        assertEquals(defender.getMaxHealth() - 8.5F, defender.getHealth(), 1.0E-4);
    }

    @Test
    void aDodgeRollPushesThePlayerAndTheHitInsideItsWindowMisses() {
        start();
        ServerPlayer dodger = fighter(0.5, 0.5, 0);
        ServerPlayer attacker = fighter(0.5, 2.0, 180);

        // A roll input of 1 on the first axis must give a positive x velocity.
        PayloadRegistrar.dispatch(new DodgeRollPacket(1.0F, 0.0F), TestHost.from(dodger));
        assertTrue(dodger.getDeltaMovement().x > 0.1, "no roll impulse");
        assertFalse(dodger.hurt(this.level.damageSources().playerAttack(attacker), 5.0F));
        // One tick past the invulnerable window, the same hit lands.
        TestHost.tick(this.server, DodgeRules.INVULNERABLE_TICKS + 1);
        assertTrue(dodger.hurt(this.level.damageSources().playerAttack(attacker), 5.0F));
    }

    @Test
    void aBlowFromHigherGroundHitsAndThrowsHarderThanOneOnTheLevel() {
        start();
        ServerPlayer target = fighter(0.5, 0.5, 0);
        // This player, named level, is the attacker on level ground; the ServerLevel stays
        // reachable as this.level.
        ServerPlayer level = fighter(0.5, 2.0, 180);
        target.hurt(this.level.damageSources().playerAttack(level), 4.0F);
        float levelDamage = target.getMaxHealth() - target.getHealth();
        assertEquals(4.0F, levelDamage, 1.0E-4);

        // Two blocks up, on a plateau wide enough that its edge does not tilt the footing.
        TestHost.fill(this.level, new BlockPos(-3, 64, 2), new BlockPos(3, 65, 6), Blocks.STONE.defaultBlockState());
        ServerPlayer above = fighter(0.5, 4.0, 180);
        // On the plateau at y 66, 3.5 blocks from the target along z, with yaw 180 toward it and
        // pitch 30.
        above.moveTo(0.5, 66, 4.0, 180, 30);
        // The footing reads the heightfield that the players' movement collision has built.
        for (ServerPlayer player : List.of(target, above)) {
            // Probes the cache at each player's position so the footing has heights to read for
            // both players.
            SurfaceNetCollisionCache.findGroundProbe(this.level, player.getX(), player.getY() + 0.6, player.getZ(), 3.1);
        }
        target.setHealth(target.getMaxHealth());
        target.hurt(this.level.damageSources().playerAttack(above), 4.0F);
        // Health is reset first, so the loss here comes from this blow alone and must exceed the 4
        // of the level blow.
        assertTrue(target.getMaxHealth() - target.getHealth() > 4.0F, "no downhill bonus");
        // post returns the event, whose strength after the handlers must exceed the 0.4 it was
        // posted with.
        LivingKnockBackEvent knock = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(target, 0.4F));
        assertTrue(knock.getStrength() > 0.4F, "no extra knockback");
    }
}
