/*
 * Runs a fixed sequence of checks against the snow-movement, slope-policy and movement-math
 * helpers of the sculpt package, stopping at the first failed expectation with an AssertionError
 * that carries that check's message. Each check calls a static helper with chosen inputs and
 * compares the result by reference identity, by exact value, or within an absolute tolerance
 * through close. The checks share no state except locals computed earlier in main, such as the
 * baseline runnable grade, the 30-degree slope vectors and the jump budget, so a check can only
 * move to a point after the locals it reads. A final console line reports success only when every
 * check has passed.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Semantic tests for the renderer-free SurfaceNet movement geometry.
 *
 * <p>Run {@link #main(String[])} directly; the first failed check throws an {@link AssertionError}.
 */
public final class SurfaceNetMovementSelfTest {

    /**
     * No instances: only the static main and its two helpers are used.
     */
    private SurfaceNetMovementSelfTest() {}

    /**
     * Each require evaluates its condition at once and throws on the first false one, so no later
     * check runs after a failure.
     */
    public static void main(String[] args) {
        // The marker must be recognized by identity: a new Vec3 with the same three components has
        // to be rejected, so the check requires more than a comparison of values.
        Vec3 visualSnowMarker = SurfaceNetVisualSnowMovement.stuckMultiplier();
        require(SurfaceNetVisualSnowMovement.isVisualSnowMultiplier(visualSnowMarker)
                        && !SurfaceNetVisualSnowMovement.isVisualSnowMultiplier(new Vec3(
                                visualSnowMarker.x, visualSnowMarker.y, visualSnowMarker.z)),
                "visual snow movement exception is scoped to its shared marker identity");
        // The expected result scales X and Z by 0.9 (0.4 to 0.36, -0.2 to -0.18, within 1e-12),
        // while Y 0.42 must come back unchanged under zero tolerance.
        Vec3 jumpingThroughSnow = SurfaceNetVisualSnowMovement.applyHorizontalResistance(
                new Vec3(0.4, 0.42, -0.2));
        require(close(jumpingThroughSnow.x, 0.36, 1.0E-12) && close(jumpingThroughSnow.y, 0.42, 0.0)
                        && close(jumpingThroughSnow.z, -0.18, 1.0E-12),
                "visual snow slows only sprint X/Z and leaves positive jump Y bit-exact");
        // A negative Y of -0.28 must also pass through exactly, so the resistance leaves both
        // rising and falling vertical motion untouched.
        Vec3 fallingThroughSnow = SurfaceNetVisualSnowMovement.applyHorizontalResistance(
                new Vec3(-0.3, -0.28, 0.1));
        require(close(fallingThroughSnow.y, -0.28, 0.0),
                "visual snow does not rewrite descending Y either");
        // With zero X and Z, the == comparison demands the very same instance back, not an equal
        // copy.
        Vec3 verticalOnlyJump = new Vec3(0.0, 0.42, 0.0);
        require(SurfaceNetVisualSnowMovement.applyHorizontalResistance(verticalOnlyJump) == verticalOnlyJump,
                "vertical-only snow jump adds no movement allocation");
        // retainedVelocity is checked for two mover types: for MoverType.SELF the adjusted vector
        // instance is kept, while for MoverType.PLAYER the current velocity instance is kept, so
        // the adjusted Y of 0.42 never replaces the 0.31 already held.
        Vec3 currentServerVelocity = new Vec3(0.1, 0.31, 0.2);
        require(SurfaceNetVisualSnowMovement.retainedVelocity(
                        Vec3.ZERO, jumpingThroughSnow, MoverType.SELF) == jumpingThroughSnow,
                "local snow resistance retains the adjusted jump vector without an allocation");
        require(SurfaceNetVisualSnowMovement.retainedVelocity(
                        currentServerVelocity, jumpingThroughSnow, MoverType.PLAYER)
                        == currentServerVelocity,
                "server packet snow resistance cannot promote positional Y into velocity");
        // Grades here are rise over run, the tangent of the slope angle; CLIMB_START_GRADE must
        // convert back to 70 degrees within 1e-10, a grade of about 2.747.
        double start = SurfaceNetSlopePolicy.CLIMB_START_GRADE;
        require(close(SurfaceNetSlopePolicy.degreesForGrade(start), 70.0,
                        1.0E-10),
                "climb starts at 70 degrees");
        // isRunnable is probed just either side of its limits: 69.9 and 70.1 degrees with both
        // trailing ratios at 0, then 73.5 and 74.2 degrees with both at 1.0, so the mastered limit
        // lies between 73.5 and 74.2 degrees.
        require(SurfaceNetSlopePolicy.isRunnable(
                        Math.tan(Math.toRadians(69.9)), 0.0, 0.0),
                "ordinary locomotion remains runnable below 70 degrees");
        require(!SurfaceNetSlopePolicy.isRunnable(
                        Math.tan(Math.toRadians(70.1)), 0.0, 0.0),
                "unskilled locomotion requires grip above 70 degrees");
        require(SurfaceNetSlopePolicy.isRunnable(
                        Math.tan(Math.toRadians(73.5)), 1.0, 1.0),
                "climbing and balance mastery extend controlled running");
        require(!SurfaceNetSlopePolicy.isRunnable(
                        Math.tan(Math.toRadians(74.2)), 1.0, 1.0),
                "even mastery cannot turn a wall into ordinary running");
        // fromRatios with four zero ratios gives the unskilled baseline whose runnableGrade and
        // gripGrade later checks reuse; tan 80 degrees, about 5.67, must fall between the two, and
        // tan 83 degrees, about 8.14, above gripGrade.
        SurfaceNetMovementMath.Values baseline =
                SurfaceNetMovementMath.fromRatios(0.0, 0.0, 0.0, 0.0);
        require(Math.tan(Math.toRadians(80.0)) > baseline.runnableGrade()
                        && Math.tan(Math.toRadians(80.0)) < baseline.gripGrade(),
                "steep wall was not reserved for explicit grip climbing");
        require(Math.tan(Math.toRadians(83.0)) > baseline.gripGrade(),
                "baseline grip climbed beyond its controlled wall limit");
        // shouldReleaseGroundGrip must release only with the leading flag true, a small second
        // argument (0.02 rather than 0.42) and a fifth argument no steeper than the runnable
        // grade; each of the three following checks changes one of those inputs and expects no
        // release.
        require(SurfaceNetSlopePolicy.shouldReleaseGroundGrip(true, 0.02, -0.105, 0.30,
                        0.0, baseline.runnableGrade()),
                "retained steep-ground grip did not release on a reached flat crest");
        require(!SurfaceNetSlopePolicy.shouldReleaseGroundGrip(
                        false, 0.02, -0.105, 0.30, 0.0, baseline.runnableGrade()),
                "flat floor at a wall base cancelled the wall grip");
        require(!SurfaceNetSlopePolicy.shouldReleaseGroundGrip(
                        true, 0.42, -0.105, 0.30, 0.0, baseline.runnableGrade()),
                "distant support released an active ground grip");
        require(!SurfaceNetSlopePolicy.shouldReleaseGroundGrip(
                        true, 0.02, -0.105, 0.30, baseline.runnableGrade() + 0.20,
                        baseline.runnableGrade()),
                "non-runnable support released an active ground grip");
        // isShortTransition treats the budget as inclusive: 0.60 against 0.60 passes, 0.61 fails,
        // and a negative rise of -0.25 fails.
        require(SurfaceNetSlopePolicy.isShortTransition(0.60, 0.60),
                "plateau seam at the physical step budget is traversable");
        require(!SurfaceNetSlopePolicy.isShortTransition(0.61, 0.60),
                "plateau seam above the physical step budget is not vaulted");
        require(!SurfaceNetSlopePolicy.isShortTransition(-0.25, 0.60),
                "descent is not classified as an uphill step");
        // With a rise of 0.58 under the 0.60 budget, a grade of 8.0 above the climb start is
        // followed only when the final flag is true; a rise of 0.62 over budget is refused even at
        // grade 1.0 with the flag set.
        require(SurfaceNetSlopePolicy.shouldFollowAscent(
                        0.58, 8.0, start, 0.60, true),
                "short plateau edge survives a locally steep point sample");
        require(!SurfaceNetSlopePolicy.shouldFollowAscent(
                        0.58, 8.0, start, 0.60, false),
                "sustained steep wall still requires grip");
        require(!SurfaceNetSlopePolicy.shouldFollowAscent(
                        0.62, 1.0, start, 0.60, true),
                "transition never exceeds the swept physical step budget");
        // invSqrt2 builds unit normals for the 45-degree and diagonal test surfaces.
        double invSqrt2 = 1.0 / Math.sqrt(2.0);
        // scaledComponent(0.20, 0.50) must give 0.10. For the 45-degree normal (-0.7071, 0.7071,
        // 0) the plane rises by -(nx*dx + nz*dz)/ny = -(-0.7071*0.10)/0.7071 = 0.10, so the
        // expected tangent Y matches the scaled X, not the unscaled 0.20.
        double scaledX = SurfaceNetSlopePolicy.scaledComponent(0.20, 0.50);
        double scaledTangent = SurfaceNetSlopePolicy.tangentYForNormalizedNormal(
                -invSqrt2, invSqrt2, 0.0, scaledX, 0.0, 0.01);
        require(close(scaledX, 0.10, 1.0E-12),
                "speed scale is applied to input X first");
        require(close(scaledTangent, 0.10, 1.0E-12),
                "tangent projection uses the already-scaled locomotion request");
        // cos 74 degrees is about 0.276, the Y component of a unit normal on a 74-degree slope,
        // just steeper than the 73.5-degree mastered case accepted above.
        require(close(SurfaceNetSlopePolicy.MIN_MASTERED_RUN_NORMAL_Y,
                        Math.cos(Math.toRadians(74.0)), 1.0E-12),
                "hybrid normal gate covers the complete mastered runnable range");
        // directedProbeDistance(0.60, 0.10) must give 0.46, and stepProbeAxisOffset must map +0.10
        // and -0.10 to +0.95 and -0.95, keeping the sign of its first argument.
        require(close(SurfaceNetSlopePolicy.directedProbeDistance(0.60, 0.10), 0.46,
                        1.0E-12),
                "rare clipped-edge probe moves a player footprint beyond a two-sample face");
        require(close(SurfaceNetSlopePolicy.stepProbeAxisOffset(0.10, 0.10), 0.95,
                        1.0E-12)
                        && close(SurfaceNetSlopePolicy.stepProbeAxisOffset(-0.10, 0.10),
                        -0.95, 1.0E-12),
                "short-step look-ahead did not remain a symmetric horizontal X/Z probe");
        // The continuity gate must engage for a first argument of 0.70 and not for -0.70, with the
        // same 0.62 second argument.
        require(SurfaceNetSlopePolicy.requiresAscentContinuityGate(0.70, 0.62),
                "strong ascent bypassed anti-vault continuity");
        require(!SurfaceNetSlopePolicy.requiresAscentContinuityGate(-0.70, 0.62),
                "strong descent was diverted into crest/lip ascent handling");
        // isContinuousSupportChange takes two normals, a horizontal move on X and Z, a rise and
        // 0.012; two flat normals cannot account for a 0.58 rise over a 0.10 move.
        require(!SurfaceNetSlopePolicy.isContinuousSupportChange(
                        0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.10, 0.0, 0.58, 0.012),
                "flat plateau lip was misclassified as a continuous slope");
        // A 30-degree slope with normal (-0.5, 0.866, 0) rises toward +X, so a +X move of 0.10
        // rises tan 30 * 0.10, about 0.0577. The checks below accept that rise, a slope-to-flat
        // pair and the mirrored descent, but reject 0.58 and 1.50 shelves and a normal pair facing
        // the other way.
        double slopeRadians = Math.toRadians(30.0);
        double slopeX = -Math.sin(slopeRadians);
        double slopeY = Math.cos(slopeRadians);
        double slopeRise = Math.tan(slopeRadians) * 0.10;
        require(SurfaceNetSlopePolicy.isContinuousSupportChange(
                        slopeX, slopeY, 0.0, slopeX, slopeY, 0.0, 0.10, 0.0,
                        slopeRise, 0.012),
                "directionally matching smooth slope was rejected");
        require(SurfaceNetSlopePolicy.isContinuousSupportChange(
                        slopeX, slopeY, 0.0, 0.0, 1.0, 0.0, 0.10, 0.0, slopeRise,
                        0.012),
                "smooth slope-to-flat crest was rejected");
        require(!SurfaceNetSlopePolicy.isContinuousSupportChange(
                        slopeX, slopeY, 0.0, slopeX, slopeY, 0.0, 0.10, 0.0, 0.58,
                        0.012),
                "30-degree normals incorrectly explained a 0.58-block shelf");
        require(!SurfaceNetSlopePolicy.isContinuousSupportChange(
                        slopeX, slopeY, 0.0, slopeX, slopeY, 0.0, 0.10, 0.0, 1.50,
                        0.012),
                "30-degree normals incorrectly explained a 1.5-block shelf");
        require(SurfaceNetSlopePolicy.isContinuousSupportChange(
                        slopeX, slopeY, 0.0, slopeX, slopeY, 0.0, -0.10, 0.0,
                        -slopeRise, 0.012),
                "directionally matching smooth descent was rejected");
        require(!SurfaceNetSlopePolicy.isContinuousSupportChange(
                        slopeX, slopeY, 0.0, slopeX, slopeY, 0.0, -0.10, 0.0, -0.58,
                        0.012),
                "30-degree normals incorrectly explained a descending shelf");
        require(!SurfaceNetSlopePolicy.isContinuousSupportChange(
                        -slopeX, slopeY, 0.0, -slopeX, slopeY, 0.0, 0.10, 0.0,
                        slopeRise, 0.012),
                "opposing normals incorrectly confirmed an uphill sheet");
        // Grades 0.75 and 2.50 must both give scales below 1.0, the steeper one lower.
        double uphillGentle = SurfaceNetSlopePolicy.uphillBaseSpeedScale(0.75);
        double uphillSteep = SurfaceNetSlopePolicy.uphillBaseSpeedScale(2.50);
        require(uphillGentle < 1.0 && uphillSteep < uphillGentle,
                "uphill locomotion slows monotonically with grade");
        // With a base of 1.45, an uphill weight of 1.0 must land between 1.0 and the flat result,
        // and a downhill weight of 1.0 above the flat result.
        double flatSprint = SurfaceNetSlopePolicy.directionalSprintMultiplier(1.45, 0.0, 0.0);
        double uphillSprint = SurfaceNetSlopePolicy.directionalSprintMultiplier(1.45, 1.0, 0.0);
        double downhillSprint = SurfaceNetSlopePolicy.directionalSprintMultiplier(1.45, 0.0, 1.0);
        require(uphillSprint > 1.0 && uphillSprint < flatSprint,
                "uphill sprint lost either sprinting or the grade penalty");
        require(downhillSprint > flatSprint,
                "downhill sprint did not preserve the directional speed gain");
        // downhillSpeedMultiplier must exceed 1.0, grow from grade 0.45 to 1.00, and grow further
        // when its three ratios are all 1.0.
        double downhillGentle = SurfaceNetSlopePolicy.downhillSpeedMultiplier(0.45, 0.0, 0.0, 0.0);
        double downhillSteep = SurfaceNetSlopePolicy.downhillSpeedMultiplier(1.00, 0.0, 0.0, 0.0);
        double downhillMastered = SurfaceNetSlopePolicy.downhillSpeedMultiplier(1.00, 1.0, 1.0, 1.0);
        require(downhillGentle > 1.0 && downhillSteep > downhillGentle,
                "downhill locomotion accelerates monotonically with grade");
        require(downhillMastered > downhillSteep,
                "downhill/endurance/balance skills improve controlled descent speed");
        // At grade 0.0 uphillSpeedScale must return 1.0 whatever its three ratios are.
        require(close(SurfaceNetSlopePolicy.uphillSpeedScale(0.0, 0.0, 0.0, 0.0), 1.0,
                        1.0E-12)
                        && close(SurfaceNetSlopePolicy.uphillSpeedScale(0.0, 1.0, 1.0, 1.0), 1.0,
                        1.0E-12),
                "flat ground was affected by stamina or skill");
        // Grade stays at 0.5 while the ratios vary; the order required is spentUnskilled <
        // freshUnskilled < freshSkilled and spentUnskilled < spentSkilled < freshSkilled.
        double freshUnskilled = SurfaceNetSlopePolicy.uphillSpeedScale(0.5, 0.0, 0.0, 1.0);
        double spentUnskilled = SurfaceNetSlopePolicy.uphillSpeedScale(0.5, 0.0, 0.0, 0.0);
        double freshSkilled = SurfaceNetSlopePolicy.uphillSpeedScale(0.5, 1.0, 1.0, 1.0);
        double spentSkilled = SurfaceNetSlopePolicy.uphillSpeedScale(0.5, 1.0, 1.0, 0.0);
        require(spentUnskilled < freshUnskilled,
                "exhaustion did not deepen the uphill brake");
        require(freshSkilled > freshUnskilled,
                "climbing skill did not ease the uphill brake");
        require(spentSkilled > spentUnskilled && spentSkilled < freshSkilled,
                "a trained but exhausted climber must sit between the two extremes");
        // Grade 3.0 must scale lower than 0.5, yet even grade 9.0 must stay at or above 0.40.
        require(SurfaceNetSlopePolicy.uphillSpeedScale(3.0, 0.0, 0.0, 0.0)
                        < SurfaceNetSlopePolicy.uphillSpeedScale(0.5, 0.0, 0.0, 0.0),
                "steeper ground must not be faster than gentler ground");
        require(SurfaceNetSlopePolicy.uphillSpeedScale(9.0, 0.0, 0.0, 0.0) >= 0.40,
                "uphill throttle fell through its floor");
        // steepSlopeSlideAcceleration must be exactly zero at and below the runnable grade,
        // positive but under 0.010 at 0.02 above it, and non-decreasing from 75 to 85 degrees.
        double runnable = baseline.runnableGrade();
        require(close(SurfaceNetSlopePolicy.steepSlopeSlideAcceleration(runnable, runnable, 0.0),
                        0.0, 1.0E-12),
                "slide started on ground that is still walkable");
        require(close(SurfaceNetSlopePolicy.steepSlopeSlideAcceleration(
                        runnable - 0.5, runnable, 0.0), 0.0, 1.0E-12),
                "slide reached below the walkable limit");
        double justAbove = SurfaceNetSlopePolicy.steepSlopeSlideAcceleration(
                runnable + 0.02, runnable, 0.0);
        require(justAbove > 0.0 && justAbove < 0.010,
                "slide switched on abruptly instead of ramping from the threshold");
        double steep75 = SurfaceNetSlopePolicy.steepSlopeSlideAcceleration(
                Math.tan(Math.toRadians(75.0)), runnable, 0.0);
        double steep85 = SurfaceNetSlopePolicy.steepSlopeSlideAcceleration(
                Math.tan(Math.toRadians(85.0)), runnable, 0.0);
        require(steep75 > justAbove && steep85 >= steep75,
                "slide did not grow monotonically with steepness");
        // A third argument of 1.0 must lower the 75-degree pull but keep it above zero.
        require(SurfaceNetSlopePolicy.steepSlopeSlideAcceleration(
                        Math.tan(Math.toRadians(75.0)), runnable, 1.0) < steep75,
                "balance mastery did not damp the slide");
        require(SurfaceNetSlopePolicy.steepSlopeSlideAcceleration(
                        Math.tan(Math.toRadians(75.0)), runnable, 1.0) > 0.0,
                "balance mastery cancelled the slide entirely");
        // The terminal speed for a pull must be larger than that single pull.
        require(SurfaceNetSlopePolicy.steepSlopeSlideTerminalSpeed(steep75) > steep75,
                "terminal slide speed must exceed a single tick of pull");
        // One call easing from 0 toward 1.4 must land strictly between them; six calls toward 0.0
        // must then bring the value under 0.01.
        double eased = 0.0;
        eased = SurfaceNetSlopePolicy.easedUphillGrade(eased, 1.4, 0.0);
        require(eased > 0.0 && eased < 1.4,
                "uphill grade enters smoothly instead of snapping");
        for (int i = 0; i < 6; i++) {
            eased = SurfaceNetSlopePolicy.easedUphillGrade(eased, 0.0, 0.0);
        }
        require(eased < 0.01,
                "flat crest kept the old uphill brake for too long");
        // With a third argument of 0.65 the eased grade must drop from 1.4 to exactly 0.0 in a
        // single call.
        require(close(SurfaceNetSlopePolicy.easedUphillGrade(1.4, 0.0, 0.65), 0.0, 0.0),
                "confirmed descent retained an uphill brake");
        // A 42-degree slope rising toward +X and +Z: its unit normal splits the horizontal part
        // sin 42 evenly over X and Z. Moving 0.12/sqrt 2 on both axes covers 0.12 straight uphill,
        // so the rise must be tan 42 * 0.12, about 0.108.
        double diagonalAngle = Math.toRadians(42.0);
        double diagonalHorizontal = Math.sin(diagonalAngle) * invSqrt2;
        double diagonalMove = 0.12 * invSqrt2;
        double diagonalRise = SurfaceNetSlopePolicy.tangentYForNormalizedNormal(
                -diagonalHorizontal, Math.cos(diagonalAngle), -diagonalHorizontal,
                diagonalMove, diagonalMove, 0.012);
        require(close(diagonalRise, Math.tan(diagonalAngle) * 0.12, 1.0E-12),
                "diagonal ascent did not preserve the surface tangent");
        // Moving +X and -Z instead runs across the slope, so nx*dx + nz*dz cancels and the rise
        // must be 0.
        double contourRise = SurfaceNetSlopePolicy.tangentYForNormalizedNormal(
                -diagonalHorizontal, Math.cos(diagonalAngle), -diagonalHorizontal,
                diagonalMove, -diagonalMove, 0.012);
        require(close(contourRise, 0.0, 1.0E-12),
                "cross-slope movement invented a vertical step");
        // preferDirectedTransitionSupport must accept a 0.0 first argument with heights 64.0 and
        // 64.62, and reject 0.08 with 64.08 and 64.62.
        require(SurfaceNetSlopePolicy.preferDirectedTransitionSupport(0.0, 64.0, 64.62),
                "clipped flat-to-plateau edge did not select directed support");
        require(!SurfaceNetSlopePolicy.preferDirectedTransitionSupport(0.08, 64.08, 64.62),
                "healthy continuous slope incorrectly selected front-foot support");
        // requiresNoStepReclip takes three flags, a predicted rise (NaN when absent), the actual
        // rise and 0.08. A reclip is required for a -0.15 prediction against a 0.75 rise and in
        // each case here with the first flag true and the second false; it is not required for a
        // 0.10 prediction against 0.13, with the first flag false, or with the third flag true.
        require(SurfaceNetSlopePolicy.requiresNoStepReclip(
                        true, true, false, -0.15, 0.75, 0.08),
                "descent prediction failed to reject Vanilla's unvalidated 0.75 auto-step");
        require(SurfaceNetSlopePolicy.requiresNoStepReclip(
                        true, false, false, 0.45, 0.45, 0.08),
                "rejected SurfaceNet wall retained Vanilla auto-hop");
        require(!SurfaceNetSlopePolicy.requiresNoStepReclip(
                        true, true, false, 0.10, 0.13, 0.08),
                "validated continuous ascent was unnecessarily re-clipped");
        require(!SurfaceNetSlopePolicy.requiresNoStepReclip(
                        false, false, false, Double.NaN, 0.50, 0.08),
                "ordinary Vanilla short step lost its native auto-step");
        require(!SurfaceNetSlopePolicy.requiresNoStepReclip(
                        true, true, true, 0.10, 0.42, 0.08),
                "explicit jump was misclassified as an automatic step");
        require(SurfaceNetSlopePolicy.requiresNoStepReclip(
                        true, false, false, 0.10, 0.42, 0.08),
                "server-received rise bypassed the authoritative wall reclip");
        require(SurfaceNetSlopePolicy.requiresNoStepReclip(
                        true, false, false, Double.NaN, 0.42, 0.08),
                "mixed Vanilla-to-SurfaceNet wall retained Vanilla auto-hop");
        // With the first flag false the lip passes even at grade 8.0. With it true, passage needs
        // a continuous lip below the runnable grade, or a small 0.12 rise (not 0.28) below that
        // grade, or both final flags true; the climb flag alone is not enough.
        require(SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        true, 0.42, true, 1.15, baseline.runnableGrade(), false, false),
                "runnable slope-to-flat crest was blocked");
        require(!SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        true, 0.42, false, 0.20, baseline.runnableGrade(), false, false),
                "vertical SurfaceNet wall became an ordinary auto-step");
        require(!SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        true, 0.42, false, 0.20, baseline.runnableGrade(), true, false),
                "climb key without physical contact bypassed the wall stop");
        require(SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        true, 0.42, false, 8.0, baseline.runnableGrade(), true, true),
                "explicit grip with physical contact could not own the steep ascent");
        require(!SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        true, 0.42, true, baseline.runnableGrade() + 0.1,
                        baseline.runnableGrade(), false, false),
                "continuous but over-limit steep SurfaceNet wall stayed runnable");
        require(SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        false, 0.50, false, 8.0, baseline.runnableGrade(), false, false),
                "Vanilla short step was accidentally put behind the SurfaceNet wall gate");
        require(SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        true, 0.12, false, 0.20, baseline.runnableGrade(), false, false),
                "quantised entry edge was rejected, discrete-step route is unreachable again");
        require(!SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        true, 0.28, false, 0.20, baseline.runnableGrade(), false, false),
                "edge beyond the quantisation allowance skipped the continuity proof");
        require(!SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        true, 0.12, false, baseline.runnableGrade() + 0.5,
                        baseline.runnableGrade(), false, false),
                "steep wall was walkable through the quantisation allowance");
        require(SurfaceNetSlopePolicy.mayTraverseRisingLip(
                        true, 0.12, false, baseline.runnableGrade() + 0.5,
                        baseline.runnableGrade(), true, true),
                "explicit grip with contact could not own the steep entry edge");
        // The gate applies only with the flag true and a rise above noise: 0.42 and 0.63 qualify,
        // 0.002 does not.
        require(SurfaceNetSlopePolicy.requiresRisingLipTraversalGate(true, 0.42),
                "short SurfaceNet wall bypassed the mandatory traversal gate");
        require(SurfaceNetSlopePolicy.requiresRisingLipTraversalGate(true, 0.63),
                "tall SurfaceNet wall bypassed the mandatory traversal gate");
        require(!SurfaceNetSlopePolicy.requiresRisingLipTraversalGate(false, 0.42),
                "ordinary Vanilla short step entered the SurfaceNet wall gate");
        require(!SurfaceNetSlopePolicy.requiresRisingLipTraversalGate(true, 0.002),
                "sub-epsilon SurfaceNet noise was misclassified as a wall");
        // Expected reach from box center to edge along a direction: half-sizes (0.3, 0.3) along
        // (1, 0) give 0.3; along (1, 1) the corner at sqrt 0.18, about 0.424; for (0.4, 0.2) the Z
        // edge comes first at (0.2, 0.2), sqrt 0.08, about 0.283; a zero direction gives 0.
        require(close(SurfaceNetSlopePolicy.directionalAabbRadius(0.3, 0.3, 1.0, 0.0), 0.3,
                        1.0E-12),
                "cardinal body-contact ray did not stop at the AABB edge");
        require(close(SurfaceNetSlopePolicy.directionalAabbRadius(0.3, 0.3, 1.0, 1.0), Math.sqrt(0.18),
                        1.0E-12),
                "diagonal body-contact ray did not stop at the AABB corner");
        require(close(SurfaceNetSlopePolicy.directionalAabbRadius(0.4, 0.2, 1.0, 1.0), Math.sqrt(0.08),
                        1.0E-12),
                "rectangular body-contact ray exceeded its first AABB edge");
        require(SurfaceNetSlopePolicy.directionalAabbRadius(0.3, 0.3, 0.0, 0.0) == 0.0,
                "zero contact direction produced a non-zero reach");
        // With base 0.064 and tolerance 0.018, deltas of 0.064 and 0.080 must pass; 0.42 against
        // base 0.24 fails, and so does 0.015, too small to count as a climb.
        require(SurfaceNetSlopePolicy.isBoundedServerGripDelta(0.064, 0.064, 0.018),
                "baseline grip delta was not recognized server-side");
        require(SurfaceNetSlopePolicy.isBoundedServerGripDelta(0.080, 0.064, 0.018),
                "small network integration tolerance rejected a valid grip delta");
        require(!SurfaceNetSlopePolicy.isBoundedServerGripDelta(0.42, 0.24, 0.018),
                "Vanilla jump Y was misclassified as a grip delta");
        require(!SurfaceNetSlopePolicy.isBoundedServerGripDelta(0.015, 0.24, 0.018),
                "stationary/contact noise was misclassified as a climb");
        // 64.50 against 64.50 passes, a floor half a block lower fails, and NaN fails.
        require(SurfaceNetSlopePolicy.isTargetFootSupport(64.50, 64.50, 0.015),
                "exact Vanilla target support was rejected");
        require(!SurfaceNetSlopePolicy.isTargetFootSupport(64.00, 64.50, 0.015),
                "floor below the final feet re-enabled a SurfaceNet auto-hop");
        require(!SurfaceNetSlopePolicy.isTargetFootSupport(Double.NaN, 64.50, 0.015),
                "invalid target support failed open");
        // A packet rise must not exceed the allowed value (0.52 over 0.42 fails), needs a positive
        // allowance (0.12 against 0.0 fails) and must be above numeric noise: 1e-8 fails while
        // 0.001 and 0.003016 pass.
        require(SurfaceNetSlopePolicy.isServerUpwardImpulseExplained(0.42, 0.42, 0.006),
                "real server jump velocity did not explain its upward packet");
        require(!SurfaceNetSlopePolicy.isServerUpwardImpulseExplained(0.12, 0.0, 0.006),
                "unproved wall ascent was mistaken for a real jump");
        require(!SurfaceNetSlopePolicy.isServerUpwardImpulseExplained(0.52, 0.42, 0.006),
                "packet invented more upward impulse than the server allowed");
        require(SurfaceNetSlopePolicy.isServerUpwardImpulseExplained(0.003016, 0.003016, 0.006),
                "last positive Vanilla jump frame was cut off at the apex");
        require(SurfaceNetSlopePolicy.isServerUpwardImpulseExplained(0.001, 0.001, 0.006),
                "modded sub-0.003 positive apex frame was cut off");
        require(!SurfaceNetSlopePolicy.isServerUpwardImpulseExplained(1.0E-8, 0.001, 0.006),
                "numerical zero was treated as upward impulse movement");
        // The budget is the whole 0.42 arc plus 0.012. Under the step v' = (v - 0.08) * 0.98 used
        // by the loop below, 0.42 is followed by 0.3332, which passes once 0.42 is spent; a
        // repeated 0.42, a rise to 0.34 after 0.3136, and a first packet of 0.50 all fail.
        double externalBudget = SurfaceNetSlopePolicy.serverJumpArcUpBudget(0.42) + 0.012;
        require(SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                        0.42, 0.42, Double.NaN, externalBudget, 0.006, 0.08, 0.0015),
                "first external-impulse packet was rejected after server velocity decay");
        require(SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                        0.3136, 0.42, 0.42, externalBudget - 0.42, 0.006, 0.08, 0.0015),
                "one-tick delayed external-impulse arc was rejected");
        require(SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                        0.001, 0.42, 0.003, externalBudget, 0.006, 0.08, 0.0015),
                "proven external-impulse arc lost its final positive apex fragment");
        require(!SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                        0.34, 0.42, 0.3136, externalBudget, 0.006, 0.08, 0.0015),
                "external-impulse packet grew after the captured arc had begun");
        require(!SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                        0.50, 0.42, Double.NaN, externalBudget, 0.006, 0.08, 0.0015),
                "external-impulse packet exceeded its captured initial envelope");
        require(!SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                        0.42, 0.42, 0.42, externalBudget - 0.42, 0.006, 0.08, 0.0015),
                "same-tick movement burst replayed the initial jump velocity");
        require(SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                        0.3332, 0.42, 0.42, externalBudget - 0.42,
                        0.006, 0.08, 0.0015),
                "next Vanilla gravity/drag step was rejected");
        // The 0.0015 apex tolerance is reduced by the excess already charged for 0.001 after
        // 0.003, so another 0.001 packet following 0.001 must be refused rather than given a fresh
        // tolerance.
        double apexNoiseRemaining = 0.0015 - SurfaceNetSlopePolicy
                .serverImpulseSequentialExcess(0.001, 0.003, 0.08);
        require(!SurfaceNetSlopePolicy.isServerImpulsePacketWithinEnvelope(
                        0.001, 0.42, 0.001, externalBudget, 0.006, 0.08, apexNoiseRemaining),
                "per-packet apex tolerance regenerated into repeated free ascent");
        // A launch of 2.0 must need more than 16 upward steps, and 3.92 more than 32.
        int mediumBounceSteps = SurfaceNetSlopePolicy.serverImpulsePositiveSteps(2.0, 0.08);
        int maximumBounceSteps = SurfaceNetSlopePolicy.serverImpulsePositiveSteps(3.92, 0.08);
        require(mediumBounceSteps > 16,
                "2.0Y bounce still outlived a fixed 16-tick external proof");
        require(maximumBounceSteps > 32,
                "near-terminal Slime bounce did not exceed the old 32-step cap");
        // Upward distance a bounce covers when the arc is cut off after 32 gravity/drag steps.
        double oldThirtyTwoStepBudget = 0.0;
        int i = 0;
        // Each pass adds the current velocity, then applies (v - 0.08) * 0.98: 3.92, 3.7632, about
        // 3.6095 and so on for at most 32 terms; the 3.92 launch must then be budgeted more than
        // this sum plus 0.25.
        for (double oldVelocity = 3.92;
                i < 32 && oldVelocity > 0.0;
                oldVelocity = (oldVelocity - 0.08) * 0.98, i++) {
            oldThirtyTwoStepBudget += oldVelocity;
        }
        require(SurfaceNetSlopePolicy.serverJumpArcUpBudget(3.92, 0.08)
                        > oldThirtyTwoStepBudget + 0.25,
                "large Slime bounce budget was still truncated at 32 physics steps");
        // The flag must be true and the third argument positive: 0.06 with 0.05 and 0.002 with
        // 0.002 pass, while 0.02 or 0.010 over a zero third argument fail.
        require(SurfaceNetSlopePolicy.isServerWalkingRiseExplained(
                        true, 0.06, 0.05, 0.018),
                "validated runnable-sheet rise was rejected");
        require(!SurfaceNetSlopePolicy.isServerWalkingRiseExplained(
                        true, 0.02, 0.0, 0.018),
                "flat support authorized repeated upward wall packets");
        require(!SurfaceNetSlopePolicy.isServerWalkingRiseExplained(
                        true, 0.010, 0.0, 0.018),
                "sub-grip positive packets accumulated along a flat wall base");
        require(SurfaceNetSlopePolicy.isServerWalkingRiseExplained(
                        true, 0.002, 0.002, 0.018),
                "very gentle validated SurfaceNet ascent was treated as wall fragmentation");
        require(!SurfaceNetSlopePolicy.isServerWalkingRiseExplained(
                        false, 0.06, 0.06, 0.018),
                "unvalidated support authorized server ascent");
        // isVanillaVerticalRoute must be true when any one of its five flags is set and false when
        // all are clear.
        require(SurfaceNetSlopePolicy.isVanillaVerticalRoute(
                        false, false, true, false, false),
                "Vanilla ladder/vine/scaffolding ascent entered the SurfaceNet wall stop");
        require(SurfaceNetSlopePolicy.isVanillaVerticalRoute(
                        true, false, false, false, false),
                "Levitation entered the SurfaceNet wall stop");
        require(SurfaceNetSlopePolicy.isVanillaVerticalRoute(
                        false, true, false, false, false),
                "Riptide/auto-spin entered the SurfaceNet wall stop");
        require(SurfaceNetSlopePolicy.isVanillaVerticalRoute(
                        false, false, false, true, false),
                "Vanilla lava ascent entered the SurfaceNet wall stop");
        require(SurfaceNetSlopePolicy.isVanillaVerticalRoute(
                        false, false, false, false, true),
                "Powder-snow jump entered the SurfaceNet wall stop");
        require(!SurfaceNetSlopePolicy.isVanillaVerticalRoute(
                        false, false, false, false, false),
                "ordinary steep-wall motion bypassed the SurfaceNet wall stop");
        // From 0 already accepted, the first 0.080 packet is granted whole; with 0.080 recorded,
        // the second gets only 0.002, so together they reach 0.082, which is 0.064 + 0.018.
        double firstGrip = SurfaceNetSlopePolicy.acceptedServerGripUp(
                0.080, 0.0, 0.064, 0.018);
        double secondGrip = SurfaceNetSlopePolicy.acceptedServerGripUp(
                0.080, firstGrip, 0.064, 0.018);
        require(close(firstGrip, 0.080, 1.0E-12),
                "grip classifier and first-packet clamp use different envelopes");
        require(close(firstGrip + secondGrip, 0.080 + 0.002, 1.0E-12),
                "multiple packets exceeded or underused the aggregate grip budget");
        // Under the same step rule 0.42 yields 0.3332, 0.2481, 0.1648, 0.0831 and 0.0030 before
        // turning negative; their sum is about 1.252, inside the required window, and the last
        // term is the 0.003016 apex frame checked above.
        double vanillaJumpBudget = SurfaceNetSlopePolicy.serverJumpArcUpBudget(0.42);
        require(vanillaJumpBudget > 1.24 && vanillaJumpBudget < 1.26,
                "server jump arc budget no longer matches Vanilla gravity/drag");
        require(SurfaceNetSlopePolicy.serverJumpArcUpBudget(0.0) == 0.0,
                "stationary player received an upward jump budget");
        // The first four values form two 0 to 0.60 ranges at height 64.50, the next four the
        // compared X and Z ranges, then a target height and 0.015. A 0.10 overlap on X, or 0.01 on
        // both axes, passes; ranges that only touch at 0.60 fail, as does a 64.00 target.
        require(SurfaceNetSlopePolicy.isTargetFootBandContact(
                        0.0, 0.60, 0.0, 0.60, 64.50, 0.50, 1.50, 0.0, 1.0, 64.50, 0.015),
                "narrow leading Vanilla-step overlap was rejected");
        require(SurfaceNetSlopePolicy.isTargetFootBandContact(
                        0.0, 0.60, 0.0, 0.60, 64.50, 0.59, 1.59, 0.59, 1.59, 64.50, 0.015),
                "diagonal first-contact Vanilla step was rejected");
        require(!SurfaceNetSlopePolicy.isTargetFootBandContact(
                        0.0, 0.60, 0.0, 0.60, 64.50, 0.60, 1.60, 0.0, 1.0, 64.50, 0.015),
                "boundary-only contact was mistaken for support");
        require(!SurfaceNetSlopePolicy.isTargetFootBandContact(
                        0.0, 0.60, 0.0, 0.60, 64.50, 0.50, 1.50, 0.0, 1.0, 64.00, 0.015),
                "lower floor was mistaken for final-foot Vanilla support");
        // Reached only when every require above has passed, since each failure throws.
        System.out.println("SurfaceNetMovementSelfTest: OK");
    }

    /**
     * Inclusive absolute-difference test; an epsilon of 0.0 demands exact equality, and a NaN on
     * either side always fails.
     */
    private static boolean close(double a, double b, double epsilon) {
        return Math.abs(a - b) <= epsilon;
    }

    /**
     * Throws explicitly instead of using an assert statement, so the checks run even when the JVM
     * starts without assertions enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
