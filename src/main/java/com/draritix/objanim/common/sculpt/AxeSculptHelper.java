package com.draritix.objanim.common.sculpt;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Utility for determining whether a vanilla block is suitable for axe sculpting.
 * Wood-type blocks (logs, wood, planks, stems, hyphae) qualify, as do other
 * axe-mineable blocks except leaves and saplings.
 */
public final class AxeSculptHelper {

    private AxeSculptHelper() {}

    /**
     * Returns true if the given block state should be sculptable with an axe.
     * Excludes already-sculpted blocks.
     */
    public static boolean isAxeSculptable(BlockState state) {
        if (state.getBlock() instanceof SculptedBlock) return false;
        if (state.getBlock() instanceof ShovelSculptedBlock) return false;

        // Accept log-like blocks by description id patterns
        var name = state.getBlock().getDescriptionId().toLowerCase();
        if (name.contains("log") || name.contains("wood") || name.contains("plank") ||
            name.contains("stem") || name.contains("hyphae")) {
            return true;
        }
        // Also accept other axe-mineable blocks (not leaves, not saplings)
        if (state.is(BlockTags.MINEABLE_WITH_AXE) &&
            !name.contains("leaves") && !name.contains("sapling")) {
            return true;
        }
        return false;
    }
}
