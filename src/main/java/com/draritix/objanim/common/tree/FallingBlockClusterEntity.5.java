package com.draritix.objanim.common.tree;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import java.util.BitSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_X = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Y = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Z = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);

    private transient TreePortableDropMotion.State portableMotion;
    private transient TreeBoundaryRetryPolicy.State portableBoundaryRetry = TreeBoundaryRetryPolicy.ready();
    private transient TreeDiagnosticTrace.State treeDiagnosticTrace;
    private transient ObjCollisionInstance pickupCollisionInstance;
    private transient ObjCollisionInstance axeCollisionInstance;

    private RetainedSplitSupport retainedSplitSupport(CompoundTag data, float fromY, float topY,
                                                      Vec3 anchor) {
        // A missing tag or a missing or non-finite anchor is never evaluated.
        if (data == null || anchor == null || !finite(anchor)) {
            return RetainedSplitSupport.UNSUPPORTED;
        }
        // Removed components are stored as a bitset in a long array and passed on as the indices
        // of its set bits. If absent, nothing counts as removed. If the included list is absent,
        // null is passed.
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false, fromY, topY,
                data.contains("RemovedTreeComponents", Tag.TAG_LONG_ARRAY)
                        ? BitSet.valueOf(data.getLongArray("RemovedTreeComponents")).stream().toArray() : new int[0],
                data.contains("IncludedTreeComponents", Tag.TAG_INT_ARRAY)
                        ? data.getIntArray("IncludedTreeComponents") : null,
                TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            return RetainedSplitSupport.UNSUPPORTED;
        }
        ObjCollisionInstance current = buildPortableCollisionInstanceAt(data, section, anchor.x, anchor.y, anchor.z,
                entityData.<Float>get(PORTABLE_ANGLE_X), entityData.<Float>get(PORTABLE_ANGLE_Y),
                entityData.<Float>get(PORTABLE_ANGLE_Z));
        if (current == null) {
            return RetainedSplitSupport.UNSUPPORTED;
        }
        Vec3[] samples = current.lowestWorldSupportSamples(6);
        if (samples.length == 0) {
            return RetainedSplitSupport.UNSUPPORTED;
        }
        var trace = TreeLandingSupport.begin(level());
        boolean unloaded = false;
        int contacts = 0;
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        double minSum = Double.POSITIVE_INFINITY;
        double maxSum = Double.NEGATIVE_INFINITY;
        double minDifference = Double.POSITIVE_INFINITY;
        double maxDifference = Double.NEGATIVE_INFINITY;
        double supportY = Double.NEGATIVE_INFINITY;
        // The trace opened by begin must be closed even if sampling throws.
        try {
            for (Vec3 sample : samples) {
                TreeLandingSupport.GroundSample sampledGround = TreeLandingSupport.sample(
                        level(), trace, sample.x, sample.z, sample.y);
                if (sampledGround.state() == TreeLandingSupport.State.UNLOADED) {
                    unloaded = true;
                    continue;
                }
                // Only ground within a small band around the sample point counts as a contact.
                double gap = sampledGround.supportY() - sample.y;
                if (!sampledGround.supported() || gap < -0.2 || gap > 0.5) {
                    continue;
                }
                double x = sample.x;
                double z = sample.z;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
                // The ranges of x+z and x-z bound the contacts along both diagonals. Together with
                // the X and Z ranges they give an eight-sided outline of the patch.
                double sum = x + z;
                double difference = x - z;
                minSum = Math.min(minSum, sum);
                maxSum = Math.max(maxSum, sum);
                minDifference = Math.min(minDifference, difference);
                maxDifference = Math.max(maxDifference, difference);
                supportY = Math.max(supportY, sampledGround.supportY());
                contacts++;
            }
        } finally {
            TreeLandingSupport.end(trace);
        }
        // With no contacts the bounds are still infinite, so a patch is built only when at least
        // one sample touched ground.
        if (contacts > 0) {
            TreeSupportStability.SupportPatch support = new TreeSupportStability.SupportPatch(minX, maxX,
                    minZ, maxZ, minSum, maxSum, minDifference, maxDifference, supportY, contacts);
            // If the tag holds no float scale, a scale of 1.0 is used.
            double scale = data.contains("VrrwScale", Tag.TAG_FLOAT) ? data.getFloat("VrrwScale") : 1.0;
            double frictionRadius = TreeSupportStability.contactRadius(
                    section.mesh().maxX - section.mesh().minX,
                    section.mesh().maxY - section.mesh().minY,
                    section.mesh().maxZ - section.mesh().minZ, scale);
            var verdict = TreeSupportStability.evaluate(
                    support, anchor, frictionRadius, getUUID().getLeastSignificantBits());
            if (verdict.stable()) {
                return RetainedSplitSupport.SUPPORTED;
            }
        }
        // A stable verdict wins even if some samples were unloaded. Otherwise any unloaded sample
        // turns the result into WAITING instead of UNSUPPORTED.
        return unloaded ? RetainedSplitSupport.WAITING : RetainedSplitSupport.UNSUPPORTED;
    }

    private enum RetainedSplitSupport { SUPPORTED, UNSUPPORTED, WAITING }

    /**
     * Does nothing until the motion state is sleeping. The budget release and the boundary
     * resolution happen even when the data tag is null.
     */
    private void settlePortableDrop() {
        TreePortableDropMotion.State state = portableMotion;
        if (state == null || !state.sleeping()) {
            return;
        }
        TreeMovingBudget.release(this);
        portableBoundaryRetry = TreeBoundaryRetryPolicy.resolved();
        CompoundTag data = getDataTag();
        if (data == null) {
            return;
        }
        boolean pickup = TreePieceLifecycle.isPortableDrop(data);
        // The tag is rewritten when the piece is not yet settled or still marks free rigid motion.
        // Otherwise a settled tag is left alone.
        boolean settleData = !isSettled() || data.getBoolean("TreeFreeRigidMotion");
        if (settleData) {
            // The copy is finished and published, so the tag returned by getDataTag is not edited
            // in place.
            CompoundTag settled = data.copy();
            TreePieceLifecycle.finishFreeRigidMotion(settled);
            publishData(settled, false, false);
            // Age only moves forward, and ends at least one tick past the hinge motion of the
            // settled tag.
            entityData.set(AGE, Math.max(getAgeTicks(), hingeMotionTicks(settled) + 1));
        }
        // Pickup drops always index with role key 0.
        int collisionKey = pickup ? 0 : desiredCollisionRoleKey();
        // Reindexes after a tag rewrite, or when the instance for the current role has not been
        // built yet.
        if (settleData || (pickup && pickupCollisionInstance == null)
                || (!pickup && axeCollisionInstance == null)) {
            indexCollision(collisionKey);
        }
        treeDiagnosticTrace = TreeDiagnosticTrace.settled(this, treeDiagnosticTrace, "free_rigid", state);
    }

    private void syncPortableAngles(TreePortableDropMotion.State state) {
        // A null state leaves the last synced angles in place. Angles are narrowed to float for
        // syncing.
        if (state == null) {
            return;
        }
        entityData.set(PORTABLE_ANGLE_X, (float) state.angleX());
        entityData.set(PORTABLE_ANGLE_Y, (float) state.angleY());
        entityData.set(PORTABLE_ANGLE_Z, (float) state.angleZ());
    }

    /**
     * Identifies one sweep request. A change in revision, mesh, endpoints, either pose or step
     * count makes a different key.
     */
    private record PortableSweepKey(long collisionRevision, ObjCollisionMesh mesh,
                                    Vec3 fromAnchor, Vec3 toAnchor,
                                    double fromAngleX, double fromAngleY, double fromAngleZ,
                                    double toAngleX, double toAngleY, double toAngleZ,
                                    int steps) {}

    /**
     * Keeps the index revision next to the key it was computed for.
     */
    private record PortableSweepCompleted(PortableSweepKey key, long indexRevision,
                                          PortablePoseSweep staticResult) {}

    private static final class PortableSweepProgress {
        final PortableSweepKey key;
        final PortableSweepAccumulator accumulator = new PortableSweepAccumulator();
        ObjCollisionSpatialIndex.RigidCollisionScanCursor cursor =
                ObjCollisionSpatialIndex.RigidCollisionScanCursor.start();
        boolean terrainComplete;

        PortableSweepProgress(PortableSweepKey key) { this.key = key; }

        /**
         * The cursor, the terrain flag and the accumulator are reset together, so a restarted scan
         * never mixes old and new results.
         */
        void restart() {
            cursor = ObjCollisionSpatialIndex.RigidCollisionScanCursor.start();
            terrainComplete = false;
            accumulator.reset();
        }
    }

    /**
     * Collects the earliest hit of a sweep and the ground contacts at about the same fraction.
     */
    private static final class PortableSweepAccumulator {
        double earliestFraction;
        int earliestSample;
        Vec3 earliestPoint;
        Vec3 earliestFrom;
        Vec3 earliestTo;
        Vec3 earliestNormal;
        TreeLandingSupport.HitSource earliestSource;
        double earliestApproachSpeed;
        int supportSample;
        double supportFraction;
        Vec3 supportNormal;
        int supportContacts;
        double supportMinX;
        double supportMaxX;
        double supportMinZ;
        double supportMaxZ;
        double supportMinSum;
        double supportMaxSum;
        double supportMinDifference;
        double supportMaxDifference;
        double supportY;

        PortableSweepAccumulator() { reset(); }

        /**
         * earliestFraction starts at 1.0, so only hits before the end of the move are kept.
         * supportFraction starts at infinity, meaning no support yet.
         */
        void reset() {
            earliestFraction = 1.0;
            earliestSample = -1;
            earliestPoint = null;
            earliestFrom = null;
            earliestTo = null;
            earliestNormal = null;
            earliestSource = null;
            earliestApproachSpeed = 0.0;
            supportSample = -1;
            supportFraction = Double.POSITIVE_INFINITY;
            supportNormal = null;
            resetSupportPatch();
        }

        private void resetSupportPatch() {
            supportContacts = 0;
            supportMinX = Double.POSITIVE_INFINITY;
            supportMaxX = Double.NEGATIVE_INFINITY;
            supportMinZ = Double.POSITIVE_INFINITY;
            supportMaxZ = Double.NEGATIVE_INFINITY;
            supportMinSum = Double.POSITIVE_INFINITY;
            supportMaxSum = Double.NEGATIVE_INFINITY;
            supportMinDifference = Double.POSITIVE_INFINITY;
            supportMaxDifference = Double.NEGATIVE_INFINITY;
            supportY = Double.NEGATIVE_INFINITY;
        }

        void accept(int arrayIndex, int sampleCount, int sampleIndex, Vec3 segmentFrom, Vec3 segmentTo,
                    TreeLandingSupport.SegmentHit hit) {
            // arrayIndex is 1-based and must lie in 1..sampleCount. A null hit or a bad index is
            // ignored without changing state.
            if (hit == null || sampleCount <= 0 || arrayIndex < 1 || arrayIndex > sampleCount) {
                return;
            }
            double segmentLength = segmentFrom.distanceTo(segmentTo);
            // A segment of zero length puts any hit at its start.
            double localFraction = segmentLength > 1.0e-8
                    ? Math.max(0.0, Math.min(1.0, hit.distance() / segmentLength)) : 0.0;
            Vec3 movement = segmentTo.subtract(segmentFrom);
            // A hit at the very start of a segment only counts if the motion is heading into the
            // surface. Resting or separating contacts at fraction zero would otherwise stop every
            // sweep before it moves.
            if (localFraction <= 1.0e-6 && movement.dot(hit.normal()) >= -1.0e-6) {
                return;
            }
            // Maps a hit inside one sub-segment to a fraction of the whole sweep. With sampleCount
            // 4, arrayIndex 2 and localFraction 0.5 this gives 0.25 + 0.125 = 0.375.
            double fraction = (arrayIndex - 1.0) / sampleCount + localFraction / sampleCount;
            Vec3 normal = unitContactNormal(hit.normal());
            boolean groundContact = isGroundContact(normal, movement);
            // A hit more than 0.0002 earlier than the current earliest makes the collected patch
            // stale, so the patch is cleared before this hit can start a new one.
            if (fraction < earliestFraction - 0.0002) {
                resetSupportPatch();
            }
            // Support tracks the earliest ground contact on its own, even when a non-ground hit is
            // earlier.
            if (groundContact && fraction < supportFraction) {
                supportSample = sampleIndex;
                supportFraction = fraction;
                supportNormal = normal;
            }
            // Hits closer together than 1e-12 are treated as simultaneous, and the lower source
            // priority wins the tie.
            boolean primary = fraction < earliestFraction - 1.0e-12
                    || (Math.abs(fraction - earliestFraction) <= 1.0e-12
                    && sourcePriority(hit.source()) < sourcePriority(earliestSource));
            if (primary) {
                earliestFraction = fraction;
                earliestSample = sampleIndex;
                // The raw hit normal is stored here. The unit normal is used only for the ground
                // test and the approach speed.
                earliestNormal = hit.normal();
                earliestFrom = segmentFrom;
                earliestTo = segmentTo;
                earliestPoint = hit.position();
                earliestSource = hit.source();
                // Movement is per sub-segment, so multiplying by sampleCount gives speed per full
                // step. A segment moving 0.05 into the normal with 4 samples gives 0.2. Motion
                // away from the surface clamps to 0.
                earliestApproachSpeed = Math.max(0.0, -movement.dot(normal)) * sampleCount;
            }
            // Ground contacts within 0.0002 of the earliest hit join one support patch. It uses
            // the same tolerance as the check in finish and in hasCoincidentSupport.
            if (groundContact && fraction <= earliestFraction + 0.0002) {
                Vec3 point = hit.position();
                supportMinX = Math.min(supportMinX, point.x);
                supportMaxX = Math.max(supportMaxX, point.x);
                supportMinZ = Math.min(supportMinZ, point.z);
                supportMaxZ = Math.max(supportMaxZ, point.z);
                double sum = point.x + point.z;
                double difference = point.x - point.z;
                supportMinSum = Math.min(supportMinSum, sum);
                supportMaxSum = Math.max(supportMaxSum, sum);
                supportMinDifference = Math.min(supportMinDifference, difference);
                supportMaxDifference = Math.max(supportMaxDifference, difference);
                supportY = Math.max(supportY, point.y);
                supportContacts++;
            }
        }

        PortablePoseSweep finish() {
            // A support contact more than 0.0002 after the earliest hit does not touch at the
            // stopping pose, so it is dropped entirely.
            if (supportFraction > earliestFraction + 0.0002) {
                supportSample = -1;
                supportFraction = Double.POSITIVE_INFINITY;
                supportNormal = null;
                supportContacts = 0;
            }
            TreeSupportStability.SupportPatch support = supportContacts <= 0
                    ? TreeSupportStability.SupportPatch.NONE
                    : new TreeSupportStability.SupportPatch(supportMinX, supportMaxX, supportMinZ,
                    supportMaxZ, supportMinSum, supportMaxSum, supportMinDifference,
                    supportMaxDifference, supportY, supportContacts);
            // With no accepted hit the result is CLEAR, with fraction 1.0, meaning the full move.
            return earliestSample < 0
                    ? PortablePoseSweep.CLEAR
                    : new PortablePoseSweep(false, false, earliestSample, earliestFraction, earliestNormal,
                    earliestFrom, earliestTo, earliestPoint, earliestSource, earliestApproachSpeed,
                    supportSample, supportFraction, supportNormal, support);
        }

        /**
         * A null source ranks last, so any real source wins a tie. There is no default branch, so
         * a new enum constant will not compile until it is ranked here.
         */
        private static int sourcePriority(@Nullable TreeLandingSupport.HitSource source) {
            if (source == null) {
                return Integer.MAX_VALUE;
            }
            return switch (source) {
                case SURFACE_NET -> 0;
                case CUT_STUMP -> 1;
                case STANDING_TREE -> 2;
                case FELLED_TREE -> 3;
                case VANILLA_COLLIDER -> 4;
            };
        }
    }

    private record PortableMove(Vec3 anchor, ObjCollisionInstance pose,
                                TreePortableDropMotion.Velocity resolvedVelocity, TreePortableDropMotion.Contact contact,
                                @Nullable Vec3 contactNormal, TreeSupportStability.SupportPatch supportPatch,
                                @Nullable PortablePoseSweep diagnosticContact,
                                @Nullable PortablePoseSweep treeContact,
                                boolean waiting,
                                boolean denseContinue,
                                double motionFraction) {
        /**
         * LOCAL_WAITING and SWEEP_WAITING hold identical values and compare equal with equals.
         * Only a reference comparison tells them apart.
         */
        private static final PortableMove LOCAL_WAITING = new PortableMove(Vec3.ZERO, null,
                TreePortableDropMotion.Velocity.ZERO, TreePortableDropMotion.Contact.NONE,
                null, TreeSupportStability.SupportPatch.NONE, null, null, true, false, 0.0);
        private static final PortableMove SWEEP_WAITING = new PortableMove(Vec3.ZERO, null,
                TreePortableDropMotion.Velocity.ZERO, TreePortableDropMotion.Contact.NONE,
                null, TreeSupportStability.SupportPatch.NONE, null, null, true, false, 0.0);
        private static final PortableMove DENSE_CONTINUE = new PortableMove(Vec3.ZERO, null,
                TreePortableDropMotion.Velocity.ZERO, TreePortableDropMotion.Contact.NONE,
                null, TreeSupportStability.SupportPatch.NONE, null, null, false, true, 0.0);

        @Nullable
        public Vec3 contactNormal() {
            return contactNormal;
        }

        @Nullable
        public PortablePoseSweep diagnosticContact() {
            return diagnosticContact;
        }

        @Nullable
        public PortablePoseSweep treeContact() {
            return treeContact;
        }
    }

    private record PortablePoseSweep(boolean waiting,
                                     boolean denseContinue,
                                     int sampleIndex,
                                     double fraction,
                                     @Nullable Vec3 normal,
                                     @Nullable Vec3 from,
                                     @Nullable Vec3 to,
                                     @Nullable Vec3 contactPoint,
                                     @Nullable TreeLandingSupport.HitSource source,
                                     double approachSpeed,
                                     int supportSampleIndex,
                                     double supportFraction,
                                     @Nullable Vec3 supportNormal,
                                     TreeSupportStability.SupportPatch supportPatch) {
        private static final PortablePoseSweep WAITING = new PortablePoseSweep(true, false, -1, 0.0, null, null,
                null, null, null, 0.0, -1, Double.POSITIVE_INFINITY, null,
                TreeSupportStability.SupportPatch.NONE);
        private static final PortablePoseSweep DENSE_CONTINUE = new PortablePoseSweep(false, true, -1, 0.0, null,
                null, null, null, null, 0.0, -1, Double.POSITIVE_INFINITY, null,
                TreeSupportStability.SupportPatch.NONE);
        private static final PortablePoseSweep CLEAR = new PortablePoseSweep(false, false, -1, 1.0, null,
                null, null, null, null, 0.0, -1, Double.POSITIVE_INFINITY, null,
                TreeSupportStability.SupportPatch.NONE);

        /**
         * A null patch is stored as NONE, so supportPatch is never null.
         */
        private PortablePoseSweep {
            if (supportPatch == null) {
                supportPatch = TreeSupportStability.SupportPatch.NONE;
            }
        }

        /**
         * Only a full result with every contact field set counts as a hit. WAITING, DENSE_CONTINUE
         * and CLEAR never do.
         */
        private boolean hit() {
            return !waiting && !denseContinue && sampleIndex >= 0 && normal != null
                    && from != null && to != null && contactPoint != null && source != null;
        }

        /**
         * Support must be finite and no more than 0.0002 after the hit fraction.
         */
        private boolean hasCoincidentSupport() {
            return supportSampleIndex >= 0 && supportNormal != null && Double.isFinite(supportFraction)
                    && supportFraction <= fraction + 0.0002;
        }

        @Nullable
        public Vec3 normal() { return normal; }

        @Nullable
        public Vec3 from() { return from; }

        @Nullable
        public Vec3 to() { return to; }

        @Nullable
        public Vec3 contactPoint() { return contactPoint; }

        @Nullable
        public TreeLandingSupport.HitSource source() { return source; }

        @Nullable
        public Vec3 supportNormal() { return supportNormal; }
    }

    private enum HeavyRollPlanState {
        NO_ROLL,
        WAITING,
        PLANNED
    }

    private record SlopeRollValidation(HeavyRollPlanState state,
                                       double safeFraction) {
        private static final SlopeRollValidation WAITING =
                new SlopeRollValidation(HeavyRollPlanState.WAITING, 0.0);
        private static final SlopeRollValidation CLEAR =
                new SlopeRollValidation(HeavyRollPlanState.PLANNED, 1.0);

        /**
         * Clamps to 0..1, so 1.3 becomes 1.0 and -0.1 becomes 0.0. A blocked result is still
         * PLANNED, and CLEAR is the same state with fraction 1.0.
         */
        private static SlopeRollValidation blocked(double safeFraction) {
            return new SlopeRollValidation(HeavyRollPlanState.PLANNED,
                    Math.max(0.0, Math.min(1.0, safeFraction)));
        }
    }

    private enum HeavyEndpointState {
        STABLE,
        UNSTABLE,
        WAITING
    }

    private record HeavyEndpointValidation(HeavyEndpointState state, double correctionY) {
        private static final HeavyEndpointValidation WAITING =
                new HeavyEndpointValidation(HeavyEndpointState.WAITING, 0.0);
        private static final HeavyEndpointValidation UNSTABLE =
                new HeavyEndpointValidation(HeavyEndpointState.UNSTABLE, 0.0);

        /**
         * Only a stable result carries a vertical correction. WAITING and UNSTABLE always carry 0.
         */
        private static HeavyEndpointValidation stable(double correctionY) {
            return new HeavyEndpointValidation(HeavyEndpointState.STABLE, correctionY);
        }
    }
}
