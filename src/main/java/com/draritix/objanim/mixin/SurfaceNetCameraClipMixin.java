/*
 * Adds surface-net terrain to camera collision when the configured collision mode is
 * SDF_LOCAL_BVH. In detached views it can shorten the zoom distance that vanilla getMaxZoom
 * returns, by raycasting the surface-net collision cache backwards from the camera position. In
 * first person it pushes a small box around the eye out of that terrain after setup has placed the
 * camera.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionMode;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class SurfaceNetCameraClipMixin {
    /**
     * Gap kept between the clipped camera and the surface hit.
     */
    private static final double SURFACE_CAMERA_MARGIN = 0.16;
    /**
     * Floor on the clipped distance, so a hit closer than the margin still leaves a small positive
     * zoom.
     */
    private static final double SURFACE_CAMERA_MIN_DISTANCE = 0.08;

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    private BlockGetter level;

    @Shadow
    private Vec3 position;

    @Shadow
    private Vector3f forwards;

    @Shadow
    private boolean detached;

    @Inject(method = "getMaxZoom(F)F", at = @At("RETURN"), cancellable = true)
    private void objanim$surfaceNetCameraClip(float startingDistance, CallbackInfoReturnable<Float> cir) {
        if (!detached || level == null || position == null || forwards == null || startingDistance <= 0.0F) {
            return;
        }
        if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode()
                != SurfaceNetCollisionMode.SDF_LOCAL_BVH) {
            return;
        }

        float vanillaDistance = cir.getReturnValue();
        if (vanillaDistance <= 0.0F) {
            return;
        }

        // forwards points where the camera looks, so the ray is cast the opposite way, toward
        // where a detached camera sits behind its target.
        Vec3 direction = new Vec3(-forwards.x(), -forwards.y(), -forwards.z());
        if (direction.lengthSqr() <= 1.0E-8) {
            return;
        }

        SurfaceNetCollisionCache.RayHit hit = SurfaceNetCollisionCache.raycast(
                level,
                position,
                direction,
                Math.max(0.0F, vanillaDistance) + SURFACE_CAMERA_MARGIN,
                -1.0
        );
        if (hit == null || hit.distance() >= vanillaDistance) {
            return;
        }

        // Example: vanilla allows 4.0 and the surface is hit at 2.0, giving 2.0 - 0.16 = 1.84. A
        // hit at 0.2 gives 0.04, which is raised to the 0.08 floor.
        float clipped = (float) Math.max(SURFACE_CAMERA_MIN_DISTANCE, hit.distance() - SURFACE_CAMERA_MARGIN);
        cir.setReturnValue(clipped);
    }

    // First-person: push the eye box out of surface-net terrain.
    private static final double FP_EYE_RADIUS = 0.1;

    @Inject(method = "setup", at = @At("TAIL"))
    private void objanim$firstPersonSurfaceClip(BlockGetter area, net.minecraft.world.entity.Entity entity, boolean thirdPerson, boolean inverseView, float partialTick, CallbackInfo ci) {
        // Only first person is handled here; detached views are clipped through getMaxZoom above.
        if (thirdPerson || level == null || position == null) return;
        if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) return;
        // The eye box is a cube 0.2 blocks wide, centred on the camera position.
        double r = FP_EYE_RADIUS;
        AABB eyeBox = new AABB(
                position.x - r, position.y - r, position.z - r,
                position.x + r, position.y + r, position.z + r);
        Vec3 push = SurfaceNetCollisionCache.resolveAabbPenetration(level, eyeBox,
                SmoothTerrainConfigManager.getSdfMaxIterations(),
                SmoothTerrainConfigManager.getCollisionEpsilon(), 0.6);
        // A push whose squared length is at most 1e-8 leaves the camera where setup put it.
        if (push.lengthSqr() > 1e-8) {
            setPosition(position.add(push));
        }
    }
}
