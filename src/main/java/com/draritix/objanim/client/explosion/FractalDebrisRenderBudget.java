/*
 * Keeps a per-frame fragment allowance shared through static state. beginFrame refills it from
 * config, giving zero when disabled and clamping negatives. claim grants each caller a share by
 * distance, and releaseUnused returns fragments that were not drawn.
 */
package com.draritix.objanim.client.explosion;

import com.draritix.objanim.common.explosion.FractalDebrisConfigManager;

final class FractalDebrisRenderBudget {
    private static int remaining;

    private FractalDebrisRenderBudget() {
    }

    static void beginFrame() {
        FractalDebrisConfigManager config = FractalDebrisConfigManager.getInstance();
        remaining = config.isEnabled() ? Math.max(0, config.getMaxTotalFragments()) : 0;
    }

    static int claim(int active, double distanceSquared) {
        if (active <= 0 || remaining <= 0 || distanceSquared > 128.0D * 128.0D) {
            return 0;
        }

        // At 60 blocks (3600 squared), 3600 is above 48² = 2304 and not above 72² = 5184, so the
        // cap is 48. Within 24 blocks no distance cap applies.
        int distanceLimit = distanceSquared > 72.0D * 72.0D
                ? 24
                : distanceSquared > 48.0D * 48.0D
                ? 48
                : distanceSquared > 24.0D * 24.0D ? 96 : active;
        // granted never exceeds remaining, so remaining never drops below zero.
        int granted = Math.min(remaining, Math.min(active, distanceLimit));
        remaining -= granted;
        return granted;
    }

    static void releaseUnused(int count) {
        if (count > 0) {
            remaining += count;
        }
    }
}
