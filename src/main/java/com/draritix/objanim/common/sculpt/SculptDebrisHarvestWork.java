/*
 * Tracks incremental mining of one settled debris payload as fixed-point work units, so progress
 * can be saved and resumed. advance gates each hit on the caller's checks, a per-payload cooldown
 * and valid mass, hardness and tool speed. It then adds work scaled by tool speed, caps it at a
 * target derived from mass and hardness, and reports the durability charges owed for newly crossed
 * thresholds. State is tied to a payload key from key(): a different key discards earlier
 * progress, and save and load keep only states with a nonzero key and positive work.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Save-safe mining work for settled debris. */
final class SculptDebrisHarvestWork {
    /**
     * Minimum ticks between accepted hits; each hit also credits this many ticks of tool speed.
     */
    static final int MIN_HIT_INTERVAL_TICKS = 4;
    /**
     * Fixed-point scale that lets fractional tick counts survive as whole work units.
     */
    private static final long WORK_SCALE = 1024L;
    /**
     * Ticks of work per point of hardness for one block of mass, with a floor of one tick.
     */
    private static final double VANILLA_CORRECT_TOOL_DIVISOR = 30.0d;
    private static final double MAX_TOOL_SPEED = 256.0d;
    private static final String NBT_KEY = "PayloadKey";
    private static final String NBT_WORK = "WorkUnits";
    private static final String NBT_LAST_HIT = "LastHitGameTime";
    private static final String NBT_DURABILITY = "DurabilityCharged";

    private SculptDebrisHarvestWork() {
    }

    /**
     * A lastHitGameTime of Long.MIN_VALUE means no hit has been recorded yet.
     */
    record State(long payloadKey, long workUnits, long lastHitGameTime,
            int durabilityCharged) {}

    record Advance(boolean accepted, boolean complete, State state, long targetWorkUnits,
            int durabilityToCharge) {
        /**
         * An advance that completes must also be accepted.
         */
        Advance {
            if (state == null || targetWorkUnits < 0L || durabilityToCharge < 0
                    || (complete && !accepted))
                throw new IllegalArgumentException("Invalid detached harvest advance");
        }
    }

    /**
     * Key 0 marks no payload, since key() never returns 0.
     */
    static State empty() { return new State(0L, 0L, Long.MIN_VALUE, 0); }

    /** Advances only when the activity, rest, density-hit, permission and harvest checks all pass. */
    static Advance advance(boolean active, boolean inputResting, boolean structuredDensitySelection,
            boolean playerPermission, boolean harvestCapabilityAccepted,
            State previous, long payloadKey, int massUnits, float hardness, float toolSpeed,
            long gameTime) {
        State state = valid(previous) ? previous : empty();
        // Any failed check rejects the hit, returning the validated previous state (or empty)
        // unchanged with target 0.
        if (!active || !inputResting || !structuredDensitySelection || !playerPermission
                || !harvestCapabilityAccepted || payloadKey == 0L
                || massUnits <= 0 || massUnits > 2162656
                || !Float.isFinite(hardness) || hardness < 0.0f || !Float.isFinite(toolSpeed)
                || toolSpeed <= 0.0f || gameTime < 0L)
            return new Advance(false, false, state, 0L, 0);
        // Progress for a different payload is dropped, which also clears its cooldown.
        if (state.payloadKey != payloadKey) state = empty();
        if (state.lastHitGameTime != Long.MIN_VALUE) {
            long elapsed = gameTime - state.lastHitGameTime;
            // A clock that went backwards counts as not ready; the rejection still reports the
            // current target.
            if (elapsed < 0L || elapsed < MIN_HIT_INTERVAL_TICKS)
                return new Advance(false, false, state, target(massUnits, hardness), 0);
        }
        long target = target(massUnits, hardness);
        // target returns -1 for non-finite or overflowing work, which rejects the hit.
        if (target <= 0L)
            return new Advance(false, false, state, 0L, 0);
        double speed = Math.min(MAX_TOOL_SPEED, toolSpeed);
        // A tool speed of 1 gives round(1 × 1024 × 4) = 4096 units per hit.
        long perHit = Math.max(1L, Math.round(speed * WORK_SCALE * MIN_HIT_INTERVAL_TICKS));
        // After a reset the state's key is 0, so current is 0; otherwise the stored work is
        // clamped to a target that may have shrunk.
        long current = state.payloadKey == payloadKey
                ? Math.min(state.workUnits, target)
                : 0L;
        // Snaps to the target once one more hit would reach or pass it. One block of mass at
        // hardness 1.5 targets ceil(1 × 45 × 1024) = 46080 units, so at 4096 per hit the 12th hit
        // completes it.
        long next = current >= target - perHit ? target : current + perHit;
        // One durability charge per started block of mass (65536 mass units).
        int totalCharges = Math.max(1, (massUnits + SculptVolumeField.MASS_UNITS_PER_BLOCK - 1) / SculptVolumeField.MASS_UNITS_PER_BLOCK);
        // Charges already billed, clamped to the current total.
        int currentCharges = state.payloadKey == payloadKey
                ? Math.min(state.durabilityCharged, totalCharges)
                : 0;
        int targetCharges = durabilityAtProgress(next, target, totalCharges);
        // Only thresholds crossed since the last recorded count are billed, while the state stores
        // the cumulative count.
        int charges = Math.max(0, targetCharges - currentCharges);
        State updated = new State(payloadKey, next, gameTime, targetCharges);
        return new Advance(true, next >= target, updated, target, charges);
    }

