package com.draritix.objanim.common.combat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Volatile per-entity combat state.
 *
 * <p>Nothing here is persisted. The {@link WeakHashMap} releases an entry
 * once its entity is no longer referenced anywhere else.
 */
public final class ParryState {
	private ParryState() {}

	private static final class State {
		/** {@code -1} means "never", which is why this is not simply a duration. */
		long lastParryTick = -1L;
		long riposteUntilTick = -1L;
		long staggerUntilTick = -1L;
	}

	/**
	 * Only access to the map is synchronized. The fields of a State are read and written without a
	 * lock.
	 */
	private static final Map<LivingEntity, State> STATES =
			Collections.synchronizedMap(new WeakHashMap<>());

	private static State state(LivingEntity entity) {
		// Creates an entry on first use, so even a read through lastParryTick adds one. The query
		// methods below use get so they create nothing.
		return STATES.computeIfAbsent(entity, unused -> new State());
	}

	public static long lastParryTick(LivingEntity entity) {
		if (entity == null) return -1L;
		return state(entity).lastParryTick;
	}

	public static void recordParry(LivingEntity defender, long now) {
		if (defender == null) return;
		State s = state(defender);
		s.lastParryTick = now;
		// A successful parry opens a riposte window of 30 ticks.
		s.riposteUntilTick = now + ParryRules.RIPOSTE_TICKS;
	}

	/** A failed attempt still starts the cooldown — that is what makes spamming pointless. */
	public static void recordFailedAttempt(LivingEntity defender, long now) {
		if (defender == null) return;
		state(defender).lastParryTick = now;
	}

	public static void stagger(LivingEntity attacker, long now) {
		if (attacker == null) return;
		// The stagger lasts 24 ticks. isStaggered uses a strict comparison, so at tick now + 24 it
		// is already over.
		state(attacker).staggerUntilTick = now + ParryRules.STAGGER_TICKS;
	}

	public static boolean isStaggered(LivingEntity entity, long now) {
		if (entity == null) return false;
		State s = STATES.get(entity);
		// An entity with no entry has never been staggered.
		return s != null && now < s.staggerUntilTick;
	}

	public static double riposteMultiplier(LivingEntity entity, long now) {
		if (entity == null) return 1.0;
		State s = STATES.get(entity);
		if (s == null) return 1.0;
		return ParryRules.riposteMultiplier(now, s.riposteUntilTick);
	}

	public static void consumeRiposte(LivingEntity entity) {
		if (entity == null) return;
		State s = STATES.get(entity);
		// -1 puts the end tick in the past for any non-negative tick, so the bonus is spent after
		// one use.
		if (s != null) s.riposteUntilTick = -1L;
	}

	public static void clear() {
		STATES.clear();
	}
}
