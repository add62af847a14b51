/*
 * Decides, for a walking player whose horizontal move vanilla collision has clipped or carried
 * downhill, whether the smoothed terrain surface lets the move go on, and returns a replacement
 * movement vector or null to keep vanilla's result. tryStep filters the request and samples
 * support height and normal under the current box and under the box shifted by the request. It
 * applies grade, continuity and rise or drop limits, then hands off to tryAscent, tryDescent or
 * tryLipStep. Each of those re-runs box collision through movePlayer and samples support again at
 * the real landing spot before it returns. Support sampling uses a per-thread nine-probe scratch
 * buffer and a percentile pick. The rest is diagnostics gated by STUCK_TRACE: rate-limited log
 * lines, per-reason counters flushed in periodic summaries, and client-side per-player profile
 * maps filled by logMoveEntry, logTravelEntry and logMoveEnd and read back by logProfile.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is static, so the trace counters, throttle timestamps and profile maps are shared by
 * all players and all threads that call in.
 */
public final class SurfaceNetHybridStep {
    private static final Logger LOGGER = LoggerFactory.getLogger("ObjAnim-Step");

    /**
     * Drop limit for block (non-surface) supports, as min(0.70, maxUpStep + 0.1). With maxUpStep
     * 0.6 both sides are 0.70. sustainedRiseAhead also uses it as the rise that counts as a wall
     * beyond the target.
     */
    private static final double MAX_VANILLA_STEP_DOWN = 0.70;

    /**
     * Probes start this far above the highest allowed rise, and the same margin is added again
     * below the largest allowed drop when sizing the probe reach.
     */
    private static final double TARGET_PROBE_ABOVE = 0.12;

    /**
     * Largest inset of foot probes from the box edges. The inset is 15% of the box width clamped
     * to [0.01, 0.04], so a 0.6-wide box gets 0.09, which is capped to 0.04.
     */
    private static final double FOOT_INSET = 0.04;

    /**
     * Supports whose normal Y is below this count as too steep to run on. They are rejected as
     * targets, or in lip steps they need an active, freshly attached grip.
     */
    private static final double MIN_RUNNABLE_NORMAL_Y =
            SurfaceNetSlopePolicy.MIN_MASTERED_RUN_NORMAL_Y;

    /**
     * The obstacle scan starts this far above the feet, so the blocks the player stands on are not
     * taken as obstacles in the movement corridor.
     */
    private static final double HARD_OBSTACLE_FOOT_BAND = 0.05;

    /**
     * Slack added to lift budgets and compared against achieved vertical moves, so rounding in
     * collision results does not reject a lift that is a hair short.
     */
    private static final double LIFT_TOLERANCE = 0.015;

    /**
     * Shared height slack. A block support must beat a surface sample by more than this to win, an
     * ascent's re-measured rise may differ from the plan by this much, and obstacle tops may
     * exceed the allowed top by this much.
     */
    private static final double SUPPORT_TOLERANCE = 0.025;

    /**
     * Both the requested and the vanilla vertical movement must fall by more than this before a
     * move counts as losing contact on a descent.
     */
    private static final double DESCENT_LOSS_MIN = 0.006;

    /**
     * Largest gap between requested and vanilla vertical movement for the descent trigger, meaning
     * vanilla followed the downward request almost exactly.
     */
    private static final double DESCENT_VERTICAL_MATCH = 0.015;

    /**
     * Rises above this switch on the ascent continuity gate in tryStep and the wall-ahead
     * look-ahead in tryLipStep.
     */
    private static final double CONTINUATION_GATE_MIN_CHANGE = 0.62;

    /**
     * sampleTargetSupport returns null when fewer than this many of its nine probes hit any
     * ground.
     */
    private static final int MIN_SUPPORT_SAMPLES = 3;

    /**
     * Sorted sample index picked as the support height: floor((count - 1) * 0.68). With 9 samples
     * that is floor(5.44) = 5, the sixth lowest; with 3 samples it is index 1. This ignores the
     * tallest few probes without taking the lowest.
     */
    private static final double SUPPORT_PERCENTILE = 0.68;

    /**
     * Normal given to block supports, and the starting value before a surface normal is estimated.
     */
    private static final Vec3 UP_NORMAL = new Vec3(0.0, 1.0, 0.0);
    /**
     * One scratch buffer per thread, so support sampling allocates no arrays. Its two
     * MutableBlockPos fields are also reused by the vanilla column scan, the confirmed-support
     * scan and the obstacle scan.
     */
    private static final ThreadLocal<SupportScratch> SUPPORT_SCRATCH =
            ThreadLocal.withInitial(SupportScratch::new);

    /**
     * Static utility; never instantiated.
     */
    private SurfaceNetHybridStep() {
    }

    /**
     * Master switch for every trace, counter and profile method. It is volatile so a change made
     * on one thread reaches the others. fail and observed still return null when it is off; they
     * only skip counting and logging.
     */
    public static volatile boolean STUCK_TRACE = false;
    /**
     * Plain static throttle for STUCK lines, read and written without synchronisation, limiting
     * them to about one per 200 ms across all callers.
     */
    private static long lastStuckLogNanos;
    /**
     * Hit counts keyed by failure reason or gate name. printSummary zeroes each value when it
     * prints, but keys are never removed.
     */
    private static final Map<String, AtomicInteger> STUCK_COUNTS =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Counts tryStep calls that got past the trigger check; cleared on each summary.
     */
    private static final AtomicInteger RETRIES = new AtomicInteger();
    /**
     * Incremented by countRescue and cleared on each summary.
     */
    private static final AtomicInteger RESCUES = new AtomicInteger();
    /**
     * Last summary print time, limiting summaries to one every 3 seconds.
     */
    private static long lastSummaryNanos;

    /**
     * Counts a retry and may flush the summary when 3 seconds have passed since the last one.
     */
    static void countRetry() {
        if (!STUCK_TRACE) return;
        RETRIES.incrementAndGet();
        printSummary(System.nanoTime());
    }

    /**
     * Only counts; the number appears in the next summary triggered by another counter.
     */
    static void countRescue() {
        if (STUCK_TRACE) RESCUES.incrementAndGet();
    }

    /**
     * Tags the gate name with _C for a client-side player or _S otherwise; a null player counts as
     * _S.
     */
    public static void countGate(net.minecraft.world.entity.player.Player player, String gate) {
        if (!STUCK_TRACE) return;
        countGate(gate + (player != null && player.level().isClientSide ? "_C" : "_S"));
    }

    /**
     * Time of the last RISE line, used as a one-per-second throttle shared by all threads.
     */
    private static final java.util.concurrent.atomic.AtomicLong LAST_RISE_LOG =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Logs the inputs of an ahead-rise decision once per second. Divergence is printed as the
     * ceiling rise minus the plain rise.
     */
    public static void logRise(net.minecraft.world.entity.player.Player player,
                               double aheadRise, double aheadCeilingRise, double underfoot,
                               double tickDistance, double rawDistance,
                               double scale, boolean targetFound) {
        if (!STUCK_TRACE) return;

        long now = System.nanoTime();
        long last = LAST_RISE_LOG.get();
        // The compareAndSet lets only one of several threads that pass the time check at once win
        // the slot; the others return without logging.
        if (now - last < 1_000_000_000L || !LAST_RISE_LOG.compareAndSet(last, now)) return;
        // Only the vertical velocity and ground flag are read from the player; all other values
        // come in as arguments.
        Vec3 v = player.getDeltaMovement();
        LOGGER.info(String.format(
                "RISE %s aheadRise=%.4f aheadCeiling=%.4f divergence=%.4f underfootNormalY=%.3f tickDistance=%.4f rawDistance=%.4f scale=%.3f onGround=%s velY=%.4f targetFound=%s",
                player.level().isClientSide ? "CLIENT" : "SERVER", aheadRise, aheadCeilingRise,
                aheadCeilingRise - aheadRise, underfoot, tickDistance, rawDistance, scale,
                player.onGround(), v.y, targetFound));
    }

    /**
     * Throttle timestamp for STALL lines, same one-per-second pattern as the rise log.
     */
    private static final java.util.concurrent.atomic.AtomicLong LAST_STALL_LOG =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Prints only the X and Z parts of the requested, vanilla and final movements, together with
     * the correction amount.
     */
    public static void logStall(net.minecraft.world.entity.player.Player player, Vec3 request,
                                Vec3 vanilla, Vec3 result, double correction, boolean onGround) {
        if (!STUCK_TRACE) return;
        long now = System.nanoTime();
        long last = LAST_STALL_LOG.get();
        if (now - last < 1_000_000_000L || !LAST_STALL_LOG.compareAndSet(last, now)) return;
        LOGGER.info(String.format(
                "STALL %s req=(%.4f,%.4f) vanilla=(%.4f,%.4f) result=(%.4f,%.4f) correction=%.4f onGround=%s",
                player.level().isClientSide ? "CLIENT" : "SERVER", request.x, request.z,
                vanilla.x, vanilla.z, result.x, result.z, correction, onGround));
    }

    /**
     * Player position at the previous logProfile call, used to measure how far the player really
     * moved. Weak keys let departed players be collected, and the synchronized wrapper guards
     * access from several threads.
     */
    private static final java.util.Map<net.minecraft.world.entity.player.Player, double[]>
            PROFILE_LAST_POS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    /**
     * Counts profile calls. Once it passes the limit, PROF, LOCO and GEOM lines stop until
     * resetProfile sets it back to zero.
     */
    private static final java.util.concurrent.atomic.AtomicLong PROFILE_LINES =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Maximum number of PROF lines per profiling run.
     */
    private static final long PROFILE_LINE_LIMIT = 1200L;

