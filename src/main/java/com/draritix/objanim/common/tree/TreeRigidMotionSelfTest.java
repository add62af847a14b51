/*
 * Runs a standalone set of checks over tree-felling motion helpers: hinge timing, first-contact
 * planning, impact break selection and break budgets, rigid-motion lifecycle flags kept in
 * CompoundTag data, render and collision pose stamps, and recovery of a persisted zero-angle root.
 * The main method calls each scenario in turn, and every scenario builds its own tags or inputs,
 * calls the static helpers and passes each outcome to require. The first false check throws
 * AssertionError carrying that scenario's message, so reaching the final print is the only sign
 * that every check passed. Local rotation helpers rebuild a pose point independently, letting the
 * render-angle scenario compare transforms numerically.
 */
package com.draritix.objanim.common.tree;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static scenarios and two assertion helpers; nothing here keeps state between
 * scenarios.
 */
public final class TreeRigidMotionSelfTest {

    /**
     * Private so the class is never instantiated; all entry goes through main.
     */
    private TreeRigidMotionSelfTest() {
    }

    /**
     * Scenarios run in this fixed order and stop at the first failing check, because require
     * throws instead of logging. The OK line is printed only when every call above returns
     * normally.
     */
    public static void main(String[] args) {
        acceleratedHingeAndVelocityContinuation();
        boundedFirstContactAndStartAngle();
        separatingInitialHingeContactDoesNotStopFall();
        unloadedPolicyDoesNotFreezeVisibleGeometry();
        impactBreaksAreRootSafeBoundedAndDisjoint();
        contactTwigCarriesStaticTreeLoad();
        denseForestLowDropLateralContactBreaksOnlyTheThinBranch();
        treeContactBudgetSurvivesReleaseReloadAndIsIdempotent();
        detachedChildrenCannotReplayHingeOrImpact();
        separatedHeavyPiecesShareRigidMotionWithoutBecomingDrops();
        settledPortablePickupLeavesActiveRigidMotionPath();
        highRootCutReleasesUpperAtExactRingWithHingeSpin();
        freeHeavyPoseSurvivesReloadAndRestoresToolRoleAfterSleep();
        settledRenderPoseUsesFinalSynchronizedBvhAngles();
        settledPoseSyncInvalidationIsOrderIndependent();
        settledAxePoseStampPreservesIndexedInstanceIdentity();
        clientMovingPosePublicationFailsClosedWithoutOpeningToolRole();
        repeatedSettledSplitKeepsOneStableParentAndRearmsEachChild();
        impactDetachedHeavyBranchUsesTheSameRechopRoleAfterSleep();
        slopeRollLifecycleIsOneShotAndSplitStable();
        persistedOwnStumpZeroAngleRecoveryIsAtomicAndNarrow();
        scaledRootAndUnloadedRecoveryRetryRemainExact();
        signaturelessTopologyBindingFailsClosed();
        System.out.println("TreeRigidMotionSelfTest: OK");
    }

    /**
     * Checks hinge progress and timing: a quadratic progress helper, a hinge from rest that must
     * rise monotonically to its target, and a post-impact continuation that must carry speed
     * instead of starting again from rest.
     */
    private static void acceleratedHingeAndVelocityContinuation() {
        // The three probes fit t*t clamped to [0, 1]: -2.0 gives 0, 0.5 gives 0.25, and 3.0 gives
        // 1.0.
        require(close(TreeRigidMotionPlanner.quadraticProgress(-2.0), 0.0),
                "quadratic progress clamps below zero");
        require(close(TreeRigidMotionPlanner.quadraticProgress(0.5), 0.25),
                "compatibility quadratic helper remains deterministic");
        require(close(TreeRigidMotionPlanner.quadraticProgress(3.0), 1.0),
                "quadratic progress clamps above one");
        // A fresh fall from 0 to 1.4 rad, with the gravity target equal to the fall target, so
        // contact does not stop the hinge early.
        CompoundTag initial = new CompoundTag();
        initial.putFloat("TreeFallStartAngle", 0.0F);
        initial.putFloat("TreeFallTargetAngle", 1.4F);
        initial.putFloat("TreeGravityTargetAngle", 1.4F);
        // The second argument is 20, and the result must land between 2 and 16 ticks, so the
        // solved time is strictly below that value.
        final int initialTicks = TreePieceLifecycle.hingeMotionTicks(initial, 20);
        require(initialTicks >= 2 && initialTicks <= 16,
                "default tree reaches its support faster than the old fixed 20-tick stage");
        // Tick 0 seeds the monotonic check; each later tick is compared with the angle of the tick
        // before it.
        double previous = TreePieceLifecycle.fallAnimationAngle(initial, 0, 0.0F, 20);
        for (int tick = 1; tick <= initialTicks; tick++) {
            final double angle = TreePieceLifecycle.fallAnimationAngle(initial, tick, 0.0F, 20);
            // The bound leaves about 1e-6 of slack above 1.4, because the target is stored as
            // 1.4F, which widens to about 1.39999998, and rounding of the solved angle must not
            // count as overshoot.
            require(angle >= previous && angle <= 1.4000009999999998,
                    "physical hinge angle must be monotonic and never overshoot");
            previous = angle;
        }
        // After the loop, previous holds the angle at the final solved tick, and it must equal the
        // target within close's tolerance.
        require(close(previous, 1.4),
                "accelerated hinge reaches the persisted absolute target at its solved TOI");

        // Two tags start a post-impact hinge at 0.8 rad with a budget of 1. Only the continuation
        // passes the extra 0.12 argument, so any difference between them comes from that carried
        // value.
        CompoundTag continuation = new CompoundTag();
        continuation.putFloat("TreeGravityTargetAngle", 1.4F);
        TreePieceLifecycle.beginPostImpactHinge(continuation, 0.8F, 1, 0.12);
        CompoundTag coldRestart = new CompoundTag();
        coldRestart.putFloat("TreeGravityTargetAngle", 1.4F);
        TreePieceLifecycle.beginPostImpactHinge(coldRestart, 0.8F, 1);
        // Subtracting the shared 0.8 start turns each first-tick angle into the advance made in
        // one tick, so the two starts can be compared directly.
        final double carriedFirstStep = TreePieceLifecycle.fallAnimationAngle(continuation, 1, 0.0F, 20) - 0.8;
        final double coldFirstStep = TreePieceLifecycle.fallAnimationAngle(coldRestart, 1, 0.0F, 20) - 0.8;
        // The continuation must persist its start angle, keep a break budget of exactly 1, leave
        // impact unresolved and store a positive initial angular speed.
        require(close(TreePieceLifecycle.fallStartAngle(continuation), 0.8)
                        && continuation.getInt("TreeImpactBreakBudget") == 1
                        && !continuation.getBoolean("TreeImpactResolved")
                        && continuation.getDouble("TreeHingeInitialAngularSpeed") > 0.0,
                "post-impact continuation persists angle, speed and only the remaining break budget");
        // With speed carried over, the first tick must advance further and the whole hinge must
        // take fewer ticks than the cold restart.
        require(carriedFirstStep > coldFirstStep
                        && TreePieceLifecycle.hingeMotionTicks(continuation, 20)
                        < TreePieceLifecycle.hingeMotionTicks(coldRestart, 20),
                "impact continuation carries velocity instead of visibly restarting from rest");
    }

    /**
     * Checks that first-contact planning finds the crossing of a clearance that reaches zero at
     * angle 1.0, begins no lower than the given start, and makes a bounded number of probe calls.
     */
    private static void boundedFirstContactAndStartAngle() {
        final AtomicInteger probes = new AtomicInteger();
        final double start = 0.55;
        // The probe reports clearance 1 - angle, so it is positive below 1.0 and negative above.
        // The null last argument means no sweep callback is supplied.
        final TreeRigidMotionPlanner.ContactPlan plan = TreeRigidMotionPlanner.firstContact(start, 1.4, angle -> {
            probes.incrementAndGet();
            final double clearance = 1.0 - angle;
            return new TreeRigidMotionPlanner.AngleProbe(4, 4, clearance, 7,
                    new Vec3(3.0, 4.0, 5.0), new Vec3(0, 1, 0));
        }, null);
        require(plan.state() == TreeRigidMotionPlanner.ContactState.CONTACT,
                "loaded support finds a first contact");
        // The accepted window runs from 0.974375 to 0.994375, so the refined angle must stop short
        // of the exact zero-clearance angle 1.0, and it must never fall below the 0.55 start.
        require(plan.angle() >= start && Math.abs(plan.angle() - 0.984375) < 0.01,
                "contact angle is refined without replaying angles below the post-impact start");
        // The counter is incremented inside the probe lambda, so it counts every angle query the
        // planner makes, and that count must not exceed 22.
        require(probes.get() <= 22, "contact planning stays within its event-time query budget");
    }

