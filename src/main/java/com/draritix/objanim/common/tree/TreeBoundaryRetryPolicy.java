/*
 * Runs a small state machine for a tree waiting to retry a collision. The caller passes its State
 * to tick each tick, and the returned Attempt.state is the State for the next call. A waiting
 * state counts down from 20. The tick that finds one tick left, or any explicit wake, yields a
 * retry and a fresh 20-tick wait. States and attempts come from precomputed tables, so tick
 * returns shared instances.
 */
package com.draritix.objanim.common.tree;

/**
 * Deterministic retry cadence for one rigid tree that is held in place while
 * waiting.  Each tick decrements the cooldown, while an explicit wake triggers
 * an immediate retry.
 */
final class TreeBoundaryRetryPolicy {
	static final int RETRY_INTERVAL_TICKS = 20;

	/**
	 * When not waiting, collision is retried on every tick and the pose is not pinned.
	 */
	private static final Attempt READY_ATTEMPT = new Attempt(State.READY, true, false);
	private static final Attempt RETRY_ATTEMPT =
			new Attempt(State.WAITING_FULL_INTERVAL, true, true);
	private static final Attempt[] HOLD_ATTEMPTS = buildHoldAttempts();

	private TreeBoundaryRetryPolicy() {
	}

	static State ready() {
		return State.READY;
	}

	static State unloaded() {
		return State.WAITING_FULL_INTERVAL;
	}

	static State resolved() {
		return State.READY;
	}

	/**
	 * Example: unloaded() gives waiting(20). Ticks without a wake step it to 19, 18 and so on down
	 * to 1. The twentieth tick finds 1 and returns RETRY_ATTEMPT, with retryCollision true and the
	 * wait back at 20.
	 */
	static Attempt tick(State state, boolean explicitWake) {
		// A null state is treated as READY.
		State current = state == null ? State.READY : state;
		if (!current.waiting()) {
			return READY_ATTEMPT;
		}
		if (!explicitWake && current.ticksUntilRetry() > 1) {
			// HOLD_ATTEMPTS[n] holds waiting(n), so indexing with ticksUntilRetry - 1 moves one
			// step down without retrying.
			return HOLD_ATTEMPTS[current.ticksUntilRetry() - 1];
		}
		return RETRY_ATTEMPT;
	}

	private static Attempt[] buildHoldAttempts() {
		// Slot 0 stays null. tick reads only indexes 1 to 19, because it gets here only when
		// ticksUntilRetry is above 1.
		Attempt[] attempts = new Attempt[RETRY_INTERVAL_TICKS + 1];
		for (int remaining = 1; remaining <= RETRY_INTERVAL_TICKS; remaining++) {
			attempts[remaining] = new Attempt(
					State.waiting(remaining),
					false,
					true);
		}
		return attempts;
	}

	record State(boolean waiting, int ticksUntilRetry) {
		private static final State READY = new State(false, 0);
		private static final State[] WAITING_BY_COOLDOWN = buildWaitingStates();
		private static final State WAITING_FULL_INTERVAL =
				WAITING_BY_COOLDOWN[RETRY_INTERVAL_TICKS];

		/**
		 * Non-waiting states always carry 0 ticks, and waiting ones are clamped to 1..20. So new
		 * State(true, 0) becomes 1 tick and new State(true, 50) becomes 20.
		 */
		State {
			if (!waiting) {
				ticksUntilRetry = 0;
			} else {
				ticksUntilRetry = Math.max(1, Math.min(
						RETRY_INTERVAL_TICKS,
						ticksUntilRetry));
			}
		}

		/**
		 * Clamps the same way as the constructor, then returns the shared cached instance.
		 */
		static State waiting(int ticksUntilRetry) {
			int bounded = Math.max(1, Math.min(
					RETRY_INTERVAL_TICKS,
					ticksUntilRetry));
			return WAITING_BY_COOLDOWN[bounded];
		}

		private static State[] buildWaitingStates() {
			State[] states = new State[RETRY_INTERVAL_TICKS + 1];
			for (int remaining = 1; remaining <= RETRY_INTERVAL_TICKS; remaining++) {
				states[remaining] = new State(true, remaining);
			}
			return states;
		}

		boolean holdExactPose() {
			return waiting;
		}
	}

	record Attempt(State state, boolean retryCollision, boolean holdExactPose) {
		/**
		 * A null state becomes READY. holdExactPose always ends equal to state.waiting(), whatever
		 * value was passed in.
		 */
		Attempt {
			state = state == null ? State.READY : state;
			holdExactPose = state.waiting() || holdExactPose;
			if (!state.waiting()) {
				holdExactPose = false;
			}
		}
	}
}
