package com.draritix.objanim.common.combat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Server-side record of which entities are currently <em>holding a guard stance</em>
 * with a sword raised. Each hold is valid until an expiry tick and must be refreshed
 * to stay active; the sword-block gate reads {@link #isGuarding} to decide whether a
 * blow is parried.
 */
public final class SwordGuardState {
    /** Ticks a guard intent stays valid without a refresh. */
    private static final int GUARD_TIMEOUT_TICKS = 10;

    private SwordGuardState() {
    }

    /**
     * Weak keys let a removed entity drop out without a release call. The synchronized wrapper
     * guards access from more than one thread.
     */
    private static final Map<LivingEntity, Long> HELD_UNTIL =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Marks {@code entity} as holding a guard through {@code now + GUARD_TIMEOUT_TICKS}. */
    public static void hold(LivingEntity entity, long now) {
        if (entity == null) {
            return;
        }
        // This overwrites any earlier expiry, so each refresh restarts the window. A hold at tick
        // 100 keeps guard through tick 109.
        HELD_UNTIL.put(entity, now + GUARD_TIMEOUT_TICKS);
    }

    /** Clears {@code entity}'s guard intent immediately. */
    public static void release(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        HELD_UNTIL.remove(entity);
    }

    /** Whether {@code entity} is currently holding a guard stance. */
    public static boolean isGuarding(LivingEntity entity, long now) {
        if (entity == null) {
            return false;
        }
        Long until = HELD_UNTIL.get(entity);
        if (until == null) {
            return false;
        }
        // Expiry is exclusive. Stale entries are only removed here, on the first read after they
        // lapse.
        if (now >= until) {
            HELD_UNTIL.remove(entity);
            return false;
        }
        return true;
    }

    public static void clear() {
        HELD_UNTIL.clear();
    }
}