    /**
     * Checks how the planner treats probes that report nothing. The first argument of
     * AngleProbe.empty decides whether the result is NO_CONTACT or WAITING.
     */
    private static void unloadedPolicyDoesNotFreezeVisibleGeometry() {
        // Below 0.2 rad the probe returns empty(2), and above it empty(0). A nonzero report at
        // some angles must give NO_CONTACT rather than a stall.
        final TreeRigidMotionPlanner.ContactPlan partlyVisible = TreeRigidMotionPlanner.firstContact(1.0, angle ->
                angle < 0.2
                        ? TreeRigidMotionPlanner.AngleProbe.empty(2)
                        : TreeRigidMotionPlanner.AngleProbe.empty(0), null);
        require(partlyVisible.state() == TreeRigidMotionPlanner.ContactState.NO_CONTACT,
                "one loaded visible proxy prevents a distant unloaded crown from freezing motion");
        // empty(0) at every angle must give WAITING, never CONTACT or NO_CONTACT.
        final TreeRigidMotionPlanner.ContactPlan unavailable = TreeRigidMotionPlanner.firstContact(1.0, angle ->
                TreeRigidMotionPlanner.AngleProbe.empty(0), null);
        require(unavailable.state() == TreeRigidMotionPlanner.ContactState.WAITING,
                "a completely unavailable footprint waits without inventing contact");
    }

    /**
     * Checks that contact already present at the start angle stops the fall only if the sweep
     * confirms motion into it.
     */
    private static void separatingInitialHingeContactDoesNotStopFall() {
        // The contact probe reports zero clearance below 0.18 rad and is empty above. The sweep
        // callback returns null, so the planner gets no sweep hit.
        final TreeRigidMotionPlanner.ContactPlan leaving = TreeRigidMotionPlanner.firstContact(0.0, 1.0,
                angle -> angle < 0.18
                        ? new TreeRigidMotionPlanner.AngleProbe(1, 1, 0.0, 2, Vec3.ZERO, new Vec3(0, 1, 0))
                        : TreeRigidMotionPlanner.AngleProbe.empty(1),
                (from, to) -> null);
        // The plan must run through to the full 1.0 target with NO_CONTACT, so the starting touch
        // is ignored.
        require(leaving.state() == TreeRigidMotionPlanner.ContactState.NO_CONTACT
                        && close(leaving.angle(), 1.0),
                "a start support which the hinge leaves cannot freeze the tree upright");

        // Here every angle touches, and the sweep returns a hit at its from angle, so motion
        // enters the face at once.
        final TreeRigidMotionPlanner.ContactPlan entering = TreeRigidMotionPlanner.firstContact(0.0, 1.0,
                angle -> new TreeRigidMotionPlanner.AngleProbe(1, 1, 0.0, 2, Vec3.ZERO, new Vec3(0, 1, 0)),
                (from, to) -> new TreeRigidMotionPlanner.SweepProbe(from, 2, Vec3.ZERO, new Vec3(0, 1, 0)));
        // The contact must be reported at angle 0.0, the very start of the sweep.
        require(entering.state() == TreeRigidMotionPlanner.ContactState.CONTACT
                        && close(entering.angle(), 0.0),
                "motion into an existing start face is still a real contact");
    }

    /**
     * Checks fracture selection: the root candidate is excluded, candidates whose component sets
     * overlap are dropped in favour of the higher score, and at most two are kept.
     */
    private static void impactBreaksAreRootSafeBoundedAndDisjoint() {
        // Tracing the inputs: component 0 scores 999 but is the root passed as 0, so it is
        // skipped. Component 1 {1,2} with score 10 is taken. Component 2 {2,3} shares 2 with the
        // pick, so it is dropped. Component 4 {4,5} with score 8 is taken. Component 6 with score
        // 7 is left out once two groups are chosen.
        final List<TreeRigidMotionPlanner.BreakCandidate> selected = TreeRigidMotionPlanner.selectBreaks(List.of(
                new TreeRigidMotionPlanner.BreakCandidate(0, new int[]{0}, 999.0),
                new TreeRigidMotionPlanner.BreakCandidate(1, new int[]{1, 2}, 10.0),
                new TreeRigidMotionPlanner.BreakCandidate(2, new int[]{2, 3}, 9.0),
                new TreeRigidMotionPlanner.BreakCandidate(4, new int[]{4, 5}, 8.0),
                new TreeRigidMotionPlanner.BreakCandidate(6, new int[]{6}, 7.0)),
                0, 8, 1.0);
        // Five candidates come in, so a size of exactly 2 shows the cap applies even though a
        // valid third group exists.
        require(selected.size() == 2,
                "impact fracture remains hard-capped at two groups");
        require(selected.get(0).attachmentComponent() == 1
                        && selected.get(1).attachmentComponent() == 4,
                "selection excludes root and overlapping lower-score subtrees deterministically");
    }

    /**
     * Checks that beginLanding turns a piece into a child that takes no further part in hinge or
     * impact processing.
     */
    private static void detachedChildrenCannotReplayHingeOrImpact() {
        final CompoundTag child = new CompoundTag();
        child.putInt("TreeImpactBreakBudget", 2);
        // The child enters with a budget of 2, and a single beginLanding call must mark hinge
        // contact as planned, resolve impact and zero the budget.
        TreePieceLifecycle.beginLanding(child);
        require(TreePieceLifecycle.hingeContactPlanned(child),
                "detached child starts from its inherited final pose");
        require(child.getBoolean("TreeImpactResolved")
                        && child.getInt("TreeImpactBreakBudget") == 0,
                "detached child cannot recursively replay impact fracture");
    }

    /**
     * Walks a heavy piece through release from the hinge, free rigid motion and sleep, checking
     * the tool and drop flags at each step.
     */
    private static void separatedHeavyPiecesShareRigidMotionWithoutBecomingDrops() {
        final CompoundTag heavy = new CompoundTag();
        heavy.putFloat("FromY", 5.75F);
        // FromY 5.75 places the piece above ground level. releaseAfterHinge must leave a pending
        // release that shouldReleaseAfterHinge reports.
        TreePieceLifecycle.releaseAfterHinge(heavy);
        require(TreePieceLifecycle.shouldReleaseAfterHinge(heavy),
                "a completed high kerf schedules release from its temporary hinge");
        // Starting free motion must consume the pending release, and the piece must not be
        // classified as a portable drop.
        TreePieceLifecycle.beginFreeRigidMotion(heavy);
        require(TreePieceLifecycle.usesFreeRigidMotion(heavy)
                        && !TreePieceLifecycle.isPortableDrop(heavy),
                "heavy separated wood uses rigid physics without becoming collectible");
        // While the piece moves, isToolReady must be false even with a first argument of 999.
        require(!TreePieceLifecycle.shouldReleaseAfterHinge(heavy)
                        && !TreePieceLifecycle.isToolReady(heavy, 999, 0),
                "release is consumed once and a moving heavy piece cannot be chopped");
        // After finishFreeRigidMotion, free motion must be off and the piece tool-ready again.
        TreePieceLifecycle.finishFreeRigidMotion(heavy);
        require(!TreePieceLifecycle.usesFreeRigidMotion(heavy)
                        && TreePieceLifecycle.isToolReady(heavy, 0, 999),
                "sleep removes all active physics cost and restores exact axe readiness");
    }

