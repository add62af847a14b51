package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Grapple: aim at a surface-net rock face and pull yourself up to it.
 *
 * <p><b>Opt-in.</b> Gated on the combat grapple config flag.
 *
 * <p><b>How it pulls.</b> On a successful anchor the player is marked pulling toward
 * the hit position. Every following player tick while that mark is alive we add a
 * clamped acceleration toward the anchor (never instant teleport, never exceeding a
 * speed cap), and we reset fall distance for the brief pull so the landing is clean.
 * The pull ends on arrival, on timeout, on death or when the config is turned off.
 * State lives in a weak side-table so it never pins a disconnected player.
 *
 * <p><b>Resources and cooldowns.</b> A grapple that latches pays a stamina cost and
 * starts a per-player cooldown; missing (no terrain hit) does not.
 */
@EventBusSubscriber(modid = "objanim")
public final class GrappleService {

    /** Maximum terrain range of a grapple. */
    public static final double MAX_RANGE = 14.0;

    /** Stamina a grapple costs. */
    public static final float STAMINA_COST = 18.0f;

    /** Cooldown between grapples per player, in game ticks (~2s). */
    public static final int COOLDOWN_TICKS = 40;

    /** Acceleration imparted each tick toward the anchor, and the per-tick speed cap. */
    private static final double PULL_STRENGTH = 0.095;
    /**
     * Both the pull step and this cap are in blocks per tick.
     */
    private static final double MAX_PULL_SPEED = 0.85;

    /** Range at which the pull is considered arrived and fully ends. */
    private static final double ARRIVAL_DISTANCE = 1.6;

    /** Hard tick cap so a stuck pull can never hang a player forever (~2.5s). */
    private static final int MAX_PULL_TICKS = 50;

    /** Minimum surface normal Y passed to the raycast for an acceptable anchor. */
    private static final double MIN_ANCHOR_NORMAL_Y = -0.35;

    /** Per-player grapple scratch — weakly keyed so it never pins a disconnected player. */
    private static final class Pull {
        Vec3 anchor;        // active anchor point, null when not pulling
        int ticksLeft;      // server ticks remaining in the pull (timeout guard)
        long lastGrappleTick = -1; // game tick of the last fired grapple (cooldown)
    }

    /**
     * A WeakHashMap is not thread-safe on its own, hence the synchronized wrapper. An entry is
     * created lazily on first use and disappears once its entity is unreachable.
     */
    private static final Map<LivingEntity, Pull> PULLS = Collections.synchronizedMap(new WeakHashMap<>());

    private GrappleService() {
    }

    private static Pull pull(LivingEntity entity) {
        return PULLS.computeIfAbsent(entity, unused -> new Pull());
    }

    /**
     * Try to fire a grapple for {@code player}. Resolves the look-ray against the
     * surface net; on a terrain hit charges stamina, starts the cooldown and begins the
     * pull. Returns whether an anchor was latched.
     */
    public static boolean tryGrapple(ServerPlayer player) {
        if (player == null || !SmoothTerrainConfigManager.isCombatGrappleEnabled()) return false;
        if (player.isSpectator() || !player.isAlive()) return false;

        long now = player.level().getGameTime();
        Pull state = pull(player);
        // -1 marks a player who has never fired. After a grapple at tick 100, the next one is
        // allowed from tick 140.
        if (state.lastGrappleTick >= 0 && now - state.lastGrappleTick < COOLDOWN_TICKS) return false;

        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 look = player.getLookAngle();
        SurfaceNetCollisionCache.RayHit hit;
        try {
            hit = SurfaceNetCollisionCache.raycast(
                    player.level(), eye, look, MAX_RANGE, MIN_ANCHOR_NORMAL_Y);
        } catch (Throwable unavailable) {
            return false; // surface-net lookup unavailable: never intercept
        }
        // A miss charges no stamina and starts no cooldown, so the player may fire again on the
        // next tick.
        if (hit == null || hit.position() == null) {
            // No terrain hit: play a miss, no pull.
            miss(player);
            return false;
        }
        // Stamina is spent only after a hit is confirmed. If it is short, the call returns false
        // with no cooldown and no pull.
        if (!SurfaceNetSkillStats.trySpendStamina(player, STAMINA_COST)) return false;

        state.anchor = hit.position();
        // This overwrites any pull in progress, so a newer anchor replaces the old one.
        state.ticksLeft = MAX_PULL_TICKS;
        state.lastGrappleTick = now;
        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    net.minecraft.sounds.SoundEvents.CROSSBOW_LOADING_END.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.4f);
            // A small spark where the hook bites into the rock.
            level.sendParticles(ParticleTypes.CRIT,
                    hit.position().x, hit.position().y, hit.position().z,
                    10, 0.12, 0.12, 0.12, 0.05);
        }
        return true;
    }

    /** A grapple that met no terrain: play a normal crossbow shot sound, no pull. */
    private static void miss(ServerPlayer player) {
        // A null player argument sends the sound to everyone nearby, the shooter included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.CROSSBOW_SHOOT,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.45f, 1.8f);
    }

    // --- per-tick pull -----------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Pull state = PULLS.get(player);
        if (state == null || state.anchor == null) return;

        // A disabled config / dead player / arrival / timeout all end the pull cleanly so
        // no stray anchor lingers.
        if (!SmoothTerrainConfigManager.isCombatGrappleEnabled() || !player.isAlive()) {
            release(state);
            return;
        }
        Vec3 toAnchor = state.anchor.subtract(player.position());
        double distance = toAnchor.length();
        // Arrival is tested first and short-circuits without spending a tick. The post-decrement
        // lets a fresh 50-tick pull push on 50 ticks and release on the 51st.
        if (distance <= ARRIVAL_DISTANCE || state.ticksLeft-- <= 0) {
            release(state);
            return;
        }

        // Distance is above 1.6 here, so the division is always defined.
        Vec3 direction = toAnchor.scale(1.0 / distance);
        // The pull adds to the current motion, so gravity and momentum still carry. The cap then
        // bounds the total speed, not just the pull: a speed of 1.0 is scaled down to 0.85.
        Vec3 velocity = player.getDeltaMovement().add(direction.scale(PULL_STRENGTH));
        double speed = velocity.length();
        if (speed > MAX_PULL_SPEED) {
            velocity = velocity.scale(MAX_PULL_SPEED / speed);
        }
        player.setDeltaMovement(velocity);
        // A server-side velocity change on a player only reaches the client through the motion
        // packet sent below.
        player.hurtMarked = true;
        // Fall distance is reset on every tick of the pull, not just at the end.
        player.resetFallDistance(); // graceful arrival, no fall damage for the brief pull
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    /** End an entity's grapple without resolving. */
    public static void cancel(LivingEntity entity) {
        Pull state = PULLS.get(entity);
        if (state != null) release(state);
    }

    /**
     * The entry and lastGrappleTick are kept, so the cooldown still applies after a release.
     */
    private static void release(Pull state) {
        state.anchor = null;
        state.ticksLeft = 0;
    }

    /** Whether {@code entity} is currently being pulled toward an anchor. */
    public static boolean isPulling(LivingEntity entity) {
        Pull state = PULLS.get(entity);
        return state != null && state.anchor != null;
    }

    /** Drop all grapple state. */
    public static void clear() {
        // This also drops every cooldown, so any player may grapple again at once.
        PULLS.clear();
    }
}
