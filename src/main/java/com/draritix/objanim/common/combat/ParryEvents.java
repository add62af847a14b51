package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;
import com.draritix.objanim.common.shockwave.ServerShockwaveDispatcher;
import com.draritix.objanim.common.shockwave.ShockwaveKind;
import com.draritix.objanim.network.ParryResultPacket;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

/**
 * Server-authoritative parry/riposte evaluation hung off real shield-block combat.
 *
 * <p>Reads the defender's held-shield duration at block time, adds the capped
 * positive-ping correction from {@link ParryRules} (a no-op at or below 0 ms), and
 * classifies the block as a parry, a normal block, or nothing. The blocked damage is
 * scaled by the shield tier when that option is on. A successful parry staggers and
 * pushes back the attacker and plays the parry feedback. Everything is gated on the
 * combat parry config flag, so a disabled config leaves the shield vanilla.
 *
 * <p>On incoming damage, a pending riposte is applied as a one-shot multiplier via
 * {@link LivingIncomingDamageEvent}, and a staggered attacker deals reduced damage.
 */
@EventBusSubscriber(modid = "objanim")
public final class ParryEvents {

    /** Horizontal push applied to a parried attacker. */
    private static final double STAGGER_PUSH = 0.42;

    /** Fraction of damage a staggered attacker loses. */
    private static final double STAGGER_DAMAGE_PENALTY = 0.40;

    private ParryEvents() {
    }

    @SubscribeEvent
    public static void onShieldBlock(LivingShieldBlockEvent event) {
        if (!SmoothTerrainConfigManager.isCombatParryEnabled()) return;
        LivingEntity defender = event.getEntity();
        if (defender == null || defender.level().isClientSide) return;
        // Only intervene on a block that is actually happening.
        if (!event.getBlocked()) return;

        long now = defender.level().getGameTime();
        // A broken guard is checked before timing, so it never yields a parry or spends stamina.
        if (ClashState.isGuardBroken(defender, now)) {
            // Guard already broken: this block cannot soak damage. Zero the blocked amount.
            event.setBlockedDamage(0.0f);
            return;
        }

        boolean projectile = event.getDamageSource().is(DamageTypeTags.IS_PROJECTILE);
        ItemStack shield = defender.getUseItem();
        ShieldTiers.ShieldClass shieldClass = ShieldTiers.classOf(shield);
        // With no shield this is 0. The largest latency correction is 4 ticks, below the 5-tick
        // arming time, so the result stays NONE.
        int serverTicks = shieldHeldTicks(defender, shield);
        int effectiveTicks = ParryRules.effectiveShieldTicks(serverTicks, latencyOf(defender));
        ParryRules.Outcome outcome = ParryRules.classify(effectiveTicks, shieldClass.windowBonusTicks());

        if (outcome == ParryRules.Outcome.PARRY) {
            // A parry is further gated by its own cooldown and stamina; miss either and the
            // same well-timed block degrades to a normal block rather than being wasted.
            boolean allowed = ParryRules.canAttemptParry(now, ParryState.lastParryTick(defender), staminaOf(defender));
            // When the parry is not allowed, the short-circuit skips spending, so a degraded block
            // costs no stamina.
            if (!allowed || !spendStamina(defender)) {
                outcome = ParryRules.Outcome.BLOCK;
            }
        }

        float fraction = SmoothTerrainConfigManager.isCombatShieldTiersEnabled()
                ? ShieldTiers.blockFraction(shieldClass, outcome, projectile)
                : 1.0f;
        // Scaling the original blocked amount means repeated scaling cannot compound, and the 1.0
        // fraction restores vanilla blocking when tiers are off.
        event.setBlockedDamage(event.getOriginalBlockedDamage() * fraction);

        if (outcome != ParryRules.Outcome.PARRY) {
            return;
        }

        // The parry cooldown reads this tick.
        ParryState.recordParry(defender, now);
        LivingEntity attacker = attackerOf(event.getDamageSource());
        // Stagger and push need a living source. The feedback still plays when the damage has no
        // living attacker.
        if (attacker != null) {
            ParryState.stagger(attacker, now);
            pushBack(defender, attacker);
        }
        announce(defender, attacker);
    }

