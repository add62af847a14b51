package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.AABB;

/**
 * Shared pickup predicates for settled harvest debris.
 */
final class TreePiecePickup {
    /** Number of ticks between pickup polls of a single piece. */
    static final int POLL_INTERVAL_TICKS = 4;
    /** Small reach assumption applied only to the conservative broad phase. */
    static final double CONTACT_MARGIN = 0.15D;

    private TreePiecePickup() {
    }

    /** Staggers polling by entity id so pieces do not all poll on the same tick. */
    static boolean pollDue(final long gameTime, final int entityId) {
        // floorMod stays non-negative for negative ids or times. Any piece is due on exactly one
        // of every four consecutive ticks, and ids that differ by one fall on different ticks.
        return Math.floorMod(gameTime + entityId, POLL_INTERVAL_TICKS) == 0L;
    }

    /**
     * Cheap, conservative upper bound for human pickup; invalid or
     * non-positive mass is never portable.
     */
    static boolean portable(final float woodVolume) {
        // The 1.5 limit is inclusive. NaN and infinities fail isFinite before any comparison.
        return Float.isFinite(woodVolume) && woodVolume > 0.0F
                && woodVolume <= TreeHarvest.PORTABLE_LIMIT;
    }

    /**
     * Players collecting harvest debris receive the mass-derived yield.
     * Creative interaction clears the physical piece without granting wood.
     */
    static boolean grantsHarvestLoot(final boolean creative) {
        return !creative;
    }

    /** Any player whose volume overlaps the remote piece is collectable. */
    static AABB searchBounds(final AABB exactPieceBounds) {
        // Inflating by 0.15 on every side: a 3-wide piece is searched over 3.3.
        return exactPieceBounds.inflate(CONTACT_MARGIN);
    }
}
