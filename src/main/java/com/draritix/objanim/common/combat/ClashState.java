package com.draritix.objanim.common.combat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Non-persistent per-entity clash timing. Nothing here is saved: every window is a few
 * ticks long, so there is nothing worth restoring.
 *
 * <p>Keyed by {@link LivingEntity} in a weak map, so nothing needs cleanup when an entity
 * is unloaded and we never keep a strong reference alive.</p>
 *
 * <p>All timestamps are game-tick times from {@code level.getGameTime()}.</p>
 */
public final class ClashState {

    private ClashState() {
    }

    /** Mutable time markers for one entity. */
    private static final class State {
        /** Tick of the last clash commitment, or -1 once consumed. */
        long committedTick = -1L;
        /** Tick of the last clash commitment, kept even after it is consumed. */
        long lastCommitTick = -1L;
        /** Tick of the last shield bash, or -1. */
        long lastBashTick = -1L;
        /** Tick of the last attack swing any kind, or -1. */
        long lastAttackTick = -1L;
        /** Tick until which this entity's next clash is rattled, or -1. */
        long rattledUntilTick = -1L;
        /** Tick until which this entity's shield cannot block, or -1. */
        long guardBrokenUntilTick = -1L;
    }

    /**
     * Each map call is atomic under the wrapper's lock. The fields of a State are written outside
     * that lock.
     */
    private static final Map<LivingEntity, State> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Creates the entry on first use. Only the writers call this, so queries never add entities to
     * the map.
     */
    private static State state(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, unused -> new State());
    }

    /**
     * Read-only lookup: a null entity or one never written gives null, which each caller turns
     * into -1, 1.0 or false.
     */
    private static State peek(LivingEntity entity) {
        return entity == null ? null : STATES.get(entity);
    }

    // -- Clash commitment ---------------------------------------------------------------

    /** Records that {@code entity} has committed to a weapon clash at {@code now}. */
    public static void commit(LivingEntity entity, long now) {
        State s = state(entity);
        // Both markers move together. Only committedTick is reset by consumeCommitment, so
        // lastCommitTick still answers after a resolution.
        s.committedTick = now;
        s.lastCommitTick = now;
    }

    /**
     * Game tick of the most recent clash commitment, or -1 if none has been made since it was consumed.
     */
    public static long committedTick(LivingEntity entity) {
        State s = peek(entity);
        return s == null ? -1L : s.committedTick;
    }

    /**
     * Most recent clash commitment, kept after consumption. Unlike {@link #committedTick} this
     * is not reset by {@link #consumeCommitment}.
     */
    public static long lastCommitTick(LivingEntity entity) {
        State s = peek(entity);
        return s == null ? -1L : s.lastCommitTick;
    }

    /**
     * Marks the commitment as consumed by a clash resolution, so it cannot resolve twice.
     */
    public static void consumeCommitment(LivingEntity entity) {
        // An entity with no state has nothing to consume. Using peek avoids creating an entry just
        // to reset it.
        State s = peek(entity);
        if (s != null) {
            s.committedTick = -1L;
        }
    }

    // -- Attack timing ------------------------------------------------------------------

    /** Records an attack swing by {@code entity} at {@code now}. */
    public static void recordAttack(LivingEntity entity, long now) {
        state(entity).lastAttackTick = now;
    }

    /** Tick of the last attack swing, or -1 if none recorded. */
    public static long lastAttackTick(LivingEntity entity) {
        State s = peek(entity);
        return s == null ? -1L : s.lastAttackTick;
    }

    // -- Rattle (clash -> next clash speed penalty) -------------------------------------

    /** Rattles {@code entity}'s next clash for the following 16 ticks. */
    public static void rattle(LivingEntity entity, long now) {
        // Overwrites rather than extends: rattled at 100 gives 116, and a second rattle at 110
        // gives 126. How the window turns into a multiplier is up to ClashRules.
        state(entity).rattledUntilTick = now + ClashRules.RATTLE_TICKS;
    }

    /** Attack-speed multiplier for {@code entity}'s next clash at {@code now}. */
    public static double rattleMultiplier(LivingEntity entity, long now) {
        State s = peek(entity);
        // No state means never rattled: 1.0 without consulting ClashRules.
        if (s == null) {
            return 1.0;
        }
        return ClashRules.rattleMultiplier(now, s.rattledUntilTick);
    }

    // -- Shield bash --------------------------------------------------------------------

    /** Records a shield bash by {@code entity} at {@code now}. */
    public static void recordBash(LivingEntity entity, long now) {
        state(entity).lastBashTick = now;
    }

    /** Tick of the last shield bash, or -1. */
    public static long lastBashTick(LivingEntity entity) {
        State s = peek(entity);
        return s == null ? -1L : s.lastBashTick;
    }

    /** Breaks {@code entity}'s shield guard: it cannot block for the next 30 ticks. */
    public static void breakGuard(LivingEntity entity, long now) {
        // Overwrites rather than extends: broken at 100 and again at 110 gives 140, not 170.
        state(entity).guardBrokenUntilTick = now + ClashRules.BASH_GUARD_BREAK_TICKS;
    }

    /** True while {@code entity}'s shield is broken and so cannot block. */
    public static boolean isGuardBroken(LivingEntity entity, long now) {
        State s = peek(entity);
        // Exclusive end: broken at 100 refuses blocks on ticks 100 to 129 and allows them again at
        // 130. The -1 default never exceeds a non-negative game time.
        return s != null && now < s.guardBrokenUntilTick;
    }

    /** Forgets all timing state. */
    public static void clear() {
        STATES.clear();
    }
}