    /**
     * Checks a portable piece saved with only the TreePortableDrop flag and no motion phase: it
     * still gets one rigid landing pass, and once settled it keeps its pickup role.
     */
    private static void settledPortablePickupLeavesActiveRigidMotionPath() {
        final CompoundTag legacyPortable = new CompoundTag();
        legacyPortable.putFloat("FromY", 0.0F);
        legacyPortable.putBoolean("TreePortableDrop", true);
        // Even before beginFreeRigidMotion is called, this tag must already report free rigid
        // motion, so an older save still lands.
        require(TreePieceLifecycle.usesFreeRigidMotion(legacyPortable),
                "a legacy portable save without an explicit settled phase still gets one landing pass");
        TreePieceLifecycle.beginFreeRigidMotion(legacyPortable);
        require(TreePieceLifecycle.usesFreeRigidMotion(legacyPortable),
                "a moving portable piece stays in exact rigid motion");
        // Once motion finishes, the piece must stop using free motion, stay a portable drop and
        // also report tool-ready.
        TreePieceLifecycle.finishFreeRigidMotion(legacyPortable);
        require(!TreePieceLifecycle.usesFreeRigidMotion(legacyPortable)
                        && TreePieceLifecycle.isPortableDrop(legacyPortable)
                        && TreePieceLifecycle.isToolReady(legacyPortable, 0, 999),
                "a settled pickup keeps its pickup role without rebuilding a rigid pose every tick");
    }

    /**
     * Checks a cut above the base: the upper part starts at the ring height, must finish its hinge
     * before free motion, and on release inherits the hinge spin.
     */
    private static void highRootCutReleasesUpperAtExactRingWithHingeSpin() {
        final CompoundTag upper = new CompoundTag();
        upper.putFloat("RingY", 7.375F);
        upper.putFloat("Yaw", 1.5707964F);
        upper.putFloat("TreeYaw", 0.0F);
        upper.putBoolean("FallAroundX", true);
        upper.putFloat("TreeFallStartAngle", 0.0F);
        upper.putFloat("TreeFallTargetAngle", 1.0F);
        // The returned height and the stored FromY must both equal RingY, 7.375, so the free body
        // starts exactly at the ring.
        final float from = TreePieceLifecycle.finalizeSeparatedRootDescriptor(upper, true);
        require(close(from, 7.375) && close(upper.getFloat("FromY"), 7.375),
                "the free upper tree begins exactly at the high stump ring");
        require(TreePieceLifecycle.shouldReleaseAfterHinge(upper),
                "the high crown is released after the temporary kerf hinge completes");
        // Marking the piece portable must not skip the scheduled hinge; free motion stays off
        // while the release is still pending.
        upper.putBoolean("TreePortableDrop", true);
        require(!TreePieceLifecycle.usesFreeRigidMotion(upper),
                "even a light upper crown must finish its scheduled kerf hinge before free motion");
        require(close(TreePieceLifecycle.fallPivot(upper).y, 7.375),
                "the initial hinge still uses the exact high cut while the stump owns below it");
        // Both values come from the same tag with the argument 10, so the spin vector can be
        // matched against the scalar speed.
        final Vec3 spin = TreePieceLifecycle.finalHingeLocalAngularVelocity(upper, 10);
        final double expectedSpeed = TreePieceLifecycle.finalHingeAngularSpeed(upper, 10);
        // The spin must lie purely on the local z axis, with z equal to minus the positive speed,
        // and that speed must be at most 0.35.
        require(Math.abs(spin.x) < 1.0e-6 && Math.abs(spin.y) < 1.0e-6
                        && expectedSpeed > 0.0
                        && expectedSpeed <= 0.35
                        && close(spin.z, -expectedSpeed),
                "release inherits the final positive hinge speed around the encoded fall axis");
        // beginFreeRigidMotion consumes the release marker, so a second release cannot fire, and
        // switches free motion on.
        TreePieceLifecycle.beginFreeRigidMotion(upper);
        require(!TreePieceLifecycle.shouldReleaseAfterHinge(upper)
                        && TreePieceLifecycle.usesFreeRigidMotion(upper),
                "the release marker is consumed exactly once before gravity/COM motion");
    }

    /**
     * Checks that a moving heavy piece round-trips through the state codec and keeps its lifecycle
     * flags, then becomes tool-ready after sleep.
     */
    private static void freeHeavyPoseSurvivesReloadAndRestoresToolRoleAfterSleep() {
        final CompoundTag data = new CompoundTag();
        data.putFloat("FromY", 2.0F);
        TreePieceLifecycle.beginFreeRigidMotion(data);
        // Nine arbitrary nonzero components, so a codec that dropped or swapped any field would
        // change the decoded state.
        final TreePortableDropMotion.State moving = TreePortableDropMotion.releasedWithAngularVelocity(
                0.31, -0.48, 0.12, 0.4, -0.2, 0.8,
                -0.03, 0.07, 0.02);
        // The save layout nests the lifecycle tag under "Data" and writes the motion state beside
        // it through the codec, as an entity save would.
        final CompoundTag saved = new CompoundTag();
        saved.put("Data", data.copy());
        TreePortableDropStateCodec.put(saved, moving);

        // Reads both halves back from the single saved tag, so the lifecycle flags and the motion
        // state are checked after the same round trip.
        final CompoundTag loadedData = saved.getCompound("Data");
        final TreePortableDropMotion.State loadedMotion = TreePortableDropStateCodec.read(saved);
        require(TreePieceLifecycle.usesFreeRigidMotion(loadedData)
                        && !TreePieceLifecycle.isToolReady(loadedData, 999, 0),
                "a reloaded moving heavy piece remains non-interactive until its exact pose sleeps");
        // Uses the state's equals, so every field the record compares must survive the encode and
        // decode exactly.
        require(moving.equals(loadedMotion),
                "reload preserves heavy-piece COM velocity, orientation and angular velocity exactly");
        // Sleep is applied to the reloaded tag, not the original, so restoring the tool role must
        // depend only on persisted keys.
        TreePieceLifecycle.finishFreeRigidMotion(loadedData);
        require(!TreePieceLifecycle.usesFreeRigidMotion(loadedData)
                        && TreePieceLifecycle.isToolReady(loadedData, 0, 999),
                "sleep after reload restores the heavy piece's exact axe/tool index role");
    }

    /**
     * Checks which angle a settled body renders with, and that the rendered transform equals the
     * one used for the tool volume.
     */
    private static void settledRenderPoseUsesFinalSynchronizedBvhAngles() {
        final Vec3 previous = new Vec3(-0.21, 0.08, 0.03);
        final Vec3 staleClientCache = new Vec3(-0.24, 0.05, 0.04);
        final Vec3 synchronizedFinal = new Vec3(-0.31, -0.02, 0.09);
        // Each axis is resolved separately with the flags (true, true), previous angle, cached
        // angle, synchronized angle and a partial tick of 0.37.
        final Vec3 resolved = new Vec3(
                TreePieceLifecycle.portableRenderAngle(true, true, (float) previous.x,
                        (float) staleClientCache.x, (float) synchronizedFinal.x, 0.37F),
                TreePieceLifecycle.portableRenderAngle(true, true, (float) previous.y,
                        (float) staleClientCache.y, (float) synchronizedFinal.y, 0.37F),
                TreePieceLifecycle.portableRenderAngle(true, true, (float) previous.z,
                        (float) staleClientCache.z, (float) synchronizedFinal.z, 0.37F));
        // Each resolved axis must equal the synchronized value, fifth argument, with the 0.37
        // interpolation having no effect.
        require(close(resolved.x, (float) synchronizedFinal.x)
                        && close(resolved.y, (float) synchronizedFinal.y)
                        && close(resolved.z, (float) synchronizedFinal.z),
                "a settled renderer ignores its penultimate interpolation cache and uses final synchronized angles");
        final Vec3 pivot = new Vec3(0.17, 0.56, -0.13);
        final Vec3 probe = new Vec3(0.82, 1.08, 0.31);
        // Rotates the same probe point about the same pivot with both angle sets; matching angles
        // must give points within 1e-6 of each other.
        final Vec3 bvhPoint = portablePosePoint(probe, pivot, synchronizedFinal);
        final Vec3 renderedPoint = portablePosePoint(probe, pivot, resolved);
        require(bvhPoint.distanceToSqr(renderedPoint) <= 1.0e-12,
                "settled rendered bark and the exact tool BVH share one final rigid transform");
        // The stale angles must move the point by more than 1e-3, so the fixture can actually tell
        // the two poses apart.
        require(portablePosePoint(probe, pivot, staleClientCache).distanceToSqr(bvhPoint) > 1.0e-6,
                "the regression fixture proves the penultimate cached pose would visibly disagree with the BVH");
        // With the first flag false the result is 0.4, which is 0.2 + 0.5 × (0.6 − 0.2). It blends
        // the second and third angle arguments and ignores the 0.9.
        require(close(TreePieceLifecycle.portableRenderAngle(false, true, 0.2F, 0.6F, 0.9F, 0.5F), 0.4),
                "an active rigid body keeps shortest-arc partial-tick interpolation");
    }

