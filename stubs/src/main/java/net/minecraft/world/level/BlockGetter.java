// Stand-in for Minecraft's BlockGetter (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);

    /**
     * Walks the blocks the segment passes, in order, and returns the first face of a block's
     * collision shape it meets (the stand-in uses collision shapes for every clip mode, and no fluids).
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = boundary(from.x, x, dx), ty = boundary(from.y, y, dy), tz = boundary(from.z, z, dz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (true) {
            pos.set(x, y, z);
            BlockState state = this.getBlockState(pos);
            if (!state.isAir()) {
                BlockHitResult hit = clipShape(from, dx, dy, dz, pos.immutable(), state.getCollisionShape(this, pos).toAabbs());
                if (hit != null) return hit;
            }
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1.0) break;
            if (t == tx) { x += sx; tx += Math.abs(1.0 / dx); }
            else if (t == ty) { y += sy; ty += Math.abs(1.0 / dy); }
            else { z += sz; tz += Math.abs(1.0 / dz); }
        }
        // The miss face here follows the direction of travel; Minecraft's clip takes it from from
        // minus to, the opposite way.
        return BlockHitResult.miss(to, Direction.getNearest((float) dx, (float) dy, (float) dz), BlockPos.containing(to));
    }

    private static double boundary(double start, int cell, double delta) {
        if (delta > 0) return (cell + 1 - start) / delta;
        return delta < 0 ? (start - cell) / -delta : Double.POSITIVE_INFINITY;
    }

    /** The nearest entry into one of the boxes (offset to the block) along the segment, if within it. */
    private static BlockHitResult clipShape(Vec3 from, double dx, double dy, double dz, BlockPos pos, Iterable<AABB> boxes) {
        double best = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        double[] o = {from.x - pos.getX(), from.y - pos.getY(), from.z - pos.getZ()}, d = {dx, dy, dz};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (AABB box : boxes) {
            double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
            double enter = 0.0, exit = 1.0;
            Direction face = null;
            for (int a = 0; a < 3 && enter <= exit; a++) {
                if (d[a] == 0) {
                    if (o[a] < min[a] || o[a] > max[a]) enter = 2.0;
                    continue;
                }
                double t0 = (min[a] - o[a]) / d[a], t1 = (max[a] - o[a]) / d[a];
                Direction f = d[a] > 0 ? faces[a][0] : faces[a][1];
                if (t0 > t1) { double s = t0; t0 = t1; t1 = s; }
                if (t0 > enter) { enter = t0; face = f; }
                exit = Math.min(exit, t1);
            }
            if (enter <= exit && enter < best) {
                best = enter;
                bestFace = face != null ? face : Direction.getNearest((float) -dx, (float) -dy, (float) -dz);
            }
        }
        if (bestFace == null) return null;
        return new BlockHitResult(new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best), bestFace, pos, best == 0.0);
    }
}