    /**
     * Client side only. Compares the player's position with the one stored at the previous call to
     * get the real horizontal distance and vertical change. It then merges the values recorded
     * earlier by logMoveEnd, logTravelEntry and logMoveEntry into one PROF line, printing NaN for
     * any record not yet present.
     */
    public static void logProfile(net.minecraft.world.entity.player.Player player,
                                  double requested, double rawInput, double movementScale,
                                  double grade, double smoothedGrade, double smoothedDownGrade,
                                  double normalY) {
        if (!STUCK_TRACE || player == null || !player.level().isClientSide) return;
        double[] prev = PROFILE_LAST_POS.get(player);
        // NaN on a player's first call, because there is no earlier position to measure from.
        double actualH = java.lang.Double.NaN;
        if (prev != null) {
            double dx = player.getX() - prev[0];
            double dz = player.getZ() - prev[2];
            actualH = java.lang.Math.sqrt(dx * dx + dz * dz);
        }
        // Vertical change defaults to 0 on the first call, while the horizontal distance stays
        // NaN.
        double dYActual = prev == null ? 0.0 : player.getY() - prev[1];
        // The position is stored before the line-limit check, so deltas stay one call apart even
        // while output is suppressed.
        PROFILE_LAST_POS.put(player, new double[] { player.getX(), player.getY(), player.getZ() });
        long id = PROFILE_LINES.incrementAndGet();
        // The counter keeps rising past the limit, so LOCO and GEOM, which only read it, are cut
        // off too.
        if (id > PROFILE_LINE_LIMIT) return;
        double[] post = PROFILE_POST_MOVE.get(player);
        double[] tEntry = PROFILE_TRAVEL_ENTRY.get(player);
        double[] mEntry = PROFILE_MOVE_ENTRY.get(player);
        net.minecraft.world.level.Level level = player.level();
        net.minecraft.world.level.block.state.BlockState feet = level.getBlockState(player.blockPosition());
        // Samples 0.5000001 below the box bottom so a player standing exactly on a block boundary
        // reads the block underneath. For example minY 64.0 probes y 63.4999999, which is block
        // 63.
        net.minecraft.core.BlockPos belowPos = net.minecraft.core.BlockPos.containing(
                player.getX(), player.getBoundingBox().minY - 0.5000001, player.getZ());
        net.minecraft.world.level.block.state.BlockState below = level.getBlockState(belowPos);
        // accel is the current raw input length minus the length stored at travel entry. angVF is
        // the angle between the stored input vector and the facing direction, from facingAngle.
        LOGGER.info(String.format(java.util.Locale.ROOT,
                "PROF y=%.3f dy=%+.4f dAct=%.4f dReq=%.4f vIn=%.4f scale=%.3f grade=%.3f gSm=%.3f dSm=%.3f nY=%.3f ground=%s sprint=%s vPost=%.4f hColl=%s vColl=%s vPre=%.4f accel=%.4f inp=%.2f vRaw=%.4f stuckXZ=%.2f stuckY=%.2f velPre=(%+.4f,%+.4f) velMove=(%+.4f,%+.4f) yaw=%.1f angVF=%.1f spd=%.4f zza=%.2f xxa=%.2f atFeet=%s sf=%.2f below=%s fr=%.3f sfB=%.2f",
                player.getY(), dYActual, actualH, requested, rawInput, movementScale, grade,
                smoothedGrade, smoothedDownGrade, normalY,
                player.onGround(), player.isSprinting(),
                post == null ? java.lang.Double.NaN : post[0],
                post != null && post[1] > 0.5, post != null && post[2] > 0.5,
                tEntry == null ? java.lang.Double.NaN : tEntry[0],
                tEntry == null ? java.lang.Double.NaN : rawInput - tEntry[0],
                tEntry == null ? java.lang.Double.NaN : tEntry[1],
                mEntry == null ? java.lang.Double.NaN : mEntry[0],
                mEntry == null ? java.lang.Double.NaN : mEntry[1],
                mEntry == null ? java.lang.Double.NaN : mEntry[2],
                tEntry == null ? java.lang.Double.NaN : tEntry[2],
                tEntry == null ? java.lang.Double.NaN : tEntry[3],
                mEntry == null ? java.lang.Double.NaN : mEntry[3],
                mEntry == null ? java.lang.Double.NaN : mEntry[4],
                player.getYRot(),
                tEntry == null ? java.lang.Double.NaN
                        : facingAngle(tEntry[2], tEntry[3], player.getYRot()),
                player.getSpeed(), player.zza, player.xxa,
                feet.getBlock().getDescriptionId(), feet.getBlock().getSpeedFactor(),
                below.getBlock().getDescriptionId(), below.getBlock().getFriction(),
                below.getBlock().getSpeedFactor()));
    }

    /**
     * Per-player values from the end of the last move: horizontal speed, then the horizontal and
     * vertical collision flags stored as 1.0 or 0.0. Readers test the flags with > 0.5.
     */
    private static final java.util.Map<net.minecraft.world.entity.player.Player, double[]>
            PROFILE_POST_MOVE =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Records the state just after a move so the next logProfile or logLocomotionAtTravel can
     * compare against it.
     */
    public static void logMoveEnd(net.minecraft.world.entity.player.Player player) {
        if (!STUCK_TRACE || player == null || !player.level().isClientSide) return;
        Vec3 v = player.getDeltaMovement();
        PROFILE_POST_MOVE.put(player, new double[] {
                java.lang.Math.sqrt(v.x * v.x + v.z * v.z),
                player.horizontalCollision ? 1.0 : 0.0,
                player.verticalCollision ? 1.0 : 0.0
        });
    }

    /**
     * Per-player input from travel entry: input length, length after the sprint adjustment, then
     * the input's X and Z.
     */
    private static final java.util.Map<net.minecraft.world.entity.player.Player, double[]>
            PROFILE_TRAVEL_ENTRY =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Client side only; overwrites the previous record for the player.
     */
    public static void logTravelEntry(net.minecraft.world.entity.player.Player player,
                                      Vec3 inputL, Vec3 lAfterSprint) {
        if (!STUCK_TRACE || player == null || !player.level().isClientSide) return;
        PROFILE_TRAVEL_ENTRY.put(player, new double[] {
                java.lang.Math.sqrt(inputL.x * inputL.x + inputL.z * inputL.z),
                java.lang.Math.sqrt(lAfterSprint.x * lAfterSprint.x
                        + lAfterSprint.z * lAfterSprint.z),
                inputL.x, inputL.z
        });
    }

    /**
     * Per-player values from move entry: horizontal velocity length, the stuck-speed X and Y
     * factors, then the velocity's X and Z.
     */
    private static final java.util.Map<net.minecraft.world.entity.player.Player, double[]>
            PROFILE_MOVE_ENTRY =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Client side only; stores the velocity before the move and the stuck-speed multiplier that
     * logProfile prints.
     */
    public static void logMoveEntry(net.minecraft.world.entity.player.Player player,
                                    Vec3 velPre, Vec3 stuckSpeed) {
        if (!STUCK_TRACE || player == null || !player.level().isClientSide) return;
        PROFILE_MOVE_ENTRY.put(player, new double[] {
                java.lang.Math.sqrt(velPre.x * velPre.x + velPre.z * velPre.z),
                stuckSpeed.x, stuckSpeed.y, velPre.x, velPre.z
        });
    }

    /**
     * Last locomotion label per player; logLocomotion compares with it to detect transitions.
     */
    private static final java.util.Map<net.minecraft.world.entity.player.Player, String>
            PROFILE_LOCO_STATE =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * The order of checks sets priority: riding beats flying, flying beats elytra, and so on. An
     * airborne player is JUMP when vertical velocity is positive, otherwise FALL. A grounded
     * player with |xxa| + |zza| ≤ 0.01 is IDLE.
     */
    private static String locomotionState(net.minecraft.world.entity.player.Player player) {
        if (player.isPassenger()) return "RIDE";
        if (player.getAbilities().flying) return "FLY";
        if (player.isFallFlying()) return "ELYTRA";
        if (player.isSwimming() || player.isInWater()) return "SWIM";
        if (SurfaceNetClimbGripState.isAttached(player)) return "CLIMB";
        if (!player.onGround()) return player.getDeltaMovement().y > 0.0 ? "JUMP" : "FALL";
        if (player.isCrouching()) return "SNEAK";
        if ((java.lang.Math.abs(player.xxa) + java.lang.Math.abs(player.zza)) <= 0.01f) return "IDLE";
        return player.isSprinting() ? "SPRINT" : "WALK";
    }

    /**
     * Logs a LOCO line when the locomotion label changes or when horizontal speed differs from the
     * expected carry-over by more than 0.02.
     */
    public static void logLocomotion(net.minecraft.world.entity.player.Player player,
                                     double velPreH, double velPostPrevH, boolean jumpIntent) {
        if (!STUCK_TRACE || player == null || !player.level().isClientSide) return;
        String state = locomotionState(player);
        String prev = PROFILE_LOCO_STATE.put(player, state);
        // Expected speed is the previous post-move speed times 0.546. For example 0.2 after the
        // last move gives 0.1092, so a pre-move speed of 0.15 is a gain of 0.0408, which is
        // logged.
        double expected = velPostPrevH * 0.546;
        double accelGain = java.lang.Double.isNaN(velPostPrevH) ? java.lang.Double.NaN
                : velPreH - expected;
        boolean transition = !state.equals(prev);
        // A NaN gain fails the > 0.02 test, so with no earlier record only a label change produces
        // a line.
        if (!transition && !(java.lang.Math.abs(accelGain) > 0.02)) return;
        // LOCO lines obey the shared profile limit but do not add to the counter.
        if (PROFILE_LINES.get() > PROFILE_LINE_LIMIT) return;
        Vec3 v = player.getDeltaMovement();
        // Counts pushable entities in a box inflated 0.35 horizontally and 0.3 vertically around
        // the player, excluding the player.
        int pushable = player.level().getEntities(player,
                player.getBoundingBox().inflate(0.35, 0.3, 0.35),
                e -> e.isPushable()).size();
        LOGGER.info(String.format(java.util.Locale.ROOT,
                "LOCO %s->%s pos=%.2f/%.2f/%.2f vGain=%+.4f vel=(%+.4f,%+.4f,%+.4f) ground=%s sprint=%s sneak=%s jumpKey=%s input=(%+.2f,%+.2f) fall=%.2f pushEnts=%d water=%s lava=%s climbable=%s imp=%s",
                prev == null ? "-" : prev, state,
                player.getX(), player.getY(), player.getZ(),
                accelGain, v.x, v.y, v.z,
                player.onGround(), player.isSprinting(), player.isCrouching(), jumpIntent,
                player.xxa, player.zza, player.fallDistance,
                pushable, player.isInWater(), player.isInLava(), player.onClimbable(),
                player.hasImpulse));
    }

    /**
     * Feeds logLocomotion with the current horizontal velocity as the pre-move speed and the speed
     * stored by logMoveEnd as the previous post-move speed (NaN if none).
     */
    public static void logLocomotionAtTravel(net.minecraft.world.entity.player.Player player,
                                             boolean jumpIntent) {
        if (!STUCK_TRACE || player == null || !player.level().isClientSide) return;
        Vec3 v = player.getDeltaMovement();
        double[] post = PROFILE_POST_MOVE.get(player);
        logLocomotion(player, java.lang.Math.sqrt(v.x * v.x + v.z * v.z),
                post == null ? java.lang.Double.NaN : post[0], jumpIntent);
    }

    /**
     * Throttle for VELSET lines, at most one every 250 ms.
     */
    private static final java.util.concurrent.atomic.AtomicLong LAST_OVERRIDE_LOG =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Logs the velocity before it is replaced and the new value. Reading getDeltaMovement here
     * shows the old value only if the caller logs before setting.
     */
    public static void logVelocityOverride(net.minecraft.world.entity.player.Player player,
                                           double newVX, double newVY, double newVZ) {
        if (!STUCK_TRACE || player == null) return;
        long now = System.nanoTime();
        long last = LAST_OVERRIDE_LOG.get();
        if (now - last < 250_000_000L || !LAST_OVERRIDE_LOG.compareAndSet(last, now)) return;
        Vec3 had = player.getDeltaMovement();
        LOGGER.info(String.format(java.util.Locale.ROOT,
                "VELSET %s had=(%+.4f,%+.4f,%+.4f) -> set=(%+.4f,%+.4f,%+.4f) pos=%.2f/%.2f/%.2f",
                player.level().isClientSide ? "CLIENT" : "SERVER",
                had.x, had.y, had.z, newVX, newVY, newVZ,
                player.getX(), player.getY(), player.getZ()));
    }

    /**
     * Throttle for GRIP lines, at most one every 500 ms.
     */
    private static final java.util.concurrent.atomic.AtomicLong LAST_GRIP_LOG =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Logs a refused grip with the face grade and the allowed range, each also converted to
     * degrees by the slope policy. groundContact chooses the label ground or wall.
     */
    public static void logGripReject(net.minecraft.world.entity.player.Player player,
                                     double grade, double minGrade, double maxGrade,
                                     boolean groundContact) {
        if (!STUCK_TRACE || player == null) return;
        long now = System.nanoTime();
        long last = LAST_GRIP_LOG.get();
        if (now - last < 500_000_000L || !LAST_GRIP_LOG.compareAndSet(last, now)) return;
        LOGGER.info(java.lang.String.format(java.util.Locale.ROOT,
                "GRIP %s refused: face=%.1fdeg (grade %.3f) allowed %.1f..%.1fdeg "
                        + "(%.3f..%.3f) contact=%s pos=%.2f/%.2f/%.2f",
                player.level().isClientSide ? "CLIENT" : "SERVER",
                SurfaceNetSlopePolicy.degreesForGrade(grade), grade,
                SurfaceNetSlopePolicy.degreesForGrade(minGrade),
                SurfaceNetSlopePolicy.degreesForGrade(maxGrade),
                minGrade, maxGrade, groundContact ? "ground" : "wall",
                player.getX(), player.getY(), player.getZ()));
    }

