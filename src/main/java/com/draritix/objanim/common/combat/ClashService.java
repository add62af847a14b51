package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;
import com.draritix.objanim.network.ClashResultPacket;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Sword clashes and shield bashes.
 *
 * <h3>Sword hits sword → clash</h3>
 *
 * <p>A defender who committed inside the clash window, or who swung at the attacker in the same beat,
 * cancels the incoming hit: both fighters are pushed apart and the attacker is rattled.</p>
 *
 * <h3>Shield → bash</h3>
 *
 * <p>Pushes the living entity in front of the player and breaks its guard. It has its own cooldown and
 * stamina cost.</p>
 */
@EventBusSubscriber(modid = "objanim")
public final class ClashService {
    /** Furthest distance between the fighters at which a clash still counts. */
    private static final double CLASH_REACH = 4.5D;

    private ClashService() {
    }

    /**
     * Commits the player to a clash, or bashes when a shield is held.
     *
     * @return whether a commitment or a bash happened
     */
    public static boolean tryCommit(ServerPlayer player) {
        // The clash config gates both commit and bash.
        if (player == null || !SmoothTerrainConfigManager.isCombatClashEnabled()) {
            return false;
        }
        if (player.isSpectator() || !player.isAlive()) {
            return false;
        }

        ItemStack mainHand = player.getMainHandItem();
        // The shield check runs before the sword check, so a sword with an offhand shield bashes.
        boolean shieldUp = mainHand.canPerformAction(ItemAbilities.SHIELD_BLOCK)
                || player.getOffhandItem().canPerformAction(ItemAbilities.SHIELD_BLOCK);
        if (shieldUp) {
            // A shield in either hand turns the commitment into a bash.
            return tryBash(player);
        }
        if (!mainHand.is(ItemTags.SWORDS)) {
            return false;
        }

        long now = player.level().getGameTime();
        // Cooldown and stamina are checked before spending, so a refused commit costs nothing.
        if (!ClashRules.canCommit(now, ClashState.lastCommitTick(player),
                SurfaceNetSkillStats.stamina(player))) {
            return false;
        }
        if (!SurfaceNetSkillStats.trySpendStamina(player, ClashRules.STAMINA_COST)) {
            return false;
        }

        // The commitment is recorded only once the stamina has actually been spent.
        ClashState.commit(player, now);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.35F, 1.7F);
        return true;
    }

    /**
     * Keeps the sword guard up while the player holds a sword; releases it otherwise.
     */
    public static void holdGuard(ServerPlayer player) {
        // Guarding has its own config switch, separate from clashes.
        if (player == null || !SmoothTerrainConfigManager.isCombatSwordBlockEnabled()) {
            return;
        }
        if (player.isSpectator() || !player.isAlive()) {
            return;
        }
        // Switching away from a sword drops the guard at once.
        if (!player.getMainHandItem().is(ItemTags.SWORDS)) {
            SwordGuardState.release(player);
            return;
        }
        SwordGuardState.hold(player, player.level().getGameTime());
    }

    /**
     * A shield bash: pushes the living entity most directly in front of the player and breaks its guard.
     */
    private static boolean tryBash(ServerPlayer player) {
        long now = player.level().getGameTime();
        if (!ClashRules.canBash(now, ClashState.lastBashTick(player),
                SurfaceNetSkillStats.stamina(player))) {
            return false;
        }
        if (!SurfaceNetSkillStats.trySpendStamina(player, ClashRules.BASH_STAMINA_COST)) {
            return false;
        }
        // The cooldown starts and the stamina is spent even when no target is found; a missed bash
        // still returns true.
        ClashState.recordBash(player, now);

        LivingEntity target = nearestInFront(player, 3.2D);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9F, 0.75F);
        if (target == null) {
            return true;
        }

        // The guard breaks even if the push below is skipped.
        ClashState.breakGuard(target, now);
        Vec3 away = target.position().subtract(player.position());
        double horizontal = Math.sqrt(away.x * away.x + away.z * away.z);
        // With a target straight above or below there is no horizontal direction, so there is no
        // push.
        if (horizontal > 0.0001D) {
            target.push(away.x / horizontal * ClashRules.BASH_PUSH, 0.18D,
                    away.z / horizontal * ClashRules.BASH_PUSH);
            // hurtMarked flags the velocity change for syncing. A pushed player also gets the
            // motion packet directly.
            target.hurtMarked = true;
            if (target instanceof ServerPlayer pushed) {
                pushed.connection.send(new ClientboundSetEntityMotionPacket(pushed));
            }
        }

        if (player.level() instanceof ServerLevel level) {
            ClashResultPacket.sendNear(level, midpoint(player, target), true);
        }
        return true;
    }

    /**
     * Cancels a sword hit that meets a committed or mutual clash.
     *
     * <p>HIGHEST, so the clash is decided before other handlers touch the hit.</p>
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!SmoothTerrainConfigManager.isCombatClashEnabled()) {
            return;
        }
        LivingEntity defender = event.getEntity();
        // Clash state is decided on the server only.
        if (defender == null || defender.level().isClientSide()) {
            return;
        }
        // Clashes exist for melee only.
        if (event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
            return;
        }
        Entity attackerEntity = event.getSource().getEntity();
        if (!(attackerEntity instanceof LivingEntity attacker)) {
            return;
        }
        // Only hits dealt directly by the attacker count. Damage routed through another entity is
        // ignored.
        if (event.getSource().getDirectEntity() != attackerEntity) {
            return;
        }
        long now = defender.level().getGameTime();

        // A broken guard cannot clash.
        if (ClashState.isGuardBroken(defender, now)) {
            return;
        }

        // Both fighters must hold swords in the main hand.
        if (!holdsSword(defender) || !holdsSword(attacker)) {
            return;
        }

        // The defender's ping widens only the commit window, never the mutual check.
        int latency = ParryRules.latencyCorrectionTicks(latencyOf(defender));
        boolean committed = ClashRules.windowOpen(now, ClashState.committedTick(defender), latency);
        // Both fighters were already swinging: the hits are the clash, and the defender does not need
        // to have pressed anything.
        boolean mutual = !committed && ClashRules.isMutual(now, ClashState.lastAttackTick(defender));
        if (!committed && !mutual) {
            return;
        }
        // The distance check comes before consumption, so a clash out of reach leaves the
        // commitment live.
        if (defender.distanceToSqr(attacker) > CLASH_REACH * CLASH_REACH) {
            return;
        }

        // Consuming the commitment means one commitment cancels at most one hit.
        if (committed) {
            ClashState.consumeCommitment(defender);
        }
        event.setCanceled(true);

        // The attacker is rattled; in a mutual clash the defender is too.
        ClashState.rattle(attacker, now);
        if (mutual) {
            ClashState.rattle(defender, now);
        }
        shove(defender, attacker);
        announce(defender, attacker);
    }

    /**
     * Records a sword swing that reached the target.
     *
     * <p>LOWEST, and cancelled hits never reach it, so only swings that were not clashed are recorded.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recordSwing(LivingIncomingDamageEvent event) {
        if (!SmoothTerrainConfigManager.isCombatClashEnabled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == null || target.level().isClientSide()) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        if (event.getSource().getDirectEntity() != attacker) {
            return;
        }
        if (!holdsSword(attacker)) {
            return;
        }
        // This attacker's tick is later read as the defender's lastAttackTick when roles swap in a
        // mutual check.
        ClashState.recordAttack(attacker, target.level().getGameTime());
    }

    /**
     * What a rattle actually costs the attacker: part of the damage of each blow while it lasts.
     *
     * <p>LOW, so it scales the amount earlier handlers have settled.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void applyRattle(LivingIncomingDamageEvent event) {
        if (!SmoothTerrainConfigManager.isCombatClashEnabled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == null || target.level().isClientSide()) {
            return;
        }
        // Unlike the other handlers, this applies to any damage with a living source, with no
        // sword or direct-hit check.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }

        double multiplier = ClashState.rattleMultiplier(attacker, target.level().getGameTime());
        // The amount is left untouched when the attacker is not rattled.
        if (multiplier != 1.0D) {
            event.setAmount((float) (event.getAmount() * multiplier));
        }
    }

    private static boolean holdsSword(LivingEntity entity) {
        return entity.getMainHandItem().is(ItemTags.SWORDS);
    }

    /** The player's reported latency, never negative; 0 for anything that is not a connected player. */
    private static int latencyOf(LivingEntity entity) {
        // A player without a connection counts as 0 latency.
        return entity instanceof ServerPlayer player && player.connection != null
                ? Math.max(0, player.connection.latency())
                : 0;
    }

    private static void shove(LivingEntity defender, LivingEntity attacker) {
        Vec3 away = attacker.position().subtract(defender.position());
        double horizontal = Math.sqrt(away.x * away.x + away.z * away.z);
        // Fighters stacked on the same column are not shoved, but the hit has already been
        // cancelled.
        if (horizontal < 0.0001D) {
            return;
        }
        double nx = away.x / horizontal;
        double nz = away.z / horizontal;

        // The attacker moves along the defender-to-attacker direction and the defender moves the
        // opposite way, each with a small upward lift.
        attacker.push(nx * ClashRules.CLASH_PUSH, 0.12D, nz * ClashRules.CLASH_PUSH);
        defender.push(-nx * ClashRules.CLASH_PUSH, 0.12D, -nz * ClashRules.CLASH_PUSH);
        attacker.hurtMarked = true;
        defender.hurtMarked = true;
        sendMotion(attacker);
        sendMotion(defender);
    }

    private static void sendMotion(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
    }

    private static void announce(LivingEntity defender, LivingEntity attacker) {
        if (!(defender.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 at = midpoint(defender, attacker);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.45F, 1.85F);
        ClashResultPacket.sendNear(level, at, false);
    }

    private static Vec3 midpoint(LivingEntity a, LivingEntity b) {
        // Each entity contributes a point at 65% of its height, so effects appear around chest
        // level.
        return new Vec3(
                (a.getX() + b.getX()) * 0.5D,
                (a.getY() + a.getBbHeight() * 0.65D + b.getY() + b.getBbHeight() * 0.65D) * 0.5D,
                (a.getZ() + b.getZ()) * 0.5D
        );
    }

    /**
     * The living entity within {@code reach} that lies most directly along the player's look direction,
     * or {@code null} when none is inside the cone.
     */
    private static LivingEntity nearestInFront(Player player, double reach) {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getLookAngle();
        // The box is a coarse filter. The exact eye distance is checked per candidate below.
        AABB box = player.getBoundingBox().inflate(reach);
        LivingEntity best = null;
        // Only candidates with a cosine above 0.45, about 63° off the look direction, can be
        // chosen.
        double bestDot = 0.45D;
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, box,
                other -> other != player && other.isAlive() && !other.isSpectator())) {
            // The candidate is aimed at mid-height, measured from the player's eye.
            Vec3 toward = candidate.position().add(0.0D, candidate.getBbHeight() * 0.5D, 0.0D).subtract(eye);
            double length = toward.length();
            if (length > reach || length < 0.0001D) {
                continue;
            }
            double dot = toward.scale(1.0D / length).dot(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = candidate;
            }
        }
        return best;
    }
}
