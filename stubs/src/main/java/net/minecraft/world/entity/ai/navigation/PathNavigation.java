// Stand-in for Minecraft's PathNavigation (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    protected boolean isStableDestination(BlockPos pos) { return !this.level.getBlockState(pos.below()).isAir(); }
}
