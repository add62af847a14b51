package com.draritix.objanim.common.tree;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh.Section.ContactSample;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjMeshComponents;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {

    /**
     * Plans the hinge contact angle once per fall; it backs off when retry time, planning budget
     * or loaded terrain says to wait.
     */
    private void planHingeContact(int age) {
        CompoundTag data = getDataTag();
        if (data == null || age >= hingeMotionTicks(data) || isSettled()
                || TreePieceLifecycle.hingeContactPlanned(data)) return;
        long gameTime = level().getGameTime();
        if (data.contains("TreeHingeContactRetryAt", Tag.TAG_LONG)
                && gameTime < data.getLong("TreeHingeContactRetryAt")) return;
        if (!claimTreePlanningBudget()) return;
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        // Re-read the tag after reconciling so the checks below see the current tag.
        data = getDataTag();
        if (data == null) return;
        // Fallback plans use the gravity target angle and component -1, which stores
        // TreeContactValid as false.
        if (canonical == null || canonical.isEmpty() || data.getBoolean("VrrwProcedural")) {
            completeHingePlan(data, TreePieceLifecycle.gravityTargetAngle(data),
                    -1, Vec3.ZERO, new Vec3(0, 1, 0));
            return;
        }
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(),
                getVrrwIncludedComponents(), TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            completeHingePlan(data, TreePieceLifecycle.gravityTargetAngle(data),
                    -1, Vec3.ZERO, new Vec3(0, 1, 0));
            return;
        }
        FelledTrunkCollisionMesh.Section.ContactSample[] samples = section.contactSamples();
        if (samples.length == 0) {
            completeHingePlan(data, TreePieceLifecycle.gravityTargetAngle(data),
                    -1, Vec3.ZERO, new Vec3(0, 1, 0));
            return;
        }
        Vec3 localPivot = fallPivot(data);
        // The pivot is moved into section space, whose origin is the cut height.
        Vec3 sectionPivot = new Vec3(localPivot.x, localPivot.y - section.cutY(), localPivot.z);
        double hingeExclusion = hingeExclusionRadius(section, samples, sectionPivot);
        double maximumAngle = TreePieceLifecycle.gravityTargetAngle(data);
        double minimumAngle = TreePieceLifecycle.fallStartAngle(data);
        Object supportBatch = TreeLandingSupport.begin(level());
        BlockPos complementaryStumpRoot = blockPosition();
        HingeSweepContext sweepContext = new HingeSweepContext(samples, sectionPivot, hingeExclusion);
        final TreeRigidMotionPlanner.ContactPlan plan;
        try {
            final CompoundTag snapshot = data;
            plan = TreeRigidMotionPlanner.firstContact(minimumAngle, maximumAngle,
                    angle -> sampleHingePose(snapshot, section, samples,
                            sectionPivot, hingeExclusion, angle, supportBatch, sweepContext),
                    (previousAngle, angle) -> sweepHingePose(snapshot, section,
                            samples, sectionPivot, hingeExclusion,
                            previousAngle, angle, complementaryStumpRoot, sweepContext));
        } finally {
            // The support batch is ended even if planning throws.
            TreeLandingSupport.end(supportBatch);
        }
        // Sweep probes report unloaded terrain or an exhausted budget through the context and
        // return null, so this is checked before the plan state.
        if (sweepContext.waiting) {
            waitForHingeContact(data, gameTime);
            return;
        }
        // Publish the plan against the current tag rather than the snapshot used for planning.
        data = getDataTag();
        // The tag can be gone after planning; publishing needs a live one.
        if (data == null) return;if (plan.state() == TreeRigidMotionPlanner.ContactState.WAITING) {
            waitForHingeContact(data, gameTime);
            return;
        }
        completeHingePlan(data, (float) plan.angle(), plan.component(),
                plan.worldPoint(), plan.normal(), complementaryStumpRoot,
                sweepContext.contactSource);
    }

    private TreeRigidMotionPlanner.AngleProbe sampleHingePose(CompoundTag data,
            FelledTrunkCollisionMesh.Section section,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples, Vec3 sectionPivot,
            double hingeExclusion, double angle, Object supportBatch,
            HingeSweepContext context) {
        ObjCollisionInstance pose = buildCollisionInstance(data, section, angle);
        if (pose == null) return TreeRigidMotionPlanner.AngleProbe.empty(0);
        int loaded = 0;
        int supported = 0;
        int bestComponent = -1;
        double minimumClearance = Double.POSITIVE_INFINITY;
        Vec3 bestPoint = Vec3.ZERO;
        double exclusionSquared = hingeExclusion * hingeExclusion;
        for (int index = 0; index < samples.length; index++) {
            if (context == null || !context.eligible(index)) continue;
            FelledTrunkCollisionMesh.Section.ContactSample sample = samples[index];
            // Samples within the exclusion radius barely move about the hinge and would report
            // contact at the stump.
            if (sample.localPoint().distanceToSqr(sectionPivot) <= exclusionSquared) continue;
            Vec3 world = pose.localPointToWorld(sample.localPoint());
            TreeLandingSupport.GroundSample ground = TreeLandingSupport.sample(
                    level(), supportBatch, world.x, world.z, world.y);
            if (ground.state() == TreeLandingSupport.State.UNLOADED) {
                // An unloaded sample is removed from the shared mask, so later sweeps skip it too.
                context.remove(index); continue; } loaded++;
            if (!ground.supported()) continue; supported++;
            // Clearance is height above support; the lowest sample picks the component, e.g. y
            // 64.3 over support 64.0 gives 0.3.
            double clearance = world.y - ground.supportY();
            if (clearance < minimumClearance) {
                minimumClearance = clearance;
                bestComponent = sample.component();
                bestPoint = new Vec3(world.x, ground.supportY(), world.z);
            }
        }
            // Angle probes always report an upward normal; completeHingePlan refines it.
            return new TreeRigidMotionPlanner.AngleProbe(loaded, supported,
                    minimumClearance, bestComponent, bestPoint, new Vec3(0, 1, 0));
    }

    @Nullable
    private TreeRigidMotionPlanner.SweepProbe sweepHingePose(CompoundTag data,
            FelledTrunkCollisionMesh.Section section,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples,
            Vec3 sectionPivot, double hingeExclusion,
            double previousAngle, double angle, BlockPos complementaryStumpRoot,
            HingeSweepContext context) {
        if (samples.length == 0) {
            return null;
        }
        // Sample indices are tracked as bits in a long, so at most 64 samples fit.
        if (samples.length > 64) {
            return null;
        }
        if (context == null) {
            return null;
        }
        // A missing scale counts as 1.0; a stored scale is taken as its magnitude with a floor of
        // 0.01, so -2.0 becomes 2.0.
        double scale = data.contains("VrrwScale", Tag.TAG_FLOAT)
                ? Math.max(0.01, Math.abs(data.getFloat("VrrwScale"))) : 1.0;
        double exclusionSquared = hingeExclusion * hingeExclusion;
        // The farthest sample moves most per radian, so its scaled radius sets how many substeps
        // the sweep needs.
        double maximumRadius = 0.0;
        for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
            if (sample.localPoint().distanceToSqr(sectionPivot) <= exclusionSquared) {
                continue;
            }
            maximumRadius = Math.max(maximumRadius,
                sample.localPoint().distanceTo(sectionPivot) * scale);
        }
        int substeps = TreeLandingSupport.rotationalCcdSubsteps(
                maximumRadius, angle - previousAngle, 0.0, 0.0);
        // No usable substep count is treated as waiting, not as no contact.
        if (substeps <= 0) {
            context.waiting = true;
            return null;
        }
        ObjCollisionInstance fromPose = buildCollisionInstance(data, section, previousAngle);
        if (fromPose == null) {
            context.waiting = true;
            return null;
        }
        // Substeps split the span evenly: from 10 to 40 in 3 substeps checks 20, 30 and 40.
        double angleStep = (angle - previousAngle) / substeps;
        for (int substep = 1; substep <= substeps; substep++) {
            double toAngle = previousAngle + angleStep * substep;
            ObjCollisionInstance toPose = buildCollisionInstance(data, section, toAngle);
            if (toPose == null) {
                context.waiting = true;
                return null;
            }
            // Groups are rebuilt each substep because the envelopes depend on that substep's
            // poses.
            context.resetGroups();
            int selectedCount = 0;
            for (int index = 0; index < samples.length; index++) {
                if (!context.eligible(index)) continue;
                FelledTrunkCollisionMesh.Section.ContactSample sample = samples[index];
                if (sample.localPoint().distanceToSqr(sectionPivot) <= exclusionSquared) continue;
                Vec3 start = fromPose.localPointToWorld(sample.localPoint());
                Vec3 end = toPose.localPointToWorld(sample.localPoint());
                AABB sampleEnvelope = new AABB(start, end).inflate(0.015725);
                if (!TreeLandingSupport.envelopeChunksLoaded(level(), sampleEnvelope)) {
                    // Each sample joins the first group whose merged envelope still has loaded
                    // chunks, otherwise it opens a new group; a sample whose own envelope is not
                    // loaded is dropped for the rest of the plan.
                    context.remove(index); continue; } int group = -1; for (int candidateGroup = 0; candidateGroup < context.groupCount; candidateGroup++) {
                    AABB candidate = TreeLandingSupport.includeEnvelope(context.groupEnvelopes[candidateGroup], sampleEnvelope);
                    if (!TreeLandingSupport.envelopeChunksLoaded(level(), candidate)) {
                        continue;
                    }
                    context.groupEnvelopes[candidateGroup] = candidate;
                    group = candidateGroup;
                    break;
                }
                if (group < 0) {
                    if (context.groupCount >= context.groupEnvelopes.length) {
                        context.waiting = true; return null; } group = context.groupCount++; context.groupEnvelopes[group] = sampleEnvelope;
                }
                context.groupMasks[group] |= 1L << index;
                selectedCount++;
            }
            // Nothing selected with no eligible samples left means the plan cannot finish now, so
            // it waits; otherwise the pose simply advances.
            if (selectedCount == 0) { if (context.eligibleLoadedPrefixMask == 0L) { context.waiting = true; return null; } fromPose = toPose; continue; }
            // All sweeps in one planning call share the context's segment and batch budget;
            // running past it sets waiting and gives no contact. Within a substep the earliest hit
            // wins, and ties within 1e-12 go to the lower sample index so the result does not
            // depend on group order. A hit at fraction near 0 is ignored unless the point moves
            // into the surface normal, so a point already touching and moving away or along the
            // surface is not a contact. The hit angle is interpolated inside the substep: toAngle
            // 30, step 10, fraction 0.25 gives 22.5.
            if (!context.reserve(selectedCount, context.groupCount)) return null; TreeRigidMotionPlanner.SweepProbe best = null; double bestFraction = Double.POSITIVE_INFINITY; int bestSampleIndex = Integer.MAX_VALUE; for (int group = 0; group < context.groupCount; group++) { TreeLandingSupport.SegmentSweepBatch collisionBatch = TreeLandingSupport.beginSegmentSweep(level(), context.groupEnvelopes[group], this, complementaryStumpRoot); try { if (!collisionBatch.ready()) { context.waiting = true; return null; } long selected = context.groupMasks[group]; for (int index = 0; index < samples.length; index++) { if ((selected & (1L << index)) == 0L) continue; FelledTrunkCollisionMesh.Section.ContactSample sample = samples[index]; Vec3 start = fromPose.localPointToWorld(sample.localPoint()); Vec3 end = toPose.localPointToWorld(sample.localPoint()); TreeLandingSupport.SegmentSweep sweep = TreeLandingSupport.sweepTerrainSegment(collisionBatch, start, end); if (sweep.state() == TreeLandingSupport.SweepState.UNLOADED) { context.waiting = true; return null; } if (!sweep.hitTerrain()) continue; TreeLandingSupport.SegmentHit hit = sweep.hit(); double length = start.distanceTo(end); double fraction = length > 1.0E-8 ? Math.max(0.0, Math.min(1.0, hit.distance() / length)) : 0.0; Vec3 movement = end.subtract(start); if (fraction <= 1.0E-6 && movement.dot(hit.normal()) >= -1.0E-6) continue; if (fraction < bestFraction - 1.0E-12 || (Math.abs(fraction - bestFraction) <= 1.0E-12 && index < bestSampleIndex)) { bestFraction = fraction; bestSampleIndex = index; context.contactSource = hit.source(); double hitAngle = toAngle - angleStep + angleStep * fraction; best = new TreeRigidMotionPlanner.SweepProbe(hitAngle, sample.component(), hit.position(), hit.normal()); } } } finally { TreeLandingSupport.endSegmentSweep(collisionBatch); } } if (best != null) return best; fromPose = toPose;
        }
        // No terrain hit anywhere in the span.
        return null;
    }

    /**
     * Per-call planning state: a 64-bit mask of eligible sample indices, up to 64 envelope groups,
     * the shared budget and the waiting flag.
     */
    private static final class HingeSweepContext {
            boolean waiting;
            @Nullable TreeLandingSupport.HitSource contactSource;
            int segments;
            int batches;
            int groupCount;
            long eligibleLoadedPrefixMask;
            final AABB[] groupEnvelopes = new AABB[64];
            final long[] groupMasks = new long[64];
            HingeSweepContext(FelledTrunkCollisionMesh.Section.ContactSample[] samples,
                    Vec3 sectionPivot, double hingeExclusion) {
                // Invalid input marks waiting at once, so no sweep runs.
                if (samples == null || samples.length == 0 || samples.length > 64
                        || sectionPivot == null || !finite(sectionPivot)
                        || !Double.isFinite(hingeExclusion) || hingeExclusion < 0.0) {
                    waiting = true;
                    return;
                }
                double exclusionSquared = hingeExclusion * hingeExclusion;
                for (int index = 0; index < samples.length; index++) {
                    FelledTrunkCollisionMesh.Section.ContactSample sample = samples[index];
                    // The negated comparison also skips samples whose distance is NaN, not only
                    // those inside the exclusion radius.
                    if (sample == null
                            || !(sample.localPoint().distanceToSqr(sectionPivot) > exclusionSquared)) {
                        continue;
                    }
                    eligibleLoadedPrefixMask |= 1L << index;
                }
                if (eligibleLoadedPrefixMask == 0L) {
                    waiting = true;
                }
            }
            boolean eligible(int index) {
                return index >= 0 && index < 64
                        && (eligibleLoadedPrefixMask & (1L << index)) != 0L;
            }
            void remove(int index) {
                if (index >= 0 && index < 64) {
                    eligibleLoadedPrefixMask &= ~(1L << index);
                }
            }
            void resetGroups() {
                for (int index = 0; index < groupCount; index++) {
                    groupEnvelopes[index] = null;
                    groupMasks[index] = 0L;
                }
                groupCount = 0;
            }
            /**
             * Limits are checked by subtraction so the running totals cannot overflow; the caps
             * are 6143 segments and 127 batches per planning call.
             */
            boolean reserve(int requestedSegments, int requestedBatches) {
                if (requestedSegments <= 0 || requestedBatches <= 0
                        || requestedSegments > 6143 - segments
                        || requestedBatches > 127 - batches) {
                    waiting = true;
                    return false;
                }
                segments += requestedSegments;
                batches += requestedBatches;
                return true;
            }
    }

    /**
     * The copy keeps the live tag unchanged until publish; planning retries 20 ticks later, which
     * the gate in planHingeContact checks.
     */
    private void waitForHingeContact(CompoundTag data, long gameTime) {
        CompoundTag waiting = data.copy();
        waiting.putLong("TreeHingeContactRetryAt", gameTime + 20);
        TreePieceLifecycle.waitForHingeSupport(waiting);
        publishData(waiting, false, false);
    }

    private void completeHingePlan(CompoundTag source, float angle, int component,
            Vec3 point, Vec3 normal) {
        completeHingePlan(source, angle, component, point, normal, null, null);
    }

    /**
     * A valid contact with a straight-up normal comes from an angle probe; a short vertical sweep
     * of 0.35 each way snaps it onto the real terrain surface and normal. If that area is
     * unloaded, the plan is deferred rather than stored.
     */
    private void completeHingePlan(CompoundTag source, float angle, int component,
            Vec3 point, Vec3 normal, @Nullable BlockPos complementaryStumpRoot,
            @Nullable TreeLandingSupport.HitSource contactSource) {
        // A non-finite point becomes zero and a zero or non-finite normal becomes straight up.
        Vec3 exactPoint = finite(point) ? point : Vec3.ZERO;
        Vec3 exactNormal = finite(normal) && normal.lengthSqr() > 1.0E-12
                ? normal.normalize() : new Vec3(0, 1, 0);
        if (component >= 0 && exactNormal.distanceToSqr(new Vec3(0, 1, 0)) <= 1.0E-8) {
            Vec3 start = exactPoint.add(0, 0.35, 0);
            Vec3 end = exactPoint.add(0, -0.35, 0);
            TreeLandingSupport.SegmentSweepBatch collisionBatch = TreeLandingSupport.beginSegmentSweep(level(),
                new AABB(start, end), this, complementaryStumpRoot);
            final TreeLandingSupport.SegmentSweep sweep;
            try {
                sweep = TreeLandingSupport.sweepTerrainSegment(collisionBatch, start, end);
            } finally {
                TreeLandingSupport.endSegmentSweep(collisionBatch);
            }
            if (sweep.state() == TreeLandingSupport.SweepState.UNLOADED) {
                waitForHingeContact(source, level().getGameTime());
                return;
            }
            if (sweep.hitTerrain()) {
                exactPoint = sweep.hit().position();
                exactNormal = sweep.hit().normal();
                contactSource = sweep.hit().source();
            }
        }
        CompoundTag planned = source.copy();
        TreePieceLifecycle.markHingeContactPlanned(planned, angle);
        // Once planned, the retry marker is no longer needed.
        planned.remove("TreeHingeContactRetryAt");
        planned.putInt("TreeContactComponent", component);
        planned.putDouble("TreeContactX", exactPoint.x);
        planned.putDouble("TreeContactY", exactPoint.y);
        planned.putDouble("TreeContactZ", exactPoint.z);
        planned.putDouble("TreeContactNormalX", exactNormal.x);
        planned.putDouble("TreeContactNormalY", exactNormal.y);
        planned.putDouble("TreeContactNormalZ", exactNormal.z);
        planned.putBoolean("TreeContactValid", component >= 0);
        byte treeSource = persistedTreeContactSource(contactSource);
        // A source of 0 is stored as an absent key.
        if (treeSource == 0) {
            planned.remove("TreeContactTreeSource");
        } else {
            planned.putByte("TreeContactTreeSource", treeSource);
        }
        publishData(planned, false, false);
    }

    private static double hingeExclusionRadius(FelledTrunkCollisionMesh.Section section,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples, Vec3 pivot) {
        int nearestComponent = -1;
        double nearest = Double.POSITIVE_INFINITY;
        for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
            double distance = sample.localPoint().distanceToSqr(pivot);
            if (distance < nearest) {
                nearest = distance;
                nearestComponent = sample.component();
            }
        }
        ObjMeshComponents.Component component = section.component(nearestComponent);
        double radius = component != null && Double.isFinite(component.meanRadiusSquared())
                ? Math.sqrt(Math.max(0.0, component.meanRadiusSquared())) : 0.2;
        // The radius is 1.75 times the mean radius of the component nearest the pivot plus 0.05,
        // clamped to 0.25..1.5; mean radius squared 0.16 gives 0.4 * 1.75 + 0.05 = 0.75, and the
        // 0.2 default gives 0.4.
        return Math.max(0.25, Math.min(1.5, radius * 1.75 + 0.05));
    }

    /**
     * Keeps samples outside the exclusion radius, farthest from the pivot first, cut to maximum;
     * squared distances give the same order, and ties keep input order.
     */
    private static ContactSample[] leverageSamples(
            ContactSample[] samples, Vec3 pivot, double exclusion, int maximum) {
        ArrayList<ContactSample> ordered = new ArrayList<>();
        double exclusionSquared = exclusion * exclusion;
        for (ContactSample sample : samples) {
            if (sample.localPoint().distanceToSqr(pivot) > exclusionSquared) {
                ordered.add(sample);
            }
        }
        ordered.sort((first, second) -> Double.compare(
            second.localPoint().distanceToSqr(pivot),
            first.localPoint().distanceToSqr(pivot)));
        if (ordered.size() > maximum) {
            ordered.subList(maximum, ordered.size()).clear();
        }
        return ordered.toArray(ContactSample[]::new);
    }

    private enum ImpactBreakState {
            ALREADY_RESOLVED,
            DEFERRED,
            RESOLVED,
            SPLIT
    }
}
