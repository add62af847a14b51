package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.shockwave.ServerShockwaveDispatcher;
import com.draritix.objanim.common.shockwave.ShockwaveKind;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Wires the server-side footing effects into the real damage and knockback events.
 *
 * <p>Everything is gated by {@link SmoothTerrainConfigManager#isCombatFootingEnabled()}; the
 * impact ripple additionally needs {@link SmoothTerrainConfigManager#isShockwaveEnabled()}.</p>
 */
@EventBusSubscriber(modid = "objanim")
public final class FootingEvents {

    private FootingEvents() {}

    /** Minimum slope at which a melee landing slams the ground into a light ripple. */
    private static final double RIPPLE_MIN_SLOPE = Math.toRadians(12.0);
    /** Light on purpose. */
    private static final float RIPPLE_STRENGTH = 0.20F;
    /** Throttle per attacker so fast button-mashing does not strobe the ground. */
    private static final long RIPPLE_COOLDOWN_TICKS = 20L;
    /**
     * Keyed weakly by attacker, so the throttle holds no dead entities.
     */
    private static final Map<LivingEntity, Long> LAST_RIPPLE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Footing snapshot carried from the damage decision to the knockback that follows it. */
    private record Pending(CombatContext context, long tick) {
    }

    /**
     * Keyed weakly by target so nothing leaks. The tick guards against a knockback that does
     * not follow the damage event in the same tick inheriting a stale read.
     */
    private static final Map<LivingEntity, Pending> PENDING =
            Collections.synchronizedMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!SmoothTerrainConfigManager.isCombatFootingEnabled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == null || target.level().isClientSide) {
            return;
        }
        // Only melee hits go further, so the grapple cancel below never fires for arrows, thrown
        // weapons or environmental damage.
        LivingEntity attacker = meleeAttacker(event.getSource());
        if (attacker == null) {
            return;
        }

        // a melee hit cancels the attacker's active grapple pull, whatever the footing says
        GrappleService.cancel(attacker);

        CombatContext context = CombatContext.of(attacker, target);
        // A neutral matchup stores no snapshot, so the knockback handler leaves that hit's
        // knockback alone.
        if (context.isNeutral()) {
            return;
        }

        double strength = SmoothTerrainConfigManager.getCombatFootingStrength();
        boolean sprinting = attacker.isSprinting();
        // The snapshot below is stored even when the damage multiplier is 1.0, so knockback can
        // still scale on a hit whose damage does not.
        double multiplier = FootingRules.damageMultiplier(context, sprinting, strength);

        // snapshot for the knockback event, which reads the same measurement
        PENDING.put(target, new Pending(context, target.level().getGameTime()));

        // An exact 1.0 skips setAmount and leaves the amount untouched.
        if (multiplier != 1.0) {
            event.setAmount((float) (event.getAmount() * multiplier));
        }

        // the visible half of the footing: a hit from steep terrain slams it into a light ring
        raiseImpactRipple(attacker, context);
    }

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (!SmoothTerrainConfigManager.isCombatFootingEnabled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == null || target.level().isClientSide) {
            return;
        }
        // No snapshot means no footing-affected melee hit preceded this knockback.
        Pending pending = PENDING.get(target);
        if (pending == null) {
            return;
        }
        // no damage event this tick: leave knockback alone and drop the stale entry.
        if (target.level().getGameTime() != pending.tick()) {
            // Dropped here, so one stale entry cannot linger until a later knockback.
            PENDING.remove(target);
            return;
        }

        double multiplier = FootingRules.knockbackMultiplier(
                pending.context(),
                SmoothTerrainConfigManager.getCombatFootingStrength());
        if (multiplier != 1.0) {
            event.setStrength((float) (event.getStrength() * multiplier));
        }
        // Removed after use, so a second knockback in the same tick is not scaled again from the
        // same hit.
        PENDING.remove(target);
    }

    /**
     * The living attacker behind a melee hit, or null for anything else.
     *
     * <p>Environmental, fall and projectile damage are out of scope on purpose: this is a melee
     * footing model.</p>
     */
    private static LivingEntity meleeAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity attacker = source.getEntity();
        // Null or non-living sources, for example environmental damage, yield no attacker.
        if (!(attacker instanceof LivingEntity living)) {
            return null;
        }
        // arrows and thrown weapons report a living owner but a different direct entity
        if (source.getDirectEntity() != attacker) {
            return null;
        }
        return living;
    }

    /**
     * Light ground ripple on melee hits from steep footing, throttled per attacker.
     */
    private static void raiseImpactRipple(LivingEntity attacker, CombatContext context) {
        if (!SmoothTerrainConfigManager.isShockwaveEnabled()) {
            return;
        }
        // players only
        if (!(attacker instanceof Player)) {
            return;
        }
        if (!(attacker.level() instanceof ServerLevel level)) {
            return;
        }
        CombatFooting footing = context.attacker();
        // The ripple needs a measured attacker footing, which also makes groundY below a real
        // surface height.
        if (!footing.measured() || footing.slope() < RIPPLE_MIN_SLOPE) {
            return;
        }
        long now = level.getGameTime();
        Long last = LAST_RIPPLE.get(attacker);
        // With 20 ticks, a ripple at 100 blocks the next until 120. The now >= last test lets one
        // through if the clock went backwards, which would otherwise block ripples until game time
        // caught up.
        if (last != null && now - last < RIPPLE_COOLDOWN_TICKS && now >= last) {
            return;
        }
        // The time is stamped before spawning, so the throttle applies even if the spawn does
        // nothing.
        LAST_RIPPLE.put(attacker, now);
        ServerShockwaveDispatcher.spawn(
                level,
                new Vec3(attacker.getX(), footing.groundY(), attacker.getZ()),
                ShockwaveKind.MACE_GROUND,
                RIPPLE_STRENGTH);
    }
}
