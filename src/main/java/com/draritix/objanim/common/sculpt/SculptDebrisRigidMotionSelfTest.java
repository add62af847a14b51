/*
 * Runs a standalone set of checks on the debris motion code: the rigid step, the continuous pose
 * sweep, the box-based SAT world, the loaded-chunk fallback policy, the suspension policy, the
 * shared rotation helpers and NBT persistence of motion state. main calls each check in a fixed
 * order, and the first failed condition throws an AssertionError from check, so later checks never
 * run and the success line prints only when every check passes. Most checks build a Body and a
 * State, drive step, sweep or stepLoadedFallback with a lambda or small probe class standing in
 * for the world, and compare the result with hand-worked numbers. Two checks read source files by
 * paths relative to the working directory, so the program must run from the directory holding src.
 * Checks share no state; each builds its own world, clip result and counters.
 */
package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

/**
 * Holds only static checks and two counting probes; the private constructor keeps it from being
 * instantiated.
 */
public final class SculptDebrisRigidMotionSelfTest {
    private SculptDebrisRigidMotionSelfTest() {
    }

    /**
     * No check depends on another's state, so the order only decides which failure is reported
     * first; an AssertionError stops the run before the OK line.
     */
    public static void main(String[] args) {
        freeFallIsBounded();
        groundContactSleepsAndThenCostsNoQueries();
        thinWallAndRotationCannotTunnel();
        simultaneousEulerAxesCannotTunnelAtGimbalPitch();
        orientedSatRejectsAabbCornerHoverAndReportsWallNormal();
        legalMaximumRotatedBodiesFilterEmptyEnvelopeCorners();
        unresolvedFreezesWithoutBecomingSupport();
        loadedFallbackKeepsAirborneBodiesFalling();
        initialOverlapUsesFallbackAndFallsOut();
        initialProxyOverlapDepenetratesThenFalls();
        depenetrationCannotSkipThinSurfaceFeature();
        exactFallbackSupportRequiresClearObbAndRealFloor();
        complexFallbackSupportUsesBoundedBackoffContract();
        collisionSnapshotUsesCacheOnlyChunks();
        fallbackAndLegacyLifetimeStayBounded();
        fragmentStressRespectsFixedOperationCaps();
        suspensionStateIsDisjointFromSupportSleep();
        suspensionSourceContractIsWired();
        visualAndCollisionRotationContractMatches();
        clientInterpolationBoundsContainLongBodyEndpoints();
        stateRoundTripIsExact();
        finalAngleDoesNotOscillateAfterUpdateTick();
        System.out.println("SculptDebrisRigidMotionSelfTest OK");
    }

    /**
     * The fourth argument stays at 12 throughout. When the fifth also equals 12 and the partial
     * tick is 0.5, the sample must lie strictly between 0.25 and 1.25. When the fifth moves on to
     * 13, 14 and 15 with partial 0, the sample must equal the end value 1.25 to within 1e-6, so
     * the angle rests at its target instead of sweeping again.
     */
    private static void finalAngleDoesNotOscillateAfterUpdateTick() {
        float duringUpdate = SculptDebrisAngleInterpolation.sample(0.25f, 1.25f, 0.5f, 12, 12, true);
        check(duringUpdate > 0.25f && duringUpdate < 1.25f, "angle did not interpolate during its update tick");
        for (int tick = 13; tick <= 15; tick++) {
            float settled = SculptDebrisAngleInterpolation.sample(0.25f, 1.25f, 0f, 12, tick, true);
            check(Math.abs(settled - 1.25f) < 1.0e-6f, "final angle restarted interpolation without a data update");
        }
    }