    /**
     * Low priority lets normal-priority listeners adjust the amount first; the multiplier then
     * applies to their result.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!SmoothTerrainConfigManager.isCombatParryEnabled()) return;
        LivingEntity target = event.getEntity();
        if (target == null || target.level().isClientSide) return;
        LivingEntity attacker = attackerOf(event.getSource());
        if (attacker == null) return;

        long now = target.level().getGameTime();
        double multiplier = 1.0;
        // The riposte is looked up on the attacker, meaning the entity that parried earlier and is
        // now striking back.
        double riposte = ParryState.riposteMultiplier(attacker, now);
        if (riposte != 1.0) {
            multiplier *= riposte;
            // The riposte is consumed on the first qualifying hit, even if stagger also applies to
            // it.
            ParryState.consumeRiposte(attacker); // a riposte is a one-shot bonus, not a timer
        }
        if (ParryState.isStaggered(attacker, now)) {
            // Both effects can stack. A riposte while staggered gives 1.25 * 0.6 = 0.75.
            multiplier *= (1.0 - STAGGER_DAMAGE_PENALTY);
        }
        // The amount is left untouched when nothing applies, which avoids a float round-trip.
        if (multiplier != 1.0) {
            event.setAmount((float) (event.getAmount() * multiplier));
        }
    }

    /** Server-tick use-duration of the shield: {@code getUseDuration - getUseItemRemainingTicks}. */
    private static int shieldHeldTicks(LivingEntity defender, ItemStack shield) {
        if (shield == null || shield.isEmpty()) return 0;
        // Held ticks are the full use duration minus what remains. A duration of 72000 with 71993
        // remaining means 7 ticks held.
        return shield.getUseDuration(defender) - defender.getUseItemRemainingTicks();
    }

    /**
     * Round-trip ping as a server-authoritative input (positive correction only). For a
     * player this is the connection's measured latency; a non-player defender reports 0,
     * and {@link ParryRules#latencyCorrectionTicks} no-ops at 0.
     */
    private static int latencyOf(LivingEntity defender) {
        if (defender instanceof ServerPlayer player && player.connection != null) {
            // A negative reported latency is clamped to 0, so it never shortens the window.
            return Math.max(0, player.connection.latency());
        }
        return 0;
    }

    /** Stamina to gate a parry on; an unmodelled entity is treated as fully able. */
    private static float staminaOf(LivingEntity defender) {
        if (defender instanceof Player player) {
            return SurfaceNetSkillStats.stamina(player);
        }
        // Float.MAX_VALUE clears any stamina threshold, so parry gating for non-players rests on
        // cooldown alone.
        return Float.MAX_VALUE;
    }

    /** Spend parry stamina; an unmodelled entity pays nothing and is always allowed. */
    private static boolean spendStamina(LivingEntity defender) {
        if (defender instanceof Player player) {
            return SurfaceNetSkillStats.trySpendStamina(player, ParryRules.PARRY_STAMINA_COST);
        }
        return true;
    }

    private static LivingEntity attackerOf(net.minecraft.world.damagesource.DamageSource source) {
        if (source == null) return null;
        Entity entity = source.getEntity();
        return entity instanceof LivingEntity living ? living : null;
    }

    /** Shove the attacker back along the defender-to-attacker axis for the parry impact. */
    private static void pushBack(LivingEntity defender, LivingEntity attacker) {
        Vec3 away = attacker.position().subtract(defender.position());
        double horiz = Math.sqrt(away.x * away.x + away.z * away.z);
        // Below 1e-4 blocks apart horizontally, the direction would be numerically meaningless.
        if (horiz < 1.0e-4) {
            return; // directly on top of one another: no defined axis to shove along
        }
        // The horizontal push is a unit vector scaled to 0.42, with a fixed 0.22 lift.
        attacker.push((away.x / horiz) * STAGGER_PUSH, 0.22, (away.z / horiz) * STAGGER_PUSH);
        attacker.hurtMarked = true;
        if (attacker instanceof ServerPlayer player) {
            // Player motion set on the server only reaches the client through this packet.
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
    }

    /** Anvil strike + pulse + packet: the server half of the parry feedback. */
    private static void announce(LivingEntity defender, LivingEntity attacker) {
        if (!(defender.level() instanceof ServerLevel level)) return;
        level.playSound(null, defender.getX(), defender.getY(), defender.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.35f, 1.9f);
        if (SmoothTerrainConfigManager.isShockwaveEnabled()) {
            Vec3 between = attacker != null
                    ? defender.position().add(attacker.position()).scale(0.5)
                    : defender.position();
            ServerShockwaveDispatcher.spawn(level, between, ShockwaveKind.PARRY_PULSE, 1.0f);
        }
        ParryResultPacket.sendNear(level, defender, attacker);
    }
}