    /**
     * Angle in degrees between a horizontal vector and the yaw's forward direction (-sin yaw, cos
     * yaw). For example yaw 0 faces (0, 1), so input (1, 0) gives dot 0 and 90°. Vectors shorter
     * than 1e-6, and NaN lengths, give NaN.
     */
    private static double facingAngle(double vX, double vZ, float yaw) {
        double len = java.lang.Math.sqrt(vX * vX + vZ * vZ);
        if (!(len > 1.0E-6)) return java.lang.Double.NaN;
        double yawRad = java.lang.Math.toRadians(yaw);
        double fx = -java.lang.Math.sin(yawRad);
        double fz = java.lang.Math.cos(yawRad);
        double dot = (vX * fx + vZ * fz) / len;
        // Clamping keeps acos defined when rounding pushes the normalised dot just past ±1.
        dot = java.lang.Math.max(-1.0, java.lang.Math.min(1.0, dot));
        return java.lang.Math.toDegrees(java.lang.Math.acos(dot));
    }

    /**
     * Rounds a height down to a sixteenth, so 64.37 becomes floor(1029.92) / 16 = 64.3125; NaN
     * passes through.
     */
    private static double quantise(double y) {
        return java.lang.Double.isNaN(y) ? java.lang.Double.NaN : java.lang.Math.floor(y * 16.0) / 16.0;
    }

    /**
     * Surface height found by searching down up to 3.0 from the anchor, with null turned into NaN
     * so the format string can print it.
     */
    private static double probeHeight(net.minecraft.world.level.Level level,
                                      double x, double yAnchor, double z) {
        Double y = SurfaceNetCollisionCache.findHeightfieldGroundY(
                level, x, yAnchor, z, 3.0);
        return y == null ? java.lang.Double.NaN : y;
    }

    /**
     * Client-side GEOM line. It probes surface height at the player's centre and 0.3 north, south,
     * west and east, each searching down from 1.2 above the feet. It prints raw and
     * sixteenth-rounded heights, the eighth-of-a-block cell under the player, and the gaps from
     * the foot to the given support and ceiling heights.
     */
    public static void logGeometry(net.minecraft.world.entity.player.Player player,
                                   double supportY, double ceilingY, Vec3 normal) {
        if (!STUCK_TRACE || player == null || !player.level().isClientSide) return;
        if (PROFILE_LINES.get() > PROFILE_LINE_LIMIT) return;
        net.minecraft.world.level.Level lvl = player.level();
        double x = player.getX();
        double z = player.getZ();
        double footY = player.getBoundingBox().minY;
        double anchor = footY + 1.2;
        final double off = 0.3;
        double hC = probeHeight(lvl, x, anchor, z);
        double hN = probeHeight(lvl, x, anchor, z - off);
        double hS = probeHeight(lvl, x, anchor, z + off);
        double hW = probeHeight(lvl, x - off, anchor, z);
        double hE = probeHeight(lvl, x + off, anchor, z);
        LOGGER.info(java.lang.String.format(java.util.Locale.ROOT,
                "GEOM pos=%.3f/%.3f/%.3f blk=%d/%d/%d cell=%d,%d foot=%.4f hC=%.4f hN=%.4f hS=%.4f hW=%.4f hE=%.4f qC=%.4f qN=%.4f qS=%.4f qW=%.4f qE=%.4f sheet=%.4f ceil=%.4f gapSheet=%+.4f gapCeil=%+.4f n=(%+.2f,%+.2f,%+.2f)",
                x, player.getY(), z,
                net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(footY),
                net.minecraft.util.Mth.floor(z),
                (int) ((x - java.lang.Math.floor(x)) * 8.0),
                (int) ((z - java.lang.Math.floor(z)) * 8.0),
                footY, hC, hN, hS, hW, hE,
                quantise(hC), quantise(hN), quantise(hS), quantise(hW), quantise(hE),
                supportY, ceilingY, footY - supportY, footY - ceilingY,
                normal == null ? java.lang.Double.NaN : normal.x,
                normal == null ? java.lang.Double.NaN : normal.y,
                normal == null ? java.lang.Double.NaN : normal.z));
    }

    /**
     * Not gated by STUCK_TRACE. It zeroes the line counter and clears every per-player profile map
     * so a new profiling run starts fresh.
     */
    public static void resetProfile() {
        PROFILE_LINES.set(0);
        PROFILE_LAST_POS.clear();
        PROFILE_POST_MOVE.clear();
        PROFILE_TRAVEL_ENTRY.clear();
        PROFILE_MOVE_ENTRY.clear();
        PROFILE_LOCO_STATE.clear();
    }

    /**
     * Throttle for SRVREJECT lines, at most one per second.
     */
    private static final java.util.concurrent.atomic.AtomicLong LAST_SERVER_REJECT_LOG =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Unlike the other loggers, this line carries no CLIENT or SERVER tag.
     */
    public static void logServerReject(net.minecraft.world.entity.player.Player player,
                                       String reason, double receivedUp, double a, double b) {
        if (!STUCK_TRACE || player == null) return;
        long now = System.nanoTime();
        long last = LAST_SERVER_REJECT_LOG.get();
        if (now - last < 1_000_000_000L || !LAST_SERVER_REJECT_LOG.compareAndSet(last, now)) return;
        LOGGER.info(String.format(java.util.Locale.ROOT,
                "SRVREJECT %s receivedUp=%.4f a=%.4f b=%.4f pos=%.2f/%.2f/%.2f",
                reason, receivedUp, a, b, player.getX(), player.getY(), player.getZ()));
    }

    /**
     * Adds one to the named gate's counter and gives the summary a chance to print.
     */
    public static void countGate(String gate) {
        if (!STUCK_TRACE) return;
        STUCK_COUNTS.computeIfAbsent(gate, k -> new AtomicInteger()).incrementAndGet();
        printSummary(System.nanoTime());
    }

    /**
     * Always returns null, so callers write return fail(...) to give up and keep vanilla movement.
     * With tracing on and a player given, it counts the reason, logs a STUCK line at most every
     * 200 ms with the two numeric details, and may print the summary.
     */
    private static Vec3 fail(Player player, String reason, double a, double b) {
        if (STUCK_TRACE && player != null) {
            STUCK_COUNTS.computeIfAbsent(reason, k -> new AtomicInteger()).incrementAndGet();
            long now = System.nanoTime();
            if (now - lastStuckLogNanos > 200_000_000L) {
                lastStuckLogNanos = now;
                Vec3 vel = player.getDeltaMovement();
                LOGGER.info(String.format(Locale.ROOT,
                        "STUCK %s a=%.3f b=%.3f pos=%.2f/%.2f/%.2f vel=%.3f/%.3f/%.3f ground=%s %s",
                        reason, a, b, player.getX(), player.getY(), player.getZ(),
                        vel.x, vel.y, vel.z, player.onGround(),
                        player.level().isClientSide ? "CLIENT" : "SERVER"));
            }
            printSummary(now);
        }
        return null;
    }

    /**
     * Same as fail with zero details; it still counts and logs a STUCK line.
     */
    private static Vec3 quiet(Player player, String reason) {
        return fail(player, reason, 0.0, 0.0);
    }

    /**
     * Counts the reason and may print the summary but writes no STUCK line. It is used for the
     * cheap early exits, where no retry was attempted.
     */
    private static Vec3 observed(Player player, String reason) {
        if (STUCK_TRACE) {
            STUCK_COUNTS.computeIfAbsent(reason, k -> new AtomicInteger()).incrementAndGet();
            printSummary(System.nanoTime());
        }
        return null;
    }

    /**
     * Prints at most every 3 seconds. It drains the retry and rescue counters and every reason
     * counter, so each summary covers only the period since the previous one.
     */
    private static void printSummary(long now) {
        if (now - lastSummaryNanos < 3_000_000_000L) return;
        lastSummaryNanos = now;
        StringBuilder sb = new StringBuilder("STUCK SUMMARY retries=")
                .append(RETRIES.getAndSet(0))
                .append(" rescued=").append(RESCUES.getAndSet(0));
        // Sorted by count, highest first, before each counter is zeroed by getAndSet.
        STUCK_COUNTS.entrySet().stream()
                .sorted((a, b) -> b.getValue().get() - a.getValue().get())
                .forEach(e -> sb.append(' ').append(e.getKey()).append('=')
                        .append(e.getValue().getAndSet(0)));
        LOGGER.info(sb.toString());
    }

