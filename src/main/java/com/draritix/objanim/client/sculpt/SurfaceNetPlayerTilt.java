/*
 * Tilts and poses the player model on the render PoseStack so it follows smooth terrain. Each
 * public entry point picks a yaw convention and calls applyInternal, which applies at most one
 * pose per frame in a fixed priority: nothing for spectators, flyers and riders, then swimming,
 * then nothing unless the collision mode is SDF_LOCAL_BVH, then the prone pose while recovering
 * from a downhill fall, then climbing, then a standing tilt for grounded players. The standing
 * tilt fits a plane to nine ground heights once per game tick, slews a stored normal toward it and
 * interpolates by partial tick. The prone and climb poses instead use a per-entity-id normal that
 * is smoothed exponentially, and every branch except standing discards the standing state.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetClimbGripState;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionMode;
import com.draritix.objanim.common.sculpt.SurfaceNetDownhillFallState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SurfaceNetPlayerTilt {
    /**
     * Fallback normal whenever no ground is found, and the world up used to build tangents.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * The probe starts this far above the feet and is given SAMPLE_DOWN as its downward reach, so
     * ground from 0.9 above to 0.65 below the feet can be found.
     */
    private static final double SAMPLE_UP = 0.9;
    private static final double SAMPLE_DOWN = 1.55;
    /**
     * Caps the standing tilt at 38 degrees, both for the fitted target and for the rendered angle.
     */
    private static final float MAX_TILT_RADIANS = (float) Math.toRadians(38.0);
    private static final float MAX_SWIM_PITCH_DEGREES = 88.0f;
    /**
     * Sizes every standing sample array and must match the nine slots that sampleStandingFootprint
     * fills.
     */
    private static final int STANDING_SAMPLE_COUNT = 9;
    private static final double STANDING_FOOT_INSET = 0.08;
    /**
     * The stored standing normal may turn by at most 4 degrees per elapsed tick.
     */
    private static final double STANDING_MAX_SLEW_RADIANS = Math.toRadians(4.0);
    private static final double STANDING_DEADBAND_RADIANS = Math.toRadians(0.75);
    /**
     * Keyed by entity id and pruned at most every 64 ticks inside cachedGroundNormal.
     */
    private static final Map<Integer, TiltState> STATES = new HashMap<>();
    /**
     * Weak keys let an entry disappear once its Player object is no longer referenced elsewhere.
     */
    private static final Map<Player, StandingTiltState> STANDING_STATES = new WeakHashMap<>();

    private SurfaceNetPlayerTilt() {
    }

    /**
     * In this mode the swim pose is never applied, but the prone and climb poses still use 180
     * minus body yaw.
     */
    public static void apply(PoseStack poseStack, Player player, float partialTick) {
        applyInternal(poseStack, player, partialTick, partialTick, ClimbYawMode.VANILLA_POSITIVE_180);
    }

    public static void applyBeforeNegativeBodyYaw(PoseStack poseStack, Player player, float partialTick) {
        applyInternal(poseStack, player, partialTick, partialTick, ClimbYawMode.NEGATIVE_BODY_YAW);
    }

    public static void applyBeforePositiveBodyYaw180(PoseStack poseStack, Player player, float partialTick) {
        applyInternal(poseStack, player, partialTick, partialTick, ClimbYawMode.POSITIVE_180_MINUS_BODY_YAW);
    }

    /**
     * Standing tilt interpolates with its own partial tick, while swim, prone and climb use
     * specialPartialTick.
     */
    public static void applyBeforePositiveBodyYaw180(PoseStack poseStack, Player player, float specialPartialTick, float standingSurfacePartialTick) {
        applyInternal(poseStack, player, specialPartialTick, standingSurfacePartialTick, ClimbYawMode.POSITIVE_180_MINUS_BODY_YAW);
    }

    /**
     * Depends only on a steep contact normal being present, not on the climb grip being active.
     */
    public static boolean hasClimbPose(Player player) {
        return player != null && SurfaceNetClimbGripState.steepContactNormal(player) != null;
    }

    private static void applyInternal(PoseStack poseStack, Player player, float partialTick, float standingSurfacePartialTick, ClimbYawMode climbYawMode) {
        if (poseStack == null || player == null || player.level() == null) {
            return;
        }
        // Removing the standing state means a later landing starts again from upright instead of
        // snapping to an old normal.
        if (player.isSpectator() || player.isFallFlying() || player.getAbilities().flying || player.isPassenger()) {
            STANDING_STATES.remove(player);
            return;
        }
        float swimAmount = Mth.clamp(player.getSwimAmount(partialTick), 0.0f, 1.0f);
        boolean waterBody = SurfaceNetClimbGripState.isWaterBody(player);
        // A swim amount at or below 0.001 counts as not swimming, but being in water still skips
        // the terrain poses.
        if (waterBody || swimAmount > 0.001f) {
            STANDING_STATES.remove(player);
            // The swim pose runs only for callers that apply the body yaw themselves afterwards.
            if (climbYawMode != ClimbYawMode.VANILLA_POSITIVE_180 && swimAmount > 0.001f) {
                applySwimPose(poseStack, player, partialTick, climbYawMode, swimAmount);
            }
            return;
        }
        if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) {
            STANDING_STATES.remove(player);
            return;
        }
        if (SurfaceNetDownhillFallState.isRecovering(player)) {
            STANDING_STATES.remove(player);
            // Forward is the horizontal body-yaw direction, because the pitch passed is zero.
            float proneBlend = Mth.clamp(SurfaceNetDownhillFallState.proneBlend(player, partialTick), 0.0f, 1.0f);
            Vec3 surface = cachedGroundNormal(player, partialTick);
            float yaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
            Vec3 forward = Vec3.directionFromRotation(0.0f, yaw);
            applyProneAlignedPose(poseStack, player, partialTick, surface == null ? UP : surface, forward, proneBlend, climbYawMode);
            return;
        }
        if (SurfaceNetClimbGripState.isActive(player)) {
            STANDING_STATES.remove(player);
            // Prefers the steep contact normal, then the smoothed ground normal, then UP.
            Vec3 climbSurface = SurfaceNetClimbGripState.steepContactNormal(player);
            if (climbSurface == null) {
                climbSurface = cachedGroundNormal(player, partialTick);
            }
            applyClimbPose(poseStack, player, partialTick, climbSurface == null ? UP : climbSurface, climbYawMode);
            return;
        }
        // Either flag counts as grounded, so a player pressed onto ground below still tilts.
        if (!player.onGround() && !player.verticalCollisionBelow) {
            STANDING_STATES.remove(player);
            return;
        }
        StandingTiltState standingTilt = cachedStandingGroundNormal(player, standingSurfacePartialTick);
        float standingAngle = angleForNormal(
                standingTilt.rendered[0],
                standingTilt.rendered[1],
                standingTilt.rendered[2],
                MAX_TILT_RADIANS
        );
        // Below 0.01 radians (about 0.57 degrees) the tilt is left out.
        if (standingAngle < 0.01f) {
            return;
        }
        // Only the horizontal parts are needed here, because the angle already accounts for y.
        applyTiltForNormal(poseStack, standingTilt.rendered[0], standingTilt.rendered[2], standingAngle);
    }

    private static void applyClimbPose(PoseStack poseStack, Player player, float partialTick, Vec3 climbNormal, ClimbYawMode climbYawMode) {
        Vec3 surface = climbNormal.normalize();
        // A normal pointing clearly downward, as on an overhang, is flipped so the body lies on
        // its outer side.
        if (surface.y < -0.05) {
            surface = surface.scale(-1.0);
        }
        applyProneAlignedPose(poseStack, player, partialTick, surface, climbBodyTangent(player, surface), 1.0f, climbYawMode);
    }

    /**
     * Lays the body flat against the surface, blended with a plain yaw rotation by poseBlend, and
     * offsets it so it rests on the surface.
     */
    private static void applyProneAlignedPose(
            PoseStack poseStack,
            Player player,
            float partialTick,
            Vec3 rawSurfaceNormal,
            Vec3 rawAtmosphereDirection,
            float poseBlend,
            ClimbYawMode climbYawMode
    ) {
        if (poseBlend <= 0.001f || rawSurfaceNormal == null || rawAtmosphereDirection == null) {
            return;
        }

        Vec3 outward = rawSurfaceNormal.normalize();
        // Flipping keeps the frame right-handed with its normal facing upward rather than into the
        // ground below.
        if (outward.y < -0.05) {
            outward = outward.scale(-1.0);
        }

        // Build an orthonormal frame (right, along-surface, normal) from the surface normal and direction.
        Vec3 headScreen = rawAtmosphereDirection.cross(outward);
        // A direction parallel to the normal has no along-surface part, so no frame can be built
        // and the pose stack is left unchanged.
        if (headScreen.lengthSqr() <= 1.0e-8) {
            return;
        }
        headScreen = headScreen.normalize();
        Vec3 front = outward.cross(headScreen).normalize();

        Matrix3f poseBasis = new Matrix3f();
        poseBasis.setColumn(0, new Vector3f((float) headScreen.x, (float) headScreen.y, (float) headScreen.z));
        poseBasis.setColumn(1, new Vector3f((float) front.x, (float) front.y, (float) front.z));
        poseBasis.setColumn(2, new Vector3f((float) outward.x, (float) outward.y, (float) outward.z));
        // The columns send model X to the sideways axis, model Y to the along-surface front and
        // model Z to the outward normal.
        Quaternionf targetPose = new Quaternionf().setFromNormalized(poseBasis);
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float upcomingYaw = switch (climbYawMode) {
            case VANILLA_POSITIVE_180, POSITIVE_180_MINUS_BODY_YAW -> 180.0f - bodyYaw;
            case NEGATIVE_BODY_YAW -> -bodyYaw;
        };
        Quaternionf yawAxis = new Quaternionf(Axis.YP.rotationDegrees(upcomingYaw));
        // At poseBlend 0 the result is pure body yaw, which the next line cancels out, so the body
        // stays upright.
        Quaternionf pose = poseBlend >= 0.999f ? targetPose : new Quaternionf(yawAxis).slerp(targetPose, poseBlend);
        // Remove the body yaw the renderer applies afterwards.
        Quaternionf local = pose.mul(new Quaternionf(yawAxis).conjugate());
        // On flat ground (outward y 1) horizontalCurl is 0.24 and the lift is 0, giving a 0.24
        // shift along the normal; on a wall (y 0) the curl is 0.10 and the lift is 0.90. Both
        // cases also move 0.90 back along front, and everything is scaled by poseBlend.
        float upright = (float) Mth.clamp(Math.abs(outward.y), 0.0, 1.0);
        double horizontalCurl = 0.10 + 0.14 * upright;
        double verticalLift = 0.90 * (1.0 - upright) * (1.0 - upright);
        double verticalCurl = verticalLift + outward.y * horizontalCurl;
        poseStack.translate(
                (float) ((outward.x * horizontalCurl - front.x * 0.90) * poseBlend),
                (float) ((verticalCurl - front.y * 0.90) * poseBlend),
                (float) ((outward.z * horizontalCurl - front.z * 0.90) * poseBlend)
        );
        // The translation is applied before the rotation, so the offsets are in the unrotated
        // frame.
        poseStack.mulPose(local);
    }

    /**
     * Tries the grip tangent, then velocity, then look direction, then world up, each with its
     * normal component removed, and falls back to +Z. The projection assumes a unit climbNormal,
     * which applyClimbPose supplies.
     */
    private static Vec3 climbBodyTangent(Player player, Vec3 climbNormal) {
        Vec3 tangent = SurfaceNetClimbGripState.steepContactTangent(player);
        if (tangent != null) {
            tangent = tangent.subtract(climbNormal.scale(tangent.dot(climbNormal)));
        }
        // A squared length of 0.00025 is a length of about 0.0158, below which the direction is
        // too short to trust.
        if (tangent == null || tangent.lengthSqr() <= 0.00025) {
            Vec3 movement = player.getDeltaMovement();
            tangent = movement.subtract(climbNormal.scale(movement.dot(climbNormal)));
        }
        if (tangent.lengthSqr() <= 0.00025) {
            Vec3 look = player.getLookAngle();
            tangent = look.subtract(climbNormal.scale(look.dot(climbNormal)));
        }
        if (tangent.lengthSqr() <= 1.0e-8) {
            tangent = UP.subtract(climbNormal.scale(UP.dot(climbNormal)));
        }
        if (tangent.lengthSqr() <= 1.0e-8) {
            tangent = new Vec3(0.0, 0.0, 1.0);
        }
        return tangent.normalize();
    }

    /**
     * With head pitch 0 and swimAmount 1 the pitch is 82 degrees plus up to 3 degrees of flutter.
     * Looking straight up (pitch -90) gives 82 - 31.5 = 50.5.
     */
    private static void applySwimPose(PoseStack poseStack, Player player, float partialTick, ClimbYawMode climbYawMode, float swimAmount) {
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float headPitch = Mth.lerp(partialTick, player.xRotO, player.getXRot());
        float vanillaPitch = Mth.clamp(82.0f + headPitch * 0.35f, 35.0f, 88.0f);
        // The sine argument grows 0.1 per tick, so one flutter cycle lasts about 63 ticks.
        float flutter = Mth.sin((player.tickCount + partialTick) * 0.1f) * 3.0f;
        float pitch = Mth.clamp((vanillaPitch + flutter) * swimAmount, 0.0f, MAX_SWIM_PITCH_DEGREES);
        float facingYaw = switch (climbYawMode) {
            case VANILLA_POSITIVE_180, POSITIVE_180_MINUS_BODY_YAW -> 180.0f - bodyYaw;
            case NEGATIVE_BODY_YAW -> -bodyYaw;
        };

        poseStack.translate(0.0f, -0.6f * swimAmount, 0.1f * swimAmount);
        // Yawing to the facing, pitching about X and yawing back tips the body about its own
        // sideways axis and leaves the net yaw unchanged.
        poseStack.mulPose(Axis.YP.rotationDegrees(facingYaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.mulPose(Axis.YP.rotationDegrees(-facingYaw));
    }

    /**
     * Tilts up to 18 degrees toward the ground normal, with offsets that grow smoothly with slope
     * through smoothStep.
     */
    private static void applyCrawlPose(PoseStack poseStack, Vec3 groundNormal) {
        Vec3 surface = groundNormal == null ? UP : groundNormal.normalize();
        if (surface.y < 0.0) {
            surface = surface.scale(-1.0);
        }
        float maxCrawlTilt = (float) Math.toRadians(18.0);
        float angle = angleForNormal(surface, maxCrawlTilt);
        float slopeFactor = smoothStep(angle / maxCrawlTilt);
        poseStack.translate(surface.x * 0.045f, -0.30f + 0.05f * slopeFactor, surface.z * 0.045f);
        applyTiltForNormal(poseStack, surface, angle);
        poseStack.translate(0.0f, -0.04f, -0.08f - 0.03f * slopeFactor);
    }

    private static float angleForNormal(Vec3 normal, float maxAngle) {
        if (normal == null) {
            return 0.0f;
        }
        // For a normal of (0, 0.8, 0.6) this gives acos(0.8), about 36.9 degrees, which is under
        // the 38 degree cap.
        return Math.min((float) Math.acos(Mth.clamp(normal.normalize().y, -1.0, 1.0)), maxAngle);
    }

    private static float angleForNormal(double x, double y, double z, float maxAngle) {
        double length = Math.sqrt(x * x + y * y + z * z);
        // The negated test also returns 0 for a NaN length.
        if (!(length > 1.0e-8)) {
            return 0.0f;
        }
        return Math.min((float) Math.acos(Mth.clamp(y / length, -1.0, 1.0)), maxAngle);
    }

    private static void applyTiltForNormal(PoseStack poseStack, Vec3 normal, float angle) {
        applyTiltForNormal(poseStack, normal.x, normal.z, angle);
    }

    /**
     * The axis (z, 0, -x) equals up crossed with the normal, so turning by the angle tips the
     * model's up toward the normal.
     */
    private static void applyTiltForNormal(PoseStack poseStack, double normalX, double normalZ, float angle) {
        // Rotation axis is horizontal and perpendicular to the normal's horizontal component.
        double axisX = normalZ;
        double axisZ = -normalX;
        double axisLength = Math.sqrt(axisX * axisX + axisZ * axisZ);
        // A purely vertical normal gives no horizontal axis and needs no tilt.
        if (axisLength < 0.00001) {
            return;
        }
        poseStack.mulPose(new Quaternionf().fromAxisAngleRad((float) (axisX / axisLength), 0.0f, (float) (axisZ / axisLength), angle));
    }

    /**
     * Updates the stored normal once per game tick, but recomputes the rendered normal on every
     * call from previous, current and partial tick.
     */
    private static StandingTiltState cachedStandingGroundNormal(Player player, float partialTick) {
        long tick = player.level().getGameTime();
        StandingTiltState state = STANDING_STATES.get(player);
        if (state == null) {
            state = new StandingTiltState();
            state.reset(player.level());
            STANDING_STATES.put(player, state);
        } else if (state.level != player.level() || (state.tick != Long.MIN_VALUE && tick < state.tick)) {
            state.reset(player.level());
        }

        if (state.tick != tick) {
            state.previousX = state.currentX;
            state.previousY = state.currentY;
            state.previousZ = state.currentZ;
            sampleStandingFootprint(player, state);
            double targetX = 0.0;
            double targetY = 1.0;
            double targetZ = 0.0;
            // If the plane fit fails the target stays straight up. Only the first three of the six
            // fit values are read.
            if (SurfaceNetTiltMath.fitStandingPlane(state.xs, state.heights, state.zs, STANDING_SAMPLE_COUNT, state.fit)) {
                targetX = state.fit[0];
                targetY = state.fit[1];
                targetZ = state.fit[2];
            }
            SurfaceNetTiltMath.clampNormalFromUp(targetX, targetY, targetZ, MAX_TILT_RADIANS, state.target);
            // Slew limit scales with the ticks elapsed since the last update, capped at 8.
            long elapsedTicks = state.tick == Long.MIN_VALUE ? 1L : Math.max(1L, Math.min(8L, tick - state.tick));
            // A 3-tick gap allows 12 degrees of turn, and a 20-tick gap is capped at 8 ticks, or
            // 32 degrees.
            SurfaceNetTiltMath.advanceNormal(
                    state.currentX,
                    state.currentY,
                    state.currentZ,
                    state.target[0],
                    state.target[1],
                    state.target[2],
                    STANDING_MAX_SLEW_RADIANS * elapsedTicks,
                    STANDING_DEADBAND_RADIANS,
                    state.filtered
            );
            state.currentX = state.filtered[0];
            state.currentY = state.filtered[1];
            state.currentZ = state.filtered[2];
            state.tick = tick;
        }

        SurfaceNetTiltMath.interpolateNormal(
                state.previousX,
                state.previousY,
                state.previousZ,
                state.currentX,
                state.currentY,
                state.currentZ,
                Mth.clamp(partialTick, 0.0f, 1.0f),
                state.rendered
        );
        return state;
    }

    // Samples ground heights at the center, four mid points and four inset corners of the footprint.
    private static void sampleStandingFootprint(Player player, StandingTiltState state) {
        double centerX = player.getX();
        double centerY = player.getY();
        double centerZ = player.getZ();
        double halfWidth = player.getBoundingBox().getXsize() * 0.5;
        double halfDepth = player.getBoundingBox().getZsize() * 0.5;
        // For a box 0.6 wide, half is 0.3 and 0.4 × 0.3 = 0.12, so the inset is capped to 0.08,
        // giving an outer offset of 0.22 and a mid offset of 0.11.
        double inset = Math.min(STANDING_FOOT_INSET, Math.max(0.010, halfWidth * 0.40));
        double insetZ = Math.min(STANDING_FOOT_INSET, Math.max(0.010, halfDepth * 0.40));
        double outerX = Math.max(0.010, halfWidth - inset);
        double outerZ = Math.max(0.010, halfDepth - insetZ);
        double midX = outerX * 0.5;
        double midZ = outerZ * 0.5;

        state.xs[0] = centerX;
        state.zs[0] = centerZ;
        state.xs[1] = centerX - midX;
        state.zs[1] = centerZ;
        state.xs[2] = centerX + midX;
        state.zs[2] = centerZ;
        state.xs[3] = centerX;
        state.zs[3] = centerZ - midZ;
        state.xs[4] = centerX;
        state.zs[4] = centerZ + midZ;
        state.xs[5] = centerX - outerX;
        state.zs[5] = centerZ - outerZ;
        state.xs[6] = centerX - outerX;
        state.zs[6] = centerZ + outerZ;
        state.xs[7] = centerX + outerX;
        state.zs[7] = centerZ - outerZ;
        state.xs[8] = centerX + outerX;
        state.zs[8] = centerZ + outerZ;
        // Samples at the tick position, not the interpolated one; the results fill heights in the
        // same slot order as xs and zs.
        SurfaceNetCollisionCache.sampleHeightfieldGroundBatch(
                player.level(),
                state.xs,
                centerY + SAMPLE_UP,
                state.zs,
                SAMPLE_DOWN,
                state.heights,
                STANDING_SAMPLE_COUNT
        );
    }

    /**
     * The first call in a tick samples and stores the normal, and later calls in the same tick
     * return it, so the first frame's partial tick decides the sample.
     */
    private static Vec3 cachedGroundNormal(Player player, float partialTick) {
        long tick = player.level().getGameTime();
        int id = player.getId();
        TiltState previous = STATES.get(id);
        if (previous != null && previous.tick == tick) {
            return previous.normal;
        }

        Vec3 sampled = sampleGroundNormal(player, partialTick);
        if (sampled == null) {
            sampled = UP;
        }

        // Exponential smoothing towards the newly sampled normal.
        Vec3 normal = previous == null ? sampled : previous.normal.scale(0.72).add(sampled.scale(0.28)).normalize();
        STATES.put(id, new TiltState(tick, tick, normal));
        // Every 64 ticks, drop entries not seen for more than 120 ticks.
        if ((tick & 63L) == 0L) {
            // Entries unseen for more than 120 ticks, or stamped later than now by another world,
            // are removed.
            Iterator<Map.Entry<Integer, TiltState>> iterator = STATES.entrySet().iterator();
            while (iterator.hasNext()) {
                long lastSeen = iterator.next().getValue().lastSeen;
                if (lastSeen > tick || tick - lastSeen > 120L) {
                    iterator.remove();
                }
            }
        }
        return normal;
    }

    /**
     * Probes at the interpolated render position and returns a unit normal, or null if there is no
     * hit or the normal is degenerate.
     */
    private static Vec3 sampleGroundNormal(Player player, float partialTick) {
        double x = Mth.lerp(partialTick, player.xOld, player.getX());
        double y = Mth.lerp(partialTick, player.yOld, player.getY());
        double z = Mth.lerp(partialTick, player.zOld, player.getZ());
        SurfaceNetCollisionCache.GroundProbe hit = SurfaceNetCollisionCache.findGroundProbe(player.level(), x, y + SAMPLE_UP, z, SAMPLE_DOWN);
        if (hit == null || hit.normal() == null || hit.normal().lengthSqr() < 1.0e-8) {
            return null;
        }
        return hit.normal().normalize();
    }

    private static float smoothStep(float value) {
        float x = Mth.clamp(value, 0.0f, 1.0f);
        // Computes 3x² − 2x³ with a flat start and end; for example 0.5 maps to 0.5.
        return x * x * (3.0f - 2.0f * x);
    }

    private record TiltState(long tick, long lastSeen, Vec3 normal) {
    }

    /**
     * Holds the per-player standing filter, with reusable arrays so no allocation happens per
     * frame.
     */
    private static final class StandingTiltState {
        /**
         * The level is compared by identity only, to detect a world change.
         */
        Object level;
        long tick = Long.MIN_VALUE;
        double previousX;
        double previousY = 1.0;
        double previousZ;
        double currentX;
        double currentY = 1.0;
        double currentZ;
        final double[] xs = new double[STANDING_SAMPLE_COUNT];
        final double[] zs = new double[STANDING_SAMPLE_COUNT];
        final double[] heights = new double[STANDING_SAMPLE_COUNT];
        final double[] fit = new double[6];
        final double[] target = new double[3];
        final double[] filtered = new double[3];
        final double[] rendered = new double[3];

        void reset(Object nextLevel) {
            this.level = nextLevel;
            this.tick = Long.MIN_VALUE;
            this.currentX = 0.0;
            this.previousX = 0.0;
            this.currentY = 1.0;
            this.previousY = 1.0;
            this.currentZ = 0.0;
            this.previousZ = 0.0;
            this.rendered[0] = 0.0;
            this.rendered[1] = 1.0;
            this.rendered[2] = 0.0;
        }
    }

    /**
     * VANILLA_POSITIVE_180 and POSITIVE_180_MINUS_BODY_YAW compute the same yaw and differ only in
     * whether swimming is posed.
     */
    private enum ClimbYawMode {
        VANILLA_POSITIVE_180,
        NEGATIVE_BODY_YAW,
        POSITIVE_180_MINUS_BODY_YAW
    }
}