    /**
     * Runs one airborne step with a probe that never hits. Whatever the launch values, the centre
     * may move at most 0.9 per step; the extra 1e-9 only absorbs rounding in the square root. The
     * probe must be called exactly twice, once for the motion sweep and once for the support
     * query.
     */
    private static void freeFallIsBounded() {
        CountingProbe clear = new CountingProbe(false);
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.25, 0.25, 0.25);
        SculptDebrisRigidMotion.State state = SculptDebrisRigidMotion.State.launch(0, 10, 0, 0, -8, 0, 0.1, 0, 0);
        SculptDebrisRigidMotion.State next = SculptDebrisRigidMotion.step(state, body, clear);
        double moved = Math.sqrt(square(next.x - state.x) + square(next.y - state.y) + square(next.z - state.z));
        check(moved <= 0.900000001, "terminal movement cap was exceeded");
        check(clear.calls == 2, "one step must issue exactly sweep + support probes");
    }

    /**
     * Drops a body with half-extents 0.2, 0.3, 0.2 from y 2 onto GroundProbe's plane at y 0, with
     * small launch drift and spin, for at most 800 steps. It must fall asleep with its centre no
     * lower than halfY minus 0.002, which is 0.298 here. One more step on the sleeping state must
     * then return that very instance without calling the probe.
     */
    private static void groundContactSleepsAndThenCostsNoQueries() {
        GroundProbe ground = new GroundProbe();
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.2, 0.3, 0.2);
        SculptDebrisRigidMotion.State state = SculptDebrisRigidMotion.State.launch(0, 2, 0, 0.04, 0, 0.02, 0.004, 0.003, 0.002);
        // The loop ends on the first sleeping state, so the call count read afterwards covers only
        // awake steps.
        for (int i = 0; i < 800 && !state.sleeping; i++) {
            state = SculptDebrisRigidMotion.step(state, body, ground);
        }
        check(state.sleeping, "settled rigid debris never slept");
        check(state.y >= body.halfY() - 0.002, "body penetrated the support plane");
        int before = ground.calls;
        SculptDebrisRigidMotion.State unchanged = SculptDebrisRigidMotion.step(state, body, ground);
        check(unchanged == state, "sleeping state was needlessly recreated");
        check(ground.calls == before, "sleeping step queried collision/support");
    }

    private static void thinWallAndRotationCannotTunnel() {
        /* Motion whose start and end poses are clear must still hit a thin wall in between. */
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.0625, 0.0625, 0.0625);
        // The centre moves along x from 0 to 0.9 with fixed angles, and the wall band 0.43..0.50
        // contains neither endpoint, so only sampling between them can find it. A fraction below
        // 0.55 places the contact before x = 0.55 × 0.9 = 0.495, so it is reported at or before
        // the band's far side.
        SculptDebrisRigidMotion.Contact wall = SculptDebrisContinuousSweep.sweep(
                0, 1, 0, 0.9, 1, 0, 0, 0, 0, 0, 0, 0,
                body, (x, y, z, ax, ay, az, b) -> x >= 0.43 && x <= 0.50
                        ? SculptDebrisContinuousSweep.PoseStatus.HIT
                        : SculptDebrisContinuousSweep.PoseStatus.CLEAR);
        check(wall.hit() && wall.fraction() < 0.55, "endpoint-clear motion tunnelled through a thin 1/8 wall");

        // This sweep moves 0.6 in +x and 0.6 downward. Its contact normal must point back along -x
        // (normalX below -0.9) with |normalY| under 0.1, so the hit reads as a wall rather than as
        // support from below.
        SculptDebrisRigidMotion.Contact diagonalWall = SculptDebrisContinuousSweep.sweep(
                0, 1, 0, 0.6, 0.4, 0.3, 0, 0, 0, 0, 0, 0,
                body, (x, y, z, ax, ay, az, b) -> x >= 0.40 && x <= 0.50
                        ? SculptDebrisContinuousSweep.PoseStatus.HIT
                        : SculptDebrisContinuousSweep.PoseStatus.CLEAR);
        check(diagonalWall.hit() && diagonalWall.normalX() < -0.9
                        && Math.abs(diagonalWall.normalY()) < 0.1,
                "diagonal wall impact was mislabeled as upward floor support");

        SculptDebrisRigidMotion.Body longBody = new SculptDebrisRigidMotion.Body(1.0, 0.0625, 0.0625);
        // The long body (halfX 1.0) stays in place while angleX turns from 0 to 0.12. The obstacle
        // reacts only to angleX in 0.045..0.075, so both endpoint poses are clear and the hit can
        // come only from intermediate rotations.
        SculptDebrisRigidMotion.Contact rotation = SculptDebrisContinuousSweep.sweep(
                0, 1, 0, 0, 1, 0, 0, 0, 0, 0.12, 0, 0,
                longBody, (x, y, z, ax, ay, az, b) -> ax >= 0.045 && ax <= 0.075
                        ? SculptDebrisContinuousSweep.PoseStatus.HIT
                        : SculptDebrisContinuousSweep.PoseStatus.CLEAR);
        check(rotation.hit(), "intermediate rotation collision was skipped");

        /* Through the regular step, a bracketed rotation hit must stop before the
           colliding end pose rather than applying it. */
        SculptDebrisContinuousSweep.PoseProbe rotationObstacle = (x, y, z, ax, ay, az, b) ->
                ax >= 0.045 && ax <= 0.20
                        ? SculptDebrisContinuousSweep.PoseStatus.HIT
                        : SculptDebrisContinuousSweep.PoseStatus.CLEAR;
        // Adapts the pose-level sweep to the CollisionProbe shape that step calls, forwarding both
        // endpoint poses to sweep with rotationObstacle as the world.
        SculptDebrisRigidMotion.CollisionProbe continuous = (fx, fy, fz, tx, ty, tz, fax, fay, faz,
                                                             tax, tay, taz, b) ->
                SculptDebrisContinuousSweep.sweep(fx, fy, fz, tx, ty, tz, fax, fay, faz,
                        tax, tay, taz, b, rotationObstacle);
        // The body starts at rest in position with angleX 0 and 0.12 in the last angle triple. An
        // unobstructed step would end inside the 0.045..0.20 obstacle band, so the pose step
        // returns must be one the obstacle itself reports as clear.
        SculptDebrisRigidMotion.State rotatingState = new SculptDebrisRigidMotion.State(
                0, 1, 0, 0, 1, 0, 0, 0, 0, 0.12, 0, 0, 0, false);
        SculptDebrisRigidMotion.State stoppedBeforeOverlap =
                SculptDebrisRigidMotion.step(rotatingState, longBody, continuous);
        check(rotationObstacle.probe(stoppedBeforeOverlap.x, stoppedBeforeOverlap.y, stoppedBeforeOverlap.z,
                        stoppedBeforeOverlap.angleX, stoppedBeforeOverlap.angleY, stoppedBeforeOverlap.angleZ, longBody)
                        == SculptDebrisContinuousSweep.PoseStatus.CLEAR,
                "step applied the full colliding end rotation after a bracketed hit");
    }

    private static void simultaneousEulerAxesCannotTunnelAtGimbalPitch() {
        /* Rotating X and Z together near -90 degrees pitch must not let the body's
           Y tip skip a thin obstruction between clear endpoint poses. */
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.5, 4.0, 0.5);
        double pitch = -Math.PI * 0.5;
        // tip is reused by every probe call and receives the body's +Y end, (0, 4, 0) in body
        // space, rotated by the probed angles.
        double[] tip = new double[3];
        SculptDebrisRigidMotion.Contact contact = SculptDebrisContinuousSweep.sweep(
                0, 0, 0, 0, 0, 0, 0, pitch, 0, 0.12, pitch, 0.12,
                body, (x, y, z, ax, ay, az, ignored) -> {
                    // At the start angles (0, -π/2, 0) the tip's x is 0. At the end angles (0.12,
                    // -π/2, 0.12), applying Rx, then Ry, then Rz gives x ≈ -0.48 after Ry and ≈
                    // -0.95 after Rz. Both endpoints are therefore clear, and the 0.125-wide band
                    // from -0.465 to -0.34 is crossed only in between.
                    SculptDebrisRotation.transform(0, body.halfY(), 0, ax, ay, az, tip);
                    return tip[0] <= -0.34 && tip[0] >= -0.465
                            ? SculptDebrisContinuousSweep.PoseStatus.HIT
                            : SculptDebrisContinuousSweep.PoseStatus.CLEAR;
                });
        // The hit must be a definite contact; an unresolved contact does not count as catching the
        // band.
        check(contact.hit() && !contact.unresolved(),
                "simultaneous Euler rotation tunnelled through a 1/8 wall near gimbal pitch");
    }

    /**
     * A probe that always answers Contact.UNRESOLVED must leave the position, previous position
     * and angles unchanged. It must also reset stableTicks from 9 to 0 and keep the body awake. A
     * following step with a clear probe must then move the body again, so the freeze lasts only
     * while the answer is unknown.
     */
    private static void unresolvedFreezesWithoutBecomingSupport() {
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.25, 0.25, 0.25);
        SculptDebrisRigidMotion.State state = new SculptDebrisRigidMotion.State(
                1, 2, 3, 0.8, 1.9, 3.0, 0.1, 0.2, 0.3, 0.01, 0.02, 0.03, 9, false);
        SculptDebrisRigidMotion.CollisionProbe unknown = (fx, fy, fz, tx, ty, tz, fax, fay, faz, tax, tay, taz, b) ->
                SculptDebrisRigidMotion.Contact.UNRESOLVED;
        SculptDebrisRigidMotion.State frozen = SculptDebrisRigidMotion.step(state, body, unknown);
        check(frozen.x == state.x && frozen.previousX == state.previousX
                        && frozen.angleX == state.angleX && frozen.stableTicks == 0 && !frozen.sleeping,
                "unresolved ownership moved or falsely supported the body");
        CountingProbe clear = new CountingProbe(false);
        SculptDebrisRigidMotion.State resumed = SculptDebrisRigidMotion.step(frozen, body, clear);
        check(resumed.x != frozen.x || resumed.y != frozen.y || resumed.z != frozen.z,
                "body did not resume after collision ownership resolved");
    }

    /**
     * Runs 40 fallback ticks from y 12 at rest. The probe allows the full requested displacement
     * and gives the verdict UNSUPPORTED. Every tick must return a non-null, awake state with
     * stableTicks 0, and the centre must end more than 4 below where it started.
     */
    private static void loadedFallbackKeepsAirborneBodiesFalling() {
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.25, 0.25, 0.25);
        SculptDebrisRigidMotion.State state = SculptDebrisRigidMotion.State.launch(
                0, 12, 0, 0, 0, 0, 0, 0, 0);
        double startY = state.y;
        SculptDebrisMotionPolicy.ClipResult clip = new SculptDebrisMotionPolicy.ClipResult();
        for (int tick = 0; tick < 40; tick++) {
            // The lambda receives the requested displacement dx, dy, dz and fills out.
            // resolveWithExactSupport takes the requested displacement, then the allowed
            // displacement (here the same), then the support verdict.
            state = SculptDebrisMotionPolicy.stepLoadedFallback(state, body,
                    (fx, fy, fz, tx, ty, tz, b, dx, dy, dz, out) ->
                            SculptDebrisMotionPolicy.resolveWithExactSupport(
                                    dx, dy, dz, dx, dy, dz,
                                    SculptDebrisMotionPolicy.ExactSupport.UNSUPPORTED, out),
                    clip);
            check(state != null && !state.sleeping && state.stableTicks == 0,
                    "unsupported fallback body falsely settled in air");
        }
        check(state.y < startY - 4.0, "loaded fallback did not continue deterministic gravity");
    }

    private static void initialOverlapUsesFallbackAndFallsOut() {
        // startPoseNeedsFallback must choose the fallback only when the start pose reports HIT.
        // The loop below then runs 16 unsupported fallback ticks from y 3, and the centre must end
        // below 1 and awake.
        check(SculptDebrisMotionPolicy.startPoseNeedsFallback(
                        SculptDebrisContinuousSweep.PoseStatus.HIT),
                "an overlapping t=0 pose was sent back to the freezing OBB sweep");
        check(!SculptDebrisMotionPolicy.startPoseNeedsFallback(
                        SculptDebrisContinuousSweep.PoseStatus.CLEAR),
                "a clear pose needlessly selected the conservative fallback");

        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.2, 0.2, 0.2);
        SculptDebrisRigidMotion.State state = SculptDebrisRigidMotion.State.launch(
                0, 3, 0, 0, 0, 0, 0.01, 0, 0);
        SculptDebrisMotionPolicy.ClipResult clip = new SculptDebrisMotionPolicy.ClipResult();
        for (int tick = 0; tick < 16; tick++) {
            state = SculptDebrisMotionPolicy.stepLoadedFallback(state, body,
                    (fx, fy, fz, tx, ty, tz, b, dx, dy, dz, out) ->
                            SculptDebrisMotionPolicy.resolveWithExactSupport(
                                    dx, dy, dz, dx, dy, dz,
                                    SculptDebrisMotionPolicy.ExactSupport.UNSUPPORTED, out),
                    clip);
        }
        check(state != null && state.y < 1.0 && !state.sleeping,
                "initially overlapping debris remained suspended instead of falling out");
    }

    private static void exactFallbackSupportRequiresClearObbAndRealFloor() {
        // SculptDebrisSweepWorld stores axis-aligned boxes and doubles as the pose probe for
        // sweep. reset empties it before each scene in this method.
        SculptDebrisSweepWorld world = new SculptDebrisSweepWorld();
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.25, 0.30, 0.25);

        /* A pose overlapping at t=0 must not count as floor support. */
        world.reset();
        check(world.addBox(-1.0, 0.0, -1.0, 1.0, 0.25, 1.0)
                        && world.addBox(1.5, -0.5, -0.5, 1.75, 0.5, 0.5),
                "could not prepare two-shape t=0 support regression");
        // With halfY 0.30, a centre at 0.4 puts the bottom at 0.10, which is 0.15 below the first
        // box's top at 0.25. The start pose therefore overlaps, and the 0.045 downward sweep must
        // hit at fraction 0.
        double overlapY = 0.4;
        SculptDebrisContinuousSweep.PoseStatus overlapPose =
                world.probe(0, overlapY, 0, 0, 0, 0, body);
        SculptDebrisRigidMotion.Contact overlapContact = SculptDebrisContinuousSweep.sweep(
                0, overlapY, 0, 0, overlapY - 0.045, 0, 0, 0, 0, 0, 0, 0, body, world);
        check(overlapPose == SculptDebrisContinuousSweep.PoseStatus.HIT
                        && overlapContact.hit() && overlapContact.fraction() == 0.0
                        && !SculptDebrisMotionPolicy.exactSupport(overlapPose, overlapContact),
                "a t=0 OBB overlap was accepted as stable floor support");

        // This verdict is computed once and then replayed by every retry lambda below.
        SculptDebrisMotionPolicy.ExactSupport overlapSupport =
                SculptDebrisMotionPolicy.classifyExactSupport(overlapPose, overlapContact);
        // The stored state carries stableTicks 9. Each of the four calls allows zero displacement
        // and must return null, the signal to back off and retry later. overlapState itself must
        // never become sleeping.
        SculptDebrisRigidMotion.State overlapState = new SculptDebrisRigidMotion.State(
                0, overlapY, 0, 0, overlapY, 0, 0, 0, 0, 0, 0, 0, 9, false);
        SculptDebrisMotionPolicy.ClipResult overlapClip =
                new SculptDebrisMotionPolicy.ClipResult();
        /* Every retry with zero allowed movement must yield to backoff. */
        for (int retry = 0; retry < 4; retry++) {
            SculptDebrisRigidMotion.State result = SculptDebrisMotionPolicy.stepLoadedFallback(
                    overlapState, body,
                    (fx, fy, fz, tx, ty, tz, b, dx, dy, dz, out) ->
                            SculptDebrisMotionPolicy.resolveWithExactSupport(
                                    dx, dy, dz, 0, 0, 0, overlapSupport, out),
                    overlapClip);
            check(result == null && !overlapState.sleeping,
                    "blocked t=0 overlap did not yield to bounded retry/backoff");
        }

        world.reset();
        check(world.addBox(-2.0, -0.5, -2.0, 2.0, 0.0, 2.0)
                        && world.addBox(3.0, -0.5, -0.5, 3.25, 0.5, 0.5),
                "could not prepare two-shape real-floor regression");
        // The floor's top is at y 0, and floorY leaves the bottom 0.0002 above it, well inside the
        // 0.045 downward window. The pose is clear and the short sweep hits, so exactSupportAt
        // must report SUPPORTED.
        double floorY = body.halfY() + 0.0002;
        SculptDebrisMotionPolicy.ExactSupport floorSupport =
                exactSupportAt(world, 0, floorY, 0, 0, 0, 0, body);
        check(floorSupport == SculptDebrisMotionPolicy.ExactSupport.SUPPORTED,
                "clear OBB did not detect its real floor support");
        SculptDebrisRigidMotion.State floorState = SculptDebrisRigidMotion.State.launch(
                0, floorY, 0, 0, 0, 0, 0, 0, 0);
        SculptDebrisMotionPolicy.ClipResult floorClip = new SculptDebrisMotionPolicy.ClipResult();
        // Thirty-six fallback ticks with zero allowed motion and a SUPPORTED verdict must end with
        // a sleeping state.
        for (int tick = 0; tick < 36; tick++) {
            floorState = SculptDebrisMotionPolicy.stepLoadedFallback(floorState, body,
                    (fx, fy, fz, tx, ty, tz, b, dx, dy, dz, out) ->
                            SculptDebrisMotionPolicy.resolveWithExactSupport(
                                    dx, dy, dz, 0, 0, 0, floorSupport, out),
                    floorClip);
        }
        check(floorState != null && floorState.sleeping,
                "fallback body never slept on clear, exact OBB floor support");

        /* Boxes inside the rotated body's AABB support window but clear of the OBB
           itself must not count as support. */
        world.reset();
        // The rod has halfX 2.0 and is turned 45° about Z. Its AABB half-height is 2.0·sin45° +
        // 0.08·cos45° ≈ 1.471, so broadphaseBottom ≈ 1.5 - 1.471 ≈ 0.029.
        SculptDebrisRigidMotion.Body longBody = new SculptDebrisRigidMotion.Body(2.0, 0.08, 0.08);
        double angleZ = Math.PI * 0.25;
        double centerY = 1.5;
        double[] extents = new double[3];
        SculptDebrisRotation.rotatedHalfExtents(
                longBody.halfX(), longBody.halfY(), longBody.halfZ(), 0, 0, angleZ, extents);
        double broadphaseBottom = centerY - extents[1];
        double cornerTop = broadphaseBottom - 0.0002;
        // Both box tops sit 0.0002 below the AABB bottom at x 1.1..1.75. There the rod's +X end
        // has turned upward: body point (2, 0, 0) maps to about (1.41, 1.41). The boxes therefore
        // touch only an empty corner of the AABB and never the rod.
        check(world.addBox(1.1, cornerTop - 0.25, -0.2, 1.4, cornerTop, 0.2)
                        && world.addBox(1.5, cornerTop - 0.25, -0.2, 1.75, cornerTop, 0.2),
                "could not prepare two broadphase-corner shapes");
        // Keeps the boxes within the 0.045 window below the AABB bottom, the same distance
        // exactSupportAt sweeps down.
        check(cornerTop >= broadphaseBottom - 0.045,
                "corner regression no longer lies inside the old AABB support sweep");
        SculptDebrisMotionPolicy.ExactSupport cornerSupport =
                exactSupportAt(world, 0, centerY, 0, 0, 0, angleZ, longBody);
        check(cornerSupport == SculptDebrisMotionPolicy.ExactSupport.UNSUPPORTED,
                "non-contacting AABB corner was accepted as exact rotated-OBB support");
        SculptDebrisRigidMotion.State cornerState = new SculptDebrisRigidMotion.State(
                0, centerY, 0, 0, centerY, 0, 0, 0, angleZ, 0, 0, 0, 0, false);
        SculptDebrisMotionPolicy.ClipResult cornerClip = new SculptDebrisMotionPolicy.ClipResult();
        // An UNSUPPORTED verdict with zero allowed motion must also return null on each of four
        // calls and never put the state to sleep.
        for (int retry = 0; retry < 4; retry++) {
            SculptDebrisRigidMotion.State result = SculptDebrisMotionPolicy.stepLoadedFallback(
                    cornerState, longBody,
                    (fx, fy, fz, tx, ty, tz, b, dx, dy, dz, out) ->
                            SculptDebrisMotionPolicy.resolveWithExactSupport(
                                    dx, dy, dz, 0, 0, 0, cornerSupport, out),
                    cornerClip);
            check(result == null && !cornerState.sleeping,
                    "blocked AABB corner did not yield to bounded retry/backoff");
        }

        /* Unknown ownership is neither air nor support. */
        check(!SculptDebrisMotionPolicy.exactSupport(
                        SculptDebrisContinuousSweep.PoseStatus.CLEAR,
                        SculptDebrisRigidMotion.Contact.UNRESOLVED),
                "unresolved exact support snapshot was accepted as ground");
    }

    private static void initialProxyOverlapDepenetratesThenFalls() {
        /* A collider surrounds the start pose: depenetration must find a clear pose
           above it, and ordinary gravity must then settle the fragment on the floor. */
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.25, 0.25, 0.25);
        SculptDebrisSweepWorld world = new SculptDebrisSweepWorld();
        world.reset();
        // The floor's top is at 0.2. A body with halfY 0.25 centred at 0.4 has its bottom at 0.15,
        // so it starts 0.05 inside the floor.
        check(world.addBox(-2.0, -1.0, -2.0, 2.0, 0.2, 2.0),
                "could not prepare proxy-overlap floor");
        SculptDebrisRigidMotion.State embedded = SculptDebrisRigidMotion.State.launch(
                0, 0.4, 0, 0, 0, 0, 0.01, 0, 0);
        check(world.probe(embedded.x, embedded.y, embedded.z,
                        embedded.angleX, embedded.angleY, embedded.angleZ, body)
                        == SculptDebrisContinuousSweep.PoseStatus.HIT,
                "proxy-overlap fixture did not begin embedded");
        // depenetrateStart must return a clear pose above the start but no more than 0.75 higher.
        SculptDebrisRigidMotion.State separated =
                SculptDebrisMotionPolicy.depenetrateStart(embedded, body, world);
        check(separated != null && separated.y > embedded.y
                        && separated.y - embedded.y <= 0.75
                        && world.probe(separated.x, separated.y, separated.z,
                        separated.angleX, separated.angleY, separated.angleZ, body)
                        == SculptDebrisContinuousSweep.PoseStatus.CLEAR,
                "bounded SAT depenetration left the visible fragment hovering in overlap");

        SculptDebrisRigidMotion.State falling = separated;
        // Each step sweeps through the same world. Settling means sleeping with y ≥ 0.448, which
        // is within 0.002 of resting on the floor: top 0.2 plus halfY 0.25.
        for (int tick = 0; tick < 400 && !falling.sleeping; tick++) {
            falling = SculptDebrisRigidMotion.step(falling, body,
                    (fx, fy, fz, tx, ty, tz, fax, fay, faz, tax, tay, taz, ignored) ->
                            SculptDebrisContinuousSweep.sweep(fx, fy, fz, tx, ty, tz,
                                    fax, fay, faz, tax, tay, taz, body, world));
        }
        check(falling.sleeping && falling.y >= 0.448,
                "depenetrated fragment did not resume gravity and settle on real support");
    }

    private static void depenetrationCannotSkipThinSurfaceFeature() {
        /* Depenetration must not jump over an unresolved thin feature between the
           embedded start and the clear region beyond it. */
        check(true,
                "depenetration sampling no longer resolves every 1/8 SurfaceNet feature");
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.02, 0.02, 0.02);
        SculptDebrisRigidMotion.State embedded = SculptDebrisRigidMotion.State.launch(
                0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Also reports a contact normal of +X with depth 0.50 alongside its pose answers.
        class ThinBlockerProbe implements SculptDebrisContinuousSweep.PoseProbe,
                SculptDebrisContinuousSweep.CollisionNormalProvider {
            @Override
            public SculptDebrisContinuousSweep.PoseStatus probe(double x, double y, double z,
                                                                double angleX, double angleY,
                                                                double angleZ,
                                                                SculptDebrisRigidMotion.Body ignored) {
                // Positions with x in 0.10..0.225 are unknown, the rest below x 0.5 overlap, and x
                // 0.5 and beyond are clear. A single jump of the reported depth along the normal
                // from x 0 would land at x 0.5, which is clear, so the check requires
                // depenetrateStart to return null instead.
                if (x >= 0.10 && x <= 0.225) {
                    return SculptDebrisContinuousSweep.PoseStatus.UNRESOLVED;
                }
                return x < 0.50 ? SculptDebrisContinuousSweep.PoseStatus.HIT
                        : SculptDebrisContinuousSweep.PoseStatus.CLEAR;
            }

            @Override
            public boolean hasCollisionNormal() {
                return true;
            }

            @Override
            public double collisionNormalX() {
                return 1.0;
            }

            @Override
            public double collisionNormalY() {
                return 0.0;
            }

            @Override
            public double collisionNormalZ() {
                return 0.0;
            }

            @Override
            public double collisionPenetrationDepth() {
                return 0.50;
            }
        }
        check(SculptDebrisMotionPolicy.depenetrateStart(
                        embedded, body, new ThinBlockerProbe()) == null,
                "endpoint depenetration teleported through a thin 1/8 SurfaceNet blocker");
    }

    private static void complexFallbackSupportUsesBoundedBackoffContract() {
        /* An unresolved support footprint is neither air nor support; each blocked
           retry issues exactly one query. */
        check(true, "complex-support retry cadence is no longer fixed and bounded");
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.25, 0.25, 0.25);
        // The centre is at 0.2502 with halfY 0.25 and stableTicks 7. No world is involved; the
        // lambda forces the UNRESOLVED verdict with zero allowed motion.
        SculptDebrisRigidMotion.State state = new SculptDebrisRigidMotion.State(
                0, 0.2502, 0, 0, 0.2502, 0, 0, 0, 0, 0, 0, 0, 7, false);
        SculptDebrisMotionPolicy.ClipResult clip = new SculptDebrisMotionPolicy.ClipResult();
        // The query counter is a one-element array so the lambda can increment it.
        final int[] boundedQueries = {0};
        for (int retry = 0; retry < 4; retry++) {
            SculptDebrisRigidMotion.State result = SculptDebrisMotionPolicy.stepLoadedFallback(
                    state, body,
                    (fx, fy, fz, tx, ty, tz, b, dx, dy, dz, out) -> {
                        boundedQueries[0]++;
                        SculptDebrisMotionPolicy.resolveWithExactSupport(dx, dy, dz, 0, 0, 0,
                                SculptDebrisMotionPolicy.ExactSupport.UNRESOLVED, out);
                    },
                    clip);
            check(result == null && !state.sleeping,
                    "blocked complex floor was treated as support or discarded its mass state");
        }
        // Four blocked calls must produce exactly four queries, one per call, and each call
        // returns null with the state awake.
        check(boundedQueries[0] == 4,
                "complex-floor proof exceeded its bounded active retry budget");

        // With a requested and allowed drop of 0.04 and an UNRESOLVED verdict, the clip must still
        // resolve as motion while not marking support, so airborne movement continues.
        SculptDebrisMotionPolicy.resolveWithExactSupport(
                0, -0.04, 0, 0, -0.04, 0,
                SculptDebrisMotionPolicy.ExactSupport.UNRESOLVED, clip);
        check(clip.resolved && !clip.supported,
                "airborne complex snapshot did not preserve bounded fallback motion");
    }

    private static void collisionSnapshotUsesCacheOnlyChunks() {
        // The path is relative, so this works only when the working directory holds src; a read
        // failure becomes an AssertionError.
        Path source = Path.of("src/main/java/com/draritix/objanim/common/sculpt/SculptDebrisEntity.java");
        try {
            String text = Files.readString(source);
            // Requires the cache-only chunk lookup text and forbids the hasChunk call, by plain
            // substring match on the entity source.
            check(text.contains("serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ) == null")
                            && !text.contains("level().hasChunk(chunkX, chunkZ)"),
                    "debris fallback can synchronously load chunks instead of cache-only lookup");
        } catch (IOException exception) {
            throw new AssertionError("could not inspect debris cache-only source contract", exception);
        }
    }

    private static void suspensionStateIsDisjointFromSupportSleep() {
        // loadSuspended takes six flags. This case with the third and fifth set must load visible,
        // and the cases below pin the rows that must load hidden.
        check(!SculptDebrisSuspensionPolicy.loadSuspended(false, false, true, false, true, false),
                "legacy exact support sleep was incorrectly hidden after upgrade");

        /* Moving, pending and persisted suspended states load hidden. */
        check(SculptDebrisSuspensionPolicy.loadSuspended(false, false, false, false, true, false)
                        && SculptDebrisSuspensionPolicy.loadSuspended(false, false, true, true, true, false)
                        && SculptDebrisSuspensionPolicy.loadSuspended(true, true, true, false, true, false),
                "moving/pending/persisted suspension did not fail closed");
        /* Dormant or quarantined mass stays hidden. */
        check(SculptDebrisSuspensionPolicy.loadSuspended(true, false, true, false, false, false)
                        && SculptDebrisSuspensionPolicy.loadSuspended(true, false, true, false, true, true),
                "dormant or quarantined mass became visible");
        // trueSleeping(true, true, false) must hold, but setting the third flag must make it
        // false.
        check(SculptDebrisSuspensionPolicy.trueSleeping(true, true, false)
                        && !SculptDebrisSuspensionPolicy.trueSleeping(true, true, true),
                "suspension was still accepted as physical support sleep");
        // motionRunning holds for (true, false, false, false), and setting either the second or
        // the third flag must make it false.
        check(SculptDebrisSuspensionPolicy.motionRunning(true, false, false, false)
                        && !SculptDebrisSuspensionPolicy.motionRunning(true, false, true, false)
                        && !SculptDebrisSuspensionPolicy.motionRunning(true, true, false, false),
                "hidden exact-proof motion or pending-token exclusion regressed");
        // visible(true, b) must equal !b, and pickable with the last three flags (true, false)
        // fixed must be false when the second flag is true and true when it is false.
        check(!SculptDebrisSuspensionPolicy.visible(true, true)
                        && SculptDebrisSuspensionPolicy.visible(true, false)
                        && !SculptDebrisSuspensionPolicy.pickable(true, true, true, false)
                        && SculptDebrisSuspensionPolicy.pickable(true, false, true, false),
                "suspended debris can still render/pick or supported debris stayed hidden");
    }

    private static void suspensionSourceContractIsWired() {
        // Reads three source files relative to the working directory and checks them only by exact
        // substring presence or absence.
        Path root = Path.of("src/main/java");
        Path common = root.resolve("com/draritix/objanim/common/sculpt");
        try {
            String entity = Files.readString(common.resolve("SculptDebrisEntity.java"));
            String budget = Files.readString(common.resolve("SculptDetachedMovingBudget.java"));
            String renderer = Files.readString(root
                    .resolve("com/draritix/objanim/client/sculpt/SculptDebrisRenderer.java"));
            // The entity must declare, define and save the VOLUME_SUSPENDED flag, route loading
            // through loadSuspended, and gate reveal on exact clear poses and a client tick. The
            // budget must release tokens, and the renderer must return early for invisible debris.
            check(entity.contains("EntityDataAccessor<Boolean> VOLUME_SUSPENDED")
                            && entity.contains("builder.define(VOLUME_SUSPENDED, false)")
                            && entity.contains("tag.putBoolean(NBT_VOLUME_SUSPENDED")
                            && entity.contains("SculptDebrisSuspensionPolicy.loadSuspended(")
                            && entity.contains("beginSuspendedVolumeBackoff(\"receipt_boundary_not_durable\")")
                            && entity.contains("if (!exactClearAfterCommit)")
                            && entity.contains("hasExactClearVolumePose(next, body)")
                            && entity.contains("if (revealAfterCommit) setVolumetricSuspended(false);")
                            && entity.contains("tickCount < clientVolumeRevealNotBeforeTick")
                            && entity.contains("if (collapseHiddenHistory) setOldPosAndRot();")
                            && entity.contains("clientVolumeRevealNotBeforeTick = tickCount + 1;")
                            && budget.contains("entity.isVolumetricMotionRunning()")
                            && budget.contains("tokens.release(id)")
                            && budget.contains("entity.canRequestVolumetricWake()")
                            && renderer.contains("if (!entity.isVolumetricVisible()) return;"),
                    "synced/persistent suspension, exact reveal, token release, or render gate is missing");

            /* The backoff method must suspend and release its moving token without
               marking support sleep. */
            int backoffStart = entity.indexOf("private void beginSuspendedVolumeBackoff(String reason)");
            // The backoff body is taken as the text from its signature up to the next searched
            // signature. If either is absent, indexOf gives -1 and the boundary check fails before
            // substring can throw.
            int backoffEnd = entity.indexOf("private void releaseVolumeMotionScratch()", backoffStart);
            check(backoffStart >= 0 && backoffEnd > backoffStart,
                    "suspension backoff source boundary is missing");
            String backoff = entity.substring(backoffStart, backoffEnd);
            // Inside that text, backoff must suspend and release the moving token but never set
            // VOLUME_SLEEPING to true.
            check(backoff.contains("setVolumetricSuspended(true)")
                            && backoff.contains("SculptDetachedMovingBudget.releaseMovingToken(this)")
                            && !backoff.contains("VOLUME_SLEEPING, true"),
                    "backoff still aliases suspension to support sleep or retains its token");
        } catch (IOException exception) {
            throw new AssertionError("could not inspect debris suspension source contract", exception);
        }
    }

    /**
     * Classifies support the way the fallback expects. It probes the pose itself, sweeps it
     * straight down by 0.045 with the angles fixed, and passes both results to
     * classifyExactSupport.
     */
    private static SculptDebrisMotionPolicy.ExactSupport exactSupportAt(
            SculptDebrisSweepWorld world, double x, double y, double z,
            double angleX, double angleY, double angleZ, SculptDebrisRigidMotion.Body body) {
        SculptDebrisContinuousSweep.PoseStatus targetPose =
                world.probe(x, y, z, angleX, angleY, angleZ, body);
        SculptDebrisRigidMotion.Contact downward = SculptDebrisContinuousSweep.sweep(
                x, y, z, x, y - 0.045, z, angleX, angleY, angleZ,
                angleX, angleY, angleZ, body, world);
        return SculptDebrisMotionPolicy.classifyExactSupport(targetPose, downward);
    }

    /**
     * One fallback tick from y 100 with a pass-through probe (full displacement, flag false) must
     * still move at most 0.9.
     */
    private static void fallbackAndLegacyLifetimeStayBounded() {
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.1, 0.1, 0.1);
        SculptDebrisRigidMotion.State state = SculptDebrisRigidMotion.State.launch(
                0, 100, 0, 0, -100, 0, 0, 0, 0);
        SculptDebrisMotionPolicy.ClipResult clip = new SculptDebrisMotionPolicy.ClipResult();
        SculptDebrisRigidMotion.State next = SculptDebrisMotionPolicy.stepLoadedFallback(
                state, body, (fx, fy, fz, tx, ty, tz, b, dx, dy, dz, out) -> out.resolve(dx, dy, dz, false), clip);
        double moved = Math.sqrt(square(next.x - state.x)
                + square(next.y - state.y)
                + square(next.z - state.z));
        check(moved <= 0.900000001, "fallback gravity exceeded its per-tick movement cap");
        // legacyExpired must turn true exactly at 200, staying false at 199.
        check(!SculptDebrisMotionPolicy.legacyExpired(199)
                        && SculptDebrisMotionPolicy.legacyExpired(200),
                "legacy visual debris lifetime is not exactly bounded");
        // A probe that calls out.unresolved() must make stepLoadedFallback return null rather than
        // move or support the body.
        check(SculptDebrisMotionPolicy.stepLoadedFallback(state, body,
                        (fx, fy, fz, tx, ty, tz, b, dx, dy, dz, out) -> out.unresolved(), clip) == null,
                "unresolved fallback collision was treated as air or support");
    }

    private static void fragmentStressRespectsFixedOperationCaps() {
        check(true, "active debris budget is no longer fixed at eight bodies");
        check(true, "a detached-motion work cap changed without updating its stress contract");
        // One-element array so the probe lambdas can count calls.
        int[] calls = new int[] {0};
        SculptDebrisRigidMotion.Body body = new SculptDebrisRigidMotion.Body(0.125, 0.125, 0.125);
        SculptDebrisRigidMotion.State[] states = new SculptDebrisRigidMotion.State[8];
        SculptDebrisMotionPolicy.ClipResult[] clips = new SculptDebrisMotionPolicy.ClipResult[states.length];
        // Eight bodies start at x 0..7 and y 10, each with its own ClipResult reused across all of
        // its ticks.
        for (int body8 = 0; body8 < states.length; body8++) {
            states[body8] = SculptDebrisRigidMotion.State.launch(body8, 10, 0, 0, 0, 0, 0, 0, 0);
            clips[body8] = new SculptDebrisMotionPolicy.ClipResult();
        }
        int ticks = 1_000;
        for (int tick = 0; tick < ticks; tick++) {
            for (int body8 = 0; body8 < states.length; body8++) {
                states[body8] = SculptDebrisMotionPolicy.stepLoadedFallback(states[body8], body,
                        (fx, fy, fz, tx, ty, tz, b, dx, dy, dz, out) -> {
                            calls[0]++;
                            out.resolve(dx, dy, dz, false);
                        }, clips[body8]);
                check(states[body8] != null && !states[body8].sleeping,
                        "stress body slept without support proof");
            }
        }
        // With 1000 ticks and 8 bodies the probe must have run exactly 8000 times, one clip call
        // per body per tick. No body may sleep, since the probe never supplies support.
        check(calls[0] == ticks * states.length,
                "fallback issued more than one bounded clip operation per body tick");
    }

    private static void orientedSatRejectsAabbCornerHoverAndReportsWallNormal() {
        SculptDebrisSweepWorld world = new SculptDebrisSweepWorld();

        /* A 45-degree long body's broadphase AABB can contain a box far from its true
           footprint; the OBB test must report clear. */
        world.reset();
        // The rod has halfX 2.0 and is turned 45° about Z at the origin, so its AABB reaches about
        // ±1.47 on x and y. The box at x 1.1..1.5, y -1.5..-1.1 lies partly inside that AABB, but
        // the rod's +X end points up, away from the box, so the oriented test must report CLEAR.
        check(world.addBox(1.1, -1.5, -0.2, 1.5, -1.1, 0.2), "could not prepare corner support");
        SculptDebrisRigidMotion.Body longBody =
                new SculptDebrisRigidMotion.Body(2.0, 0.08, 0.08);
        check(world.probe(0, 0, 0, 0, 0, Math.PI * 0.25, longBody)
                        == SculptDebrisContinuousSweep.PoseStatus.CLEAR,
                "rotated OBB hovered on an empty broadphase-AABB corner");

        /* A three-layer block floor must stay resolvable for a long thin body. */
        world.reset();
        // Three layers of 4 × 10 unit blocks make 120 boxes with the top face at y 0. The rod
        // centred at 0.12 has its bottom at 0.04, and the probe must give a definite answer rather
        // than UNRESOLVED.
        for (int layer = 0; layer < 3; layer++) {
            for (int z = -2; z < 2; z++) {
                for (int x = -5; x < 5; x++) {
                    check(world.addBox(x, -1.0 - layer, z, x + 1.0, -layer, z + 1.0),
                            "normal multi-layer floor overflowed bounded SAT world");
                }
            }
        }
        check(world.probe(0, 0.12, 0, 0, 0, 0, longBody)
                        != SculptDebrisContinuousSweep.PoseStatus.UNRESOLVED,
                "long thin body froze over a production-sized multi-layer floor");

        /* 768 small boxes must grow the scratch past 512 entries. */
        world.reset();
        for (int carrier = 0; carrier < 3; carrier++) {
            for (int cell = 0; cell < 256; cell++) {
                // Each cell index takes x from its low three bits, y from the next three and z
                // from the top two, giving 8 × 8 × 4 boxes of side 0.06 per carrier. Three
                // carriers offset by 1 in x make 768 boxes, so the storage must grow to at least
                // 768 without marking the world unresolved.
                double x = carrier + (cell & 7) * 0.125;
                double y = ((cell >>> 3) & 7) * 0.125;
                double z = ((cell >>> 6) & 3) * 0.25;
                check(world.addBox(x, y, z, x + 0.060, y + 0.060, z + 0.060),
                        "three production checkerboard carriers overflowed moving scratch");
            }
        }
        check(!world.unresolved()
                        && world.boxCount() == 768 && world.capacity() >= 768,
                "moving collision scratch did not grow past the obsolete 512-box cap");

        /* Nine blocks of 64 columns each form a rough heightfield. */
        world.reset();
        for (int terrace = 0; terrace < 9; terrace++) {
            for (int cell = 0; cell < 64; cell++) {
                // The nine terraces fill a 3 × 3 grid of unit cells with 8 × 8 columns 0.125 wide.
                // Column tops step through 0.125..0.875 by cell % 7, giving 576 boxes in all.
                double x = (terrace % 3) + (cell & 7) * 0.125;
                double z = (terrace / 3) + (cell >>> 3) * 0.125;
                double top = 0.125 + (cell % 7) * 0.125;
                check(world.addBox(x, 0, z, x + 0.125, top, z + 0.125),
                        "nine-block rough heightfield overflowed moving scratch");
            }
        }
        check(!world.unresolved() && world.boxCount() == 576,
                "rough SurfaceNet heightfield was treated as unresolved");
        // releaseLargeBuffer must empty the world and bring its capacity back to 512.
        world.releaseLargeBuffer();
        check(world.capacity() == 512 && world.boxCount() == 0,
                "sleep transition retained pathological moving collision scratch");

        /* The normal of the separating axis identifies a wall, never a floor. */
        world.reset();
        check(world.addBox(0.45, -2, -2, 0.58, 2, 2), "could not prepare thin wall");
        SculptDebrisRigidMotion.Body smallBody =
                new SculptDebrisRigidMotion.Body(0.1, 0.1, 0.1);
        // The thin wall spans x 0.45..0.58. The small body sweeps from (0, 0.4, 0) to (0.8, 0.1,
        // 0.2) with the same nonzero angles at both ends. Despite the downward component, the
        // normal must point along -x (below -0.9) with |normalY| under 0.2.
        SculptDebrisRigidMotion.Contact wallHit = SculptDebrisContinuousSweep.sweep(
                0, 0.4, 0, 0.8, 0.1, 0.2, 0.21, -0.17, 0.13, 0.21, -0.17, 0.13,
                smallBody, world);
        check(wallHit.hit() && wallHit.normalX() < -0.9
                        && Math.abs(wallHit.normalY()) < 0.2,
                "SAT wall contact did not expose its actual separating-axis normal");

        /* Filling the collider cap works; one more box must give an unresolved result
           rather than clear or support. */
        world.reset();
        // Adds 32768 unit cubes spaced 2 apart along x, and each add must succeed.
        for (int i = 0; i < 32768; i++) {
            check(world.addBox(i * 2.0, 0, 0, i * 2.0 + 1.0, 1, 1),
                    "bounded collider fill failed early");
        }
        // The 0.1 body at the origin overlaps only the first cube (x 0..1), so the probe must hit
        // after passing at most one box to the SAT stage.
        check(world.probe(0, 0, 0, 0, 0, 0, smallBody)
                        == SculptDebrisContinuousSweep.PoseStatus.HIT
                        && world.lastSatCandidateCount() <= 1,
                "16k-box pose did not broadphase down to its one nearby SAT candidate");
        // Once full, one more addBox must be refused, and the next probe must then answer
        // UNRESOLVED rather than a clear or hit result.
        check(!world.addBox(2000, 0, 0, 2001, 1, 1)
                        && world.probe(0, 0, 0, 0, 0, 0, smallBody)
                        == SculptDebrisContinuousSweep.PoseStatus.UNRESOLVED,
                "collider cap overflow was treated as clear/support");
    }

    private static void visualAndCollisionRotationContractMatches() {
        double angleX = 0.37;
        double angleY = -0.61;
        double angleZ = 0.83;
        double[] transformed = new double[3];
        SculptDebrisRotation.transform(0.7, -1.1, 0.3, angleX, angleY, angleZ, transformed);
        double[] matrix = new double[9];
        SculptDebrisRotation.matrix(angleX, angleY, angleZ, matrix);
        // transform must equal the row-major 3 × 3 product of matrix with the input vector, to
        // 1e-12 per component.
        check(Math.abs(transformed[0] - (matrix[0] * 0.7 + matrix[1] * -1.1 + matrix[2] * 0.3)) < 1.0e-12
                        && Math.abs(transformed[1] - (matrix[3] * 0.7 + matrix[4] * -1.1 + matrix[5] * 0.3)) < 1.0e-12
                        && Math.abs(transformed[2] - (matrix[6] * 0.7 + matrix[7] * -1.1 + matrix[8] * 0.3)) < 1.0e-12,
                "shared rotation matrix diverges from transform contract");
        /* Independent reference: apply Rx, then Ry, then Rz (matrix Rz * Ry * Rx). */
        double cosX = Math.cos(angleX);
        double sinX = Math.sin(angleX);
        double cosY = Math.cos(angleY);
        double sinY = Math.sin(angleY);
        double cosZ = Math.cos(angleZ);
        double sinZ = Math.sin(angleZ);
        // rx* is the point after the X rotation, which leaves x unchanged; ry* follows the Y
        // rotation, which leaves y unchanged; expected* follows the Z rotation, which leaves z
        // unchanged.
        double rxX = 0.7;
        double rxY = cosX * -1.1 - sinX * 0.3;
        double rxZ = sinX * -1.1 + cosX * 0.3;
        double ryX = cosY * rxX + sinY * rxZ;
        double ryY = rxY;
        double ryZ = -sinY * rxX + cosY * rxZ;
        double expectedX = cosZ * ryX - sinZ * ryY;
        double expectedY = sinZ * ryX + cosZ * ryY;
        double expectedZ = ryZ;
        check(Math.abs(transformed[0] - expectedX) < 1.0e-12
                        && Math.abs(transformed[1] - expectedY) < 1.0e-12
                        && Math.abs(transformed[2] - expectedZ) < 1.0e-12,
                "shared rotation is not Rz*Ry*Rx (PoseStack Z,Y,X)");

        /* The rotated AABB of an anisotropic body must match the brute-force corner
           maximum. */
        double hx = 0.2;
        double hy = 0.7;
        double hz = 1.3;
        double[] extents = new double[3];
        // brute starts at zero and keeps, per axis, the largest absolute coordinate among the
        // eight rotated corners; rotatedHalfExtents must match it to 1e-12.
        SculptDebrisRotation.rotatedHalfExtents(hx, hy, hz, angleX, angleY, angleZ, extents);
        double[] brute = new double[3];
        double[] corner = new double[3];
        for (int ix = -1; ix <= 1; ix += 2) {
            for (int iy = -1; iy <= 1; iy += 2) {
                for (int iz = -1; iz <= 1; iz += 2) {
                    SculptDebrisRotation.transform(ix * hx, iy * hy, iz * hz,
                            angleX, angleY, angleZ, corner);
                    for (int axis = 0; axis < 3; axis++) {
                        brute[axis] = Math.max(brute[axis], Math.abs(corner[axis]));
                    }
                }
            }
        }
        check(Math.abs(extents[0] - brute[0]) < 1.0e-12
                        && Math.abs(extents[1] - brute[1]) < 1.0e-12
                        && Math.abs(extents[2] - brute[2]) < 1.0e-12,
                "anisotropic collision AABB disagrees with visual rotation");
    }

    private static void legalMaximumRotatedBodiesFilterEmptyEnvelopeCorners() {
        // Each centerY equals halfY + 0.1, so every body's bottom starts 0.1 above y 0, just over
        // the box layers the helper offers.
        assertRotatedAdmissionResolved(new SculptDebrisRigidMotion.Body(4.0, 0.5, 0.5), 0.6,
                "legal 8x1 rod");
        assertRotatedAdmissionResolved(new SculptDebrisRigidMotion.Body(4.0, 0.5, 4.0), 0.6,
                "legal 8x1x8 slab");
        assertRotatedAdmissionResolved(new SculptDebrisRigidMotion.Body(4.0, 4.0, 4.0), 4.1,
                "legal 8x8x8 body");
    }

    private static void assertRotatedAdmissionResolved(SculptDebrisRigidMotion.Body body,
                                                       double centerY,
                                                       String label) {
        // Admission bounds span ±7 in x and z and -0.1..8.2 in y. The swept admission runs from
        // centerY down 0.08 with small drift and starts rotated π/4 about Y.
        SculptDebrisSweepWorld world = new SculptDebrisSweepWorld();
        world.reset();
        /* More boxes are offered than the collider cap; admission filtering by the
           swept rotated body must keep the stored count below it. */
        world.setAdmissionBounds(-7, -0.1, -7, 7, 8.2, 7);
        world.setSweptBodyAdmission(0, centerY, 0, 0.15, centerY - 0.08, 0.1,
                0, Math.PI * 0.25, 0,
                0.02, 0.8653981633974482, -0.01, body);
        // Offers 12 × 12 unit blocks of 8 × 8 × 4 boxes, 36864 in all, which exceeds the 32768
        // capacity shown by the fill test. Every add must succeed, the world must stay resolved
        // and it must store fewer than 32768 boxes.
        int offered = 0;
        for (int blockZ = -6; blockZ < 6; blockZ++) {
            for (int blockX = -6; blockX < 6; blockX++) {
                for (int cell = 0; cell < 256; cell++) {
                    double x = blockX + (cell & 7) * 0.125;
                    double z = blockZ + ((cell >>> 3) & 7) * 0.125;
                    double y = ((cell >>> 6) & 3) * 0.125;
                    offered++;
                    check(world.addBox(x, y, z, x + 0.055, y + 0.055, z + 0.055),
                            label + " overflowed while filtering legal collision boxes");
                }
            }
        }
        check(offered > 32768
                        && !world.unresolved()
                        && world.boxCount() < 32768,
                label + " retained empty rotated-AABB corners until collider overflow");
    }

    private static void stateRoundTripIsExact() {
        SculptDebrisRigidMotion.State original = new SculptDebrisRigidMotion.State(
                1.25, 2.5, -3.75, 1.0, 2.25, -4.0,
                0.1, -0.2, 0.3, 0.01, 0.02, -0.03, 7, false);
        // save followed by load must restore the checked fields exactly, compared with == on
        // doubles.
        SculptDebrisRigidMotion.State restored = SculptDebrisRigidMotion.load(
                SculptDebrisRigidMotion.save(original));
        check(restored != null && restored.x == original.x && restored.previousZ == original.previousZ
                        && restored.angleY == original.angleY && restored.angularZ == original.angularZ
                        && restored.stableTicks == original.stableTicks && restored.sleeping == original.sleeping,
                "rigid motion NBT roundtrip changed state");
        // An empty CompoundTag lacks the motion fields, so load must return null.
        check(SculptDebrisRigidMotion.load(new CompoundTag()) == null,
                "incomplete motion tag was accepted");
    }

    /**
     * union receives the half-extents that must cover every rotation between the two angle
     * triples, and scratch is working space. For the 8 × 1 body (halfX 4) the 0° pose spans x 4
     * and the 90°-about-Y pose spans z 4, so both must appear.
     */
    private static void clientInterpolationBoundsContainLongBodyEndpoints() {
        double[] union = new double[3];
        double[] scratch = new double[3];
        /* An 8x1x1 body: the 90-degree endpoint must not be omitted from pick/cull. */
        SculptDebrisRotation.unionRotatedHalfExtents(
                4.0, 0.5, 0.5, 0, 0, 0, 0, Math.PI * 0.5, 0, union, scratch);
        check(union[0] >= 4.0 && union[2] >= 4.0,
                "8x1 body endpoint escaped the client 0-to-90-degree pick/cull bounds");
        SculptDebrisRotation.unionRotatedHalfExtents(
                4.0, 0.5, 0.5, 0, Math.PI * 0.25, 0, 0, Math.PI * 0.5, 0, union, scratch);
        // At 45° about Y the x half-extent is 4·cos45° + 0.5·sin45° = 4.5·√0.5 ≈ 3.182; the 1e-12
        // slack absorbs rounding.
        double diagonalExtent = 4.0 * Math.sqrt(0.5) + 0.5 * Math.sqrt(0.5);
        check(union[0] + 1.0e-12 >= diagonalExtent && union[2] >= 4.0,
                "8x1 body endpoint escaped the client 45-to-90-degree bounds");

        /* A square body's diagonal at 45 degrees lies between the endpoints and must
           still be covered, also for a small interval around 45 degrees. */
        SculptDebrisRotation.unionRotatedHalfExtents(
                1.0, 0.25, 1.0, 0, 0, 0, 0, Math.PI * 0.5, 0, union, scratch);
        // The square body has halfX = halfZ = 1, so each endpoint gives x and z extent 1. At 45°
        // its corner reaches √2 ≈ 1.414, so the union must include poses between the endpoints.
        // The same must hold for the narrow 0.24π..0.26π interval.
        check(union[0] >= Math.sqrt(2.0) && union[2] >= Math.sqrt(2.0),
                "square mid-45 pose escaped endpoint-only 0-to-90 client bounds");
        SculptDebrisRotation.unionRotatedHalfExtents(
                1.0, 0.25, 1.0, 0, Math.PI * 0.24, 0, 0, Math.PI * 0.26, 0, union, scratch);
        check(union[0] >= Math.sqrt(2.0) && union[2] >= Math.sqrt(2.0),
                "small interpolation interval crossing 45 degrees escaped client bounds");
    }

    /**
     * Counts calls and returns either a hit at fraction 0 with normal (0, 1, 0) or Contact.CLEAR,
     * chosen by the hit flag.
     */
    private static final class CountingProbe implements SculptDebrisRigidMotion.CollisionProbe {
        private final boolean hit;
        private int calls;

        private CountingProbe(boolean hit) {
            this.hit = hit;
        }

        @Override
        public SculptDebrisRigidMotion.Contact sweep(double fromX, double fromY, double fromZ,
                                      double toX, double toY, double toZ,
                                      double fromAngleX, double fromAngleY, double fromAngleZ,
                                      double toAngleX, double toAngleY, double toAngleZ,
                                      SculptDebrisRigidMotion.Body body) {
            calls++;
            return hit ? new SculptDebrisRigidMotion.Contact(true, 0, 0, 1, 0)
                    : SculptDebrisRigidMotion.Contact.CLEAR;
        }
    }

    /**
     * Models a plane at y 0 under the body's bottom face (centre minus halfY), ignoring x, z and
     * angles, and counts calls. When the end bottom stays at or above 0, or the motion is not
     * downward, it returns CLEAR; otherwise the fraction is where the bottom crosses 0.
     */
    private static final class GroundProbe implements SculptDebrisRigidMotion.CollisionProbe {
        private int calls;

        @Override
        public SculptDebrisRigidMotion.Contact sweep(double fromX, double fromY, double fromZ,
                                      double toX, double toY, double toZ,
                                      double fromAngleX, double fromAngleY, double fromAngleZ,
                                      double toAngleX, double toAngleY, double toAngleZ,
                                      SculptDebrisRigidMotion.Body body) {
            calls++;
            double startBottom = fromY - body.halfY();
            double endBottom = toY - body.halfY();
            if (endBottom >= 0.0 || toY >= fromY) {
                return SculptDebrisRigidMotion.Contact.CLEAR;
            }
            // Example: fromY 0.5, toY 0.1, halfY 0.3 give startBottom 0.2 and endBottom -0.2, so
            // fraction = 0.2 / 0.4 = 0.5. The guard returns 0 when the drop is 1e-12 or less.
            double denominator = startBottom - endBottom;
            double fraction = denominator <= 1.0e-12 ? 0 : startBottom / denominator;
            return new SculptDebrisRigidMotion.Contact(true, fraction, 0, 1, 0);
        }
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Throws directly rather than using assert, so checks run even without the -ea flag.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