    // Returns a replacement movement when the smooth surface can carry the player past
    // vanilla's clipped result, or null to keep the vanilla movement.
    public static Vec3 tryStep(Player player, Vec3 horizontalSet, Vec3 estimatedFinal) {
        // Rejects flight, riding, swimming, spectators, upward requests and near-zero horizontal
        // requests before any world query.
        if (!isWalkingCandidate(player, horizontalSet, estimatedFinal)) return observed(player, "NOT_WALKING");

        // progressed is the dot product of vanilla's horizontal result with the request; it is
        // large and positive when vanilla kept moving along the requested direction.
        double wantedSq = horizontalSqr(horizontalSet);
        double movedSq = horizontalSqr(estimatedFinal);
        double progressed = horizontalDot(estimatedFinal, horizontalSet);

        // Clipped means vanilla's horizontal result differs from the request according to
        // sameHorizontalRequest.
        boolean clipped = !SurfaceNetCollisionMath.sameHorizontalRequest(
                estimatedFinal.x, estimatedFinal.z, horizontalSet.x, horizontalSet.z);
        // The second trigger: a grounded player moving downward whose vanilla result matched the
        // requested fall and kept at least 80% of the requested progress.
        boolean lostDownhillContact = lostGroundContactOnDescent(
                player, horizontalSet, estimatedFinal, wantedSq, progressed);
        // With neither trigger, vanilla's movement stands and nothing beyond the observed counter
        // is recorded.
        if (!clipped && !lostDownhillContact) return observed(player, "NO_CLIP");

        countRetry();

        Level level = player.level();
        AABB currentBox = player.getBoundingBox();
        // A player who is not on the ground must still have at least two foot probes near the
        // surface, so that falls and jumps are not rewritten.
        if (!isGroundish(player, level, currentBox)) {
            return fail(player, "NOT_GROUNDISH", player.getDeltaMovement().y, 0.0);
        }

        CollisionContext collisionContext = CollisionContext.of(player);
        // Support at the present position. It is only used as the start normal for the continuity
        // and grade tests.
        SurfaceSupport current =
                sampleTargetSupport(player, level, collisionContext, currentBox);

        // Box shifted by the full requested horizontal move at the current height, where the
        // target support is sampled.
        AABB movedByRequestX = currentBox.move(horizontalSet.x, 0.0, horizontalSet.z);
        SurfaceSupport target =
                sampleTargetSupport(player, level, collisionContext, movedByRequestX);
        // With no target, or one too steep to run on, only a clipped move is worth a lip step. A
        // move that only triggered on descent gives up quietly.
        if (target == null || target.normal.y < MIN_RUNNABLE_NORMAL_Y) {
            if (clipped) {
                Vec3 lipRetry = tryLipStep(player, level, collisionContext,
                        currentBox, horizontalSet, wantedSq);
                if (lipRetry != null) return lipRetry;
                return fail(player, "NO_TARGET_SUPPORT",
                        target == null ? -1.0 : target.normal.y, 0.0);
            }
            return quiet(player, "NO_SUPPORT_NOT_CLIPPED");
        }

        // The configured collision epsilon, but never below 0.001.
        double supportEpsilon = Math.max(
                0.001, SmoothTerrainConfigManager.getCollisionEpsilon());
        // targetYChange uses the percentile height, while targetLift uses the highest sample
        // through lift. For example y 64.30, ceilingY 64.45, minY 64.0 and epsilon 0.001 give a
        // change of 0.301 and a lift of 0.451.
        double targetYChange = target.y + supportEpsilon - currentBox.minY;
        double targetLift = target.lift(currentBox.minY, supportEpsilon);

        // When both the percentile change and the lift are within 3 mm there is no slope to
        // follow. A clipped move can then only be rescued by a lip step.
        if (Math.abs(targetYChange) <= 0.003 && Math.abs(targetLift) <= 0.003) {
            if (!clipped) return quiet(player, "FLAT_NOT_CLIPPED");
            Vec3 flatLip = tryLipStep(player, level, collisionContext,
                    currentBox, horizontalSet, wantedSq);
            return flatLip != null ? flatLip : quiet(player, "FLAT_LIP_NULL");
        }

        // Grade from the measured change, capped by the slope the normals imply, using the start
        // and target normals along the requested direction.
        double transitionGrade = stableTransitionGrade(
                current, target, targetYChange, horizontalSet);

        // Steeper than the current runnable grade: try a lip step, otherwise fail as TOO_STEEP.
        if (transitionGrade > movementCapabilities(player).runnableGrade()) {
            Vec3 steepLip = tryLipStep(player, level, collisionContext,
                    currentBox, horizontalSet, wantedSq);
            if (steepLip != null) return steepLip;
            return fail(player, "TOO_STEEP", transitionGrade, targetYChange);
        }

        // The gate is the larger of the percentile rise and the part of the peak lift that vanilla
        // step height cannot cover. For example change 0.3, lift 0.9 and maxUpStep 0.6 give
        // max(0.3, 0.3) = 0.3.
        double continuationGate =
                Math.max(targetYChange, targetLift - Math.max(0.0, player.maxUpStep()));
        // For surface targets with a rise large enough for the policy to require it, the target
        // must read as one continuous slope.
        if (target.surface && SurfaceNetSlopePolicy.requiresAscentContinuityGate(
                continuationGate, CONTINUATION_GATE_MIN_CHANGE)) {
            // The target normal is passed as both start and end normal, so this checks the
            // requested rise against the target plane alone.
            boolean continuousAscent = SurfaceNetSlopePolicy.isContinuousSupportChange(
                    target.normal.x, target.normal.y, target.normal.z,
                    target.normal.x, target.normal.y, target.normal.z,
                    horizontalSet.x, horizontalSet.z,
                    targetYChange, MIN_RUNNABLE_NORMAL_Y);
            if (!continuousAscent) {
                Vec3 crestAvoidance = tryLipStep(player, level, collisionContext,
                        currentBox, horizontalSet, wantedSq);
                if (crestAvoidance != null) return crestAvoidance;
                return quiet(player, "CREST_LIP_NULL");
            }
        }

        // Second gate, asked whether this target and gate size need the rising-lip rule. The start
        // normal and the player's grip state both feed the decision.
        if (SurfaceNetSlopePolicy.requiresRisingLipTraversalGate(
                target.surface, continuationGate)) {
            boolean continuousAscent =
                    isContinuousSurfaceChange(current, target, targetYChange, horizontalSet);
            boolean gripActive = SurfaceNetClimbGripState.isActive(player);
            boolean freshGripContact =
                    SurfaceNetClimbGripState.isFreshlyAttached(player);
            // The first argument is passed as true here, while tryLipStep passes the target's real
            // surface flag.
            boolean mayTraverse =
                    SurfaceNetSlopePolicy.mayTraverseRisingLip(true, continuationGate,
                            continuousAscent, transitionGrade,
                            movementCapabilities(player).runnableGrade(),
                            gripActive, freshGripContact);
            if (!mayTraverse) {
                Vec3 sheerLip = tryLipStep(player, level, collisionContext,
                        currentBox, horizontalSet, wantedSq);
                if (sheerLip != null) return sheerLip;
                return fail(player, "SURFACE_WALL", targetYChange, transitionGrade);
            }
        }

        // Any positive lift is handled as an ascent, and tryAscent's result is returned as is,
        // whether null or not.
        if (targetLift > 0.0) {
            return tryAscent(player, level, collisionContext, currentBox,
                    horizontalSet, target, targetLift);
        }

        // The target is level with or below the feet. A clipped move tries a lip step first and
        // falls through to descent only when the descent trigger also fired.
        if (clipped) {

            Vec3 blockedLip = tryLipStep(player, level, collisionContext,
                    currentBox, horizontalSet, wantedSq);
            if (blockedLip != null) return blockedLip;
            if (!lostDownhillContact) return quiet(player, "CLIPPED_LIP_NULL");
        }
        // Reached when the move was not clipped; descent then runs only for the lost-contact
        // trigger.
        if (!lostDownhillContact) return quiet(player, "NO_DESCENT_TRIGGER");
        return tryDescent(player, level, collisionContext, currentBox,
                horizontalSet, wantedSq, movedSq, progressed);
    }

    /**
     * Raises the box by the planned lift, moves it horizontally, and checks the support found
     * there. If the measured rise differs from the plan by more than SUPPORT_TOLERANCE, it
     * rebuilds the move once with the measured rise. Each failure to clear the lift or keep the
     * full horizontal request falls back to tryLipStep.
     */
    private static Vec3 tryAscent(Player player, Level level, CollisionContext context, AABB currentBox,
                                  Vec3 horizontalSet, SurfaceSupport target, double targetLift) {
        double vanillaUp = Math.max(0.0, player.maxUpStep());
        // Surface targets may rise up to the surface budget; block targets use the discrete step
        // budget.
        double maxSmoothUp = target.surface
                ? movementCapabilities(player).maxSurfaceRise()
                : movementCapabilities(player).maxDiscreteStep();

        // Budgets come from the movement capabilities for the current move, with 1e-6 of rounding
        // slack.
        if (targetLift > maxSmoothUp + 1.0E-6) {
            return fail(player, "ASC_LIFT_TOO_TALL", targetLift, maxSmoothUp);
        }

        // Block targets must also fit within vanilla's own step height plus tolerance.
        if (!target.surface && targetLift > vanillaUp + LIFT_TOLERANCE) {
            return fail(player, "ASC_VANILLA_TALL", targetLift, vanillaUp);
        }

        // Any non-surface collision box in the movement corridor that tops out above vanilla step
        // height blocks the smooth ascent outright.
        double allowedTop = currentBox.minY + vanillaUp + LIFT_TOLERANCE;
        if (hasUnclimbableVanillaObstacle(level, context, currentBox, horizontalSet, allowedTop)) {
            return fail(player, "ASC_VANILLA_OBSTACLE", targetLift, 0.0);
        }

        // Lifts with real collision first; if a ceiling stops the lift more than LIFT_TOLERANCE
        // short, the ascent is abandoned for a lip step.
        Vec3 vanillaUpMove = movePlayer(player, level, currentBox, new Vec3(0.0, targetLift, 0.0));
        if (vanillaUpMove.y + LIFT_TOLERANCE < targetLift) {
            return tryLipStep(player, level, context, currentBox, horizontalSet, horizontalSqr(horizontalSet));
        }

        AABB raisedBox = currentBox.move(vanillaUpMove);
        Vec3 horizontalMove = movePlayer(player, level, raisedBox, new Vec3(horizontalSet.x, 0.0, horizontalSet.z));
        // Combines the achieved lift with the horizontal move made at that height.
        Vec3 horizontalHitUp = new Vec3(horizontalMove.x, vanillaUpMove.y, horizontalMove.z);

        // A partial horizontal move at the raised height is not accepted.
        if (!preservesCompleteRequestedHorizontal(horizontalHitUp, horizontalSet)) {
            return tryLipStep(player, level, context, currentBox, horizontalSet, horizontalSqr(horizontalSet));
        }

        // Samples support where the box actually ended up, which can differ from the requested
        // target.
        SurfaceSupport verifiedTarget =
                sampleTargetSupport(player, level, context,
                        currentBox.move(horizontalMove.x, 0.0, horizontalMove.z));

        double upSupportEpsilon = Math.max(
                0.001, SmoothTerrainConfigManager.getCollisionEpsilon());
        Double actualTargetRise =
                validatedSupportChange(player, verifiedTarget, horizontalMove,
                        currentBox, upSupportEpsilon, true);
        if (actualTargetRise == null) {
            return tryLipStep(player, level, context, currentBox, horizontalSet, horizontalSqr(horizontalSet));
        }

        // Accepts when the re-measured rise is within 0.025 of the planned lift. For example
        // planned 0.45 and measured 0.43 differ by 0.02, so the raised move is returned unchanged.
        if (Math.abs(actualTargetRise - targetLift) <= SUPPORT_TOLERANCE) {
            return horizontalHitUp;
        }

        // Otherwise the move is rebuilt with the measured rise; for example 0.45 planned and 0.30
        // measured rebuilds with a 0.30 lift.
        Vec3 rebuildVerticalMove = movePlayer(player, level, currentBox, new Vec3(0.0, actualTargetRise, 0.0));
        if (rebuildVerticalMove.y + LIFT_TOLERANCE < actualTargetRise) {
            countGate("ASC_REBUILD_LIFT_BLOCKED");
            return tryLipStep(player, level, context, currentBox, horizontalSet, horizontalSqr(horizontalSet));
        }

        // The horizontal move is repeated from the new height, because clearance may differ there.
        Vec3 rebuildHorizontalMove = movePlayer(player, level,
                currentBox.move(rebuildVerticalMove),
                new Vec3(horizontalSet.x, 0.0, horizontalSet.z));
        Vec3 safeNewTarget = new Vec3(
                rebuildHorizontalMove.x,
                rebuildVerticalMove.y,
                rebuildHorizontalMove.z
        );
        if (!preservesCompleteRequestedHorizontal(safeNewTarget, horizontalSet)) {
            return tryLipStep(player, level, context, currentBox, horizontalSet, horizontalSqr(horizontalSet));
        }

        // The rebuilt landing spot is sampled and checked once more; there is no further rebuild.
        SurfaceSupport finalTarget =
                sampleTargetSupport(player, level, context,
                        currentBox.move(rebuildHorizontalMove.x, 0.0, rebuildHorizontalMove.z));
        Double finalRise =
                validatedSupportChange(player, finalTarget, rebuildHorizontalMove,
                        currentBox, upSupportEpsilon, true);
        // Accepted only when the final rise validates and matches the rebuilt lift within
        // SUPPORT_TOLERANCE.
        if (finalRise != null && Math.abs(finalRise - rebuildVerticalMove.y) <= SUPPORT_TOLERANCE) {
            return safeNewTarget;
        }

        // A lip step is the last fallback before ASC_FINAL_MISMATCH.
        Vec3 lipRetry = tryLipStep(player, level, context, currentBox,
                horizontalSet, horizontalSqr(horizontalSet));
        if (lipRetry != null) return lipRetry;
        return fail(player, "ASC_FINAL_MISMATCH",
                finalRise == null ? java.lang.Double.NaN : finalRise, rebuildVerticalMove.y);
    }