    /**
     * Checks the decision to invalidate a settled pose on a sync callback. Across the combinations
     * tested, clearing any one of the three flags must give false.
     */
    private static void settledPoseSyncInvalidationIsOrderIndependent() {
        // The first and third checks pass identical arguments, so the result must not depend on
        // whether data or angles arrive first.
        require(TreePieceLifecycle.shouldInvalidateSettledPortablePoseOnSync(true, true, true),
                "DATA-first settlement must retire a permanent pose before final angle callbacks");
        require(!TreePieceLifecycle.shouldInvalidateSettledPortablePoseOnSync(true, false, true),
                "an angle-first moving update remains on the stamped moving-handle path");
        require(TreePieceLifecycle.shouldInvalidateSettledPortablePoseOnSync(true, true, true),
                "an angle callback observed after settlement must retire the stale axe BVH");
        require(!TreePieceLifecycle.shouldInvalidateSettledPortablePoseOnSync(false, true, true),
                "an unrelated synchronized accessor cannot churn a settled tree pose");
        require(!TreePieceLifecycle.shouldInvalidateSettledPortablePoseOnSync(true, true, false),
                "a legacy/non-rigid settled tree has no portable pose cache to retire");
    }

    /**
     * Checks that two stamps built from identical inputs compare equal, so a cached instance is
     * kept, while a small change in position breaks equality.
     */
    private static void settledAxePoseStampPreservesIndexedInstanceIdentity() {
        final TreePieceLifecycle.SettledAxePoseStamp published =
                TreePieceLifecycle.settledAxePoseStamp(1.25F, Float.POSITIVE_INFINITY,
                        3L, 1035.466521244137, 185.50763013043402, 1005.8440860044836);
        final TreePieceLifecycle.SettledAxePoseStamp queried =
                TreePieceLifecycle.settledAxePoseStamp(1.25F, Float.POSITIVE_INFINITY,
                        3L, 1035.466521244137, 185.50763013043402, 1005.8440860044836);
        final Object indexedInstance = new Object();
        final Object unnecessaryRebuild = new Object();

        // Emulates the cache lookup: the indexed object is kept only when the stamps are equal by
        // value.
        final Object axeInstance = published.equals(queried) ? indexedInstance : unnecessaryRebuild;
        require(axeInstance == indexedInstance,
                "the first settled axe query must retain the exact instance registered in the spatial index");
        // Only the first double changes, by about 7.9e-5, and even this must break equality, so
        // the stamp applies no rounding tolerance to position.
        final TreePieceLifecycle.SettledAxePoseStamp moved =
                TreePieceLifecycle.settledAxePoseStamp(1.25F, Float.POSITIVE_INFINITY,
                        3L, 1035.4666, 185.50763013043402, 1005.8440860044836);
        require(!published.equals(moved),
                "a real entity translation must still invalidate the settled axe pose");
    }

    /**
     * Rebuilds a posed point independently of the helpers under test. It moves the point into
     * pivot space, rotates by z, then y, then x, and moves it back. The order matters, because
     * rotations about different axes do not commute.
     */
    private static Vec3 portablePosePoint(final Vec3 point, final Vec3 pivot, final Vec3 angles) {
        Vec3 relative = point.subtract(pivot);
        relative = rotateZ(relative, angles.z);
        relative = rotateY(relative, angles.y);
        relative = rotateX(relative, angles.x);
        return pivot.add(relative);
    }

    /**
     * Right-handed rotation about x; for example, (0, 1, 0) turned by π/2 becomes (0, 0, 1).
     */
    private static Vec3 rotateX(final Vec3 value, final double angle) {
        final double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(value.x, c * value.y - s * value.z, s * value.y + c * value.z);
    }

    /**
     * Right-handed rotation about y; for example, (0, 0, 1) turned by π/2 becomes (1, 0, 0).
     */
    private static Vec3 rotateY(final Vec3 value, final double angle) {
        final double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(c * value.x + s * value.z, value.y, -s * value.x + c * value.z);
    }

    /**
     * Right-handed rotation about z; for example, (1, 0, 0) turned by π/2 becomes (0, 1, 0).
     */
    private static Vec3 rotateZ(final Vec3 value, final double angle) {
        final double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(c * value.x - s * value.y, s * value.x + c * value.y, value.z);
    }

    /**
     * Checks when a client publishes or reuses its moving collision pose, and that publishing
     * never grants the heavy tool role.
     */
    private static void clientMovingPosePublicationFailsClosedWithoutOpeningToolRole() {
        // Across the tested cases, publishing needs the first or second flag, together with both
        // the third and fourth flags.
        require(TreePieceLifecycle.shouldPublishClientMovingPose(true, false, true, true),
                "a complete synchronized client rigid pose publishes its moving collision handle");
        require(TreePieceLifecycle.shouldPublishClientMovingPose(false, true, true, true),
                "the exact animated pose bridges the hinge-to-rigid synchronization gap");
        require(!TreePieceLifecycle.shouldPublishClientMovingPose(false, false, true, true),
                "a pose with neither synchronized nor animated authority fails closed");
        require(!TreePieceLifecycle.shouldPublishClientMovingPose(true, false, false, true),
                "a missing client collision section clears the stale moving handle");
        require(!TreePieceLifecycle.shouldPublishClientMovingPose(true, false, true, false),
                "a failed client pose build clears the stale moving handle");

        // Baseline stamp. Each rejected comparison below changes exactly one field: the first
        // long, the second long, the int, x, the first angle, the first boolean or the second
        // boolean.
        final TreePieceLifecycle.ClientMovingPoseStamp unchanged =
                TreePieceLifecycle.clientMovingPoseStamp(4L, 7L, 12, 1.0, 2.0, 3.0,
                        0.1F, 0.2F, 0.3F, true, true);
        // Reuse needs equal stamps and a true third argument; this baseline pair meets both.
        require(TreePieceLifecycle.reuseClientMovingPose(unchanged,
                        TreePieceLifecycle.clientMovingPoseStamp(4L, 7L, 12, 1.0, 2.0, 3.0,
                                0.1F, 0.2F, 0.3F, true, true), true),
                "an unchanged support waiter reuses its exact client handle without a rebuild");
        // The same stamp object is passed twice, so equality holds, and the false third argument
        // alone must block reuse.
        require(!TreePieceLifecycle.reuseClientMovingPose(unchanged, unchanged, false),
                "a matching stamp cannot resurrect a removed spatial-index handle");
        require(!TreePieceLifecycle.reuseClientMovingPose(unchanged,
                        TreePieceLifecycle.clientMovingPoseStamp(5L, 7L, 12, 1.0, 2.0, 3.0,
                                0.1F, 0.2F, 0.3F, true, true), true),
                "a synchronized DATA replacement invalidates the moving pose cache");
        require(!TreePieceLifecycle.reuseClientMovingPose(unchanged,
                        TreePieceLifecycle.clientMovingPoseStamp(4L, 8L, 12, 1.0, 2.0, 3.0,
                                0.1F, 0.2F, 0.3F, true, true), true),
                "a topology/collision revision invalidates the moving pose cache");
        require(!TreePieceLifecycle.reuseClientMovingPose(unchanged,
                        TreePieceLifecycle.clientMovingPoseStamp(4L, 7L, 13, 1.0, 2.0, 3.0,
                                0.1F, 0.2F, 0.3F, true, true), true),
                "an animated AGE step rebuilds the exact hinge/landing/roll transform");
        require(!TreePieceLifecycle.reuseClientMovingPose(unchanged,
                        TreePieceLifecycle.clientMovingPoseStamp(4L, 7L, 12, 1.25, 2.0, 3.0,
                                0.1F, 0.2F, 0.3F, true, true), true),
                "a synchronized entity translation invalidates the moving pose cache");
        require(!TreePieceLifecycle.reuseClientMovingPose(unchanged,
                        TreePieceLifecycle.clientMovingPoseStamp(4L, 7L, 12, 1.0, 2.0, 3.0,
                                0.4F, 0.2F, 0.3F, true, true), true),
                "a synchronized rigid angle invalidates the moving pose cache");
        require(!TreePieceLifecycle.reuseClientMovingPose(unchanged,
                        TreePieceLifecycle.clientMovingPoseStamp(4L, 7L, 12, 1.0, 2.0, 3.0,
                                0.1F, 0.2F, 0.3F, false, true), true),
                "the hinge-to-rigid publication mode transition cannot reuse a fallback pose");
        require(!TreePieceLifecycle.reuseClientMovingPose(unchanged,
                        TreePieceLifecycle.clientMovingPoseStamp(4L, 7L, 12, 1.0, 2.0, 3.0,
                                0.1F, 0.2F, 0.3F, true, false), true),
                "a live physical-role setting change refreshes the index handle");

        // A heavy piece in free motion must not own the tool role, even with a first argument of
        // 10,000.
        final CompoundTag moving = new CompoundTag();
        moving.putFloat("FromY", 2.0F);
        TreePieceLifecycle.beginFreeRigidMotion(moving);
        require(!TreePieceLifecycle.ownsHeavyToolRole(moving, 10_000, 0),
                "publishing a physical moving handle must not expose the settled axe/tool role");
    }

