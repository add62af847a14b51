package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Server-side commitment for the defensive dodge roll, plus the window in which it protects you.
 *
 * <p>Damage that bypasses invulnerability, falling and drowning still land during the window.</p>
 */
@EventBusSubscriber(modid = "objanim")
public final class DodgeService {

    private DodgeService() {
    }

    /** Mutable per-player dodge state. Transient: nothing is saved. */
    private static final class State {
        long lastRollTick = -1L;
        long invulnerableUntil = -1L;
    }

    private static final Map<LivingEntity, State> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, unused -> new State());
    }

    /**
     * Commits a roll in the supplied horizontal direction.
     *
     * @return true when the roll fired, false when it is disabled or was denied
     */
    public static boolean tryRoll(ServerPlayer player, double inputX, double inputZ) {
        // Config and player checks come first, so nothing is created or spent for a disabled
        // feature or a dead or spectating player.
        if (!SmoothTerrainConfigManager.isCombatDodgeEnabled()) {
            return false;
        }
        if (player == null || player.isSpectator() || !player.isAlive()) {
            return false;
        }
        long now = player.level().getGameTime();
        State s = state(player);
        float stamina = SurfaceNetSkillStats.stamina(player);
        // Eligibility is checked before stamina is spent, so a roll denied for cooldown or for
        // being airborne costs nothing.
        if (!DodgeRules.canRoll(now, s.lastRollTick, stamina, player.onGround())) {
            return false;
        }
        // If spending is refused, the roll stops here with no motion and no new cooldown.
        if (!SurfaceNetSkillStats.trySpendStamina(player, DodgeRules.STAMINA_COST)) {
            return false;
        }

        Vec3 direction = resolveDirection(player, inputX, inputZ);
        // Cached footing may be up to two ticks old.
        CombatFooting footing = CombatContext.footingOf(player);

        // how far the chosen direction points down the hill the player stands on
        Vec3 downhill = footing.downhill();
        // Dot product of two horizontal unit vectors, so the range is -1 to 1. It is taken before
        // the slide bias bends the direction, so speed scaling follows the direction the player
        // asked for.
        double alignment = downhill.lengthSqr() < 1.0e-8
                ? 0.0
                : direction.x * downhill.x + direction.z * downhill.z;

        // past the slide threshold the roll is bent toward the fall-line
        double bias = DodgeRules.slideBias(footing);
        if (bias > 0.0 && downhill.lengthSqr() > 1.0e-8) {
            // Linear blend toward the fall-line. Example: input straight uphill with bias 0.75
            // gives 0.25 * -D + 0.75 * D = 0.5 * D, which normalizes to straight downhill.
            direction = new Vec3(
                    direction.x * (1.0 - bias) + downhill.x * bias,
                    0.0,
                    direction.z * (1.0 - bias) + downhill.z * bias);
            double len = direction.length();
            // Input exactly opposite the fall-line with bias 0.5 cancels to zero length. The
            // direction then stays zero and the roll only lifts.
            if (len > 1.0e-6) {
                direction = direction.scale(1.0 / len);
            }
        }

        double scale = DodgeRules.impulseScale(footing, alignment);
        double impulse = DodgeRules.BASE_IMPULSE * scale;

        // push adds to the current velocity rather than replacing it. LIFT is not scaled by the
        // footing.
        player.push(direction.x * impulse, DodgeRules.LIFT, direction.z * impulse);
        // Player movement is run by the client, so the new velocity is flagged and sent to this
        // player directly; otherwise the push would not show up there.
        player.hurtMarked = true;
        player.connection.send(new ClientboundSetEntityMotionPacket(player));

        // Cooldown and invulnerability both start at commit: a roll at 100 protects through 107
        // and allows the next roll at 160.
        s.lastRollTick = now;
        s.invulnerableUntil = now + DodgeRules.INVULNERABLE_TICKS;

        announce(player, footing, DodgeRules.isSlide(footing));
        return true;
    }

    /** Normalized horizontal dodge direction, defaulting to the look direction when no input is held. */
    private static Vec3 resolveDirection(ServerPlayer player, double inputX, double inputZ) {
        // Input is normalized, so its magnitude never changes roll speed.
        double len = Math.sqrt(inputX * inputX + inputZ * inputZ);
        if (len > 1.0e-4) {
            return new Vec3(inputX / len, 0.0, inputZ / len);
        }
        // no input held: roll where the player is looking
        Vec3 look = player.getLookAngle();
        double flat = Math.sqrt(look.x * look.x + look.z * look.z);
        if (flat < 1.0e-4) {
            // Looking straight up or down leaves no horizontal look direction, so the roll falls
            // back to +Z.
            return new Vec3(0.0, 0.0, 1.0);
        }
        return new Vec3(look.x / flat, 0.0, look.z / flat);
    }

    // -- Invulnerability ----------------------------------------------------------------

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // The invulnerability window is kept only in server state, so client-side events are
        // ignored.
        if (entity == null || entity.level().isClientSide) {
            return;
        }
        if (!SmoothTerrainConfigManager.isCombatDodgeEnabled()) {
            return;
        }
        // Uses get, not state(), so damage to entities that never rolled adds no map entry.
        State s = STATES.get(entity);
        if (s == null) {
            return;
        }
        long now = entity.level().getGameTime();
        // Exclusive end, matching isInvulnerable: committed at 100, damage at 108 lands.
        if (now >= s.invulnerableUntil) {
            return;
        }
        // the physical cannot be rolled - falling on your face after a dodge is fine.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || event.getSource().is(DamageTypeTags.IS_FALL)
                || event.getSource().is(DamageTypeTags.IS_DROWNING)) {
            return;
        }
        // Cancelling the incoming damage event drops the whole hit.
        event.setCanceled(true);
    }

    /**
     * Sound and dust for the commitment. A slide plays the sweep sound at a lower pitch and
     * kicks up more dust than a plain roll.
     */
    private static void announce(ServerPlayer player, CombatFooting footing, boolean sliding) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        level.playSound(
                null,
                player.getX(), player.getY(), player.getZ(),
                sliding ? SoundEvents.PLAYER_ATTACK_SWEEP : SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.PLAYERS,
                0.55F,
                sliding ? 0.8F : 1.35F);
        // Dust sits on the measured ground, or at the feet when nothing was measured.
        double y = footing.measured() ? footing.groundY() : player.getY();
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), y + 0.1, player.getZ(),
                sliding ? 12 : 7, 0.35, 0.04, 0.35, 0.02);
    }

    /** True while {@code entity} is inside a committed roll's invulnerability window. */
    public static boolean isInvulnerable(LivingEntity entity, long now) {
        State s = STATES.get(entity);
        return s != null && now < s.invulnerableUntil;
    }

    /** Forgets every commitment. */
    public static void clear() {
        STATES.clear();
    }
}