    /**
     * Follows the ground down. It first retries the horizontal move with no vertical part; if that
     * does worse than vanilla, it retries from maxUpStep higher. It then validates the drop at the
     * landing spot and moves down onto it with collision.
     */
    private static Vec3 tryDescent(Player player, Level level, CollisionContext context, AABB currentBox,
                                   Vec3 horizontalSet, double wantedSq, double movedSq, double progressed) {
        // Progress slack of 2.5% of the squared request. For example a 0.2 request gives wantedSq
        // 0.04, so the slack is 0.001.
        double allowProgress = wantedSq * 0.025 + 1.0E-8;
        Vec3 currentHorizontal = movePlayer(player, level, currentBox, new Vec3(horizontalSet.x, 0.0, horizontalSet.z));
        double newProgress = horizontalDot(currentHorizontal, horizontalSet);
        double newSq = horizontalSqr(currentHorizontal);

        Vec3 horizontalRescue = currentHorizontal;
        double descentLift = 0.0;
        // The lift retry is used when the flat move loses progress or length against vanilla
        // beyond the slack, or when it does not keep the full request.
        if ((newProgress + allowProgress < progressed || newSq + allowProgress < movedSq)
                || !preservesCompleteRequestedHorizontal(currentHorizontal, horizontalSet)) {

            double maxStep = Math.max(0.0, player.maxUpStep());
            // Returns null directly, without counting a reason, when the player has no step
            // height.
            if (maxStep <= 1.0E-4) return null;

            Vec3 lift = movePlayer(player, level, currentBox, new Vec3(0.0, maxStep, 0.0));
            // A lift of 3 mm or less means the head is blocked and no clearance can be gained.
            if (lift.y <= 0.003) {
                return fail(player, "DESC_LIFT_BLOCKED", maxStep, lift.y);
            }

            Vec3 retryHorizontal = movePlayer(player, level, currentBox.move(0.0, lift.y, 0.0),
                    new Vec3(horizontalSet.x, 0.0, horizontalSet.z));
            // Even from the lifted height the request must be kept in full.
            if (!preservesCompleteRequestedHorizontal(retryHorizontal, horizontalSet)) {
                double wantLen = java.lang.Math.sqrt(wantedSq);
                double gotLen = java.lang.Math.sqrt(horizontalSqr(retryHorizontal));
                return fail(player, "DESC_LIP_H_CLIPPED", lift.y,
                        gotLen / java.lang.Math.max(1e-9, wantLen));
            }
            horizontalRescue = retryHorizontal;
            descentLift = lift.y;
        }

        // Same epsilon floor as in tryStep.
        double descentSupportEpsilon = java.lang.Math.max(
                0.001, SmoothTerrainConfigManager.getCollisionEpsilon());
        SurfaceSupport target =
                sampleTargetSupport(player, level, context,
                        currentBox.move(horizontalRescue.x, 0.0, horizontalRescue.z));
        // For a descent the change must be below -0.003 and within the drop budget (surface
        // budget, or min(0.70, maxUpStep + 0.1) for blocks).
        Double supportDrop =
                validatedSupportChange(player, target, horizontalRescue,
                        currentBox, descentSupportEpsilon, false);
        if (supportDrop == null) {
            return fail(player, "DESC_NO_DROP", descentLift,
                    target == null ? java.lang.Double.NaN
                            : target.y + descentSupportEpsilon - currentBox.minY);
        }

        AABB horizontalBox = currentBox.move(horizontalRescue.x, descentLift, horizontalRescue.z);
        // Moves down from the lifted box by the drop minus the lift. For example a drop of -0.30
        // after a 0.6 lift asks for -0.90.
        Vec3 down = movePlayer(player, level, horizontalBox, new Vec3(0.0, supportDrop - descentLift, 0.0));
        double finalY = descentLift + down.y;
        // Rejects results that did not go down at least 3 mm, or that stopped more than 0.025
        // above the drop. For example a drop of -0.30 that stops at -0.25 fails, since -0.25 >
        // -0.275.
        if (finalY >= -0.003 || finalY > supportDrop + SUPPORT_TOLERANCE) {
            return fail(player, "DESC_NET", finalY, supportDrop);
        }
        return new Vec3(horizontalRescue.x, finalY, horizontalRescue.z);
    }

    /**
     * Lifts the box, moves the full request horizontally, then settles down onto the target. The
     * lift starts at vanilla step height and grows to cover a surface target or crest within the
     * rise budget. Steep target or crest faces need an active, fresh grip; walls and rises that
     * are too large or too steep are refused.
     */
    private static Vec3 tryLipStep(Player player, Level level, CollisionContext context, AABB currentBox,
                                   Vec3 horizontalSet, double wantedSq) {
        double vanillaUp = Math.max(0.0, player.maxUpStep());
        // Returns null without counting when there is no step height or no horizontal request.
        if (vanillaUp <= 1.0E-4 || wantedSq <= 1.0E-10) return null;

        double lipEpsilon = Math.max(
                0.001, SmoothTerrainConfigManager.getCollisionEpsilon());
        SurfaceSupport current =
                sampleTargetSupport(player, level, context, currentBox);
        SurfaceSupport target =
                sampleTargetSupport(player, level, context,
                        currentBox.move(horizontalSet.x, 0.0, horizontalSet.z));
        Vec3 targetProbeMove = horizontalSet;
        // Uses the peak-based lift, so one tall probe under the target box is enough to make it a
        // rise.
        double targetLift = target == null ? java.lang.Double.NaN
                : target.lift(currentBox.minY, lipEpsilon);

        // When the request-length target is missing or not above the feet, a probe further along
        // the same direction may find the rise that clipped the move.
        if (target == null || targetLift <= 0.003) {
            SurfaceSupport directional = sampleDirectedTransitionSupport(
                    player, level, context, currentBox, horizontalSet, wantedSq);
            // The directed support replaces the target when there was none, or when the policy
            // prefers it given the two heights.
            if (directional != null && (target == null
                    || SurfaceNetSlopePolicy.preferDirectedTransitionSupport(
                    targetLift, target.y, directional.y))) {
                target = directional;

                double wantedLength = java.lang.Math.sqrt(wantedSq);
                double directedDistance = SurfaceNetSlopePolicy.directedProbeDistance(
                        java.lang.Math.max(currentBox.getXsize(), currentBox.getZsize()),
                        wantedLength);
                // The probe move is rescaled so later continuity and grade checks measure over the
                // directed distance, not the request length.
                double scale = directedDistance / wantedLength;
                targetProbeMove = new Vec3(horizontalSet.x * scale, 0.0,
                        horizontalSet.z * scale);
            }
        }
        // Best support along the path at 25%, 50%, 75% and 100% of the request, preferring
        // surfaces and then height.
        SurfaceSupport crest =
                samplePathSupport(player, level, context, currentBox, horizontalSet);
        SurfaceNetMovementCapabilities capabilities = movementCapabilities(player);

        // A null target gives NaN, which makes the continuity test false and the grade infinite
        // below.
        double targetYChange = target == null
                ? java.lang.Double.NaN
                : target.y + lipEpsilon - currentBox.minY;
        boolean knownTargetContinuous = target != null
                && isContinuousSurfaceChange(current, target,
                targetYChange, targetProbeMove);
        double knownTargetGrade =
                stableTransitionGrade(current, target, targetYChange, targetProbeMove);
        boolean gripActive = SurfaceNetClimbGripState.isActive(player);
        boolean gripContact = SurfaceNetClimbGripState.isFreshlyAttached(player);
        // A surface target steeper than runnable and not below the feet is only passable with an
        // active, freshly attached grip.
        if (target != null && target.surface && target.normal != null
                && target.normal.y < MIN_RUNNABLE_NORMAL_Y && targetYChange >= -0.003) {
            if (!gripActive || !gripContact) {
                return fail(player, "LIP_STEEP_CONTACT", target.normal.y, targetYChange);
            }
        }

        // Gate built as in tryStep: the larger of the percentile rise and the lift that vanilla
        // step height does not cover.
        double knownTargetContinuationGate = target == null
                ? java.lang.Double.NaN
                : java.lang.Math.max(targetYChange,
                        target.lift(currentBox.minY, lipEpsilon) - vanillaUp);

        // Skipped when no target was found, so a lip step can still climb a plain vanilla edge.
        if (target != null && !SurfaceNetSlopePolicy.mayTraverseRisingLip(
                target.surface, knownTargetContinuationGate, knownTargetContinuous,
                knownTargetGrade, capabilities.runnableGrade(), gripActive, gripContact)) {
            return fail(player, "LIP_SURFACE_WALL", knownTargetContinuationGate, knownTargetGrade);
        }

        // Rise budget is vanilla step height unless the target is a surface, in which case it
        // depends on whether the change is continuous.
        double knownSurfaceRiseBudget = target == null || !target.surface ? vanillaUp
                : SurfaceNetMovementMath.allowedRise(knownTargetContinuous,
                capabilities.maxDiscreteStep(), capabilities.maxSurfaceRise());
        // Only surface targets and crests add a required lift; block targets rely on vanilla step
        // height.
        double requiredLift = target == null || !target.surface
                ? 0.0
                : target.lift(currentBox.minY, lipEpsilon);
        if (crest != null && crest.surface) {
            requiredLift = java.lang.Math.max(requiredLift,
                    crest.lift(currentBox.minY, lipEpsilon));

        }

        // The lift starts at vanilla step height and is only changed below.
        double lipUp = vanillaUp;
        if (target != null && target.surface) {
            double headroom = java.lang.Math.max(target.y, target.ceilingY);
            double allowedTop = currentBox.minY + knownSurfaceRiseBudget + LIFT_TOLERANCE;
            // The lift is raised only when the target's highest sample fits within the budget and
            // no hard obstacle stands in the corridor. It becomes min(budget, max(vanillaUp,
            // required + tolerance)); for example vanillaUp 0.6, required 0.8 and budget 1.0 give
            // 0.815.
            if (headroom <= allowedTop
                    && !hasUnclimbableVanillaObstacle(level, context, currentBox, horizontalSet,
                    currentBox.minY + vanillaUp + LIFT_TOLERANCE)) {
                lipUp = java.lang.Math.min(knownSurfaceRiseBudget,
                        java.lang.Math.max(vanillaUp, requiredLift + LIFT_TOLERANCE));
            }
        }
        // A surface crest on the path gets the same steepness, traversal and budget checks as the
        // target, measured along the full request.
        if (crest != null && crest.surface) {
            double crestYChange = crest.y + lipEpsilon - currentBox.minY;
            double crestLift = crest.lift(currentBox.minY, lipEpsilon);
            if (crest.normal != null && crest.normal.y < MIN_RUNNABLE_NORMAL_Y
                    && crestLift >= -0.003) {
                if (!gripActive || !gripContact) {
                    return fail(player, "LIP_STEEP_CREST", crest.normal.y, crestLift);
                }
            }
            boolean crestContinuous =
                    isContinuousSurfaceChange(current, crest, crestYChange, horizontalSet);
            double crestGrade =
                    stableTransitionGrade(current, crest, crestYChange, horizontalSet);
            double crestContinuationGate =
                    java.lang.Math.max(crestYChange, crestLift - vanillaUp);
            if (!SurfaceNetSlopePolicy.mayTraverseRisingLip(true, crestContinuationGate,
                    crestContinuous, crestGrade, capabilities.runnableGrade(),
                    gripActive, gripContact)) {
                return fail(player, "LIP_CREST_WALL", crestLift, crestGrade);
            }

            double crestSurfaceRiseBudget = SurfaceNetMovementMath.allowedRise(
                    crestContinuous, capabilities.maxDiscreteStep(),
                    capabilities.maxSurfaceRise());
            // The budget becomes the larger of the target and crest budgets, which the full-lift
            // retry and the cliff check both use.
            knownSurfaceRiseBudget =
                    java.lang.Math.max(knownSurfaceRiseBudget, crestSurfaceRiseBudget);
            // A crest taller than the current lift but within its own budget raises the lift to
            // the crest height.
            if (crestLift > lipUp && crestLift <= crestSurfaceRiseBudget + LIFT_TOLERANCE
                    && !hasUnclimbableVanillaObstacle(level, context, currentBox, horizontalSet,
                    currentBox.minY + vanillaUp + LIFT_TOLERANCE)) {
                lipUp = java.lang.Math.min(crestSurfaceRiseBudget, crestLift);
            }
        }

        Vec3 up = movePlayer(player, level, currentBox, new Vec3(0.0, lipUp, 0.0));
        // A lift of 1 cm or less counts as blocked.
        if (up.y <= 0.01) {
            return fail(player, "LIP_LIFT_BLOCKED", lipUp, up.y);
        }

        AABB lipBox = currentBox.move(0.0, up.y, 0.0);
        Vec3 horizontalRescue = movePlayer(player, level,
                lipBox, new Vec3(horizontalSet.x, 0.0, horizontalSet.z));
        // If the chosen lift still clips the horizontal move and the budget allows more, the full
        // budget lift is tried instead.
        if (!preservesCompleteRequestedHorizontal(horizontalRescue, horizontalSet)
                && lipUp < knownSurfaceRiseBudget - 1.0E-6) {
            Vec3 fullLift = movePlayer(player, level, currentBox,
                    new Vec3(0.0, knownSurfaceRiseBudget, 0.0));
            // The full lift is kept only if it climbed higher, the corridor has no hard obstacle,
            // and the horizontal move then passes in full.
            if (fullLift.y > up.y + 1.0E-6
                    && !hasUnclimbableVanillaObstacle(level, context, currentBox, horizontalSet,
                    currentBox.minY + vanillaUp + LIFT_TOLERANCE)) {
                AABB fullLipBox = currentBox.move(0.0, fullLift.y, 0.0);
                Vec3 fullHorizontal = movePlayer(player, level, fullLipBox,
                        new Vec3(horizontalSet.x, 0.0, horizontalSet.z));
                if (preservesCompleteRequestedHorizontal(fullHorizontal, horizontalSet)) {
                    up = fullLift;
                    lipBox = fullLipBox;
                    horizontalRescue = fullHorizontal;
                }
            }
        }
        // Partial horizontal progress is never returned; the ratio of achieved to wanted length
        // goes into the trace.
        if (!preservesCompleteRequestedHorizontal(horizontalRescue, horizontalSet)) {
            double wantLen = java.lang.Math.sqrt(wantedSq);
            double gotLen = java.lang.Math.sqrt(horizontalSqr(horizontalRescue));
            countGate("LIP_PARTIAL_REJECT");
            return fail(player, "LIP_H_CLIPPED", up.y,
                    wantLen > 1e-9 ? gotLen / wantLen : 0.0);
        }
        AABB hBox = lipBox.move(horizontalRescue.x, 0.0, horizontalRescue.z);

        // With no usable target normal, the box drops back by the lift plus 0.05 and accepts
        // wherever collision stops it, as long as the net rise fits the budget. The result can be
        // lower than the start.
        if (target == null || target.normal == null
                || target.normal.y < MIN_RUNNABLE_NORMAL_Y) {
            Vec3 down = movePlayer(player, level,
                    hBox, new Vec3(0.0, -(up.y + 0.05), 0.0));
            double finalY = up.y + down.y;
            if (!(finalY <= knownSurfaceRiseBudget + 1.0E-6)) {
                return fail(player, "LIP_CLIFF_HIGH", finalY, up.y);
            }
            return new Vec3(horizontalRescue.x, finalY, horizontalRescue.z);
        }

        double finalTargetY =
                target.y + lipEpsilon - currentBox.minY;
        double finalTargetChange =
                target.lift(currentBox.minY, lipEpsilon);
        // Drop limit: the surface budget for surface targets, otherwise min(0.70, vanillaUp +
        // 0.1).
        double maxDown = target.surface
                ? capabilities.maxSurfaceDrop()
                : java.lang.Math.min(MAX_VANILLA_STEP_DOWN, vanillaUp + 0.1);
        boolean finalContinuous =
                isContinuousSurfaceChange(current, target, finalTargetY, targetProbeMove);
        // Block targets may rise no more than the smaller of the discrete step budget and vanilla
        // step height plus tolerance.
        double finalRiseBudget = target.surface
                ? SurfaceNetMovementMath.allowedRise(finalContinuous,
                capabilities.maxDiscreteStep(), capabilities.maxSurfaceRise())
                : java.lang.Math.min(capabilities.maxDiscreteStep(),
                vanillaUp + LIFT_TOLERANCE);
        // The final change must lie between -maxDown and the rise budget; otherwise the lip step
        // is refused.
        if (finalTargetChange > finalRiseBudget + 1.0E-6
                || finalTargetChange < -maxDown) {
            return fail(player, "LIP_CHANGE_RANGE", finalTargetChange, finalRiseBudget);
        }

        double finalWantedLength = java.lang.Math.sqrt(wantedSq);
        double finalTargetGrade =
                stableTransitionGrade(current, target,
                        finalTargetY, targetProbeMove);
        // Only continuous targets get the grade check here.
        if (finalContinuous && finalTargetGrade > capabilities.runnableGrade()) {
            return fail(player, "LIP_TOO_STEEP", finalTargetGrade, finalTargetChange);
        }

        // A surface rise above 0.62 is refused when support 0.85 past the request stands more than
        // 0.70 above the target.
        if (target.surface
                && finalTargetChange > CONTINUATION_GATE_MIN_CHANGE
                && sustainedRiseAhead(player, level, context,
                currentBox, horizontalSet, finalWantedLength, target)) {

            return fail(player, "LIP_WALL_AHEAD", finalTargetChange, 0.0);
        }
        // Settles only downward, from the lift height to the target height; a target at or above
        // the lift leaves the box where it is.
        double down = java.lang.Math.min(0.0, finalTargetChange - up.y);
        Vec3 settle = down < 0.0
                ? movePlayer(player, level, hBox, new Vec3(0.0, down, 0.0))
                : Vec3.ZERO;
        double finalY = up.y + settle.y;
        // Checks the settled height against the final budget plus LIFT_TOLERANCE.
        if (finalY > finalRiseBudget + LIFT_TOLERANCE) {
            return fail(player, "LIP_FINAL_HIGH", finalY, finalTargetChange);
        }
        return new Vec3(horizontalRescue.x, finalY, horizontalRescue.z);
    }

