package com.draritix.objanim.common.tree;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.TreeComponentConnectivity;
import java.util.Arrays;
import java.util.BitSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {
    // One pose per CCD substep plus the starting pose.
    private final transient ObjCollisionInstance[] portableCcdPoseScratch =
            new ObjCollisionInstance[17];

    private enum HeavyRollPlanState {
        /** No roll motion is planned. */
        NO_ROLL,
        /** Planning has to be retried later. */
        WAITING,
        /** A roll was planned or the piece was released to rigid motion. */
        PLANNED
    }

    private record SlopeRollValidation(HeavyRollPlanState state,
                                       double safeFraction) {
        private static final SlopeRollValidation WAITING =
                new SlopeRollValidation(HeavyRollPlanState.WAITING, 0.0D);
        private static final SlopeRollValidation CLEAR =
                new SlopeRollValidation(HeavyRollPlanState.PLANNED, 1.0D);

        /**
         * Clamps the fraction into 0..1. A blocked trajectory still counts as planned, with only
         * the clear part used.
         */
        private static SlopeRollValidation blocked(double fraction) {
            return new SlopeRollValidation(HeavyRollPlanState.PLANNED,
                    Math.max(0.0D, Math.min(1.0D, fraction)));
        }
    }

    private enum HeavyEndpointState {
        /** The sampled endpoint support is stable. */
        STABLE,
        /** The endpoint is unsupported or could not be evaluated. */
        UNSTABLE,
        /** Support chunks are not loaded yet. */
        WAITING
    }

    private record HeavyEndpointValidation(HeavyEndpointState state,
                                           double correctionY) {
        private static final HeavyEndpointValidation WAITING =
                new HeavyEndpointValidation(HeavyEndpointState.WAITING, 0.0D);
        private static final HeavyEndpointValidation UNSTABLE =
                new HeavyEndpointValidation(HeavyEndpointState.UNSTABLE, 0.0D);

        private static HeavyEndpointValidation stable(double correctionY) {
            return new HeavyEndpointValidation(HeavyEndpointState.STABLE, correctionY);
        }
    }

    /**
     * Plans at most one slope roll for this piece. NO_ROLL means none applies or the roll was
     * resolved, WAITING means a retry is scheduled, and PLANNED means a roll was stored or the
     * piece was released to rigid motion.
     */
    private HeavyRollPlanState planHeavySlopeRollOnce(int age) {
        CompoundTag data = getDataTag();
        if (data == null
                || TreePieceLifecycle.isPortableDrop(data)
                || TreeSlopeRollPose.present(data)) {
            return HeavyRollPlanState.NO_ROLL;
        }
        if (TreePieceLifecycle.slopeRollResolved(data)) {
            return HeavyRollPlanState.NO_ROLL;
        }
        long currentTime = level().getGameTime();
        if (data.contains("TreeSlopeRollRetryAt", Tag.TAG_LONG)
                && currentTime < data.getLong("TreeSlopeRollRetryAt")) {
            return HeavyRollPlanState.WAITING;
        }
        // Pieces that are not trees, or are procedural, are resolved with no roll motion.
        if (!data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")) {
            return resolveHeavySlopeRollWithoutMotion(data);
        }
        // Without a valid contact there is no anchor or normal to plan from, so the endpoint stays
        // dynamic.
        if (!data.getBoolean("TreeContactValid")) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        // The planning budget is claimed before the costly mesh and sweep work. Without budget,
        // planning retries later.
        if (!claimTreePlanningBudget()) {
            return HeavyRollPlanState.WAITING;
        }
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        // Reconciling may publish new data, so the tag is read again before further use.
        data = getDataTag();
        if (data == null) {
            return HeavyRollPlanState.WAITING;
        }
        if (canonical == null || canonical.isEmpty()) {
            return waitForHeavySlopeRoll(data, currentTime);
        }

        FelledTrunkCollisionMesh.Section source = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"),
                data.getInt("VrrwVariant"),
                false,
                getSectionFrom(),
                getTopY(),
                getRemovedTreeComponents(),
                getVrrwIncludedComponents(),
                TreeComponentFragments.encoded(data)
        );
        if (source == null || source.isEmpty()) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        if (!source.freeBodyContactsComplete()) {
            return waitForHeavySlopeRoll(data, currentTime);
        }

        TreePieceMass.Mass mass = TreePieceMass.pieceMass(
                data, getSectionFrom(), getTopY());
        Vec3 localCentreOfMass = mass.localCenter();
        Vec3 anchor = new Vec3(
                data.getDouble("TreeContactX"),
                data.getDouble("TreeContactY"),
                data.getDouble("TreeContactZ")
        );
        Vec3 normal = new Vec3(
                data.getDouble("TreeContactNormalX"),
                data.getDouble("TreeContactNormalY"),
                data.getDouble("TreeContactNormalZ")
        );
        // The negated comparison also sends a NaN volume to the retry path.
        if (!(mass.woodVolume() > 0.0D) || !finite(localCentreOfMass)) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        if (!finite(anchor) || !finite(normal) || normal.lengthSqr() <= 1.0E-12D) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        normal = normal.normalize();

        float rawScale = data.contains("VrrwScale", Tag.TAG_FLOAT)
                ? data.getFloat("VrrwScale") : 1.0F;
        // A missing scale counts as 1. A non-finite scale falls back to 1, and any other value is
        // at least 0.01.
        double scale = Float.isFinite(rawScale) ? Math.max(0.01D, rawScale) : 1.0D;
        double[] dimensions = new double[]{
                Math.max(0.015625D, (source.mesh().maxX - source.mesh().minX) * scale),
                Math.max(0.015625D, (source.mesh().maxY - source.mesh().minY) * scale),
                Math.max(0.015625D, (source.mesh().maxZ - source.mesh().minZ) * scale)
        };
        Arrays.sort(dimensions);
        // Radius is half the mean of the two smallest extents. Extents 0.5 and 0.7 give 0.3.
        // Length is never shorter than the diameter.
        double radius = Math.max(0.015625D, (dimensions[0] + dimensions[1]) * 0.25D);
        double length = Math.max(dimensions[2], radius * 2.0D);
        // Limits sliding to two full turns of the roll circumference, and never more than 8
        // blocks. A radius of 0.3 gives about 3.77.
        double translationLimit = Math.min(8.0D, Math.PI * 4.0D * radius);
        double initialAngle = fallTargetAngle(data);
        Vec3 rootOrigin = position();
        ObjCollisionInstance initialPose =
                buildBaseCollisionInstanceAt(data, source, initialAngle,
                        rootOrigin.x, rootOrigin.y, rootOrigin.z);
        if (initialPose == null) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        // Shifts the centre of mass down by the section's cut height before mapping it through the
        // section pose.
        Vec3 localCenter = localCentreOfMass.subtract(
                0.0D, source.cutY(), 0.0D);
        Vec3 worldCentreOfMass = initialPose.localPointToWorld(localCenter);
        if (!finite(worldCentreOfMass)) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        FelledTrunkCollisionMesh.Section.ContactSample[] samples =
                source.freeBodyContactSamples();
        if (samples.length == 0) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        FelledTrunkCollisionMesh.Section.ContactSample[] endpointSamples = samples;
        double contactRadius = TreeSupportStability.contactRadius(
                source.mesh().maxX - source.mesh().minX,
                source.mesh().maxY - source.mesh().minY,
                source.mesh().maxZ - source.mesh().minZ,
                scale);
        TreeSlopeRollPlanner.Plan rawPlan = TreeSlopeRollPlanner.plan(
                new TreeSlopeRollPlanner.Request(
                        normal,
                        mass.woodVolume(),
                        worldCentreOfMass,
                        anchor,
                        radius,
                        length,
                        0.045D,
                        translationLimit));
        // With no roll planned, the piece settles in place only if its current pose is stable.
        if (!rawPlan.rolls()) {
            return resolveStaticHeavyEndpoint(data, currentTime, initialPose, endpointSamples,
                    localCenter, contactRadius);
        }
        // The roll is applied about an axis in the pose's local frame, so the planner's world axis
        // is converted first.
        Vec3 localAxis = initialPose.worldVectorToLocal(rawPlan.rollAxis());
        if (!finite(localAxis) || localAxis.lengthSqr() <= 1.0E-12D) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        double longestCenterLever = 0.0D;
        for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
            longestCenterLever = Math.max(longestCenterLever,
                    sample.localPoint().distanceTo(localCenter) * scale);
        }

        // Bounds travel as translation plus arc length swept by the farthest sample, so both
        // sliding and rolling are limited.
        double validationProxyTravel =
                rawPlan.translationDistance()
                        + Math.abs(rawPlan.rollAngle()) * longestCenterLever;
        double maximumHeavyValidationTravel = 4.7375D;
        // Longer motions are scaled down to the cap before validation. A travel of 9.475 is
        // truncated to half. Non-finite travel skips this scaling.
        if (validationProxyTravel > maximumHeavyValidationTravel
                && Double.isFinite(validationProxyTravel)) {
            rawPlan = TreeSlopeRollPlanner.truncate(
                    rawPlan, maximumHeavyValidationTravel / validationProxyTravel);
            if (!rawPlan.rolls()) {
                return resolveStaticHeavyEndpoint(data, currentTime, initialPose, endpointSamples,
                        localCenter, contactRadius);
            }
        }
        SlopeRollValidation validation = validateHeavySlopeRollTrajectory(
                data, source, samples, localCenter, localAxis, normal,
                initialAngle, rootOrigin, rawPlan, scale, 0.0D);
        if (validation.state() == HeavyRollPlanState.WAITING) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        if (validation.safeFraction() < 1.0D) {
            rawPlan = TreeSlopeRollPlanner.truncate(rawPlan, validation.safeFraction());
            if (!rawPlan.rolls()) {
                return resolveStaticHeavyEndpoint(data, currentTime, initialPose, endpointSamples,
                        localCenter, contactRadius);
            }
        }

        ObjCollisionInstance finalCollisionPose = slopeRollPoseAt(
                data, source, localCenter, localAxis, initialAngle, rootOrigin,
                rawPlan, 1.0D, 0.0D);
        if (finalCollisionPose == null) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        HeavyEndpointValidation endpoint = validateHeavySlopeRollEndpoint(
                finalCollisionPose, endpointSamples, localCenter, contactRadius);
        if (endpoint.state() == HeavyEndpointState.WAITING) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        if (endpoint.state() != HeavyEndpointState.STABLE) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        double settlementCorrectionY = endpoint.correctionY();
        // When settling shifts the endpoint vertically, the whole trajectory is checked again with
        // that shift. Any block here keeps the piece dynamic instead of truncating, because
        // truncating would move it off the endpoint that was just validated.
        if (Math.abs(settlementCorrectionY) > 1.0E-4D) {
            SlopeRollValidation correctedValidation =
                    validateHeavySlopeRollTrajectory(data, source, samples, localCenter,
                            localAxis, normal, initialAngle, rootOrigin, rawPlan,
                            scale, settlementCorrectionY);
            if (correctedValidation.state() == HeavyRollPlanState.WAITING) {
                return waitForHeavySlopeRoll(data, currentTime);
            }
            if (correctedValidation.safeFraction() < 1.0D) {
                return keepHeavySlopeRollEndpointDynamic(data, currentTime);
            }
        }

        // The published tag is a copy, and the tag read at the start is never changed in place.
        CompoundTag planned = data.copy();
        if (!TreeSlopeRollPose.put(planned, rawPlan, localAxis, localCentreOfMass,
                rootOrigin, age, settlementCorrectionY)) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        planned.remove("TreeSlopeRollRetryAt");
        TreePieceLifecycle.markSlopeRollPlanned(planned);
        publishData(planned, false, false);
        return HeavyRollPlanState.PLANNED;
    }

    private SlopeRollValidation validateHeavySlopeRollTrajectory(
            CompoundTag data,
            FelledTrunkCollisionMesh.Section section,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples,
            Vec3 localCentreOfMass,
            Vec3 localAxis,
            Vec3 perpendicular,
            double baseAngle,
            Vec3 rootOrigin,
            TreeSlopeRollPlanner.Plan rawPlan,
            double scale,
            double verticalCorrection) {
        double radius = 0.0D;
        for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
            radius = Math.max(radius,
                    sample.localPoint().distanceTo(localCentreOfMass) * scale);
        }
        double maximumTravel = rawPlan.translationDistance()
                + Math.abs(rawPlan.rollAngle()) * radius
                + Math.abs(verticalCorrection);
        // Each substep moves at most about 0.3 blocks. A travel of 1.0 gives ceil(1.0 / 0.3) = 4
        // steps.
        int translationSteps = Math.max(1,
                (int) Math.ceil(maximumTravel / 0.3D));
        int rotationSteps = TreeLandingSupport.rotationalCcdSubsteps(
                radius,
                localAxis.x * rawPlan.rollAngle(),
                localAxis.y * rawPlan.rollAngle(),
                localAxis.z * rawPlan.rollAngle());
        if (rotationSteps <= 0) {
            return SlopeRollValidation.WAITING;
        }
        int steps = Math.max(translationSteps, rotationSteps);
        // The scratch array holds poses 0 through 16, so more than 16 substeps cannot be checked
        // and planning is retried instead.
        if (steps > 16) {
            return SlopeRollValidation.WAITING;
        }
        TreeLandingSupport.SegmentSweepBatch sweep = null;
        int poseCount = 0;
        try {
            AABB bounds = null;
            for (int step = 0; step <= steps; step++) {
                ObjCollisionInstance pose = slopeRollPoseAt(
                        data, section, localCentreOfMass, localAxis, baseAngle,
                        rootOrigin, rawPlan, (double) step / steps,
                        verticalCorrection);
                if (pose == null) {
                    return SlopeRollValidation.WAITING;
                }
                // All poses are built before the sweep begins so the terrain query box covers the
                // whole motion envelope at once.
                portableCcdPoseScratch[step] = pose;
                poseCount = step + 1;
                bounds = TreeLandingSupport.includeEnvelope(bounds, pose.worldBounds);
            }

            // The per-step angle uses the axis's summed absolute components, which is never
            // smaller than its length for a unit axis, so the sagitta skin over-covers rather than
            // under-covers the arc cut off by each straight segment.
            double angleStep = Math.abs(rawPlan.rollAngle()) * (
                    Math.abs(localAxis.x) + Math.abs(localAxis.y)
                            + Math.abs(localAxis.z)) / steps;
            // Straight segments between poses cut inside the true rotating arc, so the query box
            // is inflated by the chord sagitta plus a small margin.
            double skin = TreeLandingSupport.rotationalChordSagitta(radius, angleStep)
                    + 1.0E-4D;
            if (!Double.isFinite(skin)) {
                return SlopeRollValidation.WAITING;
            }
            sweep = TreeLandingSupport.beginSegmentSweep(
                    level(), bounds.inflate(skin), this);
            if (!sweep.ready()) {
                return SlopeRollValidation.WAITING;
            }

            for (int step = 1; step <= steps; step++) {
                ObjCollisionInstance previous = portableCcdPoseScratch[step - 1];
                ObjCollisionInstance current = portableCcdPoseScratch[step];
                double blockedFraction = 1.0D;
                boolean blocked = false;
                for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
                    Vec3 start = previous.localPointToWorld(sample.localPoint());
                    Vec3 end = current.localPointToWorld(sample.localPoint());
                    TreeLandingSupport.SegmentSweep sample2 = TreeLandingSupport.sweepTerrainSegment(
                            sweep, start, end);
                    if (sample2.state() == TreeLandingSupport.SweepState.UNLOADED) {
                        return SlopeRollValidation.WAITING;
                    }
                    if (!sample2.hitTerrain()) {
                        continue;
                    }
                    Vec3 motion = end.subtract(start);
                    double length = motion.length();
                    // A zero-length segment that hits terrain is treated as blocked at its start.
                    double fraction = length > 1.0E-8D
                            ? Math.max(0.0D, Math.min(1.0D,
                            sample2.hit().distance() / length))
                            : 0.0D;
                    Vec3 hitNormal = sample2.hit().normal();
                    // A sample already touching terrain at the segment start and not moving into
                    // the surface is ignored rather than treated as blocking.
                    boolean overlapping = fraction <= 1.0E-6D
                            && motion.dot(hitNormal) >= -1.0E-6D;
                    // A hit at the very end of the segment on an upward face roughly aligned with
                    // the contact normal is the piece landing on its footing, not an obstruction.
                    boolean endpointFooting = fraction >= 0.999_999D
                            && hitNormal.y > 0.15D
                            && hitNormal.dot(perpendicular) >= 0.70D;
                    if (overlapping || endpointFooting) {
                        continue;
                    }
                    blocked = true;
                    blockedFraction = Math.min(blockedFraction, fraction);
                }
                if (blocked) {
                    // The safe fraction is the start of the blocked step plus the hit fraction,
                    // less a 1e-4 margin, scaled to one step. With 4 steps and a hit at 0.5 in
                    // step 3, this gives 0.5 + 0.4999 / 4 = 0.624975.
                    double unsafeStart = (step - 1.0D) / steps;
                    double safeWithinStep = Math.max(0.0D, blockedFraction - 1.0E-4D);
                    return SlopeRollValidation.blocked(
                            unsafeStart + safeWithinStep / steps);
                }
            }
            return SlopeRollValidation.CLEAR;
        } finally {
            TreeLandingSupport.endSegmentSweep(sweep);
            // Runs on every exit, including the early WAITING returns, so the shared scratch array
            // never keeps poses from an earlier call.
            for (int index = 0; index < poseCount; index++) {
                portableCcdPoseScratch[index] = null;
            }
        }
    }

    private HeavyEndpointValidation validateHeavySlopeRollEndpoint(
            ObjCollisionInstance finalPose,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples,
            Vec3 localCentreOfMass,
            double contactRadius) {
        if (finalPose == null || samples == null || samples.length == 0
                || !finite(localCentreOfMass) || !Double.isFinite(contactRadius)) {
            return HeavyEndpointValidation.UNSTABLE;
        }
        Vec3[] supportPoints = new Vec3[samples.length];
        double[] supportSurfaceYs = new double[samples.length];
        // Samples without support keep negative infinity as their surface height.
        Arrays.fill(supportSurfaceYs, Double.NEGATIVE_INFINITY);
        Object supportSamples = TreeLandingSupport.begin(level());
        try {
            for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
                FelledTrunkCollisionMesh.Section.ContactSample sample = samples[sampleIndex];
                Vec3 worldSample = finalPose.localPointToWorld(sample.localPoint());
                if (!finite(worldSample)) {
                    return HeavyEndpointValidation.UNSTABLE;
                }
                supportPoints[sampleIndex] = worldSample;
                TreeLandingSupport.GroundSample support = TreeLandingSupport.sample(
                        level(), supportSamples, worldSample.x, worldSample.z,
                        worldSample.y);
                // An unloaded support chunk defers the decision instead of calling the endpoint
                // unstable.
                if (support.state() == TreeLandingSupport.State.UNLOADED) {
                    return HeavyEndpointValidation.WAITING;
                }
                if (support.supported()) {
                    supportSurfaceYs[sampleIndex] = support.supportY();
                }
            }
        } finally {
            TreeLandingSupport.end(supportSamples);
        }
        Vec3 worldCentreOfMass = finalPose.localPointToWorld(localCentreOfMass);
        // The entity UUID bits seed the evaluation, so repeated checks of the same piece decide
        // the same way.
        TreeSupportStability.EndpointDecision decision =
                TreeSupportStability.evaluateEndpoint(supportPoints, supportSurfaceYs,
                        worldCentreOfMass, contactRadius, getUUID().getLeastSignificantBits());
        return decision.stable()
                ? HeavyEndpointValidation.stable(decision.correctionY())
                : HeavyEndpointValidation.UNSTABLE;
    }

    private @Nullable ObjCollisionInstance slopeRollPoseAt(
            CompoundTag data,
            FelledTrunkCollisionMesh.Section section,
            Vec3 localCentreOfMass,
            Vec3 localAxis,
            double baseAngle,
            Vec3 rootOrigin,
            TreeSlopeRollPlanner.Plan plan,
            double progress,
            double verticalCorrection) {
        // Translation, vertical correction and roll angle all scale linearly with the clamped
        // progress. The roll turns about the centre of mass after the base pose is moved.
        double safeProgress = Math.max(0.0D, Math.min(1.0D, progress));
        Vec3 origin = rootOrigin.add(plan.downhillUnit()
                        .scale(plan.translationDistance() * safeProgress))
                .add(0.0D, verticalCorrection * safeProgress, 0.0D);
        ObjCollisionInstance basePose = buildBaseCollisionInstanceAt(
                data, section, baseAngle, origin.x, origin.y, origin.z);
        if (basePose == null) {
            return null;
        }
        return basePose.withLocalAxisAngleRotation(
                localCentreOfMass.x, localCentreOfMass.y, localCentreOfMass.z,
                localAxis.x, localAxis.y, localAxis.z,
                plan.rollAngle() * safeProgress);
    }

    private HeavyRollPlanState waitForHeavySlopeRoll(CompoundTag data, long currentTime) {
        CompoundTag waiting = data.copy();
        // Retries 20 game ticks later.
        waiting.putLong("TreeSlopeRollRetryAt", currentTime + 20L);
        TreePieceLifecycle.waitForSlopeRollSupport(waiting);
        publishData(waiting, false, false);
        return HeavyRollPlanState.WAITING;
    }

    private HeavyRollPlanState keepHeavySlopeRollEndpointDynamic(
            CompoundTag data,
            long currentTime) {
        // A hinge that can be released to rigid motion counts as planned. Otherwise planning
        // retries.
        if (releaseCompletedHingeToRigid(data)) {
            return HeavyRollPlanState.PLANNED;
        }
        return waitForHeavySlopeRoll(data, currentTime);
    }

    private HeavyRollPlanState resolveStaticHeavyEndpoint(
            CompoundTag data,
            long currentTime,
            ObjCollisionInstance basePose,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples,
            Vec3 localCentreOfMass,
            double contactRadius) {
        HeavyEndpointValidation endpoint = validateHeavySlopeRollEndpoint(
                basePose, samples, localCentreOfMass, contactRadius);
        if (endpoint.state() == HeavyEndpointState.WAITING) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        // Only a stable endpoint that needs no more than 1e-4 of vertical correction is resolved
        // without motion. Anything else needs dynamic settling.
        if (endpoint.state() == HeavyEndpointState.STABLE
                && Math.abs(endpoint.correctionY()) <= 1.0E-4D) {
            return resolveHeavySlopeRollWithoutMotion(data);
        }
        return keepHeavySlopeRollEndpointDynamic(data, currentTime);
    }

    private HeavyRollPlanState resolveHeavySlopeRollWithoutMotion(CompoundTag data) {
        CompoundTag resolved = data.copy();
        resolved.remove("TreeSlopeRollRetryAt");
        TreePieceLifecycle.markSlopeRollResolved(resolved);
        publishData(resolved, false, false);
        return HeavyRollPlanState.NO_ROLL;
    }

    private void finishHeavySlopeRoll(CompoundTag data, int age, int roleKey) {
        Vec3 target = TreeSlopeRollPose.target(data);
        // A non-finite target leaves the position and settled state unchanged.
        if (!finite(target)) {
            return;
        }
        setPos(target.x, target.y, target.z);
        // The settle age is never earlier than the current age.
        markSettled(Math.max(age, TreeSlopeRollPose.endAge(data, age)), roleKey);
    }

    /**
     * Returns the owned components whose parent chain reaches the split component, including the
     * split itself, in ascending order. A chain ending at a negative parent is excluded.
     */
    private static int[] ownedSubtree(TreeComponentConnectivity.Graph topology,
                                      BitSet ownedComponents,
                                      int splitComponent) {
        int[] buffer = new int[topology.componentCount()];
        int count = 0;
        for (int component = ownedComponents.nextSetBit(0); component >= 0;
             component = ownedComponents.nextSetBit(component + 1)) {
            int cursor = component;
            while (cursor >= 0 && cursor != splitComponent) {
                cursor = topology.parent(cursor);
            }
            if (cursor == splitComponent) {
                buffer[count++] = component;
            }
        }
        return Arrays.copyOf(buffer, count);
    }

    /**
     * Mixes the seed and salt into a value in [0, 1) from the top 53 bits. Using salt + 1 keeps
     * salt 0 mixed with the constant, and equal inputs always give equal results.
     */
    private static double deterministicUnit(long seed, int salt) {
        long value = seed ^ (0x9E3779B97F4A7C15L * (salt + 1L));
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return (value >>> 11) * 0x1.0p-53D;
    }

    private void ensureExplicitMotionState(int age) {
        CompoundTag data = getDataTag();
        // Runs only when no explicit motion state has been stored yet.
        if (data != null && !data.contains("TreeToolReady", Tag.TAG_BYTE)) {
            CompoundTag copy = data.copy();
            int landing = hingeMotionTicks(copy) + landingSettleTicks(copy);
            // Ages past hinge plus landing ticks are settled. Ages before the hinge ends are still
            // falling. Anything between is the landing phase.
            if (age > landing) {
                TreePieceLifecycle.markSettled(copy);
            } else if (age < hingeMotionTicks(copy)) {
                TreePieceLifecycle.beginHingeFall(copy);
            } else {
                beginDetachedLanding(copy);
            }
            publishData(copy, false, false);
        }
    }

}