    /** True when the hit cooldown for this payload has elapsed, or none is recorded for it. */
    static boolean cooldownReady(State previous, long payloadKey, long gameTime) {
        // Applies the same cooldown rule as advance, without the other checks.
        if (payloadKey == 0L || gameTime < 0L) return false;
        State state = valid(previous) ? previous : empty();
        return state.payloadKey != payloadKey || state.lastHitGameTime == Long.MIN_VALUE
                || gameTime - state.lastHitGameTime >= MIN_HIT_INTERVAL_TICKS;
    }

    /** FNV-style key over the payload hash, revision and masses; never zero. */
    static long key(long payloadContentHash, long payloadRevision, int structuralMass, int legacyRemainderMass) {
        // Uses the 64-bit FNV-1a offset basis and prime, but XORs each whole 64-bit value at once
        // rather than byte by byte; the int masses are sign-extended.
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, payloadContentHash);
        hash = mix(hash, payloadRevision);
        hash = mix(hash, structuralMass);
        hash = mix(hash, legacyRemainderMass);
        // Remaps 0 to 1 because 0 is reserved as the no-payload marker.
        return hash == 0L ? 1L : hash;
    }

    static CompoundTag save(State state) {
        CompoundTag tag = new CompoundTag();
        // A state with nothing worth resuming is written as an empty tag, which load reads back as
        // empty().
        if (!valid(state) || state.payloadKey == 0L || state.workUnits <= 0L) return tag;
        tag.putLong(NBT_KEY, state.payloadKey);
        tag.putLong(NBT_WORK, state.workUnits);
        tag.putLong(NBT_LAST_HIT, state.lastHitGameTime);
        tag.putInt(NBT_DURABILITY, state.durabilityCharged);
        return tag;
    }

    static State load(CompoundTag tag) {
        // All four entries must exist with exactly these tag types; otherwise progress restarts.
        if (tag == null || !tag.contains(NBT_KEY, Tag.TAG_LONG)
                || !tag.contains(NBT_WORK, Tag.TAG_LONG)
                || !tag.contains(NBT_LAST_HIT, Tag.TAG_LONG)
                || !tag.contains(NBT_DURABILITY, Tag.TAG_INT))
            return empty();
        State state = new State(tag.getLong(NBT_KEY), tag.getLong(NBT_WORK),
                tag.getLong(NBT_LAST_HIT), tag.getInt(NBT_DURABILITY));
        // Loaded values pass the same checks as live state.
        return valid(state) && state.payloadKey != 0L && state.workUnits > 0L
                ? state : empty();
    }

    private static long target(int massUnits, float hardness) {
        double blockMass = massUnits / 65536.0d;
        // Hardness 1.5 gives 45 ticks, and hardness 0 still counts as 1 tick.
        double vanillaTicks = Math.max(1.0d, hardness * VANILLA_CORRECT_TOOL_DIVISOR);
        double scaled = Math.ceil(blockMass * vanillaTicks * WORK_SCALE);
        if (!Double.isFinite(scaled) || scaled <= 0.0d || scaled >= Long.MAX_VALUE)
            return -1L;
        return (long) scaled;
    }

    /**
     * Number of durability charges earned at the given progress, with the charge
     * thresholds spread evenly across the target work.
     */
    static int durabilityAtProgress(long progress, long target, int massCharges) {
        // Zero progress, progress beyond the target, or more than 33 charges yields 0; 33 is also
        // the cap enforced by valid.
        if (progress <= 0L || target <= 0L || progress > target
                || massCharges <= 0 || massCharges > 33)
            return 0;
        long quotient = target / massCharges;
        long remainder = target % massCharges;
        int charges = 0;
        for (int charge = 1; charge <= massCharges; charge++) {
            long completed = charge - 1L;
            // Charge c needs progress of at least (c-1) times target/massCharges, with the
            // remainder spread across charges, plus 1, so the first charge is earned at progress
            // 1. A target of 46080 with 2 charges has thresholds 1 and 23041.
            long threshold = completed * quotient
                    + (completed * remainder) / massCharges + 1L;
            if (progress < threshold) break;
            charges = charge;
        }
        return charges;
    }

    private static boolean valid(State state) {
        // lastHitGameTime must be either the no-hit marker or a non-negative tick.
        return state != null && state.workUnits >= 0L
                && state.durabilityCharged >= 0
                && state.durabilityCharged <= 33
                && (state.lastHitGameTime == Long.MIN_VALUE
                || state.lastHitGameTime >= 0L);
    }

    private static long mix(long hash, long value) {
        // XORs in the value, then multiplies by the FNV prime, wrapping on overflow.
        hash ^= value;
        return hash * 0x100000001b3L;
    }
}