    /**
     * Samples support at the policy's directed distance along the request and returns it only when
     * it is a surface sample.
     */
    private static SurfaceSupport sampleDirectedTransitionSupport(
            Player player, Level level, CollisionContext context, AABB currentBox,
            Vec3 horizontalSet, double wantedSq) {
        if (player == null || horizontalSet == null || wantedSq <= 1.0E-10) return null;
        double wantedLength = java.lang.Math.sqrt(wantedSq);
        double directedDistance = SurfaceNetSlopePolicy.directedProbeDistance(
                java.lang.Math.max(currentBox.getXsize(), currentBox.getZsize()), wantedLength);
        double scale = directedDistance / wantedLength;
        AABB directedBox = currentBox.move(
                horizontalSet.x * scale, 0.0, horizontalSet.z * scale);
        SurfaceSupport directed =
                sampleTargetSupport(player, level, context, directedBox);
        return directed == null || !directed.surface ? null : directed;
    }

    /**
     * Looks 0.85 past the end of the request: scale = 1 + 0.85 / length, so a 0.25 request gives
     * 4.4 and a probe 1.1 along the direction. It reports true when support there stands more than
     * 0.70 above the target.
     */
    private static boolean sustainedRiseAhead(Player player, Level level, CollisionContext context,
                                              AABB currentBox, Vec3 horizontalSet,
                                              double wantedLength, SurfaceSupport target) {
        final double lookAhead = 0.85;

        double scale = 1.0 + lookAhead / Math.max(wantedLength, 1.0E-5);
        SurfaceSupport ahead =
                sampleTargetSupport(player, level, context,
                        currentBox.move(horizontalSet.x * scale, 0.0, horizontalSet.z * scale));
        if (ahead == null) return false;

        return ahead.y - target.y > MAX_VANILLA_STEP_DOWN;
    }

    /**
     * False for block targets, missing normals or directions, and non-finite changes. A start that
     * is not a usable surface borrows the target normal, so only the target plane is checked.
     */
    private static boolean isContinuousSurfaceChange(
            SurfaceSupport start, SurfaceSupport target, double change, Vec3 horizontalMove) {
        if (target == null || !target.surface || target.normal == null
                || horizontalMove == null || !java.lang.Double.isFinite(change)) return false;
        Vec3 targetNormal = target.normal;
        Vec3 startNormal = start == null || !start.surface || start.normal == null
                ? targetNormal : start.normal;
        return SurfaceNetSlopePolicy.isContinuousSupportChange(
                startNormal.x, startNormal.y, startNormal.z,
                targetNormal.x, targetNormal.y, targetNormal.z,
                horizontalMove.x, horizontalMove.z, change, MIN_RUNNABLE_NORMAL_Y);
    }

    /**
     * Target-only form, with no start support.
     */
    private static boolean isContinuousSurfaceChange(
            SurfaceSupport target, double change, Vec3 horizontalMove) {
        return isContinuousSurfaceChange(null, target, change, horizontalMove);
    }

    /**
     * Returns the measured |change| / length, capped by 1.10 times the grade implied by the
     * normals along the move, plus 0.28. For example a 0.3 rise over 0.25 measures 1.2; a
     * normal-implied grade of 0.5 caps it at 0.83. Bad input or a horizontal length of 1e-5 or
     * less gives infinity.
     */
    private static double stableTransitionGrade(
            SurfaceSupport start, SurfaceSupport target, double change, Vec3 horizontalMove) {
        if (target == null || target.normal == null || horizontalMove == null
                || !java.lang.Double.isFinite(change)) return java.lang.Double.POSITIVE_INFINITY;
        double horizontalLength = java.lang.Math.sqrt(horizontalSqr(horizontalMove));
        if (horizontalLength <= 1.0E-5) return java.lang.Double.POSITIVE_INFINITY;
        // The sign of the change keeps only slope components in the direction of travel; the
        // result is floored at 0, so a zero change yields 0.
        double direction = java.lang.Math.signum(change);
        Vec3 targetNormal = target.normal;
        Vec3 startNormal = start == null || start.normal == null
                ? targetNormal : start.normal;
        double startDirectional = SurfaceNetSlopePolicy.tangentYForNormalizedNormal(
                startNormal.x, startNormal.y, startNormal.z,
                horizontalMove.x, horizontalMove.z, MIN_RUNNABLE_NORMAL_Y) * direction;
        double targetDirectional = SurfaceNetSlopePolicy.tangentYForNormalizedNormal(
                targetNormal.x, targetNormal.y, targetNormal.z,
                horizontalMove.x, horizontalMove.z, MIN_RUNNABLE_NORMAL_Y) * direction;
        double directional = java.lang.Math.max(
                0.0, java.lang.Math.max(startDirectional, targetDirectional));
        double geometricGrade = directional / horizontalLength;
        double measuredGrade = java.lang.Math.abs(change) / horizontalLength;
        return java.lang.Math.min(measuredGrade, geometricGrade * 1.10 + 0.28);
    }

