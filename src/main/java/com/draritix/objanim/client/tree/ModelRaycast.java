package com.draritix.objanim.client.tree;

import com.draritix.objanim.common.tree.BlockNameHelper;
import com.draritix.objanim.network.AxeChopPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Axe cut mode. Off (the default) the cut height comes from the block's collision box; on, the ray
 * is tested against the triangles of the tree blocks' baked models, so the cut lands where the
 * bark is actually hit.
 */
public final class ModelRaycast {
    private static volatile boolean enabled;

    private ModelRaycast() {}

    public static void toggle() {
        enabled = !enabled;
    }

    public static boolean isModelRaycastEnabled() {
        return enabled;
    }

    /** The nearest model triangle of a choppable block hit by the ray. */
    public static final class ModelHitResult {
        public final BlockPos blockPos;
        /** Hit height above the block's base. */
        public final float hitY;
        public final Vec3 hitPos;
        /** Unit triangle normal, facing the ray. */
        public final float[] normal;

        ModelHitResult(BlockPos blockPos, float hitY, Vec3 hitPos, float[] normal) {
            this.blockPos = blockPos;
            this.hitY = hitY;
            this.hitPos = hitPos;
            this.normal = normal;
        }
    }

    /**
     * Walks the blocks along the ray in order. The first choppable block whose model the ray hits
     * gives the result; a solid block in the way ends the search.
     */
    public static ModelHitResult raycastWorld(Vec3 eye, Vec3 look, double reach) {
        Level level = Minecraft.getInstance().level;
        if (level == null || eye == null || look == null || !(reach > 0.0) || look.lengthSqr() < 1.0e-12) return null;
        Vec3 dir = look.normalize();
        int x = (int) Math.floor(eye.x);
        int y = (int) Math.floor(eye.y);
        int z = (int) Math.floor(eye.z);
        int stepX = dir.x > 0 ? 1 : -1;
        int stepY = dir.y > 0 ? 1 : -1;
        int stepZ = dir.z > 0 ? 1 : -1;
        // Ray length to cross one block on each axis, and to the first boundary.
        double deltaX = dir.x == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir.x);
        double deltaY = dir.y == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir.y);
        double deltaZ = dir.z == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir.z);
        double nextX = deltaX * (dir.x > 0 ? x + 1 - eye.x : eye.x - x);
        double nextY = deltaY * (dir.y > 0 ? y + 1 - eye.y : eye.y - y);
        double nextZ = deltaZ * (dir.z > 0 ? z + 1 - eye.z : eye.z - z);
        double travelled = 0.0;
        while (travelled <= reach) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                if (AxeChopPacket.isChoppable(state) || BlockNameHelper.isTreeCandidate(state)) {
                    ModelHitResult hit = hitModel(pos, state, eye, dir, reach);
                    if (hit != null) return hit;
                } else if (state.isSolid()) {
                    return null;
                }
            }
            if (nextX <= nextY && nextX <= nextZ) {
                travelled = nextX;
                nextX += deltaX;
                x += stepX;
            } else if (nextY <= nextZ) {
                travelled = nextY;
                nextY += deltaY;
                y += stepY;
            } else {
                travelled = nextZ;
                nextZ += deltaZ;
                z += stepZ;
            }
        }
        return null;
    }

    private static ModelHitResult hitModel(BlockPos pos, BlockState state, Vec3 eye, Vec3 dir, double reach) {
        // Ray origin in the block's model space.
        double ox = eye.x - pos.getX();
        double oy = eye.y - pos.getY();
        double oz = eye.z - pos.getZ();
        double best = reach;
        float[] bestNormal = null;
        for (BakedModelMeshExtractor.Tri tri : BakedModelMeshExtractor.extractForCutting(state)) {
            double[] e1 = {tri.p2[0] - tri.p1[0], tri.p2[1] - tri.p1[1], tri.p2[2] - tri.p1[2]};
            double[] e2 = {tri.p3[0] - tri.p1[0], tri.p3[1] - tri.p1[1], tri.p3[2] - tri.p1[2]};
            // Möller-Trumbore, both faces.
            double px = dir.y * e2[2] - dir.z * e2[1];
            double py = dir.z * e2[0] - dir.x * e2[2];
            double pz = dir.x * e2[1] - dir.y * e2[0];
            double det = e1[0] * px + e1[1] * py + e1[2] * pz;
            if (Math.abs(det) < 1.0e-12) continue;
            double inv = 1.0 / det;
            double tx = ox - tri.p1[0];
            double ty = oy - tri.p1[1];
            double tz = oz - tri.p1[2];
            double u = (tx * px + ty * py + tz * pz) * inv;
            if (u < 0.0 || u > 1.0) continue;
            double qx = ty * e1[2] - tz * e1[1];
            double qy = tz * e1[0] - tx * e1[2];
            double qz = tx * e1[1] - ty * e1[0];
            double v = (dir.x * qx + dir.y * qy + dir.z * qz) * inv;
            if (v < 0.0 || u + v > 1.0) continue;
            double t = (e2[0] * qx + e2[1] * qy + e2[2] * qz) * inv;
            if (t <= 0.0 || t >= best) continue;
            double nx = e1[1] * e2[2] - e1[2] * e2[1];
            double ny = e1[2] * e2[0] - e1[0] * e2[2];
            double nz = e1[0] * e2[1] - e1[1] * e2[0];
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (!(length > 1.0e-12)) continue;
            // The normal is turned toward the viewer, whatever the triangle's winding.
            double sign = nx * dir.x + ny * dir.y + nz * dir.z > 0.0 ? -1.0 : 1.0;
            best = t;
            bestNormal = new float[] {(float) (sign * nx / length), (float) (sign * ny / length),
                    (float) (sign * nz / length)};
        }
        if (bestNormal == null) return null;
        Vec3 hitPos = eye.add(dir.scale(best));
        return new ModelHitResult(pos, (float) (hitPos.y - pos.getY()), hitPos, bestNormal);
    }
}