    /**
     * Checks repeated splits of a settled heavy piece: the supported part keeps its settled tool
     * role, and each detached heavy child goes through motion and sleep again.
     */
    private static void repeatedSettledSplitKeepsOneStableParentAndRearmsEachChild() {
        final CompoundTag original = new CompoundTag();
        original.putIntArray("IncludedTreeComponents", new int[]{1, 2, 3});
        // A float of 8.0 classifies the original as heavy, and marking it settled gives it a rest
        // pose the copies below inherit.
        TreePieceLifecycle.classifyPortableDrop(original, 8.0F, new Vec3(0.0, 2.0, 0.0));
        TreePieceLifecycle.markSettled(original);

        // The copy keeps components 1 and 2. Retaining it at rest must succeed, leave it
        // tool-ready and keep free motion off.
        final CompoundTag retained = original.copy();
        retained.putIntArray("IncludedTreeComponents", new int[]{1, 2});
        require(TreePieceLifecycle.retainSupportedSplitAtRest(retained)
                        && TreePieceLifecycle.isToolReady(retained, 0, 99)
                        && !TreePieceLifecycle.usesFreeRigidMotion(retained),
                "a supported heavy parent remains tool-ready in its exact settled pose");

        // The child keeps component 3 and is classified again at 4.0, which is still heavy, before
        // it starts moving.
        final CompoundTag child = original.copy();
        child.putIntArray("IncludedTreeComponents", new int[]{3});
        TreePieceLifecycle.classifyPortableDrop(child, 4.0F, new Vec3(2.0, 3.0, 0.0));
        TreePieceLifecycle.beginFreeRigidMotion(child);
        require(TreePieceLifecycle.usesFreeRigidMotion(child)
                        && !TreePieceLifecycle.isToolReady(child, 10_000, 0),
                "first detached heavy generation has no tool handle while moving");
        TreePieceLifecycle.finishFreeRigidMotion(child);
        require(TreePieceLifecycle.isToolReady(child, 0, 99)
                        && !TreePieceLifecycle.usesFreeRigidMotion(child),
                "first detached heavy generation becomes exactly tool-ready after sleep");

        // The settled child can itself serve as the retained part of a later cut.
        final CompoundTag secondRetained = child.copy();
        require(TreePieceLifecycle.retainSupportedSplitAtRest(secondRetained)
                        && TreePieceLifecycle.isToolReady(secondRetained, 0, 99),
                "the landed child can become the stable retained owner of a later cut");
        // The grandchild copies the settled child, so its motion begins from the child's flags
        // after sleep, not from fresh data.
        final CompoundTag grandchild = child.copy();
        TreePieceLifecycle.beginFreeRigidMotion(grandchild);
        require(TreePieceLifecycle.usesFreeRigidMotion(grandchild)
                        && !TreePieceLifecycle.isToolReady(grandchild, 10_000, 0),
                "second detached generation independently re-enters rigid motion");
        TreePieceLifecycle.finishFreeRigidMotion(grandchild);
        require(TreePieceLifecycle.isToolReady(grandchild, 0, 99)
                        && !TreePieceLifecycle.usesFreeRigidMotion(grandchild)
                        && TreePieceLifecycle.isToolReady(secondRetained, 0, 99),
                "both second-generation heavy siblings finish as separate tool-ready owners");

        // At 0.25 the piece falls below the heavy classification, so retaining it at rest must
        // fail.
        final CompoundTag pickup = original.copy();
        TreePieceLifecycle.classifyPortableDrop(pickup, 0.25F, new Vec3(1.0, 1.0, 1.0));
        require(!TreePieceLifecycle.retainSupportedSplitAtRest(pickup),
                "a below-threshold piece never steals the retained heavy tool role");
    }

    /**
     * Checks that a heavy branch split off by an impact ends up in the same re-chop role as a
     * manually cut child, while a light one becomes a pickup.
     */
    private static void impactDetachedHeavyBranchUsesTheSameRechopRoleAfterSleep() {
        final CompoundTag impactChild = new CompoundTag();
        impactChild.putIntArray("IncludedTreeComponents", new int[]{7, 8});
        impactChild.putInt("TreeImpactBreakBudget", 2);
        // With a budget of 2 on entry, after free motion starts and the piece is classified,
        // impact must be resolved and the budget must be 0.
        TreePieceLifecycle.beginFreeRigidMotion(impactChild);
        TreePieceLifecycle.classifyPortableDrop(impactChild, 5.5F, new Vec3(4.0, 6.0, -1.0));
        require(impactChild.getBoolean("TreeImpactResolved")
                        && impactChild.getInt("TreeImpactBreakBudget") == 0,
                "an impact child cannot recursively fracture while it is landing");
        require(!TreePieceLifecycle.ownsHeavyToolRole(impactChild, 10_000, 0),
                "a moving impact-detached heavy branch owns no stale axe/tool handle");

        // After sleep the heavy branch must own the tool role and must not be a portable drop.
        TreePieceLifecycle.finishFreeRigidMotion(impactChild);
        require(TreePieceLifecycle.ownsHeavyToolRole(impactChild, 0, 99)
                        && !TreePieceLifecycle.isPortableDrop(impactChild),
                "after sleep the impact branch enters the same exact heavy re-chop role as a manual child");
        // Same history, but classified at 0.2 before sleep, so the outcome flips to pickup with no
        // tool role.
        final CompoundTag impactTwig = impactChild.copy();
        TreePieceLifecycle.classifyPortableDrop(impactTwig, 0.2F, new Vec3(4.0, 6.0, -1.0));
        TreePieceLifecycle.finishFreeRigidMotion(impactTwig);
        require(!TreePieceLifecycle.ownsHeavyToolRole(impactTwig, 0, 99)
                        && TreePieceLifecycle.isPortableDrop(impactTwig),
                "the same impact path converts below-threshold wood to pickup instead of a tool owner");
    }

