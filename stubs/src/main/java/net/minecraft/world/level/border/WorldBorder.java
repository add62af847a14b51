// Stand-in for Minecraft's WorldBorder (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border 59999968 blocks wide around the origin. */
public class WorldBorder {
    private final double size = 5.9999968E7;

    public double getMinX() { return -this.size / 2.0; }
    public double getMaxX() { return this.size / 2.0; }
    public double getMinZ() { return -this.size / 2.0; }
    public double getMaxZ() { return this.size / 2.0; }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > this.getMinX() && pos.getX() < this.getMaxX() && pos.getZ() + 1 > this.getMinZ() && pos.getZ() < this.getMaxZ();
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > this.getMinX() && box.minX < this.getMaxX() && box.maxZ > this.getMinZ() && box.minZ < this.getMaxZ();
    }
}