    /**
     * Returns the signed change from the feet to the support's peak, or null if it fails any
     * check. Checks: runnable normal; the right direction beyond a 3 mm deadband; size within the
     * rise or drop budget; block rises within vanilla step; nonzero horizontal movement; and, for
     * continuous ascents only, the capped grade.
     */
    private static Double validatedSupportChange(
            Player player, SurfaceSupport target, Vec3 horizontalMove, AABB currentBox,
            double toleranceY, boolean ascending) {
        if (target == null || target.normal == null
                || target.normal.y < MIN_RUNNABLE_NORMAL_Y) return null;

        double change = target.lift(currentBox.minY, toleranceY);
        if (ascending ? change <= 0.003 : change >= -0.003) return null;
        SurfaceNetMovementCapabilities capabilities =
                movementCapabilities(player);
        double targetYChange = target.y + toleranceY - currentBox.minY;
        // Descents are never treated as continuous, so they skip the grade check.
        boolean continuous = ascending
                && isContinuousSurfaceChange(target, targetYChange, horizontalMove);
        double maxAllowed = ascending
                ? (target.surface ? SurfaceNetMovementMath.allowedRise(continuous,
                capabilities.maxDiscreteStep(), capabilities.maxSurfaceRise())
                : Math.min(capabilities.maxDiscreteStep(),
                Math.max(0.0, player.maxUpStep()) + LIFT_TOLERANCE))
                : (target.surface ? capabilities.maxSurfaceDrop()
                : Math.min(MAX_VANILLA_STEP_DOWN, Math.max(0.0, player.maxUpStep()) + 0.1));
        if (Math.abs(change) > maxAllowed + 1.0E-6) return null;
        if (ascending && !target.surface && change > Math.max(0.0, player.maxUpStep()) + LIFT_TOLERANCE) return null;

        double horizontalLength = Math.sqrt(horizontalSqr(horizontalMove));
        if (horizontalLength <= 1.0E-5) return null;
        // Rise implied by following the target plane across the move: -(nx·dx + nz·dz) / ny, with
        // ny floored at the runnable minimum so steep normals cannot blow it up.
        double geometricChange = -(target.normal.x * horizontalMove.x
                + target.normal.z * horizontalMove.z) / Math.max(target.normal.y, MIN_RUNNABLE_NORMAL_Y);
        double horizontalGrade = Math.abs(change) / horizontalLength;
        double geometricGrade = Math.abs(geometricChange) / horizontalLength;
        if (continuous) {
            double effectiveGrade = Math.min(
                    horizontalGrade, geometricGrade * 1.10 + 0.28);
            if (effectiveGrade > capabilities.runnableGrade()) return null;
        }
        return change;
    }

    /**
     * horizontalSet.y ≤ 0.08 excludes jump requests, and the squared length above 1e-8 requires
     * more than 1e-4 of horizontal movement.
     */
    private static boolean isWalkingCandidate(Player player, Vec3 horizontalSet, Vec3 estimatedFinal) {
        return player != null
                && horizontalSet != null
                && estimatedFinal != null
                && !player.noPhysics
                && !player.isSpectator()
                && !player.getAbilities().flying
                && !player.isFallFlying()
                && !player.isPassenger()
                && !player.isSwimming()
                && !player.isInWater()
                && horizontalSet.y <= 0.08
                && horizontalSqr(horizontalSet) > 1.0E-8;
    }

    /**
     * True only when the player was grounded, both movements fall by more than 0.006, vanilla's
     * fall matches the request within 0.015, and progress reaches 80% of the squared request.
     */
    private static boolean lostGroundContactOnDescent(Player player, Vec3 set, Vec3 target,
                                                      double wantedSq, double progressed) {
        boolean grounded = player.onGround() || player.verticalCollisionBelow;
        if (!grounded || set.y >= -DESCENT_LOSS_MIN || target.y >= -DESCENT_LOSS_MIN) return false;
        boolean matchedVertical = Math.abs(target.y - set.y) <= DESCENT_VERTICAL_MATCH;
        boolean keptMostHorizontal = progressed >= wantedSq * 0.8;
        return matchedVertical && keptMostHorizontal;
    }

    /**
     * Full-request test used on every rebuilt move; it defers to sameHorizontalRequest.
     */
    private static boolean preservesCompleteRequestedHorizontal(Vec3 movement, Vec3 horizontalSet) {
        return SurfaceNetCollisionMath.sameHorizontalRequest(
                movement.x, movement.z, horizontalSet.x, horizontalSet.z);
    }

    /**
     * Gathers entity collision shapes along the swept box and runs vanilla's box collision,
     * returning how far the box can actually move.
     */
    private static Vec3 movePlayer(Player player, Level level, AABB box, Vec3 movement) {
        AABB sweepBox = box.expandTowards(movement);
        List<VoxelShape> entities = level.getEntityCollisions(player, sweepBox);
        return Entity.collideBoundingBox(player, movement, box, level, entities);
    }

    /**
     * Accepts the vanilla ground flags at once. Otherwise it needs vertical velocity in [-1.1,
     * 0.08] and at least 2 of 5 foot probes near the surface. Falling widens the search by 1.6
     * times the fall speed; for example -0.5 adds 0.8, so probes reach 1.5 down and allow a gap of
     * 1.1.
     */
    private static boolean isGroundish(Player player, Level level, AABB box) {
        if (player.onGround() || player.verticalCollisionBelow) return true;

        Vec3 velocity = player.getDeltaMovement();
        if (velocity.y > 0.08 || velocity.y < -1.1) return false;

        double fallAllowance = Math.max(0.0, -velocity.y) * 1.6;
        double footprintInsetX = Math.min(FOOT_INSET, Math.max(0.01, box.getXsize() * 0.15));
        double footprintInsetZ = Math.min(FOOT_INSET, Math.max(0.01, box.getZsize() * 0.15));
        double minX = box.minX + footprintInsetX;
        double maxX = box.maxX - footprintInsetX;
        double minZ = box.minZ + footprintInsetZ;
        double maxZ = box.maxZ - footprintInsetZ;
        double centerX = (box.minX + box.maxX) * 0.5;
        double centerZ = (box.minZ + box.maxZ) * 0.5;
        double probeTop = box.minY + 0.35;
        double downwardProbe = 0.70 + fallAllowance;
        double maxCenterGap = 0.30 + fallAllowance;

        double epsilon = Math.max(
                0.001, SmoothTerrainConfigManager.getCollisionEpsilon());
        // Prepares the cache before the Prepared lookups in isNearbyGround.
        SurfaceNetCollisionCache.prepareGroundSampleBatch(level);
        int supportedProbes = 0;
        supportedProbes += isNearbyGround(level, centerX, probeTop, centerZ, downwardProbe,
                box.minY, epsilon, maxCenterGap) ? 1 : 0;
        supportedProbes += isNearbyGround(level, minX, probeTop, minZ, downwardProbe,
                box.minY, epsilon, maxCenterGap) ? 1 : 0;
        supportedProbes += isNearbyGround(level, minX, probeTop, maxZ, downwardProbe,
                box.minY, epsilon, maxCenterGap) ? 1 : 0;
        supportedProbes += isNearbyGround(level, maxX, probeTop, minZ, downwardProbe,
                box.minY, epsilon, maxCenterGap) ? 1 : 0;
        supportedProbes += isNearbyGround(level, maxX, probeTop, maxZ, downwardProbe,
                box.minY, epsilon, maxCenterGap) ? 1 : 0;
        return supportedProbes >= 2;
    }

    /**
     * The gap from the feet to the surface may run from 0.105 below (surface slightly above the
     * feet) up to maxCenterGap.
     */
    private static boolean isNearbyGround(Level level, double x, double y, double z,
                                          double reach, double footY, double epsilon,
                                          double maxCenterGap) {
        Double groundY = SurfaceNetCollisionCache.findHeightfieldGroundYPrepared(
                level, x, y, z, reach);
        if (groundY == null) return false;
        double surfaceCenterGap = footY - (groundY + epsilon);
        return surfaceCenterGap >= -0.105 && surfaceCenterGap <= maxCenterGap;
    }

    /**
     * Path fractions sampled by samplePathSupport.
     */
    private static final double[] PATH_FRACTIONS = {0.25, 0.5, 0.75, 1.0};

    /**
     * Keeps the best sample: any surface beats any block, and within the same kind the higher one
     * wins. Null when no fraction found support.
     */
    private static SurfaceSupport samplePathSupport(Player player, Level level, CollisionContext context,
                                                    AABB currentBox, Vec3 horizontalSet) {
        SurfaceSupport best = null;
        for (double fraction : PATH_FRACTIONS) {
            AABB probeBox = currentBox.move(
                    horizontalSet.x * fraction, 0.0, horizontalSet.z * fraction);
            SurfaceSupport sample =
                    sampleTargetSupport(player, level, context, probeBox);
            if (sample == null) continue;
            if (best == null
                    || (sample.surface && !best.surface)
                    || (sample.surface == best.surface && sample.y > best.y)) {
                best = sample;
            }
        }
        return best;
    }

    /**
     * Nine probes at the inset corners, the centre, and the four points midway between centre and
     * inset edges. Probes run from the largest rise plus 0.12 above the feet down to the largest
     * drop plus 0.12 below. For example rise 1.0 and drop 1.0 give the top at minY + 1.12 and a
     * reach of 2.24. The result is the percentile height, its probe's kind and normal, and the
     * highest sample as ceiling.
     */
    private static SurfaceSupport sampleTargetSupport(Player player, Level level, CollisionContext context,
                                                      AABB targetBox) {
        SupportScratch scratch = SUPPORT_SCRATCH.get();
        // The scratch buffer is per thread and reused, so it must be reset before each batch of
        // nine samples.
        scratch.reset();
        double insetX = Math.min(FOOT_INSET, Math.max(0.01, targetBox.getXsize() * 0.15));
        double insetZ = Math.min(FOOT_INSET, Math.max(0.01, targetBox.getZsize() * 0.15));
        double minX = targetBox.minX + insetX;
        double maxX = targetBox.maxX - insetX;
        double minZ = targetBox.minZ + insetZ;
        double maxZ = targetBox.maxZ - insetZ;
        double centerX = (targetBox.minX + targetBox.maxX) * 0.5;
        double centerZ = (targetBox.minZ + targetBox.maxZ) * 0.5;
        SurfaceNetMovementCapabilities steppedCapabilities =
                movementCapabilities(player);
        double stepUp = Math.max(steppedCapabilities.maxSurfaceRise(),
                steppedCapabilities.maxDiscreteStep());
        double probeTop = targetBox.minY + stepUp + TARGET_PROBE_ABOVE;
        double reach = stepUp + TARGET_PROBE_ABOVE
                + steppedCapabilities.maxSurfaceDrop() + TARGET_PROBE_ABOVE;

        // Must run before the Prepared height lookups inside addSupportSample.
        SurfaceNetCollisionCache.prepareGroundSampleBatch(level);

        addSupportSample(scratch, level, context, centerX, probeTop, centerZ, reach);
        addSupportSample(scratch, level, context, (minX + centerX) * 0.5, probeTop, centerZ, reach);
        addSupportSample(scratch, level, context, (maxX + centerX) * 0.5, probeTop, centerZ, reach);
        addSupportSample(scratch, level, context, centerX, probeTop, (minZ + centerZ) * 0.5, reach);
        addSupportSample(scratch, level, context, centerX, probeTop, (maxZ + centerZ) * 0.5, reach);
        addSupportSample(scratch, level, context, minX, probeTop, minZ, reach);
        addSupportSample(scratch, level, context, minX, probeTop, maxZ, reach);
        addSupportSample(scratch, level, context, maxX, probeTop, minZ, reach);
        addSupportSample(scratch, level, context, maxX, probeTop, maxZ, reach);

        // With fewer than 3 probes hitting, the support is unknown.
        if (scratch.count < MIN_SUPPORT_SAMPLES) return null;
        scratch.sort();
        // The index is clamped to the filled range; see SUPPORT_PERCENTILE for worked values.
        int supportIndex = Math.min(scratch.count - 1,
                Math.max(0, (int) Math.floor((scratch.count - 1) * SUPPORT_PERCENTILE)));
        double supportY = scratch.heights[supportIndex];
        double supportSampleX = scratch.xs[supportIndex];
        double supportSampleZ = scratch.zs[supportIndex];
        boolean surfaceSupport = scratch.surfaces[supportIndex];
        // Ceiling is the tallest sample, never below the chosen support.
        double ceilingY = Math.max(supportY, scratch.heights[scratch.count - 1]);
        Vec3 normal = UP_NORMAL;
        // Surface supports take their normal from the cache estimate, falling back to an exact
        // probe at the chosen sample. If both are missing or near zero, the whole support is
        // discarded.
        if (surfaceSupport) {
            normal = SurfaceNetCollisionCache.estimateSurfaceNormal(
                    level, supportSampleX, supportY, supportSampleZ);
            if (normal == null || normal.lengthSqr() < 1.0E-8) {
                SurfaceNetCollisionCache.GroundProbe exactProbe =
                        SurfaceNetCollisionCache.findGroundProbeCached(
                                level, supportSampleX, probeTop, supportSampleZ, reach);
                if (exactProbe == null || exactProbe.normal() == null
                        || exactProbe.normal().lengthSqr() < 1.0E-8) return null;
                normal = exactProbe.normal();
            }
        }
        return new SurfaceSupport(supportY, normal.normalize(), surfaceSupport, scratch.count, ceilingY);
    }