    /**
     * Checks that a slope-roll plan is published once, survives a split landing, and is cleared by
     * a new impact hinge.
     */
    private static void slopeRollLifecycleIsOneShotAndSplitStable() {
        final CompoundTag piece = new CompoundTag();
        // The plan's constructor values are arbitrary; the test needs only a plan that
        // TreeSlopeRollPose.put accepts and returns true for.
        final TreeSlopeRollPlanner.Plan plan = new TreeSlopeRollPlanner.Plan(
                new Vec3(1.0, 0.0, 0.0), 2.0, new Vec3(0.0, 0.0, 1.0), 2.0,
                10, 0.04, 0.4, 1.0);
        require(TreeSlopeRollPose.put(piece, plan, new Vec3(0.0, 0.0, 1.0),
                        new Vec3(0.0, 2.0, 0.0), Vec3.ZERO, 20),
                "slope fixture publishes");
        // Marking the plan must set TreeMotionPhase to 4 and make slopeRollResolved true.
        TreePieceLifecycle.markSlopeRollPlanned(piece);
        require(TreePieceLifecycle.slopeRollResolved(piece)
                        && piece.getByte("TreeMotionPhase") == 4,
                "a published route is a resolved one-shot motion phase");

        // beginLanding must keep the stored pose and its resolved flag, so a split child inherits
        // the parent's route.
        TreePieceLifecycle.beginLanding(piece);
        require(TreeSlopeRollPose.present(piece)
                        && TreePieceLifecycle.slopeRollResolved(piece),
                "a split landing inherits the parent's canonical rigid roll pose");
        // A retry time is planted so the next step can show that a new impact clears it too.
        piece.putLong("TreeSlopeRollRetryAt", 99L);
        // A new post-impact hinge must remove the pose, the resolved flag and the retry key
        // together.
        TreePieceLifecycle.beginPostImpactHinge(piece, 0.6F, 1);
        require(!TreeSlopeRollPose.present(piece)
                        && !TreePieceLifecycle.slopeRollResolved(piece)
                        && !piece.contains("TreeSlopeRollRetryAt"),
                "a genuinely new impact contact clears the previous one-shot route");
    }

    /**
     * Checks detection and one-shot recovery of a saved root left in free motion at a zero fall
     * target. Only the exact fixture shape may qualify.
     */
    private static void persistedOwnStumpZeroAngleRecoveryIsAtomicAndNarrow() {
        final CompoundTag stuck = persistedZeroAngleRootFixture();
        // The untouched copy is used later to prove that the recovery call leaves its input
        // unchanged.
        final CompoundTag unchanged = stuck.copy();
        require(TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(stuck),
                "the observed authored-root own-stump zero-angle save is recognized exactly");
        // The accepting stump inputs: species "dark_oak", variant 0, non-procedural, scale 1.0,
        // stump value 1.125, root component 0, and the fixture's mesh signature.
        require(TreePieceLifecycle.matchesPersistedRecoveryStump(stuck, "dark_oak", 0, false,
                        1.0F, 1.125F, 0, 2384584103314162796L),
                "the immutable topology identity accepts the matching, subsequently lowered stump");
        // Each rejected call changes one input from the accepting call: the signature, the
        // species, or 1.5 in place of 1.125.
        require(!TreePieceLifecycle.matchesPersistedRecoveryStump(stuck, "dark_oak", 0, false,
                        1.0F, 1.125F, 0, 7L)
                        && !TreePieceLifecycle.matchesPersistedRecoveryStump(stuck, "oak", 0, false,
                        1.0F, 1.125F, 0, 2384584103314162796L)
                        && !TreePieceLifecycle.matchesPersistedRecoveryStump(stuck, "dark_oak", 0, false,
                        1.0F, 1.5F, 0, 2384584103314162796L),
                "another topology, species or taller unrelated stump fails closed");

        // A non-null result together with an input equal to its copy shows the changes land on a
        // returned tag while the original stays as it was.
        final CompoundTag recovered = TreePieceLifecycle.rearmPersistedOwnStumpZeroAngleRoot(stuck);
        require(recovered != null && stuck.equals(unchanged),
                "recovery is copy-on-success and never partially mutates persisted input");
        // The fence key is set, free motion is cleared, and the stored pose, offset and contact
        // keys are removed.
        require(recovered.getBoolean("TreeZeroAngleRootRecoveryV1")
                        && !recovered.getBoolean("TreeFreeRigidMotion")
                        && !recovered.contains("TreePortablePoseReady")
                        && !recovered.contains("TreePortableRootOffsetX")
                        && !recovered.contains("TreeContactValid"),
                "recovery consumes the stale free pose/contact and persists a one-shot fence");
        // The phase returns to 0 and the budget to 2. The target comes back within tolerance of
        // the fixture's 1.5707964F gravity target, which widens to about 1.57079637.
        require(recovered.getByte("TreeMotionPhase") == 0
                        && !recovered.getBoolean("TreeToolReady")
                        && !TreePieceLifecycle.hingeContactPlanned(recovered)
                        && !recovered.getBoolean("TreeImpactResolved")
                        && recovered.getInt("TreeImpactBreakBudget") == 2
                        && close(TreePieceLifecycle.fallStartAngle(recovered), 0.0)
                        && close(TreePieceLifecycle.fallTargetAngle(recovered), 1.5707963267948966),
                "the exact hinge planner and bounded branch-impact budget are re-armed together");
        // The fence set by the first recovery makes a second call return null.
        require(TreePieceLifecycle.rearmPersistedOwnStumpZeroAngleRoot(recovered) == null,
                "a successfully migrated body cannot be reset a second time");

        // Each variant changes one key of the fixture, so each rejection can only come from that
        // key: a non-root component, a new TopY, a removed component, a nonzero target, the
        // portable flag, a contact on component 3, and three keys stored with the wrong tag type.
        final CompoundTag positivePiece = persistedZeroAngleRootFixture();
        positivePiece.putIntArray("IncludedTreeComponents", new int[]{1, 7});
        final CompoundTag heightRecut = persistedZeroAngleRootFixture();
        heightRecut.putFloat("TopY", 5.0F);
        final CompoundTag shortenedTree = persistedZeroAngleRootFixture();
        shortenedTree.putLongArray("RemovedTreeComponents", new long[]{2L});
        final CompoundTag realContact = persistedZeroAngleRootFixture();
        realContact.putFloat("TreeFallTargetAngle", 0.4F);
        final CompoundTag portable = persistedZeroAngleRootFixture();
        portable.putBoolean("TreePortableDrop", true);
        final CompoundTag foreignComponent = persistedZeroAngleRootFixture();
        foreignComponent.putInt("TreeContactComponent", 3);
        final CompoundTag malformedIncluded = persistedZeroAngleRootFixture();
        malformedIncluded.putString("IncludedTreeComponents", "not-an-array");
        final CompoundTag malformedIntervals = persistedZeroAngleRootFixture();
        malformedIntervals.putString("TreeComponentIntervals", "not-an-array");
        final CompoundTag malformedNotch = persistedZeroAngleRootFixture();
        malformedNotch.putString("TreeActiveNotch", "not-a-compound");
        // Every variant must be rejected; one accepted variant fails the whole check.
        require(!TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(positivePiece)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(heightRecut)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(shortenedTree)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(realContact)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(portable)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(foreignComponent)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(malformedIncluded)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(malformedIntervals)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(malformedNotch),
                "branches, re-cuts, malformed ownership, real contacts and pickups are never reset");

        // Boolean keys that must be present and typed as bytes for detection to succeed.
        final String[] requiredBooleanEvidence = {
                "VrrwTree", "VrrwProcedural", "TreeToolReady", "TreeFreeRigidMotion",
                "TreePortableDrop", "TreeNeedsLanding", "TreePortablePoseReady",
                "TreeHingeContactPlanned", "TreeImpactResolved", "TreeContactValid"
        };
        // Each key is tested two ways: stored as a string, and removed outright. Either must
        // reject, so no missing key falls back to a default.
        for (final String key : requiredBooleanEvidence) {
            final CompoundTag malformed = persistedZeroAngleRootFixture();
            malformed.putString(key, "not-a-byte");
            require(!TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(malformed),
                    "malformed boolean evidence must fail closed: " + key);
            final CompoundTag absent = persistedZeroAngleRootFixture();
            absent.remove(key);
            require(!TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(absent),
                    "missing boolean evidence has no legacy migration fallback: " + key);
        }
        // Presence alone rejects: even false values of the fence or release keys, or the same keys
        // stored as strings, block migration.
        final CompoundTag presentFence = persistedZeroAngleRootFixture();
        presentFence.putBoolean("TreeZeroAngleRootRecoveryV1", false);
        final CompoundTag malformedFence = persistedZeroAngleRootFixture();
        malformedFence.putString("TreeZeroAngleRootRecoveryV1", "false");
        final CompoundTag presentRelease = persistedZeroAngleRootFixture();
        presentRelease.putBoolean("TreeReleaseAfterHinge", false);
        final CompoundTag malformedRelease = persistedZeroAngleRootFixture();
        malformedRelease.putString("TreeReleaseAfterHinge", "false");
        require(!TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(presentFence)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(malformedFence)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(presentRelease)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(malformedRelease),
                "any recovery-fence or unconsumed-release key presence rejects migration");
        // Type swaps on the identity keys: wood as int rather than string, variant as string
        // rather than int, scale as string rather than float.
        final CompoundTag malformedWood = persistedZeroAngleRootFixture();
        malformedWood.putInt("VrrwWood", 0);
        final CompoundTag malformedVariant = persistedZeroAngleRootFixture();
        malformedVariant.putString("VrrwVariant", "0");
        final CompoundTag malformedScale = persistedZeroAngleRootFixture();
        malformedScale.putString("VrrwScale", "1.0");
        require(!TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(malformedWood)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(malformedVariant)
                        && !TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(malformedScale),
                "malformed authored-tree identity cannot bind to a live stump");
    }

