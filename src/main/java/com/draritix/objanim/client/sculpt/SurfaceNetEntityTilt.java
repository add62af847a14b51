/*
 * Tilts the rendered pose of grounded, non-player living entities to match the local ground slope.
 * apply checks the collision mode, the entity's state and its distance to the local player, then
 * asks cachedGroundNormal for a normal. That method reuses a per-entity normal for a few ticks, or
 * while the entity stays still, and otherwise samples the collision cache and blends the new
 * normal with the old one. The angle from vertical is capped and turned into a rotation about a
 * horizontal axis on the PoseStack. The shared STATES map is pruned every 64 game ticks on ticks
 * where a probe happens.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionMode;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Visual slope alignment for non-player living entities. The ground normal
 * comes from the SDF collision cache and is cached per entity, re-probed at
 * most every few ticks; collision and hit detection are unaffected.
 */
public final class SurfaceNetEntityTilt {
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
    private static final double SAMPLE_UP = 0.90D;
    private static final double SAMPLE_DOWN = 1.55D;
    private static final float MAX_TILT_RADIANS = (float)Math.toRadians(38.0D);
    /**
     * Below about 1.1 degrees the tilt is skipped, which avoids jitter on nearly flat ground.
     */
    private static final float MIN_TILT_RADIANS = 0.02F;
    // Entities farther than 24 blocks from the local player are not tilted.
    private static final float TILT_LOD_SQ = 24.0F * 24.0F;
    /**
     * A cached normal is reused for 5 ticks before the entity is considered for a new probe.
     */
    private static final long PROBE_INTERVAL_TICKS = 5L;
    /**
     * Squared horizontal movement per tick, so 0.02 blocks; below this a due probe just restamps
     * the old normal.
     */
    private static final double MOVE_EPS_SQ = 0.0004D;
    /**
     * Keyed by entity id. pruneStates drops entries that have not been probed for more than 120
     * ticks, or that were probed later than now by another world.
     */
    private static final Map<Integer, TiltState> STATES = new HashMap<>();

    private SurfaceNetEntityTilt() {}

    private record TiltState(long lastProbeTick, Vec3 normal) {}

    public static void apply(PoseStack poseStack, LivingEntity entity, float partialTick) {
        if (poseStack == null || entity == null || entity.level() == null) return;
        // Players are never tilted.
        if (entity instanceof Player) return;
        if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) return;
        if (!entity.onGround() || entity.isPassenger() || entity.isInWater() || entity.isSpectator()) return;

        Minecraft minecraft = Minecraft.getInstance();
        // The distance cutoff is skipped when no local player exists.
        if (minecraft.player != null && entity.distanceToSqr(minecraft.player) > TILT_LOD_SQ) return;
        Vec3 normal = cachedGroundNormal(entity, partialTick);
        if (normal == null) return;

        // The angle between the normal and straight up, clamped for acos and capped at 38 degrees.
        float angle = Math.min((float)Math.acos(Mth.clamp(normal.y, -1.0D, 1.0D)), MAX_TILT_RADIANS);
        if (angle < MIN_TILT_RADIANS) return;

        // Cross(up, normal), normalized, gives the horizontal rotation axis.
        double axisX = normal.z;
        double axisZ = -normal.x;
        double length = Math.sqrt(axisX * axisX + axisZ * axisZ);
        // A nearly vertical normal leaves no usable axis, so no rotation is applied.
        if (length < 1.0E-5D) return;
        poseStack.mulPose(new Quaternionf().fromAxisAngleRad(
            (float)(axisX / length), 0.0F, (float)(axisZ / length), angle
        ));
    }

    private static Vec3 cachedGroundNormal(LivingEntity entity, float partialTick) {
        long gameTime = entity.level().getGameTime();
        int id = entity.getId();
        TiltState old = STATES.get(id);
        // A probe stamped later than the current game time belongs to another world.
        if (old != null && old.lastProbeTick > gameTime) old = null;
        if (old != null && gameTime - old.lastProbeTick < PROBE_INTERVAL_TICKS) {
            return old.normal;
        }

        // Only the last tick's x/z movement counts; vertical motion does not force a new probe.
        double horizontalMoveSq = entity.getX() - entity.xOld;
        horizontalMoveSq *= horizontalMoveSq;
        double localMove = entity.getZ() - entity.zOld;
        horizontalMoveSq += localMove * localMove;
        if (old != null && horizontalMoveSq < MOVE_EPS_SQ) {
            STATES.put(id, new TiltState(gameTime, old.normal));
            return old.normal;
        }

        Vec3 sampled = sampleGroundNormal(entity, partialTick);
        // A failed sample counts as flat ground, so repeated failures ease the cached normal back
        // toward vertical.
        if (sampled == null) sampled = UP;
        // The new normal is weighted 0.45 against 0.55 for the old one, then renormalized. A
        // sudden slope change therefore shows up over several probes instead of snapping.
        Vec3 filtered = old == null
            ? sampled
            : old.normal.scale(0.55D).add(sampled.scale(0.45D)).normalize();
        STATES.put(id, new TiltState(gameTime, filtered));
        // Pruning runs only when gameTime is a multiple of 64 and only during a fresh sample.
        if ((gameTime & 63L) == 0L) pruneStates(gameTime);
        return filtered;
    }

    private static Vec3 sampleGroundNormal(LivingEntity entity, float partialTick) {
        // Samples at the interpolated render position, so the normal matches where the entity is
        // drawn this frame.
        double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        // The search starts 0.90 above the feet with a downward reach of 1.55, so ground somewhat
        // above or below the feet can be found.
        Double groundY = SurfaceNetCollisionCache.findHeightfieldGroundYCached(
            entity.level(), x, y + SAMPLE_UP, z, SAMPLE_DOWN
        );
        if (groundY == null) return null;
        Vec3 sdf = SurfaceNetCollisionCache.estimateSurfaceNormal(entity.level(), x, groundY, z);
        if (sdf == null) return null;
        // A near-zero vector cannot be normalized meaningfully, so it is treated as no sample.
        if (sdf.lengthSqr() < 1.0E-8D) return null;
        return sdf.normalize();
    }

    private static void pruneStates(long gameTime) {
        Iterator<Map.Entry<Integer, TiltState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            long lastProbeTick = iterator.next().getValue().lastProbeTick;
            if (lastProbeTick > gameTime || gameTime - lastProbeTick > 120L) {
                iterator.remove();
            }
        }
    }
}
