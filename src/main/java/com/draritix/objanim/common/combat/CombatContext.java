package com.draritix.objanim.common.combat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Footing for both sides of one attack, plus how far above his target the attacker stands.
 *
 * <p>Strength scaling is applied later, by {@link FootingRules}; the context itself
 * carries facts only.</p>
 *
 * @param attacker      what the attacker stands on
 * @param target        what the target stands on
 * @param heightAdvantage attacker Y minus target Y; positive means hitting down
 */
public record CombatContext(
        CombatFooting attacker,
        CombatFooting target,
        double heightAdvantage) {

    /** A matchup with nothing to estimate on either side. */
    public static final CombatContext NEUTRAL = new CombatContext(
            CombatFooting.FLAT, CombatFooting.FLAT, 0.0);

    /**
     * Footing survives three ticks. Measuring costs a collision probe, and a fight asks for
     * the same footing many times in a row.
     */
    private static final int CACHE_TICKS = 3;

    /** One cached footing reading and the tick it was taken at. */
    private static final class Cached {
        CombatFooting footing;
        long tick;
    }

    /** Weak keys so the cache never keeps dead entities alive. */
    private static final Map<Entity, Cached> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Context for any pair of combatants. */
    public static CombatContext of(Entity attacker, Entity target) {
        // Either side missing gives NEUTRAL, whose footings are both unmeasured, so isNeutral() is
        // true and callers skip the math.
        if (attacker == null || target == null) {
            return NEUTRAL;
        }
        // Example: attacker at Y 70 and target at Y 67 gives +3, hitting down.
        return new CombatContext(
                footingOf(attacker),
                footingOf(target),
                attacker.getY() - target.getY());
    }

    /** Cached footing for one entity. Reads are cheap; rebuilds are bounded by {@code CACHE_TICKS}. */
    public static CombatFooting footingOf(Entity entity) {
        if (entity == null || entity.level() == null) {
            return CombatFooting.FLAT;
        }
        long now = entity.level().getGameTime();
        Cached cached = CACHE.get(entity);
        // With CACHE_TICKS 3, a reading taken at 100 is served on ticks 100 to 102 and remeasured
        // at 103. The now >= tick test rejects an entry stamped later than the current time, for
        // example after the clock is set back, which would otherwise look fresh forever.
        if (cached != null && now - cached.tick < CACHE_TICKS && now >= cached.tick) {
            return cached.footing;
        }
        CombatFooting fresh = CombatFooting.measure(entity);
        // The existing holder is reused on refresh; the put covers the first reading.
        if (cached == null) {
            cached = new Cached();
        }
        cached.footing = fresh;
        cached.tick = now;
        CACHE.put(entity, cached);
        return fresh;
    }

    /** True when neither side reported anything usable. Skip all math, change nothing. */
    public boolean isNeutral() {
        // One measured side is enough to run the footing math.
        return !attacker.measured() && !target.measured();
    }

    /** Drops every cached reading. */
    public static void clearCache() {
        CACHE.clear();
    }
}