    /**
     * Builds the one tag shape that detection must accept: a non-procedural dark_oak root in free
     * motion, with start and target angles of 0, planned hinge contact, resolved impact, a zero
     * budget and a valid contact on component 0, the root component. RingY and FromY are 1.375 and
     * the contact Y is 64.375. Each test takes a fresh call, so changes never leak between
     * variants.
     */
    private static CompoundTag persistedZeroAngleRootFixture() {
        final CompoundTag data = new CompoundTag();
        data.putBoolean("VrrwTree", true);
        data.putString("VrrwWood", "dark_oak");
        data.putInt("VrrwVariant", 0);
        data.putBoolean("VrrwProcedural", false);
        data.putFloat("VrrwScale", 1.0F);
        data.putFloat("RingY", 1.375F);
        data.putFloat("FromY", 1.375F);
        data.putInt("TreeRootComponent", 0);
        data.putLong("TreeMeshSignature", 2384584103314162796L);
        data.putLongArray("RemovedTreeComponents", new long[0]);
        data.putBoolean("TreeToolReady", false);
        data.putByte("TreeMotionPhase", (byte) 2);
        data.putBoolean("TreeFreeRigidMotion", true);
        data.putBoolean("TreePortableDrop", false);
        data.putBoolean("TreeNeedsLanding", true);
        data.putBoolean("TreePortablePoseReady", true);
        data.putDouble("TreePortableRootOffsetX", -1.1714069574926498);
        data.putDouble("TreePortableRootOffsetY", -6.388575363249998);
        data.putDouble("TreePortableRootOffsetZ", 0.35185187547193664);
        data.putFloat("TreePortableBaseFallAngle", 0.0F);
        data.putFloat("TreeFallStartAngle", 0.0F);
        data.putFloat("TreeFallTargetAngle", 0.0F);
        data.putFloat("TreeGravityTargetAngle", 1.5707964F);
        data.putBoolean("TreeHingeContactPlanned", true);
        data.putBoolean("TreeImpactResolved", true);
        data.putInt("TreeImpactBreakBudget", 0);
        data.putBoolean("TreeContactValid", true);
        data.putInt("TreeContactComponent", 0);
        data.putDouble("TreeContactX", 617.4412213634063);
        data.putDouble("TreeContactY", 64.375);
        data.putDouble("TreeContactZ", -407.2712224308763);
        data.putDouble("TreeContactNormalX", -0.9810783889446345);
        data.putDouble("TreeContactNormalY", 0.06944482539780543);
        data.putDouble("TreeContactNormalZ", 0.1807280027313668);
        return data;
    }

    /**
     * Checks recovery with a non-unit scale, and checks that an unloaded stump leads to a bounded
     * wait and retry rather than a final no-match.
     */
    private static void scaledRootAndUnloadedRecoveryRetryRemainExact() {
        final CompoundTag scaled = persistedZeroAngleRootFixture();
        scaled.putFloat("VrrwScale", 2.0F);
        // With scale 2.0 and RingY 1.375, 65.75 − 2 × 1.375 = 63.0. The unscaled fixture gives
        // 64.375 − 1.375 = 63.0, so both yield the same root Y.
        scaled.putDouble("TreeContactY", 65.75);
        require(close(TreePieceLifecycle.persistedOwnStumpRootY(scaled), 63.0),
                "persisted own-stump root Y inverts the authored scaled hinge transform exactly");
        require(TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(scaled)
                        && TreePieceLifecycle.matchesPersistedRecoveryStump(scaled, "dark_oak",
                        0, false, 2.0F, 1.125F, 0, 2384584103314162796L),
                "a non-unit-scale authored root retains the same strict stump identity");

        // First flag false, second true: the result must be WAIT_FOR_LOAD.
        final TreePieceLifecycle.PersistedRecoveryProbeState unloaded =
                TreePieceLifecycle.persistedRecoveryProbeState(false, true);
        require(unloaded == TreePieceLifecycle.PersistedRecoveryProbeState.WAIT_FOR_LOAD,
                "an unavailable cross-chunk root candidate cannot become a permanent no-match");
        // Starts from the unloaded state and counts world probes by hand; the initial 1 stands for
        // the probe that found the chunk unloaded.
        TreeBoundaryRetryPolicy.State retry = TreeBoundaryRetryPolicy.unloaded();
        int worldProbes = 1;
        // Ticks 1 to 19 must each hold the pose without retrying, and the returned state is
        // carried into the next tick.
        for (int tick = 1; tick < 20; tick++) {
            final TreeBoundaryRetryPolicy.Attempt hold = TreeBoundaryRetryPolicy.tick(retry, false);
            require(!hold.retryCollision() && hold.holdExactPose(),
                    "WAIT_FOR_LOAD freezes the stale exact pose without a hot world probe");
            retry = hold.state();
        }
        // The 20th tick after unloaded must ask for a retry while still holding the pose.
        final TreeBoundaryRetryPolicy.Attempt due = TreeBoundaryRetryPolicy.tick(retry, false);
        require(due.retryCollision() && due.holdExactPose(),
                "the bounded cooldown eventually retries the unavailable root chunk");
        worldProbes++;

        // A true first flag gives MATCH, and only two probes have been counted by this point.
        final TreePieceLifecycle.PersistedRecoveryProbeState loaded =
                TreePieceLifecycle.persistedRecoveryProbeState(true, false);
        require(loaded == TreePieceLifecycle.PersistedRecoveryProbeState.MATCH && worldProbes == 2,
                "the later loaded matching stump recovers instead of losing the one-shot migration");
        // With the first flag false the second flag decides: false gives PROVEN_NO_MATCH. With the
        // first flag true the result is MATCH whatever the second flag is.
        require(TreePieceLifecycle.persistedRecoveryProbeState(false, false)
                        == TreePieceLifecycle.PersistedRecoveryProbeState.PROVEN_NO_MATCH
                        && TreePieceLifecycle.persistedRecoveryProbeState(true, true)
                        == TreePieceLifecycle.PersistedRecoveryProbeState.MATCH,
                "only a fully loaded mismatch is final, while an exact match wins over other waits");
    }

    /**
     * Checks when persisted component topology may bind to the current mesh, given a stored
     * signature and a current one.
     */
    private static void signaturelessTopologyBindingFailsClosed() {
        // Equal nonzero signatures accept even with the three flags set and both ints
        // non-negative.
        require(TreeTopologyBindingPolicy.accepts(42L, 42L, true, true, true, 3, 7),
                "an exact non-zero signature owns its persisted component topology");
        require(!TreeTopologyBindingPolicy.accepts(41L, 42L, false, false, false, -1, -1),
                "a mismatched non-zero signature always fails closed");
        // A stored signature of 0 is accepted only when all three flags are false and both ints
        // are -1.
        require(TreeTopologyBindingPolicy.accepts(0L, 42L, false, false, false, -1, -1),
                "a topology-free old save may bind once to the current canonical mesh");
        // Each variant sets one flag or moves one int to 0, and each must reject.
        require(!TreeTopologyBindingPolicy.accepts(0L, 42L, true, false, false, -1, -1)
                        && !TreeTopologyBindingPolicy.accepts(0L, 42L, false, true, false, -1, -1)
                        && !TreeTopologyBindingPolicy.accepts(0L, 42L, false, false, true, -1, -1)
                        && !TreeTopologyBindingPolicy.accepts(0L, 42L, false, false, false, 0, -1)
                        && !TreeTopologyBindingPolicy.accepts(0L, 42L, false, false, false, -1, 0),
                "signature zero must never reinterpret removed/included/interval/root/notch ids");
    }