    /**
     * Reports whether any ordinary (non-surface, non-snow-overlay) collision box under the target
     * footprint, from about two blocks down to foot level, touches the foot band within 0.015.
     * Unloaded chunks are skipped.
     */
    static boolean hasConfirmedVanillaTargetSupport(
            net.minecraft.world.entity.player.Player player, AABB targetBox) {
        if (player == null || targetBox == null || player.level() == null) return false;
        Level level = player.level();
        CollisionContext context = CollisionContext.of(player);
        BlockPos.MutableBlockPos pos = SUPPORT_SCRATCH.get().supportPos;
        // The 1e-7 inset keeps a box edge lying exactly on a block boundary from pulling in the
        // next column. For example maxX 11.0 floors 10.9999999 to 10.
        int minX = fastFloor(targetBox.minX + 1.0E-7);
        int maxX = fastFloor(targetBox.maxX - 1.0E-7);
        int minZ = fastFloor(targetBox.minZ + 1.0E-7);
        int maxZ = fastFloor(targetBox.maxZ - 1.0E-7);
        int minY = fastFloor(targetBox.minY - 2.0 - 0.015);
        int maxY = fastFloor(targetBox.minY + 0.015);
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    pos.set(x, y, z);
                    if (!level.hasChunkAt(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()
                            || SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state)
                            || isSurfaceCollisionState(level, pos, state)) continue;
                    VoxelShape shape = state.getCollisionShape(level, pos, context);
                    if (shape.isEmpty()) continue;
                    for (AABB local : shape.toAabbs()) {
                        if (SurfaceNetSlopePolicy.isTargetFootBandContact(
                                targetBox.minX, targetBox.maxX, targetBox.minZ, targetBox.maxZ,
                                targetBox.minY, x + local.minX, x + local.maxX,
                                z + local.minZ, z + local.maxZ, y + local.maxY,
                                0.015)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes both the surface height and the highest block top under the probe. The block wins only
     * when it stands more than 0.025 above the surface or there is no surface; with neither, no
     * sample is added.
     */
    private static void addSupportSample(SupportScratch scratch, Level level, CollisionContext context,
                                         double x, double probeTop, double z, double reach) {
        Double surfaceY = SurfaceNetCollisionCache.findHeightfieldGroundYPrepared(
                level, x, probeTop, z, reach);
        Double blockY = findVanillaSupportY(scratch, level, context, x, probeTop, z, reach);
        if (surfaceY == null && blockY == null) return;
        if (blockY != null && (surfaceY == null
                || blockY > surfaceY + SUPPORT_TOLERANCE)) {
            scratch.add(blockY, x, z, false);
        } else {
            scratch.add(surfaceY, x, z, true);
        }
    }

    /**
     * Scans the column top-down and keeps the highest collision top that lies within the probe
     * window. Shapes can rise above their own block, so a lower block may top a higher one and the
     * scan does not stop at the first hit.
     */
    private static Double findVanillaSupportY(
            SupportScratch scratch, Level level, CollisionContext context,
            double x, double probeTop, double z, double reach) {
        int blockX = fastFloor(x);
        int blockZ = fastFloor(z);
        int highestY = fastFloor(probeTop + SUPPORT_TOLERANCE);
        int lowestY = fastFloor(probeTop - reach - SUPPORT_TOLERANCE);
        double localX = x - blockX;
        double localZ = z - blockZ;
        double minimumTop = probeTop - reach - SUPPORT_TOLERANCE;
        Double best = null;
        scratch.supportPos.set(blockX, highestY, blockZ);
        // Only the top block's chunk is checked for loading before the scan.
        if (!level.hasChunkAt(scratch.supportPos)) return null;
        for (int y = highestY; y >= lowestY; y--) {
            scratch.supportPos.set(blockX, y, blockZ);
            BlockState state = level.getBlockState(scratch.supportPos);
            if (state.isAir()
                    || SurfaceNetDensityField.isVisualSnowOverlay(level, scratch.supportPos, state)
                    || isSurfaceCollisionState(level, scratch.supportPos, state)) continue;
            VoxelShape shape = state.getCollisionShape(level, scratch.supportPos, context);
            if (shape.isEmpty()) continue;
            double localTop = shape.max(net.minecraft.core.Direction.Axis.Y, localZ, localX);
            if (!java.lang.Double.isFinite(localTop)) continue;
            double top = y + localTop;
            // Tops above the probe start or below the reach (each with 0.025 slack) are ignored.
            if (top <= probeTop + SUPPORT_TOLERANCE && top >= minimumTop
                    && (best == null || top > best)) best = top;
        }
        return best;
    }

    /**
     * Scans ordinary collision boxes in the corridor swept by the request, from 0.05 above the
     * feet to 0.01 below the head. Any box reaching more than 0.025 above allowedTop counts as an
     * obstacle too tall to step over.
     */
    private static boolean hasUnclimbableVanillaObstacle(Level level, CollisionContext context,
                                                         AABB currentBox, Vec3 horizontalSet, double allowedTop) {
        AABB movementBox = currentBox.expandTowards(horizontalSet.x, 0.0, horizontalSet.z);
        double scanMinY = currentBox.minY + HARD_OBSTACLE_FOOT_BAND;
        double scanMaxY = currentBox.maxY - 0.01;
        // A box too short for the band has nothing to scan.
        if (scanMinY >= scanMaxY) return false;

        AABB scanBox = new AABB(movementBox.minX, scanMinY, movementBox.minZ,
                movementBox.maxX, scanMaxY, movementBox.maxZ);
        BlockPos.MutableBlockPos pos = SUPPORT_SCRATCH.get().obstaclePos;
        // Bounds are widened by 1e-7 so boxes lying exactly on block boundaries are still checked.
        int minX = fastFloor(scanBox.minX - 1.0E-7);
        int minY = fastFloor(scanBox.minY - 1.0E-7);
        int minZ = fastFloor(scanBox.minZ - 1.0E-7);
        int maxX = fastFloor(scanBox.maxX + 1.0E-7);
        int maxY = fastFloor(scanBox.maxY + 1.0E-7);
        int maxZ = fastFloor(scanBox.maxZ + 1.0E-7);

        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state)
                            || isSurfaceCollisionState(level, pos, state)) continue;
                    VoxelShape shape = state.getCollisionShape(level, pos, context);
                    if (shape.isEmpty()) continue;
                    for (AABB local : shape.toAabbs()) {
                        double worldMinX = x + local.minX;
                        double worldMinY = y + local.minY;
                        double worldMinZ = z + local.minZ;
                        double worldMaxX = x + local.maxX;
                        double worldMaxY = y + local.maxY;
                        double worldMaxZ = z + local.maxZ;
                        boolean overlaps =
                                worldMaxX > scanBox.minX && worldMinX < scanBox.maxX
                                        && worldMaxY > scanBox.minY && worldMinY < scanBox.maxY
                                        && worldMaxZ > scanBox.minZ && worldMinZ < scanBox.maxZ;
                        if (overlaps && worldMaxY > allowedTop + SUPPORT_TOLERANCE) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Blocks the surface net handles itself are left out of every vanilla block scan, so they are
     * only met as smoothed surface.
     */
    private static boolean isSurfaceCollisionState(Level level, BlockPos pos, BlockState state) {
        return SurfaceNetTerrainCollision.isSurfaceCollisionBlock(level, pos, state)
                || SurfaceNetDensityField.isPhysicalSurfaceSource(level, pos, state);
    }

    private static SurfaceNetMovementCapabilities movementCapabilities(
            net.minecraft.world.entity.player.Player player) {
        return SurfaceNetPlayerCollision.movementCapabilitiesForCurrentMove(player);
    }

    private static double horizontalSqr(Vec3 vector) {
        return vector.x * vector.x + vector.z * vector.z;
    }

    private static double horizontalDot(Vec3 a, Vec3 b) {
        return a.x * b.x + a.z * b.z;
    }

    /**
     * Floor without Math.floor: truncation rounds negatives toward zero, so -0.5 truncates to 0
     * and is corrected to -1.
     */
    private static int fastFloor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    /**
     * Support height at the percentile sample, its unit normal, whether it came from the smoothed
     * surface, how many probes hit, and the tallest sample.
     */
    private record SurfaceSupport(double y, Vec3 normal, boolean surface, int samples, double ceilingY) {
        private double lift(double currentMinY, double epsilon) {
            // Lift is measured to the higher of the support and the ceiling plus epsilon, so one
            // tall probe raises the required lift.
            return Math.max(y, ceilingY) + epsilon - currentMinY;
        }
    }

    /**
     * Parallel arrays sized for the nine probes of sampleTargetSupport; add ignores any sample
     * past the ninth.
     */
    private static final class SupportScratch {
        private final double[] heights = new double[9];
        private final double[] xs = new double[9];
        private final double[] zs = new double[9];
        private final boolean[] surfaces = new boolean[9];
        private final BlockPos.MutableBlockPos supportPos = new BlockPos.MutableBlockPos();
        private final BlockPos.MutableBlockPos obstaclePos = new BlockPos.MutableBlockPos();
        private int count;

        private void reset() {
            count = 0;
        }

        private void add(double height, double x, double z, boolean surface) {
            if (count >= heights.length) return;
            heights[count] = height;
            xs[count] = x;
            zs[count] = z;
            surfaces[count] = surface;
            count++;
        }

        /**
         * Insertion sort by height that moves the position and kind arrays along with each height.
         * Equal heights keep their probe order.
         */
        private void sort() {
            for (int i = 1; i < count; i++) {
                double height = heights[i];
                double x = xs[i];
                double z = zs[i];
                boolean surface = surfaces[i];
                int j = i - 1;
                while (j >= 0 && heights[j] > height) {
                    heights[j + 1] = heights[j];
                    xs[j + 1] = xs[j];
                    zs[j + 1] = zs[j];
                    surfaces[j + 1] = surfaces[j];
                    j--;
                }
                heights[j + 1] = height;
                xs[j + 1] = x;
                zs[j + 1] = z;
                surfaces[j + 1] = surface;
            }
        }
    }
}