    /**
     * Checks the branch failure score, using 1.1 as the threshold for breaking.
     */
    private static void contactTwigCarriesStaticTreeLoad() {
        // The two calls differ only in the seventh argument, 1.75 against 1.0, and the final flag,
        // true against false.
        final double thinContact = TreeRigidMotionPlanner.branchFailureScore(
                18.0, 0.08, 0.05, 4.0, 7.0,
                0.004, 1.75, 1.0, true);
        final double sameTwigNotContact = TreeRigidMotionPlanner.branchFailureScore(
                18.0, 0.08, 0.05, 4.0, 7.0,
                0.004, 1.0, 1.0, false);
        // The contact case must score at least 1.1 and above the non-contact one.
        require(thinContact >= 1.1 && sameTwigNotContact < thinContact,
                "the actual thin support breaks from whole-tree static bending even after a tiny drop");
        // A larger second, fifth and sixth argument with the same contact inputs must score below
        // 1.1.
        final double thickSupport = TreeRigidMotionPlanner.branchFailureScore(
                18.0, 3.0, 0.05, 4.0, 2.0,
                1.5, 1.75, 1.0, true);
        require(thickSupport < 1.1, "a thick trunk support resists the same low-energy static load");
    }

    /**
     * Checks the contact fracture decision for a free rigid body, changing one input at a time
     * from a baseline that fractures.
     */
    private static void denseForestLowDropLateralContactBreaksOnlyTheThinBranch() {
        // Baseline: the four flags true, true, false, true, followed by seven doubles. Each
        // rejected variant below changes one flag or some of the doubles.
        final TreeContactFracturePolicy.Decision denseForest = TreeContactFracturePolicy.evaluate(
                TreeContactFracturePolicy.Event.FREE_RIGID,
                true, true, false, true,
                18.0, 0.12, 0.006, 0.018, 0.10, 0.03, 0.9);
        require(denseForest.fractures(),
                "a low-drop lateral no-progress hit on a neighboring tree releases the thin contacted branch");
        // Clearing the first flag must block fracture even when the last double is raised to 99.
        require(!TreeContactFracturePolicy.evaluate(
                        TreeContactFracturePolicy.Event.FREE_RIGID, false, true, false, true,
                        18.0, 0.12, 0.006, 0.018, 0.10, 0.03, 99.0).fractures(),
                "the identical SurfaceNet/terrain contact can never fracture a branch");
        require(!TreeContactFracturePolicy.evaluate(
                        TreeContactFracturePolicy.Event.FREE_RIGID, true, true, false, true,
                        18.0, 3.0, 1.5, 0.400, 0.10, 0.00, 99.0).fractures(),
                "a thick trunk/fork remains robust even in a blocked dense-forest collision");
        // Setting the third flag must block fracture.
        require(!TreeContactFracturePolicy.evaluate(
                        TreeContactFracturePolicy.Event.FREE_RIGID, true, true, true, true,
                        18.0, 0.12, 0.006, 0.400, 0.10, 0.00, 99.0).fractures(),
                "the canonical root is never detached by collision fracture");
        // A zero fourth double must block fracture even with the last double at 99.
        require(!TreeContactFracturePolicy.evaluate(
                        TreeContactFracturePolicy.Event.FREE_RIGID, true, true, false, true,
                        18.0, 0.12, 0.006, 0.000, 0.10, 0.00, 99.0).fractures(),
                "a resting overlap without into-face energy cannot fracture wood");
        // Same as the baseline except the sixth double, 0.80 instead of 0.03, and that alone must
        // block fracture.
        final TreeContactFracturePolicy.Decision unblockedGlance = TreeContactFracturePolicy.evaluate(
                TreeContactFracturePolicy.Event.FREE_RIGID, true, true, false, true,
                18.0, 0.12, 0.006, 0.018, 0.10, 0.80, 0.9);
        require(!unblockedGlance.fractures(),
                "the same very low energy is insufficient while the body still makes progress");
        // Across these cases, waitsForPlanner is true only with the first flag true and the third
        // false.
        require(TreeContactFracturePolicy.waitsForPlanner(true, 1, false)
                        && !TreeContactFracturePolicy.waitsForPlanner(true, 1, true)
                        && !TreeContactFracturePolicy.waitsForPlanner(false, 1, false),
                "a proven no-progress tree hit holds its exact pose only until FIFO admission");
    }

    /**
     * Checks how the impact break budget is carried, consumed and bounded across release, reload,
     * transfer and children.
     */
    private static void treeContactBudgetSurvivesReleaseReloadAndIsIdempotent() {
        final CompoundTag parent = new CompoundTag();
        parent.putInt("TreeImpactBreakBudget", 2);
        // The post-hinge start keeps the budget of 2.
        TreePieceLifecycle.beginFreeRigidMotionAfterHinge(parent);
        require(TreePieceLifecycle.usesFreeRigidMotion(parent)
                        && TreePieceLifecycle.remainingImpactBreakBudget(parent) == 2,
                "only the original hinge owner carries its existing global break budget into free motion");

        final CompoundTag reloaded = parent.copy();
        // The transfer call with false must return false and leave the budget at 2.
        final CompoundTag rejectedTransfer = reloaded.copy();
        require(!TreePieceLifecycle.consumeImpactBreakBudgetForTransfer(rejectedTransfer, false)
                        && TreePieceLifecycle.remainingImpactBreakBudget(rejectedTransfer) == 2,
                "a rejected spawn/ownership transfer cannot consume the persistent allowance");
        // Each successful consume lowers the copy by one. Once it reaches 0, consume returns false
        // and the budget stays at 0.
        require(TreePieceLifecycle.consumeImpactBreakBudget(reloaded)
                        && TreePieceLifecycle.remainingImpactBreakBudget(reloaded) == 1,
                "the first neighboring-tree fracture is persisted across reload");
        require(TreePieceLifecycle.consumeImpactBreakBudget(reloaded)
                        && !TreePieceLifecycle.consumeImpactBreakBudget(reloaded)
                        && TreePieceLifecycle.remainingImpactBreakBudget(reloaded) == 0,
                "retries are idempotently bounded by the unchanged global max-two cap");

        // Plain beginFreeRigidMotion on a copy of the parent must zero the budget.
        final CompoundTag child = parent.copy();
        TreePieceLifecycle.beginFreeRigidMotion(child);
        require(TreePieceLifecycle.remainingImpactBreakBudget(child) == 0,
                "a detached/re-cut child cannot recursively mint collision fractures");
        // A budget stored as a string must read as 0 after the post-hinge start.
        final CompoundTag malformed = new CompoundTag();
        malformed.putString("TreeImpactBreakBudget", "2");
        TreePieceLifecycle.beginFreeRigidMotionAfterHinge(malformed);
        require(TreePieceLifecycle.remainingImpactBreakBudget(malformed) == 0,
                "malformed persisted budget fails closed instead of granting breaks");

        final CompoundTag continuation = new CompoundTag();
        continuation.putFloat("TreeGravityTargetAngle", 1.4F);
        continuation.putInt("TreeImpactBreakBudget", 1);
        // The budget read before the call is passed back in, so it must stay 1 while the hinge
        // restarts at 0.35.
        TreePieceLifecycle.beginPostImpactHinge(continuation, 0.35F,
                TreePieceLifecycle.remainingImpactBreakBudget(continuation));
        require(!TreePieceLifecycle.hingeContactPlanned(continuation)
                        && close(TreePieceLifecycle.fallStartAngle(continuation), 0.35)
                        && TreePieceLifecycle.remainingImpactBreakBudget(continuation) == 1,
                "after the contacted branch transfers, the remainder is re-armed from the exact stop angle");
    }

    /**
     * Fixed absolute tolerance of 1e-6. It absorbs float-to-double widening, such as 1.4F against
     * 1.4, about 2.4e-8 apart, but not larger differences.
     */
    private static boolean close(double first, double second) {
        return Math.abs(first - second) <= 1.0e-6;
    }

    /**
     * Throws directly instead of using assert, so the checks run whether or not the JVM has
     * assertions enabled.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
